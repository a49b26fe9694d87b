package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A student of the account (a parent's child, a teacher's class), as the sign-in answer lists them
 * under "students": stdid, pid (the health records' person id; the stdid where absent), idno,
 * name, sex ("1" boy, "2" girl), birthday, year (the grade, e.g. "3"), clsno (the class within
 * the grade, e.g. "05"; with the grade the class code "305", see ClassNameLookup), seatno, stdno
 * (the student number), schno, pic (a photo path or address). Two are equal when their stdid is.
 */
public class StudentInfo extends BaseStudentProfile {

    private final JSONObject json;

    public StudentInfo(JSONObject json) {
        this.json = json;
    }

    /** An empty row that a subclass fills from a module's own student rows. */
    public StudentInfo() {
        this(new JSONObject());
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setSeq(String seq) { put("seq", seq); }
    public void setClsno(String clsno) { put("clsno", clsno); }
    public void setStdno(Integer stdno) { put("stdno", stdno); }
    public void setStdno2(String stdno2) { put("stdno2", stdno2); }
    public void setStdcname(String name) { put("name", name); }
    public void setStdsex(String sex) { put("sex", sex); }
    public void setClassname(String className) { put("classname", className); }

    public JSONObject getJson() {
        return json;
    }

    public String getStdId() { return json.optString("stdid"); }
    public Integer getStudentId() { return json.optInt("stdid"); }
    public int getUserId() { return getStudentId(); }
    public int getPhotoKey() { return getUserId(); }
    public Integer getPhotoId() { return getUserId(); }

    public String getPid() { return json.optString("pid", getStdId()); }

    public String getIdno() { return json.optString("idno"); }
    public String getIdNo() { return getIdno(); }

    @Override
    public String getName() { return json.optString("name"); }

    /** "1" boy, "2" girl. */
    public String getSex() { return json.optString("sex"); }
    public String getSexId() { return getSex(); }
    public String getGender() { return getSex(); }

    public String getBirthday() { return json.optString("birthday"); }

    /**
     * The student's first school year (school year 113 in grade 3 gives "111", as
     * health.HealthUtil.getYears counts it), from the signed-in account's school year.
     */
    public String getYear() {
        return String.valueOf(health.HealthUtil.getYears(account.AccountManager.getInstance().getUserProfile().getSchoolYear(), this));
    }

    /** The grade, the class code's first part. */
    public String getGrade() { return json.optString("year"); }
    public String getGradeId() { return getGrade(); }
    public String getSchoolYear() { return getGrade(); }

    /** The class within the grade, the class code's second part. */
    public String getClassNo() { return json.optString("clsno"); }
    public String getClassCode() { return getClassNo(); }
    public String getClassId() { return getClassNo(); }
    public String getClassName() { return getClassNo(); }

    public String getSeatNo() { return json.optString("seatno"); }
    public String getSeatCode() { return getSeatNo(); }
    public String getSeatNumber() { return getSeatNo(); }
    public String getNo() { return getSeatNo(); }

    public String getStudentNo() { return json.optString("stdno"); }
    public String getSchno() { return json.optString("schno"); }

    /** The student's photo for PhotoLoader: the pic given, else the student's id. */
    public String getPhoto() { return json.optString("pic", getStdId()); }
    public String getPic() { return getPhoto(); }
    public String getPhotoPath() { return getPhoto(); }

    @Override
    public boolean equals(Object other) {
        return other instanceof StudentInfo && ((StudentInfo) other).getStdId().equals(getStdId());
    }

    @Override
    public int hashCode() {
        return getStdId().hashCode();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
