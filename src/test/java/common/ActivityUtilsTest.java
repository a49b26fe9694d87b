package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.AccountManager;
import app.core.GlobalConfig;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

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
