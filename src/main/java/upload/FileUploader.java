package upload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiCall;
import websocket.ChatEventListener;

/**
 * Uploads one attachment of a chat message (a path, a file:// or a content:// address) to
 * baseUrl + path as a multipart form with params as fields, and answers the chat screen (a
 * websocket.ChatEventListener) on the main thread under the api name it gave, with the tag "".
 */
public class FileUploader {

    private final ChatEventListener listener;

    public FileUploader(ChatEventListener listener) {
        this.listener = listener;
    }

    public void upload(String apiName, String baseUrl, String path, JSONObject params, String token, String file) {
        ApiCall.upload(ApiCall.url(baseUrl, path), params, token, apiName, file, null, new ApiCall.Listener() {
            @Override
            public void onAnswer(JSONArray rows, JSONObject answer) throws JSONException {
                listener.onResponse(apiName, "", answer, rows);
            }

            @Override
            public void onError(JSONObject error) {
                listener.onError(apiName, "", error);
            }
        });
    }
}
