package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/** The smart gate's visit applications as the homepage opens them (no extras), the stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class SmartGateMainActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static int tests;

    @Before
    public void tick() {
        ShadowSystemClock.advanceBy(Duration.ofDays(++tests));
    }

    /** The stand-in's sign-in answer's user, as the given user type. */
    static void signIn(String usertype) throws Exception {
        String answer = new String(Files.readAllBytes(new File("stubs/server/data/login.json").toPath()), StandardCharsets.UTF_8);
        AccountManager.getInstance().setUser(new JSONObject(answer).getJSONObject("user").put("usertype", usertype));
    }

    private static SmartGateMainActivity open(String usertype) throws Exception {
        signIn(usertype);
        return Robolectric.buildActivity(SmartGateMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SmartGateMainActivity.class)).setup().get();
    }

    static RecyclerView list(android.app.Activity activity, int id) throws InterruptedException {
        RecyclerView list = activity.findViewById(id);
        SchoolServerRule.awaitMain(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private SchoolServerStub.Request sent(String apiName) {
        return server.requests().stream().filter(r -> apiName.equals(r.apiName) || r.path.endsWith("/" + apiName)).reduce((a, b) -> b).get();
    }

    @Test
    public void staffSeesTheirVisitsAndWithdrawsAPendingOne() throws Exception {
        SmartGateMainActivity activity = open("sch");
        RecyclerView visits = list(activity, R.id.visitRecyclerView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switchTabLayout).getVisibility());
        assertEquals(3, visits.getAdapter().getItemCount());
        assertEquals("A123456789", new JSONObject(sent("getPersonalList").body).getString("idno"));

        View first = visits.getLayoutManager().findViewByPosition(0);
        assertEquals("訪客", text(first, R.id.typeTagText));
        assertEquals("新北市示範國中", text(first, R.id.schoolNameText));
        assertEquals("學務處 林主任", text(first, R.id.personNameText));
        assertEquals("待審核", text(first, R.id.statusText));
        assertEquals("1.5小時", text(first, R.id.visitTimeText));
        assertEquals(View.VISIBLE, first.findViewById(R.id.cancelBtn).getVisibility());
        // a pending application whose start has passed
        View third = visits.getLayoutManager().findViewByPosition(2);
        assertEquals("已逾期", text(third, R.id.statusText));
        assertEquals("115-12-01 ~ 115-12-05", text(third, R.id.dateTimeText));
        assertEquals(View.GONE, third.findViewById(R.id.cancelBtn).getVisibility());

        first.findViewById(R.id.cancelBtn).performClick();
        SchoolServerRule.awaitMain(() -> "註銷成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject cancel = new JSONObject(sent("setResign").body);
        assertEquals("setResign", cancel.getString("method"));
        assertEquals("AP-0001", cancel.getString("uuid"));
    }

    @Test
    public void approvedVisitShowsTheEntryQrCode() throws Exception {
        SmartGateMainActivity activity = open("sch");
        View second = list(activity, R.id.visitRecyclerView).getLayoutManager().findViewByPosition(1);
        assertEquals("已通過", text(second, R.id.statusText));
        second.findViewById(R.id.qrcodeBtn).performClick();
        SchoolServerRule.awaitMain(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "入校QR碼".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        assertEquals("AP-0002", new JSONObject(sent("get_card").body).getString("apply_uuid"));
    }

    @Test
    public void staffApprovesAVisitor() throws Exception {
        SmartGateMainActivity activity = open("sch");
        list(activity, R.id.visitRecyclerView);
        activity.onTabSelected(1); // 我的訪客
        SchoolServerRule.awaitMain(() -> server.requests().stream().anyMatch(r -> r.body.contains("visitor_id")));
        RecyclerView visitors = list(activity, R.id.visitRecyclerView);
        SchoolServerRule.awaitMain(() -> visitors.getAdapter().getItemCount() == 2);
        visitors.layout(0, 0, 1080, 8000);
        assertEquals("1001", new JSONObject(sent("getPersonalList").body).getString("visitor_id"));
        View first = visitors.getLayoutManager().findViewByPosition(0);
        assertEquals("新北市教育局 李專員", text(first, R.id.personNameText));
        assertEquals("退回", text(first, R.id.cancelText));
        assertEquals(View.GONE, visitors.getLayoutManager().findViewByPosition(1).findViewById(R.id.confirmBtn).getVisibility());

        first.findViewById(R.id.confirmBtn).performClick();
        SchoolServerRule.awaitMain(() -> "審核成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject verify = new JSONObject(sent("setVerify").body);
        assertEquals("setVerify", verify.getString("method"));
        assertEquals("AP-0101", verify.getString("uuid"));
        assertEquals("1", verify.getString("status"));
    }

    @Test
    public void parentHasOnlyTheirVisitsAndOpensOne() throws Exception {
        SmartGateMainActivity activity = open("par");
        RecyclerView visits = list(activity, R.id.visitRecyclerView);
        assertEquals(View.GONE, activity.findViewById(R.id.switchTabLayout).getVisibility());

        visits.getLayoutManager().findViewByPosition(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmartGateVisitorApplicationDetailActivity.class.getName(), started.getComponent().getClassName());
        SmartGateVisitorApplicationDetailActivity detail = Robolectric.buildActivity(SmartGateVisitorApplicationDetailActivity.class, started).setup().get();
        assertEquals("三年五班 陳老師", text(detail.findViewById(android.R.id.content), R.id.visitedText));
        assertEquals("已通過", text(detail.findViewById(android.R.id.content), R.id.statusText));

        activity.findViewById(R.id.addBtn).performClick();
        assertEquals(SmartGateAddVisitorApplicationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
