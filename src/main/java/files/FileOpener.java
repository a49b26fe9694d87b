package files;

import android.app.Activity;

import download.FileDownloader;

/** Downloads a chat attachment (download.FileDownloader; the activity hears of it as that class says). */
public final class FileOpener {

    private FileOpener() {
    }

    public static void download(Activity activity, String url, String fileName) {
        FileDownloader.download(activity, url, fileName);
    }
}
