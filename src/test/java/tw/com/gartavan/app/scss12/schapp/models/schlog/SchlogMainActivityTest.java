package tw.com.gartavan.app.scss12.schapp.models.schlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * The school log list as the homepage opens it (SchlogMainActivity, no extras): count, pages,
 * filters and opening a log, with the school-server stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class SchlogMainActivityTest {

    private static final String LOGS = "web-schlog/res/oauth_data/jtable/schlog_log/";

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static int clicks;

    /** Clicks past the rapid-click guard, whose last click time outlives a test (see PhotoDetailTest). */
    private static void click(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3600 + ++clicks));
        view.performClick();
    }

    private SchlogMainActivity open(String... permissions) throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("idno", "T123456789")
                .put("target_url", "https://school.example/").put("access_token", "token-log")
                .put("permissions", new JSONArray(permissions)));
        SchlogMainActivity activity = Robolectric.buildActivity(SchlogMainActivity.class, new Intent()).setup().get();
        awaitList(2);
        return activity;
    }

    /** Waits for the list's answer: its request sent and the loading dialog ("資料處理中") closed. */
    private void awaitList(int requests) throws InterruptedException {
        SchoolServerRule.awaitMain(() -> server.requests().size() >= requests
                && server.requests().get(server.requests().size() - 1).path.endsWith("getFillList")
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private SchoolServerStub.Request last() {
        List<SchoolServerStub.Request> requests = server.requests();
        return requests.get(requests.size() - 1);
    }

    /** The filter a query sends: operator=_b_ + Base64 of its JSON. */
    private static JSONObject filter(SchoolServerStub.Request request) throws Exception {
        String operator = Uri.parse("/?" + request.query).getQueryParameter("operator");
        return new JSONObject(new String(Base64.decode(operator.substring(3), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theListCountsTheLogsAndShowsTheirFirstPage() throws Exception {
        SchlogMainActivity activity = open("schlog_alllog");
        RecyclerView list = activity.findViewById(R.id.schlogListRecyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter() != null);

        SchoolServerStub.Request count = server.requests().get(0);
        assertEquals(LOGS + "getFillCount", count.path);
        assertEquals("", filter(count).getString("kword"));
        assertEquals("1", filter(count).getString("alllog"));
        assertEquals(LOGS + "getFillList", last().path);
        assertEquals("0", Uri.parse("/?" + last().query).getQueryParameter("page_start"));
        assertEquals("9", Uri.parse("/?" + last().query).getQueryParameter("page_end"));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("第 1 頁", text(activity.getWindow().getDecorView(), R.id.pageText));

        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View permanent = list.getChildAt(0);
        assertEquals("常駐", text(permanent, R.id.logStatusText));
        assertEquals("陳老師 最後新增", text(permanent, R.id.lastLogNameText));
        assertEquals(View.GONE, permanent.findViewById(R.id.normalLogLayout).getVisibility());
        View pending = list.getChildAt(1);
        assertEquals("填寫", text(pending, R.id.actionBtnText));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.bureauTag).getVisibility());
        View submitted = list.getChildAt(2);
        assertEquals("查看", text(submitted, R.id.actionBtnText));
        assertEquals("異常", text(submitted, R.id.specialMarkText));
    }

    @Test
    public void pagesMoveWithinTheCountedPages() throws Exception {
        SchlogMainActivity activity = open();
        int before = server.requests().size();

        click(activity.findViewById(R.id.leftPageBtn));
        assertEquals(before, server.requests().size());

        click(activity.findViewById(R.id.rightPageBtn));
        awaitList(before + 1);
        assertEquals("10", Uri.parse("/?" + last().query).getQueryParameter("page_start"));
        assertEquals("19", Uri.parse("/?" + last().query).getQueryParameter("page_end"));
        assertEquals("第 2 頁", text(activity.getWindow().getDecorView(), R.id.pageText));
    }

    @Test
    public void keywordAndStatusSearchCountAgain() throws Exception {
        SchlogMainActivity activity = open();
        ((EditText) activity.findViewById(R.id.searchEdit)).setText("巡查");
        click(activity.findViewById(R.id.statusBtn));
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        int before = server.requests().size();

        shadowOf(status).clickOnItem(2);
        awaitList(before + 2);

        JSONObject sent = filter(server.requests().get(before));
        assertEquals("巡查", sent.getString("kword"));
        assertEquals("30", sent.getString("log_status"));
        assertEquals("0", sent.getString("alllog"));
        assertEquals("已提交", text(activity.getWindow().getDecorView(), R.id.statusText));
    }

    @Test
    public void withoutTheViewAllPermissionOnlyOwnLogsAreAsked() throws Exception {
        SchlogMainActivity activity = open();

        assertEquals(View.GONE, activity.findViewById(R.id.viewAllLogBtn).getVisibility());
        assertEquals("0", filter(server.requests().get(0)).getString("alllog"));
    }

    @Test
    public void aLogOpensItsPageThroughSingleSignOn() throws Exception {
        SchlogMainActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.schlogListRecyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        list.getChildAt(2).findViewById(R.id.actionBtn).performClick();
        SchoolServerRule.awaitMain(() -> shadowOf(activity).peekNextStartedActivity() != null);

        JSONObject sent = new JSONObject(last().body);
        assertEquals("web-app_program/service/oauth_data/qrcode_sso/insert", last().path);
        assertEquals("schlog_app", sent.getString("method"));
        assertEquals("log-3", sent.getString("schlog_log_uuid"));
        assertEquals("appView", sent.getString("schlog_method"));
        assertEquals("20241104", sent.getString("log_date"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://hs.ntpc.example/sso?code=demo", view.getDataString());
        assertFalse(activity.isFinishing());
    }
}
