package files;

import org.json.JSONObject;

/**
 * A screen that download.FileDownloader.download(screen, url, fileName) tells when the file is
 * saved: the download's details ("path", "file_name") and the file's address (a file:// address
 * from Android 10 on, a plain path before). The default hands on to the other name the screens use.
 */
public interface DownloadCallback {

    default void onDownloadFinished(JSONObject result, String path) {
        onDownloadComplete(result, path);
    }

    default void onDownloadComplete(JSONObject result, String path) {
    }
}
