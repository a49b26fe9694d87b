package request;

import org.json.JSONObject;

import callback.ApiCallback2;
import network.ApiCall;

/**
 * A request to baseUrl + path that answers the screen (a callback.ApiCallback2) under the api
 * name and tag the screen gave. The method number is 0 for GET (params as the query) and 1 for
 * POST (params as a JSON body); calls without one POST.
 */
public class ApiRequest2 {

    private final ApiCallback2 listener;

    public ApiRequest2(ApiCallback2 listener) {
        this.listener = listener;
    }

    public void send(String apiName, String baseUrl, String path, JSONObject params, String token, String tag, int method) {
        ApiCall.send(ApiCall.method(method), ApiCall.url(baseUrl, path), params, token, apiName,
                ApiCall.to(listener, apiName, tag));
    }

    public void send(String apiName, String baseUrl, String path, JSONObject params, String token, int method) {
        send(apiName, baseUrl, path, params, token, "", method);
    }

    public void send(String apiName, String baseUrl, String path, JSONObject params, String token) {
        send(apiName, baseUrl, path, params, token, "", 1);
    }

    public void request(String apiName, String baseUrl, String path, JSONObject params, String token, String tag, int method) {
        send(apiName, baseUrl, path, params, token, tag, method);
    }

    public void request(String apiName, String baseUrl, String path, JSONObject params, String token, int method) {
        send(apiName, baseUrl, path, params, token, method);
    }

    public void request(String apiName, String baseUrl, String path, JSONObject params, String token) {
        send(apiName, baseUrl, path, params, token);
    }

    public void execute(String apiName, String baseUrl, String path, JSONObject params, String token, int method) {
        send(apiName, baseUrl, path, params, token, method);
    }

    public void execute(String apiName, String baseUrl, String path, JSONObject params, String token) {
        send(apiName, baseUrl, path, params, token);
    }

    public void sendRequest(String apiName, String baseUrl, String path, JSONObject params, String token, int method) {
        send(apiName, baseUrl, path, params, token, method);
    }

    public void sendRequest(String apiName, String baseUrl, String path, JSONObject params, String token) {
        send(apiName, baseUrl, path, params, token);
    }

    public void sendRequestWithTag(String apiName, String baseUrl, String path, JSONObject params, String token, String tag, int method) {
        send(apiName, baseUrl, path, params, token, tag, method);
    }

    public void sendWithKey(String apiName, String baseUrl, String path, JSONObject params, String token, String tag, int method) {
        send(apiName, baseUrl, path, params, token, tag, method);
    }

    public void post(String apiName, String baseUrl, String path, JSONObject params, String token, int method) {
        send(apiName, baseUrl, path, params, token, method);
    }

    public void post(String apiName, String baseUrl, String path, JSONObject params, String token) {
        send(apiName, baseUrl, path, params, token);
    }

    /** POST without a token. */
    public void post(String apiName, String baseUrl, String path, JSONObject params) {
        send(apiName, baseUrl, path, params, null);
    }

    public void postWithToken(String apiName, String baseUrl, String path, JSONObject params, String token) {
        send(apiName, baseUrl, path, params, token);
    }

    public void get(String apiName, String baseUrl, String path, JSONObject params, String token, int method) {
        send(apiName, baseUrl, path, params, token, method);
    }
}
