package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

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

import account.AccountManager;
import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** The parent-child account binding form, as the module list opens it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class PSRegActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        AccountManager.getInstance().setUser(new JSONObject(answer).getJSONObject("user"));
    }

    private PSRegActivity openAndAgree() {
        PSRegActivity form = Robolectric.buildActivity(PSRegActivity.class).setup().get();
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) agreement.findViewById(R.id.checkBox)).setChecked(true);
        agreement.findViewById(R.id.tv_confirm).performClick();
        ShadowLooper.idleMainLooper();
        return form;
    }

    private static void fill(PSRegActivity form, String relation, String idno, String mail) {
        ((EditText) form.findViewById(R.id.edit_relation1)).setText(relation);
        ((EditText) form.findViewById(R.id.edit_idno1)).setText(idno);
        ((EditText) form.findViewById(R.id.edit_mail1)).setText(mail);
    }

    @Test
    public void agreeingAndSendingTheFirstApplicantShowsTheSchoolWillReview() throws Exception {
        PSRegActivity form = openAndAgree();
        assertEquals("0912345678", ((EditText) form.findViewById(R.id.edit_gsm1)).getText().toString());
        fill(form, "父", "A123456789", "parent@example.com");
        form.findViewById(R.id.linear_send).performClick();
        SchoolServerRule.awaitMain(() -> !server.requests().isEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("恭喜您"));

        JSONObject sent = new JSONObject(server.requests().get(0).body);
        assertEquals("web-stdbasicmgt/service/oauth_data/app_psreg/update", server.requests().get(0).path);
        assertEquals("1", sent.getString("famod"));
        assertEquals("陳老師", sent.getString("fname"));
        assertEquals("A123456789", sent.getString("fidno"));
        assertEquals("44", sent.getString("status"));
        assertEquals("1", sent.getString("agree1"));
    }

    @Test
    public void aWrongIdNumberIsToldAndNothingIsSent() {
        PSRegActivity form = openAndAgree();
        fill(form, "父", "12345", "parent@example.com");
        form.findViewById(R.id.linear_send).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("第一位身分證字號格式錯誤", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void theSecondApplicantMustDifferFromTheFirst() {
        PSRegActivity form = openAndAgree();
        fill(form, "父", "A123456789", "parent@example.com");
        form.findViewById(R.id.radio_two).performClick();
        ((EditText) form.findViewById(R.id.edit_name2)).setText("林媽媽");
        ((EditText) form.findViewById(R.id.edit_relation2)).setText("母");
        ((EditText) form.findViewById(R.id.edit_idno2)).setText("A123456789");
        form.findViewById(R.id.linear_send).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("第二位與第一位身分證字號不可相同", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void refusingSendsTheRefusalAndCloses() throws Exception {
        PSRegActivity form = Robolectric.buildActivity(PSRegActivity.class).setup().get();
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        agreement.findViewById(R.id.tv_cancel).performClick();
        assertTrue(form.isFinishing());
        SchoolServerRule.awaitMain(() -> !server.requests().isEmpty());
        JSONObject sent = new JSONObject(server.requests().get(0).body);
        assertEquals("41", sent.getString("status"));
        assertEquals("0", sent.getString("agree1"));
        assertFalse(sent.has("famod"));

        // the answer, once posted, reaches the closed page, which shows nothing more
        long end = System.currentTimeMillis() + 5_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(5);
        ShadowLooper.idleMainLooper();
        assertSame(agreement, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dismissingTheAgreementWithBackClosesThePageAndSendsNothing() {
        PSRegActivity form = Robolectric.buildActivity(PSRegActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
        assertTrue(server.requests().isEmpty());
    }
}
