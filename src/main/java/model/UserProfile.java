package model;

import org.json.JSONObject;

/** The signed-in user as the server's sign-in answer describes them (its "user" object). */
public class UserProfile {

    private final JSONObject json;

    public UserProfile(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    /** par (parent), sch (teacher), sol, std (student), crd (card holder) or tourist. */
    public String getUserType() {
        return json.optString("usertype", "tourist");
    }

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
}
