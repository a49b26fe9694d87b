package network;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import app.core.GlobalConfig;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestBuilderTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void requestGoesToTheSignedInSchoolsServerAndItsRowsComeBack() throws Exception {
        GlobalConfig.getInstance().setTargetUrlBase("https://school.example/");
        AtomicReference<JSONArray> rows = new AtomicReference<>();

        new ApiRequestBuilder()
                .setMethod(0)
                .setVersion(1)
                .setPath("oauth_data/service/auth/remote_access_token/select")
                .setTag("getRemoteAccessToken")
                .setParams(new JSONObject().put("schno", "014569"))
                .setToken("token-1")
                .onSuccess((JSONArray result, JSONObject ext) -> rows.set(result))
                .onFailure((JSONObject error) -> rows.set(new JSONArray()))
                .execute();
        SchoolServerRule.awaitMain(() -> rows.get() != null);

        assertEquals("remote-token-0001", rows.get().getJSONObject(0).getString("access_token"));
        assertEquals("oauth_data/service/auth/remote_access_token/select", server.requests().get(0).path);
    }
}
