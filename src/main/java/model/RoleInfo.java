package model;

import org.json.JSONObject;

/**
 * One of the account's roles (a position at a school, on that school's server), as the server
 * lists them under "roles": role (par, sch, sol, std, crd), ca_index (the role's certificate, the
 * one the account signs in with), idno, userid, name, posid, posname, schno, schname, school_type,
 * seyear, sesem, domain, domain_prefix, pic, pro_classid, pro_classname, and for a parent's role the
 * child: stdid, stdname, stdclsname, stdseatno.
 */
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

    public String getDomainPrefix() { return json.optString("domain_prefix"); }

    public String getSchoolNo() {
        return json.optString("schno");
    }

    public String getSchNo() { return getSchoolNo(); }
    public String getSchno() { return getSchoolNo(); }

    public String getSchName() { return json.optString("schname"); }
    public String getSchname() { return getSchName(); }
    public String getSchoolType() { return json.optString("school_type"); }

    public String getPosId() {
        return json.optString("posid");
    }

    public String getPosid() { return getPosId(); }
    public String getPosName() { return json.optString("posname"); }
    public String getPosname() { return getPosName(); }

    public String getStdId() {
        return json.optString("stdid");
    }

    public String getStdid() { return getStdId(); }
    public String getStdName() { return json.optString("stdname"); }
    public String getStdname() { return getStdName(); }
    public String getStdClsName() { return json.optString("stdclsname"); }
    public String getStdclsname() { return getStdClsName(); }
    public String getStdSeatNo() { return json.optString("stdseatno"); }
    public String getStdseatno() { return getStdSeatNo(); }

    public String getProClassId() {
        return json.optString("pro_classid");
    }

    public String getProClassid() { return getProClassId(); }
    public String getProClassName() { return json.optString("pro_classname"); }
    public String getProClassname() { return getProClassName(); }

    /** par, sch, sol, std or crd. */
    public String getRole() { return json.optString("role"); }
    public String getRoleType() { return getRole(); }

    public String getCaIndex() { return json.optString("ca_index"); }
    public String getName() { return json.optString("name"); }
    public String getPic() { return json.optString("pic"); }
    public String getSeYear() { return json.optString("seyear"); }
    public String getSeyear() { return getSeYear(); }
    public String getSeSem() { return json.optString("sesem"); }
    public String getSesem() { return getSeSem(); }
    public String getUserId() { return json.optString("userid"); }
    public String getUserid() { return getUserId(); }
}
