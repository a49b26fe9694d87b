package rk;

import org.json.JSONObject;

import callback.ApiCallback;
import network.ApiCall;

/**
 * Calls to the school server's counseling record services: the screen's params go as a JSON POST
 * to the screen's server address, and the screen (a callback.ApiCallback) gets the answer under
 * the api name it gave.
 */
public class ApiClient4 {

    private final ApiCallback listener;

    public ApiClient4(ApiCallback listener) {
        this.listener = listener;
    }

    public void getForm(String apiName, String baseUrl, JSONObject params, String token) {
        ApiCall.send("POST", ApiCall.url(baseUrl, params.optString("path")), ApiCall.named(apiName, params), token, apiName,
                ApiCall.to(listener, apiName));
    }

    public void setWorkrec(String apiName, String baseUrl, JSONObject params, String token) {
        getForm(apiName, baseUrl, params, token);
    }

    public void delWorkrec(String apiName, String baseUrl, JSONObject params, String token) {
        getForm(apiName, baseUrl, params, token);
    }
}
