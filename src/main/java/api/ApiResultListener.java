package api;

/**
 * Marks a screen that takes api results (the pickup settings screen, homepage V3). The screens
 * get their answers through callback.ApiCallback2; no caller reads them through this type, so it
 * names no methods.
 */
public interface ApiResultListener {

    /** The settings object the screen holds (the pickup settings screen's fragments edit it in place). */
    default org.json.JSONObject getSettings() { return new org.json.JSONObject(); }
}
