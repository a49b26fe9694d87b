package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;

import tw.com.ischool.ntpc.R;

/**
 * Builds and shows the app's alert dialogs: a title, a message or an image, a list of JSON items
 * labelled by their "text", and up to two buttons. A button closes the dialog and then gives the
 * clicked button to its listener; a dialog with neither buttons nor items gets a 確定 button, so a
 * dialog that can't be cancelled can still be closed.
 */
public class AlertDialogBuilder {

    private final AlertDialog.Builder builder;
    private String positiveText, negativeText;
    private View.OnClickListener positiveListener, negativeListener;
    private boolean hasItems;
    private Integer messageGravity;

    protected AlertDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static AlertDialogBuilder with(Context context) { return new AlertDialogBuilder(context); }
    public static AlertDialogBuilder create(Context context) { return with(context); }
    public static AlertDialogBuilder from(Context context) { return with(context); }

    public AlertDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public AlertDialogBuilder title(String title) { return setTitle(title); }

    public AlertDialogBuilder setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public AlertDialogBuilder message(String message) { return setMessage(message); }

    /** Whether back and a touch outside close the dialog. */
    public AlertDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public AlertDialogBuilder cancelable(boolean cancelable) { return setCancelable(cancelable); }

    /** Gravity of the message text, e.g. Gravity.CENTER. */
    public AlertDialogBuilder setMessageGravity(int gravity) {
        messageGravity = gravity;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public AlertDialogBuilder positiveButton(String text, View.OnClickListener listener) { return setPositiveButton(text, listener); }

    public AlertDialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    /** Lists the items' "text"; a tap closes the dialog and hands the tapped item to the callback. */
    public AlertDialogBuilder setItems(JSONArray items, DialogChoiceCallback callback) {
        listItems(items, "text", callback);
        return this;
    }

    /** Shows the bitmap (e.g. a QR code) as the dialog's content. */
    public AlertDialogBuilder image(Bitmap bitmap) {
        ImageView view = new ImageView(builder.getContext());
        view.setAdjustViewBounds(true);
        view.setImageBitmap(bitmap);
        builder.setView(view);
        return this;
    }

    /** Lists the items by the value under key. */
    protected void listItems(JSONArray items, String key, DialogChoiceCallback callback) {
        String[] labels = new String[items.length()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.optJSONObject(i) == null ? items.optString(i) : items.optJSONObject(i).optString(key);
        }
        listItems(labels, (dialog, which) -> callback.onItemSelected(dialog, which, items.optJSONObject(which)));
    }

    protected void listItems(String[] labels, DialogInterface.OnClickListener listener) {
        builder.setItems(labels, listener);
        hasItems = true;
    }

    public AlertDialog show() {
        if (positiveText == null && negativeText == null && !hasItems) {
            positiveText = builder.getContext().getString(R.string.confirm);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, null);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, null);
        }
        AlertDialog dialog = builder.show();
        closeThenCall(dialog, dialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveListener);
        closeThenCall(dialog, dialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeListener);
        TextView message = dialog.findViewById(android.R.id.message);
        if (messageGravity != null && message != null) {
            message.setGravity(messageGravity);
        }
        return dialog;
    }

    public AlertDialog showList() { return show(); }

    private static void closeThenCall(AlertDialog dialog, Button button, View.OnClickListener listener) {
        if (button == null) {
            return;
        }
        button.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }
}
