package tw.com.gartavan.app.scss12.schapp.models.app_album;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;

/** What the album tests share: the signed-in account, taps, waits and looks. */
final class AlbumTests {

    /** The stand-in's album API path (config.ApiUrls). */
    static final String API = "web-album/rest/service/";

    /** Tests run so far; each starts its clock this many hours on (see signIn). */
    private static int runs;

    private AlbumTests() {
    }

    /**
     * Signs in as the stand-in's teacher 1001 (school year 113, semester 1) of the given user type,
     * with the album module at the given permission ("4": manager).
     */
    static void signIn(String usertype, String permission) throws JSONException {
        // The app drops a tap within 0.5 s of the last one it took, and that time outlives a test
        // while the clock starts again: each test's clock starts later than the last test's taps.
        ShadowSystemClock.advanceBy(Duration.ofHours(++runs));
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", usertype).put("userid", "1001")
                .put("idno", "A123456789").put("name", "陳老師").put("seyear", "113").put("sesem", "1")
                .put("target_url", "https://demo-es.ntpc.example/").put("access_token", "demo-token")
                .put("modules", new JSONArray().put(new JSONObject().put("prog_name_en", "web-album")
                        .put("prog_name", "校園相簿").put("permission", permission))));
    }

    /**
     * Stands in for the gallery (MediaStore), which takes no photos here: a downloaded photo's copy
     * into it is refused, and the screen goes on as when the copy fails.
     */
    static void noGallery() {
        Robolectric.setupContentProvider(NoGallery.class, MediaStore.AUTHORITY);
    }

    public static class NoGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Lets the main looper run a few rounds, the clock moving on. */
    static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until done holds (the stand-in answers on okhttp's threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        SchoolServerRule.awaitMain(done);
        settle();
    }

    /** A tap, well after the last one (the app drops taps that follow too closely). */
    static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue("not clickable: " + view, view.performClick());
        settle();
    }

    /** The visible texts under view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The visible view under root whose text is text. */
    static View withText(View root, String text) {
        View found = find(root, text);
        assertNotNull("no view shows " + text, found);
        return found;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the visible text, or the nearest clickable view holding it. */
    static void tapText(View root, String text) {
        View view = withText(root, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** The row view of a list's item at position (laid out first). */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The requests that went to the album API path, in order. */
    static List<SchoolServerStub.Request> sent(SchoolServerRule server, String path) {
        List<SchoolServerStub.Request> found = new ArrayList<>();
        for (SchoolServerStub.Request request : server.requests()) {
            if (request.path.equals(API + path) || request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    static String query(SchoolServerStub.Request request) {
        return request.query == null ? "" : URLDecoder.decode(request.query, StandardCharsets.UTF_8);
    }

    /** The dialog shown last (a list, a question or an error). */
    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The intent of the screen the activity started last. */
    static Intent started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started", next);
        return next;
    }
}
