package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/** The animated height-and-weight screen (extra "pid"): its records, and the way to the full record. */
@RunWith(RobolectricTestRunner.class)
public class HealthPlayActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private JSONObject user;

    @Before
    public void signIn() throws Exception {
        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        user = new JSONObject(answer).getJSONObject("user");
        AccountManager.getInstance().setUser(user);
    }

    @Test
    public void loadsTheStudentsMeasuresAndOpensTheFullRecord() throws Exception {
        HealthPlayActivity play = Robolectric.buildActivity(HealthPlayActivity.class, new Intent().putExtra("pid", "1130001")).setup().get();
        SchoolServerRule.awaitMain(() -> server.requests().stream().anyMatch(r -> "getWHAndSight".equals(r.apiName)));
        SchoolServerStub.Request asked = server.requests().stream().filter(r -> "getWHAndSight".equals(r.apiName)).findFirst().get();
        assertEquals("web-health/service/oauth_data/sshis_app/select", asked.path);
        assertEquals(111, new JSONObject(asked.body).getInt("years"));
        assertEquals("王小明", ((TextView) play.findViewById(R.id.tv_name)).getText().toString());

        play.findViewById(R.id.linear_nextpage).performClick();
        Intent next = shadowOf(play).getNextStartedActivity();
        assertEquals(HealthRecordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1130001", next.getStringExtra("pid"));
    }

    @Test
    public void aSchoolWithoutItGoesStraightToTheHealthRecord() throws Exception {
        AccountManager.getInstance().setUser(user.put("modules", new JSONArray()));
        HealthPlayActivity play = Robolectric.buildActivity(HealthPlayActivity.class, new Intent().putExtra("pid", "1130001")).setup().get();
        Intent next = shadowOf(play).getNextStartedActivity();
        assertEquals(HealthRecordActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(play.isFinishing());
    }
}
