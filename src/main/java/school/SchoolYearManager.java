package school;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.ischool.ntpc.R;

/**
 * The app's own facts about a platform program, merged over the server's module entry: its icon
 * ("img", the drawable "icon_" + the program's name when the app has one, else the general
 * module icon).
 */
public class SchoolYearManager {

    private static final SchoolYearManager INSTANCE = new SchoolYearManager();

    public static SchoolYearManager getInstance() {
        return INSTANCE;
    }

    /** The program appEngName's facts for a user of userType. */
    public JSONObject getAppInfo(String userType, String appEngName) {
        Context context = App.getAppContext();
        int img = context.getResources().getIdentifier("icon_" + appEngName.replace('-', '_'), "drawable",
                context.getPackageName());
        try {
            return new JSONObject().put("img", img == 0 ? R.drawable.icon_models_blue : img);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
