package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.sent;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.signInDemo;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import account.AccountManager;
import app.core.GlobalConfig;
import network.SchoolServerRule;
import tw.com.gartavan.app.scss12.schapp.MainActivity;

/** The agency session's end: AgencyService sees the 30 minutes pass, SmsPopupActivity signs out. */
@RunWith(RobolectricTestRunner.class)
public class AgencySignOutTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static void startAgency(long minutesAgo) {
        String time = new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date(System.currentTimeMillis() - minutesAgo * 60_000));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is_agency", true).putString("agency_time", time).apply();
    }

    @Test
    public void afterThirtyMinutesTheServiceOpensTheSignOut() {
        startAgency(31);
        Robolectric.buildService(AgencyService.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SmsPopupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withinThirtyMinutesTheSessionGoesOn() {
        startAgency(10);
        Robolectric.buildService(AgencyService.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theSignOutDisablesTheTokenForgetsTheAccountAndRestartsTheApp() throws Exception {
        signInDemo();
        startAgency(31);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SmsPopupActivity.class).setup();

        assertEquals("demo-token-sch", sent(server, "disableAccessToken").getString("access_token"));
        assertEquals("A123456789", sent(server, "scss-server/service/scss/webapi/userdevice/delete").getString("idno"));
        SchoolServerRule.awaitMain(() -> AccountManager.getInstance().getUserProfile() == null);
        assertEquals("", GlobalConfig.getInstance().getAccessToken());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_agency", true));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSignOutEndsEvenWhenTheServerCannotBeReached() throws Exception {
        signInDemo();
        startAgency(31);
        server.stop();
        Robolectric.buildActivity(SmsPopupActivity.class).setup();

        SchoolServerRule.awaitMain(() -> AccountManager.getInstance().getUserProfile() == null);
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
