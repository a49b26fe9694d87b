package network;

import org.json.JSONObject;

import callback.ApiCallback;

/**
 * The base of the per-module request classes: each of their calls POSTs the screen's params to
 * the school server's method-style services (ApiCall.callMethod) and answers the screen (a
 * callback.ApiCallback) under the api name that the screen's reply handler expects.
 */
public abstract class MethodApi {

    protected final ApiCallback listener;

    protected MethodApi(ApiCallback listener) {
        this.listener = listener;
    }

    protected void call(String apiName, String baseUrl, JSONObject params, String token) {
        ApiCall.callMethod(apiName, baseUrl, null, params, token, ApiCall.to(listener, apiName));
    }

    /** The same call to baseUrl + path, params as they are. */
    protected void call(String apiName, String baseUrl, String path, JSONObject params, String token) {
        ApiCall.callMethod(apiName, baseUrl, path, params, token, ApiCall.to(listener, apiName));
    }
}
