package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.click;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.sent;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.signInDemo;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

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
public class ThirdPartyAccountActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void aFacebookAccountChosenOnTheDeviceIsBound() throws Exception {
        signInDemo();
        Activity activity = Robolectric.buildActivity(ThirdPartyAccountActivity.class).setup().get();
        TextView google = activity.findViewById(R.id.googleLoginBtn);
        SchoolServerRule.awaitMain(() -> google.getText().toString().equals("取消綁定"));
        assertEquals("demo.teacher@gmail.com", ((TextView) activity.findViewById(R.id.tv_googleUserEmail)).getText().toString());

        click(activity, R.id.facebookLoginBtn);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "demo.teacher@facebook.example"));
        JSONObject bind = sent(server, "web-app_program/service/oauth_data/third_party_account/update");
        assertEquals("facebook", bind.getString("optype"));
        assertEquals("demo.teacher@facebook.example", bind.getString("opid"));
    }
}
