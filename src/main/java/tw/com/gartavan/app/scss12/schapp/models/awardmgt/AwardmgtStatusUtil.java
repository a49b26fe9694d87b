package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.GlobalConfig;

/** An application's status colour by its status text, and the hand-over of a tapped application. */
final class AwardmgtStatusUtil {

    private AwardmgtStatusUtil() {
    }

    /** {"textColor": ...}: green when passed, red when not passed or returned, orange while under review, else grey. */
    static JSONObject getStatusStyle(String statusText) {
        String color;
        if (statusText.contains("未通過") || statusText.contains("不通過") || statusText.contains("退件")) {
            color = "#e83e3e";
        } else if (statusText.contains("通過") || statusText.contains("核准")) {
            color = "#00a04a";
        } else if (statusText.contains("審核")) {
            color = "#ff7600";
        } else {
            color = "#5f5f5f";
        }
        try {
            return new JSONObject().put("textColor", color);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the application to AwardmgtDetailActivity (read back by AppRole.getLaunchArgs). */
    static void saveDetail(JSONObject item) {
        GlobalConfig.getInstance().setUserInfo(item);
    }
}
