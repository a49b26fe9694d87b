package rk;

import org.json.JSONObject;

import callback.ApiCallback;
import network.MethodApi;

/**
 * The campus energy (EMS) screen's requests; the screen (a callback.ApiCallback) gets each answer
 * under the name its reply handler expects.
 */
public class EmsRequest extends MethodApi {

    public EmsRequest(ApiCallback listener) {
        super(listener);
    }

    /** Power use and contract demand; the answer comes back as "get_dashboard". */
    public void fetchDashboard(String baseUrl, JSONObject params, String token) {
        call("get_dashboard", baseUrl, params, token);
    }

    /** The school's energy number (eschno) for the map and power cards; the answer comes back as "getEschno". */
    public void fetchNotify(String baseUrl, JSONObject params, String token) {
        call("getEschno", baseUrl, params, token);
    }

    /** The schedule groups; the answer comes back as "getEmsGroup". */
    public void fetchSchedule(String baseUrl, JSONObject params, String token) {
        call("getEmsGroup", baseUrl, params, token);
    }

    /** The air conditioners and their power state; the answer comes back as "getConditioner". */
    public void fetchConditioners(String baseUrl, JSONObject params, String token) {
        call("getConditioner", baseUrl, params, token);
    }

    /** A group's air conditioning command (EmsGroupSheetDialog's, with group_uuid); answered as "setGroupControl". */
    public void sendGroupControl(String baseUrl, JSONObject params, String token) {
        call("setGroupControl", baseUrl, params, token);
    }
}
