package config;

import android.content.Context;

import org.json.JSONObject;

import app.core.GlobalConfig;

/**
 * The album module's settings, read from the signed-in account's module list (its "web-album"
 * row, see model.ModuleInfo): the module's name, which the album screens show as their title, the
 * path of the album web API on the school server, and the account's permission in the module
 * ("4": manages the albums, i.e. sees the albums hidden from others and reviews the portrait-right
 * cover applications).
 */
public final class ApiUrls {

    /** The module's key (prog_name_en) in the account's module list. */
    public static final String MODULE_KEY = "web-album";

    /** The album web API's path on the school server; the screens add e.g. "/album001_01/r/table1". */
    public static final String API_PATH = "web-album/rest/service";

    /** The title when the module list gives no name. */
    public static final String DEFAULT_NAME = "校園相簿";

    /** The module's name; the bars' title (navigationStyle, navBarTheme: the same title). */
    public static String moduleName = DEFAULT_NAME;
    public static String navigationStyle = DEFAULT_NAME;
    public static String navBarTheme = DEFAULT_NAME;

    private ApiUrls() {
    }

    /** Takes the module's name from the account's module list (the album screen calls it first). */
    public static void init(Context context) {
        String name = module().optString("prog_name").trim();
        moduleName = name.isEmpty() ? DEFAULT_NAME : name;
        navigationStyle = moduleName;
        navBarTheme = moduleName;
    }

    private static JSONObject module() {
        JSONObject module = GlobalConfig.getInstance().getModules().get(MODULE_KEY);
        return module == null ? new JSONObject() : module;
    }

    // ---- the API's path, under the names the screens use ----

    public static String getBasePath() { return API_PATH; }
    public static String getApiPrefix() { return getBasePath(); }
    public static String getBaseUrl() { return getBasePath(); }
    public static String getServerUrl() { return getBasePath(); }
    public static String getApiRoot() { return getBasePath(); }
    public static String getApiBase() { return getBasePath(); }

    // ---- the account's permission ----

    /** The account manages the albums (permission "4"). */
    public static boolean isAdmin() {
        return "4".equals(module().optString("permission"));
    }

    /** The cover-application review is open to the account: it manages the albums. */

    // ---- the contact book (its "web-hmbook" row) ----

    /** The contact book opens the school-wide class list (group mode "4"): the account manages the module (permission "4"). */
    public static boolean isDefaultGroupMode() {
        JSONObject hmbook = GlobalConfig.getInstance().getModules().get("web-hmbook");
        return hmbook != null && "4".equals(hmbook.optString("permission"));
    }

    /** The account has the download area (the "web-download" module). */
    public static boolean isDownloadEnabled() {
        return GlobalConfig.getInstance().hasProgramConfig("web-download");
    }
}
