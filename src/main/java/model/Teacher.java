package model;

import org.json.JSONObject;

/**
 * A teacher in one of their positions, as the sign-in answer lists them under "teachers": teaid,
 * teaname, posid (the position), schno.
 */
public class Teacher {

    private final JSONObject json;

    public Teacher(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getTeacherId() { return json.optString("teaid"); }
    public String getTeacherName() { return json.optString("teaname"); }
    public String getPositionId() { return json.optString("posid"); }
}
