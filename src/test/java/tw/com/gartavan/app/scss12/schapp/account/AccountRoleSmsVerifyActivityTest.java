package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.click;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.sent;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.signInDemo;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.type;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class AccountRoleSmsVerifyActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void thePhoneIsVerifiedWithTheSmsCode() throws Exception {
        signInDemo();
        Activity activity = Robolectric.buildActivity(AccountRoleSmsVerifyActivity.class,
                new Intent().putExtra("phone", "0912345678")).setup().get();
        click(activity, R.id.sendBtn);
        assertEquals("0912345678", sent(server, "oauth_data/service/scss-app/role_sms_verify/insert").getString("phone"));
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.codeLayout).getVisibility() == View.VISIBLE);

        type(activity, R.id.codeText, "123456");
        click(activity, R.id.nextBtn);
        SchoolServerRule.awaitMain(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("success", false));
    }
}
