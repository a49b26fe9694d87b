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

    /**
     * The kindergarten pick-up settings (web-pickup get_pickup_settings' first row) that the
     * school-security screens share: sch_name, sch_code, sch_year, grade_count, class_count (the
     * school's figures), setting_enabled (the settings button shows), allow_user (the signed-in
     * staff may use the module), manage_right and edit_right (may change a student's pick-up).
     */
    private static JSONObject pickupSettings = new JSONObject();

    public static void setSettings(JSONObject settings) { pickupSettings = settings == null ? new JSONObject() : settings; }
    public static JSONObject getSettings() { return pickupSettings; }
    public static boolean isSettingEnabled() { return "1".equals(pickupSettings.optString("setting_enabled")); }
    public static boolean isAllowedSchoolUser() { return "1".equals(pickupSettings.optString("allow_user")); }
    public static boolean hasManageRight() { return "1".equals(pickupSettings.optString("manage_right")); }
    public static boolean hasEditRight() { return "1".equals(pickupSettings.optString("edit_right")); }
    public static String getSchoolName() { return pickupSettings.optString("sch_name"); }
    public static String getSchoolCode() { return pickupSettings.optString("sch_code"); }
    public static String getSchoolYear() { return pickupSettings.optString("sch_year"); }
    public static String getGradeCount() { return pickupSettings.optString("grade_count"); }
    public static String getClassCount() { return pickupSettings.optString("class_count"); }

    private static boolean isIdentity(String role, String posid, String stdid, String hasRole, String hasPosid, String hasStdid) {
        return role.equals(hasRole) && (posid == null || posid.isEmpty() || posid.equals(hasPosid))
                && (stdid == null || stdid.isEmpty() || stdid.equals(hasStdid));
    }
}
