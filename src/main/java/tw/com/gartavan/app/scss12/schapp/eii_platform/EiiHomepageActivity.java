/*
 * Hosts the signed-in home screen: a two-tab bar for apps and settings over a content area, plus
 * role switching and logout. initialize reads the UserProfile from AccountManager. Without one it
 * only offers logout or restart; otherwise it posts a user record to the server and builds the
 * tabs. The first selection and later tab clicks go through onTabSelected, which swaps the
 * matching fragment into the container. A role picked in RoleSelectDialog blurs the screen and
 * launches EiiChangeRoleActivity with request code 100, and onResume removes the blur. Logout
 * revokes the token, deletes the device record, clears badges and the session, then restarts the
 * app.
 */
package tw.com.gartavan.app.scss12.schapp.eii_platform;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import account.AccountManager;
import data.ModuleManager;

import network.ApiRequest;

import badge.MessageBadge;

import common.ActivityUtils;
import base.BaseActivity;

import app.core.GlobalConfig;
import core.Logger;
import app.core.TabSelectListener;

import databinding.HomepageBinding;

import dialog.RoleSelectDialog;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import model.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.eii_platform.fragment.EiiHomepageAppsFragment;
import tw.com.gartavan.app.scss12.schapp.eii_platform.fragment.EiiHomepageSettingFragment;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;

