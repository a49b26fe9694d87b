package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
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
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * Sign-in. The user chooses the school (AccountServerActivity keeps the choice, see saveSchool: its
 * server becomes GlobalConfig's server), types the account and password, and the school's server
 * answers method "login" with the user (the answer's "user" object, keys as model.UserProfile
 * lists them), which AccountManager keeps; then the launcher opens again and shows the homepage.
 * The registration screens open from here (after the policy) and hand back the "account" (and,
 * from the teacher registration, "password") to sign in with. An account registered by phone
 * (parent, QR code, card user, added device) has no password: it signs in with its phone and this
 * device, as it registered (phone, deviceid, role). Announcements the school server
 * has for the app (method "getAnnounce") show once in FullAnnounceActivity.
 *
 * Extras: from_homepage (a guest came from the homepage: back returns there).
 */
public class AccountLoginActivity extends BaseActivity implements ApiCallback {

    static final int REQUEST_POLICY = 99;
    static final int REQUEST_REGISTER = 100;
    static final int REQUEST_ANNOUNCE = 101;
    /** The teacher registration's result: the account and password it registered. */
    static final int RESULT_ACCOUNT_PASSWORD = 105;

    private static final String PREFS = "account_login";

    private AlleTextView schoolText;
    private EditText accountEdit;
    private EditText passwordEdit;
    private LoadingDialog loadingDialog;

    private boolean fromHomepage;
    /** The registration screen that opens once the policy is accepted. */
    private Class<?> pendingRegister;
    private String pendingLoginType;

    /** The chosen school ({name, schno, url, city, country}), or null. */
    public static JSONObject getSchool(Context context) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("school", null);
        try {
            return saved == null ? null : new JSONObject(saved);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Keeps the chosen school; its server ("url") is the one signed in to and registered with. */
    public static void saveSchool(Context context, JSONObject school) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("school", school.toString()).apply();
        GlobalConfig.getInstance().setTargetUrlBase(school.optString("url"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);
        GlobalConfig.getInstance().addActivity(this);

        schoolText = findViewById(R.id.schoolText);
        accountEdit = findViewById(R.id.accountEdit);
        passwordEdit = findViewById(R.id.passwordEdit);
        bindListeners();
        readExtras(getIntent());
        showSchool();
        requestAnnouncements();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readExtras(intent);
        showSchool();
    }

    private void readExtras(Intent intent) {
        fromHomepage = intent.getBooleanExtra("from_homepage", fromHomepage);
    }

    /** The chosen school's name; its server becomes GlobalConfig's again after a sign-out forgot it. */
    private void showSchool() {
        JSONObject school = getSchool(this);
        if (school == null) {
            schoolText.setText("請選擇學校");
            return;
        }
        schoolText.setText(school.optString("name"));
        if (GlobalConfig.getInstance().getTargetUrlBase().isEmpty()) {
            GlobalConfig.getInstance().setTargetUrlBase(school.optString("url"));
        }
    }

    private void bindListeners() {
        // The screen's extras go along and come back with the chosen school.
        findViewById(R.id.serverBtn).setOnClickListener(v -> startActivity(new Intent(this, AccountServerActivity.class)
                .putExtras(getIntent())));
        findViewById(R.id.loginBtn).setOnClickListener(this::onLoginClick);
        findViewById(R.id.parentRegisterBtn).setOnClickListener(v -> openRegister(AccountRegisterServerActivity.class, "par"));
        findViewById(R.id.teacherRegisterBtn).setOnClickListener(v -> openRegister(AccountRegisterServerActivity.class, "sch"));
        findViewById(R.id.qrcodeRegisterBtn).setOnClickListener(v -> openRegister(AccountParentQrcodeActivity.class, "par"));
        findViewById(R.id.crdRegisterBtn).setOnClickListener(v -> openRegister(AccountCrdRegisterActivity.class, "crd"));
        findViewById(R.id.addDeviceBtn).setOnClickListener(v -> {
            if (schoolChosen()) {
                pendingLoginType = null;
                startActivityForResult(new Intent(this, AccountAddDeviceActivity.class)
                        .putExtra("phone", accountEdit.getText().toString()), REQUEST_REGISTER);
            }
        });
    }

    private boolean schoolChosen() {
        if (getSchool(this) != null) {
            return true;
        }
        notice("請先選擇學校");
        return false;
    }

    private void notice(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(message)
                .setPositiveButton(R.string.confirm, null).show();
    }

    // ---- sign-in ----

    private void onLoginClick(View view) {
        if (GlobalConfig.getInstance().isRapidClick()) {
            return;
        }
        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (!schoolChosen()) {
            return;
        }
        if (account.isEmpty()) {
            notice("請輸入帳號");
            return;
        }
        if (password.isEmpty() && !account.matches("^09[0-9]{8}$")) {
            notice("請輸入密碼");
            return;
        }
        signIn(account, password, null);
    }

    /**
     * Sends the account and password to the chosen school's server, the way registration sends its
     * fields; without a password, the phone and this device (and the registration's role, if known).
     */
    private void signIn(String account, String password, String role) {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("登入中…");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        GlobalConfig config = GlobalConfig.getInstance();
        JSONObject school = getSchool(this);
        JSONObject params = new JSONObject();
        try {
            params.put("method", "login");
            params.put("schno", school == null ? "" : school.optString("schno"));
            params.put("account", account);
            if (password.isEmpty()) {
                params.put("phone", account);
                params.put("role", role);
            } else {
                params.put("password", password);
            }
            params.put("deviceid", config.getDeviceId());
            params.put("appid", config.getAppId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient2(this).callMethod("login", config.getTargetUrlBase(), params, null);
    }

    /** Keeps the signed-in user and opens the homepage through the launcher, which routes a signed-in user there. */
    private void onSignedIn(JSONObject user) {
        AccountManager.getInstance().setUser(user);
        AppLog.d(tag, "signed in as " + user.optString("usertype"));
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onApiSuccess(JSONArray result, String apiName, JSONObject answer) {
        switch (apiName) {
            case "login": {
                loadingDialog.dismiss();
                JSONObject user = answer.optJSONObject("user");
                if (user == null) {
                    showError("登入失敗，請稍後再試");
                    return;
                }
                onSignedIn(user);
                break;
            }
            case "getAnnounce":
                showAnnouncements(result, answer.optBoolean("blocked"));
                break;
        }
    }

    @Override
    public void onApiError(JSONObject error, String apiName) {
        AppLog.d(tag, "ApiName = " + apiName + " para = " + error);
        if (!"login".equals(apiName)) {
            return;
        }
        loadingDialog.dismiss();
        String message = error.optString("message", getString(R.string.unkoown_error));
        // The server's messages may start with a code: "E01:密碼錯誤" shows "密碼錯誤".
        showError(message.substring(message.indexOf(":") + 1));
    }

    private void showError(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
                .setPositiveButton(R.string.confirm, null).show();
    }

    // ---- announcements ----

    private void requestAnnouncements() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getAnnounce");
            params.put("appid", GlobalConfig.getInstance().getAppId());
            params.put("version_id", getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient2(this).callMethod("getAnnounce", GlobalConfig.getInstance().getFixedTargetUrlBase(), params, null);
    }

    /** Shows the announcements not seen yet (FullAnnounceActivity keeps the seen ids); all of them while blocked. */
    private void showAnnouncements(JSONArray announcements, boolean blocked) {
        String seen = PreferenceManager.getDefaultSharedPreferences(this).getString("AnnounceActivityCheckId", "");
        JSONArray unseen = new JSONArray();
        for (int i = 0; i < announcements.length(); i++) {
            JSONObject announcement = announcements.optJSONObject(i);
            if (announcement != null && (blocked || !("," + seen).contains("," + announcement.optInt("id") + ","))) {
                unseen.put(announcement);
            }
        }
        if (unseen.length() > 0) {
            startActivityForResult(new Intent(this, FullAnnounceActivity.class)
                    .putExtra("showData", unseen.toString())
                    .putExtra("blocked", blocked), REQUEST_ANNOUNCE);
        }
    }

    // ---- registration ----

    /** Registration starts with the policy; once it is accepted the registration screen opens. */
    private void openRegister(Class<?> screen, String loginType) {
        if (GlobalConfig.getInstance().isRapidClick() || !schoolChosen()) {
            return;
        }
        pendingRegister = screen;
        pendingLoginType = loginType;
        startActivityForResult(new Intent(this, AccountPolicyActivity.class)
                .putExtra("from_homepage", fromHomepage), REQUEST_POLICY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_POLICY && resultCode == RESULT_OK && pendingRegister != null) {
            Intent intent = new Intent(this, pendingRegister)
                    .putExtra("loginType", pendingLoginType)
                    .putExtra("from_homepage", fromHomepage)
                    .putExtra("phone", accountEdit.getText().toString());
            startActivityForResult(intent, REQUEST_REGISTER);
        } else if (requestCode == REQUEST_REGISTER && data != null
                && (resultCode == RESULT_OK || resultCode == RESULT_ACCOUNT_PASSWORD)) {
            accountEdit.setText(data.getStringExtra("account"));
            String password = data.getStringExtra("password");
            passwordEdit.setText(password == null ? "" : password);
            if (data.getStringExtra("account") != null) {
                signIn(data.getStringExtra("account"), password == null ? "" : password, pendingLoginType);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (fromHomepage) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("確定要離開嗎？")
                .setPositiveButton(R.string.confirm, (dialog, which) -> finishAffinity())
                .setNegativeButton(R.string.cancel, new CancelClickListener(this))
                .show();
    }

}
