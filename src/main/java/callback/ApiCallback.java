package callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's side of the requests that answer by api name (network.ApiRequest(this),
 * request.ApiRequest3, network.ApiClient, api.ApiClient2, api.FileUploadTask ...): on success the
 * answer's rows, the api name the screen gave and the whole answer object; on failure the error
 * object (its "message") and the api name.
 *
 * The screens override one success and one error method, under many names. The requests call
 * onApiSuccess and onApiError; each default hands on to the next name, so the one a screen
 * overrides is reached.
 */
public interface ApiCallback {

    default void onApiSuccess(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onApiResponse(result, apiName, extra);
    }

    default void onApiResponse(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onApiResult(result, apiName, extra);
    }

    default void onApiResult(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onSuccess(result, apiName, extra);
    }

    default void onSuccess(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onResponse(result, apiName, extra);
    }

    default void onResponse(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onApiCall(result, apiName, extra);
    }

    default void onApiCall(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onApiRequest(result, apiName, extra);
    }

    default void onApiRequest(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onApiStart(result, apiName, extra);
    }

    default void onApiStart(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onApiCallStart(result, apiName, extra);
    }

    default void onApiCallStart(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onArrayResult(result, apiName, extra);
    }

    default void onArrayResult(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onResult(result, apiName, extra);
    }

    default void onResult(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onApiList(result, apiName, extra);
    }

    default void onApiList(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onDataLoaded(result, apiName, extra);
    }

    default void onDataLoaded(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        onJsonArrayReceived(result, apiName, extra);
    }

    default void onJsonArrayReceived(JSONArray result, String apiName, JSONObject extra) throws JSONException {
    }

    default void onApiError(JSONObject error, String apiName) {
        onApiFailure(error, apiName);
    }

    default void onApiFailure(JSONObject error, String apiName) {
        onError(error, apiName);
    }

    default void onError(JSONObject error, String apiName) {
        onFailure(error, apiName);
    }

    default void onFailure(JSONObject error, String apiName) {
        onRequestError(error, apiName);
    }

    default void onRequestError(JSONObject error, String apiName) {
        onApiEmpty(error, apiName);
    }

    default void onApiEmpty(JSONObject error, String apiName) {
        onApiComplete(error, apiName);
    }

    default void onApiComplete(JSONObject error, String apiName) {
        onObjectResult(error, apiName);
    }

    default void onObjectResult(JSONObject error, String apiName) {
        onApiResult(error, apiName);
    }

    default void onApiResult(JSONObject error, String apiName) {
        onApiRawResponse(error, apiName);
    }

    default void onApiRawResponse(JSONObject error, String apiName) {
        onApiHead(error, apiName);
    }

    default void onApiHead(JSONObject error, String apiName) {
        onItemResult(error, apiName);
    }

    default void onItemResult(JSONObject error, String apiName) {
        onRoleData(error, apiName);
    }

    default void onRoleData(JSONObject error, String apiName) {
    }

    /** The percent of a file that api.FileUploadTask has sent under apiName. */
    default void onUploadProgress(String apiName, int percent) {
    }
}
