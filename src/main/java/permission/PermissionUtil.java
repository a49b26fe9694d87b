package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.core.AppLog;
import camera.CameraCapture;
import files.FileUtils;

/**
 * The screens' picture helpers: the camera permission check, a camera capture (an instance, for
 * its Activity: takePhoto, then the gallery copy), Base64 card images, icon scaling, saving a
 * drawn picture, and the cache keys of server thumbnails.
 */
public class PermissionUtil {

    private static final String TAG = "PermissionUtil";

    private final CameraCapture camera;

    public PermissionUtil(Activity activity) {
        camera = new CameraCapture(activity);
    }

    // ---- camera (see CameraCapture: request code 9981) ----

    public File takePhoto() { return camera.takePhoto(); }
    public File openCamera() { return camera.takePhoto(); }
    public File createPhotoFile() { return camera.takePhoto(); }

    public void refreshGallery(File file) { camera.addToGallery(file); }
    public void processPhoto(File file) { camera.addToGallery(file); }
    public void processCameraFile(File file) { camera.addToGallery(file); }
    public void handleImage(File file) { camera.addToGallery(file); }
    public void processImage(File file) { camera.addToGallery(file); }

    /** True when the camera may be used; otherwise it is asked for and the caller stops. */
    public static boolean checkCameraPermission(Activity activity) {
        return !PermissionHelper.request(activity, null, new String[]{Manifest.permission.CAMERA}, null);
    }

    public static boolean checkPermission(Activity activity) { return checkCameraPermission(activity); }

    // ---- pictures ----

    /** A Base64 picture (without its "data:" prefix); null when it doesn't decode. */
    public static Bitmap decodeBase64Image(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Bitmap base64ToBitmap(String base64) { return decodeBase64Image(base64); }

    /** The bitmap scaled to the given height, keeping its proportions (for icons in a text line). */
    public static Bitmap resize(Bitmap bitmap, int height) {
        int width = Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, height), true);
    }

    /**
     * Saves a picture as name.png in the app's Pictures folder, puts a copy into the gallery and
     * returns the saved file's path (no file stands there when saving failed).
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir != null ? dir : context.getFilesDir(), name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException | RuntimeException e) {
            AppLog.error(TAG, "saveBitmap failed", e);
            file.delete();
            return file.getPath();
        }
        FileUtils.saveToMediaStore(context, Uri.fromFile(file));
        return file.getPath();
    }

    // ---- thumbnail cache keys ----

    /**
     * The cache key of a server file's picture: its address, name and modification time together,
     * so that a replaced file is loaded again; "" when neither name nor time is known (the picture
     * is then cached by its address alone).
     */
    public static String getCacheKey(String url, String name, String lastModified) {
        if (isBlank(name) && isBlank(lastModified)) {
            return "";
        }
        return url + "|" + name + "|" + lastModified;
    }

    public static String buildCacheKey(String url, String name, String lastModified) { return getCacheKey(url, name, lastModified); }
    public static String getFileSignature(String url, String name, String lastModified) { return getCacheKey(url, name, lastModified); }
    public static String getSignature(String url, String name, String lastModified) { return getCacheKey(url, name, lastModified); }
    public static String getImageSignature(String url, String name, String lastModified) { return getCacheKey(url, name, lastModified); }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
