package model;

import org.json.JSONObject;

/**
 * One of the account's modules (programs), as the sign-in answer lists them under "modules":
 * prog_name_en (its key, e.g. "web-absent"), prog_name (its name), status ("0": switched off),
 * value (the module's setting, e.g. a roll-call type), url (its web address), prog_type, permission
 * (the account's access level in it, e.g. "3" edit, "4" manage).
 */
public class ModuleInfo {

    private final JSONObject json;

    public ModuleInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getName() { return json.optString("prog_name"); }
    public String getStatus() { return json.optString("status"); }
    public String getValue() { return json.optString("value"); }
}
