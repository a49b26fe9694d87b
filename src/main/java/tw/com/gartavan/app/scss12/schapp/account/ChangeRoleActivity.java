package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import account.AccountManager;
import api.ApiClient2;
import app.core.AppLog;
import app.core.GlobalConfig;
import base.BaseActivity;
import callback.ApiCallback;
import data.RoleRepository;
import model.RoleInfo;
import model.UserProfile;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * Switches the signed-in account to another of its roles (the settings' role list). Extras:
 * targetUrl (the account's server), ca_index (the chosen role's certificate), school_type,
 * changeRole. The server answers method "changeRole" with the role's session (its access_token,
 * and "sms_verify" true when the role first needs the phone checked by SMS, which
 * AccountRoleSmsVerifyActivity does); the role then becomes the account's (AccountManager.applyCa)
 * and the launcher opens its homepage.
 */
public class ChangeRoleActivity extends BaseActivity implements ApiCallback {

    static final int REQUEST_SMS_VERIFY = 110;

    private AlleTextView messageText;
    private RoleInfo role;
    private JSONObject session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_role);
        messageText = findViewById(R.id.messageText);

        String caIndex = getIntent().getStringExtra("ca_index");
        for (RoleInfo candidate : RoleRepository.getInstance(this).getRoles()) {
            if (candidate.getCaIndex().equals(caIndex)) {
                role = candidate;
            }
        }
        if (role == null) {
            fail("找不到此角色，請重新登入");
            return;
        }
        messageText.setText("切換為" + role.getSchName() + " " + role.getPosName() + "…");
        if (savedInstanceState != null && savedInstanceState.getString("session") != null) {
            try {
                session = new JSONObject(savedInstanceState.getString("session"));
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        requestRole(caIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (session != null) {
            outState.putString("session", session.toString());
        }
    }

    private void requestRole(String caIndex) {
        GlobalConfig config = GlobalConfig.getInstance();
        String targetUrl = getIntent().getStringExtra("targetUrl");
        JSONObject params = new JSONObject();
        try {
            params.put("method", "changeRole");
            params.put("ca_index", caIndex);
            params.put("school_type", getIntent().getStringExtra("school_type"));
            params.put("deviceid", config.getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient2(this).callMethod("changeRole", targetUrl == null ? config.getTargetUrlBase() : targetUrl,
                params, config.getAccessToken());
    }

    @Override
    public void onApiSuccess(JSONArray result, String apiName, JSONObject answer) {
        if (!"changeRole".equals(apiName)) {
            return;
        }
        session = result.optJSONObject(0);
        if (session == null) {
            fail("角色切換失敗");
            return;
        }
        if (session.optBoolean("sms_verify")) {
            UserProfile user = AccountManager.getInstance().getUserProfile();
            startActivityForResult(new Intent(this, AccountRoleSmsVerifyActivity.class)
                    .putExtra("phone", user == null ? null : user.getPhone()), REQUEST_SMS_VERIFY);
            return;
        }
        applyRole();
    }

    /** The role's keys and its session's become the account's; the homepage opens for it. */
    private void applyRole() {
        try {
            JSONObject ca = new JSONObject(role.getJson().toString());
            for (Iterator<String> keys = session.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"sms_verify".equals(key)) {
                    ca.put(key, session.get(key));
                }
            }
            AccountManager.getInstance().applyCa(ca);
        } catch (JSONException e) {
            fail("角色切換失敗");
            return;
        }
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SMS_VERIFY) {
            return;
        }
        if (data != null && data.getBooleanExtra("success", false)) {
            applyRole();
        } else {
            String message = data == null ? null : data.getStringExtra("error_msg");
            fail(message == null ? "未完成簡訊驗證" : message);
        }
    }

    @Override
    public void onApiError(JSONObject error, String apiName) {
        AppLog.d(tag, "ApiName = " + apiName + " para = " + error);
        String message = error.optString("message", getString(R.string.unkoown_error));
        fail(message.substring(message.indexOf(":") + 1));
    }

    /** Shows why the role stays as it was, then closes. */
    private void fail(String message) {
        messageText.setText(message);
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, (dialog, which) -> finish()).show();
    }
}
