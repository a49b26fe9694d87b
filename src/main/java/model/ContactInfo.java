package model;

import org.json.JSONObject;

/**
 * A person at the account's school (a teacher or staff member), as the sign-in answer lists them
 * under "contacts": idno, userid, name, title_code (their title's code, see TitleManager).
 */
public class ContactInfo {

    private final JSONObject json;

    public ContactInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getName() { return json.optString("name"); }
    public String getTitleCode() { return json.optString("title_code"); }
}
