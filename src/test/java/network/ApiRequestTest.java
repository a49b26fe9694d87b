package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import server.SchoolServerStub;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void answerFromTheFixedAddressReachesTheCallbackOnTheMainThread() throws Exception {
        AtomicReference<JSONArray> rows = new AtomicReference<>();
        AtomicReference<JSONObject> extra = new AtomicReference<>();
        AtomicReference<Looper> looper = new AtomicReference<>();

        new ApiRequest("https://school.example/", "web-clm2/service/oauth_data/hmrply/select")
                .setToken("token-1")
                .setParams(new JSONObject().put("hmuuid", "hm-01"))
                .execute("POST", new ApiRequest.Callback() {
                    @Override
                    public void onSuccess(JSONArray result, JSONObject answer) {
                        looper.set(Looper.myLooper());
                        extra.set(answer);
                        rows.set(result);
                    }
                });
        SchoolServerRule.awaitMain(() -> rows.get() != null);

        assertSame(Looper.getMainLooper(), looper.get());
        assertEquals(2, rows.get().length());
        assertEquals("rply-001", rows.get().getJSONObject(0).getString("uuid"));
        assertEquals(2, extra.get().getInt("total"));
        SchoolServerStub.Request sent = server.requests().get(0);
        assertEquals("POST", sent.method);
        assertEquals("web-clm2/service/oauth_data/hmrply/select", sent.path);
        assertEquals("hm-01", new JSONObject(sent.body).getString("hmuuid"));
        assertEquals("token-1", sent.token);
    }

    @Test
    public void errorAnswerReachesOnApiErrorWithTheServersMessage() throws Exception {
        AtomicReference<JSONObject> error = new AtomicReference<>();
        AtomicReference<String> name = new AtomicReference<>();
        callback.ApiCallback screen = new callback.ApiCallback() {
            @Override
            public void onApiError(JSONObject para, String apiName) {
                name.set(apiName);
                error.set(para);
            }
        };
        JSONObject params = new JSONObject()
                .put("path", "web-national_lib/service/oauth_data/no_such_service/select")
                .put("method", "getBookFairList");

        new ApiRequest(screen).execute("getBookFairList", "https://school.example/", params, "token-1");
        SchoolServerRule.awaitMain(() -> error.get() != null);

        assertEquals("getBookFairList", name.get());
        assertEquals("404:找不到 /web-national_lib/service/oauth_data/no_such_service/select",
                error.get().getString("message"));
    }

    @Test
    public void lostConnectionReachesOnFailure() throws Exception {
        server.stop();
        AtomicReference<String> message = new AtomicReference<>();

        new ApiRequest("https://school.example/", "web-clm2/service/oauth_data/hmrply/select")
                .execute("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onFailure(String result) {
                        message.set(result);
                    }
                });
        SchoolServerRule.awaitMain(() -> message.get() != null);

        assertNotNull(message.get());
        assertTrue(message.get(), message.get().contains(ApiCall.NO_CONNECTION));
    }
}
