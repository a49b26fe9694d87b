package network;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import callback.ApiCallback;

/**
 * Calls to the school server's method-style services: the screen's params (with their "method")
 * go to the screen's server address, and the screen (a callback.ApiCallback) gets the answer under
 * the api name the screen gave, or the one its reply handler expects.
 */
public class ApiClient {

    /** The answer name of each "method" whose screen expects another name than the method's own. */
    private static final Map<String, String> ANSWER_NAMES = new HashMap<>();

    static {
        ANSWER_NAMES.put("getWeeksNieplt", "getnieplt_app");
        ANSWER_NAMES.put("getEntityByToken", "getEntity");
    }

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
        postData("getDashboard", ApiCall.url(baseUrl, "web-leave_agent/service/oauth_data/dashboard/select"), params, token);
    }

    public void getReqOvertime(String baseUrl, JSONObject params, String token) {
        postData("getReqovertime", ApiCall.url(baseUrl, "web-leave_agent/service/oauth_data/reqovertime_approve_list/select"), params, token);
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

    /**
     * POSTs params to baseUrl; the answer comes back under the name that params' "method" is
     * answered by: "getWeeksNieplt" as "getnieplt_app", "getEntityByToken" as "getEntity", any
     * other method under its own name.
     */
    public void request(String baseUrl, JSONObject params, String token) {
        String method = params.optString("method");
        String apiName = ANSWER_NAMES.get(method);
        postData(apiName == null ? method : apiName, baseUrl, params, token);
    }

    private void call(String method, String apiName, String baseUrl, JSONObject params, String token) {
        ApiCall.send(method, ApiCall.url(baseUrl, params.optString("path")), ApiCall.named(apiName, params), token, apiName,
                ApiCall.to(listener, apiName));
    }
}
