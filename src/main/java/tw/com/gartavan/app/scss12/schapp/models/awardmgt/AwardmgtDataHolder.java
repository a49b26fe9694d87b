package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import org.json.JSONObject;

import app.core.GlobalConfig;

/** Hands the tapped scholarship to AwardmgtDetailActivity (read back by AppRole.getLaunchArgs). */
final class AwardmgtDataHolder {

    private AwardmgtDataHolder() {
    }

    static void setSelectedItem(JSONObject item) {
        GlobalConfig.getInstance().setUserInfo(item);
    }
}
