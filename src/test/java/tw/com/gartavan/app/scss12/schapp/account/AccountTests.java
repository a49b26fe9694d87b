package tw.com.gartavan.app.scss12.schapp.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.util.List;

import account.AccountManager;
import app.core.GlobalConfig;
import network.SchoolServerRule;
import server.SchoolServerStub;

/** What the account screens' tests share: the stand-in's data, the demo account, typing, clicking and dialogs. */
final class AccountTests {

    private AccountTests() {
    }

    /** A data file of the school-server stand-in, e.g. "login.json". */
    static JSONObject data(String file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data", file)), StandardCharsets.UTF_8));
    }

    /** Signs the stand-in's demo teacher in, as the sign-in does. */
    static void signInDemo() throws IOException, JSONException {
        AccountManager.getInstance().setUser(data("login.json").getJSONObject("user"));
    }

    /** The demo school chosen on the sign-in screen. */
    static void chooseDemoSchool(android.content.Context context) throws JSONException {
        AccountLoginActivity.saveSchool(context, new JSONObject().put("name", "新北市示範國小").put("schno", "014601")
                .put("url", "https://demo-es.ntpc.example/"));
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * A user's tap, then the app runs. The screens drop a tap within 500 ms of the last one
     * (GlobalConfig.isRapidClick), which GlobalConfig keeps in a static field across tests while
     * each test's clock starts over: the last tap is put 10 s back first.
     */
    static void click(View view) {
        forgetLastTap();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void forgetLastTap() {
        try {
            Field last = GlobalConfig.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, SystemClock.elapsedRealtime() - 10_000);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** The message of the dialog shown last, "" when none is showing. */
    static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The body of the last request under this api name (or path), once the app has sent it. */
    static JSONObject sent(SchoolServerRule server, String name) throws Exception {
        SchoolServerRule.awaitMain(() -> find(server.requests(), name) != null);
        return new JSONObject(find(server.requests(), name).body);
    }

    static SchoolServerStub.Request find(List<SchoolServerStub.Request> requests, String name) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            SchoolServerStub.Request request = requests.get(i);
            if (name.equals(request.apiName) || name.equals(request.path)) {
                return request;
            }
        }
        return null;
    }
}
