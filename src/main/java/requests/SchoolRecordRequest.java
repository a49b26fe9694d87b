package requests;

import org.json.JSONObject;

import callback.ApiCallback;
import network.MethodApi;

/** The signed-in parent's child (its parent relation, "id"); the answer comes back as "getParrel". */
public class SchoolRecordRequest extends MethodApi {

    public SchoolRecordRequest(ApiCallback listener) {
        super(listener);
    }

    public void send(String baseUrl, JSONObject params, String token) {
        call("getParrel", baseUrl, params, token);
    }
}
