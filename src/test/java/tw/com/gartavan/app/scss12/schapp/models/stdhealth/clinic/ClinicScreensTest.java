package tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * The re-examination clinic screens: a student's clinic notices (from the health record) and the
 * clinic staff's own screen (its details and staff), with the stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class ClinicScreensTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private JSONObject user;

    @Before
    public void signIn() throws Exception {
        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        user = new JSONObject(answer).getJSONObject("user");
        AccountManager.getInstance().setUser(user);
    }

    private SchoolServerStub.Request last(String path) {
        for (int i = server.requests().size() - 1; i >= 0; i--) {
            if (server.requests().get(i).path.equals(path)) return server.requests().get(i);
        }
        return null;
    }

    @Test
    public void aStudentsNoticesShowWhatIsDueAndTheQrCodeOnceTheBannerIsClosed() throws Exception {
        ClinicListActivity list = Robolectric.buildActivity(ClinicListActivity.class, new Intent().putExtra("stdid", 1130001)).setup().get();
        SchoolServerRule.awaitMain(() -> withText(list, "視力檢查結果通知單") != null);
        assertTrue(last("web-clinic/list/r/std_clinic_list").query.contains("stdid=1130001"));
        TextView due = row(withText(list, "視力檢查結果通知單")).findViewById(R.id.tv_content);
        assertTrue(due.getText().toString().startsWith("請於115-12-31 ("));

        list.findViewById(R.id.img_ad_close).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.layout_ad).getVisibility());
        View qr = row(withText(list, "視力檢查結果通知單")).findViewById(R.id.btn_qrcode);
        qr.performClick();
        assertEquals("視力 113-1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aParentGetsATabPerChildWithNotices() throws Exception {
        user.put("usertype", "par");
        AccountManager.getInstance().setUser(user);
        data.RoleRepository.getInstance().saveRoles(user.getJSONArray("roles"));
        ClinicListActivity list = Robolectric.buildActivity(ClinicListActivity.class).setup().get();
        ViewGroup tabs = list.findViewById(R.id.tabRecyclerView);
        SchoolServerRule.awaitMain(() -> tabs.getChildCount() == 1 && withText(list, "視力檢查結果通知單") != null);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertTrue(last("web-clinic/list/r/std_clinic_count").query.contains("stdids=1130002"));
        assertTrue(last("web-clinic/list/r/std_clinic_list").query.contains("stdid=1130002"));
        assertEquals("3", ((TextView) tabs.getChildAt(0).findViewById(R.id.tv_count)).getText().toString());
        assertEquals("陳小華", ((TextView) tabs.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    private ClinicDocManageActivity openClinic() throws Exception {
        JSONObject clinic = new JSONObject().put("uuid", "sight-001").put("name", "光明眼科診所").put("staff_auth", "4").put("staff_posname", "醫師");
        ClinicDocManageActivity manage = Robolectric.buildActivity(ClinicDocManageActivity.class,
                new Intent().putExtra("clinic", clinic.toString())).setup().get();
        SchoolServerRule.awaitMain(() -> "0229601234".equals(((EditText) manage.findViewById(R.id.edit_phone)).getText().toString()));
        return manage;
    }

    @Test
    public void theClinicSavesItsDetails() throws Exception {
        ClinicDocManageActivity manage = openClinic();
        assertEquals("陳老師醫師", ((TextView) manage.findViewById(R.id.tv_docname)).getText().toString());
        ((EditText) manage.findViewById(R.id.edit_opentime)).setText("週一至週六 9:00-21:00");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        manage.findViewById(R.id.btn_save).performClick();
        SchoolServerRule.awaitMain(() -> last("web-schsearch/service/oauth_data/sight/update") != null);
        SchoolServerRule.awaitMain(() -> "編輯成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        JSONObject sent = new JSONObject(last("web-schsearch/service/oauth_data/sight/update").body);
        assertEquals("updateClinicPortalSight", sent.getString("method"));
        assertEquals("週一至週六 9:00-21:00", sent.getString("open_memo"));
        assertEquals("65000010", sent.getString("ccity_id"));
    }

    @Test
    public void aClinicWithoutAPhoneIsNotSaved() throws Exception {
        ClinicDocManageActivity manage = openClinic();
        ((EditText) manage.findViewById(R.id.edit_phone)).setText("");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        manage.findViewById(R.id.btn_save).performClick();
        assertEquals("請輸入診所市話", ShadowToast.getTextOfLatestToast());
        assertNull(last("web-schsearch/service/oauth_data/sight/update"));
    }

    @Test
    public void theStaffTabListsTheStaffAndCountsTheRegistered() throws Exception {
        ClinicDocManageActivity manage = openClinic();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        manage.findViewById(R.id.btn_person_setting).performClick();
        SchoolServerRule.awaitMain(() -> withText(manage, "王護理師") != null);
        assertEquals("總計 2人 / 已註冊 1人", ((TextView) manage.findViewById(R.id.tv_person_count)).getText().toString());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.layout_person_setting).getVisibility());
        assertEquals(View.GONE, manage.findViewById(R.id.layout_clinic_setting).getVisibility());
    }

    private static View row(View view) {
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private static View withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
