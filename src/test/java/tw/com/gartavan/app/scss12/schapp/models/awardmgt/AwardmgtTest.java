package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * The scholarship module as the homepage opens it (AwardmgtMainActivity, no extras), the detail
 * screen as the lists open it, with the school-server stand-in answering (stubs/server/data/web-awardmgt).
 */
@RunWith(RobolectricTestRunner.class)
public class AwardmgtTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static int tests;

    @Before
    public void laterThanTheLastTap() {
        // The app drops a tap that follows the last one too closely; the clock starts over each test.
        ShadowSystemClock.advanceBy(Duration.ofDays(++tests));
    }

    private static void signIn(String role) throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", role).put("idno", "A123456789")
                .put("name", "王大明").put("schname", "新北國小").put("schno", "014569").put("clsno", "301").put("clsname", "301")
                .put("target_url", "https://school.example/").put("access_token", "token-1"));
    }

    private static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Applying needs getStdUuid's answer, which the screen keeps without showing it. */
    private static void awaitStdUuid(AwardmgtDetailActivity detail) throws Exception {
        java.lang.reflect.Field kept = AwardmgtDetailActivity.class.getDeclaredField("stdUuid");
        kept.setAccessible(true);
        SchoolServerRule.awaitMain(() -> {
            try {
                Object uuid = kept.get(detail);
                return uuid != null && !uuid.toString().isEmpty();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        settle();
    }

    private static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
        settle();
    }

    /** The shown dialog that holds this view (the progress dialog may have opened since). */
    private static Dialog dialogWith(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The first request to web-awardmgt/res/oauth_data/gen/ + service. */
    private SchoolServerStub.Request sent(String service) {
        for (SchoolServerStub.Request request : server.requests()) {
            if (request.path.startsWith("web-awardmgt/res/oauth_data/gen/" + service)) {
                return request;
            }
        }
        return null;
    }

    /** The filter the list sent after operator=_b_. */
    private static JSONObject operator(SchoolServerStub.Request request) throws Exception {
        String value = URLDecoder.decode(request.query, "UTF-8").replaceFirst("^operator=_b_", "");
        return new JSONObject(new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private AwardmgtMainActivity openModule() throws Exception {
        AwardmgtMainActivity activity = Robolectric.buildActivity(AwardmgtMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AwardmgtMainActivity.class)).setup().get();
        SchoolServerRule.awaitMain(() -> {
            RecyclerView list = activity.findViewById(R.id.scholarshipListRecyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        });
        return activity;
    }

    /** Opens the scholarship's row on the list and builds the screen it starts. */
    private AwardmgtDetailActivity openDetail(AwardmgtMainActivity main, String name) throws Exception {
        RecyclerView list = list(main, R.id.scholarshipListRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.scholarshipTitleText))) {
                tap(list.getChildAt(i).findViewById(R.id.layout));
            }
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AwardmgtDetailActivity.class.getName(), next.getComponent().getClassName());
        AwardmgtDetailActivity detail = Robolectric.buildActivity(AwardmgtDetailActivity.class, next).setup().get();
        SchoolServerRule.awaitMain(() -> ((TextView) detail.findViewById(R.id.titleText)).getText().length() > 0);
        return detail;
    }

    // ---- jobs ----

    @Test
    public void parentSeesTheSemestersScholarshipsOpenNewestFirst() throws Exception {
        signIn("par");
        AwardmgtMainActivity activity = openModule();

        RecyclerView list = list(activity, R.id.scholarshipListRecyclerView);
        assertEquals("原住民學生助學金", text(list.getChildAt(0), R.id.scholarshipTitleText));
        assertEquals("即將截止", text(list.getChildAt(0), R.id.statusTag));
        assertEquals("113學年度清寒優秀學生獎學金", text(list.getChildAt(1), R.id.scholarshipTitleText));
        assertEquals("112學年度品學兼優獎學金", text(list.getChildAt(2), R.id.scholarshipTitleText));
        assertEquals("已截止", text(list.getChildAt(2), R.id.statusTag));
        assertEquals("113學年度第1學期", ((TextView) activity.findViewById(R.id.semesterText)).getText().toString());
        // The first semester the server lists is asked for, with all identities.
        JSONObject filter = operator(sent("award/getawards"));
        assertEquals("1131", filter.getString("seyearsem"));
        assertEquals("", filter.getString("stdreg"));
        // Parents get no tab for the class's applications.
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.tabLayout)).getChildCount());
    }

    @Test
    public void choosingAnIdentityAsksForItsScholarships() throws Exception {
        signIn("par");
        AwardmgtMainActivity activity = openModule();
        int before = server.requests().size();

        tap(activity.findViewById(R.id.identityBtn));
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("全部身分", choice.getItems()[0].toString());
        choice.clickOnItem(2);
        SchoolServerRule.awaitMain(() -> server.requests().size() > before);

        assertEquals("低收入戶", ((TextView) activity.findViewById(R.id.identityText)).getText().toString());
        List<SchoolServerStub.Request> requests = server.requests();
        assertEquals("2", operator(requests.get(requests.size() - 1)).getString("stdreg"));
    }

    @Test
    public void parentAppliesAndSeesTheFormsToHandIn() throws Exception {
        signIn("par");
        AwardmgtDetailActivity detail = openDetail(openModule(), "113學年度清寒優秀學生獎學金");
        awaitStdUuid(detail);

        TextView apply = detail.findViewById(R.id.bottomApplyBtn);
        assertEquals(View.VISIBLE, apply.getVisibility());
        assertEquals("我要申請", apply.getText().toString());
        assertEquals("低收入戶、中低收入戶", ((TextView) detail.findViewById(R.id.identityText)).getText().toString());
        tap(apply);
        tap(dialogWith(R.id.confirmApplyBtn).findViewById(R.id.confirmApplyBtn));
        SchoolServerRule.awaitMain(() -> dialogWith(R.id.registrationCompleteLayout) != null
                && dialogWith(R.id.registrationCompleteLayout).findViewById(R.id.registrationCompleteLayout).getVisibility() == View.VISIBLE);

        JSONObject body = new JSONObject(sent("apply/apply_modify").body);
        assertEquals("award-1", body.getString("award_uuid"));
        assertEquals("std-301-05", body.getString("std_uuid"));
        Dialog done = dialogWith(R.id.registrationCompleteLayout);
        assertEquals("113學年度清寒優秀學生獎學金", ((TextView) done.findViewById(R.id.scholarshipNameText)).getText().toString());
        assertEquals(1, ((android.view.ViewGroup) done.findViewById(R.id.attachmentListLayout)).getChildCount());
    }

    @Test
    public void attachmentIsDownloadedByItsToken() throws Exception {
        signIn("par");
        AwardmgtDetailActivity detail = openDetail(openModule(), "113學年度清寒優秀學生獎學金");
        android.view.ViewGroup files = detail.findViewById(R.id.attachmentListLayout);
        assertEquals("申請表.pdf", text(files.getChildAt(0), R.id.nameText));

        tap(files.getChildAt(0).findViewById(R.id.layout));
        SchoolServerRule.awaitMain(() -> "下載完成".equals(ShadowToast.getTextOfLatestToast()));

        assertNotNull(sent("award/download/"));
        File saved = new File(detail.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "申請表.pdf");
        assertTrue(saved.isFile());
    }

    @Test
    public void studentAsksToBeRecommended() throws Exception {
        signIn("std");
        AwardmgtDetailActivity detail = openDetail(openModule(), "原住民學生助學金");

        TextView recommend = detail.findViewById(R.id.topApplyBtn);
        assertEquals("我要推薦", recommend.getText().toString());
        tap(recommend);

        assertEquals(AwardmgtRecommendActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // A student has no child to look up.
        assertEquals(null, sent("parent/getchildinfo"));
    }

    @Test
    public void teacherSeesTheClassApplicationsAndAStudentsGrades() throws Exception {
        signIn("sch");
        AwardmgtMainActivity activity = openModule();
        activity.onTabSelected(1);
        SchoolServerRule.awaitMain(() -> {
            RecyclerView list = activity.findViewById(R.id.applicationSituationRecyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        });

        assertEquals("301 學生獎學金申請情形(最近3筆)", ((TextView) activity.findViewById(R.id.classTitleText)).getText().toString());
        assertEquals("{\"is_get_all\":\"1\",\"selcls\":\"301\"}", operator(sent("apply/getapplys")).toString());
        RecyclerView list = list(activity, R.id.applicationSituationRecyclerView);
        // By seat number as text, leading zeros dropped on screen.
        assertEquals("5", text(list.getChildAt(0), R.id.seatNumText));
        assertEquals("12", text(list.getChildAt(2), R.id.seatNumText));
        assertEquals("審核通過", text(list.getChildAt(0), R.id.applicationStatusText));

        tap(list.getChildAt(0).findViewById(R.id.nameText));
        SchoolServerRule.awaitMain(() -> dialogWith(R.id.semesterGradesLayout) != null);
        Dialog grades = dialogWith(R.id.semesterGradesLayout);
        assertEquals("王小明 申請學年期成績", ((TextView) grades.findViewById(R.id.titleText)).getText().toString());
        assertEquals(2, ((android.view.ViewGroup) grades.findViewById(R.id.gradesLayout)).getChildCount());
        assertEquals(View.GONE, grades.findViewById(R.id.absentText).getVisibility());
    }

    @Test
    public void applicationsScholarshipOpensReadOnly() throws Exception {
        signIn("sch");
        AwardmgtMainActivity activity = openModule();
        activity.onTabSelected(1);
        SchoolServerRule.awaitMain(() -> {
            RecyclerView list = activity.findViewById(R.id.applicationSituationRecyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        });
        RecyclerView list = list(activity, R.id.applicationSituationRecyclerView);
        tap(list.getChildAt(1).findViewById(R.id.scholarshipNameText));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("isRead", next.getStringExtra("requestCode"));
        AwardmgtDetailActivity detail = Robolectric.buildActivity(AwardmgtDetailActivity.class, next).setup().get();
        SchoolServerRule.awaitMain(() -> ((TextView) detail.findViewById(R.id.titleText)).getText().length() > 0);

        // The application's award_uuid names the scholarship.
        assertEquals("web-awardmgt/res/oauth_data/gen/award/uuid/award-2", sent("award/uuid/").path);
        assertEquals(View.GONE, detail.findViewById(R.id.topApplyBtn).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.bottomApplyBtn).getVisibility());
    }

    // ---- rules and error paths ----

    @Test
    public void failedApplyShowsTheMessage() throws Exception {
        signIn("par");
        AwardmgtDetailActivity detail = openDetail(openModule(), "113學年度清寒優秀學生獎學金");
        awaitStdUuid(detail);
        server.stop();

        tap(detail.findViewById(R.id.bottomApplyBtn));
        tap(dialogWith(R.id.confirmApplyBtn).findViewById(R.id.confirmApplyBtn));
        SchoolServerRule.awaitMain(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("無法連線到伺服器", ShadowToast.getTextOfLatestToast());
        assertEquals(null, dialogWith(R.id.registrationCompleteLayout));
    }

    @Test
    public void statusColourFollowsTheStatusText() throws Exception {
        assertEquals("#e83e3e", AwardmgtStatusUtil.getStatusStyle("未通過").getString("textColor"));
        assertEquals("#00a04a", AwardmgtStatusUtil.getStatusStyle("審核通過").getString("textColor"));
        assertEquals("#ff7600", AwardmgtStatusUtil.getStatusStyle("審核中").getString("textColor"));
        assertEquals("#5f5f5f", AwardmgtStatusUtil.getStatusStyle("已取消").getString("textColor"));
    }
}
