package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowAlertDialog;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * The health record (module web-health) as the homepage or the class list opens it (extra "pid"),
 * and the record screens its rows open (HealthRecordInfoActivity, extras "pid", "type", "scroll"),
 * with the stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthRecordActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private JSONObject user;

    @Before
    public void signIn() throws Exception {
        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        user = new JSONObject(answer).getJSONObject("user");
        AccountManager.getInstance().setUser(user);
    }

    private SchoolServerStub.Request named(String apiName) {
        for (SchoolServerStub.Request r : server.requests()) if (apiName.equals(r.apiName) || r.path.endsWith("/" + apiName)) return r;
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private HealthRecordActivity openRecord() throws Exception {
        HealthRecordActivity record = Robolectric.buildActivity(HealthRecordActivity.class, new Intent().putExtra("pid", "1130001")).setup().get();
        SchoolServerRule.awaitMain(() -> record.findViewById(R.id.linear_physical).getVisibility() == View.VISIBLE
                && record.findViewById(R.id.linear_bodycheck).getVisibility() == View.VISIBLE
                && record.findViewById(R.id.linear_check).getVisibility() == View.VISIBLE
                && "1".equals(text(record, R.id.tv_stdhealth_today_data)));
        return record;
    }

    @Test
    public void showsTheStudentsCareMeasuresFitnessAndCheck() throws Exception {
        HealthRecordActivity record = openRecord();
        assertEquals("三年五班 12號 男生", text(record, R.id.tv_class));
        assertEquals("2", text(record, R.id.tv_stdhealth_sesem_data));
        assertEquals("三年級 上學期", text(record, R.id.tv_seyear_wh));
        assertEquals("高於平均", text(record, R.id.tv_height_status));
        assertEquals("評估：體重適中", text(record, R.id.tv_evaluate));
        assertEquals("1項異常", text(record, R.id.tv_eye_status));
        assertEquals("綜合評估：有異狀    須就診科別：眼科", text(record, R.id.tv_sshis_status));

        JSONObject wh = new JSONObject(named("getWHAndSight").body);
        assertEquals(111, wh.getInt("years"));
        assertEquals("1", wh.getString("sexid"));
        assertEquals("1", new JSONObject(named("getSshis").body).getString("yno2s"));
        assertEquals("1130001", new JSONObject(named("getHealthAcc").body).getString("pid"));
    }

    @Test
    public void eachRowOpensItsRecordsAndACheckRowScrollsToItsSection() throws Exception {
        HealthRecordActivity record = openRecord();
        record.findViewById(R.id.linear_check).performClick();
        Intent measures = shadowOf(record).getNextStartedActivity();
        assertEquals(HealthRecordInfoActivity.class.getName(), measures.getComponent().getClassName());
        assertEquals("wh", measures.getStringExtra("type"));
        assertEquals("1130001", measures.getStringExtra("pid"));

        record.findViewById(R.id.linear_ur).performClick();
        Intent lab = shadowOf(record).getNextStartedActivity();
        assertEquals("sshis", lab.getStringExtra("type"));
        assertEquals("lab", lab.getStringExtra("scroll"));
    }

    @Test
    public void withoutTheHealthCareModuleItsRowStaysHidden() throws Exception {
        user.put("modules", new JSONArray().put(new JSONObject().put("prog_name_en", "web-health").put("status", "1")));
        AccountManager.getInstance().setUser(user);
        HealthRecordActivity record = Robolectric.buildActivity(HealthRecordActivity.class, new Intent().putExtra("pid", "1130001")).setup().get();
        SchoolServerRule.awaitMain(() -> record.findViewById(R.id.linear_check).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, record.findViewById(R.id.linear_stdhealth).getVisibility());
        assertNull(named("getHealthAcc"));
    }

    @Test
    public void aParentsHealthRowOpensTheChildsRecord() throws Exception {
        AccountManager.getInstance().setUser(user.put("usertype", "par").put("stdid", "1130001"));
        HealthRecordActivity record = Robolectric.buildActivity(HealthRecordActivity.class,
                StdListActivityTest.openedFromHomepage("par", "健康紀錄")).setup().get();
        SchoolServerRule.awaitMain(() -> "三年五班 12號 男生".equals(text(record, R.id.tv_class)));
    }

    @Test
    public void anUnknownStudentIsToldAndNothingIsAsked() {
        Robolectric.buildActivity(HealthRecordActivity.class, new Intent().putExtra("pid", "999")).setup();
        assertEquals("找不到學生", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(named("getWHAndSight"));
    }

    @Test
    public void theMeasuresScreenListsTheSemestersAndItsSightTab() throws Exception {
        user.getJSONArray("students").getJSONObject(0).put("pic", "central/014601/photoes/std/1130001.jpg");
        AccountManager.getInstance().setUser(user);
        HealthRecordActivity record = openRecord();
        record.findViewById(R.id.linear_check).performClick();
        HealthRecordInfoActivity info = Robolectric.buildActivity(HealthRecordInfoActivity.class, shadowOf(record).getNextStartedActivity()).setup().get();
        SchoolServerRule.awaitMain(() -> withText(info.getWindow().getDecorView(), "三上") != null);
        assertEquals("健康量測", text(info, R.id.tv_type));
        assertNotNull(withText(info.getWindow().getDecorView(), "4.5cm▴"));
        SchoolServerRule.awaitMain(() -> server.requests().stream().anyMatch(r -> r.path.equals("central/014601/photoes/std/1130001.jpg")));
        ((View) withText(info.getWindow().getDecorView(), "視力檢查").getParent()).performClick();
        SchoolServerRule.awaitMain(() -> withText(info.getWindow().getDecorView(), "0.8") != null);
    }

    @Test
    public void theCheckScreenShowsTheGradesFindings() throws Exception {
        HealthRecordActivity record = openRecord();
        record.findViewById(R.id.linear_eye).performClick();
        HealthRecordInfoActivity info = Robolectric.buildActivity(HealthRecordInfoActivity.class, shadowOf(record).getNextStartedActivity()).setup().get();
        SchoolServerRule.awaitMain(() -> withText(info.getWindow().getDecorView(), "內斜視") != null);
        assertEquals("身體診察", text(info, R.id.tv_type));
        assertEquals("1項異常", text(info, R.id.tv_eye_status));
        assertEquals(View.GONE, info.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void aParentOpeningHealthCareMarksItsVisitsRead() throws Exception {
        user.put("usertype", "par");
        AccountManager.getInstance().setUser(user);
        HealthRecordActivity record = openRecord();
        record.findViewById(R.id.linear_stdhealth).performClick();
        HealthRecordInfoActivity info = Robolectric.buildActivity(HealthRecordInfoActivity.class, shadowOf(record).getNextStartedActivity()).setup().get();
        SchoolServerRule.awaitMain(() -> named("health_acc/update") != null);
        JSONObject read = new JSONObject(named("health_acc/update").body);
        assertEquals("read", read.getString("method"));
        assertEquals("parent_read", read.getString("type"));
        assertEquals(61, read.getInt("id"));
        SchoolServerRule.awaitMain(() -> withText(info.getWindow().getDecorView(), "三上") != null);
    }

    static View withText(View view, String text) {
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
