package rk;

import org.json.JSONObject;

import callback.ApiCallback;
import network.MethodApi;

/**
 * The survey editor's requests; the screen (a callback.ApiCallback) gets each answer under the
 * name its reply handler expects.
 */
public class SurveyApiClient extends MethodApi {

    public SurveyApiClient(ApiCallback listener) {
        super(listener);
    }

    /** The user's own recipient groups; the answer comes back as "getGroup". */
    public void requestList(String baseUrl, JSONObject params, String token) {
        call("getGroup", baseUrl, params, token);
    }

    /** One survey (uuid) and the surveys to import from; the answer comes back as "getList". */
    public void requestDetail(String baseUrl, JSONObject params, String token) {
        call("getList", baseUrl, params, token);
    }

    /** The recipient filters (areas, schools, grades, positions ...); the answer comes back as "getOption". */
    public void requestOptions(String baseUrl, JSONObject params, String token) {
        call("getOption", baseUrl, params, token);
    }

    /** Saves the survey; the answer comes back as "insertList". */
    public void saveSurvey(String baseUrl, JSONObject params, String token) {
        call("insertList", baseUrl, params, token);
    }

    /** Saves the recipients as a group; the answer comes back as "insertGroup". */
    public void requestSaveGroup(String baseUrl, JSONObject params, String token) {
        call("insertGroup", baseUrl, params, token);
    }
}
