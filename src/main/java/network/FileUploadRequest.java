package network;

import org.json.JSONObject;

import callback.ApiCallback2;

/**
 * Uploads one file (a path, a file:// or a content:// address) to baseUrl + path as a multipart
 * form with params as fields, and answers the screen (a callback.ApiCallback2) under the api name
 * and tag the screen gave (the album screens pass the file key as the tag).
 */
public class FileUploadRequest {

    private final ApiCallback2 listener;

    public FileUploadRequest(ApiCallback2 listener) {
        this.listener = listener;
    }

    public void upload(String apiName, String baseUrl, String path, JSONObject params, String token, String file, String tag) {
        ApiCall.upload(ApiCall.url(baseUrl, path), params, token, apiName, file, null, ApiCall.to(listener, apiName, tag));
    }

    public void upload(String apiName, String baseUrl, String path, JSONObject params, String token, String file) {
        upload(apiName, baseUrl, path, params, token, file, "");
    }
}
