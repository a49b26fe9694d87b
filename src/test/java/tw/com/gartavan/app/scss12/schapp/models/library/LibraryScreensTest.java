package tw.com.gartavan.app.scss12.schapp.models.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import account.AccountManager;
import core.AppSettings;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/** The library screens: the suitability levels, the collection search, the fairs, the hot books, the record. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("idno", "A123456789")
                .put("name", "陳老師").put("schname", "新北市示範國小").put("schno", "014601")
                .put("target_url", "https://demo-es.ntpc.example/").put("access_token", "token-lib")
                .put("classes", new JSONArray()));
    }

    private SchoolServerStub.Request find(String pathEnd) {
        for (SchoolServerStub.Request r : server.requests()) if (r.path.endsWith(pathEnd)) return r;
        return null;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The rapid-click guard keeps its last click in a static field, which outlives a test while
     * Robolectric's clock starts again at each test: an earlier test's click at the same clock time
     * would drop this one. One guarded call, then more than the window: the next click counts.
     */
    private static void pastRapidClickWindow() {
        AppSettings.getInstance().isRapidClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void levelsShowTheirCountsAndALevelOpensItsList() throws Exception {
        LibSrActivity sr = Robolectric.buildActivity(LibSrActivity.class, new Intent()).setup().get();
        SchoolServerRule.awaitMain(() -> find("book_sr/select") != null);
        SchoolServerRule.awaitMain(() -> ((ViewGroup) sr.findViewById(R.id.linear_grade)).getChildCount() == 3);
        String shown = texts(sr.getWindow().getDecorView());
        assertTrue(shown, shown.contains("低年級") && shown.contains("120") && shown.contains("520") && shown.contains("247"));
        assertEquals("book_sr", new JSONObject(find("book_sr/select").body).getString("method"));

        ((ViewGroup) sr.findViewById(R.id.linear_grade)).getChildAt(1).findViewById(R.id.layout).performClick();
        Intent next = shadowOf(sr).getNextStartedActivity();
        assertEquals(LibSrListActivity.class.getName(), next.getComponent().getClassName());
        LibSrListActivity list = Robolectric.buildActivity(LibSrListActivity.class, next).setup().get();
        assertEquals("共85本", ((TextView) list.findViewById(R.id.tv_count)).getText().toString());
    }

    @Test
    public void aSearchSendsTheKeywordAndListsTheBooks() throws Exception {
        LibCollectionSearchActivity search = Robolectric.buildActivity(LibCollectionSearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText("小王子");
        pastRapidClickWindow();
        search.findViewById(R.id.img_search).performClick();
        SchoolServerRule.awaitMain(() -> find("app_path/select") != null);
        JSONObject body = new JSONObject(find("app_path/select").body);
        assertEquals("小王子", body.getString("keyword"));
        assertEquals("web-national_lib/service/oauth_data/l_ambry/select", body.getString("path"));
        TextView count = search.findViewById(R.id.tv_result_count);
        SchoolServerRule.awaitMain(() -> count.getText().length() > 0);
        assertEquals("搜尋共1筆符合", count.getText().toString());
    }

    @Test
    public void aBlankKeywordSendsNothing() throws Exception {
        LibCollectionSearchActivity search = Robolectric.buildActivity(LibCollectionSearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText("   ");
        pastRapidClickWindow();
        search.findViewById(R.id.img_search).performClick();
        settle();
        assertNull(find("app_path/select"));
        assertEquals(View.GONE, search.findViewById(R.id.linear_search_result).getVisibility());
    }

    private static void layOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
    }

    @Test
    public void aFairListsItsBoxesAndOpensOne() throws Exception {
        LibFairActivity fair = Robolectric.buildActivity(LibFairActivity.class, new Intent()).setup().get();
        RecyclerView boxes = fair.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> boxes.getAdapter() != null && boxes.getAdapter().getItemCount() == 2);
        assertEquals("getBookFairList", new JSONObject(find("l_box/select").body).getString("method"));
        layOut(boxes);
        View first = boxes.getChildAt(0);
        assertEquals("春季好書展 2冊", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());

        first.findViewById(R.id.layout).performClick();
        Intent next = shadowOf(fair).getNextStartedActivity();
        assertEquals(LibFairDetailActivity.class.getName(), next.getComponent().getClassName());
        LibFairDetailActivity detail = Robolectric.buildActivity(LibFairDetailActivity.class, next).setup().get();
        SchoolServerRule.awaitMain(() -> find("l_box_data/select") != null);
        SchoolServerRule.awaitMain(() -> texts(detail.getWindow().getDecorView()).contains("小王子"));
        assertEquals("春季好書展 2冊", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void hotBooksShowByYearAndSeeMoreListsThem() throws Exception {
        LibHotActivity hot = Robolectric.buildActivity(LibHotActivity.class, new Intent()).setup().get();
        SchoolServerRule.awaitMain(() -> texts(hot.getWindow().getDecorView()).contains("小王子"));
        SchoolServerStub.Request all = null;
        for (SchoolServerStub.Request r : server.requests()) if ("getHotestBook".equals(r.apiName) && !r.body.contains("\"type\"")) all = r;
        assertTrue(new JSONObject(all.body).has("schno") && !new JSONObject(all.body).has("type"));

        hot.findViewById(R.id.tv_see_more).performClick();
        Intent next = shadowOf(hot).getNextStartedActivity();
        assertEquals(LibHotListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9789573317241", next.getStringExtra("no_isbn"));
        LibHotListActivity list = Robolectric.buildActivity(LibHotListActivity.class, next).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertEquals(3, rows.getAdapter().getItemCount());
    }

    @Test
    public void theRecordOpensOnTheOverdueBooksAndCountsTheQuota() throws Exception {
        LibRecActivity rec = Robolectric.buildActivity(LibRecActivity.class,
                new Intent().putExtra("name", "王小明").putExtra("idno", "B123456789")).setup().get();
        TextView quota = rec.findViewById(R.id.tv_qt_bor);
        SchoolServerRule.awaitMain(() -> quota.getText().length() > 0);
        assertEquals("B123456789", new JSONObject(find("web-library/record/select").body).getString("idno"));
        assertEquals("還可借3本", quota.getText().toString());
        assertEquals("已逾期1", ((TextView) rec.findViewById(R.id.tv_overdue)).getText().toString());
        assertEquals(View.GONE, rec.findViewById(R.id.tv_reserve).getVisibility());
        RecyclerView rows = rec.findViewById(R.id.recyclerView);
        assertEquals(1, rows.getAdapter().getItemCount());
        rec.findViewById(R.id.tv_reading).performClick();
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void aRecordThatCantBeHadSaysWhy() throws Exception {
        server.stop();
        LibRecActivity rec = Robolectric.buildActivity(LibRecActivity.class, new Intent()).setup().get();
        SchoolServerRule.awaitMain(() -> ShadowAlertDialog.getLatestDialog() != null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("無法連線到伺服器", shadowOf(dialog).getMessage().toString());
        assertEquals(0, ((RecyclerView) rec.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
