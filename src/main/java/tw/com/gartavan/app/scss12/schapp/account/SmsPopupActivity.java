/*
 * Ends an agency session and logs out. When created, it shows a progress dialog that cannot be
 * cancelled, clears the agency flags and the saved webview cookies, stops AgencyService and starts
 * the logout flow. That flow sends a disableAccessToken request and a version-info request, and
 * this activity receives their results as the ApiCallback. After two counted responses,
 * finishLogout deletes the "ALLE" keystore entry, clears App state, dismisses the dialog and
 * relaunches the app.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.security.KeyStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient2;
import api.CityListApi;

import tw.com.ischool.ntpc.R;

import tw.com.gartavan.app.scss12.schapp.pub.App;

import app.core.AppLog;
import app.core.GlobalConfig;

import callback.ApiCallback;

import account.AccountManager;

import common.ActivityUtils;
import base.BaseActivity;

public class SmsPopupActivity extends BaseActivity implements ApiCallback {
    /**
     * The simple class name, taken as the text after the last dot; for example
     * "...account.SmsPopupActivity" gives "SmsPopupActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog progressDialog;
    /**
     * Counts answers to the two logout requests. startLogoutFlow resets it to 0 before sending
     * them.
     */
    private int completedCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("越位登入30分鐘時間到，登出中...");
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_agency", false);
        editor.putString("agency_time", "");
        editor.remove("webview_cookies");
        editor.apply();
        stopService(new Intent(getBaseContext(), AgencyService.class));
        startLogoutFlow(true);

        AppLog.d(logTag, "SmsPopupActivity 越位登入30分鐘時間到");
    }

    private void finishLogout() {
        // 清除Android Keystore中的別名

        try {
            // The Android keystore must be loaded with a null parameter before entries can be
            // deleted. Any failure here is logged and the logout still goes on.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);  // 載入Android Keystore
            keyStore.deleteEntry("ALLE");
        } catch (Exception e) {
            e.printStackTrace();
        }

        App.getInstance().clear();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        restartApp();
    }


    /**
     * Passing false only skips the two requests. ActivityUtils.exit runs right after the requests
     * are sent, without waiting for their answers.
     */
    private void startLogoutFlow(boolean continueExitApp) {
        if (continueExitApp) {
            completedCount = 0;
            sendDisableAccessToken();
            sendUpdateToken();
        }
        ActivityUtils.exit(this);
    }

    /**
     * A failure while building the parameters is only logged, and the request still goes out with
     * the fields added so far. It targets the fixed URL base, while the disable request uses the
     * current target URL base.
     */
    private void sendUpdateToken() {
        JSONObject param = new JSONObject();
        try {
            param.put("appid", GlobalConfig.getInstance().getAppId());
            param.put("deviceid", GlobalConfig.getInstance().getDeviceId());
            param.put("domain", GlobalConfig.getInstance().getTargetUrlBase());
            param.put("access_token", GlobalConfig.getInstance().getAccessToken());
            param.put("idno", AccountManager.getInstance(this).getUserProfile().getIdno());
            param.put("version_id", getString(R.string.maintain_version_id));
        } catch (Exception e) {
            e.printStackTrace();
        }
        CityListApi cityListApi = new CityListApi(this);
        cityListApi.sendVersionInfo(GlobalConfig.getInstance().getFixedTargetUrlBase(), param);
    }

    private void sendDisableAccessToken() {

        JSONObject param = new JSONObject();
        try {
            param.put("method", "disableAccessToken");
            param.put("access_token", GlobalConfig.getInstance().getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient2(this).disableAccessToken(GlobalConfig.getInstance().getTargetUrlBase(), param, GlobalConfig.getInstance().getAccessToken());
    }


    @Override
    public void onApiSuccess(final JSONArray jszz, String apiName, final JSONObject jOri) {
        switch (apiName) {

            case "updateToken":
            case "deleteUserDevice":
                completedCount++;
                if (completedCount >= 2) {
                    finishLogout();
                }
                break;

        }

    }

    @Override
    public void onApiFailure(JSONObject jOri, String apiName) {
        completedCount++;
        if (completedCount >= 2) {
            finishLogout();
        }
    }

    /**
     * Relaunches the app from its own launch intent with FLAG_ACTIVITY_CLEAR_TOP, then asks
     * GlobalConfig to finish all tracked activities.
     */
    public void restartApp() {
        Intent restartIntent = getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        if (restartIntent != null) {
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(restartIntent);
        GlobalConfig.getInstance().finishAllActivities();
    }
}
