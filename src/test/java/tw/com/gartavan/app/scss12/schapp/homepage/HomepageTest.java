package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.await;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.byText;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.open;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.settle;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.signIn;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.tap;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.texts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.eii_platform.EiiHomepageActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.BaseHomepageActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1.HomepageActivityV1;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3.HomepageActivityV3;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4.HomepageActivityV4;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.SubModuleActivity;
import tw.com.ischool.ntpc.R;

/** The default homepage: the role's modules from the stand-in, opening one, the menu, roles, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class HomepageTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private SchoolServerStub.Request request(String path) {
        for (SchoolServerStub.Request request : server.requests()) {
            if (request.path.equals(path)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void aSignedInTeacherSeesTheModulesTheServerGivesForTheRole() throws Exception {
        signIn();
        HomePageNewActivity home = open(HomePageNewActivity.class);
        await(() -> !home.getModules().isEmpty());

        SchoolServerStub.Request asked = request(BaseHomepageActivity.MODULE_PATH + "sch");
        assertNotNull(asked);
        assertEquals("demo-token-sch", asked.token);
        byText(home.getWindow().getDecorView(), "應用").performClick();
        settle();
        List<String> shown = texts(home.findViewById(R.id.container));
        assertTrue(shown.toString(), shown.contains("點名請假"));
        assertTrue(shown.toString(), shown.contains("學校日誌"));
        assertTrue(texts(home.findViewById(R.id.topBg)).contains("陳老師"));
    }

    @Test
    public void tappingAModuleOpensItsScreenWithItsKeyAndName() throws Exception {
        signIn("usertype", "par", "stdid", "S1130001");
        HomePageNewActivity home = open(HomePageNewActivity.class);
        await(() -> !home.getModules().isEmpty());
        byText(home.getWindow().getDecorView(), "應用").performClick();
        settle();

        tap(byText(home.findViewById(R.id.container), "學習資源"));

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SubModuleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("app-learning", started.getStringExtra("prog_name_en"));
        assertEquals("學習資源", started.getStringExtra("prog_name"));
    }

    @Test
    public void aModuleWhoseScreenIsNotInTheBuildOnlySaysSo() throws Exception {
        signIn();
        HomePageNewActivity home = open(HomePageNewActivity.class);
        await(() -> !home.getModules().isEmpty());
        home.setModules(new JSONArray().put(new JSONObject().put("prog_name_en", "web-later").put("prog_name", "即將推出")
                .put("icon", "no_such_icon").put("model_class", "tw.com.gartavan.app.scss12.schapp.models.later.LaterActivity")));
        byText(home.getWindow().getDecorView(), "應用").performClick();
        settle();

        tap(byText(home.findViewById(R.id.container), "即將推出"));

        assertEquals("此功能尚未開放", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void theAccountsSettingChoosesTheHomepage() throws Exception {
        assertNull(BaseHomepageActivity.getHomepageClass(RuntimeEnvironment.getApplication()));
        signIn();
        assertEquals(HomePageNewActivity.class, BaseHomepageActivity.getHomepageClass(RuntimeEnvironment.getApplication()));
        String[][] settings = {{"v1", HomepageActivityV1.class.getName()}, {"v3", HomepageActivityV3.class.getName()},
                {"v4", HomepageActivityV4.class.getName()}, {"eii", EiiHomepageActivity.class.getName()},
                // V2 shows its tabs only in the builds with feature flag 13; this build has none.
                {"v2", HomePageNewActivity.class.getName()}};
        for (String[] setting : settings) {
            signIn("homepage", setting[0]);
            assertEquals(setting[0], setting[1], BaseHomepageActivity.getHomepageClass(RuntimeEnvironment.getApplication()).getName());
        }
    }

    @Test
    public void aGuestGetsTheGuestModulesAndTheSignInLink() throws Exception {
        HomePageNewActivity home = open(HomePageNewActivity.class);
        await(() -> !home.getModules().isEmpty());

        assertNotNull(request(BaseHomepageActivity.MODULE_PATH + "tourist"));
        View signInLink = home.findViewById(R.id.gotoRegister);
        assertTrue(signInLink.isShown());
    }

    @Test
    public void theSideMenuListsTheModulesAndOpensOne() throws Exception {
        signIn("usertype", "par", "stdid", "S1130001");
        HomePageNewActivity home = open(HomePageNewActivity.class);
        await(() -> !home.getModules().isEmpty());
        View menu = home.findViewById(R.id.menuLayout);
        menu.setVisibility(View.VISIBLE);

        List<String> entries = texts(menu);
        assertTrue(entries.toString(), entries.contains("學習資源"));
        assertTrue(entries.toString(), entries.contains("登出"));
        byText(menu, "學習資源").performClick();

        assertEquals(SubModuleActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosingAnotherRoleChangesToIt() throws Exception {
        // The role list shows a parent role's child photo by its number (stdid).
        JSONArray roles = signIn().getJSONArray("roles");
        roles.getJSONObject(1).put("stdid", "1130002");
        signIn("roles", roles);
        HomePageNewActivity home = open(HomePageNewActivity.class);
        home.onAction("switch_role", new JSONObject(), -1);
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View list = dialog.findViewById(R.id.recyclerView);
        assertTrue(texts(list).toString(), texts(list).contains("(demo-es) 新北市示範國小"));

        byText(list, "陳小華家長").performClick();

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ChangeRoleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("ca_index"));
        assertTrue(started.getBooleanExtra("changeRole", false));
    }

    @Test
    public void signingOutForgetsTheAccountAndOpensTheLauncher() throws Exception {
        signIn();
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("is_agency", true).putString("webview_cookies", "c=1").apply();
        android.app.Activity below = open(android.app.Activity.class);
        app.core.GlobalConfig.getInstance().addActivity(below);
        HomePageNewActivity home = open(HomePageNewActivity.class);
        home.onAction("logout", new JSONObject(), -1);
        settle();

        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertNull(AccountManager.getInstance().getUserProfile());
        assertTrue(below.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        boolean revoked = false;
        for (SchoolServerStub.Request request : server.requests()) {
            revoked |= request.body.contains("disableAccessToken");
        }
        assertTrue(revoked);
        await(() -> request("scss-server/service/scss/webapi/userdevice/delete") != null);
        assertTrue(request("scss-server/service/scss/webapi/userdevice/delete").body.contains("\"idno\":\"A123456789\""));
        assertTrue(!prefs.getBoolean("is_agency", true) && !prefs.contains("webview_cookies"));
    }
}
