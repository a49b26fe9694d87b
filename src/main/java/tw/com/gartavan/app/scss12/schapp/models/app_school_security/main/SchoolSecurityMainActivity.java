/*
 * Shows the kindergarten security screen: it works out the signed-in user's role, fetches the
 * pickup settings from the server, and then puts the school or parent fragment into the container.
 * onCreate calls initData, which builds both fragments, sends the settings request, registers the
 * settings-screen launcher and installs the navigation bar. The settings response arrives in
 * onApiSuccess. It stores the settings in RoleChecker, shows the settings button only for
 * permitted school users, and shows the role's fragment if isFeatureEnabled allows it. When the
 * settings screen returns RESULT_OK, the settings are requested again and the same path runs.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import callback.ApiCallback2;

import app.core.AppLog;
import app.core.GlobalConfig;

import androidx.activity.result.contract.ActivityResultContracts;

import account.AccountManager;
import data.ModuleManager;

import model.UserProfile;

import request.ApiRequest2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import role.RoleChecker;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.settings.SchoolSecuritySettingActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

public class SchoolSecurityMainActivity extends BaseActivity implements ApiCallback2 {
    /**
     * Keeps only the simple class name for log lines: a class named "a.b.Foo" is cut after its
     * last dot to give "Foo".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig userSession;
    private NavigationBar navigationBar;
    private FrameLayout containerLayout;
    private SchoolSecurityParentMainFragment parentFragment;
    private SchoolSecuritySchoolMainFragment schoolFragment;
    private String userRole = "";
    private UserProfile userProfile;
    private String appSetting = "0";
    private TextView settingsButton;
    /**
     * Replaced with RoleChecker's copy each time a pickup settings response holds at least one
     * element.
     */
    private JSONObject pickupSettings = new JSONObject();
    private ActivityResultLauncher<Intent> settingsLauncher;
    private ProgressDialog progressDialog;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;

    private void closeScreen() {
        this.finish();
    }

    /**
     * School users ("sch") are checked by RoleChecker, parents ("par") are always allowed, and any
     * other role is refused without a dialog.
     */
    private boolean isFeatureEnabled() {
        if (this.userRole.equals("sch")) {
            boolean allowed = RoleChecker.isAllowedSchoolUser();
            if (!allowed) {
                // The dialog cannot be dismissed by tapping outside it, so its confirm button,
                // which finishes the activity, is the only way to close it.
                AlertDialogBuilder.with(this).setCancelable(false)
                        .setMessage("本功能為幼兒園專屬功能\n開放對象：校長、幼兒園園長、幼兒園主任、幼兒園導師，謝謝。")
                        .setPositiveButton(this.getString(R.string.confirm), this::onConfirmClick)
                        .show();
            }
            return allowed;
        }
        if (this.userRole.equals("par")) {
            return true;
        }
        return false;
    }

    private void openSettings() {
        Intent intent = new Intent(this, SchoolSecuritySettingActivity.class);
        this.settingsLauncher.launch(intent);
    }

    /**
     * The user's role must be read before the settings request, because the response handler uses
     * userRole to choose the button state and the fragment.
     */
    private void initData() {
        this.userSession = GlobalConfig.getInstance();
        this.userProfile = AccountManager.getInstance(this).getCurrentUser();
        this.userRole = this.userProfile.getRole();
        this.appSetting = ModuleManager.getInstance(this).getModuleValue("app-school-security");
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(this.getString(R.string.loading));
        this.marginHalf = ViewStyler.getInstance(this).getDimension(R.dimen.margin_half);
        this.margin = ViewStyler.getInstance(this).getDimension(R.dimen.margin);
        this.marginPlusHalf = ViewStyler.getInstance(this).getDimension(R.dimen.margin_plus_half);
        this.marginDouble = ViewStyler.getInstance(this).getDimension(R.dimen.margin_double);
        // Both fragments are created up front; the role decides which one is shown.
        this.parentFragment = SchoolSecurityParentMainFragment.newInstance();
        this.schoolFragment = SchoolSecuritySchoolMainFragment.newInstance();
        this.loadPickupSettings();
        // registerForActivityResult must be called before the activity reaches STARTED, which is
        // why it runs from onCreate through initData.
        this.registerSettingsLauncher();
        this.bindContainerLayout();
        this.setupNavigationBar();
    }

    private void onConfirmClick(View v) {
        this.finish();
    }

    private void handleSettingsResult(ActivityResult result) {
        ActivityResult result2 = result;
        // -1 is the value of Activity.RESULT_OK, so settings are reloaded only when the settings
        // screen reports success; a cancel leaves the current settings in place.
        if (result2.getResultCode() == -1) {
            this.loadPickupSettings();
        }
    }

    private void onBackClick(View v) {
        this.closeScreen();
    }

    private void onSettingsClick(View v) {
        this.openSettings();
    }

    /**
     * The callback casts and forwards each result to handleSettingsResult.
     */
    private void registerSettingsLauncher() {
        this.settingsLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> this.handleSettingsResult((ActivityResult) result));
    }

    private void bindContainerLayout() {
        this.containerLayout = this.findViewById(R.id.containerLayout);
    }

    /**
     * Called only from the settings response, after isFeatureEnabled has passed, so userRole is
     * "sch" or "par" by the time the switch runs.
     */
    private void showContentFragment() {
        androidx.fragment.app.FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragmentManager.findFragmentById(R.id.containerLayout);
        Fragment fragment = new Fragment();
        Bundle bundle = new Bundle();

        // Any extras the activity was started with become the fragment's arguments; with no extras
        // the fragment gets an empty Bundle.
        if (this.getIntent().getExtras() != null) {
            bundle = this.getIntent().getExtras();
        }
        switch (this.userRole) {
            case "sch":
                fragment = this.schoolFragment;
                break;
            case "par":
                fragment = this.parentFragment;
                break;
        }

        AppLog.debug(this.logTag, "Bundle = " + bundle);
        fragment.setArguments(bundle);
        // The first settings load adds the fragment; a later reload, after returning from
        // settings, finds it already added and shows it again instead of adding a second copy.
        if (!fragment.isAdded()) {
            transaction.add(R.id.containerLayout, fragment);
        } else {
            fragment.onResume();
            transaction.show(fragment);
        }
        transaction.commit();
    }

    private void setupNavigationBar() {
        this.navigationBar = NavigationBar.createDefault();

        ImageView backButton = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onBackClick);

        settingsButton = NavigationBar.createTextView(this, "設定", null, Color.WHITE, this::onSettingsClick);
        // Hidden from the start so the button appears only after the settings response decides the
        // user may see it.
        this.settingsButton.setVisibility(View.GONE);
        this.navigationBar.addLeftView(backButton);
        this.navigationBar.addRightViewWithMargin(this.settingsButton, this.marginPlusHalf);
        this.navigationBar.setTitleText("幼兒園安防系統");

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // If the top container already holds a fragment, for example after the activity is
        // recreated, it is replaced rather than stacked; commitAllowingStateLoss lets the commit
        // go through even after state has been saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, this.navigationBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, this.navigationBar);
            transaction.commitAllowingStateLoss();
        }
    }

    // ─── Pickup Settings API ───────────────────────────────────────────────────

    private void loadPickupSettings() {
        try {
            JSONObject para = new JSONObject();
            ApiRequest2 apiRequest = new ApiRequest2(this);
            // The request is sent with an empty parameter object; its answer comes back through
            // onApiSuccess or onApiFailure under the name "getPickupSettings".
            apiRequest.send("getPickupSettings",
                    this.userSession.getTargetUrlBase(),
                    "web-pickup/res/pickup_v2/get_pickup_settings",
                    para,
                    this.userSession.getAccessToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Response flows through onApiSuccess in @Override below.
        // After it loads: update settingsButton visibility, then showContentFragment() if allowed.
    }

    // ─── ApiCallback2 ──────────────────────────────────────────────────────────

    @Override
    public void onApiFailure(String method, String category, JSONObject para) {
        AppLog.debug(logTag, "ApiName = " + method + " returnCode = " + category + " para = " + para);
        try {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            String errorMsg;
            if (para.has("message")) {
                errorMsg = para.getString("message");
            } else {
                errorMsg = this.getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon: "E01:Token expired" becomes "Token expired";
            // with no colon, indexOf gives -1 and the whole message is kept.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            AlertDialogBuilder.with(this)
                    .setTitle(this.getString(R.string.error))
                    .setMessage(errorMsg)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String method, String category, JSONObject user, JSONArray para) throws JSONException {
        // toString(4) pretty-prints the array with four-space indentation for the debug log.
        AppLog.debug(logTag, "ApiName = " + method + " returnCode = " + category + " para = " + para.toString(4) + " extra = " + user);
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        switch (method) {
            case "getPickupSettings":
                // An empty array changes nothing: the button stays hidden and no fragment is
                // shown.
                if (para.length() > 0) {
                    // Only the first element of the response is used as the settings object.
                    JSONObject settings = para.optJSONObject(0);
                    RoleChecker.setSettings(settings);
                    this.pickupSettings = RoleChecker.getSettings();
                    // Only school users see the settings button, and only when the pickup settings enable it.
                    if ("sch".equals(this.userRole) && RoleChecker.isSettingEnabled()) {
                        this.settingsButton.setVisibility(View.VISIBLE);
                    } else {
                        this.settingsButton.setVisibility(View.GONE);
                    }
                    // For a refused school user this shows the closing dialog instead of the
                    // content.
                    if (this.isFeatureEnabled()) {
                        this.showContentFragment();
                    }
                }
                break;
            default:
                break;
        }
    }

    // ─── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A navigation bar is created here only to style the status bar before the layout is
        // inflated; setupNavigationBar later builds the one that is actually installed.
        this.navigationBar = NavigationBar.createDefault();
        this.navigationBar.applyStatusBar(this);
        this.setContentView(R.layout.activity_school_security_main);
        // initData has to run after setContentView, because it looks up containerLayout in the
        // inflated layout.
        this.initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
