package request;

import org.json.JSONObject;

import callback.ApiCallback;
import network.ApiCall;

/**
 * A request to baseUrl (plus params' "path" when given) that answers the screen (a
 * callback.ApiCallback) under the api name the screen gave: query GETs with params as the query,
 * send and submit POST them as a JSON body.
 */
public class ApiRequest3 {

    private final ApiCallback listener;

    public ApiRequest3(ApiCallback listener) {
        this.listener = listener;
    }

    public void query(String apiName, String baseUrl, JSONObject params, String token) {
        call("GET", apiName, baseUrl, params, token);
    }

    public void send(String apiName, String baseUrl, JSONObject params, String token) {
        call("POST", apiName, baseUrl, params, token);
    }

    public void submit(String apiName, String baseUrl, JSONObject params, String token) {
        send(apiName, baseUrl, params, token);
    }

    private void call(String method, String apiName, String baseUrl, JSONObject params, String token) {
        ApiCall.send(method, ApiCall.url(baseUrl, params.optString("path")), ApiCall.named(apiName, params), token, apiName,
                ApiCall.to(listener, apiName));
    }
}
