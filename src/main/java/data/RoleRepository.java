package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import model.RoleInfo;
import tw.com.gartavan.app.scss12.schapp.pub.App;

/** The account's roles as the server last listed them, kept in SharedPreferences. */
public class RoleRepository {

    private static RoleRepository instance;

    public static synchronized RoleRepository getInstance() {
        if (instance == null) {
            instance = new RoleRepository();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences("roles", Context.MODE_PRIVATE);
    }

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

    public void saveRoles(JSONArray roles) {
        prefs().edit().putString("roles", roles.toString()).apply();
    }
}
