package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import account.AccountManager;
import app.core.GlobalConfig;

/** What the lunch tests share: signing in, and reading the screens and their dialogs. */
final class LovemealTesting {

    private LovemealTesting() {
    }

    /** Signs in a user of this type at this school, with this permission in the lunch module. */
    static void signIn(String usertype, String schno, String permission) throws JSONException {
        // a fresh start: no click accepted yet (the rapid-click guard's time outlives a test)
        ReflectionHelpers.setStaticField(GlobalConfig.class, "lastClickTime", -1000L);
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", usertype).put("idno", "A123456789")
                .put("name", "王大明").put("schname", "新北國小").put("schno", schno).put("pro_classid", "301")
                .put("target_url", "https://school.example/").put("access_token", "token-1")
                .put("classes", new JSONArray().put(new JSONObject().put("clsno", "301").put("clsname", "三年一班")))
                .put("modules", new JSONArray().put(new JSONObject().put("prog_name_en", "app-lovemeal").put("permission", permission))));
    }

    static void settle() {
        // past the screens' rapid-click guard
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

    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** The first shown view whose text is this, under root. */
    static View withText(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view with this text, or the clickable layout around it. */
    static void click(View root, String text) {
        View view = withText(root, text);
        assertNotNull("nothing shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }
}
