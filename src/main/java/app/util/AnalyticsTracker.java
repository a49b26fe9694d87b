package app.util;

import org.json.JSONObject;

import app.core.AppLog;

/**
 * The app's usage events (e.g. "absent_stdpunchin" with its date): each event is written to the
 * log.
 */
public final class AnalyticsTracker {

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void logEvent(String name, JSONObject data) {
        String event = name + " " + (data == null ? "{}" : data.toString());
        AppLog.d("AnalyticsTracker", event);
    }

    /** A module opened from the homepage: event "program" with its key and name. */
    public void trackProgram(String progNameEn, String progName) {
        JSONObject data = new JSONObject();
        try {
            data.put("prog_name_en", progNameEn);
            data.put("prog_name", progName);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        logEvent("program", data);
    }
}
