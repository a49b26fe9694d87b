package api;

import org.json.JSONObject;

import callback.ApiCallback;
import network.ApiCall;

/**
 * Calls to the school server's channel (announcement push) services: the screen's params go as a
 * JSON POST to the screen's server address, and the screen (a callback.ApiCallback) gets the
 * answer under the api name it gave, or the one its reply handler expects.
 */
public class ApiClient3 {

    private final ApiCallback listener;

    public ApiClient3(ApiCallback listener) {
        this.listener = listener;
    }

    public void request(String apiName, String baseUrl, JSONObject params, String token) {
        ApiCall.send("POST", ApiCall.url(baseUrl, params.optString("path")), ApiCall.named(apiName, params), token, apiName,
                ApiCall.to(listener, apiName));
    }

    public void getEduAnnpush(String baseUrl, JSONObject params, String token) {
        request("getEduAnnpush", baseUrl, params, token);
    }

    public void getOption(String baseUrl, JSONObject params, String token) {
        request("getOption", baseUrl, params, token);
    }

    public void subscribe(String baseUrl, JSONObject params, String token) {
        request("insertSubscribe", baseUrl, params, token);
    }

    public void unsubscribe(String baseUrl, JSONObject params, String token) {
        request("updateSubscribe", baseUrl, params, token);
    }
}
