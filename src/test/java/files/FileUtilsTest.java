package files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A certificate saved from a stream, and picked photos copied to files for upload. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void savedStreamReadsBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(activity.getFilesDir(), "cert");
        // the certificate's name is cut from its URL with the leading slash
        File saved = FileUtils.saveFile(dir.getPath(), "/school.cer", new ByteArrayInputStream(bytes("CERT")));
        assertEquals(new File(dir, "school.cer"), saved);
        assertArrayEquals(bytes("CERT"), Files.readAllBytes(FileUtils.toFile(saved.getPath()).toPath()));
        try {
            FileUtils.getFile(new File(dir, "missing.cer").getPath());
        } catch (FileNotFoundException expected) {
            return;
        }
        throw new AssertionError("a missing file must throw");
    }

    @Test
    public void pickedUrisAreCopiedToFiles() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri a = Uri.parse("content://media/picker/0/photo/a.jpg");
        Uri b = Uri.parse("content://media/picker/0/photo/b.jpg");
        shadowOf(activity.getContentResolver()).registerInputStream(a, new ByteArrayInputStream(bytes("A")));
        shadowOf(activity.getContentResolver()).registerInputStream(b, new ByteArrayInputStream(bytes("B")));

        FileUtils picker = new FileUtils(activity);
        picker.copyFromUris(a, b);
        File[] files = picker.getFiles();
        assertEquals(2, files.length);
        assertArrayEquals(bytes("A"), Files.readAllBytes(files[0].toPath()));
        assertArrayEquals(bytes("B"), Files.readAllBytes(files[1].toPath()));

        // a name with folders in it is copied under its last part, into the cache itself
        Uri dated = Uri.parse("content://media/picker/0/photo/2026%2F12%2Fc.jpg");
        shadowOf(activity.getContentResolver()).registerInputStream(dated, new ByteArrayInputStream(bytes("C")));
        picker.copyFromUris(dated);
        assertEquals(new File(activity.getCacheDir(), "c.jpg"), picker.getFiles()[0]);

        picker.copyFromUris(Uri.parse("content://media/picker/0/photo/gone.jpg"));
        assertNull(picker.getFiles());
    }
}
