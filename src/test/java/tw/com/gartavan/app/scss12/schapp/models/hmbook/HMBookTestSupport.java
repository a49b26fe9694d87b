package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;

/** What the contact book's tests share: signing in from a stand-in answer, the looper, the texts shown, what was sent. */
public final class HMBookTestSupport {

    private HMBookTestSupport() {
    }

    private static int signIns;

    /**
     * Signs in as the user of stubs/server/data/NAME.json (e.g. "login", "signin/hmbook_tea"), on a
     * later clock than the last test's (the app drops a tap that comes too soon after the last).
     */
    public static void signIn(String name) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(++signIns));
        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data", name + ".json")), StandardCharsets.UTF_8);
        AccountManager.getInstance().setUser(new JSONObject(answer).getJSONObject("user"));
    }

    public static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
        settle();
    }

    /** Waits until the view tree shows this text. */
    public static void awaitText(Activity activity, String text) throws InterruptedException {
        try {
            SchoolServerRule.awaitMain(() -> texts(activity.getWindow().getDecorView()).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " among " + texts(activity.getWindow().getDecorView()));
        }
        settle();
    }

    /** The texts of the shown views under root, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first shown view with this text. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text, or the nearest of its parents that listens for taps. */
    public static void tapText(View root, String text) {
        View view = withText(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text + ": " + texts(root));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** The last request whose body's "method" is name, or whose path ends with it. */
    public static SchoolServerStub.Request sent(SchoolServerRule server, String name) {
        SchoolServerStub.Request last = null;
        for (SchoolServerStub.Request request : server.requests()) {
            if (name.equals(request.apiName) || request.path.endsWith(name) || (request.body != null && request.body.contains("\"method\":\"" + name + "\""))) {
                last = request;
            }
        }
        return last;
    }

    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
