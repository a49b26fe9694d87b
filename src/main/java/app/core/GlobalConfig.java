package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import account.AccountManager;
import model.UserProfile;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.ischool.ntpc.R;

/**
 * The app's shared state: the signed-in school's server address and access token (kept in
 * SharedPreferences so that a restart stays signed in, forgotten on sign-out), the signed-in
 * account's permissions and modules (from its profile, see UserProfile), this device's and app's
 * ids and screen size, the object one screen hands to the next, and the activities that are open.
 */
public class GlobalConfig {

    /** Clicks closer together than this are dropped by isRapidClick. */
    static final long RAPID_CLICK_MS = 500;

    /** Header colours by user type: sch/sol, par, std, crd, tourist, any other. */
    public static final String[] themeColors = {"#007ba0", "#185074", "#295b61", "#442e81", "#442e81", "#474b90"};

    private static GlobalConfig instance;

    // Shared by the subclasses' instances (AppSettings, AppSession): one app, one state.
    private static final List<Activity> activities = new ArrayList<>();
    private static long lastClickTime = -RAPID_CLICK_MS;
    private static JSONObject userInfo = new JSONObject();
    private static ArrayList<JSONObject> programs = new ArrayList<>();
    private static List<?> pendingTabs = new ArrayList<>();
    private static List<?> tabs = new ArrayList<>();

    /** Demo builds show every module and tab whatever the account's modules; off here. */
    public boolean demoMode;
    public boolean allEnabled;

