package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.AccountManager;
import app.core.GlobalConfig;
import util.DateUtil;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void lockScreenClosed() {
        ActivityUtils.screenSaveShowing = false;
    }

    @Test
    public void theLockKeepsItsPinAndShowsOnlyWhenOnAndNotShowing() {
        assertFalse(ActivityUtils.checkPassword(context, "1234"));
        ActivityUtils.savePassword(context, "1234");
        assertTrue(ActivityUtils.checkPassword(context, "1234"));
        assertFalse(ActivityUtils.checkPassword(context, "4321"));

        assertEquals("", ActivityUtils.getScreenSaveTime(context));
        assertFalse(ActivityUtils.shouldShowScreenSave(context));

        ActivityUtils.setScreenLockEnabled(context, true);
        String deadline = ActivityUtils.getScreenSaveTime(context);
        assertEquals(14, deadline.length());
        assertTrue(Double.parseDouble(deadline) > Double.parseDouble(DateUtil.getNowString(14)));
        assertTrue(ActivityUtils.shouldShowScreenSave(context));
        ActivityUtils.screenSaveShowing = true;
        assertFalse(ActivityUtils.shouldShowScreenSave(context));

        ActivityUtils.setScreenLockEnabled(context, false);
        assertEquals("", ActivityUtils.getScreenSaveTime(context));
        assertTrue(ActivityUtils.checkPassword(context, "1234"));
    }

    @Test
    public void clearSignsOutAndClosesTheScreens() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "par"));
        GlobalConfig.getInstance().setAccessToken("token");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalConfig.getInstance().addActivity(screen);

        ActivityUtils.clearSession(context);

        assertNull(AccountManager.getInstance().getUserProfile());
        assertEquals("", GlobalConfig.getInstance().getAccessToken());
        assertTrue(screen.isFinishing());
    }
}
