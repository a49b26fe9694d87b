package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import account.AccountManager;
import network.SchoolServerRule;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.onlineRepair.StdfamVerifyListActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.onlineRepair.StdfamVerifyRecordActivity;
import tw.com.ischool.ntpc.R;

/**
 * Student-data review (學生資料管理): the pending requests, one request's review (agree into a family
 * slot, or refuse with a reason), and the review record, with the stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class StdfamVerifyTest {

    private static final String UPDATE = "web-stdbasicmgt/res/stdfam_verify/update_verify";
    private static final String RECORD = "web-stdbasicmgt/res/stdfam_verify/get_verify_record";

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        AccountManager.getInstance().setUser(new JSONObject(answer).getJSONObject("user"));
    }

    @Test
    public void theListShowsThePendingRequestsAndATapOpensTheReview() throws Exception {
        StdfamVerifyListActivity list = Robolectric.buildActivity(StdfamVerifyListActivity.class).setup().get();
        SchoolServerRule.awaitMain(() -> withText(list, "申請者 陳美玲") != null);
        assertNotNull(withText(list, "30512號 王小明 男"));
        assertNotNull(withText(list, "學生資料管理"));
        View row = withText(list, "申請者 王大明");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.findViewById(R.id.layout).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(StdfamVerifyActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("sv-001", new JSONObject(opened.getStringExtra("data")).getString("uuid"));
    }

    private StdfamVerifyActivity openReview() throws Exception {
        JSONObject row = new JSONObject().put("uuid", "sv-002").put("schno", "014601").put("classname", "305").put("seat", "13")
                .put("stdname", "林小美").put("stdid", 1130003).put("encodeStdid", "enc-1130003").put("parname", "陳美玲")
                .put("mobile", "0922333444").put("apply_rel", "母");
        StdfamVerifyActivity review = Robolectric.buildActivity(StdfamVerifyActivity.class,
                new Intent().putExtra("data", row.toString())).setup().get();
        SchoolServerRule.awaitMain(() -> "林志明".equals(((TextView) review.findViewById(R.id.tv_f_name)).getText().toString()));
        return review;
    }

    @Test
    public void agreeingPutsTheApplicantIntoTheChosenSlot() throws Exception {
        StdfamVerifyActivity review = openReview();
        assertEquals("30513號 林小美 女", ((TextView) review.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, review.findViewById(R.id.tv_m_app).getVisibility());
        assertEquals(View.VISIBLE, review.findViewById(R.id.tv_f_app).getVisibility());

        review.findViewById(R.id.linear_m_paste).performClick();
        assertEquals("陳美玲", ((TextView) review.findViewById(R.id.tv_m_name)).getText().toString());
        review.findViewById(R.id.tv_confirm).performClick();
        SchoolServerRule.awaitMain(() -> count(UPDATE) == 1 && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

        JSONObject sent = sent(UPDATE);
        assertEquals("sv-002", sent.getString("uuid"));
        assertEquals("家長2", sent.getString("verify_rel"));
        assertEquals("1", sent.getString("verify_result"));
        assertFalse(sent.has("verify_memo"));
        assertEquals("林小美學生陳美玲家長 登入更新資料已同意\n審核結果將以簡訊通知家長",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void agreeingWithoutChoosingASlotIsRefused() throws Exception {
        StdfamVerifyActivity review = openReview();
        review.findViewById(R.id.tv_confirm).performClick();
        assertEquals("請選擇帶入更新登入資料的身份", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(UPDATE));
    }

    @Test
    public void refusingSendsTheReason() throws Exception {
        StdfamVerifyActivity review = openReview();
        review.findViewById(R.id.tv_cancel).performClick();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        EditText memo = (EditText) find(reason.getWindow().getDecorView(), EditText.class);
        memo.setText("資料不符");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SchoolServerRule.awaitMain(() -> count(UPDATE) == 1);
        JSONObject sent = sent(UPDATE);
        assertEquals("0", sent.getString("verify_result"));
        assertEquals("資料不符", sent.getString("verify_memo"));
    }

    @Test
    public void theRecordShowsEachResultAndShowAllAsksForAllTime() throws Exception {
        StdfamVerifyRecordActivity record = Robolectric.buildActivity(StdfamVerifyRecordActivity.class,
                new Intent().putExtra("classId", "305")).setup().get();
        RecyclerView rows = record.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> withText(record, "通過") != null);
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.scrollToPosition(1);
        SchoolServerRule.awaitMain(() -> withText(record, "退回（資料不符）") != null);
        JSONObject first = sent(RECORD);
        assertEquals("custom", first.getString("searchScope"));
        assertEquals("305", first.getString("classId"));

        record.findViewById(R.id.tv_show_all).performClick();
        SchoolServerRule.awaitMain(() -> count(RECORD) == 2);
        assertEquals("all", sent(RECORD).getString("searchScope"));
        assertEquals("全部時間", ((TextView) record.findViewById(R.id.tv_date)).getText().toString());
    }

    private JSONObject sent(String path) throws Exception {
        for (int i = server.requests().size() - 1; i >= 0; i--) {
            if (server.requests().get(i).path.equals(path)) return new JSONObject(server.requests().get(i).body);
        }
        return null;
    }

    private int count(String path) {
        int n = 0;
        for (int i = 0; i < server.requests().size(); i++) if (server.requests().get(i).path.equals(path)) n++;
        return n;
    }

    private static View withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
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

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
