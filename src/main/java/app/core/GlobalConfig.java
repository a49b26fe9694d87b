package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.pub.App;

/**
 * The app's shared state: the signed-in school's server address and access token (kept in
 * SharedPreferences so that a restart stays signed in), and the activities that are open.
 */
public class GlobalConfig {

    /** Clicks closer together than this are dropped by isRapidClick. */
    static final long RAPID_CLICK_MS = 500;

    private static GlobalConfig instance;

    private final List<Activity> activities = new ArrayList<>();
    private long lastClickTime = -RAPID_CLICK_MS;

    public static synchronized GlobalConfig getInstance() {
        if (instance == null) {
            instance = new GlobalConfig();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences("global_config", Context.MODE_PRIVATE);
    }

    /** The signed-in school's server, e.g. "https://school.example/"; "" when signed out. */
    public String getTargetUrlBase() {
        return prefs().getString("target_url_base", "");
    }

    public void setTargetUrlBase(String urlBase) {
        prefs().edit().putString("target_url_base", urlBase).apply();
    }

    public String getAccessToken() {
        return prefs().getString("access_token", "");
    }

    public void setAccessToken(String token) {
        prefs().edit().putString("access_token", token).apply();
    }

    /** True when this click follows the last accepted one too closely; the click is then dropped. */
    public synchronized boolean isRapidClick() {
        long now = SystemClock.elapsedRealtime();
        if (now >= lastClickTime && now - lastClickTime < RAPID_CLICK_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void finishAllActivities() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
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
