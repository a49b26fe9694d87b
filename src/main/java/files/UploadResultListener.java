package files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import download.DownloadListener;
import websocket.ChatEventListener;

/**
 * A screen that takes its file results under these names: an upload's answer (onUploadSuccess),
 * its failure (onRequestFailed) and a finished download (download.DownloadListener's
 * onDownloadComplete). upload.FileUploader reports through ChatEventListener's names, which hand
 * on to these.
 */
public interface UploadResultListener extends ChatEventListener, DownloadListener {

    @Override
    default void onResponse(String apiName, String tag, JSONObject extra, JSONArray result) throws JSONException {
        onUploadSuccess(apiName, tag, extra, result);
    }

    @Override
    default void onError(String apiName, String tag, JSONObject extra) {
        onRequestFailed(apiName, tag, extra);
    }

    void onUploadSuccess(String apiName, String tag, JSONObject extra, JSONArray result) throws JSONException;

    void onRequestFailed(String apiName, String tag, JSONObject extra);
}
