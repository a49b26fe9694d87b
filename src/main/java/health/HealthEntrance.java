package health;

import android.content.Context;

import org.json.JSONObject;

import app.core.GlobalConfig;

/** Which of the account's modules the health screens may link to: a module's status ("1" on), "" when the account lacks it. */
public class HealthEntrance {

    public static String getValue(Context context, String progNameEn) {
        JSONObject module = GlobalConfig.getInstance().getModules().get(progNameEn);
        return module == null ? "" : module.optString("status");
    }

    /** The animated height-and-weight screen is for the schools that run it ("web-health-play"). */
    public static boolean canEnter(Context context) {
        return GlobalConfig.getInstance().hasModule("web-health-play");
    }
}
