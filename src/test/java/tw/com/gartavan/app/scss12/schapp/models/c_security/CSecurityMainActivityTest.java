package tw.com.gartavan.app.scss12.schapp.models.c_security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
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

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/** The early-warning list as the homepage opens it (no extras), the stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class CSecurityMainActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "tea").put("teaid", "1001")
                .put("name", "王老師").put("schno", "014569")
                .put("target_url", "https://school.example/").put("access_token", "token-1"));
    }

    private CSecurityMainActivity open() {
        return Robolectric.buildActivity(CSecurityMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CSecurityMainActivity.class)).setup().get();
    }

    private static View row(CSecurityMainActivity activity, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static long count(SchoolServerRule server, String apiName) {
        return server.requests().stream().filter(r -> apiName.equals(r.apiName)).count();
    }

    @Test
    public void listShowsWarningsWithTheUsersReadState() throws Exception {
        CSecurityMainActivity activity = open();
        View first = row(activity, 0);

        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("學生連續三日缺席，請留意。", text(first, R.id.tv_push_content));
        assertEquals("校安事件預警通知", text(first, R.id.tv_id));
        assertEquals("2026/12/14 08:30", text(first, R.id.tv_warning_notify_time_value));
        // the user (1001) hasn't read the first: the confirm button stands instead of a read time
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_confirm_read).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.tv_read_time_value).getVisibility());

        View second = row(activity, 1);
        assertEquals(View.GONE, second.findViewById(R.id.tv_confirm_read).getVisibility());
        assertEquals("2026/12/10 15:00", text(second, R.id.tv_read_time_value));

        // 查詢讀取列表 opens the other notified people of the row, without the user
        assertEquals(View.GONE, first.findViewById(R.id.ll_related_personnel).getVisibility());
        first.findViewById(R.id.tv_query_read_list).performClick();
        first = row(activity, 0);
        assertEquals("收合讀取列表", text(first, R.id.tv_query_read_list));
        ViewGroup people = first.findViewById(R.id.ll_personnel_list);
        assertEquals(2, people.getChildCount());
        assertEquals("林老師(導師)", text(people.getChildAt(0), R.id.tv_name));
        assertEquals("學務主任", text(people.getChildAt(1), R.id.tv_name));
        assertEquals("未讀", text(people.getChildAt(1), R.id.tv_time));
    }

    @Test
    public void confirmReadSendsTheUsersUuidAndReloads() throws Exception {
        CSecurityMainActivity activity = open();
        row(activity, 0).findViewById(R.id.tv_confirm_read).performClick();
        SchoolServerRule.awaitMain(() -> count(server, "getEarlyWarningList") == 2);

        SchoolServerStub.Request read = server.requests().stream()
                .filter(r -> "readEarlyWarning".equals(r.apiName)).findFirst().get();
        assertEquals("U-T0001-W001", new JSONObject(read.body).getString("uuid"));
        assertEquals("token-1", read.token);
    }

    @Test
    public void caseReviewLinkOpensTheCase() throws Exception {
        CSecurityMainActivity activity = open();
        TextView links = row(activity, 0).findViewById(R.id.tv_case_review_value);
        Spanned spanned = (Spanned) links.getText();
        ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        spans[1].onClick(links);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CSecurityDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1140456", started.getStringExtra("case_no"));

        CSecurityDetailActivity detail = Robolectric.buildActivity(CSecurityDetailActivity.class, started).setup().get();
        assertEquals("1140456", ((TextView) detail.findViewById(R.id.tv_case_no)).getText().toString());
    }
}
