package account;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import app.core.GlobalConfig;
import data.ClassNameLookup;
import data.RoleRepository;
import model.AbsentPresenter;
import model.UserProfile;
import tw.com.gartavan.app.scss12.schapp.pub.App;

/**
 * The signed-in account: its user profile (the sign-in answer's user object, see UserProfile for
 * its keys), kept in SharedPreferences across restarts until sign-out. Signing in also keeps the
 * user's server address, token and roles in GlobalConfig and RoleRepository; choosing another role
 * (applyCa) makes that role's school, position and child the profile's.
 */
public class AccountManager {

    private static AccountManager instance;

    private String savedUser;
    private UserProfile userProfile;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public static AccountManager getInstance(Context context) { return getInstance(); }
    public static AccountManager get() { return getInstance(); }
    public static AccountManager get(Context context) { return getInstance(); }
    public static AccountManager from(Context context) { return getInstance(); }
    public static AccountManager getDefault() { return getInstance(); }
    public static AccountManager getCurrent() { return getInstance(); }
    public static AccountManager current() { return getInstance(); }

    private SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /** The signed-in user, or null when nobody is signed in. */
    public synchronized UserProfile getUserProfile() {
        String saved = prefs().getString("user", null);
        if (saved == null) {
            userProfile = null;
        } else if (!saved.equals(savedUser)) {
            try {
                userProfile = new UserProfile(new JSONObject(saved));
            } catch (JSONException e) {
                prefs().edit().remove("user").apply();
                userProfile = null;
            }
        }
        savedUser = saved;
        return userProfile;
    }

    public UserProfile getCurrentUser() { return getUserProfile(); }
    public UserProfile getProfile() { return getUserProfile(); }
    public UserProfile getCurrentProfile() { return getUserProfile(); }
    public UserProfile getCurrentAccount() { return getUserProfile(); }
    public UserProfile getUser() { return getUserProfile(); }
    public UserProfile getAccount() { return getUserProfile(); }
    public UserProfile getAccountData() { return getUserProfile(); }

    /**
     * Roll call's account with a class of its own (a class teacher): tied to that class, it may add
     * absences and stop lessons; a teacher without one calls the roll of other classes.
     */
    public boolean isLoggedIn() {
        return isClassTeacher();
    }

    /**
     * Signs the user in: the server's user object becomes the profile; its target_url and
     * access_token become GlobalConfig's server and token, its roles RoleRepository's.
     */
    public synchronized void setUser(JSONObject user) {
        prefs().edit().putString("user", user.toString()).apply();
        GlobalConfig config = GlobalConfig.getInstance();
        if (user.has("target_url")) {
            config.setTargetUrlBase(user.optString("target_url"));
        }
        if (user.has("access_token")) {
            config.setAccessToken(user.optString("access_token"));
        }
        JSONArray roles = user.optJSONArray("roles");
        if (roles != null) {
            RoleRepository.getInstance().saveRoles(roles);
        }
    }

    /** Signs out: the profile, the server, the token and the roles are forgotten. */
    public synchronized void clearUser() {
        prefs().edit().remove("user").apply();
        GlobalConfig.getInstance().clear();
        RoleRepository.getInstance().clear();
    }

    /**
     * Makes the chosen role (a role object, see RoleInfo) the account's: its keys replace the
     * profile's, its "role" becomes the user type, its token the signed-in token.
     */
    public synchronized void applyCa(JSONObject ca) {
        UserProfile profile = getUserProfile();
        if (profile == null) {
            return;
        }
        try {
            JSONObject user = new JSONObject(profile.getJson().toString());
            for (Iterator<String> keys = ca.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.put(key, ca.get(key));
            }
            if (ca.has("role")) {
                user.put("usertype", ca.optString("role"));
            }
            prefs().edit().putString("user", user.toString()).apply();
            if (ca.has("access_token")) {
                GlobalConfig.getInstance().setAccessToken(ca.optString("access_token"));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The class the account belongs to (a teacher's own class, a student's or child's class), or null. */
    public AbsentPresenter getAbsentPresenter() {
        UserProfile profile = getUserProfile();
        return profile == null ? null : ClassNameLookup.getInstance().findByCode(profile.getClassNo());
    }

    public AbsentPresenter getPresenter() { return getAbsentPresenter(); }

    private String userType() {
        UserProfile profile = getUserProfile();
        return profile == null ? "tourist" : profile.getUserType();
    }

    /** A teacher or other school staff. */
    public boolean isTeacher() {
        return "sch".equals(userType());
    }

    /** A teacher with a class of their own (導師). */
    public boolean isClassTeacher() {
        return isTeacher() && !getUserProfile().getJson().optString("pro_classid").isEmpty();
    }

    /** Roll call shows its class header rows to school staff. */
    public boolean isHeaderAllowed() {
        return isTeacher();
    }

    /** Surveys are published straight away only with the "survey_publish" permission, else sent for review. */
    public boolean hasPublishPermission() {
        return GlobalConfig.getInstance().getPermissionMap().containsKey("survey_publish");
    }

    public boolean canPublish() { return hasPublishPermission(); }
}
