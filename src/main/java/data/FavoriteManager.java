package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.HistoryRecord;

/**
 * The education map's navigation history (導航紀錄), kept on the device: each navigation's place
 * and time, newest first.
 */
public class FavoriteManager {

    private static final String PREFS = "edumap_history";
    private static final String KEY = "records";
    private static FavoriteManager instance;

    private final SharedPreferences prefs;

    private FavoriteManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FavoriteManager getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteManager(context);
        }
        return instance;
    }

    /** Adds a navigation to sight at time (yyyyMMddHHmmss). */
    public void save(JSONObject sight, String time) {
        JSONArray records = read();
        JSONArray updated = new JSONArray();
        try {
            updated.put(new JSONObject().put("time", time).put("sight", sight));
        } catch (JSONException e) {
            return;
        }
        for (int i = 0; i < records.length(); i++) {
            updated.put(records.opt(i));
        }
        prefs.edit().putString(KEY, updated.toString()).apply();
    }

    /** The navigations, newest first. */
    public List<HistoryRecord> getAll() {
        List<HistoryRecord> all = new ArrayList<>();
        JSONArray records = read();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null && record.optJSONObject("sight") != null) {
                all.add(new HistoryRecord(record.optJSONObject("sight"), record.optString("time")));
            }
        }
        all.sort((a, b) -> b.getTime().compareTo(a.getTime()));
        return all;
    }

    /** The place's row, as the map's list shows it. */
    public JSONObject toJson(HistoryRecord record) {
        return record.getSight();
    }

    public void clearAll() {
        prefs.edit().remove(KEY).apply();
    }

    private JSONArray read() {
        try {
            return new JSONArray(prefs.getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
