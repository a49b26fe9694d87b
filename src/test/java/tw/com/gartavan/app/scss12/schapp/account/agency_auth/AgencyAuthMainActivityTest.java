package tw.com.gartavan.app.scss12.schapp.account.agency_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.account.AgencyService;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class AgencyAuthMainActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void anAgentSignsInForTheAccountForThirtyMinutes() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8)).getJSONObject("user"));
        Activity activity = Robolectric.buildActivity(AgencyAuthMainActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.accountEdit)).setText("P0001");
        activity.findViewById(R.id.startBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SchoolServerRule.awaitMain(activity::isFinishing);

        SchoolServerStub.Request sent = server.requests().get(server.requests().size() - 1);
        assertEquals("P0001", new JSONObject(sent.body).getString("account"));
        assertEquals("demo-token-sch", sent.token);
        assertEquals("王大明", AccountManager.getInstance().getUserProfile().getName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("is_agency", false));
        assertEquals(12, prefs.getString("agency_time", "").length());
        assertEquals(AgencyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
