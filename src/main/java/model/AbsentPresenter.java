package model;

import org.json.JSONObject;

/**
 * A class at the account's school, as the sign-in answer lists them under "classes": clsno (the
 * class code, grade and class, e.g. "305"), clsname (e.g. "三年五班"), grade (e.g. "3"), teaname
 * (its homeroom teacher). Two are equal when their code is.
 */
public class AbsentPresenter {

    private final JSONObject json;

    public AbsentPresenter(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String optString(String key) { return json.optString(key); }

    /** The class code, e.g. "305". */
    public String getCode() { return json.optString("clsno"); }
    public String getClassId() { return getCode(); }
    public String getClassNo() { return getCode(); }
    public String getClassCode() { return getCode(); }

    public String getName() { return json.optString("clsname"); }
    public String getClassName() { return getName(); }
    public String getStudentName() { return getName(); }

    public String getTeacherName() { return json.optString("teaname"); }

    @Override
    public boolean equals(Object other) {
        return other instanceof AbsentPresenter && ((AbsentPresenter) other).getCode().equals(getCode());
    }

    @Override
    public int hashCode() {
        return getCode().hashCode();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
