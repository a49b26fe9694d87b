package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import account.AccountManager;
import data.ModuleManager;
import model.UserProfile;

/**
 * Who may manage a school's broadcasts: school staff of that school with the broadcast module's
 * edit ("3") or manage ("4") permission (model.ModuleInfo); with "4" they also review
 * (isReviewer, set by canManage).
 */
final class ChannelPermission {

    static boolean isReviewer;

    private ChannelPermission() {
    }

    static boolean canManage(String schno) {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        String permission = ModuleManager.getInstance().getPermission("app-annpush");
        isReviewer = "4".equals(permission);
        return user != null && "sch".equals(user.getUserType()) && user.getSchoolNo().equals(schno)
                && ("3".equals(permission) || isReviewer);
    }
}
