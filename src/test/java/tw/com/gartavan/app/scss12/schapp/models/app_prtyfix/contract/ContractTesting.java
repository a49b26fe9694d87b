package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;

/** What the property-repair tests share: signing in, reading the screens, their dialogs and requests. */
final class ContractTesting {

    private ContractTesting() {
    }

    /** Signs in a school user ("sch") or a contractor ("com"). */
    static void signIn(String usertype) throws JSONException {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", usertype).put("idno", "A123456789")
                .put("name", "林主任").put("schname", "新北國小").put("schno", "014569")
                .put("target_url", "https://school.example/").put("access_token", "token-1"));
    }

    static void settle() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The request sent to this path, once it has been sent. */
    static SchoolServerStub.Request sent(SchoolServerRule server, String path) throws InterruptedException {
        SchoolServerRule.awaitMain(() -> find(server, path) != null);
        return find(server, path);
    }

    private static SchoolServerStub.Request find(SchoolServerRule server, String path) {
        for (SchoolServerStub.Request request : server.requests()) {
            if (request.path.equals(path)) {
                return request;
            }
        }
        return null;
    }
}
