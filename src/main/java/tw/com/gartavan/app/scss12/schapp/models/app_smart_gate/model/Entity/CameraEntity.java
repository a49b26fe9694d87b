package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity;

import org.json.JSONObject;

/** A plate-recognition camera of the gate (get_camera's rows: uuid, camera_name, camera_ip). */
public class CameraEntity {
    private final String uuid;
    private final String cameraName;
    private final String cameraIp;

    public CameraEntity(JSONObject json) {
        uuid = json.optString("uuid");
        cameraName = json.optString("camera_name");
        cameraIp = json.optString("camera_ip");
    }

    public String getUuid() { return uuid; }
    public String getCameraName() { return cameraName; }
    public String getCameraIp() { return cameraIp; }
}
