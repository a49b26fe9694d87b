package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.chooseDemoSchool;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.click;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.dialogMessage;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.sent;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.type;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** The card holder's registration and adding a device: an SMS code, then the code. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationSmsActivitiesTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void chooseSchool() throws Exception {
        chooseDemoSchool(RuntimeEnvironment.getApplication());
    }

    private static void awaitStep2(Activity activity) throws InterruptedException {
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.step2Layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aCardHolderRegistersAndSignsInWithThePhone() throws Exception {
        Activity activity = Robolectric.buildActivity(AccountCrdRegisterActivity.class).setup().get();
        type(activity, R.id.nameEdit, "張社區");
        type(activity, R.id.phoneEdit, "0933444555");
        click(activity, R.id.sendBtn);
        assertEquals("crd", sent(server, "insert_app_sub_tea_register").getString("role"));
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.authcodeEdit).getVisibility() == View.VISIBLE);
        click(activity, R.id.rightBtn);
        assertEquals("請輸入驗證碼", dialogMessage());

        type(activity, R.id.authcodeEdit, "123456");
        click(activity, R.id.rightBtn);
        JSONObject register = sent(server, "update_app_sub_tea_register");
        assertEquals("張社區", register.getString("name"));
        awaitStep2(activity);
        assertEquals("0933444555", ((TextView) activity.findViewById(R.id.phone2Text)).getText().toString());

        click(activity, R.id.loginBtn);
        assertEquals("0933444555", shadowOf(activity).getResultIntent().getStringExtra("account"));
    }

    @Test
    public void aDeviceIsAddedToTheAccountWithTheSmsCode() throws Exception {
        Activity activity = Robolectric.buildActivity(AccountAddDeviceActivity.class,
                new android.content.Intent().putExtra("phone", "0912345678")).setup().get();
        click(activity, R.id.sendBtn);
        assertEquals("0912345678", sent(server, "addDeviceSms").getString("phone"));
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.authcodeEdit).getVisibility() == View.VISIBLE);

        type(activity, R.id.authcodeEdit, "123456");
        click(activity, R.id.rightBtn);
        assertEquals("123456", sent(server, "addDevice").getString("authcode"));
        awaitStep2(activity);
    }
}
