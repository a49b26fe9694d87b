package role;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/** Which of the roles the server lists the app can sign in with. */
public final class RoleChecker {

    /** The user types the app has screens for (see model.UserProfile). */
    static final List<String> APP_ROLES = Arrays.asList("par", "sch", "sol", "std", "crd");

    private RoleChecker() {
    }

    /** The roles (see model.RoleInfo) of a type the app knows, in the server's order. */
    public static JSONArray checkRoles(Context context, JSONArray roles) { return filterRoles(context, roles); }
    public static JSONArray parseRoles(Context context, JSONArray roles) { return filterRoles(context, roles); }

    public static JSONArray filterRoles(Context context, JSONArray roles) {
        JSONArray kept = new JSONArray();
        for (int i = 0; roles != null && i < roles.length(); i++) {
            JSONObject role = roles.optJSONObject(i);
            if (role != null && APP_ROLES.contains(role.optString("role"))) {
                kept.put(role);
            }
        }
        return kept;
    }

    /**
     * The account's other role that a message for (role, posid, stdid) is meant for, so that the
     * app switches to it first: null when the message names no role, is for the signed-in identity,
     * or no role of the account matches. An empty posid or stdid matches any.
     */
    public static model.RoleInfo findIdentity(String role, String posid, String stdid) {
        model.UserProfile user = account.AccountManager.getInstance().getUserProfile();
        if (role == null || role.isEmpty() || user == null
                || isIdentity(role, posid, stdid, user.getRole(), user.getPosId(), user.getStudentId())) {
            return null;
        }
        for (model.RoleInfo info : data.RoleRepository.getInstance().getRoles()) {
            if (isIdentity(role, posid, stdid, info.getRole(), info.getPosId(), info.getStdId())) {
                return info;
            }
        }
        return null;
    }

    private static boolean isIdentity(String role, String posid, String stdid, String hasRole, String hasPosid, String hasStdid) {
        return role.equals(hasRole) && (posid == null || posid.isEmpty() || posid.equals(hasPosid))
                && (stdid == null || stdid.isEmpty() || stdid.equals(hasStdid));
    }
}
