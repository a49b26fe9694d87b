package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity;

import org.json.JSONObject;

/** One photo of the gate display's carousel (uuid, and upload_auth_uuid: the file service's id). */
public class PhotoEntity {
    private final String uuid;
    private final String uploadAuthUuid;

    public PhotoEntity(JSONObject json) {
        uuid = json.optString("uuid");
        uploadAuthUuid = json.optString("upload_auth_uuid");
    }

    public String getUuid() { return uuid; }
    public String getUploadAuthUuid() { return uploadAuthUuid; }
}
