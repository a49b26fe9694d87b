package tw.com.gartavan.app.scss12.schapp.models.app_album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import account.AccountManager;
import codec.ParamEncoder;
import config.ApiUrls;

/** The album module's settings from the account's module list, and the delete call's parameter. */
@RunWith(RobolectricTestRunner.class)
public class AlbumSettingsTest {

    private static void signIn(JSONObject module) throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch")
                .put("modules", new JSONArray().put(module)));
    }

    @Test
    public void onlyManagersSeeHiddenAlbumsAndReviewApplications() throws Exception {
        signIn(new JSONObject().put("prog_name_en", "web-album").put("permission", "4"));
        assertTrue(ApiUrls.isAdmin());
        assertTrue(ApiUrls.isAdmin());

        signIn(new JSONObject().put("prog_name_en", "web-album").put("permission", "3"));
        assertFalse(ApiUrls.isAdmin());
        assertFalse(ApiUrls.isAdmin());

        signIn(new JSONObject().put("prog_name_en", "app-survey123").put("permission", "4"));
        assertFalse(ApiUrls.isAdmin());
    }

    @Test
    public void theTitleIsTheModulesNameOrTheDefault() throws Exception {
        signIn(new JSONObject().put("prog_name_en", "web-album").put("prog_name", "電子相簿"));
        ApiUrls.init(RuntimeEnvironment.getApplication());
        assertEquals("電子相簿", ApiUrls.navigationStyle);
        assertEquals("電子相簿", ApiUrls.moduleName);

        signIn(new JSONObject().put("prog_name_en", "web-album"));
        ApiUrls.init(RuntimeEnvironment.getApplication());
        assertEquals(ApiUrls.DEFAULT_NAME, ApiUrls.navBarTheme);
    }

    @Test
    public void theDeleteParameterIsBase64OfTheJsonEscapedForTheQuery() throws Exception {
        String json = "{\"uuid\":\"相片?+/\"}";
        String encoded = ParamEncoder.encode(json);
        assertFalse(encoded.contains("+") || encoded.contains("/") || encoded.contains("="));
        String base64 = URLDecoder.decode(encoded, StandardCharsets.UTF_8);
        assertEquals(json, new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
