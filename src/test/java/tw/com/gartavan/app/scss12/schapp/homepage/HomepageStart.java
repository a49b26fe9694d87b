package tw.com.gartavan.app.scss12.schapp.homepage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import account.AccountManager;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.BaseHomepageActivity;
import tw.com.ischool.ntpc.StartProgram;

/**
 * The start command signed in (not a test: run it by name). Before StartProgram runs, the user of
 * the stand-in's sign-in answer (stubs/server/data/login.json, "user") is signed in, with each
 * -Dlogin.KEY=VALUE replacing the user's KEY (a VALUE starting with [ or { is JSON), e.g.
 * -Dlogin.usertype=par -Dlogin.homepage=v1. Without -Dscreen it opens the homepage that the user's
 * settings choose (BaseHomepageActivity.getHomepageClass), as the launcher does for a signed-in user.
 *
 *     mvn -q test -Dtest=HomepageStart -Dsurefire.failIfNoSpecifiedTests=false ... \
 *         -Dlogin.homepage=v3 [-Dclicks=...]
 */
public class HomepageStart extends StartProgram {

    @Before
    public void signIn() throws IOException, JSONException {
        JSONObject user = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")),
                StandardCharsets.UTF_8)).getJSONObject("user");
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("login.")) {
                String value = System.getProperty(name);
                user.put(name.substring(6), value.startsWith("[") || value.startsWith("{") ? new JSONTokener(value).nextValue() : value);
            }
        }
        AccountManager.getInstance().setUser(user);
        if (System.getProperty("screen") == null) {
            System.setProperty("screen", BaseHomepageActivity.getHomepageClass(RuntimeEnvironment.getApplication()).getName());
        }
    }
}
