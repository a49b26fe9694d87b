package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import network.SchoolServerRule;
import org.robolectric.shadows.ShadowSystemClock;

/** The homepage tests' steps: sign in as the stand-in's user, open a screen, let it load, find texts. */
public final class Homepages {

    private Homepages() {
    }

    /** Signs in as the stand-in's sign-in answer's user with keys/values replaced (key, value, ...). */
    public static JSONObject signIn(Object... keysAndValues) throws IOException, JSONException {
        JSONObject user = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")),
                StandardCharsets.UTF_8)).getJSONObject("user");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            user.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        AccountManager.getInstance().setUser(user);
        return user;
    }

    public static <T extends Activity> T open(Class<T> screen) throws InterruptedException {
        return open(screen, new Intent());
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets the stand-in answer and the main looper run what follows. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        SchoolServerRule.awaitMain(done);
        settle();
    }

    /**
     * Taps view as a user would, after a pause: the screens drop a tap that follows the last one
     * within half a second (GlobalConfig.isRapidClick, whose last tap outlives a test).
     */
    public static void tap(View view) {
        app.core.GlobalConfig.getInstance().isRapidClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        view.performClick();
    }

    /** The shown texts under view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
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

    /** The shown view with this text (a clickable ancestor when the text itself is not). */
    public static View byText(View root, String text) {
        View found = find(root, text);
        while (found != null && !found.isClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        return found;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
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
}
