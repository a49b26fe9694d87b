package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.comm_book.CommBookTest.clickText;
import static tw.com.gartavan.app.scss12.schapp.models.comm_book.CommBookTest.idle;
import static tw.com.gartavan.app.scss12.schapp.models.comm_book.CommBookTest.withText;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class EduPointTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @After
    public void ownData() {
        System.clearProperty("ntpc.server.data");
    }

    private static void signIn(String usertype) throws Exception {
        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        // a parent's child and a student are numbered (the photo service takes the number)
        AccountManager.getInstance().setUser(new JSONObject(answer).getJSONObject("user").put("usertype", usertype)
                .put("stdid", "par".equals(usertype) ? "10234" : "").put("userid", "std".equals(usertype) ? "10234" : "T0001"));
    }

    private SchoolServerStub.Request find(String apiName, String bodyPart) {
        for (SchoolServerStub.Request request : server.requests()) {
            if ((apiName.equals(request.apiName) || request.path.endsWith("/" + apiName)) && (bodyPart == null || request.body.contains(bodyPart))) {
                return request;
            }
        }
        return null;
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Activity openSelf() throws Exception {
        Activity self = Robolectric.buildActivity(EduPointSelfActivity.class, new Intent()).setup().get();
        SchoolServerRule.awaitMain(() -> "356".equals(text(self, R.id.nowPointText))
                && text(self, R.id.eventCountText).startsWith("積點活動(4")
                && self.findViewById(R.id.exchangeMultipleView).getVisibility() == View.VISIBLE);
        return self;
    }

    @Test
    public void myPointsShowTheTotalsTheProductsTheLatestRecordsAndEvents() throws Exception {
        signIn("par");
        Activity self = openSelf();
        assertEquals("4", text(self, R.id.todayPointText));
        assertEquals("家長", text(self, R.id.callText));
        assertEquals("this_month", new JSONObject(find("this_month", null).body).getString("method"));
        assertEquals("1", new JSONObject(find("event/select", null).body).getString("status"));
        RecyclerView records = self.findViewById(R.id.recyclerView);
        assertEquals(5, records.getAdapter().getItemCount());
        assertEquals("-50", text(row(records, 2), R.id.recordPointText));
        assertEquals("+3", text(row(records, 1), R.id.recordPointText));
        assertEquals(3, ((RecyclerView) self.findViewById(R.id.eventRecyclerView)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) self.findViewById(R.id.productRecyclerView)).getAdapter().getItemCount());

        self.findViewById(R.id.changeBtn).performClick();
        assertEquals(EduPointProductActivity.class.getName(), shadowOf(self).getNextStartedActivity().getComponent().getClassName());
        self.findViewById(R.id.recordMoreBtn).performClick();
        assertEquals(EduPointRecordMoreActivity.class.getName(), shadowOf(self).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMonthOfTheHistoryOpensItsRecords() throws Exception {
        signIn("std");
        Activity self = openSelf();
        clickText(self.findViewById(R.id.switchTabLayout), "積點歷程");
        SchoolServerRule.awaitMain(() -> find("month_list", null) != null);
        RecyclerView records = self.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> "37".equals(text(row(records, 0), R.id.bonusPointText)));
        assertEquals("115年12月", text(row(records, 0), R.id.bonusDateText));

        row(records, 1).findViewById(R.id.bonusMoreBtn).performClick();
        SchoolServerRule.awaitMain(() -> ShadowDialog.getLatestDialog().findViewById(R.id.monthText) != null);
        assertEquals("202611", new JSONObject(find("assign_month", null).body).getString("year_month"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("115年11月", text(dialog, R.id.monthText));
        assertEquals(3, ((RecyclerView) dialog.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void anExchangeWithASerialNumberShowsItToCopyOneWithoutShowsWhereToCollect() throws Exception {
        signIn("std");
        Activity self = openSelf();
        clickText(self.findViewById(R.id.switchTabLayout), "兌換紀錄");
        RecyclerView records = self.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> "圖書禮券100元".equals(text(row(records, 1), R.id.productTextView)));
        assertEquals("-120", text(row(records, 1), R.id.productPointText));

        row(records, 1).findViewById(R.id.productMoreBtn).performClick();
        idle();
        View serial = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, serial.findViewById(R.id.SNLayout).getVisibility());
        assertEquals("BK-2026-8841", text(serial, R.id.SNText));
        assertEquals("0912345678", text(serial, R.id.memberMobileText));
        assertEquals(View.GONE, serial.findViewById(R.id.placeText).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the screen ignores a second tap within a moment of the first
        row(records, 0).findViewById(R.id.productMoreBtn).performClick();
        idle();
        View place = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(View.GONE, place.findViewById(R.id.SNLayout).getVisibility());
        assertEquals("學務處", text(place, R.id.placeText));
        assertEquals(View.GONE, place.findViewById(R.id.memberMobileText).getVisibility());
    }

    @Test
    public void theDrawerOffersTheStatisticsToSchoolStaffOnly() throws Exception {
        signIn("sch");
        Activity self = openSelf();
        RecyclerView menu = self.findViewById(R.id.nav_RecyclerView);
        assertEquals(4, menu.getAdapter().getItemCount());
        ((DrawerLayout) self.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END);
        idle();
        row(menu, 3).performClick();
        Intent next = shadowOf(self).getNextStartedActivity();
        assertEquals(EduPointStatEventActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("index", 0));
        assertTrue(self.isFinishing());

        signIn("par");
        Activity parent = Robolectric.buildActivity(EduPointSelfActivity.class, new Intent()).setup().get();
        assertEquals(3, ((RecyclerView) parent.findViewById(R.id.nav_RecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void theMonthsRecordsScreenShowsEachTab() throws Exception {
        signIn("par");
        Activity more = Robolectric.buildActivity(EduPointRecordMoreActivity.class, new Intent()).setup().get();
        RecyclerView records = more.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> records.getAdapter().getItemCount() == 6);
        assertEquals("晨間運動打卡", text(row(records, 0), R.id.recordEventText));
        assertEquals("2", text(row(records, 0), R.id.recordPointText));

        clickText(more.findViewById(R.id.switchTabLayout), "積點歷程");
        SchoolServerRule.awaitMain(() -> records.getAdapter().getItemCount() == 3);
        assertEquals("month_list", new JSONObject(server.requests().get(server.requests().size() - 1).body).getString("method"));
        assertEquals(View.VISIBLE, row(records, 0).findViewById(R.id.bonusLayout).getVisibility());
        assertEquals(View.GONE, row(records, 0).findViewById(R.id.recordLayout).getVisibility());
    }

    @Test
    public void theEventStatisticsShowTheTotalsSearchTheEventsAndOpenOne() throws Exception {
        signIn("sch");
        Activity stat = Robolectric.buildActivity(EduPointStatEventActivity.class, new Intent().putExtra("index", 3)).setup().get();
        RecyclerView events = stat.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> events.getAdapter().getItemCount() == 3);
        assertEquals("1,234人", text(stat, R.id.memberCountText));
        assertEquals("44,789點", text(stat, R.id.unusedPointText));
        assertTrue(withText(stat.findViewById(R.id.switchTabLayout), "進行中的活動(3)") != null);
        assertEquals("115-11-01~無期限", text(row(events, 1), R.id.dateText));
        assertEquals(View.VISIBLE, row(events, 0).findViewById(R.id.newTagText).getVisibility());

        ((EduPointStatEventActivity) stat).openSearchDialog(); // the bar's search icon
        idle();
        View search = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) search.findViewById(R.id.contentEdit)).setText("回收");
        search.findViewById(R.id.goBtn).performClick();
        idle();
        assertEquals(1, events.getAdapter().getItemCount());
        assertEquals("環保回收週", text(row(events, 0), R.id.titleText));

        clickText(stat.findViewById(R.id.switchTabLayout), "過去的活動(2)");
        SchoolServerRule.awaitMain(() -> events.getAdapter().getItemCount() == 2);
        assertEquals("2", new JSONObject(server.requests().get(server.requests().size() - 1).body).getString("status"));
        row(events, 0).findViewById(R.id.layout).performClick();
        Intent school = shadowOf(stat).getNextStartedActivity();
        assertEquals(EduPointStatSchoolActivity.class.getName(), school.getComponent().getClassName());
        assertEquals(3, school.getIntExtra("index", 0));
        Activity opened = Robolectric.buildActivity(EduPointStatSchoolActivity.class, school).setup().get();
        assertEquals("校慶志工服務", text(opened, R.id.titleText));
    }

    @Test
    public void theStatsScreenShowsTheTotalsAndTheEvents() throws Exception {
        signIn("sch");
        EduPointFakeActivity stats = Robolectric.buildActivity(EduPointFakeActivity.class, new Intent()).setup().get();
        stats.onApiSuccess("select_stat", "0", new JSONObject().put("member_count", 56).put("total_bonus", 900)
                        .put("used_bonus", 300).put("remain_bonus", 600).put("now_event_count", 1),
                new JSONArray().put(new JSONObject().put("name", "校園閱讀週").put("sdate", "20261101").put("edate", "20261130")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("56人", text(stats, R.id.memberCountText));
        assertEquals("600點", text(stats, R.id.unusedPointText));
        assertEquals("校園閱讀週", text(row(stats.findViewById(R.id.recyclerView), 0), R.id.titleText));
    }

    @Test
    public void aFailedLoadShowsTheServersMessageWithoutItsCode() throws Throwable {
        signIn("sch");
        Path data = SchoolServerRule.copyOfData("edu-point");
        Files.write(data.resolve("web-edu-point/service/oauth_data/stat/select.json"),
                "{\"http_status\": 500, \"message\": \"E500:統計資料整理中，請稍後再試\"}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("ntpc.server.data", data.toString());
        SchoolServerRule own = new SchoolServerRule();
        own.apply(new org.junit.runners.model.Statement() {
            @Override
            public void evaluate() throws Throwable {
                Activity stat = Robolectric.buildActivity(EduPointStatEventActivity.class, new Intent()).setup().get();
                SchoolServerRule.awaitMain(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
                assertEquals("統計資料整理中，請稍後再試", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
                assertEquals(0, ((RecyclerView) stat.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
            }
        }, null).evaluate();
        assertNull(find("stat/select", null));
    }
}
