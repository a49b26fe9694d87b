package model;

import org.json.JSONObject;

/**
 * One navigation of the education map (導航紀錄): the place navigated to (its row as the map's
 * search gave it) and when, as yyyyMMddHHmmss.
 */
public class HistoryRecord {

    private final JSONObject sight;
    private final String time;

    public HistoryRecord(JSONObject sight, String time) {
        this.sight = sight;
        this.time = time;
    }

    public JSONObject getSight() { return sight; }
    public String getTime() { return time; }
}
