package model;

import org.json.JSONObject;

/** One of the account's roles (a position at a school, on that school's server). */
public class RoleInfo {

    private final JSONObject json;

    public RoleInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    /** The role's school server, e.g. "school.example". */
    public String getDomain() {
        return json.optString("domain");
    }

    public String getSchoolNo() {
        return json.optString("schno");
    }

    public String getPosId() {
        return json.optString("posid");
    }

    public String getStdId() {
        return json.optString("stdid");
    }

    public String getProClassId() {
        return json.optString("pro_classid");
    }
}
