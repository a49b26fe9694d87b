package common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import account.AccountManager;
import api.CityListApi;
import app.core.AppLog;
import app.core.GlobalConfig;
import callback.ApiCallback;
import model.UserProfile;
import tw.com.gartavan.app.scss12.schapp.account.AgencyService;
import tw.com.ischool.ntpc.R;

/**
 * App-wide helpers of the screens: the screen-saver lock (on or off, its 4-digit PIN kept as a
 * hash, and the idle deadline after which screen_save.ScreenSaveService shows the lock screen),
 * sign-out, and closing the app's screens at sign-out or exit.
 */
public class ActivityUtils {

    /** Idle time after the last touch before the lock screen shows. */
    static final int SCREEN_SAVE_IDLE_SECONDS = 300;

    /** True while the lock screen (ScreenSaveActivity) is open. */
    public static boolean screenSaveShowing;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("screen_save", Context.MODE_PRIVATE);
    }

    public static boolean isScreenLockEnabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    /** Turning the lock off keeps the saved PIN; turning it on starts the idle time. */
    public static void setScreenLockEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("enabled", enabled).apply();
        resetScreenSaveTime(context);
    }

    public static void savePassword(Context context, String pin) {
        prefs(context).edit().putString("pin", hash(pin)).apply();
    }

    /** False while no PIN was saved. */
    public static boolean checkPassword(Context context, String pin) {
        String saved = prefs(context).getString("pin", null);
        return saved != null && saved.equals(hash(pin));
    }

    private static String hash(String pin) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The idle deadline as yyyyMMddHHmmss (the digits of DateUtil's current time); "" when the lock is off. */
    public static String getScreenSaveTime(Context context) {
        return isScreenLockEnabled(context) ? prefs(context).getString("deadline", "") : "";
    }

    /** Moves the idle deadline to SCREEN_SAVE_IDLE_SECONDS from now; base.BaseActivity calls it on each touch. */
    public static void resetScreenSaveTime(Context context) {
        String deadline = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(new Date(System.currentTimeMillis() + SCREEN_SAVE_IDLE_SECONDS * 1000L));
        if (!deadline.equals(prefs(context).getString("deadline", ""))) {
            prefs(context).edit().putString("deadline", deadline).apply();
        }
    }

    /** The lock screen may show: the lock is on and the lock screen is not already open. */
    public static boolean shouldShowScreenSave(Context context) {
        return isScreenLockEnabled(context) && !screenSaveShowing;
    }

    /** Signs out on this device (AccountManager.clearUser) and closes the open screens. */
    public static void clear(Context context) {
        AccountManager.getInstance().clearUser();
        GlobalConfig.getInstance().finishAllActivities();
    }

    public static void clearSession(Context context) {
        clear(context);
    }

    /**
     * The settings screens' sign-out steps: removes this device's record (listener gets the answer
     * as "updateToken"), ends an agency session, forgets the web cookies and the key-store entry,
     * then signs out on this device.
     */
    public static void signOut(Context context, ApiCallback listener) {
        GlobalConfig config = GlobalConfig.getInstance();
        UserProfile user = AccountManager.getInstance().getUserProfile();
        JSONObject params = new JSONObject();
        try {
            params.put("appid", config.getAppId()).put("deviceid", config.getDeviceId())
                    .put("domain", config.getTargetUrlBase()).put("access_token", user.getAccessToken())
                    .put("idno", user.getIdno()).put("version_id", context.getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new CityListApi(listener).sendVersionInfo(config.getFixedTargetUrlBase(), params);
        context.stopService(new Intent(context, AgencyService.class));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_agency", false)
                .putString("agency_time", "").remove("webview_cookies").apply();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("ALLE");
        } catch (Exception e) {
            AppLog.d("ActivityUtils", "no key-store entry removed: " + e);
        }
        clearSession(context);
    }

    public static void clearCache(Context context) {
        clear(context);
    }

    /** Leaves the app: closes the open screens and the activity's task. */
    public static void exit(Activity activity) {
        GlobalConfig.getInstance().finishAllActivities();
        activity.finishAffinity();
    }
}
