/*
 * Reads and writes per-type AI chat settings as JSON strings in the default shared preferences,
 * under each type's getKey() name. Also builds a comma-joined list of enabled message types and
 * holds a static version number.
 */
package tw.com.gartavan.app.scss12.schapp.models.ai_robot;

import android.content.Context;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.core.AppLog;

public abstract class AIChatUtils {
    private static String TAG = "AIChatUtils";
    private static int version;
    /**
     * Cached on the first call from any context and reused for every later call.
     */
    private static android.content.SharedPreferences prefs;

    public static String getSetting(Context context, AiVoiceType key) {
        ensurePrefs(context);
        // A type that was never saved yields "" instead of null, so callers test for blank.
        return prefs.getString(key.getKey(), "");
    }

    /**
     * Joins the keys of enabled types with commas, in getAll order, skipping VOICE, TAIWANESE,
     * blank entries and unparsable entries. With just two enabled types the result is "keyA,keyB".
     * With none enabled the result is "".
     */
    public static String getEnabledSettingKeys(Context context) {
        StringBuilder keys = new StringBuilder();
        for (AiVoiceType k : AiVoiceType.getAll()) {
            if (k == AiVoiceType.VOICE || k == AiVoiceType.TAIWANESE) {
                continue;
            }
            String val = getSetting(context, k);
            if (StringUtil.isBlank(val)) {
                continue;
            }
            try {
                JSONObject item = new JSONObject(val);
                if ("1".equals(item.optString("isEnable"))) {
                    if (keys.length() > 0) {
                        keys.append(",");
                    }
                    keys.append(k.getKey());
                }
            } catch (org.json.JSONException e) {
                AppLog.error(TAG, e.toString());
            }
        }
        return keys.toString();
    }

    public static int getVersion() {
        return version;
    }

    /** The homepage's name for getSetting: the type's stored setting, "" when never saved. */
    public static String getVersion(Context context, AiVoiceType key) {
        return getSetting(context, key);
    }

    /** The homepage's name for getEnabledSettingKeys: the message modules it asks for. */
    public static String getActionModule(Context context) {
        return getEnabledSettingKeys(context);
    }

    private static void ensurePrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public static void putSetting(Context context, AiVoiceType key, JSONObject points) {
        ensurePrefs(context);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        // Overwrites any earlier value for this type. The write is queued by apply, while the
        // preference object reflects it at once for later getSetting calls.
        editor.putString(key.getKey(), points.toString());
        editor.apply();
    }

    /**
     * Only stores the number for getVersion(); nothing in this class reads it otherwise.
     */
    public static void setVersion(int newVersion) {
        AIChatUtils.version = newVersion;
    }
}
