package tw.com.gartavan.app.scss12.schapp.homepage.base_homepage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import api.ApiClient2;
import app.core.ActionHandler;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;
import base.BaseActivity;
import callback.ApiCallback;
import common.ActivityUtils;
import callback.ApiCallback2;
import interaction.ModuleClickSource;
import listener.ActivityEventListener;
import listener.ClickListenerProvider;
import listener.TabClickProvider;
import model.UserProfile;
import network.ApiRequest;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.eii_platform.EiiHomepageActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1.HomepageActivityV1;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2.HomepageActivityV2;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3.HomepageActivityV3;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4.HomepageActivityV4;
import data.RoleInfoHelper;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.HomepageAppsFragment;
import tw.com.gartavan.app.scss12.schapp.pub.MenuList;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveService;
import feature.FeatureFlags;
import tw.com.ischool.ntpc.R;

/**
 * The homepages' base. After the homepage's onCreate (its layout, views and tab fragments), the
 * first onStart builds the page: the side menu (createMenuList, into R.id.menuLayout), the top bar
 * (setupNavigation, into R.id.modeltopLayout), the tabs (buildMenuItems, their bar from
 * createTabFragment into R.id.frameLayout_tab) and, once the fragments' views exist, the user's
 * header (updateUserInfo); onResume loads the signed-in role's modules from the school server: GET MODULE_PATH + the user type (par, sch, sol,
 * std, crd, tourist), answered with {"result": [module rows]}. A row: "prog_name_en" (its key),
 * "prog_name", "icon" (a drawable's name), "model_class" (the module screen's class name),
 * optional "description" and "extras" (string extras for the screen). The rows go to the apps tab
 * (appsFragment) and the side menu; a row's model_class becomes the Class when the screen is in
 * this build.
 *
 * A tab's switch (selectTab) shows its fragment in R.id.container: apps, cards, eduannpush
 * (the channel), statistic, statistic_new; the homepages handle their other tabs (setting ...).
 *
 * The homepages name the members differently; each hook below hands on to the next name, so the
 * one a homepage overrides is reached, and the fields that name one thing are set together.
 *
 * Which homepage a signed-in user sees: getHomepageClass. While the password lock is on, the
 * homepage starts the screen saver's watch (ScreenSaveService).
 */
