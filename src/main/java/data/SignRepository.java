package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-ins taken at a counter (absent_rfid's sign screen): each is a student number and the
 * time it was taken (yyyyMMddHHmmss), kept on the device in the order they were taken.
 */
public class SignRepository {

    private final SharedPreferences prefs;

    private SignRepository(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("absent_signs", Context.MODE_PRIVATE);
    }

    public static SignRepository getInstance(Context context) {
        return new SignRepository(context);
    }

    public synchronized void saveSign(String studentNo, String signTime) {
        JSONArray signs = getSigns();
        try {
            signs.put(new JSONObject().put("stdno", studentNo).put("time", signTime));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        prefs.edit().putString("signs", signs.toString()).apply();
    }

    /** The signs kept so far, as {"stdno", "time"} objects. */
    public synchronized JSONArray getSigns() {
        try {
            return new JSONArray(prefs.getString("signs", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
