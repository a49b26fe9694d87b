package network;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import callback.ApiCallback;
import rk.EmsRequest;
import server.SchoolServerStub;

@RunWith(RobolectricTestRunner.class)
public class ModuleApiTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void perModuleRequestIsAnsweredUnderTheNameItsScreenExpects() throws Exception {
        AtomicReference<String> name = new AtomicReference<>();
        AtomicReference<JSONArray> rows = new AtomicReference<>();
        ApiCallback screen = new ApiCallback() {
            @Override
            public void onApiSuccess(JSONArray result, String apiName, JSONObject extra) {
                name.set(apiName);
                rows.set(result);
            }
        };

        new EmsRequest(screen).fetchDashboard("https://school.example/", new JSONObject(), "token-1");
        SchoolServerRule.awaitMain(() -> rows.get() != null);

        assertEquals("get_dashboard", name.get());
        assertEquals(300, rows.get().getJSONObject(0).getInt("contract_demand"));
        SchoolServerStub.Request sent = server.requests().get(0);
        assertEquals("POST", sent.method);
        assertEquals("get_dashboard", new JSONObject(sent.body).getString("method"));
        assertEquals("token-1", sent.token);
    }

    @Test
    public void apiClientRequestAnswersUnderTheNameItsMethodIsAnsweredBy() throws Exception {
        AtomicReference<String> name = new AtomicReference<>();
        ApiCallback screen = new ApiCallback() {
            @Override
            public void onApiSuccess(JSONArray result, String apiName, JSONObject extra) {
                name.set(apiName);
            }

            @Override
            public void onApiError(JSONObject error, String apiName) {
                name.set(apiName);
            }
        };

        new ApiClient(screen).request("https://school.example/",
                new JSONObject().put("method", "getWeeksNieplt").put("subno", "01"), "token-1");
        SchoolServerRule.awaitMain(() -> name.get() != null);

        assertEquals("getnieplt_app", name.get());
        assertEquals("getWeeksNieplt", new JSONObject(server.requests().get(0).body).getString("method"));
    }
}
