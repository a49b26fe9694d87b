package tw.com.gartavan.app.scss12.schapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import account.AccountManager;
import tw.com.gartavan.app.scss12.schapp.account.AccountLoginActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherSendsASignedOutUserToSignIn() {
        AccountManager.getInstance().clearUser();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AccountLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherSendsASignedInUserToTheHomepage() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("target_url", "https://school.example/"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HomePageNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
