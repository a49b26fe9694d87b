package camera;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.core.AppLog;
import files.FileUtils;
import permission.PermissionHelper;

/**
 * Takes photos with the device's camera app: takePhoto makes the target file and starts the
 * camera for it under request code 9981, whose result the Activity gets in onActivityResult;
 * addToGallery then puts the photo into the gallery. Also asks for the camera permission and
 * writes smaller copies of pictures for upload.
 *
 * The camera writes through the app's FileProvider (authority: package name + ".fileprovider",
 * paths: res/xml/camera_capture_paths.xml), which the manifest must declare.
 */
public class CameraCapture {

    public static final int REQUEST_CAMERA = 9981;

    private static final String TAG = "CameraCapture";

    private final Activity activity;

    public CameraCapture(Activity activity) {
        this.activity = activity;
    }

    /** Starts the camera for a new file and returns that file; null (after a toast) when it can't start. */
    public File takePhoto() {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir != null ? dir : activity.getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CAMERA);
            return file;
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            AppLog.error(TAG, "camera not started", e);
            Toast.makeText(activity, "無法開啟相機", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    public File takePicture() { return takePhoto(); }
    public File createImageFile() { return takePhoto(); }

    /** Puts a taken photo into the gallery (a copy under Pictures). */
    public void addToGallery(File file) {
        FileUtils.saveToMediaStore(activity, Uri.fromFile(file));
    }

    public void processPhoto(File file) { addToGallery(file); }
    public void processCapturedFile(File file) { addToGallery(file); }

    /** True when the camera permission is missing: it is then asked for and the caller stops. */
    public static boolean checkPermission(Activity activity) {
        return PermissionHelper.request(activity, null, new String[]{Manifest.permission.CAMERA}, null);
    }

    public static boolean requestPermissionIfNeeded(Activity activity) { return checkPermission(activity); }

    /**
     * Writes a smaller JPEG copy of a picture (1/sampleSize of its width and height) to the cache
     * folder as name.jpg and returns its path; the original path when the picture can't be read.
     */
    public static String compress(Context context, String path, String name, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        File out = new File(context.getCacheDir(), name + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            return out.getPath();
        } catch (IOException e) {
            AppLog.error(TAG, "compress failed", e);
            return path;
        }
    }
}