    public static synchronized GlobalConfig getInstance() {
        if (instance == null) {
            instance = new GlobalConfig();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences("global_config", Context.MODE_PRIVATE);
    }

    // ---- the signed-in school's server and token ----

    /** The signed-in school's server, e.g. "https://school.example/"; "" when signed out. */
    public String getTargetUrlBase() {
        return prefs().getString("target_url_base", "");
    }

    public String getServerUrl() { return getTargetUrlBase(); }
    public String getApiDomain() { return getTargetUrlBase(); }
    public String getBaseUrl() { return getTargetUrlBase(); }
    public String getApiUrl() { return getTargetUrlBase(); }
    public String getApiHost() { return getTargetUrlBase(); }
    public String getAlleTargetUrlBase() { return getTargetUrlBase(); }

    public void setTargetUrlBase(String urlBase) {
        prefs().edit().putString("target_url_base", urlBase).apply();
    }

    public String getAccessToken() {
        return prefs().getString("access_token", "");
    }

    public String getToken() { return getAccessToken(); }
    public String getApiToken() { return getAccessToken(); }
    public String getSatToken() { return getAccessToken(); }

    public void setAccessToken(String token) {
        prefs().edit().putString("access_token", token).apply();
    }

    /** Keeps the role token a certificate sign-in gives next to the access token. */
    public void setUserRole(String roleToken) {
        prefs().edit().putString("user_role", roleToken).apply();
    }

    /** The app's own server (registration, school lists, devices), whichever school is signed in. */
    public String getFixedTargetUrlBase() {
        return App.getAppContext().getString(R.string.fixed_server_url);
    }

    public String getLinkServerUrl() { return getFixedTargetUrlBase(); }

    /** Sign-out: forgets the server, the tokens and the handed-over object. */
    public void clear() {
        prefs().edit().remove("target_url_base").remove("access_token").remove("user_role").apply();
        userInfo = new JSONObject();
        programs = new ArrayList<>();
    }

    // ---- the signed-in account's permissions and modules ----

    private JSONObject profile() {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        return user == null ? new JSONObject() : user.getJson();
    }

    /** The account's permissions by name ("par_reg", "screen_saver" ...): its profile's "permissions". */
    public Map<String, String> getPermissionMap() {
        Map<String, String> map = new HashMap<>();
        JSONArray names = profile().optJSONArray("permissions");
        for (int i = 0; names != null && i < names.length(); i++) {
            map.put(names.optString(i), names.optString(i));
        }
        return map;
    }

    /** The account's modules by prog_name_en: its profile's "modules". */
    public HashMap<String, JSONObject> getModules() {
        HashMap<String, JSONObject> map = new HashMap<>();
        JSONArray modules = profile().optJSONArray("modules");
        for (int i = 0; modules != null && i < modules.length(); i++) {
            JSONObject module = modules.optJSONObject(i);
            if (module != null) {
                map.put(module.optString("prog_name_en"), module);
            }
        }
        return map;
    }

    public HashMap<String, JSONObject> getModuleMap() { return getModules(); }
    public HashMap<String, JSONObject> getProgramConfigMap() { return getModules(); }
    public HashMap<String, JSONObject> getProgramMap() { return getModules(); }

    public boolean hasProgramConfig(String progNameEn) {
        return getModules().containsKey(progNameEn);
    }

    public boolean hasModule(String progNameEn) { return hasProgramConfig(progNameEn); }

    /** The account may sign in as an agent for another (代理人授權): its "agency_auth" permission. */
    public boolean isAgencyAuthOn() {
        return getPermissionMap().containsKey("agency_auth");
    }

    /** An agent's session can't start another: the device is not signed in as an agent now. */
    public boolean canUseAgencyAuth() {
        return !android.preference.PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .getBoolean("is_agency", false);
    }

    /** The account manages its school in the app (the profile's "manage" is "1"). */
    public boolean isManager() {
        return "1".equals(profile().optString("manage"));
    }

    /** The account's school teaches elementary (type bit 1) or junior high (bit 2) classes. */
    public boolean isSchBasic() {
        List<String> types = decodeBitmask(profile().optString("schooltype"));
        return types.contains("1") || types.contains("2");
    }

    /** Loads the learning-resource programs (the profile's "programs") that getProgramList lists. */
    public void initExtraPrograms() {
        ArrayList<JSONObject> list = new ArrayList<>();
        JSONArray array = profile().optJSONArray("programs");
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                // A copy whose "icon" (the drawable's name, as the server sends it) is the
                // drawable's id, as BaseHomepageActivity.setModules makes the module rows.
                try {
                    JSONObject program = new JSONObject(array.optJSONObject(i).toString());
                    Context context = App.getAppContext();
                    int icon = context.getResources().getIdentifier(program.optString("icon"), "drawable", context.getPackageName());
                    list.add(program.put("icon", icon == 0 ? R.drawable.icon_models_blue : icon));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        programs = list;
    }

    public ArrayList<JSONObject> getProgramList() {
        return programs;
    }

    // ---- the object one screen hands to the next ----

    public JSONObject getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(JSONObject info) {
        userInfo = info == null ? new JSONObject() : info;
    }

    public void setSelectedReplyGroup(JSONObject reply) { setUserInfo(reply); }

    /** The home screen's tab items as it built them, for its menu. */
    public void setPendingList(List<?> items) {
        pendingTabs = items;
    }

    public List<?> getPendingList() {
        return pendingTabs;
    }

    public void setTabList(List<?> items) {
        tabs = items;
    }

    public List<?> getTabList() {
        return tabs;
    }

    // The homepages' names: setMenuItems for the pending list, saveTabList and setTabs for the tab list.
    public void setMenuItems(List<?> items) { setPendingList(items); }
    public void saveTabList(List<?> items) { setTabList(items); }
    public void setTabs(List<?> items) { setTabList(items); }

    // ---- this device and app ----

    /** This installation's id, made once and kept (also across sign-out). */
    public String getDeviceId() {
        synchronized (GlobalConfig.class) {
            String id = prefs().getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs().edit().putString("device_id", id).apply();
            }
            return id;
        }
    }

    /** Where the server sends this device's notifications; no push service here, so the device id. */
    public String getApiTarget() { return getDeviceId(); }

    public String getAppId() {
        return App.getAppContext().getPackageName();
    }

    public String getClientId() { return getAppId(); }

    public String getVersionName() {
        Context context = App.getAppContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getAppVersion() { return getVersionName(); }

    public String getDeviceOs() { return Build.MODEL; }
    public String getOsVersion() { return Build.VERSION.RELEASE; }

    private DisplayMetrics metrics() {
        return App.getAppContext().getResources().getDisplayMetrics();
    }

    /** The screen's width in pixels. */
    public int getScreenWidth() { return metrics().widthPixels; }

    /** The screen's height in pixels. */
    public int getScreenHeight() { return metrics().heightPixels; }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The build's setting for trying a test server (the launch extras then lead). */
    public boolean isServerTestEnabled() {
        return App.getAppContext().getResources().getBoolean(R.bool.server_test_enabled);
    }

    // ---- labels and colours ----

    /** A parent's relation code as a label: "1" 父親, "2" 母親, any other the code itself. */
    public String getRelationName(String code) {
        switch (code) {
            case "1":
                return "父親";
            case "2":
                return "母親";
            default:
                return code;
        }
    }

    /** The colour of the user type's bars, for covers. */
    public int getCoverColor() { return NavigationBar.resolveBarColor(); }

    /** Text on a cover: normal, chosen. */
    public int getNtextColor() { return Color.WHITE; }
    public int getCtextColor() { return Color.BLACK; }

    // ---- clicks and open activities ----

    /** True when this click follows the last accepted one too closely; the click is then dropped. */
    public boolean isRapidClick() {
        synchronized (GlobalConfig.class) {
            long now = SystemClock.elapsedRealtime();
            if (now >= lastClickTime && now - lastClickTime < RAPID_CLICK_MS) {
                return true;
            }
            lastClickTime = now;
            return false;
        }
    }

    public boolean isFastClick() { return isRapidClick(); }
    public boolean isClickBlocked() { return isRapidClick(); }

    public void addActivity(Activity activity) {
        for (Activity open : new ArrayList<>(activities)) {
            if (open.isFinishing() || open.isDestroyed()) {
                activities.remove(open);
            }
        }
        activities.add(activity);
    }

    public void setCurrentActivity(Activity activity) { addActivity(activity); }

    /** The list of the open activities itself (global.AppState.activityList). */
    public static List<Activity> getOpenActivities() { return activities; }

    public void finishAllActivities() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    /** Finishes the open activities whose class name contains name. */
    public void finishActivitiesContaining(String name) {
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass().getName().contains(name)) {
                activity.finish();
                activities.remove(activity);
            }
        }
    }

    /** The powers of two that make up a decimal bit mask: "35" gives ["1", "2", "32"]. */
    public List<String> decodeBitmask(String mask) {
        List<String> bits = new ArrayList<>();
        long value = mask == null || mask.trim().isEmpty() ? 0 : Long.parseLong(mask.trim());
        for (long bit = 1; bit > 0 && bit <= value; bit <<= 1) {
            if ((value & bit) != 0) {
                bits.add(String.valueOf(bit));
            }
        }
        return bits;
    }
}
