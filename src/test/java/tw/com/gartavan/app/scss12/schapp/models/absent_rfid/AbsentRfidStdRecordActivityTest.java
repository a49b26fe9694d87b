package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.awaitRequest;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.joined;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.settle;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import network.SchoolServerRule;
import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentTestUsers;

/** A month of card sign-ins: a student's own, a parent's child's, a student a teacher picked. */
@RunWith(RobolectricTestRunner.class)
public class AbsentRfidStdRecordActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static String thisMonth() {
        return new SimpleDateFormat("yyyyMM", Locale.TAIWAN).format(new Date());
    }

    @Test
    public void aStudentSeesTheirMonth() throws Exception {
        AbsentTestUsers.signInStudent();
        AbsentRfidStdRecordActivity activity = Robolectric.buildActivity(AbsentRfidStdRecordActivity.class, new Intent()).setup().get();
        JSONObject body = new JSONObject(awaitRequest(server, "", "rfid_attend_student").body);
        assertEquals(thisMonth(), body.getString("month"));
        assertEquals("30512", body.getString("search"));
        settle();
        String shown = joined(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("三年五班 王小明"));
        assertTrue(shown, shown.contains("遲到"));
        assertTrue(shown, shown.contains("早退"));
        assertTrue(shown, shown.contains("未刷卡"));
    }

    @Test
    public void aParentsChildIsLookedUpFirst() throws Exception {
        AbsentTestUsers.signInParent();
        Robolectric.buildActivity(AbsentRfidStdRecordActivity.class, new Intent()).setup().get();
        awaitRequest(server, "", "getParrel");
        JSONObject body = new JSONObject(awaitRequest(server, "", "rfid_attend_student").body);
        assertEquals("30512", body.getString("search"));
    }

    @Test
    public void aTeachersPickedStudentAndMonth() throws Exception {
        AbsentTestUsers.signInTeacher();
        JSONObject picked = new JSONObject().put("classname", "三年五班").put("name", "林小美").put("date", "20261103")
                .put("year", "3").put("classno", "05").put("no", "13");
        AbsentRfidStdRecordActivity activity = Robolectric.buildActivity(AbsentRfidStdRecordActivity.class,
                new Intent().putExtra("data", picked.toString())).setup().get();
        JSONObject body = new JSONObject(awaitRequest(server, "", "rfid_attend_student").body);
        assertEquals("202611", body.getString("month"));
        assertEquals("30513", body.getString("search"));
        View root = activity.getWindow().getDecorView();
        assertTrue(joined(root).contains("2026-11"));
        assertTrue(joined(root).contains("三年五班 林小美"));
    }
}
