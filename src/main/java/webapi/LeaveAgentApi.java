package webapi;

import org.json.JSONObject;

import callback.ApiCallback;
import network.MethodApi;

/**
 * The going-abroad forms of the teacher leave module; the screen (a callback.ApiCallback) gets
 * each answer under the name its reply handler expects.
 */
public class LeaveAgentApi extends MethodApi {

    public LeaveAgentApi(ApiCallback listener) {
        super(listener);
    }

    /** A stored file of a form (eid, file_key); the answer (its "uuid") comes back as "goabroad_download". */
    public void getGoAbroadDownload(String baseUrl, JSONObject params, String token) {
        call("goabroad_download", baseUrl, params, token);
    }

    public void insertGoAbroad(String baseUrl, JSONObject params, String token) {
        call("goabroad_insert", baseUrl, params, token);
    }

    public void updateGoAbroad(String baseUrl, JSONObject params, String token) {
        call("goabroad_update", baseUrl, params, token);
    }

    public void getGoAbroadMainlandNotice(String baseUrl, JSONObject params, String token) {
        call("goabroad_mainland_notice", baseUrl, params, token);
    }

    public void getGoAbroadHkMacaoNotice(String baseUrl, JSONObject params, String token) {
        call("goabroad_hk_macao_notice", baseUrl, params, token);
    }

    public void getGoAbroadRegRule(String baseUrl, JSONObject params, String token) {
        call("go_abroad_reg_rule", baseUrl, params, token);
    }
}
