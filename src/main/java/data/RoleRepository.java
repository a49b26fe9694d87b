package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.RoleInfo;
import tw.com.gartavan.app.scss12.schapp.pub.App;

/** The account's roles as the server last listed them, kept in SharedPreferences until sign-out. */
public class RoleRepository {

    private static RoleRepository instance;

    public static synchronized RoleRepository getInstance() {
        if (instance == null) {
            instance = new RoleRepository();
        }
        return instance;
    }

    public static RoleRepository getInstance(Context context) { return getInstance(); }
    public static RoleRepository of(Context context) { return getInstance(); }

    private SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences("roles", Context.MODE_PRIVATE);
    }

    /** The roles in the order the server listed them. */
    public List<RoleInfo> getRoles() {
        List<RoleInfo> roles = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs().getString("roles", "[]"));
            for (int i = 0; i < array.length(); i++) {
                roles.add(new RoleInfo(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            prefs().edit().remove("roles").apply();
        }
        return roles;
    }

    public List<RoleInfo> getAllRoles() { return getRoles(); }
    public List<RoleInfo> getAll() { return getRoles(); }

    public void saveRoles(JSONArray roles) {
        prefs().edit().putString("roles", roles.toString()).apply();
    }

    /**
     * Keeps the roles as the account's (userId, idno): a role that names no userid or idno gets
     * the account's.
     */
    public void saveRoles(JSONArray roles, String userId, String idno) {
        JSONArray owned = new JSONArray();
        try {
            for (int i = 0; i < roles.length(); i++) {
                JSONObject role = new JSONObject(roles.getJSONObject(i).toString());
                if (role.optString("userid").isEmpty()) {
                    role.put("userid", userId);
                }
                if (role.optString("idno").isEmpty()) {
                    role.put("idno", idno);
                }
                owned.put(role);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        saveRoles(owned);
    }

    public void save(JSONArray roles, String userId, String idno) { saveRoles(roles, userId, idno); }

    /** Forgets the roles (sign-out). */
    public void clear() {
        prefs().edit().remove("roles").apply();
    }
}
