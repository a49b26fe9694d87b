package tw.com.gartavan.app.scss12.schapp.eii_platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.await;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.byText;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.open;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.settle;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.signIn;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.tap;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.texts;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import account.AccountManager;
import app.core.GlobalConfig;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.tools.CustomWebview;

/** The education platform's homepage: its programs from the certificate service, roles, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class EiiHomepageTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void theRolesProgramsShowAndOneOpensWithItsSecret() throws Exception {
        signIn("homepage", "eii");
        EiiHomepageActivity home = open(EiiHomepageActivity.class);
        View page = home.getWindow().getDecorView();
        await(() -> byText(page, "實習日誌") != null);
        assertTrue(texts(page).contains("實習指導教師"));

        tap(byText(page, "實習日誌"));
        await(() -> home.getSupportFragmentManager().findFragmentByTag("open_url") != null);

        CustomWebview web = (CustomWebview) home.getSupportFragmentManager().findFragmentByTag("open_url");
        assertTrue(web.getUrl(), web.getUrl().endsWith("b/app-program/p/1/login/r/angular/login/v1?uuid=demo-secret"));
    }

    @Test
    public void changingRoleSignsInWithTheChosenCertificateAndTheHomepageShowsIt() throws Exception {
        signIn("homepage", "eii");
        EiiChangeRoleActivity change = open(EiiChangeRoleActivity.class,
                new Intent().putExtra("changeRole", true).putExtra("ca_index", "2"));
        await(change::isFinishing);

        assertEquals("demo-token-eii", GlobalConfig.getInstance().getAccessToken());
        assertEquals("std", AccountManager.getInstance().getUserProfile().getUserType());
        assertEquals("實習學生", AccountManager.getInstance().getUserProfile().getPosName());

        View page = open(EiiHomepageActivity.class).getWindow().getDecorView();
        await(() -> texts(page).contains("實習學生"));
        assertTrue(texts(page).contains("示範教育大學"));
        assertNull(byText(page, "實習評量"));
    }

    @Test
    public void signingOutForgetsTheAccountAndTheDevice() throws Exception {
        signIn("homepage", "eii");
        EiiHomepageActivity home = open(EiiHomepageActivity.class);
        tap(byText(home.getWindow().getDecorView(), "設定"));
        settle();

        tap(byText(home.getWindow().getDecorView(), "登出"));
        settle();

        assertNull(AccountManager.getInstance().getUserProfile());
        boolean deviceForgotten = false;
        for (SchoolServerStub.Request request : server.requests()) {
            deviceForgotten |= request.path.equals("scss-server/service/scss/webapi/userdevice/delete");
        }
        assertTrue(deviceForgotten);
    }
}
