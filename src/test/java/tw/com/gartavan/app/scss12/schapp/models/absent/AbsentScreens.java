package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import network.SchoolServerRule;
import server.SchoolServerStub;

/** What the roll call tests do on a screen: wait for the stand-in's answers, read and tap texts. */
public final class AbsentScreens {

    private AbsentScreens() {
    }

    /** Runs the main looper until done holds (the stand-in answers on other threads). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        SchoolServerRule.awaitMain(done);
    }

    /** Lets the answers already on their way arrive. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static SchoolServerStub.Request request(SchoolServerRule server, String pathEnd) {
        for (SchoolServerStub.Request request : server.requests()) {
            if (request.path.endsWith(pathEnd)) return request;
        }
        return null;
    }

    /** The request to pathEnd whose body has this text, once it was sent. */
    public static SchoolServerStub.Request awaitRequest(SchoolServerRule server, String pathEnd, String bodyPart)
            throws InterruptedException {
        await(() -> find(server, pathEnd, bodyPart) != null);
        return find(server, pathEnd, bodyPart);
    }

    private static SchoolServerStub.Request find(SchoolServerRule server, String pathEnd, String bodyPart) {
        for (SchoolServerStub.Request request : server.requests()) {
            if (request.path.endsWith(pathEnd) && (bodyPart == null || String.valueOf(request.body).contains(bodyPart))) {
                return request;
            }
        }
        return null;
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static String joined(View root) {
        return String.join("\n", texts(root));
    }

    /** The shown view with this text (the first in layout order), or null. */
    public static View withText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view with this text, or its nearest clickable parent. */
    public static void tap(View root, String text) {
        View view = withText(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on screen:\n" + joined(root));
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
