package data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import account.AccountManager;
import model.UserProfile;

/**
 * The homepages' header facts about the signed-in user, as one object: "username" (the user's
 * name), "rolename" (家長, 學生, 教師, 民眾, 訪客; none for other staff), "posname" (the position)
 * and "classname" (the class). A guest (nobody signed in) is a 訪客 without name.
 */
public class RoleInfoHelper {

    public RoleInfoHelper(Context context) {
    }

    /** The label of a user type, "" for one without label (sol). */
    public static String roleName(String userType) {
        switch (userType) {
            case "par":
                return "家長";
            case "std":
                return "學生";
            case "sch":
                return "教師";
            case "crd":
                return "民眾";
            case "tourist":
                return "訪客";
            default:
                return "";
        }
    }

    public JSONObject getRoleInfo() {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        if (user == null) {
            user = new UserProfile(new JSONObject());
        }
        try {
            return new JSONObject()
                    .put("username", user.getName())
                    .put("rolename", roleName(user.getUserType()))
                    .put("posname", user.getPosName())
                    .put("classname", user.getClassName());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // The homepages' names for getRoleInfo.
    public JSONObject getJson() { return getRoleInfo(); }
    public JSONObject getData() { return getRoleInfo(); }
    public JSONObject getUserJson() { return getRoleInfo(); }
    public JSONObject getProfile() { return getRoleInfo(); }
    public JSONObject getCurrentRole() { return getRoleInfo(); }
}