public class EiiHomepageActivity extends BaseActivity implements TabSelectListener,
        EiiHomepageAppsFragment.SwitchRoleListener, EiiHomepageSettingFragment.SettingListener {
    private final String logTag = "EiiHomepageActivity";

    private HomepageBinding binding;
    private GlobalConfig session;
    private UserProfile userData;
    private ConstraintLayout constraintLayout;
    private TabFragment tabFragment;
    /**
     * Holds the tab JSONObjects built by loadTabItems. Indexes passed to onTabSelected point into
     * this list.
     */
    private ArrayList tabItems;
    private EiiHomepageAppsFragment appsFragment;
    private EiiHomepageSettingFragment settingFragment;
    /**
     * Index of the shown tab, 0 ("apps") at start. showTabs rebuilds the bar with this selection.
     */
    private int selectedTab = 0;

    private Fragment currentFragment = new Fragment();
    private MessageBadge badgeHelper;
    private List tabs = new ArrayList<>();
    private boolean openStoreOnRestart = false;


    private TabFragment createTabFragment(String[] tabItems, int initSelectedTabIndex, int visibleTabSize) {
        return TabFragment.newInstance(tabItems, initSelectedTabIndex, visibleTabSize);
    }


    /**
     * Every tab starts with an unread count of 0.
     */
    private JSONObject createTabItem(String tabTag, String tabName, int iconNormalResId, int iconSelectedResId) throws JSONException {
        return this.buildTabItem(tabTag, tabName, iconNormalResId, iconSelectedResId, 0);
    }


    private void initialize() {
        this.session = GlobalConfig.getInstance();
        userData = AccountManager.from(this).getUserProfile();
        Logger.debug(this.logTag, "userData = " + userData);
        this.constraintLayout = this.findViewById(R.id.constraint_layout);
        this.appsFragment = EiiHomepageAppsFragment.newInstance();
        this.settingFragment = EiiHomepageSettingFragment.newInstance();
        // With no profile, no user record is sent and no tab bar or content fragment is ever
        // shown. The dialog's buttons lead to clearSession or restartApp.
        if (userData == null) {
            // No user data: offer to log out or restart the app
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("登入狀態異常，請重新登入或是重啟")
                    .setPositiveButton("登出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            clearSession();
                        }
                    })
                    .setNeutralButton("重啟", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            restartApp();
                        }
                    }).setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            this.reportUserRecord();
            this.showTabs();
        }

    }

    private void clearSession() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // The preference edits share this try, so a key store failure skips them. The account
            // is still cleared and the app restarted after the catch.
            ks.deleteEntry("ALLE");

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EiiHomepageActivity.this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("is_agency", false);
            editor.putString("agency_time", "");
            editor.remove("webview_cookies");
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManager.getInstance().clearUser();
        App.getInstance().clearData();
        restartApp();
    }

    private void showTabs() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.frameLayout_tab);
        // This must run before the array is built, since it replaces tabItems.
        this.loadTabItems();

        int tabItemVisibleCount = this.tabItems.size();
        String[] tabItemStrArray = new String[tabItems.size()];
        // Each tab reaches TabFragment as its JSON text.
        for (int i = 0; i < this.tabItems.size(); i++) {
            tabItemStrArray[i] = ((JSONObject) tabItems.get(i)).toString();
        }
        // Show at most two tabs at once
        if (this.tabItems.size() >= 2) tabItemVisibleCount = 2;

        tabFragment = this.createTabFragment(tabItemStrArray, this.selectedTab, tabItemVisibleCount);
        // An existing fragment in frameLayout_tab, for example one the FragmentManager restored,
        // is replaced rather than duplicated.
        if (fragment == null) {
            fragmentTransaction.add(R.id.frameLayout_tab, tabFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.frameLayout_tab, tabFragment);
            fragmentTransaction.commit();
        }
        // The tab bar only highlights its starting tab (pub.TabFragment): the page shows it here.
        this.onTabSelected(this.selectedTab);
    }


    private List loadTabItems() {
        // A JSONException leaves only the items built before it. The same list is also handed to
        // session.setPendingList.
        tabItems = new ArrayList();
        try {
            tabItems.add(this.createTabItem("apps", "應用", R.drawable.icon_models_grey, R.drawable.icon_models_blue));
            tabItems.add(this.createTabItem("setting", "設定", R.drawable.icon_setting_gray, R.drawable.icon_setting_blue));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        session.setPendingList(tabItems);
        return tabItems;
    }

    private void reportUserRecord() {
        final JSONObject postObject = new JSONObject();
        // All puts share one try, so the first failure drops the remaining fields, yet the request
        // is still sent with what was added. The body mixes session values (domain, device, OS,
        // app ids) with the profile, and "auths" comes from ModuleManager for this user and
        // school.
        try {
            postObject.put("domain", this.session.getTargetUrlBase());
            postObject.put("access_token", this.userData.getAccessToken());
            postObject.put("county", this.userData.getCounty());
            postObject.put("county_id", this.userData.getCountyId());
            postObject.put("schno", this.userData.getSchoolNo());
            postObject.put("schname", this.userData.getSchoolName());
            postObject.put("schtype", this.userData.getSchoolType());
            postObject.put("role", this.userData.getRole());
            postObject.put("idno", this.userData.getIdNo());
            postObject.put("posname", this.userData.getPositionName());
            postObject.put("clsno", this.userData.getClassNo());
            postObject.put("seyear", this.userData.getSchoolYear());
            postObject.put("sesem", this.userData.getSemester());
            postObject.put("deviceid", this.session.getDeviceId());
            postObject.put("ostype", "0");
            postObject.put("typeno", this.session.getDeviceOs());
            postObject.put("osver", this.session.getOsVersion());
            postObject.put("regid", this.session.getApiTarget());
            postObject.put("appid", this.session.getAppId());
            postObject.put("auths", ModuleManager.getInstance(EiiHomepageActivity.this).getAuths(this.userData.getIdNo(), this.userData.getSchoolNo()));
            postObject.put("version_id", this.getString(R.string.maintain_version_id));
            postObject.put("app_version", this.session.getVersionName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Goes to the fixed server base, and either outcome is only logged.
        new ApiRequest(this.session.getFixedTargetUrlBase(), "scss-server/service/scss/webapi/userrecord/insert")
                .setBody(postObject).send("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        Logger.debug(logTag, String.format("%s: extra = %s, results = %s", "insertUserRecord", extra, results));
                    }

                    @Override
                    public void onFailure(String result) {
                        Logger.debug(logTag, String.format("%s: result = %s", "insertUserRecord", result));
                    }
                });

    }

    @Override
    public void onChangeRole() {
        RoleSelectDialog roleSelectDialog = new RoleSelectDialog(EiiHomepageActivity.this, new RoleSelectDialog.RoleSelectListener() {
            @Override
            public void onRoleSelected(JSONObject caData) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The blur is applied before the loginChk and network checks. If either
                    // returns early, the blur is cleared before returning.
                    constraintLayout.setRenderEffect(RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.REPEAT));
                }
                UserProfile userProfile = AccountManager.getInstance().getUserProfile();

                boolean loginChk = caData.optBoolean("loginChk");
                String schoolType = caData.optString("school_type");
                // An entry without "ca_index" falls back to the current profile's index.
                String caIndex = caData.has("ca_index") ? caData.optString("ca_index") : userProfile.getCaIndex();

                if (loginChk) {
                    clearBlur();
                    return;
                }

                if (!GlobalConfig.getInstance().isNetworkAvailable(EiiHomepageActivity.this)) {
                    Toast.makeText(EiiHomepageActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                    clearBlur();
                    return;
                }

                Intent intent = new Intent(EiiHomepageActivity.this, EiiChangeRoleActivity.class);
                Bundle bundle = new Bundle();

                // In server-test mode this activity's own launch extras become the base bundle,
                // and the role keys below are written over them. getExtras can return null, so the
                // next line falls back to an empty bundle.
                if (GlobalConfig.getInstance().isServerTestEnabled() && EiiHomepageActivity.this != null) {
                    bundle = EiiHomepageActivity.this.getIntent().getExtras();
                }
                if (bundle == null) bundle = new Bundle();
                bundle.putString("targetUrl", userProfile.getTargetUrl());
                bundle.putString("ca_index", caIndex);
                bundle.putString("school_type", schoolType);
                bundle.putBoolean("changeRole", true);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Request code 100 is the one onActivityResult checks.
                startActivityForResult(intent, 100);
            }
        });
        roleSelectDialog.show();
    }

    @Override
    public void onLogout() {
        // Passing true runs the full cleanup branch of setupAfterLogin.
        this.setupAfterLogin(true);
    }

    @Override
    public void onTabSelected(int index) {
        this.selectedTab = index;
        // The chosen item's tag picks the fragment. An unknown tag leaves fragment null and
        // changes nothing on screen, though selectedTab is already updated.
        String selectTabTag = ((JSONObject) tabItems.get(index)).optString("tag");
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();

        Fragment fragment = null;
        switch (selectTabTag) {
            case "apps":
                fragment = this.appsFragment;
                break;

            case "setting":
                fragment = this.settingFragment;
                break;
        }

        if (fragment == null) return;
        fragmentTransaction.replace(R.id.frameLayout_container, fragment);
        currentFragment = fragment;
        fragmentTransaction.commit();

    }

    /**
     * Writes the name under both "name" and "tagName". The icons are drawable ids for the normal
     * and selected states.
     */
    protected JSONObject buildTabItem(String tag, String name, int icon, int iconSelect, int unreadCount) throws JSONException {
        JSONObject itemObject = new JSONObject();
        itemObject.put("tag", tag);
        itemObject.put("name", name);
        itemObject.put("tagName", name);
        itemObject.put("icon", icon);
        itemObject.put("icon_select", iconSelect);
        itemObject.put("unread_count", unreadCount);
        return itemObject;
    }

    protected void setupAfterLogin(boolean isAutoLogin) {
        if (isAutoLogin) {
            // Revoke the token, unregister the device and clear the local session
            this.revokeAccessToken();
            this.deleteUserDevice();
            badgeHelper = new MessageBadge(this);
            badgeHelper.clear();
            clearSession();
        }
        // Runs after the cleanup, whose clearSession has already started a restart when
        // isAutoLogin is true.
        ActivityUtils.exit(EiiHomepageActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EiiChangeRoleActivity attaches data only in finishWithError, and a chosen CA finishes
        // without any. So this fixed notice appears only after a failed login or CA fetch, and the
        // "errorMessage" extra itself is not shown.
        if (requestCode == 100 && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)) {
            if (data != null) {
                new AlertDialog.Builder(this).setTitle(R.string.notice)
                        .setMessage("目前系統資料暫時無法存取，\n請稍後再試，謝謝")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = HomepageBinding.inflate(getLayoutInflater());
        this.setContentView(binding.getRoot());
        this.initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Removes the blur from onChangeRole when this activity comes back, for example after
            // EiiChangeRoleActivity closes.
            constraintLayout.setRenderEffect(null);
        }
    }

    /**
     * Used on the early returns in onRoleSelected, where no activity is started and nothing else
     * would clear the blur.
     */
    private void clearBlur() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            constraintLayout.setRenderEffect(null);
        }
    }


    public void restartApp() {
        Intent startAppIntent = getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        // FLAG_ACTIVITY_CLEAR_TOP and the "gotoSchoolPlusStore" extra are added only when the
        // package manager returned a launch intent.
        if (null != startAppIntent) {
            startAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startAppIntent.putExtra("gotoSchoolPlusStore", this.openStoreOnRestart);
        }
        startActivity(startAppIntent);
        // The remaining activities are closed through session after this one finishes.
        finish();
        this.session.finishAllActivities();
    }

    public void deleteUserDevice() {

        JSONObject postObject = new JSONObject();

        // "appid" sits in its own try, so a failure in the next block, which stops at its first
        // failing put, does not lose it.
        try {
            postObject.put("appid", session.getAppId());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            postObject.put("deviceid", session.getDeviceId());
            postObject.put("domain", session.getTargetUrlBase());
            postObject.put("access_token", userData.getAccessToken());
            postObject.put("idno", userData.getIdNo());
            postObject.put("version_id", this.getString(R.string.maintain_version_id));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the fixed server base. Success is ignored, and a failure is only logged.
        new ApiRequest(session.getFixedTargetUrlBase(), "scss-server/service/scss/webapi/userdevice/delete")
                .setBody(postObject).send("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {

                    }

                    @Override
                    public void onFailure(String result) {
                        Logger.debug(logTag, String.format("%s: result = %s", "deleteUserDevice", result));
                    }
                });
    }

    public void revokeAccessToken() {
        JSONObject postObject = new JSONObject();

        try {
            postObject.put("method", "disableAccessToken");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            postObject.put("access_token", session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike the other two calls, this uses getTargetUrlBase and sends the access token both
        // in the body and through setToken, next to the "disableAccessToken" method field.
        new ApiRequest(session.getTargetUrlBase(), "oauth_data/service/scss-app/app_info_reflash/update")
                .setBody(postObject).setToken(session.getAccessToken())
                .send("POST", new ApiRequest.ApiCallback() {

                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {

                    }

                    @Override
                    public void onFailure(String result) {
                        Logger.debug(logTag, String.format("%s: result = %s", "updateToken", result));
                    }
                });
    }
}
