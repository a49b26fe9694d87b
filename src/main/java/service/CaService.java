package service;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.GlobalConfig;
import network.ApiRequest;

/**
 * The education platform's certificate (CA) service on the signed-in school's server: the
 * account's certificates with their roles, menus and modules ("getCa"), signing in with one of
 * them ("caLogin": its access token and role token), and a one-time secret that opens a platform
 * program ("getProgramSecret"). Each answers results[0] with "success" (and "message" when false)
 * and "data". The chosen certificate is kept in preferences (saveCa).
 */
public class CaService {

    static final String PATH_CA = "b/app-program/p/1/ca/getCa";
    static final String PATH_LOGIN = "b/app-program/p/1/ca/caLogin";
    static final String PATH_SECRET = "b/app-program/p/1/program/secret";

    private final Context context;

    public CaService(Context context) {
        this.context = context;
    }

    private static GlobalConfig config() {
        return GlobalConfig.getInstance();
    }

    public void getCa(ApiRequest.ApiCallback callback) {
        new ApiRequest(config().getTargetUrlBase(), PATH_CA)
                .setToken(config().getAccessToken())
                .send("POST", callback);
    }

    /** Signs in with the certificate at caIndex. */
    public void caLogin(String caIndex, ApiRequest.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("ca_index", caIndex);
            body.put("deviceid", config().getDeviceId());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        new ApiRequest(config().getTargetUrlBase(), PATH_LOGIN)
                .setBody(body)
                .setToken(config().getAccessToken())
                .send("POST", callback);
    }

    /** The secret that signs the user in to the program in folder progDir. */
    public void getProgramSecret(String progDir, String token, ApiRequest.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("prog_dir", progDir);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        new ApiRequest(config().getTargetUrlBase(), PATH_SECRET)
                .setBody(body)
                .setToken(token)
                .send("POST", callback);
    }

    /** Keeps the chosen certificate. */
    public void saveCa(JSONObject ca) {
        context.getSharedPreferences("ca_service", Context.MODE_PRIVATE).edit()
                .putString("ca", ca.toString()).apply();
    }
}
