package api;

import org.json.JSONObject;

import callback.ApiCallback;
import network.ApiCall;

/**
 * Calls to the school server's account services (registration, roles, sign-out): the screen's
 * params go as a JSON POST to the screen's server address (naming apiName as their "method" when
 * they name none), and the screen (a callback.ApiCallback)
 * gets the answer under the name its reply handler expects.
 */
public class ApiClient2 {

    private final ApiCallback listener;

    public ApiClient2(ApiCallback listener) {
        this.listener = listener;
    }

    public void callMethod(String apiName, String baseUrl, JSONObject params, String token) {
        ApiCall.send("POST", ApiCall.url(baseUrl, params.optString("path")), ApiCall.named(apiName, params), token, apiName,
                ApiCall.to(listener, apiName));
    }

    public void callApi(String apiName, String baseUrl, JSONObject params, String token) {
        callMethod(apiName, baseUrl, params, token);
    }

    /** Sends method "disableAccessToken"; the answer comes back as "deleteUserDevice". */
    public void disableAccessToken(String baseUrl, JSONObject params, String token) {
        callMethod("deleteUserDevice", baseUrl, params, token);
    }

    public void call(String baseUrl, JSONObject params, String token) {
        disableAccessToken(baseUrl, params, token);
    }

    /** Sends method "getByCa"; the answer (the account's roles) comes back as "getProgauth_web". */
    public void getByCa(String baseUrl, JSONObject params, String token) {
        callMethod("getProgauth_web", baseUrl, params, token);
    }

    public void queryAccounts(String baseUrl, JSONObject params, String token) {
        getByCa(baseUrl, params, token);
    }

    public void getProgauth(String baseUrl, JSONObject params, String token) {
        getByCa(baseUrl, params, token);
    }

    public void requestProgauth(String baseUrl, JSONObject params, String token) {
        getByCa(baseUrl, params, token);
    }

    /** The school's classes; the answer comes back as "bascls". */
    public void getBascls(String baseUrl, JSONObject params) {
        callMethod("bascls", baseUrl, params, null);
    }

    public void requestClassList(String baseUrl, JSONObject params) {
        getBascls(baseUrl, params);
    }

    /** The school's current school year and semester. */
    public void getBassem3(String baseUrl, JSONObject params) {
        callMethod("getBassem3", baseUrl, params, null);
    }

    public void requestBassem(String baseUrl, JSONObject params) {
        getBassem3(baseUrl, params);
    }

    public void getSchoolList(String baseUrl, JSONObject params) {
        callMethod("getSchoolList", baseUrl, params, null);
    }

    public void requestSchoolList(String baseUrl, JSONObject params) {
        getSchoolList(baseUrl, params);
    }

    /** Asks for the SMS code of a parent registration. */
    public void insertAppRegister(String baseUrl, JSONObject params) {
        callMethod("insertAppRegister", baseUrl, params, null);
    }

    /** Registers with the SMS code. */
    public void updateAppRegister(String baseUrl, JSONObject params) {
        callMethod("updateAppRegister", baseUrl, params, null);
    }

    public void sendSmsRequest(String baseUrl, JSONObject params) {
        insertAppRegister(baseUrl, params);
    }

    public void sendRegisterRequest(String baseUrl, JSONObject params) {
        updateAppRegister(baseUrl, params);
    }

    /** Asks for the SMS code of a teacher/citizen registration. */
    public void requestVerifyCode(String baseUrl, JSONObject params) {
        callMethod("insert_app_sub_tea_register", baseUrl, params, null);
    }

    /** Registers a teacher/citizen with the SMS code. */
    public void register(String baseUrl, JSONObject params) {
        callMethod("update_app_sub_tea_register", baseUrl, params, null);
    }
}
