package core;

import android.app.Activity;

import app.core.GlobalConfig;

/** GlobalConfig under the name some screens use, with their names for its members. */
public class AppSettings extends GlobalConfig {

    private static AppSettings instance;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public void attach(Activity activity) { addActivity(activity); }
    public void registerActivity(Activity activity) { addActivity(activity); }
    public boolean isRepeatClick() { return isRapidClick(); }
}
