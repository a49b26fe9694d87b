package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/** The points screens, opened the way the homepage and the module's drawer open them, the stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class IpointScreensTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("idno", "A123456789")
                .put("name", "陳老師").put("schno", "014601").put("schname", "新北市示範國小").put("access_token", "token-ipoint")
                .put("target_url", "https://demo-es.ntpc.example/").put("clsno", "305")
                .put("classes", new JSONArray()
                        .put(new JSONObject().put("clsno", "305").put("clsname", "三年五班").put("grade", "3"))
                        .put(new JSONObject().put("clsno", "306").put("clsname", "三年六班").put("grade", "3")))
                .put("students", new JSONArray()
                        .put(new JSONObject().put("stdid", "11").put("idno", "F223456781").put("name", "王小明")
                                .put("year", "3").put("clsno", "05").put("seatno", "12").put("stdno", "113001"))
                        .put(new JSONObject().put("stdid", "12").put("idno", "F223456782").put("name", "林小美")
                                .put("year", "3").put("clsno", "05").put("seatno", "13").put("stdno", "113002"))));
        RoleHelper.setActivityData(new JSONObject());
    }

    /** The activity the stand-in lists at this place (0: the administrator's, 1: a view-only teacher's). */
    private static JSONObject activity(int index) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(
                "stubs/server/data/web-ipoint/service/oauth_data/ipoint/select/getActivityList.json")), StandardCharsets.UTF_8);
        return new JSONObject(text).getJSONArray("result").getJSONObject(index);
    }

    private SchoolServerStub.Request awaitRequest(String name) throws InterruptedException {
        SchoolServerRule.awaitMain(() -> server.requests().stream().anyMatch(r -> name.equals(r.apiName) || r.path.endsWith(name)));
        return server.requests().stream().filter(r -> name.equals(r.apiName) || r.path.endsWith(name)).reduce((a, b) -> b).get();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String shown(Activity activity) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder out = new StringBuilder();
        texts(root, out);
        return out.toString();
    }

    /** Lets the answers arrive until the screen shows this text; then its texts. */
    private static String awaitShown(Activity activity, String text) throws InterruptedException {
        try {
            SchoolServerRule.awaitMain(() -> shown(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(shown(activity), e);
        }
        return shown(activity);
    }

    /** Clicks the list's row that shows this text. */
    private static void clickRow(Activity activity, String text) {
        shown(activity);
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder out = new StringBuilder();
            texts(list.getChildAt(i), out);
            if (out.toString().contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void fromTheHomepageTheFirstActivityIsTakenAndItsPrizesShown() throws Exception {
        IpointAwdActivity first = Robolectric.buildActivity(IpointAwdActivity.class, new Intent()).setup().get();
        awaitRequest("getActivityList");
        SchoolServerRule.awaitMain(first::isFinishing);
        Intent again = shadowOf(first).getNextStartedActivity();
        assertEquals(IpointAwdActivity.class.getName(), again.getComponent().getClassName());

        IpointAwdActivity activity = Robolectric.buildActivity(IpointAwdActivity.class, again).setup().get();
        JSONObject sent = new JSONObject(awaitRequest("getPrizeList").body);
        assertEquals("ACT001", sent.getString("activity_uuid"));
        assertEquals("1", sent.getString("get_all"));
        awaitRequest("getExchRecordList");
        awaitShown(activity, "2筆兌換申請待審核");
        String text = awaitShown(activity, "圖書禮券100元");
        assertTrue(text, text.contains("兌換管理"));
        assertTrue(text, text.contains("學位成就") && text.contains("獎品兌換") && text.contains("協助兌換"));
        assertTrue(text, text.contains("自動鉛筆") && text.contains("圖書禮券100元"));
        assertTrue(text, text.contains("2筆兌換申請待審核"));
    }

    @Test
    public void aReasonIsPickedAndItsPointsGivenToTheChosenStudents() throws Exception {
        RoleHelper.setActivityData(activity(0));
        IpointReasonActivity reasons = Robolectric.buildActivity(IpointReasonActivity.class,
                new Intent().putExtra("function", "give")).setup().get();
        awaitRequest("getReasonList");
        String text = awaitShown(reasons, "主動幫助同學");
        assertTrue(text, text.contains("我要給點") && text.contains("給點歷程"));
        assertTrue(text, text.contains("[品德] 主動幫助同學  2點"));
        clickRow(reasons, "主動幫助同學");
        Intent give = shadowOf(reasons).getNextStartedActivity();
        assertEquals(IpointGiveActivity.class.getName(), give.getComponent().getClassName());

        IpointGiveActivity activity = Robolectric.buildActivity(IpointGiveActivity.class, give).setup().get();
        text = shown(activity);
        assertTrue(text, text.contains("品德 / 主動幫助同學"));
        activity.findViewById(R.id.cardview_choose_std).performClick();
        Intent choose = shadowOf(activity).getNextStartedActivity();
        assertEquals(IpointGiveChooseStdActivity.class.getName(), choose.getComponent().getClassName());
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK,
                new Intent().putExtra("stdIdnoArray", new String[]{"F223456781", "F223456782"}));
        assertTrue(shown(activity).contains("王小明"));

        activity.findViewById(R.id.linear_send).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("總計將核發出4點"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject sent = new JSONObject(awaitRequest("manualGivePoint").body);
        assertEquals("ACT001", sent.getString("activity_uuid"));
        assertEquals("RS01", sent.getString("reason_uuid"));
        assertEquals(2, sent.getInt("point"));
        assertEquals(2, sent.getJSONArray("permit_list").length());
        assertEquals("F223456781", sent.getJSONArray("permit_list").getJSONObject(0).getString("permit_idno"));
    }

    /** The give screen for the reason 作業全對 (1 point) of the first activity. */
    private static IpointGiveActivity giveForHomework() throws Exception {
        RoleHelper.setActivityData(activity(0));
        JSONObject reason = new JSONObject().put("uuid", "RS02").put("type_id", "T02").put("reason", "作業全對").put("point", "1");
        IpointGiveActivity activity = Robolectric.buildActivity(IpointGiveActivity.class,
                new Intent().putExtra("reason", reason.toString())).setup().get();
        return activity;
    }

    /** Chooses 圖片庫 in the shown source dialog and answers the photo picker with this file. */
    private static void pickFromLibrary(Activity activity, java.io.File picked) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
    }

    @Test
    public void aPickedPhotoIsUploadedAndItsAnsweredPathGoesWithThePoints() throws Exception {
        IpointGiveActivity activity = giveForHomework();
        activity.findViewById(R.id.cardview_choose_std).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("stdIdnoArray", new String[]{"F223456781"}));
        java.io.File picked = new java.io.File(activity.getCacheDir(), "helping.png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        activity.findViewById(R.id.cardview_takepic).performClick();
        pickFromLibrary(activity, picked);

        activity.findViewById(R.id.linear_send).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject sent = new JSONObject(awaitRequest("manualGivePoint").body);
        assertEquals("helping.png (3 bytes)", new JSONObject(awaitRequest("appparser/save").body).getString("file"));
        assertEquals("/central/webapi/upload/upload/helping.png", sent.getString("picture"));
    }

    @Test
    public void givingWithoutStudentsIsRefused() throws Exception {
        IpointGiveActivity activity = giveForHomework();
        shown(activity);
        activity.findViewById(R.id.linear_send).performClick();
        assertEquals("請選擇學生", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shown(activity);
        assertTrue(server.requests().stream().noneMatch(r -> "manualGivePoint".equals(r.apiName)));
    }

    @Test
    public void aViewOnlyTeacherSeesOnlyTheGivingRecords() throws Exception {
        RoleHelper.setActivityData(activity(1));
        IpointReasonActivity activity = Robolectric.buildActivity(IpointReasonActivity.class,
                new Intent().putExtra("function", "give_record").putExtra("data", activity(1).toString())).setup().get();
        JSONObject sent = new JSONObject(awaitRequest("getGiveRecordList").body);
        assertEquals("ACT002", sent.getString("activity_uuid"));
        assertEquals("A123456789", sent.getString("permit_idno"));
        String text = awaitShown(activity, "王小明");
        // the title only: no giving tab
        assertEquals(text, 1, text.split("我要給點", -1).length - 1);
        assertTrue(text, text.contains("2026/12/09 王小明 讀完一本書  1點"));
    }

    @Test
    public void aPassedApplicationLoadsTheParentsApplicationsAgain() throws Exception {
        RoleHelper.setActivityData(activity(1));
        JSONObject apply = new JSONObject().put("uuid", "PA01").put("give_name", "王大明").put("permit_name", "在家閱讀")
                .put("permit_idno", "F223456781").put("reason_type_id", "R01").put("point", 3).put("date", "202612150930");
        IpointParApplyActivity activity = Robolectric.buildActivity(IpointParApplyActivity.class, new Intent()
                .putExtra("data", activity(1).toString()).putExtra("applyList", new JSONArray().put(apply).toString())).setup().get();
        shown(activity);
        activity.findViewById(R.id.btn_yes).performClick();
        assertEquals("ACT002", new JSONObject(awaitRequest("getParGive").body).getString("activity_uuid"));
        assertTrue(awaitShown(activity, "由 家長 林媽媽 申請給點").contains("由 家長 王大明 申請給點"));
    }

    @Test
    public void theAdministratorSeesTheSchoolRanking() throws Exception {
        RoleHelper.setActivityData(activity(0));
        IpointRankActivity activity = Robolectric.buildActivity(IpointRankActivity.class,
                new Intent().putExtra("data", activity(0).toString())).setup().get();
        JSONObject sent = new JSONObject(awaitRequest("getRankList").body);
        assertEquals("school", sent.getString("show_type"));
        String text = awaitShown(activity, "林小美");
        assertTrue(text, text.contains("查看排名") && text.contains("全校排名") && text.contains("年級排名") && text.contains("班級排名"));
        assertTrue(text, text.contains("2. 三年五班 林小美  1,280點"));
    }

    /** Types the announcement 兌換日公告 with this text, start and end (as the pickers write them). */
    private static void fillAnnouncement(Activity activity, String memo, String start, String end) {
        ((TextView) activity.findViewById(R.id.edit_name)).setText("兌換日公告");
        ((TextView) activity.findViewById(R.id.edit_memo)).setText(memo);
        ((TextView) activity.findViewById(R.id.tv_sdate)).setText(start);
        ((TextView) activity.findViewById(R.id.tv_edate)).setText(end);
    }

    @Test
    public void anAnnouncementIsCheckedAndSentWithWesternDates() throws Exception {
        RoleHelper.setActivityData(activity(0));
        IpointAnnNewActivity activity = Robolectric.buildActivity(IpointAnnNewActivity.class, new Intent()).setup().get();
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("請輸入公告標題", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        fillAnnouncement(activity, "12/20 中午兌換", "115/12/18 08:00", "115/12/20 18:00");
        activity.findViewById(R.id.btn_confirm).performClick();
        JSONObject sent = new JSONObject(awaitRequest("announce/update").body);
        assertEquals("ACT001", sent.getString("activity_uuid"));
        assertEquals("202612180800", sent.getString("sdate"));
        assertEquals("202612201800", sent.getString("edate"));
        SchoolServerRule.awaitMain(activity::isFinishing);
        assertEquals("新增公告成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAnnouncementSendsThePathItsPickedPictureWasAnswered() throws Exception {
        RoleHelper.setActivityData(activity(0));
        IpointAnnNewActivity activity = Robolectric.buildActivity(IpointAnnNewActivity.class, new Intent()).setup().get();
        fillAnnouncement(activity, "12/20 中午兌換", "115/12/18 08:00", "115/12/20 18:00");
        java.io.File picked = new java.io.File(activity.getCacheDir(), "poster.png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3, 4});
        activity.findViewById(R.id.btn_pic_select).performClick();
        pickFromLibrary(activity, picked);

        activity.findViewById(R.id.btn_confirm).performClick();
        JSONObject sent = new JSONObject(awaitRequest("announce/update").body);
        assertEquals("poster.png (4 bytes)", new JSONObject(awaitRequest("appparser/save").body).getString("file"));
        assertEquals("/central/webapi/upload/upload/poster.png", sent.getString("picture"));
        SchoolServerRule.awaitMain(activity::isFinishing);
        assertEquals("新增公告成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAnnouncementThatEndsBeforeItStartsIsRefused() throws Exception {
        RoleHelper.setActivityData(activity(0));
        IpointAnnNewActivity activity = Robolectric.buildActivity(IpointAnnNewActivity.class, new Intent()).setup().get();
        fillAnnouncement(activity, "內容", "115/12/20 18:00", "115/12/20 18:00");
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("起始時間不可\"超過\"或\"等於\"結束時間", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theActivitySettingsAreSavedUnderTheActivity() throws Exception {
        RoleHelper.setActivityData(activity(0));
        IpointCreateActivity activity = Robolectric.buildActivity(IpointCreateActivity.class,
                new Intent().putExtra("function", "setting")).setup().get();
        String text = shown(activity);
        assertTrue(text, text.contains("活動設定") && text.contains("儲存"));
        ((TextView) activity.findViewById(R.id.edit_activity_name)).setText("");
        activity.saveActivity();
        assertEquals("請輸入活動名稱", ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.edit_activity_name)).setText("113學年度好寶寶集點（下學期）");
        activity.saveActivity();
        JSONObject sent = new JSONObject(awaitRequest("saveActivity").body);
        assertEquals("ACT001", sent.getString("activity_uuid"));
        assertEquals("113學年度好寶寶集點（下學期）", sent.getString("activity_name"));
        SchoolServerRule.awaitMain(activity::isFinishing);
    }

    /** Ticks the shown box with this text. */
    private static void tick(Activity activity, String text) {
        shown(activity);
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(activity.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof android.widget.CheckBox && v.isShown() && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                return;
            }
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no box " + text + ": " + shown(activity));
    }

    @Test
    public void aNewActivitySendsTheChosenGradeAndPrize() throws Exception {
        AccountManager.getInstance().getUserProfile().getJson().put("schoolyearno", "1,2,3");
        IpointCreateActivity activity = Robolectric.buildActivity(IpointCreateActivity.class,
                new Intent().putExtra("function", "create")).setup().get();
        tick(activity, "2年級");
        activity.onTabSelected(3);
        tick(activity, "獎品兌換");
        ((TextView) activity.findViewById(R.id.edit_activity_name)).setText("閱讀集點");
        activity.saveActivity();
        JSONObject sent = new JSONObject(awaitRequest("saveActivity").body);
        assertEquals("2", sent.getString("grades"));
        assertEquals("1", sent.getString("awd_prize"));
        assertEquals("0", sent.getString("awd_degree"));
    }

    @Test
    public void aStaffMemberExchangesForAStudentOfTheChosenClass() throws Exception {
        RoleHelper.setActivityData(activity(0));
        IpointClsTeaChooseActivity students = Robolectric.buildActivity(IpointClsTeaChooseActivity.class,
                new Intent().putExtra("data", activity(0).toString()).putExtra("classid", "305")).setup().get();
        String text = shown(students);
        assertTrue(text, text.contains("學生兌換"));
        assertTrue(text, text.contains("三年五班 12號 王小明") && text.contains("林小美"));
        RecyclerView list = find(students.getWindow().getDecorView(), RecyclerView.class);
        list.getChildAt(0).findViewById(R.id.img_icon).performClick();
        Intent forStudent = shadowOf(students).getNextStartedActivity();
        assertEquals(IpointAwdActivity.class.getName(), forStudent.getComponent().getClassName());
        assertEquals("F223456781", forStudent.getStringExtra("permit_idno"));

        IpointAwdActivity activity = Robolectric.buildActivity(IpointAwdActivity.class, forStudent).setup().get();
        JSONObject sent = new JSONObject(awaitRequest("getRecord").body);
        assertEquals("F223456781", sent.getString("permit_idno"));
        awaitRequest("getPrizeList");
        awaitShown(activity, "自動鉛筆");
        text = awaitShown(activity, "50點");
        assertTrue(text, text.contains("王小明") && text.contains("50點"));
        assertTrue(text, text.contains("自動鉛筆") && text.contains("查看學生兌換紀錄"));
        assertFalse(text, text.contains("協助兌換"));
    }
}
