package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogBuilderTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aButtonClosesTheDialogAndGivesItsListenerTheButton() {
        View[] clicked = new View[1];
        AlertDialog dialog = AlertDialogBuilder.with(activity).setCancelable(false).setMessage("確定刪除相片？")
                .setPositiveButton("是", v -> clicked[0] = v).setNegativeButton("否", null).show();

        Button yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(yes, clicked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aDialogWithoutButtonsGetsAConfirmButtonThatClosesIt() {
        AlertDialog dialog = AlertDialogBuilder.create(activity).setCancelable(false).setMessage("請選擇班級。").show();

        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("確定", confirm.getText().toString());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void itemsAreListedByTextAndTheTappedItemIsHandedOver() throws Exception {
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("text", "請假").put("status", "5"))
                .put(new JSONObject().put("text", "已接回").put("status", "4"));
        JSONObject[] picked = new JSONObject[1];
        AlertDialog dialog = AlertDialogBuilder.with(activity).setTitle("請選擇接送狀態")
                .setItems(items, (d, which, item) -> picked[0] = item).showList();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("已接回", dialog.getListView().getAdapter().getItem(1).toString());
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("4", picked[0].optString("status"));
        assertFalse(dialog.isShowing());
    }
}
