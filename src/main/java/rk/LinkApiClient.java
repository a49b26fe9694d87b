package rk;

import org.json.JSONObject;

import callback.ApiCallback;
import network.MethodApi;

/** Looks up a learning site's link by keyword; the answer comes back as "getLink". */
public class LinkApiClient extends MethodApi {

    public LinkApiClient(ApiCallback listener) {
        super(listener);
    }

    public void requestLink(String baseUrl, JSONObject params, String token) {
        call("getLink", baseUrl, params, token);
    }
}
