package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import account.AccountManager;
import model.UserProfile;

/**
 * The points module's shared state: the activity the user works in and the user's part in it, and
 * the lookup tables the screens share. The activity is one row of the server's activity list:
 *   uuid, activity_name, awd_degree / awd_prize ("1": degrees / prizes on), classid, grades, classids
 *   role         the user's part: admin (school-wide), staff, manager, teacher, student, parent
 *   permit_give, permit_view, permit_assist, permit_verify, permit_prize, permit_apply ("1": may give
 *                points / see the giving records / help students exchange / verify exchanges / see
 *                all prizes / apply for points)
 *   reviewer     {name, idno}: who reviews the applications
 *   own_classids, other_classids   the classes the user gives points to, their own first
 *   reason_type_list [{type_id, type_name, color}], interval_list [{interval_id, interval_name}],
 *   point_limit_list [{point_limit_id, point_limit_name}]
 */
public class RoleHelper {

    /** The class cards' colours, by grade. */
    public static final String[] classColors = {"#fde9e7", "#fff4d9", "#e8f6e9", "#e3f2fd", "#ede7f6", "#fce4ec", "#e0f7fa"};

    /** The award kinds the activity has on ({"id", "name"}); IpointAwdActivity fills it. */
    public static ArrayList<JSONObject> awardTypes = new ArrayList<>();
    public static List<String> ownClassIds = new ArrayList<>();
    public static List<String> otherClassIds = new ArrayList<>();
    public static JSONObject reviewer = new JSONObject();
    /** Whom the user gives points as: {idno, name}. */
    public static JSONObject permitData = new JSONObject();
    public static final Map<String, String> intervalNames = new LinkedHashMap<>();
    public static final Map<String, String> limitNames = new LinkedHashMap<>();

    private static JSONObject activityData = new JSONObject();
    private static final Map<String, JSONObject> reasonTypes = new LinkedHashMap<>();

    /** Makes this activity the one the screens work in, with its tables. */
    public static void setActivityData(JSONObject activity) {
        activityData = activity == null ? new JSONObject() : activity;
        reviewer = activityData.optJSONObject("reviewer") == null ? new JSONObject() : activityData.optJSONObject("reviewer");
        ownClassIds = strings(activityData.optJSONArray("own_classids"));
        otherClassIds = strings(activityData.optJSONArray("other_classids"));
        permitData = new JSONObject();
        UserProfile user = AccountManager.getInstance().getUserProfile();
        if (user != null) {
            try {
                permitData.put("idno", user.getIdno()).put("name", user.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setReasonTypes(activityData);
        intervalNames.clear();
        fill(intervalNames, activityData.optJSONArray("interval_list"), "interval_id", "interval_name");
        limitNames.clear();
        fill(limitNames, activityData.optJSONArray("point_limit_list"), "point_limit_id", "point_limit_name");
    }

    /** Clears the tables before an activity is made or copied. */
    public static void init() {
        reasonTypes.clear();
        awardTypes = new ArrayList<>();
    }

    public static JSONObject getActivityData() { return activityData; }
    public static JSONObject getUserInfo() { return activityData; }
    public static JSONObject getData() { return activityData; }
    public static JSONObject getIpointConfig() { return activityData; }

    /** Takes the reason types from an object's reason_type_list, keyed by type_id. */
    public static void setReasonTypes(JSONObject data) {
        reasonTypes.clear();
        JSONArray list = data.optJSONArray("reason_type_list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject type = list.optJSONObject(i);
            if (type != null) {
                reasonTypes.put(type.optString("type_id"), type);
            }
        }
    }

    public static Map<String, JSONObject> getReasonTypes() { return reasonTypes; }

    /** The type's colour, grey for an unknown type. */
    public static String getReasonColor(String typeId) {
        JSONObject type = reasonTypes.get(typeId);
        String color = type == null ? "" : type.optString("color");
        return color.startsWith("#") ? color : "#a7a7a7";
    }

    private static String role() { return activityData.optString("role"); }

    private static boolean permits(String key) { return "1".equals(activityData.optString(key)); }

    public static boolean isAdmin() { return "admin".equals(role()); }
    public static boolean isTeacher() { return "teacher".equals(role()); }
    public static boolean isTeacherRole() { return isTeacher(); }
    public static boolean isStaffRole() { return "staff".equals(role()); }
    public static boolean isManagerRole() { return "manager".equals(role()); }
    public static boolean isStudent() { return "student".equals(role()) || "parent".equals(role()); }
    /** Sees the whole school: the administrator. */
    public static boolean isSchoolScopedRole() { return isAdmin(); }
    /** Sees one class only: a student or parent. */
    public static boolean isClassScopedRole() { return isStudent(); }
    /** Acts as school staff rather than as a student or parent. */
    public static boolean isTeacherMode() { return !isStudent(); }

    public static boolean canAssistExchange() { return permits("permit_assist"); }
    public static boolean canVerifyExchange() { return permits("permit_verify"); }
    public static boolean canViewAllPrizes() { return permits("permit_prize"); }
    public static boolean hasApplyRight() { return permits("permit_apply"); }
    /** May see the giving records but not give points. */
    public static boolean isViewOnly() { return !isAdmin() && !permits("permit_give"); }

    /** The signed-in account is a teacher's. */
    public static boolean hasTeacherRole() { return AccountManager.getInstance().isTeacher(); }

    /** The user has a class of their own. */
    public static boolean hasHomeroomClass(Context context, UserProfile user) {
        return user != null && !TextUtils.isEmpty(user.getClassNo());
    }

    public static boolean isHomeroomTeacher(Context context, UserProfile user) {
        return hasTeacherRole() && hasHomeroomClass(context, user);
    }

    /** An application names the class of a teacher who has one. */
    public static boolean needsClassId() {
        return isTeacher() && hasHomeroomClass(null, AccountManager.getInstance().getUserProfile());
    }

    /** 1234 gives "1,234". */
    public static String formatPoint(long point) {
        return new DecimalFormat("#,##0").format(point);
    }

    /** Reads formatPoint's text back; text that is no number gives 0. */
    public static int parsePoint(String text) {
        try {
            return Integer.parseInt(text == null ? "0" : text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setEllipsize(TextView view, TextUtils.TruncateAt where, int lines) {
        view.setEllipsize(where);
        view.setMaxLines(lines);
        view.setSingleLine(lines == 1);
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static void fill(Map<String, String> map, JSONArray rows, String key, String name) {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) {
                map.put(row.optString(key), row.optString(name));
            }
        }
    }
}
