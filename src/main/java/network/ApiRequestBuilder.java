package network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request put together step by step: method (0 GET, 1 POST), server address (the signed-in
 * school's when none is set), path, params, token, the "method" action and the two callbacks, then
 * execute(). The success callback gets the answer's rows and the whole answer object, the failure
 * callback the error object (its "message").
 */
public class ApiRequestBuilder {

    /** Gets the answer's rows and the whole answer object. */
    public interface ResultListener {
        void onResult(JSONArray rows, JSONObject answer) throws JSONException;
    }

    /** Gets the error object. */
    public interface ErrorListener {
        void onError(JSONObject error);
    }

    private int method = 1;
    private String baseUrl;
    private String path;
    private String tag;
    private String action;
    private JSONObject params = new JSONObject();
    private String token;
    private ResultListener success;
    private ErrorListener failure;

    public ApiRequestBuilder setMethod(int method) {
        this.method = method;
        return this;
    }

    public ApiRequestBuilder method(int method) {
        return setMethod(method);
    }

    public ApiRequestBuilder setRequestMode(int method) {
        return setMethod(method);
    }

    /** The service's "method" action, put into the params unless they name one. */
    public ApiRequestBuilder setMethod(String action) {
        this.action = action;
        return this;
    }

    public ApiRequestBuilder action(String action) {
        return setMethod(action);
    }

    /** The answer format the caller expects; both forms the server gives (rows under "result", or a bare array) are read alike. */
    public ApiRequestBuilder setVersion(int version) {
        return this;
    }

    public ApiRequestBuilder mode(int mode) {
        return setVersion(mode);
    }

    public ApiRequestBuilder setResponseMode(int mode) {
        return setVersion(mode);
    }

    public ApiRequestBuilder setDomain(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public ApiRequestBuilder baseUrl(String baseUrl) {
        return setDomain(baseUrl);
    }

    public ApiRequestBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public ApiRequestBuilder path(String path) {
        return setPath(path);
    }

    public ApiRequestBuilder setApiPath(String path) {
        return setPath(path);
    }

    /** The api name sent with the request. */
    public ApiRequestBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public ApiRequestBuilder setParams(JSONObject params) {
        this.params = params == null ? new JSONObject() : params;
        return this;
    }

    public ApiRequestBuilder params(JSONObject params) {
        return setParams(params);
    }

    public ApiRequestBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    public ApiRequestBuilder onSuccess(ResultListener success) {
        this.success = success;
        return this;
    }

    public ApiRequestBuilder onFailure(ErrorListener failure) {
        this.failure = failure;
        return this;
    }

    public ApiRequestBuilder onError(ErrorListener failure) {
        return onFailure(failure);
    }

    public void execute() {
        if (action != null && !params.has("method")) {
            try {
                params.put("method", action);
            } catch (JSONException e) {
                // a non-null key cannot fail
            }
        }
        String name = tag != null ? tag : action;
        ApiCall.send(ApiCall.method(method), ApiCall.url(baseUrl, path), params, token, name, new ApiCall.Listener() {
            @Override
            public void onAnswer(JSONArray rows, JSONObject answer) throws JSONException {
                if (success != null) {
                    success.onResult(rows, answer);
                }
            }

            @Override
            public void onError(JSONObject error) {
                if (failure != null) {
                    failure.onError(error);
                }
            }
        });
    }

    public void send() {
        execute();
    }
}
