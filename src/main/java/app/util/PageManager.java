package app.util;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Third-party sign-in (Google, Facebook) for binding such an account to the app's account. The
 * providers' own SDKs need Google Play services or the Facebook app, so the account is chosen with
 * the platform's account chooser among the device's accounts of the provider's type
 * ("com.google", "com.facebook.auth.login"); the chosen account's name (its e-mail) stands for
 * both its open id and its e-mail. start...Login chooses the provider, confirm...Login opens the
 * chooser; the activity hands its onActivityResult to handleActivityResult, and the listener gets
 * the account or the reason it got none.
 */
public class PageManager {

    /** The screen's side of a third-party sign-in. */
    public interface PageManagerListener {
        void onThirdPartyLoginResult(String accountType, String openid, String email);

        void onLoginError(String accountType, String message);
    }

    static final int REQUEST_CHOOSE_ACCOUNT = 9301;

    private final Activity activity;
    private final PageManagerListener listener;
    private String provider = "";

    private PageManager(Activity activity, PageManagerListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public static <T extends Activity & PageManagerListener> PageManager attach(T activity) {
        return new PageManager(activity, activity);
    }

    public static <T extends Activity & PageManagerListener> PageManager getInstance(T activity) {
        return attach(activity);
    }

    /** Sign-out: a sign-in that was started is dropped (stopAll), and the chosen provider (clear). */
    public void stopAll() {
        provider = "";
    }

    public void clear() {
        stopAll();
    }

    public void startGoogleLogin() {
        provider = "google";
    }

    public void startFacebookLogin() {
        provider = "facebook";
    }

    public void confirmGoogleLogin() {
        chooseAccount("google", "com.google");
    }

    public void confirmFacebookLogin() {
        chooseAccount("facebook", "com.facebook.auth.login");
    }

    private void chooseAccount(String type, String accountType) {
        provider = type;
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{accountType},
                null, null, null, null);
        try {
            activity.startActivityForResult(intent, REQUEST_CHOOSE_ACCOUNT);
        } catch (ActivityNotFoundException e) {
            listener.onLoginError(type, "此裝置無法選擇帳戶");
        }
    }

    /** The chooser's answer; other requests are left alone. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CHOOSE_ACCOUNT) {
            return;
        }
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (resultCode != Activity.RESULT_OK || name == null || name.isEmpty()) {
            listener.onLoginError(provider, "已取消登入");
            return;
        }
        listener.onThirdPartyLoginResult(provider, name, name);
    }
}