public class BaseHomepageActivity extends BaseActivity implements ActionHandler, TabSelectListener, ApiCallback,
        ApiCallback2, ActivityEventListener, ClickListenerProvider, TabClickProvider, ModuleClickSource {

    /** The module list of a role: MODULE_PATH + user type on the school server. */
    public static final String MODULE_PATH = "web-app_program/rest/service/app_module/";

    /** The homepage open now (two names). */
    public static BaseHomepageActivity instance;
    public static BaseHomepageActivity activeInstance;

    // The app's state (GlobalConfig) under the homepages' names.
    protected GlobalConfig config;
    protected GlobalConfig globalConfig;
    protected GlobalConfig appConfig;
    protected GlobalConfig util;
    protected GlobalConfig appInfo;

    // The signed-in user; a guest (type "tourist") when nobody is signed in.
    protected UserProfile currentUser;
    protected UserProfile account;
    protected UserProfile userInfo;
    protected UserProfile session;
    protected UserProfile userSession;

    // The user's header facts (username, rolename, posname, classname).
    protected RoleInfoHelper userProfile;
    protected RoleInfoHelper accountData;
    protected RoleInfoHelper profileManager;
    protected RoleInfoHelper roleStore;

    /** The side menu (three names; titleBar hides BaseActivity's bar of that name). */
    protected MenuList menuList;
    protected MenuList menuHeader;
    protected MenuList titleBar;

    protected NavigationBar navigationBar;
    protected TabFragment tabFragment;

    /** The tabs' objects as buildMenuItems returned them (two names). */
    protected List tabList = new ArrayList();
    protected List menuItems = new ArrayList();

    /** The role list of the role dialogs and pickers (three names). */
    protected List<JSONObject> roleList = new ArrayList<>();
    protected List<JSONObject> roles = new ArrayList<>();
    protected List<JSONObject> roleItems = new ArrayList<>();
    protected AlertDialog roleDialog;

    // The page's views, set by the homepages: R.id.bg and R.id.container.
    protected ConstraintLayout bgLayout;
    protected ConstraintLayout backgroundLayout;
    protected FrameLayout container;
    protected FrameLayout containerLayout;
    protected FrameLayout contentFrame;

    // The tabs' fragments, made by the homepages in onCreate.
    protected HomepageAppsFragment appsFragment;
    protected Fragment cardsFragment;
    protected AppChannelFragment appChannelFragment;
    protected AppChannelFragment channelFragment;
    protected Fragment schoolSearchFragment;
    protected Fragment searchFragment;
    protected Fragment statFragment;
    protected Fragment bigDataFragment;

    /**
     * The activity a module opens from (four names): the homepage itself, so that the side menu
     * opens a module while the apps tab is not shown.
     */
    protected Activity progExtra;
    protected Activity programExtra;
    protected Activity moduleHost;
    protected Activity lastFragment;

    /** The broadcast tab's unread count (five names). */
    protected int annpushBadge;
    protected int eduAnnPushExtra;
    protected int pushTabExtra;
    protected int eduAnnPushParam;
    protected int themeColors;

    /** The app version's title and notes for 關於 (two names each); blank: the version name. */
    protected String versionTitle = "";
    protected String versionName = "";
    protected String versionContent = "";
    protected String versionDetail = "";

    /** The default homepage leaves out its 首頁 (cards) tab when set. */
    protected boolean hideCardsTab;
    /** The agency sign-in's state ({"status": "0"} off), null when none. */
    protected JSONObject agencyStatus;

    /** The role's modules as setModules made them. */
    protected List<JSONObject> moduleList = new ArrayList<>();

    private boolean built;

    /**
     * The homepage a signed-in user sees, by the account's "homepage" setting (the sign-in answer's
     * user key, see model.UserProfile): "v1" ... "v4" the custom homepages (V2 only in the builds
     * with feature flag 13, whose tabs it shows), "eii" the education platform's homepage, anything
     * else the default homepage. Null when nobody is signed in (sign-in comes first).
     */
    public static Class<?> getHomepageClass(Context context) {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        if (user == null) {
            return null;
        }
        switch (user.getJson().optString("homepage")) {
            case "v1":
                return HomepageActivityV1.class;
            case "v2":
                return FeatureFlags.isEnabled(13) ? HomepageActivityV2.class : HomePageNewActivity.class;
            case "v3":
                return HomepageActivityV3.class;
            case "v4":
                return HomepageActivityV4.class;
            case "eii":
                return EiiHomepageActivity.class;
            default:
                return HomePageNewActivity.class;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        activeInstance = this;
        config = globalConfig = appConfig = util = appInfo = GlobalConfig.getInstance();
        config.addActivity(this);
        UserProfile user = AccountManager.getInstance().getUserProfile();
        if (user == null) {
            user = new UserProfile(new JSONObject());
        }
        currentUser = account = userInfo = session = userSession = user;
        userProfile = accountData = profileManager = roleStore = new RoleInfoHelper(this);
        progExtra = programExtra = moduleHost = lastFragment = this;
    }

    @Override
    protected void onStart() {
        boolean first = !built;
        if (first) {
            built = true;
            buildHomepage();
        }
        super.onStart();
        if (first) {
            // After the fragments' views exist: the header fills the side menu's views too.
            updateUserInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (moduleList.isEmpty()) {
            loadModules();
        }
        // With the password lock on, the screen saver watches for the idle time (see ActivityUtils).
        if (ActivityUtils.shouldShowScreenSave(this)) {
            startService(new Intent(this, ScreenSaveService.class));
        }
    }

    private void buildHomepage() {
        FragmentManager fm = getSupportFragmentManager();
        menuList = menuHeader = titleBar = createMenuList(this, config);
        if (findViewById(R.id.menuLayout) != null) {
            fm.beginTransaction().replace(R.id.menuLayout, menuList).commitNow();
        }
        setupNavigation();
        fm.executePendingTransactions();

        List tabs = buildMenuItems();
        tabList = menuItems = tabs == null ? new ArrayList() : tabs;
        String[] jsons = new String[tabList.size()];
        for (int i = 0; i < tabList.size(); i++) {
            jsons[i] = tabList.get(i).toString();
        }
        tabFragment = createTabFragment(jsons, 0, tabList.size());
        if (tabFragment != null && !tabList.isEmpty() && findViewById(R.id.frameLayout_tab) != null) {
            fm.beginTransaction().replace(R.id.frameLayout_tab, tabFragment).commit();
        }
        // The plain tab bar shows the first tab without telling the page; the custom bars tell it.
        if (!tabList.isEmpty() && (tabFragment == null || tabFragment.getClass() == TabFragment.class)) {
            onTabSelected(0);
        }
    }

    // ---- the role's modules ----

    /** Asks the school server (the app's own server for a guest) for the role's modules. */
    protected void loadModules() {
        String base = config.getTargetUrlBase();
        if (base.isEmpty()) {
            base = config.getFixedTargetUrlBase();
        }
        new ApiRequest(base, MODULE_PATH + currentUser.getUserType())
                .setToken(config.getAccessToken())
                .send("GET", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray result, JSONObject extra) {
                        if (!isFinishing()) {
                            setModules(result);
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        AppLog.d(logTag, "modules: " + message);
                        if (!isFinishing()) {
                            new AlertDialog.Builder(BaseHomepageActivity.this)
                                    .setTitle(R.string.error)
                                    .setMessage(message.substring(message.indexOf(":") + 1))
                                    .setPositiveButton(R.string.confirm, null)
                                    .show();
                        }
                    }
                });
    }

    /** Makes the module rows the apps tab's and the side menu's; see the class comment. */
    public void setModules(JSONArray rows) {
        List<JSONObject> modules = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            try {
                JSONObject module = new JSONObject(row.toString());
                int icon = getResources().getIdentifier(row.optString("icon"), "drawable", getPackageName());
                module.put("icon", icon == 0 ? R.drawable.icon_models_blue : icon);
                try {
                    module.put("model_class", Class.forName(row.optString("model_class")));
                } catch (ClassNotFoundException e) {
                    AppLog.d(logTag, "not in this build: " + row.optString("model_class"));
                }
                modules.add(module);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        moduleList = modules;
        if (appsFragment != null) {
            appsFragment.setModuleList(modules);
        }
        if (menuList != null && menuList.getView() != null) {
            menuList.setProgList(new JSONArray(modules));
        }
    }

    public List<JSONObject> getModules() {
        return moduleList;
    }

    // ---- the hooks: each hands on to the next name ----

    protected MenuList createMenuList(Context context, GlobalConfig config) {
        return createCustomMenu(context, config);
    }

    protected MenuList createCustomMenu(Context context, GlobalConfig config) {
        return new MenuList(context, config);
    }

    /** The tab bar for the tabs' JSON texts; the first tab selected, all visible. */
    protected TabFragment createTabFragment(String[] tabs, int selectedIndex, int visibleCount) {
        return TabFragment.newInstance(tabs, selectedIndex, visibleCount);
    }

    /** Builds the top bar into R.id.modeltopLayout. */
    protected void setupNavigation() {
        initNavigationBar();
    }

    protected void initNavigationBar() {
        setupNavigationBar();
    }

    protected void setupNavigationBar() {
        initTopBar();
    }

    protected void initTopBar() {
    }

    /** The tabs' objects (createTab ...), in the bar's order. */
    protected List buildMenuItems() {
        return createTabList();
    }

    protected List createTabList() {
        return buildTabList();
    }

    protected List buildTabList() {
        return createTabs();
    }

    protected List createTabs() {
        return new ArrayList();
    }

    /** Fills the user's header. */
    protected void updateUserInfo() {
        initUserData();
    }

    protected void initUserData() {
        bindUserData();
    }

    protected void bindUserData() {
        loadUserProfile();
    }

    protected void loadUserProfile() {
        updateUserHeader();
    }

    protected void updateUserHeader() {
    }

    /** Shows or hides the user's header. */
    protected void setUserInfoVisibility(int visibility) {
        setUserDataVisibility(visibility);
    }

    protected void setUserDataVisibility(int visibility) {
        setUserdataVisibility(visibility);
    }

    protected void setUserdataVisibility(int visibility) {
        setAvatarVisibility(visibility);
    }

    protected void setAvatarVisibility(int visibility) {
    }

    // ---- tabs ----

    /**
     * A tab object: "tag", "name" (and "tagName"), the drawables "icon", "icon_select" and
     * "icon_menu" (the side menu's), and "unread_count".
     */
    protected JSONObject createTab(String tag, String name, int icon, int iconSelect, int iconMenu) throws JSONException {
        return createBadgeTab(tag, name, icon, iconSelect, iconMenu, 0);
    }

    protected JSONObject createBadgeTab(String tag, String name, int icon, int iconSelect, int iconMenu, int unreadCount)
            throws JSONException {
        return new JSONObject()
                .put("tag", tag)
                .put("name", name)
                .put("tagName", name)
                .put("icon", icon)
                .put("icon_select", iconSelect)
                .put("icon_menu", iconMenu)
                .put("unread_count", unreadCount);
    }

    // The homepages' names for createTab and createBadgeTab.
    protected JSONObject createMenuEntry(String tag, String name, int icon, int iconSelect, int iconMenu) throws JSONException {
        return createTab(tag, name, icon, iconSelect, iconMenu);
    }

    protected JSONObject createTabItem(String tag, String name, int icon, int iconSelect, int iconMenu) throws JSONException {
        return createTab(tag, name, icon, iconSelect, iconMenu);
    }

    protected JSONObject createTabWithExtra(String tag, String name, int icon, int iconSelect, int iconMenu, int unreadCount)
            throws JSONException {
        return createBadgeTab(tag, name, icon, iconSelect, iconMenu, unreadCount);
    }

    protected JSONObject createThemedMenuEntry(String tag, String name, int icon, int iconSelect, int iconMenu, int unreadCount)
            throws JSONException {
        return createBadgeTab(tag, name, icon, iconSelect, iconMenu, unreadCount);
    }

    protected JSONObject createTabItemWithParam(String tag, String name, int icon, int iconSelect, int iconMenu, int unreadCount)
            throws JSONException {
        return createBadgeTab(tag, name, icon, iconSelect, iconMenu, unreadCount);
    }

    /** The tab bar's tap. */
    @Override
    public void onTabSelected(int position) {
        switchTab(position);
    }

    public void switchTab(int position) {
        selectTab(position);
    }

    /** Shows the fragment of the tab at position in R.id.container. */
    public void selectTab(int position) {
        if (position < 0 || position >= tabList.size()) {
            return;
        }
        String tag = ((JSONObject) tabList.get(position)).optString("tag");
        Fragment fragment;
        switch (tag) {
            case "apps":
                fragment = appsFragment;
                break;
            case "cards":
                fragment = cardsFragment;
                break;
            case "eduannpush":
                fragment = channelFragment != null ? channelFragment : appChannelFragment;
                break;
            case "statistic":
                fragment = statFragment;
                break;
            case "statistic_new":
                fragment = bigDataFragment;
                break;
            case "schoolsearch":
                fragment = schoolSearchFragment != null ? schoolSearchFragment : searchFragment;
                break;
            default:
                fragment = null;
                break;
        }
        setUserInfoVisibility("apps".equals(tag) || "cards".equals(tag) ? View.VISIBLE : View.GONE);
        if (fragment != null && findViewById(R.id.container) != null) {
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    // ---- roles and sign-out ----

    /**
     * Changes to the chosen role (a role object, see RoleInfo; "loginChk" true: the role signed in
     * now, nothing to do): ChangeRoleActivity asks the server and opens the role's homepage.
     */
    protected void switchRole(JSONObject role) {
        if (role == null || role.optBoolean("loginChk")) {
            return;
        }
        Intent intent = new Intent(this, ChangeRoleActivity.class);
        intent.putExtra("targetUrl", currentUser.getTargetUrl());
        intent.putExtra("ca_index", role.optString("ca_index"));
        intent.putExtra("school_type", role.optString("school_type"));
        intent.putExtra("changeRole", true);
        startActivity(intent);
    }

    /**
     * Signs out: with revoke, the server first forgets the token; then the settings screens'
     * sign-out steps (ActivityUtils.signOut) run and the launcher opens (sign-in).
     */
    protected void logout(boolean revoke) {
        if (revoke && !config.getAccessToken().isEmpty()) {
            JSONObject params = new JSONObject();
            try {
                params.put("method", "disableAccessToken");
                params.put("access_token", config.getAccessToken());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            new ApiClient2(this).disableAccessToken(config.getTargetUrlBase(), params, config.getAccessToken());
        }
        ActivityUtils.signOut(this, this);
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    protected void doLogout(boolean revoke) {
        logout(revoke);
    }

    // ---- the fragments' view of the homepage ----

    @Override
    public FrameLayout getContainerLayout() {
        return findViewById(R.id.container);
    }

    // The homepages' names in the api answer's chain (callback.ApiCallback) take no JSONException.
    @Override
    public void onArrayResult(JSONArray result, String apiName, JSONObject extra) {
        try {
            ApiCallback.super.onArrayResult(result, apiName, extra);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onApiList(JSONArray result, String apiName, JSONObject extra) {
        onDataLoaded(result, apiName, extra);
    }

    @Override
    public void onDataLoaded(JSONArray result, String apiName, JSONObject extra) {
        onJsonArrayReceived(result, apiName, extra);
    }

    @Override
    public void onJsonArrayReceived(JSONArray result, String apiName, JSONObject extra) {
    }

    // A third-party sign-in's answer (app.util.PageManager.PageManagerListener, which the V2
    // homepage takes): the account, or why there is none. The V2 homepage overrides them under the
    // names onStringsReceived and onApiException.
    public void onThirdPartyLoginResult(String accountType, String openid, String email) {
        onStringsReceived(accountType, openid, email);
    }

    public void onLoginError(String accountType, String message) {
        onApiException(accountType, message);
    }

    public void onStringsReceived(String accountType, String openid, String email) {
    }

    public void onApiException(String accountType, String message) {
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.onDestroy();
    }
}
