package tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school;

import static org.junit.Assert.assertEquals;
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

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/** The after-school centres' authorisations (review) and a staff member's records, with the stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class AfterSchoolTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private SchoolServerStub.Request sentTo(String pathEnd) {
        SchoolServerStub.Request last = null;
        for (SchoolServerStub.Request request : server.requests()) {
            if (request.path.endsWith(pathEnd)) {
                last = request;
            }
        }
        return last;
    }

    @Test
    public void reviewerPassesAnApplication() throws Exception {
        signIn("login");
        AfterSchoolReviewListActivity activity = open(AfterSchoolReviewListActivity.class, new Intent());
        awaitText(activity, "共 2 筆待您審核");
        assertEquals("GET", sentTo("afterSchoolAuth/r/getPendingList").method);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("2026/12/15 09:30"));

        tap(withText(activity.getWindow().getDecorView(), "通過"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("確定通過「快樂安親班」的授權申請？"));
        tap(withText(confirm.getWindow().getDecorView(), "確定"));
        SchoolServerRule.awaitMain(() -> sentTo("afterSchoolAuth/u/approve") != null);
        awaitText(activity, "共 1 筆待您審核");
        assertEquals("as-1", new JSONObject(sentTo("afterSchoolAuth/u/approve").body).getString("uuid"));
    }

    @Test
    public void reviewerTurnsAnApplicationBackWithAReason() throws Exception {
        signIn("login");
        AfterSchoolReviewListActivity activity = open(AfterSchoolReviewListActivity.class, new Intent());
        awaitText(activity, "快樂安親班");

        tapText(activity.getWindow().getDecorView(), "退回");
        AlertDialog reject = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText memo = findEdit(reject.getWindow().getDecorView());
        memo.setText("資料不全");
        tap(reject.getButton(AlertDialog.BUTTON_POSITIVE));
        SchoolServerRule.awaitMain(() -> sentTo("afterSchoolAuth/u/reject") != null);
        settle();

        JSONObject body = new JSONObject(sentTo("afterSchoolAuth/u/reject").body);
        assertEquals("as-1", body.getString("uuid"));
        assertEquals("資料不全", body.getString("memo"));
    }

    @Test
    public void staffRecordsAreAskedForTheMonthAndThePersonsPhone() throws Exception {
        signIn("login");
        AfterSchoolRecordActivity activity = open(AfterSchoolRecordActivity.class, new Intent().putExtra("type", "access")
                .putExtra("personData", new JSONObject().put("staffName", "林美玲").put("staffMobile", "0912000111").toString()));
        awaitText(activity, "進出紀錄-林美玲");
        SchoolServerRule.awaitMain(() -> sentTo("web-smartgate/res/pass/get_list") != null);

        JSONObject body = new JSONObject(sentTo("web-smartgate/res/pass/get_list").body);
        assertEquals("0912000111", body.getString("phone"));
        assertTrue(body.getBoolean("isClm2"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theChosenMonthOutlastsARotation() throws Exception {
        signIn("login");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AfterSchoolRecordActivity.class).putExtra("type", "usage")
                .putExtra("personData", new JSONObject().put("staffName", "林美玲").put("staffMobile", "0912000111").toString());
        ActivityController<AfterSchoolRecordActivity> screen = Robolectric.buildActivity(AfterSchoolRecordActivity.class, intent).setup();
        tap(screen.get().findViewById(R.id.datebarPrev));
        String chosen = ((TextView) screen.get().findViewById(R.id.datebarDate)).getText().toString();

        screen.recreate();
        settle();
        assertEquals(chosen, ((TextView) screen.get().findViewById(R.id.datebarDate)).getText().toString());
    }

    private static EditText findEdit(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
