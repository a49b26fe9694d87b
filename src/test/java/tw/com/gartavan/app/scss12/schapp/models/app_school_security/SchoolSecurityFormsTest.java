package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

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

import java.time.Duration;

import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.settings.SchoolSecuritySettingActivity;
import tw.com.ischool.ntpc.R;

/** The parent's authorisation of someone else to pick up, and the staff's pick-up settings. */
@RunWith(RobolectricTestRunner.class)
public class SchoolSecurityFormsTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static int tests;

    @Before
    public void tick() {
        ShadowSystemClock.advanceBy(Duration.ofDays(++tests));
    }

    private SchoolServerStub.Request sent(String service) {
        return server.requests().stream().filter(r -> r.path.endsWith("/" + service)).reduce((a, b) -> b).get();
    }

    private static SchoolSecurityBehalfPickUpApplyActivity openApply() throws Exception {
        SchoolSecurityMainActivityTest.signIn("par");
        SchoolSecurityBehalfPickUpApplyActivity activity = Robolectric.buildActivity(SchoolSecurityBehalfPickUpApplyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SchoolSecurityBehalfPickUpApplyActivity.class)).setup().get();
        FlexboxLayout history = activity.findViewById(R.id.selectFillHistoryLayout);
        SchoolServerRule.awaitMain(() -> history.getChildCount() > 0);
        return activity;
    }

    private static String field(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void parentAuthorisesAnEarlierPersonAgain() throws Exception {
        SchoolSecurityBehalfPickUpApplyActivity activity = openApply();
        FlexboxLayout history = activity.findViewById(R.id.selectFillHistoryLayout);
        assertEquals(2, history.getChildCount());
        assertEquals("李大明", ((TextView) history.getChildAt(1)).getText().toString());

        history.getChildAt(1).performClick();
        assertEquals("舅舅", field(activity, R.id.personTitleEditText));
        assertEquals("0933444555", field(activity, R.id.personPhoneEditText));
        activity.findViewById(R.id.behalfPickUpApplyBtn).performClick();
        SchoolServerRule.awaitMain(() -> "授權成功".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject sent = new JSONObject(sent("new_auth_rel").body);
        assertEquals("李大明", sent.getString("rel_name"));
        assertEquals("舅舅", sent.getString("rel_pos"));
        assertEquals("0933444555", sent.getString("rel_tel"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void emptyFieldShowsItsMessageAndSendsNothing() throws Exception {
        SchoolSecurityBehalfPickUpApplyActivity activity = openApply();
        ((EditText) activity.findViewById(R.id.personTitleEditText)).setText("阿姨");
        activity.findViewById(R.id.behalfPickUpApplyBtn).performClick();

        assertEquals("請填寫接送人姓名", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("/new_auth_rel")));
    }

    private static SchoolSecuritySettingActivity openSettings() throws Exception {
        SchoolSecurityMainActivityTest.signIn("sch");
        SchoolSecuritySettingActivity activity = Robolectric.buildActivity(SchoolSecuritySettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SchoolSecuritySettingActivity.class)).setup().get();
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.pickupStartEditText) != null);
        return activity;
    }

    @Test
    public void staffChangesThePickUpHoursAndRights() throws Exception {
        SchoolSecuritySettingActivity activity = openSettings();
        assertEquals("16:00", field(activity, R.id.pickupStartEditText));
        assertTrue(((SwitchCompat) activity.findViewById(R.id.arriveNoticeSwitch)).isChecked());
        ((EditText) activity.findViewById(R.id.pickupEndEditText)).setText("18:30");

        activity.onTabSelected(1); // 權限設定
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView people = SchoolSecurityMainActivityTest.list(activity, R.id.permissionRecyclerView);
        assertEquals(3, people.getAdapter().getItemCount());
        View third = people.getLayoutManager().findViewByPosition(2);
        assertEquals("幼兒園教保員 張老師", SchoolSecurityMainActivityTest.text(third, R.id.nameText));
        CheckBox edit = third.findViewById(R.id.editCheck);
        assertFalse(edit.isChecked());
        edit.performClick();

        TextView save = SchoolSecurityMainActivityTest.findText(activity.findViewById(R.id.modeltopLayout), "儲存");
        save.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否儲存設定？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SchoolServerRule.awaitMain(activity::isFinishing);

        JSONObject sent = new JSONObject(sent("set_pickup_settings").body);
        assertEquals("18:30", sent.getString("pickup_end"));
        assertEquals("1", sent.getJSONArray("auth_list").getJSONObject(2).getString("edit_right"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("設定成功。", ShadowToast.getTextOfLatestToast());
    }
}
