package app.msghub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import app.core.GlobalConfig;
import callback.ApiCallback2;
import config.AppConfig;
import request.ApiRequest2;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.BaseHomepageActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.HomepageAppsFragment;

/**
 * What a message's action does (its "rawdata": module, action, uuid ...), for the message screens.
 *
 * A web-login authorisation (module "app_authorize_weblogin") asks the user and posts the answer
 * to the school server as "web_postLoginAuth" (the message screen shows the result; the answer
 * given stays in AppConfig.authorizeAccepted). An action that is a web address opens it; any other
 * opens the module's screen, when the homepage's row of the module (its "model_class") is in this
 * build.
 */
public final class MsgHubUtil {

    private static final String TAG = "MsgHubUtil";

    /** Where the authorisation answer goes (the web-login service). */
    public static final String AUTHORIZE_PATH = "web-app_program/service/oauth_data/qrcode_sso/update";

    private MsgHubUtil() {
    }

    public static void handleAction(Activity activity, JSONObject rawdata) {
        String module = rawdata.optString("module");
        if ("app_authorize_weblogin".equals(module)) {
            askAuthorize(activity, rawdata);
            return;
        }
        String action = rawdata.optString("action");
        if (action.matches("(?i)^https?://.*")) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
            return;
        }
        // The module's row where the homepage keeps them (BaseHomepageActivity.setModules); a
        // parent's or student's health records are their health entrance (as MsgHubActivity names it).
        JSONObject program = homepageModule(module);
        if (program == null && ("stdhealth".equals(module) || "web-health".equals(module))) {
            program = homepageModule("health_custom_entrance");
        }
        String name = program == null ? module : program.optString("prog_name", module);
        if (program != null && program.opt("model_class") instanceof Class) {
            new HomepageAppsFragment().openModule(program, activity);
        } else {
            AppLog.d(TAG, "no screen for module " + module);
            Toast.makeText(activity, "無法開啟「" + name + "」", Toast.LENGTH_SHORT).show();
        }
    }

    private static JSONObject homepageModule(String progNameEn) {
        BaseHomepageActivity homepage = BaseHomepageActivity.activeInstance;
        for (JSONObject row : homepage == null ? new java.util.ArrayList<JSONObject>() : homepage.getModules()) {
            if (progNameEn.equals(row.optString("prog_name_en"))) {
                return row;
            }
        }
        return null;
    }

    private static void askAuthorize(Activity activity, JSONObject rawdata) {
        String title = rawdata.optString("title");
        new AlertDialog.Builder(activity)
                .setTitle(title.isEmpty() ? "授權登入" : title)
                .setMessage("是否授權此網頁登入？")
                .setPositiveButton("授權", (dialog, which) -> sendAuthorize(activity, rawdata, true))
                .setNegativeButton("拒絕", (dialog, which) -> sendAuthorize(activity, rawdata, false))
                .show();
    }

    /** Posts the user's answer; the screen gets the server's answer as "web_postLoginAuth". */
    static void sendAuthorize(Activity activity, JSONObject rawdata, boolean accept) {
        AppConfig.authorizeAccepted = accept;
        GlobalConfig config = GlobalConfig.getInstance();
        try {
            JSONObject params = new JSONObject();
            params.put("method", "app_authorize_weblogin");
            params.put("uuid", rawdata.optString("uuid"));
            params.put("accept_login", String.valueOf(accept));
            params.put("auth_type", rawdata.optString("auth_type"));
            params.put("device_id", config.getDeviceId());
            ApiCallback2 screen = activity instanceof ApiCallback2 ? (ApiCallback2) activity : new ApiCallback2() { };
            new ApiRequest2(screen).send("web_postLoginAuth", config.getTargetUrlBase(), AUTHORIZE_PATH, params,
                    config.getAccessToken());
        } catch (JSONException e) {
            AppLog.e(TAG, "authorize: " + e);
        }
    }

    /** An answer the message screen doesn't take itself: logged. */
    public static void handleApiSuccess(String apiName, String returnCode, JSONObject para, JSONArray values) {
        AppLog.d(TAG, "ApiName = " + apiName + " returnCode = " + returnCode + " values = " + values);
    }

    /** An error the message screen doesn't take itself (it has shown the message): logged. */
    public static void handleApiError(String apiName, String returnCode, JSONObject para) {
        AppLog.d(TAG, "ApiName = " + apiName + " returnCode = " + returnCode + " error = " + para);
    }
}
