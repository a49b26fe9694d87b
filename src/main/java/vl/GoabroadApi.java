package vl;

import org.json.JSONObject;

import callback.ApiCallback;
import network.MethodApi;
import webapi.LeaveAgentApi;

/**
 * The going-abroad list screen's requests; the screen (a callback.ApiCallback) gets each answer
 * under the name its reply handler expects.
 */
public class GoabroadApi extends MethodApi {

    public GoabroadApi(ApiCallback listener) {
        super(listener);
    }

    public void getList(String baseUrl, JSONObject params, String token) {
        call("goabroad_list", baseUrl, params, token);
    }

    public void download(String baseUrl, JSONObject params, String token) {
        new LeaveAgentApi(listener).getGoAbroadDownload(baseUrl, params, token);
    }

    public void revoke(String baseUrl, JSONObject params, String token) {
        call("goabroad_revoke", baseUrl, params, token);
    }
}
