package websocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat screens' side of upload.FileUploader (attachments of chat messages and broadcasts): on
 * success the api name the screen gave (the attachment's name), the tag ("" when none), the whole
 * answer and its rows (the first row's "file_list"); on failure the api name, the tag and the
 * error (its "message").
 */
public interface ChatEventListener {

    void onResponse(String apiName, String tag, JSONObject extra, JSONArray result) throws JSONException;

    void onError(String apiName, String tag, JSONObject extra);
}
