package webapi;

import org.json.JSONObject;

import api.FileUploadTask;
import callback.ApiCallback;

/**
 * Uploads one attachment of a going-abroad form through the server's file service; the answer
 * (its "file_list") comes back as "uploadData_" + the attachment's type (1 to 3).
 */
public class UploadApi {

    private final ApiCallback listener;

    public UploadApi(ApiCallback listener) {
        this.listener = listener;
    }

    public void uploadData(String baseUrl, JSONObject params, String token, String file, int uploadType) {
        new FileUploadTask(listener).upload("uploadData_" + uploadType, baseUrl, params, token, file);
    }
}
