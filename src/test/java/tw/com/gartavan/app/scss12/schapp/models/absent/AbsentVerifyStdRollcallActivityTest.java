package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.awaitRequest;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.joined;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.settle;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** The cadres' lesson roll calls to pass, as the roll call screen's notice opens it. */
@RunWith(RobolectricTestRunner.class)
public class AbsentVerifyStdRollcallActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AbsentTestUsers.signInTeacher();
    }

    @Test
    public void passingACadresRollCallSendsTheLessonAndReloads() throws Exception {
        AbsentVerifyStdRollcallActivity activity = Robolectric.buildActivity(AbsentVerifyStdRollcallActivity.class, new Intent()).setup().get();
        awaitRequest(server, "oauth_data/cadre_rollcall/select", "getSignRollCallDatas");
        settle();
        View root = activity.getWindow().getDecorView();
        String shown = joined(root);
        assertTrue(shown, shown.contains("課堂點名核可"));
        assertTrue(shown, shown.contains("缺曠 1人"));
        assertTrue(shown, shown.contains("(張小華 12/16 11:25完成點名)") || shown.contains("張小華"));
        AbsentScreens.tap(root, "核可");
        JSONObject body = new JSONObject(awaitRequest(server, "oauth_data/stabsentlsn/update", null).body);
        assertEquals("2", body.getString("year"));
        assertEquals("201", body.getString("classid"));
        assertEquals(4, body.getInt("absorder"));
        assertEquals("20261216", body.getString("date"));
        AbsentScreens.await(() -> server.requests().stream()
                .filter(r -> r.path.endsWith("cadre_rollcall/select")).count() == 2);
    }
}
