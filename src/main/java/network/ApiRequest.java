package network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the school's web API, in the two ways the screens use it.
 *
 * Built: new ApiRequest(base, path), then params, body and token, then send(method, callback);
 * GET sends the params as the query, other methods as a JSON body. The callback gets the answer's
 * rows and the whole answer object, or the error's message.
 *
 * Named: new ApiRequest(screen).execute(apiName, base, params, token) POSTs params to base plus
 * params' "path", and the screen (a callback.ApiCallback) gets the answer under apiName.
 */
public class ApiRequest {

    /** The built request's callback. Each default hands on to the next name, so the one a caller overrides is reached. */
    public interface ApiCallback {
        default void onSuccess(JSONArray result, JSONObject extra) {
        }

        default void onFailure(String message) {
            onError(message);
        }

        default void onError(String message) {
        }
    }

    /** The name some screens give ApiCallback. */
    public interface Callback extends ApiCallback {
    }

    private final String baseUrl;
    private final String path;
    private final callback.ApiCallback listener;
    private JSONObject params = new JSONObject();
    private final JSONObject query = new JSONObject();
    private String token;

    public ApiRequest(String baseUrl, String path) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.listener = null;
    }

    public ApiRequest(callback.ApiCallback listener) {
        this.baseUrl = null;
        this.path = null;
        this.listener = listener;
    }

    public ApiRequest setParams(JSONObject params) {
        this.params = params == null ? new JSONObject() : params;
        return this;
    }

    public ApiRequest withParams(JSONObject params) {
        return setParams(params);
    }

    public ApiRequest setBody(JSONObject body) {
        return setParams(body);
    }

    public ApiRequest body(JSONObject body) {
        return setParams(body);
    }

    public ApiRequest setJsonBody(JSONObject body) {
        return setParams(body);
    }

    /** Keys that go in the address's query whatever the method. */
    public ApiRequest setQuery(JSONObject query) {
        copy(query, this.query);
        return this;
    }

    public ApiRequest setQueryParams(JSONObject query) {
        return setQuery(query);
    }

    /** Spring-style paging in the query: page, size and sort, e.g. (0, 0, "creTime,desc"). */
    public ApiRequest setPaging(int page, int size, String sort) {
        put(query, "page", page);
        put(query, "size", size);
        put(query, "sort", sort);
        return this;
    }

    public ApiRequest setToken(String token) {
        this.token = token;
        return this;
    }

    public ApiRequest withToken(String token) {
        return setToken(token);
    }

    public ApiRequest token(String token) {
        return setToken(token);
    }

    public ApiRequest setAccessToken(String token) {
        return setToken(token);
    }

    /** The app's client id, sent in the query as "client_id". */
    public ApiRequest setClientId(String clientId) {
        put(query, "client_id", clientId);
        return this;
    }

    public void send(String method, ApiCallback callback) {
        boolean get = "GET".equalsIgnoreCase(method);
        JSONObject inQuery = copy(query, new JSONObject());
        ApiCall.send(method, ApiCall.url(baseUrl, path), get ? copy(params, inQuery) : inQuery, get ? null : params, token,
                null, new ApiCall.Listener() {
                    @Override
                    public void onAnswer(JSONArray rows, JSONObject answer) {
                        callback.onSuccess(rows, answer);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        callback.onFailure(error.optString("message", ApiCall.NO_CONNECTION));
                    }
                });
    }

    public void execute(String method, ApiCallback callback) {
        send(method, callback);
    }

    public void request(String method, ApiCallback callback) {
        send(method, callback);
    }

    public void sendJson(String method, ApiCallback callback) {
        send(method, callback);
    }

    public void sendQuery(String method, ApiCallback callback) {
        send(method, callback);
    }

    public void requestJson(String method, ApiCallback callback) {
        send(method, callback);
    }

    /** POSTs params to baseUrl plus params' "path"; the screen gets the answer under apiName. */
    public void execute(String apiName, String baseUrl, JSONObject params, String token) {
        call("POST", apiName, baseUrl, params, token);
    }

    public void sendRequest(String apiName, String baseUrl, JSONObject params, String token) {
        execute(apiName, baseUrl, params, token);
    }

    public void request(String apiName, String baseUrl, JSONObject params, String token) {
        execute(apiName, baseUrl, params, token);
    }

    public void send(String apiName, String baseUrl, JSONObject params, String token) {
        execute(apiName, baseUrl, params, token);
    }

    public void sendPost(String apiName, String baseUrl, JSONObject params, String token) {
        execute(apiName, baseUrl, params, token);
    }

    public void requestFavorite(String apiName, String baseUrl, JSONObject params, String token) {
        execute(apiName, baseUrl, params, token);
    }

    public void requestSetFavorite(String apiName, String baseUrl, JSONObject params, String token) {
        execute(apiName, baseUrl, params, token);
    }

    public void requestPortalLib(String apiName, String baseUrl, JSONObject params, String token) {
        execute(apiName, baseUrl, params, token);
    }

    public void requestNewReport(String apiName, String baseUrl, JSONObject params, String token) {
        execute(apiName, baseUrl, params, token);
    }

    public void requestSightList(String apiName, String baseUrl, JSONObject params, String token) {
        execute(apiName, baseUrl, params, token);
    }

    /** The payment barcode request; its answer comes back as "getBarcode". */
    public void post(String baseUrl, JSONObject params, String token) {
        execute("getBarcode", baseUrl, params, token);
    }

    /** As execute, but a GET with params as the query. */
    public void sendGet(String apiName, String baseUrl, JSONObject params, String token) {
        call("GET", apiName, baseUrl, params, token);
    }

    private void call(String method, String apiName, String baseUrl, JSONObject params, String token) {
        JSONObject body = params == null ? new JSONObject() : params;
        ApiCall.send(method, ApiCall.url(baseUrl, body.optString("path")), ApiCall.named(apiName, body), token, apiName,
                ApiCall.to(listener, apiName));
    }

    /** Puts from's keys into to and returns to. */
    private static JSONObject copy(JSONObject from, JSONObject to) {
        for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(to, key, from.opt(key));
        }
        return to;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            // keys are never null here
        }
    }
}
