package tw.com.gartavan.app.scss12.schapp.models.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import account.AccountManager;
import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** The digital ID cards as the card list opens them (no extras), the stand-in answering the server's card. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static void signIn(String role, String schno) throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", role).put("idno", "A123456789")
                .put("name", "王小明").put("schname", "嘉義國小").put("schno", schno).put("cardno", "0012345678")
                .put("target_url", "https://school.example/").put("access_token", "token-1"));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void studentCardShowsNameSchoolAndCardNumberCode() throws Exception {
        signIn("std", "014569");
        MyCertificateActivity activity = Robolectric.buildActivity(MyCertificateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyCertificateActivity.class)).setup().get();

        assertEquals("新北市數位學生證", text(activity, R.id.titleText));
        assertEquals("王  小明", text(activity, R.id.nameText));
        assertEquals("嘉義國小", text(activity, R.id.schnameText));
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.barcodePic)).getDrawable()).getBitmap());
        // The general build shows the card landscape, without its title and background.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.findViewById(R.id.titleText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bgImage).getVisibility());
    }

    @Test
    public void serverCardShowsItsFrontAndTheShopLink() throws Exception {
        signIn("std", "200101");
        ChiayiCertificateActivity activity = Robolectric.buildActivity(ChiayiCertificateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChiayiCertificateActivity.class)).setup().get();
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.btn).getVisibility() == View.VISIBLE);

        assertEquals("{\"method\":\"getEntityByToken\"}", server.requests().get(0).body);
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.bgImage)).getDrawable()).getBitmap());
        assertEquals("嘉義國小", text(activity, R.id.schnameText));
        activity.findViewById(R.id.btn).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void unreachableServerShowsTheError() throws Exception {
        signIn("std", "200101");
        server.stop();
        ChiayiCertificateActivity activity = Robolectric.buildActivity(ChiayiCertificateActivity.class).setup().get();
        SchoolServerRule.awaitMain(() -> alertMessage() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

        assertEquals("無法連線到伺服器", alertMessage());
        assertEquals(View.GONE, activity.findViewById(R.id.btn).getVisibility());
    }
}
