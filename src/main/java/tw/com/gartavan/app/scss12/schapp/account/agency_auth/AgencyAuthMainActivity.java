package tw.com.gartavan.app.scss12.schapp.account.agency_auth;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountManager;
import api.ApiClient2;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.LoadingDialog;
import base.BaseActivity;
import callback.ApiCallback;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.account.AgencyService;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/**
 * Agency sign-in (代理人授權, the homepage's lock button): the signed-in user signs in for an
 * account that authorised them (method "agencyLogin", the account's id and this device); the
 * server answers that account's user like a sign-in does. The session lasts 30 minutes: the
 * preferences is_agency and agency_time (yyyyMMddHHmm) start AgencyService's check, which then
 * signs out through SmsPopupActivity.
 */
public class AgencyAuthMainActivity extends BaseActivity implements ApiCallback {

    private EditText accountEdit;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_auth_main);
        GlobalConfig.getInstance().addActivity(this);
        accountEdit = findViewById(R.id.accountEdit);
        AlleTextView statusText = findViewById(R.id.statusText);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("is_agency", false)) {
            statusText.setText("代理登入中（" + DateUtil.formatDate(prefs.getString("agency_time", ""))
                    + " 起30分鐘後自動登出）");
            findViewById(R.id.startBtn).setEnabled(false);
        } else {
            statusText.setText("請輸入授權您代理的帳號，代理登入30分鐘後自動登出");
        }
        findViewById(R.id.startBtn).setOnClickListener(v -> startAgency());
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
    }

    private void startAgency() {
        String account = accountEdit.getText().toString().trim();
        if (account.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("請輸入帳號")
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        GlobalConfig config = GlobalConfig.getInstance();
        JSONObject params = new JSONObject();
        try {
            params.put("method", "agencyLogin");
            params.put("account", account);
            params.put("deviceid", config.getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient2(this).callMethod("agencyLogin", config.getTargetUrlBase(), params, config.getAccessToken());
    }

    @Override
    public void onApiSuccess(JSONArray result, String apiName, JSONObject answer) {
        loadingDialog.dismiss();
        JSONObject user = answer.optJSONObject("user");
        if (user == null) {
            onApiError(new JSONObject(), apiName);
            return;
        }
        AccountManager.getInstance().setUser(user);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("is_agency", true)
                .putString("agency_time", DateUtil.getNow(12))
                .apply();
        startService(new Intent(this, AgencyService.class));
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    public void onApiError(JSONObject error, String apiName) {
        AppLog.d(tag, "ApiName = " + apiName + " para = " + error);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        String message = error.optString("message", "代理登入失敗");
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message.substring(message.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }
}
