package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.dialogMessage;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.sent;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.signInDemo;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import account.AccountManager;
import app.core.GlobalConfig;
import model.UserProfile;
import network.SchoolServerRule;
import tw.com.gartavan.app.scss12.schapp.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ChangeRoleActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static Intent changeTo(String caIndex) {
        return new Intent().putExtra("targetUrl", "https://demo-es.ntpc.example/").putExtra("ca_index", caIndex)
                .putExtra("school_type", "es").putExtra("changeRole", true);
    }

    @Test
    public void theChosenRoleBecomesTheAccountsAndItsHomepageOpens() throws Exception {
        signInDemo();
        Activity activity = Robolectric.buildActivity(ChangeRoleActivity.class, changeTo("2")).setup().get();
        assertEquals("2", sent(server, "changeRole").getString("ca_index"));
        SchoolServerRule.awaitMain(activity::isFinishing);

        UserProfile user = AccountManager.getInstance().getUserProfile();
        assertEquals("par", user.getUserType());
        assertEquals("1130002", user.getStudentId());
        assertEquals("demo-token-role", GlobalConfig.getInstance().getAccessToken());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRoleTheAccountLacksStaysUnchanged() throws Exception {
        signInDemo();
        Activity activity = Robolectric.buildActivity(ChangeRoleActivity.class, changeTo("99")).setup().get();

        assertEquals("找不到此角色，請重新登入", dialogMessage());
        assertEquals("sch", AccountManager.getInstance().getUserProfile().getUserType());
        assertEquals(0, server.requests().size());
    }
}
