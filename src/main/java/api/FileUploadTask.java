package api;

import org.json.JSONObject;

import callback.ApiCallback;
import network.ApiCall;

/**
 * Uploads one file (a path, a file:// or a content:// address) to the school server's file
 * service (baseUrl + "oauth_upload/service/web-appparser/appparser/save", the address the other
 * upload callers name) as a multipart form with params as fields. The screen (a
 * callback.ApiCallback) gets the percent sent through onUploadProgress and the answer (its
 * "file_list") under the api name it gave.
 */
public class FileUploadTask {

    static final String UPLOAD_PATH = "oauth_upload/service/web-appparser/appparser/save";

    private final ApiCallback listener;

    public FileUploadTask(ApiCallback listener) {
        this.listener = listener;
    }

    public void upload(String apiName, String baseUrl, JSONObject params, String token, String file) {
        ApiCall.upload(ApiCall.url(baseUrl, UPLOAD_PATH), params, token, apiName, file,
                percent -> listener.onUploadProgress(apiName, percent), ApiCall.to(listener, apiName));
    }
}
