package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity;

import org.json.JSONObject;

/** Whether visitors may apply to come in (get_setting's "permit": uuid, permit "1"/"0"). */
public class ParkingPermitEntity {
    private final String uuid;
    private final Boolean permit;

    public ParkingPermitEntity(JSONObject json) {
        uuid = json.optString("uuid");
        permit = "1".equals(json.optString("permit"));
    }

    public String getUuid() { return uuid; }
    public Boolean getPermit() { return permit; }
}
