package download;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import app.core.AppLog;
import app.core.GlobalConfig;
import files.DownloadCallback;
import network.ApiCall;

/**
 * Downloads a file from the school server into the app's download folder, off the main thread,
 * and tells the screen on the main thread: the screen itself when it is a DownloadListener or a
 * DownloadCallback, or the given Listener. A failed download shows a short "下載失敗" toast.
 */
public final class FileDownloader {

    /** Gets the download's details and the saved file's address. */
    public interface Listener {
        void onDownloaded(JSONObject result, String path);
    }

    private FileDownloader() {
    }

    /** url is a full address, or a path on the signed-in school's server. */
    public static void download(Activity activity, String url, String fileName) {
        fetch(activity, url, fileName, (result, path) -> {
            if (activity instanceof DownloadListener) {
                ((DownloadListener) activity).onDownloadComplete(result, path);
            }
            if (activity instanceof DownloadCallback) {
                ((DownloadCallback) activity).onDownloadFinished(result, path);
            }
        });
    }

    /** Downloads the stored file fileUuid from the server's binary download service. */
    public static void download(Activity activity, Listener listener, String fileUuid, String fileName) {
        fetch(activity, "oauth_download/service/binary/" + fileUuid, fileName, listener);
    }

    private static void fetch(Activity activity, String url, String fileName, Listener listener) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(activity.getFilesDir(), "downloads");
        }
        String name = fileName == null || fileName.trim().isEmpty() ? "download" : fileName.replaceAll("[\\\\/:]", "_");
        File target = new File(dir, name);
        ApiCall.download(ApiCall.url(null, url), GlobalConfig.getInstance().getAccessToken(), target, new ApiCall.Listener() {
            @Override
            public void onAnswer(JSONArray rows, JSONObject answer) throws JSONException {
                answer.put("file_name", name);
                String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? Uri.fromFile(target).toString() : target.getAbsolutePath();
                listener.onDownloaded(answer, path);
            }

            @Override
            public void onError(JSONObject error) {
                AppLog.warn("FileDownloader", url + ": " + error.optString("message"));
                Toast.makeText(activity, "下載失敗", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
