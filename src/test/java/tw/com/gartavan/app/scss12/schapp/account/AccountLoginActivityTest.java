package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.chooseDemoSchool;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.click;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.dialogMessage;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.find;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.sent;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.type;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import account.AccountManager;
import app.core.GlobalConfig;
import network.SchoolServerRule;
import network.ServerAddress;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private AccountLoginActivity openWithSchool() throws Exception {
        chooseDemoSchool(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
    }

    @Test
    public void signInKeepsTheServersUserAndOpensTheHomepageThroughTheLauncher() throws Exception {
        AccountLoginActivity activity = openWithSchool();
        type(activity, R.id.accountEdit, "T0001");
        type(activity, R.id.passwordEdit, "demo1234");
        click(activity, R.id.loginBtn);
        SchoolServerRule.awaitMain(activity::isFinishing);

        JSONObject body = sent(server, "login");
        assertEquals("login", body.getString("method"));
        assertEquals("T0001", body.getString("account"));
        assertEquals("demo1234", body.getString("password"));
        assertEquals("014601", body.getString("schno"));
        assertEquals(GlobalConfig.getInstance().getDeviceId(), body.getString("deviceid"));
        assertEquals("陳老師", AccountManager.getInstance().getUserProfile().getName());
        assertEquals("https://demo-es.ntpc.example/", GlobalConfig.getInstance().getTargetUrlBase());
        assertEquals("demo-token-sch", GlobalConfig.getInstance().getAccessToken());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        AccountLoginActivity activity = openWithSchool();
        type(activity, R.id.accountEdit, "T0001");
        type(activity, R.id.passwordEdit, "wrong");
        click(activity, R.id.loginBtn);
        SchoolServerRule.awaitMain(() -> !dialogMessage().isEmpty());

        assertEquals("帳號或密碼錯誤，請重新輸入", dialogMessage());
        assertNull(AccountManager.getInstance().getUserProfile());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEmptyFieldGivesANoticeAndSendsNothing() throws Exception {
        AccountLoginActivity activity = openWithSchool();
        type(activity, R.id.accountEdit, "T0001");
        click(activity, R.id.loginBtn);

        assertEquals("請輸入密碼", dialogMessage());
        assertNull(find(server.requests(), "login"));
    }

    @Test
    public void aRegistrationOpensAfterThePolicyAndItsAccountSignsIn() throws Exception {
        AccountLoginActivity activity = openWithSchool();
        click(activity, R.id.teacherRegisterBtn);
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountPolicyActivity.class.getName(), policy.getComponent().getClassName());

        shadowOf(activity).receiveResult(policy, Activity.RESULT_OK, null);
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountRegisterServerActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("sch", register.getStringExtra("loginType"));

        shadowOf(activity).receiveResult(register, AccountLoginActivity.RESULT_ACCOUNT_PASSWORD,
                new Intent().putExtra("account", "newteacher").putExtra("password", "demo1234"));
        JSONObject body = sent(server, "login");
        assertEquals("newteacher", body.getString("account"));
        SchoolServerRule.awaitMain(activity::isFinishing);
        assertTrue(AccountManager.getInstance().getUserProfile() != null);
    }

    @Test
    public void aPhoneRegistrationSignsInWithThePhoneAndThisDevice() throws Exception {
        AccountLoginActivity activity = openWithSchool();
        click(activity, R.id.parentRegisterBtn);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("account", "0912345678"));

        JSONObject body = sent(server, "login");
        assertEquals("0912345678", body.getString("phone"));
        assertEquals("par", body.getString("role"));
        assertEquals(GlobalConfig.getInstance().getDeviceId(), body.getString("deviceid"));
        assertFalse(body.has("password"));
        SchoolServerRule.awaitMain(activity::isFinishing);
        assertEquals("par", AccountManager.getInstance().getUserProfile().getUserType());
    }

    @Test
    public void theServersAnnouncementsShowBeforeSignIn() throws Exception {
        File data = folder.newFolder();
        JSONObject answer = new JSONObject().put("blocked", false).put("result", new JSONArray()
                .put(new JSONObject().put("id", 7).put("title", "系統維護公告").put("content", "本週六停機").put("sdate", "20240901")));
        Files.write(new File(data, "getAnnounce.json").toPath(), answer.toString().getBytes(StandardCharsets.UTF_8));
        SchoolServerStub announcing = new SchoolServerStub(data);
        System.setProperty(ServerAddress.PROPERTY, announcing.start(0));
        try {
            AccountLoginActivity activity = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
            SchoolServerRule.awaitMain(() -> shadowOf(activity).peekNextStartedActivity() != null);

            Intent shown = shadowOf(activity).getNextStartedActivity();
            assertEquals(FullAnnounceActivity.class.getName(), shown.getComponent().getClassName());
            assertEquals(7, new JSONArray(shown.getStringExtra("showData")).getJSONObject(0).getInt("id"));
        } finally {
            announcing.stop();
        }
    }
}
