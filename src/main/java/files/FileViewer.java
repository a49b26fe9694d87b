package files;

import android.app.Activity;

import download.FileDownloader;

/**
 * Opens a file of the school server for viewing: downloads it (download.FileDownloader) and hands
 * the saved file to the screen, a DownloadCallback, which opens it.
 */
public final class FileViewer {

    private FileViewer() {
    }

    public static void open(Activity activity, String url, String fileName) {
        FileDownloader.download(activity, url, fileName);
    }
}
