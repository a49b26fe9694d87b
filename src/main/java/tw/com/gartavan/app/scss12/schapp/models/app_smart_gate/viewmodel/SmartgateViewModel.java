package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.GlobalConfig;
import callback.ApiCallback2;
import network.FileUploadRequest;
import request.ApiRequest2;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.CameraEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.GateConfigEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.ParkingPermitEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.PlateEntity;

/**
 * The smart gate's settings (SmartgateSettingActivity) as the school server keeps them:
 * web-smartgate/res/camera/get_camera and set_camera (the plate-recognition cameras),
 * res/plate/get_plate and set_plate (the plates allowed for good), res/setting/get_setting and
 * set_setting (the visitor permit, the display's marquee and carousel photos). Each change is sent
 * with a "method" (insert, update, delete, setPermit, setMarquee, addPhoto, delPhoto); an answer
 * whose first row's "value" is above 0 counts as done, and the settings are read again.
 */
public class SmartgateViewModel extends ViewModel implements ApiCallback2 {

    private static final String CAMERA = "web-smartgate/res/camera/";
    private static final String PLATE = "web-smartgate/res/plate/";
    private static final String SETTING = "web-smartgate/res/setting/";

    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<List<CameraEntity>> cameras = new MutableLiveData<>();
    private final MutableLiveData<List<PlateEntity>> plates = new MutableLiveData<>();
    private final MutableLiveData<ParkingPermitEntity> permits = new MutableLiveData<>();
    private final MutableLiveData<GateConfigEntity> gateConfig = new MutableLiveData<>();
    private final MutableLiveData<String> message = new MutableLiveData<>();
    private int pending;

    public LiveData<Boolean> getLoading() { return loading; }
    public LiveData<List<CameraEntity>> getCameras() { return cameras; }
    public LiveData<List<PlateEntity>> getPlates() { return plates; }
    public LiveData<ParkingPermitEntity> getPermits() { return permits; }
    public LiveData<GateConfigEntity> getGateConfig() { return gateConfig; }
    public LiveData<String> getMessage() { return message; }

    public void loadData() {
        send("getCamera", CAMERA + "get_camera", new JSONObject());
        send("getPlate", PLATE + "get_plate", new JSONObject());
        send("getSetting", SETTING + "get_setting", new JSONObject());
    }

    public void addCamera(String cameraName, String cameraIp) {
        send("addCamera", CAMERA + "set_camera", body("method", "insert", "camera_name", cameraName, "camera_ip", cameraIp));
    }

    public void deleteCamera(String uuid, String cameraName) {
        send("deleteCamera", CAMERA + "set_camera", body("method", "delete", "uuid", uuid, "camera_name", cameraName));
    }

    public void addPlate(String plateNo, String plateName) {
        send("addPlate", PLATE + "set_plate", body("method", "insert", "plate_no", plateNo, "plate_name", plateName));
    }

    public void updatePlate(String uuid, String plateNo, String plateName) {
        send("updatePlate", PLATE + "set_plate", body("method", "update", "uuid", uuid, "plate_no", plateNo, "plate_name", plateName));
    }

    public void deletePermit(String uuid, String plateNo, String plateName) {
        send("deletePlate", PLATE + "set_plate", body("method", "delete", "uuid", uuid, "plate_no", plateNo, "plate_name", plateName));
    }

    public void updatePermitSwitch(String uuid, boolean permit) {
        send("setPermit", SETTING + "set_setting", body("method", "setPermit", "uuid", uuid, "permit", permit ? "1" : "0"));
    }

    public void updateMarquee(String uuid, String text) {
        send("setMarquee", SETTING + "set_setting", body("method", "setMarquee", "uuid", uuid, "text", text));
    }

    public void deletePhoto(String uuid) {
        send("delPhoto", SETTING + "set_setting", body("method", "delPhoto", "uuid", uuid));
    }

    /** Sends the file to the file service first; its uuid then goes into the carousel. */
    public void uploadPhoto(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        started();
        GlobalConfig session = GlobalConfig.getInstance();
        new FileUploadRequest(this).upload("uploadPhoto", session.getTargetUrlBase(), "web-root/open/file/u",
                new JSONObject(), session.getAccessToken(), path);
    }

    private void send(String apiName, String path, JSONObject body) {
        started();
        GlobalConfig session = GlobalConfig.getInstance();
        new ApiRequest2(this).send(apiName, session.getTargetUrlBase(), path, body, session.getAccessToken(), 1);
    }

    private void started() {
        pending++;
        loading.setValue(true);
    }

    private void finished() {
        pending = Math.max(0, pending - 1);
        if (pending == 0) {
            loading.setValue(false);
        }
    }

    private static JSONObject body(String... keysAndValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                body.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    public void onApiSuccess(String apiName, String tag, JSONObject extra, JSONArray result) {
        finished();
        switch (apiName) {
            case "getCamera": {
                List<CameraEntity> list = new ArrayList<>();
                for (int i = 0; i < result.length(); i++) {
                    list.add(new CameraEntity(result.optJSONObject(i)));
                }
                cameras.setValue(list);
                break;
            }
            case "getPlate": {
                List<PlateEntity> list = new ArrayList<>();
                for (int i = 0; i < result.length(); i++) {
                    list.add(new PlateEntity(result.optJSONObject(i)));
                }
                plates.setValue(list);
                break;
            }
            case "getSetting": {
                JSONObject setting = result.length() > 0 ? result.optJSONObject(0) : new JSONObject();
                JSONObject permit = setting.optJSONObject("permit");
                permits.setValue(permit == null ? null : new ParkingPermitEntity(permit));
                gateConfig.setValue(new GateConfigEntity(setting));
                break;
            }
            case "uploadPhoto": {
                String fileUuid = result.length() > 0 ? result.optJSONObject(0).optString("uuid") : "";
                if (fileUuid.isEmpty()) {
                    message.setValue("相片上傳失敗");
                } else {
                    send("addPhoto", SETTING + "set_setting", body("method", "addPhoto", "upload_auth_uuid", fileUuid));
                }
                break;
            }
            default: {
                // the changes: insert, update, delete, setPermit, setMarquee, addPhoto, delPhoto
                boolean done = result.length() > 0 && result.optJSONObject(0).optInt("value") > 0;
                message.setValue(done ? "設定成功" : "設定失敗");
                loadData();
                break;
            }
        }
    }

    @Override
    public void onApiError(String apiName, String tag, JSONObject error) {
        finished();
        String text = error.optString("message", "設定失敗");
        message.setValue(text.substring(text.indexOf(":") + 1));
    }
}
