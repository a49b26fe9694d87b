package tw.com.gartavan.app.scss12.schapp.screen_save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.open;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.settle;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.signIn;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import common.ActivityUtils;
import network.SchoolServerRule;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.ischool.ntpc.R;

/** The password lock: turning it on with a PIN, the homepage's idle watch, and the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSaveTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    /** The lock screen's flag is the app's, not the test's: a lock screen left open here is closed. */
    @After
    public void lockScreenClosed() {
        ActivityUtils.screenSaveShowing = false;
    }

    private static void type(String pin) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(pin);
        settle();
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void turningTheLockOnAsksForTheNewPinTwice() throws Exception {
        ScreenSaveSettingActivity settings = open(ScreenSaveSettingActivity.class);
        Switch lock = settings.findViewById(R.id.switch1);

        tap(lock);
        assertEquals("輸入新密碼", dialogTitle());
        type("1234");
        assertEquals("驗證新密碼", dialogTitle());
        type("1243");
        assertEquals("兩次輸入的新密碼不一樣", ShadowToast.getTextOfLatestToast());
        assertFalse(ActivityUtils.isScreenLockEnabled(settings));
        type("1234");

        assertTrue(ActivityUtils.isScreenLockEnabled(settings));
        assertTrue(ActivityUtils.checkPassword(settings, "1234"));
        assertTrue(lock.isChecked());
        assertTrue(settings.findViewById(R.id.changePWLayout).isShown());
    }

    @Test
    public void aHomepageIdleAfterTheLockIsOnShowsTheLockScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityUtils.savePassword(app, "1234");
        ActivityUtils.setScreenLockEnabled(app, true);
        signIn();
        HomePageNewActivity home = open(HomePageNewActivity.class);
        Intent watch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenSaveService.class.getName(), watch.getComponent().getClassName());

        // The idle time (ActivityUtils' deadline, moved on by each touch) has run out.
        app.getSharedPreferences("screen_save", Context.MODE_PRIVATE).edit().putString("deadline", "20240101000000").apply();
        Robolectric.buildService(ScreenSaveService.class, watch).create();
        shadowOf(Looper.getMainLooper()).idle();

        Intent lockScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScreenSaveActivity.class.getName(), lockScreen.getComponent().getClassName());
    }

    @Test
    public void theLockScreenOpensOnlyWithTheRightPin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityUtils.savePassword(app, "1234");
        ActivityUtils.setScreenLockEnabled(app, true);
        ScreenSaveActivity lock = open(ScreenSaveActivity.class);
        assertTrue(ActivityUtils.screenSaveShowing);

        for (int key : new int[]{R.id.tv_1, R.id.tv_apply_rel_title, R.id.tv_3, R.id.tv_5}) {
            tap(lock.findViewById(key));
        }
        assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        for (int key : new int[]{R.id.tv_1, R.id.tv_apply_rel_title, R.id.tv_3, R.id.tv_4}) {
            tap(lock.findViewById(key));
        }

        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }
}
