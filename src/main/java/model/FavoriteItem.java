package model;

import org.json.JSONObject;

/**
 * A place a visitor (tourist account) marked on the education map, kept on the device: the place's
 * row, its uuid, status 1 (a favourite) or 0 (taken off) and when, as yyyyMMddHHmmss.
 */
public class FavoriteItem {

    private final JSONObject sight;
    private final int status;
    private final String time;

    public FavoriteItem(JSONObject sight, int status, String time) {
        this.sight = sight;
        this.status = status;
        this.time = time;
    }

    public JSONObject getSight() { return sight; }
    public String getUuid() { return sight.optString("uuid"); }
    public int getStatus() { return status; }
    public String getTime() { return time; }
}
