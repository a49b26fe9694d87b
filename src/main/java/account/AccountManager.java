package account;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import model.UserProfile;
import tw.com.gartavan.app.scss12.schapp.pub.App;

/** The signed-in account: its user profile, kept across restarts until sign-out. */
public class AccountManager {

    private static AccountManager instance;

    private UserProfile userProfile;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /** The signed-in user, or null when nobody is signed in. */
    public synchronized UserProfile getUserProfile() {
        if (userProfile == null) {
            String saved = prefs().getString("user", null);
            if (saved != null) {
                try {
                    userProfile = new UserProfile(new JSONObject(saved));
                } catch (JSONException e) {
                    prefs().edit().remove("user").apply();
                }
            }
        }
        return userProfile;
    }

    public boolean isLoggedIn() {
        return getUserProfile() != null;
    }

    /** Signs the user in: the server's user object becomes the profile. */
    public synchronized void setUser(JSONObject user) {
        userProfile = new UserProfile(user);
        prefs().edit().putString("user", user.toString()).apply();
    }

    /** Signs out. */
    public synchronized void clearUser() {
        userProfile = null;
        prefs().edit().remove("user").apply();
    }
}
