package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.awaitText;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.sent;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.settle;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.signIn;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.tap;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.tapText;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.texts;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.withText;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.AccountManager;
import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/**
 * The contact book's screens as the homepage's module list and their callers open them, with the
 * school-server stand-in answering: the school-wide class list, the per-class settings and the
 * parents' messages to the teachers.
 */
@RunWith(RobolectricTestRunner.class)
public class HMBookScreensTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    @Test
    public void managerSeesTheWholeSchoolsClassesOfTheDay() throws Exception {
        signIn("signin/hmbook_admin");
        HMBookGroupListActivity activity = open(HMBookGroupListActivity.class,
                new Intent().putExtra("nowDate", "20261216").putExtra("prog_name_en", "web-hmbook"));
        awaitText(activity, "三年一班");

        JSONObject body = new JSONObject(sent(server, "getGroupList").body);
        assertEquals("getGroupList", body.getString("method"));
        assertEquals("20261216", body.getString("date"));
        // 25 + 20 + 30 signed of 28 + 27 + 30 pupils, the classes of both grades in one list.
        assertEquals("75/85", ((android.widget.TextView) activity.findViewById(R.id.countText)).getText().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.listRecycle)).getAdapter().getItemCount());
        // "getText" turned the medicine and temperature shortcuts on.
        awaitText(activity, "醫護單投藥");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.medText).getVisibility());
    }

    @Test
    public void aClassRowOpensThatClasssContactBook() throws Exception {
        signIn("signin/hmbook_admin");
        HMBookGroupListActivity activity = open(HMBookGroupListActivity.class, new Intent().putExtra("nowDate", "20261216"));
        awaitText(activity, "三年一班");
        // the "getText" answer sets whether teachers' posts are public
        SchoolServerRule.awaitMain(() -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(activity, "teacherPublic"));

        tapText(activity.getWindow().getDecorView(), "三年一班");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HMBookListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("301", new JSONObject(next.getStringExtra("data")).getString("clsno"));
        assertTrue(next.getBooleanExtra("clm2_teacher_public", false));
    }

    @Test
    public void aTeacherOutsideGroupModeGoesStraightToTheClassList() throws Exception {
        signIn("login");
        HMBookGroupListActivity activity = open(HMBookGroupListActivity.class, new Intent().putExtra("nowDate", "20261216"));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HMBookListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("20261216", next.getStringExtra("nowDate"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void teacherSavesTheClassSettings() throws Exception {
        signIn("login");
        HMBookTeaSettingActivity activity = open(HMBookTeaSettingActivity.class, new Intent());
        awaitText(activity, "16:30");

        Switch sign = activity.findViewById(R.id.switch1);
        Switch message = activity.findViewById(R.id.switch2);
        assertTrue(sign.isChecked());
        assertTrue(message.isChecked());
        message.setChecked(false);
        tapText(activity.getWindow().getDecorView(), "儲存");
        SchoolServerRule.awaitMain(() -> sent(server, "text/insert") != null);

        JSONArray texts = new JSONObject(sent(server, "text/insert").body).getJSONArray("texts");
        assertEquals("clm2_sign_disable_305", texts.getJSONObject(0).getString("text_title"));
        assertEquals("0", texts.getJSONObject(0).getString("text_content"));
        assertEquals("clm2_message_enable_305", texts.getJSONObject(1).getString("text_title"));
        assertEquals("0", texts.getJSONObject(1).getString("text_content"));
        assertEquals("1001,1630", texts.getJSONObject(2).getString("text_content_1"));
    }

    @Test
    public void parentOpensASubjectAndItsUnreadMessagesAreMarkedRead() throws Exception {
        signIn("login");
        HMBookParReplyListActivity activity = open(HMBookParReplyListActivity.class,
                new Intent().putExtra("nowDate", "20261216").putExtra("classid", "305"));
        awaitText(activity, "共 2 則留言，有 1 則未讀");
        assertEquals("305", new JSONObject(sent(server, "getSchsignList").body).getString("clsno"));
        assertFalse(texts(activity.getWindow().getDecorView()).contains("小明今天國語作業寫得很好。"));

        tapText(activity.getWindow().getDecorView(), "共 2 則留言，有 1 則未讀");
        assertTrue(texts(activity.getWindow().getDecorView()).contains("小明今天國語作業寫得很好。"));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("王大明(" + app.core.GlobalConfig.getInstance().getRelationName("1") + ")"));
        SchoolServerRule.awaitMain(() -> sent(server, "setSchMessageRead") != null);
        assertEquals("11", new JSONObject(sent(server, "setSchMessageRead").body).getString("ids"));
    }

    @Test
    public void parentsMessageToTheTeacherOpensTheEditorForThatSubject() throws Exception {
        signIn("login");
        HMBookParReplyListActivity activity = open(HMBookParReplyListActivity.class,
                new Intent().putExtra("nowDate", "20261216").putExtra("classid", "305"));
        awaitText(activity, "國語");

        tapText(activity.getWindow().getDecorView(), "留言給老師");
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(HMBookEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("replyToTea", next.getStringExtra("method"));
        assertEquals("國語", next.getStringExtra("subname"));
        settle();
    }

    // ---- rules ----

    @Test
    public void settingsWithoutAClassSayTheClassDataIsWrongAndClose() throws Exception {
        signIn("login");
        AccountManager.getInstance().setUser(AccountManager.getInstance().getUserProfile().getJson().put("clsno", "999"));
        HMBookTeaSettingActivity activity = open(HMBookTeaSettingActivity.class, new Intent());
        settle();

        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("班級資料異常", shadowOf(dialog).getMessage().toString());
        assertEquals(null, sent(server, "text/select"));
        tap(dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedClassListShowsTheServersMessageAndConfirmingCloses() throws Exception {
        signIn("signin/hmbook_admin");
        server.stop();
        HMBookGroupListActivity activity = open(HMBookGroupListActivity.class, new Intent().putExtra("nowDate", "20261216"));
        SchoolServerRule.awaitMain(() -> HMBookTestSupport.alertMessage() != null && !(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        settle();

        assertEquals(network.ApiCall.NO_CONNECTION, HMBookTestSupport.alertMessage());
        // One dialog for the class list, one for the settings; only the class list's closes the screen.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            tap(((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        }
        assertTrue(activity.isFinishing());
    }
}
