package tw.com.gartavan.app.scss12.schapp.account.tea_regist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.core.GlobalConfig;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class AccountTeacherRegisterActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject sent(String path) throws Exception {
        SchoolServerRule.awaitMain(() -> find(path) != null);
        return new JSONObject(find(path).body);
    }

    private SchoolServerStub.Request find(String path) {
        List<SchoolServerStub.Request> requests = server.requests();
        for (SchoolServerStub.Request request : requests) {
            if (request.path.equals(path)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void aTeacherRegistersWithTheSmsCodeAndTheSuccessScreenOpens() throws Exception {
        GlobalConfig.getInstance().setTargetUrlBase("https://demo-es.ntpc.example/");
        JSONObject school = new JSONObject().put("name", "新北市示範國小").put("schno", "014601").put("country", "新北市");
        Activity activity = Robolectric.buildActivity(AccountTeacherRegisterActivity.class,
                new Intent().putExtra("schObj", school.toString())).setup().get();

        type(activity, R.id.et_phone, "0912345678");
        click(activity, R.id.btn_send_sms);
        assertEquals("sch", sent("b/authentication/p/1/teaRegister/c/send_code").getString("role"));
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.ll_next).isEnabled());

        type(activity, R.id.et_auth_code, "123456");
        click(activity, R.id.ll_next);
        assertEquals("log-0001", sent("b/authentication/p/1/teaRegister/u/verify_code").getString("verifyLogUuid"));
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.cl_step2).getVisibility() == View.VISIBLE);

        type(activity, R.id.et_id_number, "A123456789");
        type(activity, R.id.et_email, "teacher@school.example");
        type(activity, R.id.tv_birthday, "1990-04-01");
        type(activity, R.id.et_account, "newteacher");
        type(activity, R.id.et_password, "demo1234");
        click(activity, R.id.ll_next);
        JSONObject complete = sent("b/authentication/p/1/teaRegister/u/complete");
        assertEquals("19900401", complete.getString("birthday"));
        SchoolServerRule.awaitMain(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent success = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountTeacherRegisterSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("newteacher", success.getStringExtra("account"));
    }

    @Test
    public void theSuccessScreenHandsTheAccountAndPasswordBackToSignInWith() {
        Activity activity = Robolectric.buildActivity(AccountTeacherRegisterSuccessActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountTeacherRegisterSuccessActivity.class)
                        .putExtra("account", "newteacher").putExtra("password", "demo1234")).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.accountText)).getText().toString().contains("newteacher"));

        click(activity, R.id.loginBtn);
        assertEquals(105, shadowOf(activity).getResultCode());
        assertEquals("demo1234", shadowOf(activity).getResultIntent().getStringExtra("password"));
    }
}
