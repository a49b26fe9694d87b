package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.chooseDemoSchool;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.click;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.sent;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.type;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class AccountParentQrcodeActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void theCodeIsShownUntilATeacherHasScannedIt() throws Exception {
        chooseDemoSchool(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(AccountParentQrcodeActivity.class).setup().get();
        type(activity, R.id.phoneEdit, "0912345678");
        click(activity, R.id.nextBtn);
        assertEquals("0912345678", sent(server, "insertQrcode").getString("phone"));

        assertEquals("A1B2C3", sent(server, "getQrcode").getString("authcode"));
        assertNotNull(((ImageView) activity.findViewById(R.id.qrcodeImage)).getDrawable());
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.inputLayout).getVisibility() == View.VISIBLE);
        assertEquals("王大明", ((TextView) activity.findViewById(R.id.name2Text)).getText().toString());

        click(activity, R.id.loginBtn);
        assertEquals("0912345678", shadowOf(activity).getResultIntent().getStringExtra("account"));
    }

    @Test
    public void theSmsRegistrationIsTheOtherWay() {
        Activity activity = Robolectric.buildActivity(AccountParentQrcodeActivity.class).setup().get();
        type(activity, R.id.phoneEdit, "0912345678");
        click(activity, R.id.smsBtn);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountParentRegisterServerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0912345678", next.getStringExtra("phone"));
    }
}
