package tw.com.gartavan.app.scss12.schapp.models.counseling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.GlobalConfig;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class CounselingRecordActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void school() {
        GlobalConfig.getInstance().setTargetUrlBase("https://demo-es.ntpc.example/");
    }

    private SchoolServerStub.Request find(String apiName) {
        for (SchoolServerStub.Request request : server.requests()) {
            if (apiName.equals(request.apiName)) {
                return request;
            }
        }
        return null;
    }

    private Activity open(String uuid) throws Exception {
        Intent intent = new Intent().putExtra("worklib_desc", "個別輔導");
        if (uuid != null) {
            intent.putExtra("uuid", uuid);
        }
        Activity activity = Robolectric.buildActivity(CounselingRecordActivity.class, intent).setup().get();
        LinearLayout form = activity.findViewById(R.id.linear_jsonview);
        SchoolServerRule.awaitMain(() -> form.getChildCount() > 0);
        return activity;
    }

    private static void fill(ViewGroup form, int index, String text) {
        int edits = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof EditText && edits++ == index) {
                ((EditText) child).setText(text);
            }
        }
    }

    private static void confirmDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRecordIsFilledInAndSavedAndTheScreenCloses() throws Exception {
        Activity activity = open("rec-001");
        assertEquals("個別輔導", ((TextView) activity.findViewById(R.id.tv_tag)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardview_delete).getVisibility());
        JSONObject getForm = new JSONObject(find("getForm").body);
        assertEquals("WORKREC.json", getForm.getString("form_json"));
        assertEquals("rec-001", getForm.getString("recUuid"));

        ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.linear_jsonview)).getChildAt(0);
        fill(form, 1, "三年二班 王小明");
        Spinner worklib = null, role = null;
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof Spinner) {
                role = (Spinner) form.getChildAt(i);
                worklib = worklib == null ? role : worklib;
            }
        }
        worklib.setSelection(1);
        assertEquals("導師", role.getSelectedItem());
        activity.findViewById(R.id.cardview_save).performClick();
        confirmDialog();
        SchoolServerRule.awaitMain(() -> activity.isFinishing());

        JSONObject sent = new JSONObject(find("setWorkrec_save").body);
        assertEquals("1", sent.getString("recStatus"));
        assertEquals("rec-001", sent.getString("recUuid"));
        assertEquals("三年二班 王小明", sent.getJSONObject("models").getString("target"));
        assertEquals("三", sent.getJSONObject("models").getString("work_week"));
        assertEquals("團體輔導", sent.getJSONObject("models").getString("worklib"));
        assertEquals("1", sent.getJSONObject("models").getString("work_role"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aNewRecordWithABlankRequiredFieldShowsTheMessageAndSendsNothing() throws Exception {
        Activity activity = open(null);
        assertEquals(View.GONE, activity.findViewById(R.id.cardview_delete).getVisibility());
        assertFalse(new JSONObject(find("getForm").body).has("recUuid"));

        activity.findViewById(R.id.cardview_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("輔導對象 尚未填寫", shadowOf(alert).getMessage().toString());
        assertEquals(null, find("setWorkrec_submit"));
    }

    @Test
    public void theSignFlowDialogMarksTheFirstUnsignedSigner() throws Exception {
        Activity activity = open("rec-001");
        activity.findViewById(R.id.linear_approve_record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        LinearLayout rows = dialog.findViewById(R.id.linear);
        assertEquals(3, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(1)).getText().toString().contains("待簽核"));
        assertTrue(((TextView) rows.getChildAt(2)).getText().toString().contains("未簽核"));
    }
}
