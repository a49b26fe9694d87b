package wf;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/** The announcements that account.FullAnnounceActivity last showed, kept until they are replaced. */
public class AnnounceStore {

    private final SharedPreferences prefs;

    private AnnounceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("announce", Context.MODE_PRIVATE);
    }

    public static AnnounceStore of(Context context) {
        return new AnnounceStore(context);
    }

    /** Keeps the shown announcements (null: none). */
    public void saveShown(JSONArray announcements) {
        prefs.edit().putString("shown", announcements == null ? "[]" : announcements.toString()).apply();
    }

}
