package callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's side of request.ApiRequest2 and network.FileUploadRequest: on success the api name
 * and the tag (the "returnCode") that the screen gave, the whole answer object and its rows; on
 * failure the api name, the tag and the error object (its "message"). The tag is "" when the
 * screen gave none.
 *
 * The screens override one success and one error method, under many names. The requests call
 * onApiSuccess and onApiError; each default hands on to the next name, so the one a screen
 * overrides is reached.
 */
public interface ApiCallback2 {

    default void onApiSuccess(String apiName, String tag, JSONObject extra, JSONArray result) throws JSONException {
        onApiResult(apiName, tag, extra, result);
    }

    default void onApiResult(String apiName, String tag, JSONObject extra, JSONArray result) throws JSONException {
        onApiResponse(apiName, tag, extra, result);
    }

    default void onApiResponse(String apiName, String tag, JSONObject extra, JSONArray result) throws JSONException {
        onSuccess(apiName, tag, extra, result);
    }

    default void onSuccess(String apiName, String tag, JSONObject extra, JSONArray result) throws JSONException {
        onResponse(apiName, tag, extra, result);
    }

    default void onResponse(String apiName, String tag, JSONObject extra, JSONArray result) throws JSONException {
        onUpdateTimeReceived(apiName, tag, extra, result);
    }

    default void onUpdateTimeReceived(String apiName, String tag, JSONObject extra, JSONArray result) throws JSONException {
    }

    default void onApiError(String apiName, String tag, JSONObject error) {
        onApiFailure(apiName, tag, error);
    }

    default void onApiFailure(String apiName, String tag, JSONObject error) {
        onApiFinished(apiName, tag, error);
    }

    default void onApiFinished(String apiName, String tag, JSONObject error) {
        onError(apiName, tag, error);
    }

    default void onError(String apiName, String tag, JSONObject error) {
        onFinish(apiName, tag, error);
    }

    default void onFinish(String apiName, String tag, JSONObject error) {
        onApiResponse(apiName, tag, error);
    }

    default void onApiResponse(String apiName, String tag, JSONObject error) {
        onApiMessage(apiName, tag, error);
    }

    default void onApiMessage(String apiName, String tag, JSONObject error) {
        onDataResult(apiName, tag, error);
    }

    default void onDataResult(String apiName, String tag, JSONObject error) {
        onUploadError(apiName, tag, error);
    }

    default void onUploadError(String apiName, String tag, JSONObject error) {
        showApiError(apiName, tag, error);
    }

    default void showApiError(String apiName, String tag, JSONObject error) {
    }

    /** A screen's hook for when a request is over (the school log names one; nothing calls it). */
    default void onApiDone() {
    }
}
