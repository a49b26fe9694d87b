package rk;

import org.json.JSONObject;

import callback.ApiCallback;
import network.MethodApi;

/** The citizen card list request; the answer comes back as "getList". */
public class CardPeopleApi extends MethodApi {

    public CardPeopleApi(ApiCallback listener) {
        super(listener);
    }

    public void getList(String baseUrl, JSONObject params, String token) {
        call("getList", baseUrl, params, token);
    }
}
