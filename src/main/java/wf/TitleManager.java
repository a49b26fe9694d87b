package wf;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import account.AccountManager;
import model.UserProfile;

/**
 * The titles of the school's staff by their code (a contact's title_code), from the sign-in
 * answer's "titles" list [{title_code, title_name}]; a code it lacks reads "老師".
 */
public class TitleManager {

    private static final TitleManager INSTANCE = new TitleManager();

    public static TitleManager getInstance(Context context) { return INSTANCE; }

    public String getTitle(String code) {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        JSONArray titles = user == null ? new JSONArray() : user.getList("titles");
        for (int i = 0; i < titles.length(); i++) {
            JSONObject title = titles.optJSONObject(i);
            if (title != null && title.optString("title_code").equals(code)) {
                return title.optString("title_name");
            }
        }
        return "老師";
    }
}
