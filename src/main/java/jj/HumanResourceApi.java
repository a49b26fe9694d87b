package jj;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.GlobalConfig;
import model.ChatManager;
import network.ApiCall;
import network.ApiRequest;

/**
 * The staff (human resource) module's requests to the signed-in school's server, with the
 * session's token: school terms and their classes, and the authorization changes by department
 * or by module. Each is a method-style call named as its member; the callback gets the rows and
 * the answer, or the error's message.
 */
public final class HumanResourceApi {

    private HumanResourceApi() {
    }

    /** The school terms, each {"k": "1132", "v": label}, newest first. */
    public static void fetchSeyearInfo(GlobalConfig session, ApiRequest.ApiCallback callback) {
        call("fetchSeyearInfo", session, new JSONObject(), callback);
    }

    public static void fetchClasses(GlobalConfig session, String seyear, String sesem, ApiRequest.ApiCallback callback) {
        call("fetchClasses", session, params("seyear", seyear, "sesem", sesem), callback);
    }

    /** Copies the previous term's classes; the answer's "copiedCount" says how many. */
    public static void copyPrevClasses(GlobalConfig session, ApiRequest.ApiCallback callback) {
        call("copyPrevClasses", session, new JSONObject(), callback);
    }

    /** params: the class's uuid, classid, seyear and sesem. */
    public static void deleteClass(GlobalConfig session, JSONObject params, ApiRequest.ApiCallback callback) {
        call("deleteClass", session, params, callback);
    }

    /** The user's authorization changes of the last 30 days. */
    public static void fetchSummary(GlobalConfig session, String userId, ApiRequest.ApiCallback callback) {
        call("fetchSummary", session, params("id", userId), callback);
    }

    /** The authorizations by department, for the user and the user's school. */
    public static void fetchDeptAuth(GlobalConfig session, ChatManager user, ApiRequest.ApiCallback callback) {
        call("fetchDeptAuth", session, params("id", user.getId(), "schno", user.getSchoolNo()), callback);
    }

    /** The authorizations by module. */
    public static void fetchModuleAuth(GlobalConfig session, String userId, ApiRequest.ApiCallback callback) {
        call("fetchModuleAuth", session, params("id", userId), callback);
    }

    private static JSONObject params(String... keysAndValues) {
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                params.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return params;
    }

    private static void call(String apiName, GlobalConfig session, JSONObject params, ApiRequest.ApiCallback callback) {
        ApiCall.callMethod(apiName, session.getTargetUrlBase(), null, params, session.getAccessToken(), ApiCall.to(callback));
    }
}
