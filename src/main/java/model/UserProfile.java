package model;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.GlobalConfig;

/**
 * The signed-in user as the server's sign-in answer describes them (its "user" object), kept by
 * AccountManager. Its keys (the same as a role's where they overlap, see RoleInfo):
 *   usertype      par (parent), sch (teacher/staff), sol, std (student), crd (card holder), tourist
 *   idno, userid, name, password (the encoded certificate password), phone, pic (photo path or address)
 *   target_url    the school server's address, access_token; domain (the server's host)
 *   schno, schname, school_type, schooltype (bit mask), schoolyearno/-access/-type (comma lists)
 *   county, county_id, seyear, sesem
 *   posid, posname, clsno, clsname, pro_classid, pro_classname, teaid, parid, stdid, ca_index, cardno
 *   manage ("1": may manage the contact book's settings)
 *   roles [RoleInfo], students [StudentInfo], classes [AbsentPresenter], modules [ModuleInfo],
 *   programs [learning-resource modules], permissions [names], contacts [ContactInfo],
 *   teachers [Teacher]: the lists the other state classes read.
 */
public class UserProfile {

    private final JSONObject json;

    public UserProfile(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    /** A list the sign-in answer gave (roles, students ...), empty when it gave none. */
    public JSONArray getList(String key) {
        JSONArray list = json.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    /** par (parent), sch (teacher), sol, std (student), crd (card holder) or tourist. */
    public String getUserType() {
        return json.optString("usertype", "tourist");
    }

    public String getRole() { return getUserType(); }
    public String getRoleType() { return getUserType(); }
    public String getLoginType() { return getUserType(); }
    public String getRoleCode() { return getUserType(); }
    public String getAuthType() { return getUserType(); }
    public String getIdentity() { return getUserType(); }

    /** The school types as a decimal bit mask, e.g. "6". */
    public String getSchoolTypeStr() {
        return json.optString("schooltype");
    }

    /** Comma-separated school years, e.g. "1,2,7". */
    public String getSchoolYearNo() {
        return json.optString("schoolyearno");
    }

    public String getSchoolYearAccess() {
        return json.optString("schoolyearaccess");
    }

    public String getSchoolYearType() {
        return json.optString("schoolyeartype");
    }

    // ---- the person ----

    public String getIdno() { return json.optString("idno"); }
    public String getIdNo() { return getIdno(); }

    /** The account's user id; the idno where the server gives none. */
    public String getUserId() { return json.optString("userid", getIdno()); }
    public String getAccount() { return getUserId(); }
    public String getUserNo() { return getUserId(); }
    public String getId() { return getUserId(); }
    public String getVisitorId() { return getUserId(); }

    public String getName() { return json.optString("name"); }
    public String getDisplayName() { return getName(); }
    public String getAccountName() { return getName(); }
    public String getParentName() { return getName(); }

    /** A Chinese name's family name: its first character. */
    public String getFamilyName() {
        String name = getName();
        return name.isEmpty() ? "" : name.substring(0, 1);
    }

    public String getGivenName() {
        String name = getName();
        return name.isEmpty() ? "" : name.substring(1);
    }

    public String getPassword() { return json.optString("password"); }
    public String getPhone() { return json.optString("phone"); }
    public String getParentPhone() { return getPhone(); }
    public String getCardNumber() { return json.optString("cardno"); }

    /** The user's photo: a path on the school server or a full address. */
    public String getPicture() { return json.optString("pic"); }
    public String getPicturePath() { return getPicture(); }
    public String getPhotoPlaceholder() { return getPicture(); }

    // ---- the server ----

    /** The school server's address: the user's own, else the signed-in one. */
    public String getTargetUrl() {
        return json.optString("target_url", GlobalConfig.getInstance().getTargetUrlBase());
    }

    public String getPhotoBaseUrl() { return getTargetUrl(); }
    public String getPhotoUrl() { return getTargetUrl(); }

    public String getServerIp() { return json.optString("domain"); }

    public String getAccessToken() {
        return json.optString("access_token", GlobalConfig.getInstance().getAccessToken());
    }

    public String getToken() { return getAccessToken(); }
    public String getAuthInfo() { return getAccessToken(); }

    // ---- the school and the position ----

    public String getSchoolNo() { return json.optString("schno"); }
    public String getSchno() { return getSchoolNo(); }
    public String getSchNo() { return getSchoolNo(); }
    public String getSchoolCode() { return getSchoolNo(); }
    public String getSchoolId() { return getSchoolNo(); }

    public String getSchoolName() { return json.optString("schname"); }
    /** The homepages' title: the school's name. */
    public String getTitleText() { return getSchoolName(); }

    public String getSchoolType() { return json.optString("school_type"); }
    public String getSchoolSystem() { return getSchoolType(); }

    public String getCounty() { return json.optString("county"); }
    public String getCountyId() { return json.optString("county_id"); }
    public String getCityId() { return getCountyId(); }
    public String getAreaCode() { return getCountyId(); }

    public String getSchoolYear() { return json.optString("seyear"); }
    public String getSeYear() { return getSchoolYear(); }
    public String getCurrentYear() { return getSchoolYear(); }

    public String getSemester() { return json.optString("sesem"); }
    public String getSeSem() { return getSemester(); }

    /** School year and semester as the semester lists key them: "113" and "1" give "1131". */
    public String getCurrentSemester() { return getSchoolYear() + getSemester(); }

    public String getPosId() { return json.optString("posid"); }
    public String getPosName() { return json.optString("posname"); }
    public String getPositionName() { return getPosName(); }
    public String getPosition() { return getPosName(); }
    public String getJobTitle() { return getPosName(); }
    public String getTitle() { return getPosName(); }

    public String getClassNo() { return json.optString("clsno"); }
    public String getClassId() { return getClassNo(); }
    public String getClassName() { return json.optString("clsname"); }
    public String getTeacherId() { return json.optString("teaid"); }
    public String getParentId() { return json.optString("parid"); }

    /** The student the account stands for: the student, or a parent's chosen child. */
    public String getStudentId() { return json.optString("stdid"); }
    public String getStdId() { return getStudentId(); }

    /** That student's idno (from "students"), "" when the list lacks them. */
    public String getStudentIdno() {
        JSONArray students = getList("students");
        for (int i = 0; i < students.length(); i++) {
            JSONObject student = students.optJSONObject(i);
            if (student != null && student.optString("stdid").equals(getStudentId())) {
                return student.optString("idno");
            }
        }
        return "";
    }
    public String getChildId() { return getStudentId(); }

    /** The role (certificate) the account is signed in with; see RoleInfo.getCaIndex. */
    public String getCaIndex() { return json.optString("ca_index"); }
    public String getCurrentCaIndex() { return getCaIndex(); }

    public boolean hasManagePermission() { return "1".equals(json.optString("manage")); }
}
