package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityMainActivityTest.list;
import static tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityMainActivityTest.text;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import network.SchoolServerRule;
import role.RoleChecker;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * The school side's pick-up screens, opened with the extras their callers pass: the classes'
 * counts, the students in one state (and changing a waiting one), a student's records and
 * contacts, one record.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolSecurityPickUpScreensTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static int tests;

    @Before
    public void signIn() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(++tests));
        SchoolSecurityMainActivityTest.signIn("sch");
        // the module's screen keeps the pick-up settings it read (all rights, as the stand-in's)
        RoleChecker.setSettings(new JSONObject().put("manage_right", "1").put("edit_right", "1"));
    }

    private static <T extends android.app.Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private SchoolServerStub.Request sent(String service) {
        return server.requests().stream().filter(r -> r.path.endsWith("/" + service)).reduce((a, b) -> b).get();
    }

    @Test
    public void classesStateShowsTheCountsAndArrivals() throws Exception {
        SchoolSecuritySchoolPickUpStatusActivity activity = open(SchoolSecuritySchoolPickUpStatusActivity.class,
                "classids", "K01,K02", "classnames", "幼幼班/小班");
        RecyclerView arrivals = list(activity, R.id.parentArriveRecyclerView);
        View root = activity.findViewById(android.R.id.content);

        assertEquals("5", text(root, R.id.totalStudentNumberText));
        assertEquals("3", text(root, R.id.pickedUpStudentNumberText)); // picked up 2 + leave 1
        assertEquals("2", text(root, R.id.unpickUpStudentNumberText));
        assertEquals(3, arrivals.getAdapter().getItemCount());
        View first = arrivals.getLayoutManager().findViewByPosition(0);
        assertEquals("幼幼班", text(first, R.id.classNameText));
        assertEquals("王小明媽媽", text(first, R.id.parentNameText));
        assertEquals("16:10到達", text(first, R.id.arriveTimeText)); // status 2: the pass time
        assertEquals("K01,K02", new JSONObject(sent("get_cls_pickup").body).getString("classids"));

        activity.findViewById(R.id.unpickUpStudentNumberBtn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchoolSecurityClassPickUpStatusListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("unpick_up", started.getStringExtra("mode"));
        assertEquals("K01,K02", started.getStringExtra("classids"));

        arrivals.getLayoutManager().findViewByPosition(1).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("林小美", new JSONObject(started.getStringExtra("recordData")).getString("std_name"));
    }

    @Test
    public void waitingStudentIsMarkedPickedUp() throws Exception {
        SchoolSecurityClassPickUpStatusListActivity activity = open(SchoolSecurityClassPickUpStatusListActivity.class,
                "mode", "unpick_up", "classids", "K01,K02", "classnames", "幼幼班/小班");
        RecyclerView students = list(activity, R.id.statusListRecyclerView);
        assertEquals(2, students.getAdapter().getItemCount());
        assertEquals("待接人數：2人", text(activity.findViewById(android.R.id.content), R.id.statusStatisticNumberText));
        View first = students.getLayoutManager().findViewByPosition(0);
        assertEquals("張小華", text(first, R.id.studentNameText));
        assertEquals("待接", text(first, R.id.pickUpTimeText));

        first.findViewById(R.id.editBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("請假", shadowOf(dialog).getItems()[0].toString());
        assertEquals("已接回", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        SchoolServerRule.awaitMain(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject set = new JSONObject(sent("set_pickup").body);
        assertEquals("1130005", set.getString("stdid"));
        assertEquals("4", set.getString("status"));
        SchoolServerRule.awaitMain(() -> server.requests().stream().filter(r -> r.path.endsWith("/get_cls_pickup")).count() == 2);
    }

    @Test
    public void pickedUpStudentsCountTheLeaveAndHideTheEditButton() throws Exception {
        SchoolSecurityClassPickUpStatusListActivity activity = open(SchoolSecurityClassPickUpStatusListActivity.class,
                "mode", "picked_up", "classids", "K01,K02", "classnames", "幼幼班/小班");
        RecyclerView students = list(activity, R.id.statusListRecyclerView);
        View root = activity.findViewById(android.R.id.content);
        assertEquals(3, students.getAdapter().getItemCount());
        assertEquals("已接人數：3人", text(root, R.id.statusStatisticNumberText));
        assertEquals("(1人請假)", text(root, R.id.leaveNumberText));
        View first = students.getLayoutManager().findViewByPosition(0);
        assertEquals("16:10媽媽已到達", text(first, R.id.pickUpTimeText));
        assertEquals(View.GONE, first.findViewById(R.id.editBtn).getVisibility());
        assertEquals("病假", text(students.getLayoutManager().findViewByPosition(2), R.id.pickUpTimeText));

        first.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchoolSecurityStudentPickUpRecordListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1130001, new JSONObject(started.getStringExtra("studentData")).getInt("id"));
    }

    @Test
    public void staffWithoutRightsCannotChangeAState() throws Exception {
        RoleChecker.setSettings(new JSONObject().put("manage_right", "0").put("edit_right", "0"));
        SchoolSecurityClassPickUpStatusListActivity activity = open(SchoolSecurityClassPickUpStatusListActivity.class,
                "mode", "total", "classids", "K01,K02", "classnames", "幼幼班/小班");
        RecyclerView students = list(activity, R.id.statusListRecyclerView);
        assertEquals(5, students.getAdapter().getItemCount());
        View waiting = students.getLayoutManager().findViewByPosition(3);
        assertEquals("待接", text(waiting, R.id.pickUpTimeText));
        assertEquals(View.GONE, waiting.findViewById(R.id.editBtn).getVisibility());
    }

    @Test
    public void studentRecordsShowWhoPickedUpAndTheContacts() throws Exception {
        String student = new JSONObject().put("id", 1130001).put("idno", "F123456781")
                .put("classname", "幼幼班").put("name", "王小明").toString();
        SchoolSecurityStudentPickUpRecordListActivity activity = open(SchoolSecurityStudentPickUpRecordListActivity.class,
                "studentData", student);
        RecyclerView records = list(activity, R.id.recordListRecyclerView);
        assertEquals("幼幼班 王小明", text(activity.findViewById(android.R.id.content), R.id.studentNameText));
        assertEquals(2, records.getAdapter().getItemCount());
        assertEquals("1130001", new JSONObject(sent("get_std_pickup").body).getString("stdid"));
        View first = records.getLayoutManager().findViewByPosition(0);
        assertEquals("王媽媽", text(first, R.id.recordNameText));
        assertEquals(View.GONE, first.findViewById(R.id.behalfTag).getVisibility());
        // picked up by someone the parent authorised
        assertEquals(View.VISIBLE, records.getLayoutManager().findViewByPosition(1).findViewById(R.id.behalfTag).getVisibility());

        activity.findViewById(R.id.informationBtn).performClick();
        SchoolServerRule.awaitMain(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        JSONObject asked = new JSONObject(sent("get_contact").body);
        assertEquals("F123456781", asked.getString("stdidno"));
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("幼幼班王小明 的聯絡人", text(dialog, R.id.titleText));
        RecyclerView parents = dialog.findViewById(R.id.parentListRecyclerView);
        parents.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        parents.layout(0, 0, 1080, 4000);
        assertEquals(2, parents.getAdapter().getItemCount());
        View father = parents.getLayoutManager().findViewByPosition(0);
        assertEquals("王大同-父親", text(father, R.id.parentNameText));
        assertEquals("0912345678", text(father, R.id.parentPhoneText)); // the mobile number before the home one
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.brothersAndSistersListRecyclerView).getVisibility());

        father.findViewById(R.id.phoneBtn).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0912345678", dial.getData().toString());
    }

    @Test
    public void recordDetailShowsTimeWhoAndPhoto() throws Exception {
        String record = new JSONObject().put("status", "2").put("stdid", 1130001).put("std_name", "王小明")
                .put("classname", "幼幼班").put("par_pos", "媽媽").put("pass_time", "20261216161000")
                .put("photo", "https://demo-es.ntpc.example/web-pickup/photo/p1.jpg").toString();
        SchoolSecurityPickUpRecordDetailActivity activity = open(SchoolSecurityPickUpRecordDetailActivity.class,
                "recordData", record);
        View root = activity.findViewById(android.R.id.content);
        assertEquals("幼幼班 王小明", text(root, R.id.studentNameText));
        assertTrue(text(root, R.id.contentText).startsWith("接送紀錄 115/12/16("));
        assertTrue(text(root, R.id.contentText).endsWith("16:10媽媽接送"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentPic).getVisibility());
    }
}
