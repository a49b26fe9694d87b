package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/** The teacher leave module: its home with the badges, the overtime forms to sign, the sign-log exceptions. */
@RunWith(RobolectricTestRunner.class)
public class LeaveAgentTest {

    /** A copy of the stand-in's data, so that one test can answer with an error. */
    private static final Path DATA = SchoolServerRule.copyOfData("leave-agent-data");

    static {
        System.setProperty("ntpc.server.data", DATA.toString());
    }

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @AfterClass
    public static void forgetData() {
        System.clearProperty("ntpc.server.data");
    }

    @Before
    public void signIn() throws Exception {
        String login = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        AccountManager.getInstance().setUser(new JSONObject(login).getJSONObject("user"));
    }

    private SchoolServerStub.Request sent(String apiName) {
        for (SchoolServerStub.Request r : server.requests()) {
            if (apiName.equals(r.apiName) || r.path.endsWith("/" + apiName)) return r;
        }
        return null;
    }

    private static Intent fromHomepage(Class<?> screen) {
        return new Intent().setClassName("tw.com.ischool.ntpc", screen.getName())
                .putExtra("prog_name_en", "web-leave-agent").putExtra("prog_name", "教師請假");
    }

    private static String text(android.app.Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The dialog on top that is not the loading dialog. */
    private static AlertDialog shownDialog() {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) found = (AlertDialog) d;
        }
        return found;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    @Test
    public void homeShowsTheBadgesAndPassesTheStatisticsOn() throws Exception {
        LeaveAgentActivity home = Robolectric.buildActivity(LeaveAgentActivity.class, fromHomepage(LeaveAgentActivity.class)).setup().get();
        TextView approve = home.findViewById(R.id.countText_4);
        TextView overtime = home.findViewById(R.id.countText_5);
        TextView dashboard = home.findViewById(R.id.countText_6);
        SchoolServerRule.awaitMain(() -> approve.getText().length() > 0 && overtime.getText().length() > 0
                && dashboard.getText().length() > 0 && sent("attdetbydate") != null);
        // the statistics button hands on getReqStatue's answer, which nothing shows: wait for it to be kept
        java.lang.reflect.Field kept = LeaveAgentActivity.class.getDeclaredField("reqStatus");
        kept.setAccessible(true);
        SchoolServerRule.awaitMain(() -> {
            try {
                return kept.get(home) != null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });

        assertEquals("2", approve.getText().toString());
        assertEquals("3", overtime.getText().toString());
        assertEquals("5", dashboard.getText().toString());
        assertEquals("陳老師", text(home, R.id.nameText));
        JSONObject status = new JSONObject(sent("tea_statue/select").body);
        assertEquals(1001, status.getInt("teaid"));
        assertEquals("1", new JSONObject(sent("attdetbydate").body).getString("leavestatue"));

        home.findViewById(R.id.missionLayout_3).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(LeaveAgentStatistics.class.getName(), opened.getComponent().getClassName());
        assertEquals("20241001", new JSONObject(opened.getStringExtra("dashBoard")).getString("sdate"));
        assertEquals("請假規定依教師請假規則辦理", new JSONObject(opened.getStringExtra("reqStatue")).getString("lib"));
    }

    @Test
    public void aMessageOpensTheApprovalListAtOnce() {
        LeaveAgentActivity home = Robolectric.buildActivity(LeaveAgentActivity.class,
                fromHomepage(LeaveAgentActivity.class).putExtra("fromMsg", true)).setup().get();
        assertEquals(LeaveAgentApprove.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!home.getIntent().hasExtra("fromMsg"));
    }

    @Test
    public void overtimeFormsListAndOneIsApproved() throws Exception {
        LeaveAgentCompApprove screen = Robolectric.buildActivity(LeaveAgentCompApprove.class, new Intent()).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        laidOut(list);

        assertEquals("共3筆", text(list.getChildAt(0), R.id.totalText));
        View first = list.getChildAt(1);
        assertEquals("教務主任 王老師", text(first, R.id.name));
        assertEquals("合計2時30分", text(first, R.id.total));
        assertEquals("補休假", text(first, R.id.charge));
        assertEquals("合計15分", text(list.getChildAt(2), R.id.total));
        assertEquals("加班費", text(list.getChildAt(2), R.id.charge));

        first.findViewById(R.id.approve).performClick();
        AlertDialog confirm = shownDialog();
        assertEquals("王老師 加班補休單簽核", text(confirm.getWindow().getDecorView(), R.id.titleText));
        confirm.getWindow().getDecorView().findViewById(R.id.confirmLinear).performClick();
        SchoolServerRule.awaitMain(() -> sent("updateComp") != null && "核准成功".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject body = new JSONObject(sent("updateComp").body);
        assertEquals("0004", body.getString("classify"));
        assertEquals("501", body.getString("doc_id"));
        assertEquals("1", body.getString("result"));
        assertEquals("陳老師:「核准」", body.getString("memo"));
    }

    @Test
    public void returningAFormSendsTheCancelRequest() throws Exception {
        LeaveAgentCompApprove screen = Robolectric.buildActivity(LeaveAgentCompApprove.class, new Intent()).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        laidOut(list).getChildAt(2).findViewById(R.id.reject).performClick();
        AlertDialog confirm = shownDialog();
        assertEquals("確認退回", text(confirm.getWindow().getDecorView(), R.id.confirmText));
        confirm.getWindow().getDecorView().findViewById(R.id.confirmLinear).performClick();
        SchoolServerRule.awaitMain(() -> sent("updateComp") != null && "退回成功".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject body = new JSONObject(sent("updateComp").body);
        assertEquals(502, body.getInt("id"));
        assertEquals("1", body.getString("cancelMode"));
        assertEquals("-9", body.getString("req_status"));
    }

    @Test
    public void aFailedListShowsTheServersMessage() throws Exception {
        Path answer = DATA.resolve("web-leave_agent/service/oauth_data/reqovertime_approve_list/select.json");
        byte[] rows = Files.readAllBytes(answer);
        Files.write(answer, "{\"http_status\": 500, \"message\": \"E500:加班單系統維護中\"}".getBytes(StandardCharsets.UTF_8));
        try {
            Robolectric.buildActivity(LeaveAgentCompApprove.class, new Intent()).setup();
            SchoolServerRule.awaitMain(() -> shownDialog() != null);
            TextView message = shownDialog().findViewById(android.R.id.message);
            assertEquals("加班單系統維護中", message.getText().toString());
        } finally {
            Files.write(answer, rows);
        }
    }

    @Test
    public void signLogListsOnlyTheExceptionsAndShowsOne() throws Exception {
        LeaveAgentRecordActivity screen = Robolectric.buildActivity(LeaveAgentRecordActivity.class,
                fromHomepage(LeaveAgentRecordActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        SchoolServerRule.awaitMain(() -> list.getHeaderViewsCount() == 1);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.noData).getVisibility());
        list.performItemClick(null, 2, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.today_layout).getVisibility());
        assertEquals("張老師", text(screen, R.id.leave_name));
        assertEquals("未簽退(事假)", text(screen, R.id.leave_status));
        assertEquals("07:45", text(screen, R.id.leave_time_morning_on));

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, screen.findViewById(R.id.today_layout).getVisibility());
        assertTrue(!screen.isFinishing());
    }
}
