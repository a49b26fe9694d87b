package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.ScatterChart;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * The earlier health-record screens: a student's kinds of records, and one kind's records by
 * semester with the class/school chart of a measurement, the stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class OldHealthRecordTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        AccountManager.getInstance().setUser(new JSONObject(answer).getJSONObject("user"));
    }

    private SchoolServerStub.Request named(String apiName) {
        for (SchoolServerStub.Request r : server.requests()) if (apiName.equals(r.apiName)) return r;
        return null;
    }

    @Test
    public void aKindOfRecordOpensItsRecords() {
        StdRecordActivity record = Robolectric.buildActivity(StdRecordActivity.class, new Intent().putExtra("pid", "1130001")).setup().get();
        assertEquals("12號 王小明", ((TextView) record.findViewById(R.id.tv_name)).getText().toString());
        record.findViewById(R.id.sshis_sight).performClick();
        Intent opened = shadowOf(record).getNextStartedActivity();
        assertEquals(HealthRecordActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("sshis_sight", opened.getStringExtra("tabname"));
        assertEquals("1130001", opened.getStringExtra("pid"));
    }

    @Test
    public void heightAndWeightBySemesterAndTheClassChartOfOne() throws Exception {
        HealthRecordActivity wh = Robolectric.buildActivity(HealthRecordActivity.class,
                new Intent().putExtra("pid", "1130001").putExtra("tabname", "sshis_wh")).setup().get();
        SchoolServerRule.awaitMain(() -> withText(wh.getWindow().getDecorView(), "體重過重") != null);
        JSONObject sent = new JSONObject(named("sshis").body);
        assertEquals("sshis_wh", sent.getString("tabname"));
        assertEquals("1", sent.getString("sexid"));
        assertEquals("111", sent.getString("years"));
        assertNotNull(withText(wh.getWindow().getDecorView(), "3年級第1學期"));

        ((View) withText(wh.getWindow().getDecorView(), "身高 132.5cm\t體重 29.8kg\tBMI 17.0").getParent().getParent()).performClick();
        SchoolServerRule.awaitMain(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        JSONObject asked = new JSONObject(named("getYearData").body);
        assertEquals("3", asked.getString("gradeid"));
        assertEquals("1", asked.getString("sem"));
        AlertDialog chart = ShadowAlertDialog.getLatestAlertDialog();
        // The weight axis starts at the class's lightest (28.0 kg), then at the school's (26.4 kg).
        ScatterChart points = chart.findViewById(R.id.scatterChart);
        assertEquals(28f, points.getXAxis().getAxisMinimum(), 0);
        chart.findViewById(R.id.cardview_school).performClick();
        assertEquals(26f, points.getXAxis().getAxisMinimum(), 0);
    }

    @Test
    public void aCheckWithFindingsIsMarkedAndOpensItsDetails() throws Exception {
        HealthRecordActivity check = Robolectric.buildActivity(HealthRecordActivity.class,
                new Intent().putExtra("pid", "1130001").putExtra("tabname", "sshis_checks1")).setup().get();
        SchoolServerRule.awaitMain(() -> withText(check.getWindow().getDecorView(), "1年級") != null);
        assertEquals("sshis_checks", new JSONObject(named("sshis").body).getString("tabname"));
        View eye = withText(check.getWindow().getDecorView(), "斜視:內斜視");
        assertEquals(View.GONE, eye.getVisibility());
        ((View) eye.getParent().getParent()).performClick();
        assertEquals(View.VISIBLE, eye.getVisibility());
    }

    @Test
    public void anUnknownStudentIsTold() {
        HealthRecordActivity none = Robolectric.buildActivity(HealthRecordActivity.class,
                new Intent().putExtra("pid", "999").putExtra("tabname", "sshis_wh")).setup().get();
        assertEquals("找不到學生", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
