package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.sent;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.signInDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeWebLoginActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void allowingAWebSignInSendsTheAnswerForItsRequest() throws Exception {
        signInDemo();
        Activity activity = Robolectric.buildActivity(AuthorizeWebLoginActivity.class, new Intent()
                .putExtra("uuid", "sso-42").putExtra("auth_type", "web").putExtra("device", "Chrome")).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_location).getVisibility());

        activity.findViewById(R.id.btn_confirm).performClick();
        JSONObject body = sent(server, "web-app_program/service/oauth_data/qrcode_sso/update");
        assertEquals("sso-42", body.getString("uuid"));
        assertEquals("true", body.getString("accept_login"));
        SchoolServerRule.awaitMain(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("授權成功", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, activity.isFinishing());
    }
}
