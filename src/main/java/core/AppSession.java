package core;

import android.app.Activity;

import app.core.GlobalConfig;

/** GlobalConfig under the name the chat, registration and leave screens use, with their names for its members. */
public class AppSession extends GlobalConfig {

    private static AppSession instance;

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    public static AppSession current() { return getInstance(); }

    public void attach(Activity activity) { addActivity(activity); }
    public void init(Activity activity) { addActivity(activity); }
    public boolean isActionBlocked() { return isRapidClick(); }
}
