package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.FavoriteItem;

/**
 * A visitor's (tourist account's) education map favourites, kept on the device instead of the
 * server: one entry per place (by uuid), the latest status winning.
 */
public class FavoriteStore {

    private static final String PREFS = "edumap_favorite";
    private static final String KEY = "items";
    private static FavoriteStore instance;

    private final SharedPreferences prefs;

    private FavoriteStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FavoriteStore getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteStore(context);
        }
        return instance;
    }

    /** Keeps sight with status (1: favourite, 0: taken off) at time, replacing its earlier entry. */
    public void save(JSONObject sight, String time, int status) {
        String uuid = sight.optString("uuid");
        JSONArray items = read();
        JSONArray updated = new JSONArray();
        try {
            updated.put(new JSONObject().put("sight", sight).put("status", status).put("time", time));
        } catch (JSONException e) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && !item.optJSONObject("sight").optString("uuid").equals(uuid)) {
                updated.put(item);
            }
        }
        prefs.edit().putString(KEY, updated.toString()).apply();
    }

    public List<FavoriteItem> getAll() {
        List<FavoriteItem> all = new ArrayList<>();
        JSONArray items = read();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optJSONObject("sight") != null) {
                all.add(new FavoriteItem(item.optJSONObject("sight"), item.optInt("status"), item.optString("time")));
            }
        }
        return all;
    }

    /** The place's row with its "status" ("1" or "0"). */
    public JSONObject toJson(FavoriteItem item) {
        try {
            return new JSONObject(item.getSight().toString()).put("status", String.valueOf(item.getStatus()));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private JSONArray read() {
        try {
            return new JSONArray(prefs.getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
