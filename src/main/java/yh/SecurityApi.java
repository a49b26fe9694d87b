package yh;

import org.json.JSONObject;

import app.core.GlobalConfig;
import network.ApiCall;
import network.ApiRequest;

/**
 * The campus security early warnings on the signed-in school's server, with its token: the list
 * ("getEarlyWarningList") and marking one read ("readEarlyWarning", by uuid). The callback gets
 * the rows and the answer, or the error's message.
 */
public final class SecurityApi {

    private SecurityApi() {
    }

    public static void getEarlyWarningList(ApiRequest.ApiCallback callback) {
        call("getEarlyWarningList", new JSONObject(), callback);
    }

    public static void readEarlyWarning(String uuid, ApiRequest.ApiCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("uuid", uuid);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        call("readEarlyWarning", params, callback);
    }

    private static void call(String apiName, JSONObject params, ApiRequest.ApiCallback callback) {
        GlobalConfig config = GlobalConfig.getInstance();
        ApiCall.callMethod(apiName, config.getTargetUrlBase(), null, params, config.getAccessToken(), ApiCall.to(callback));
    }
}
