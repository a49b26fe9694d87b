package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.click;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.sent;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.signInDemo;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.type;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import data.RoleRepository;
import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class AccountParentNewRelActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void aSignedInParentAddsAChildWithTheSmsCodeAndGetsItsRole() throws Exception {
        signInDemo();
        RoleRepository.getInstance().clear();
        Activity activity = Robolectric.buildActivity(AccountParentNewRelActivity.class,
                new Intent().putExtra("schno", "014601").putExtra("schname", "新北市示範國小")).setup().get();
        SchoolServerRule.awaitMain(() -> "三年五班".equals(((TextView) activity.findViewById(R.id.classText)).getText().toString()));

        type(activity, R.id.seatnoEdit, "7");
        type(activity, R.id.phoneEdit, "0912345678");
        click(activity, R.id.sendBtn);
        assertEquals("07", sent(server, "getNewParRelSMS").getString("seatno"));
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.rightBtn).getVisibility() == View.VISIBLE);

        type(activity, R.id.authcodeEdit, "123456");
        click(activity, R.id.rightBtn);
        assertEquals("123456", sent(server, "newParrel").getString("authcode"));
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.step2Layout).getVisibility() == View.VISIBLE);
        assertEquals("陳小華", ((TextView) activity.findViewById(R.id.stdnameText3)).getText().toString());

        click(activity, R.id.loginBtn);
        SchoolServerRule.awaitMain(activity::isFinishing);
        assertEquals(2, RoleRepository.getInstance().getRoles().size());
    }
}
