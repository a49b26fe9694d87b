package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import callback.ApiCallback2;
import request.ApiRequest2;
import server.SchoolServerStub;

@RunWith(RobolectricTestRunner.class)
public class ApiRequest2Test {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void getAnswerReachesTheScreenUnderItsApiNameAndTag() throws Exception {
        AtomicReference<String[]> names = new AtomicReference<>();
        AtomicReference<JSONArray> rows = new AtomicReference<>();
        // The screens override one of several names; this one is reached through onApiSuccess.
        ApiCallback2 screen = new ApiCallback2() {
            @Override
            public void onApiResponse(String apiName, String returnCode, JSONObject para, JSONArray array) {
                names.set(new String[]{apiName, returnCode});
                rows.set(array);
            }
        };

        new ApiRequest2(screen).request("getSemester", "https://school.example/",
                "web-awardmgt/res/oauth_data/gen/bascls/bassem", new JSONObject().put("schno", "014569"),
                "token-1", "semester", 0);
        SchoolServerRule.awaitMain(() -> rows.get() != null);

        assertEquals("getSemester", names.get()[0]);
        assertEquals("semester", names.get()[1]);
        assertEquals("113", rows.get().getJSONObject(0).getString("seyear"));
        SchoolServerStub.Request sent = server.requests().get(0);
        assertEquals("GET", sent.method);
        assertTrue(sent.query, sent.query.contains("schno=014569"));
    }
}
