package tw.com.ischool.ntpc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.UnaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * What the phone does for the user in the start command (README.md, "Try it"), through Robolectric's
 * shadows: the manifest's permissions granted and NFC on; -Dcamera=<text>: the camera app photographs
 * a QR code of that text into the photo file the screen names and answers OK; -Dpick=<file>,...: the
 * picture or file picker answers OK with those files (a user who leaves it: -Dpick=); -Danswer=key=value,...:
 * a screen outside the app answers OK with those extras; -Dwidget=<AppWidgetProvider class>: the
 * program starts on a home screen holding that widget; and, among -Dclicks, "#nfc=<card UID in hex>"
 * (the card held to the phone), "#next" (the showing pager moves to its next page) and
 * "#idle=<seconds>" (time passes with the user idle).
 */
final class PhoneActs {

    private static final Map<Activity, ActivityController<? extends Activity>> SCREENS = new HashMap<>();
    private static final Set<String> SERVICES = new HashSet<>();
    private static int singlePicks;
    private static final List<String> PICKERS = Arrays.asList(MediaStore.ACTION_PICK_IMAGES, Intent.ACTION_GET_CONTENT,
            Intent.ACTION_PICK, Intent.ACTION_OPEN_DOCUMENT);

    private PhoneActs() {
    }

    /** A phone with NFC on, whose user allowed every permission the manifest asks for. */
    static void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.PHOTO_PICKER);
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.DOCUMENTS);
        if (System.getProperty("widget") != null && System.getProperty("screen") == null) {
            System.setProperty("screen", HomeScreen.class.getName());
        }
    }

    /** Opens a screen over the current one, which pauses. */
    static Activity open(Activity below, Class<? extends Activity> screen, Intent intent) {
        if (SCREENS.containsKey(below)) {
            SCREENS.get(below).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        SCREENS.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen below resumes when the one above it closed. */
    static void resume(Activity below) {
        if (SCREENS.containsKey(below)) {
            SCREENS.get(below).resume();
        }
    }

    /**
     * A screen outside the app that the current one started: the camera photographs a QR code of
     * -Dcamera into the file that the screen passed, a screen of another app answers with the
     * extras of -Danswer; either answers OK. Returns null for such a screen, else the intent.
     */
    static Intent outside(Activity current, Intent next) {
        if (next == null || next.getComponent() != null && next.getComponent().getPackageName().equals(current.getPackageName())) {
            return next;
        }
        System.out.println("== outside " + (next.getComponent() != null ? next.getComponent().getClassName() : next.getAction()));
        Intent answer = null;
        int result = Activity.RESULT_OK;
        Intent picking = Intent.ACTION_CHOOSER.equals(next.getAction()) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()) && System.getProperty("camera") != null) {
            photograph(current, next.getParcelableExtra(MediaStore.EXTRA_OUTPUT), System.getProperty("camera"));
        } else if (picking != null && PICKERS.contains(picking.getAction()) && System.getProperty("pick") != null) {
            answer = pick(picking, System.getProperty("pick"));
            result = answer == null ? Activity.RESULT_CANCELED : result;
        } else if (System.getProperty("answer") != null) {
            answer = new Intent();
            String extras = System.getProperty("answer");
            for (String pair : extras.split(extras.contains(";") ? ";" : ",")) {
                answer.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        } else {
            return null;
        }
        try {
            shadowOf(current).receiveResult(next, result, answer);
        } catch (RuntimeException notForResult) {
            // it was started without asking for a result
        }
        return null;
    }

    /**
     * The picker's answer with the files named (comma-separated; a picker that takes one gets the
     * next name, the last one again once all were given), each as a content:// address of the
     * phone's media provider, or null for none.
     */
    private static Intent pick(Intent picking, String files) {
        if (files.isEmpty()) {
            System.out.println("== pick nothing");
            return null;
        }
        boolean several = picking.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                || picking.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1) > 1;
        String provider = MediaStore.ACTION_PICK_IMAGES.equals(picking.getAction()) ? PickedFiles.PHOTO_PICKER : PickedFiles.DOCUMENTS;
        Intent answer = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String[] names = files.split(",");
        for (String name : several ? names : new String[]{names[Math.min(singlePicks++, names.length - 1)]}) {
            java.io.File file = new java.io.File(name);
            if (!file.isFile()) {
                throw new AssertionError("no file " + name + " to pick");
            }
            PickedFiles.FILES.add(file);
            Uri uri = Uri.parse("content://" + provider + "/media/" + PickedFiles.FILES.size());
            System.out.println("== pick " + name + " as " + uri);
            if (!several) {
                answer.setData(uri);
            } else if (answer.getClipData() == null) {
                answer.setClipData(android.content.ClipData.newRawUri(null, uri));
            } else {
                answer.getClipData().addItem(new android.content.ClipData.Item(uri));
            }
        }
        return answer;
    }

    private static void photograph(Activity current, Uri file, String text) {
        System.out.println("== camera " + text);
        try (OutputStream out = current.getContentResolver().openOutputStream(file)) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 600, 600,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            Bitmap photo = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 600; x++) {
                for (int y = 0; y < 600; y++) {
                    photo.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError("the camera can't write " + file, e);
        }
    }

    /** A phone act named among the clicks after '#'; follow moves to the screen the app opens. */
    static Activity act(String act, Activity activity, UnaryOperator<Activity> follow) {
        System.out.println("== phone " + act);
        if (act.startsWith("nfc=")) {
            ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
            if (!nfc.isInReaderMode()) {
                throw new AssertionError("no screen reads cards on " + activity.getClass().getName());
            }
            byte[] uid = new byte[act.length() / 2 - 2];
            for (int i = 0; i < uid.length; i++) {
                uid[i] = (byte) Integer.parseInt(act.substring(4 + 2 * i, 6 + 2 * i), 16);
            }
            nfc.dispatchTagDiscovered(Tag.createMockTag(uid, new int[]{1}, new Bundle[]{new Bundle()}, 0));
        } else if (act.equals("next")) {
            ViewPager pager = pager(activity.getWindow().getDecorView());
            if (pager == null) {
                throw new AssertionError("no pager on " + activity.getClass().getName());
            }
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        } else if (act.startsWith("idle=")) {
            return idle(activity, Integer.parseInt(act.substring(5)), follow);
        } else {
            throw new AssertionError("no phone act " + act);
        }
        return follow.apply(activity);
    }

    /**
     * The keyboard's action key pressed on the field, as a phone's keyboard sends it: the action its
     * imeOptions give, else (a one-line field) "done", or "next" when a field follows it.
     */
    static void enter(TextView field, Activity activity) {
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        if (action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            action = field.focusSearch(View.FOCUS_DOWN) != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        }
        field.onEditorAction(action);
    }

    /**
     * The services the app started run, and the seconds pass one by one on the looper. The JVM's
     * clock can't be set, so the local time the app reads moves on through the default zone's offset.
     */
    private static Activity idle(Activity activity, int seconds, UnaryOperator<Activity> follow) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (SERVICES.add(service.getComponent().getClassName())) {
                try {
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                            .asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        for (int i = 0; i < seconds; i++) {
            TimeZone zone = TimeZone.getDefault();
            TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 1000, zone.getID()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (shadowOf(app).peekNextStartedActivity() != null) {
                activity = follow.apply(activity);
            }
        }
        return activity;
    }

    private static ViewPager pager(View view) {
        if (view instanceof ViewPager && view.isShown()) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager pager = pager(((ViewGroup) view).getChildAt(i));
            if (pager != null) {
                return pager;
            }
        }
        return null;
    }

    /** A home screen holding the widget of -Dwidget, as the provider's manifest entry lays it out. */
    public static class HomeScreen extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                Class<?> provider = Class.forName(System.getProperty("widget"));
                XmlResourceParser info = getPackageManager().getReceiverInfo(new ComponentName(this, provider),
                        PackageManager.GET_META_DATA).loadXmlMetaData(getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
                while (info.next() != XmlResourceParser.START_TAG) {
                    // up to the provider's element
                }
                ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(this));
                int id = widgets.createWidget(provider.asSubclass(android.appwidget.AppWidgetProvider.class),
                        info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
                setContentView(widgets.getViewFor(id));
            } catch (Exception e) {
                throw new AssertionError("no widget " + System.getProperty("widget"), e);
            }
        }
    }

    /** The phone's media as the pickers hand it to an app: content://<provider>/media/<n>, the n-th file picked. */
    public static class PickedFiles extends android.content.ContentProvider {

        static final String PHOTO_PICKER = "com.android.providers.media.photopicker";
        static final String DOCUMENTS = "com.android.providers.media.documents";
        static final List<java.io.File> FILES = new java.util.ArrayList<>();

        private static java.io.File file(Uri uri) {
            return FILES.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = projection != null ? projection
                    : new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE};
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(android.provider.OpenableColumns.DISPLAY_NAME) ? file(uri).getName()
                        : columns[i].equals(android.provider.OpenableColumns.SIZE) ? file(uri).length() : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return java.net.URLConnection.guessContentTypeFromName(file(uri).getName());
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            throw new UnsupportedOperationException("the picked media are read only");
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException("the picked media are read only");
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException("the picked media are read only");
        }
    }
}
