package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.chooseDemoSchool;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.click;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.dialogMessage;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.sent;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.type;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class AccountParentRegisterActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The registration at the demo school, its classes loaded and the SMS code sent for seat 5. */
    private Activity sendCode() throws Exception {
        chooseDemoSchool(RuntimeEnvironment.getApplication());
        JSONObject school = new JSONObject().put("name", "新北市示範國小").put("schno", "014601");
        Activity activity = Robolectric.buildActivity(AccountParentRegisterActivity.class,
                new Intent().putExtra("schObj", school.toString())).setup().get();
        SchoolServerRule.awaitMain(() -> text(activity, R.id.classText).equals("三年五班"));
        type(activity, R.id.seatnoEdit, "5");
        type(activity, R.id.phoneEdit, "0912345678");
        click(activity, R.id.sendBtn);
        JSONObject sms = sent(server, "insertAppRegister");
        assertEquals("305", sms.getString("classno"));
        assertEquals("05", sms.getString("seatno"));
        assertEquals("0912345678", sms.getString("phone"));
        SchoolServerRule.awaitMain(() -> text(activity, R.id.parnameText).equals("王大明"));
        return activity;
    }

    @Test
    public void aParentRegistersWithTheSmsCodeAndSignsInWithThePhone() throws Exception {
        Activity activity = sendCode();
        type(activity, R.id.authcodeEdit, "123456");
        click(activity, R.id.rightBtn);
        JSONObject register = sent(server, "updateAppRegister");
        assertEquals("王大明", register.getString("parname"));
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.step2Layout).getVisibility() == View.VISIBLE);
        assertEquals("王小明", text(activity, R.id.name2Text));

        click(activity, R.id.loginBtn);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("0912345678", shadowOf(activity).getResultIntent().getStringExtra("account"));
    }

    @Test
    public void aWrongCodeKeepsTheFirstStep() throws Exception {
        Activity activity = sendCode();
        type(activity, R.id.authcodeEdit, "000000");
        click(activity, R.id.rightBtn);
        SchoolServerRule.awaitMain(() -> !dialogMessage().isEmpty());

        assertEquals("驗證碼錯誤", dialogMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.step1Layout).getVisibility());
    }
}
