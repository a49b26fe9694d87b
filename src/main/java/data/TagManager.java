package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.TagItem;

/**
 * The categories the user searched the education map by (a category's "no" and "name"), kept on
 * the device as quick search tags: one per category, the latest first.
 */
public class TagManager {

    private static final String PREFS = "edumap_tags";
    private static final String KEY = "tags";
    private static TagManager instance;

    private final SharedPreferences prefs;

    private TagManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context);
        }
        return instance;
    }

    /** Keeps the category (its "no" and "name") as searched at time. */
    public void save(JSONObject category, String time) {
        String no = category.optString("no");
        JSONArray tags = read();
        JSONArray updated = new JSONArray();
        try {
            updated.put(new JSONObject().put("no", no).put("name", category.optString("name")).put("time", time));
        } catch (JSONException e) {
            return;
        }
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            if (tag != null && !tag.optString("no").equals(no)) {
                updated.put(tag);
            }
        }
        prefs.edit().putString(KEY, updated.toString()).apply();
    }

    public List<TagItem> getTags() {
        List<TagItem> all = new ArrayList<>();
        JSONArray tags = read();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            if (tag != null) {
                all.add(new TagItem(tag.optString("no"), tag.optString("name"), tag.optString("time")));
            }
        }
        return all;
    }

    private JSONArray read() {
        try {
            return new JSONArray(prefs.getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
