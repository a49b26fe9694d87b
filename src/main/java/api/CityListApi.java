package api;

import org.json.JSONObject;

import callback.ApiCallback;
import network.MethodApi;

/**
 * Calls of the account and settings screens to the school server: the city list, parent
 * registration steps, deleting the account, and removing this device's record at sign-out. The
 * screen (a callback.ApiCallback) gets each answer under the name its reply handler expects.
 */
public class CityListApi extends MethodApi {

    /** Where the device record is removed (the same call the EII homepage makes at sign-out). */
    static final String DEVICE_DELETE_PATH = "scss-server/service/scss/webapi/userdevice/delete";

    public CityListApi(ApiCallback listener) {
        super(listener);
    }

    /** The screen's params under the api name it gave (e.g. "getParRegSMS", "newParrel"). */
    public void callApi(String apiName, String baseUrl, JSONObject params, String token) {
        call(apiName, baseUrl, params, token);
    }

    /** The cities; the answer comes back as "getAddrGencity". */
    public void getCityList(String baseUrl, JSONObject params) {
        call("getAddrGencity", baseUrl, params, null);
    }

    /** Deletes the signed-in account; the answer comes back as "delAccount". */
    public void deleteAccount(String baseUrl, JSONObject params, String token) {
        call("delAccount", baseUrl, params, token);
    }

    public void delAccount(String baseUrl, JSONObject params, String token) {
        deleteAccount(baseUrl, params, token);
    }

    /**
     * At sign-out: removes this device's record (appid, deviceid, domain, access_token, idno,
     * version_id) from the fixed server; the answer comes back as "updateToken".
     */
    public void sendVersionInfo(String baseUrl, JSONObject params) {
        call("updateToken", baseUrl, DEVICE_DELETE_PATH, params, null);
    }

    public void getVersionInfo(String baseUrl, JSONObject params) {
        sendVersionInfo(baseUrl, params);
    }

    public void getMaintainVersion(String baseUrl, JSONObject params) {
        sendVersionInfo(baseUrl, params);
    }

    public void getProgauth(String baseUrl, JSONObject params) {
        sendVersionInfo(baseUrl, params);
    }
}
