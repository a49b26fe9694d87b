package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import app.core.GlobalConfig;
import callback.ApiCallback2;
import request.ApiRequest2;

/**
 * The class management screen's server side. setCallback loads the classrooms (rows with
 * classroom, classadmin, eqips as a JSON text, lsnsub_id) and hands them to the callback; a
 * failure goes to the screen's own error handler. loadLog sends a classroom's lsnsub_id with the
 * door equipment registered by addEquipment (which opens those doors) and the screen gets the
 * classroom's pass log as "signlog". School staff may open doors.
 */
class SignLogLoader {

    static final String LIST_PATH = "web-classmgt/service/oauth_data/lsnsub/select";
    static final String SIGNLOG_PATH = "web-classmgt/service/oauth_data/signlog/select";

    interface Callback {
        void onItems(List<JSONObject> items);
    }

    private final ApiCallback2 screen;
    private JSONArray equipment = new JSONArray();
    private Callback callback;

    SignLogLoader(ApiCallback2 screen) {
        this.screen = screen;
    }

    void setCallback(Callback callback) {
        this.callback = callback;
        loadList();
    }

    boolean canOpenDoor() {
        return AccountManager.getInstance().isTeacher();
    }

    void addEquipment(JSONObject eqip) {
        if (eqip != null) {
            equipment.put(eqip);
        }
    }

    void loadLog(String lsnsubId) throws JSONException {
        JSONObject params = new JSONObject().put("lsnsub_id", lsnsubId).put("eqips", equipment);
        // Each open sends only the equipment registered for it.
        equipment = new JSONArray();
        new ApiRequest2(screen).request("signlog", GlobalConfig.getInstance().getTargetUrlBase(), SIGNLOG_PATH,
                params, GlobalConfig.getInstance().getAccessToken(), 1);
    }

    private void loadList() {
        ApiCallback2 answer = new ApiCallback2() {
            @Override
            public void onApiSuccess(String apiName, String tag, JSONObject extra, JSONArray result) {
                List<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < result.length(); i++) {
                    if (result.optJSONObject(i) != null) {
                        items.add(result.optJSONObject(i));
                    }
                }
                callback.onItems(items);
            }

            @Override
            public void onApiError(String apiName, String tag, JSONObject error) {
                screen.onApiError(apiName, tag, error);
            }
        };
        new ApiRequest2(answer).request("classroomList", GlobalConfig.getInstance().getTargetUrlBase(), LIST_PATH,
                new JSONObject(), GlobalConfig.getInstance().getAccessToken(), 0);
    }
}
