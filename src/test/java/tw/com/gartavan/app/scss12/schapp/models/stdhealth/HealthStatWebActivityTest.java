package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import account.AccountManager;
import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** The health statistics page (網頁版): the school's statistics page on the school server, and 返回. */
@RunWith(RobolectricTestRunner.class)
public class HealthStatWebActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        AccountManager.getInstance().setUser(new JSONObject(answer).getJSONObject("user"));
    }

    @Test
    public void opensTheSchoolsStatisticsPageAndGoesBack() {
        HealthStatWebActivity stat = Robolectric.buildActivity(HealthStatWebActivity.class, new Intent()).setup().get();
        String url = shadowOf((WebView) stat.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("module/bigdata/module/bigdata/a4-ntpc/home-ntpc/014601"));
        stat.findViewById(R.id.backButton).performClick();
        assertTrue(stat.isFinishing());
    }
}
