package picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import files.FileUtils;

/**
 * The chat, leave and smart-gate screens' picker: FileUtils' photo picker, file helpers and the
 * copies of the last pick, plus the document picker for one or more files, whose result comes
 * to the Activity's onActivityResult under request code 9973 and is copied by handleActivityResult.
 */
public class PhotoPicker extends FileUtils {

    public static final int REQUEST_PICK_FILES = 9973;

    private final Activity activity;

    public PhotoPicker(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /** Opens the document picker for a MIME type such as "application/*" (request code 9973). */
    public void pickFile(String mimeType, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType(mimeType)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_FILES);
    }

    @Override
    public void pickFile(String mimeType) { pickFile(mimeType, false); }
    public void pickFiles(String mimeType, boolean multiple) { pickFile(mimeType, multiple); }

    public void pickImages(ActivityResultLauncher launcher) { pickImage(launcher); }
    public void launch(ActivityResultLauncher launcher) { pickImage(launcher); }

    public void loadUris(Uri... uris) { copyFromUris(uris); }
    public void prepare(Uri uri) { copyFromUris(uri); }

    /** Copies the files of a document picker's result (one or several); getFiles then returns them. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (requestCode == REQUEST_PICK_FILES && resultCode == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        copyFromUris(uris.toArray(new Uri[0]));
    }

    public void handleResult(int requestCode, int resultCode, Intent data) { handleActivityResult(requestCode, resultCode, data); }

    public File[] getOutputFiles() { return getFiles(); }
}
