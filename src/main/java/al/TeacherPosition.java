package al;

import org.json.JSONObject;

import model.Teacher;

/** A teacher in one of their positions (see model.Teacher), as the leave screens list them. */
public class TeacherPosition extends Teacher {

    public TeacherPosition(JSONObject json) {
        super(json);
    }
}
