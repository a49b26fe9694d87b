package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.awaitRequest;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.joined;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.settle;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.tap;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;

/** The roll call and leave screen as the homepage opens it for a class teacher of 305. */
@RunWith(RobolectricTestRunner.class)
public class AbsentMainActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private AbsentMainActivity activity;

    @Before
    public void signIn() throws Exception {
        AbsentTestUsers.signInTeacher("absent_stop_lsn");
        // The clock starts again in each test: the last test's click must not count as a rapid one.
        app.core.GlobalConfig.getInstance().isRapidClick();
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private View dialogRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is up", dialog);
        return dialog.getWindow().getDecorView();
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(AbsentMainActivity.class,
                new Intent().putExtra("isFromMsg", false)).setup().get();
        awaitRequest(server, "oauth_data/rfidattendgroup/select", null);
        settle();
    }

    /** Opens the leave page (the "請假" tag), which shows the slips waiting for approval. */
    private void openLeavePage() throws Exception {
        tap(root(), "請假");
        awaitRequest(server, "oauth_data/stdleave/select", "unapproved");
        settle();
    }

    /** A finger's tap on the middle of the laid-out button that holds this text. */
    private static void touch(View root, String text) {
        View button = AbsentScreens.withText(root, text);
        while (!button.isClickable()) button = (View) button.getParent();
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void laterClick() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    @Test
    public void opensWithTheDaysRollCall() throws Exception {
        open();
        SchoolServerStub.Request options = awaitRequest(server, "oauth_data/selectoption/select", null);
        assertEquals(new JSONObject("{\"basyear\":\"1\",\"config\":\"1\",\"seyear\":\"113\",\"sesem\":\"1\"}").toString(),
                new JSONObject(options.body).toString());
        String shown = joined(root());
        assertTrue(shown, shown.contains("今日有 2 名學生缺曠"));
        assertTrue(shown, shown.contains("您有 2 筆 課堂點名待核可"));
        assertTrue(shown, shown.contains("到校刷卡25人"));
        assertTrue(shown, shown.contains("暫停實體課問卷調查(填寫完成)"));
        assertTrue(new JSONObject(awaitRequest(server, "oauth_data/nabsdate/select", null).body).optString("clsno").equals("305"));
    }

    @Test
    public void approvingASlipSendsItsIdAndShowsTheAnswer() throws Exception {
        open();
        openLeavePage();
        assertTrue(joined(root()), joined(root()).contains("三年五班 12號 王小明"));
        tap(root(), "核准");
        assertTrue(joined(dialogRoot()).contains("確定要核准 王小明 的假單？"));
        laterClick();
        touch(dialogRoot(), "確定");
        SchoolServerStub.Request update = awaitRequest(server, "oauth_data/stdleave/update", "auditleave");
        JSONObject body = new JSONObject(update.body);
        assertEquals(101, body.getInt("id"));
        assertTrue("an approval carries no result", !body.has("result"));
        AbsentScreens.await(() -> joined(dialogRoot()).contains("核准成功"));
    }

    @Test
    public void returningASlipSendsTheMemo() throws Exception {
        open();
        openLeavePage();
        tap(root(), "退回");
        ((EditText) dialogRoot().findViewById(tw.com.ischool.ntpc.R.id.memoEdit)).setText("請補附證明");
        assertTrue(joined(dialogRoot()).contains("5/200"));
        laterClick();
        tap(dialogRoot(), "確定");
        JSONObject body = new JSONObject(awaitRequest(server, "oauth_data/stdleave/update", "sign_memo").body);
        assertEquals("2", body.getString("result"));
        assertEquals("請補附證明", body.getString("sign_memo"));
        AbsentScreens.await(() -> joined(dialogRoot()).contains("退回成功"));
    }

    @Test
    public void batchApprovalWithoutAChosenSlipOnlyAsksForOne() throws Exception {
        open();
        openLeavePage();
        tap(root(), "批次核准");
        assertTrue(joined(dialogRoot()).contains("請先選擇假單"));
        assertEquals(null, AbsentScreens.request(server, "oauth_data/stdleave/update"));
    }

    @Test
    public void batchApprovalSendsEveryChosenSlip() throws Exception {
        open();
        openLeavePage();
        tap(root(), "全選");
        assertTrue(joined(root()).contains("已選擇 2筆假單"));
        tap(root(), "批次核准");
        assertTrue(joined(dialogRoot()).contains("確定要批次核准 2筆假單？"));
        laterClick();
        tap(dialogRoot(), "確定");
        awaitRequest(server, "oauth_data/stdleave/update", "\"id\":101");
        awaitRequest(server, "oauth_data/stdleave/update", "\"id\":102");
        AbsentScreens.await(() -> joined(dialogRoot()).contains("核准成功"));
    }

    @Test
    public void theQueryTabListsSlipsAndCancelsOne() throws Exception {
        open();
        openLeavePage();
        tap(root(), "假單查詢");
        awaitRequest(server, "oauth_data/stdleave/select", "\"method\":\"normal\"");
        settle();
        assertTrue(joined(root()), joined(root()).contains("導師 陳老師簽核中"));
        tap(root(), "註銷");
        laterClick();
        tap(dialogRoot(), "確定");
        JSONObject body = new JSONObject(awaitRequest(server, "oauth_data/stdleave/delete", null).body);
        assertEquals(201, body.getInt("id"));
        assertEquals("1", body.getString("web"));
        RecyclerViewScroll.toText(activity, tw.com.ischool.ntpc.R.id.absentRecyclerView, "退回原因：請補附證明");
        assertTrue(joined(root()), joined(root()).contains("導師 陳老師已退回"));
        AbsentScreens.await(() -> "註銷成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aLessonCardStartsItsRollCall() throws Exception {
        open();
        RecyclerViewScroll.toText(activity, tw.com.ischool.ntpc.R.id.recyclerView, "第三節 二年一班 自然");
        View card = AbsentScreens.withText(root(), "第三節 二年一班 自然");
        assertNotNull(joined(root()), card);
        View item = card;
        while (!(item.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) item = (View) item.getParent();
        item.findViewById(tw.com.ischool.ntpc.R.id.rollcallBtn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MorningAbsentClassActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("201", started.getStringExtra("classid"));
        assertEquals("2", started.getStringExtra("rollcall_type"));
        assertEquals(3, started.getIntExtra("absorder", 0));
    }

    @Test
    public void aParentOfAnAbsentStudentGetsTheNotice() throws Exception {
        open();
        tap(root(), "今日有 2 名學生缺曠");
        assertTrue(joined(dialogRoot()).contains("共 2 筆缺曠紀錄"));
        laterClick();
        tap(dialogRoot(), "王小明(三年五班 12號)");
        awaitRequest(server, "oauth_data/notification/select", "par_record");
        settle();
        assertTrue(joined(dialogRoot()), joined(dialogRoot()).contains("王大明"));
        tap(dialogRoot(), "發送請假通知");
        laterClick();
        tap(dialogRoot(), "確定");
        JSONObject body = new JSONObject(awaitRequest(server, "oauth_data/notification/insert", null).body);
        assertEquals("stdleave_remind", body.getString("method"));
        assertEquals("P100000001", body.getString("paridno"));
        assertEquals("1,2,3", body.getString("leave_absorders"));
        AbsentScreens.await(() -> "發送成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aLeaveMessageOpensTheApprovalPage() throws Exception {
        activity = Robolectric.buildActivity(AbsentMainActivity.class, new Intent()
                .putExtra("isFromMsg", true).putExtra("method", "auditstdleave")).setup().get();
        awaitRequest(server, "oauth_data/stdleave/select", "unapproved");
        settle();
        assertTrue(joined(root()), joined(root()).contains("三年五班 12號 王小明"));
        assertEquals(View.GONE, activity.findViewById(tw.com.ischool.ntpc.R.id.rollcallLayout).getVisibility());
    }
}
