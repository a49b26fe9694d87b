package network;

import org.json.JSONObject;

import callback.ApiCallback;

/**
 * Calls to the school server's method-style services: the screen's params (with their "method")
 * go to the screen's server address, and the screen (a callback.ApiCallback) gets the answer under
 * the api name the screen gave, or the one its reply handler expects.
 */
public class ApiClient {

    private final ApiCallback listener;

    public ApiClient(ApiCallback listener) {
        this.listener = listener;
    }

    public void getData(String apiName, String baseUrl, JSONObject params, String token) {
        call("GET", apiName, baseUrl, params, token);
    }

    public void postData(String apiName, String baseUrl, JSONObject params, String token) {
        call("POST", apiName, baseUrl, params, token);
    }

    public void updateData(String apiName, String baseUrl, JSONObject params, String token) {
        call("PUT", apiName, baseUrl, params, token);
    }

    public void getDashboard(String baseUrl, JSONObject params, String token) {
        postData("getDashboard", baseUrl, params, token);
    }

    public void getReqOvertime(String baseUrl, JSONObject params, String token) {
        postData("getReqovertime", baseUrl, params, token);
    }

    /** Approves an overtime form; the answer comes back as "updateComp". */
    public void approveDocument(String baseUrl, JSONObject params, String token) {
        postData("updateComp", baseUrl, params, token);
    }

    /** Returns an overtime form; the answer comes back as "updateComp". */
    public void cancelRequest(String baseUrl, JSONObject params, String token) {
        approveDocument(baseUrl, params, token);
    }

    /** Posts the payment phone code without a token; the answer comes back as "getPhoneCode". */
    public void sendRequest(String baseUrl, JSONObject params) {
        postData("getPhoneCode", baseUrl, params, null);
    }

    private void call(String method, String apiName, String baseUrl, JSONObject params, String token) {
        ApiCall.send(method, ApiCall.url(baseUrl, params.optString("path")), params, token, apiName, ApiCall.to(listener, apiName));
    }
}
