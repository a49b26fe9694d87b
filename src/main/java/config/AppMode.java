package config;

import org.json.JSONObject;

import app.core.GlobalConfig;

/** The chat screens' manager mode: the account manages the contact book (its "web-hmbook" row has permission "4"). */
public final class AppMode {

    private AppMode() {
    }

    public static boolean isAdmin() {
        JSONObject hmbook = GlobalConfig.getInstance().getModules().get("web-hmbook");
        return hmbook != null && "4".equals(hmbook.optString("permission"));
    }
}
