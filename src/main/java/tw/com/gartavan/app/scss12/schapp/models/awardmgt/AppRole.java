package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import org.json.JSONObject;

import account.AccountManager;
import app.core.GlobalConfig;
import model.UserProfile;

/**
 * Who may act on a scholarship: students ask to be recommended where the way of applying
 * (apply_display) is a recommendation, parents apply where it is an application. The detail
 * screen reads the scholarship that the list handed over (AwardmgtDataHolder, AwardmgtStatusUtil).
 */
final class AppRole {

    private AppRole() {
    }

    private static String role() {
        UserProfile user = AccountManager.getInstance().getCurrentUser();
        return user == null ? "" : user.getRole();
    }

    static boolean isStudent() {
        return "std".equals(role());
    }

    static boolean isParent() {
        return "par".equals(role());
    }

    static boolean canRecommend(String applyDisplay) {
        return applyDisplay.contains("推薦");
    }

    static boolean canApply(String applyDisplay) {
        return applyDisplay.contains("申請");
    }

    /** The scholarship or application the opening list saved. */
    static JSONObject getLaunchArgs() {
        return GlobalConfig.getInstance().getUserInfo();
    }
}
