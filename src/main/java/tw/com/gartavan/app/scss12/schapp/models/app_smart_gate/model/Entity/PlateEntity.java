package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity;

import org.json.JSONObject;

/**
 * A car plate allowed through the gate for good (get_plate's rows: uuid, plate_no, plate_name,
 * con_user/con_time who added it and when, mod_user/mod_time who changed it last).
 */
public class PlateEntity {
    private final JSONObject json;

    public PlateEntity(JSONObject json) {
        this.json = json;
    }

    public String getUuid() { return json.optString("uuid"); }
    public String getPlateNo() { return json.optString("plate_no"); }
    public String getPlateName() { return json.optString("plate_name"); }
    public String getConUser() { return json.optString("con_user"); }
    public String getConTime() { return json.optString("con_time"); }
    public String getModUser() { return json.optString("mod_user"); }
    public String getModTime() { return json.optString("mod_time"); }
}
