package webapi;

import org.json.JSONObject;

import callback.ApiCallback;
import network.MethodApi;

/** School data requests (e.g. the departments and their positions) under the api name the screen gives. */
public class SchoolApi extends MethodApi {

    public SchoolApi(ApiCallback listener) {
        super(listener);
    }

    public void request(String apiName, String baseUrl, JSONObject params, String token) {
        call(apiName, baseUrl, params, token);
    }

    public void getSchPositions(String apiName, String baseUrl, JSONObject params, String token) {
        request(apiName, baseUrl, params, token);
    }
}
