package core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import account.AccountManager;
import al.TeacherPosition;
import model.Teacher;
import model.UserProfile;

/** The teachers of the signed-in account's school (its profile's "teachers"), found by position. */
public class TeacherDao {

    private static final TeacherDao INSTANCE = new TeacherDao();

    public static TeacherDao getInstance(Context context) { return INSTANCE; }
    public static TeacherDao get(Context context) { return INSTANCE; }

    /**
     * The teachers at school schno in any of the positions, given as a quoted list
     * ("'p1','p2'"), in the order the server listed them.
     */
    public List<TeacherPosition> findByPositions(String positions, String schno) {
        List<String> ids = new ArrayList<>();
        for (String id : Arrays.asList(positions.split(","))) {
            ids.add(id.trim().replaceAll("^'|'$", ""));
        }
        List<TeacherPosition> found = new ArrayList<>();
        UserProfile user = AccountManager.getInstance().getUserProfile();
        JSONArray teachers = user == null ? new JSONArray() : user.getList("teachers");
        for (int i = 0; i < teachers.length(); i++) {
            JSONObject teacher = teachers.optJSONObject(i);
            if (teacher != null && ids.contains(teacher.optString("posid"))
                    && schno != null && schno.equals(teacher.optString("schno", user.getSchoolNo()))) {
                found.add(new TeacherPosition(teacher));
            }
        }
        return found;
    }

    public List<Teacher> findByPositionIds(String positions, String schno) {
        return new ArrayList<>(findByPositions(positions, schno));
    }
}
