package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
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

import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import keyboard.NumKeyboardListener;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.fragment.LsnmgtEmptySearchFragment;
import tw.com.ischool.ntpc.R;

/** Lesson management: the week plan, the substitute note, the empty-lesson search, the score pads. */
@RunWith(RobolectricTestRunner.class)
public class LsnmgtScreensTest {

    /** The lesson the callers pass as "data" (the module list's row carries the same). */
    static final String LESSON = "{\"clsno\":\"305\",\"clsname\":\"三年五班\",\"subno\":\"M01\",\"subname\":\"數學\","
            + "\"teaStr\":\"陳老師\",\"stime\":\"0840\",\"etime\":\"0920\"}";

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        JSONArray teachers = new JSONArray()
                .put(new JSONObject().put("teaid", "1001").put("teaname", "陳老師").put("posid", "T01").put("posname", "導師"))
                .put(new JSONObject().put("teaid", "1002").put("teaname", "林老師").put("posid", "T02").put("posname", "科任"));
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("name", "陳老師")
                .put("schno", "014601").put("seyear", "113").put("sesem", "1")
                .put("target_url", "https://demo-es.ntpc.example/").put("access_token", "token-lsn")
                .put("teachers", teachers));
    }

    private SchoolServerStub.Request find(String apiName) {
        for (SchoolServerStub.Request r : server.requests()) {
            if (apiName.equals(r.apiName) || r.path.endsWith(apiName)) return r;
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void thePlanListsTheWeeksAndAWeekGoesBack() throws Exception {
        Intent intent = new Intent().putExtra("data", LESSON);
        LsnmgtPlanListActivity plan = Robolectric.buildActivity(LsnmgtPlanListActivity.class, intent).setup().get();
        assertEquals("數學(08:40-09:20)", text(plan, R.id.clsText));
        assertEquals("三年五班", text(plan, R.id.lsnNameText));

        RecyclerView list = plan.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        JSONObject sent = new JSONObject(find("getWeeksNieplt").body);
        assertEquals("getWeeksNieplt", sent.getString("method"));
        assertEquals("3", sent.getString("year"));
        assertEquals("305", sent.getString("classid"));
        assertEquals("M01", sent.getString("subno"));
        assertEquals("113", sent.getString("seyear"));

        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View second = list.getChildAt(1);
        assertEquals("第 2 週", ((TextView) second.findViewById(R.id.weekText)).getText().toString());
        assertEquals("數學 3 節", ((TextView) second.findViewById(R.id.lsnText)).getText().toString());
        second.findViewById(R.id.layout).performClick();
        assertTrue(plan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(plan).getResultCode());
        assertEquals(2, shadowOf(plan).getResultIntent().getIntExtra("weekno", 0));
    }

    @Test
    public void aPlanWithoutALessonSaysSoAndCloses() throws Exception {
        LsnmgtPlanListActivity plan = Robolectric.buildActivity(LsnmgtPlanListActivity.class,
                new Intent().putExtra("data", "課表")).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("課表資料有誤", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(plan.isFinishing());
        assertNull(find("getWeeksNieplt"));
    }

    @Test
    public void theNoteShowsTheLessonAndItsCodeAndGoesOnToTheNextStep() throws Exception {
        LsnmgtAgentNoteActivity note = Robolectric.buildActivity(LsnmgtAgentNoteActivity.class,
                new Intent().putExtra("data", LESSON)).setup().get();
        assertEquals("數學(08:40-09:20)", text(note, R.id.clsText));
        assertEquals("陳老師", text(note, R.id.teaText));
        assertTrue(((ImageView) note.findViewById(R.id.qrcodePIc)).getDrawable() instanceof BitmapDrawable);

        note.findViewById(R.id.nextBtn).performClick();
        Intent next = shadowOf(note).getNextStartedActivity();
        assertEquals(LsnmgtAgentQrcodeActivity.class.getName(), next.getComponent().getClassName());
        LsnmgtAgentQrcodeActivity qr = Robolectric.buildActivity(LsnmgtAgentQrcodeActivity.class, next).setup().get();
        assertEquals("三年五班", text(qr, R.id.lsnNameText));

        shadowOf(note).receiveResult(next, Activity.RESULT_CANCELED, null);
        assertTrue(note.isFinishing());
    }

    @Test
    public void aLibraryLessonShowsItsRoom() throws Exception {
        String lesson = new JSONObject(LESSON).put("chklib", "20").put("room_desc", "圖書館").toString();
        LsnmgtAgentNoteActivity note = Robolectric.buildActivity(LsnmgtAgentNoteActivity.class,
                new Intent().putExtra("data", lesson)).setup().get();
        assertEquals("三年五班(08:40-09:20)", text(note, R.id.clsText));
        assertEquals("圖書館", text(note, R.id.lsnNameText));
    }

    @Test
    public void chosenTeachersGetTheirEmptyLessons() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout box = new FrameLayout(host);
        box.setId(View.generateViewId());
        host.setContentView(box);
        host.getSupportFragmentManager().beginTransaction().add(box.getId(), LsnmgtEmptySearchFragment.newInstance()).commitNow();
        assertEquals(View.VISIBLE, host.findViewById(R.id.linear_nodata).getVisibility());

        host.findViewById(R.id.tv_select).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, picker.getListView().getAdapter().getCount());
        shadowOf(picker).clickOnItem(0);
        shadowOf(picker).clickOnItem(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ViewGroup schedule = host.findViewById(R.id.linear_schedule);
        SchoolServerRule.awaitMain(() -> schedule.getChildCount() == 3);
        JSONObject sent = new JSONObject(find("lsnclsfindemptybytealist/select").body);
        assertEquals("lsncls_find_empty_by_tealist", sent.getString("keyword"));
        assertEquals(1001, sent.getJSONArray("tealist").getJSONObject(0).getInt("teaid"));
        assertEquals(1002, sent.getJSONArray("tealist").getJSONObject(1).getInt("teaid"));
        assertEquals("已選 (2)", ((TextView) host.findViewById(R.id.tv_select)).getText().toString());
        View first = schedule.getChildAt(0);
        assertEquals("08:40~09:20", ((TextView) first.findViewById(R.id.tv_time)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_lsn_w1).getVisibility());
        assertTrue(first.findViewById(R.id.tv_lsn_w2).getVisibility() != View.VISIBLE);
    }

    @Test
    public void removingTheLastTeacherAsksNothingAndShowsTheHint() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout box = new FrameLayout(host);
        box.setId(View.generateViewId());
        host.setContentView(box);
        host.getSupportFragmentManager().beginTransaction().add(box.getId(), LsnmgtEmptySearchFragment.newInstance()).commitNow();
        host.findViewById(R.id.tv_select).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SchoolServerRule.awaitMain(() -> find("lsnclsfindemptybytealist/select") != null
                && ((ViewGroup) host.findViewById(R.id.grid_teacher)).getChildCount() > 0);
        settle();
        int asked = server.requests().size();

        ViewGroup grid = host.findViewById(R.id.grid_teacher);
        assertEquals("科任 林老師", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
        grid.getChildAt(0).findViewById(R.id.layout).performClick();
        settle();
        assertEquals(asked, server.requests().size());
        assertEquals(View.VISIBLE, host.findViewById(R.id.linear_nodata).getVisibility());
        assertEquals("選擇老師", ((TextView) host.findViewById(R.id.tv_select)).getText().toString());
    }

    /** A screen that takes the score pads' keys. */
    public static class PadHost extends FragmentActivity implements NumKeyboardListener {
        final List<String> keys = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            FrameLayout box = new FrameLayout(this);
            box.setId(R.id.container);
            setContentView(box);
        }

        @Override public void onDigit(String digit) { keys.add(digit); }
        @Override public void onClear() { keys.add("clear"); }
        @Override public void onBackspace() { keys.add("back"); }
        @Override public void onEnter() { keys.add("enter"); }
        @Override public void onMissTest() { keys.add("miss"); }
        @Override public void onOut() { keys.add("out"); }
    }

    @Test
    public void theScorePadsHandTheirKeysToTheScreen() {
        PadHost host = Robolectric.buildActivity(PadHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(R.id.container, new numKeyboardForTestInput(host)).commitNow();
        host.findViewById(R.id.num7).performClick();
        host.findViewById(R.id.backspace).performClick();
        host.findViewById(R.id.missTest).performClick();
        host.findViewById(R.id.enter).performClick();
        assertEquals("[7, back, miss, enter]", host.keys.toString());

        host.keys.clear();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, new numKeyboardForTestInput2(host)).commitNow();
        host.findViewById(R.id.num3).performClick();
        host.findViewById(R.id.outbtn).performClick();
        assertEquals("[3, out]", host.keys.toString());
    }
}
