package widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;

import app.util.AlertDialogBuilder;
import app.util.DialogChoiceCallback;

/**
 * The AlertDialogBuilder of the chat, leave and gate screens, which also list JSON items by a named
 * key, and plain texts that each have their own click listener (given the tapped row).
 */
public class DialogBuilder extends AlertDialogBuilder {

    private DialogBuilder(Context context) {
        super(context);
    }

    public static DialogBuilder with(Context context) { return new DialogBuilder(context); }
    public static DialogBuilder create(Context context) { return with(context); }

    @Override public DialogBuilder setTitle(String title) { super.setTitle(title); return this; }
    @Override public DialogBuilder title(String title) { return setTitle(title); }
    @Override public DialogBuilder message(String message) { super.message(message); return this; }
    @Override public DialogBuilder setCancelable(boolean cancelable) { super.setCancelable(cancelable); return this; }
    @Override public DialogBuilder cancelable(boolean cancelable) { return setCancelable(cancelable); }
    @Override public DialogBuilder positiveButton(String text, View.OnClickListener listener) { super.positiveButton(text, listener); return this; }

    public DialogBuilder negativeButton(String text, View.OnClickListener listener) {
        setNegativeButton(text, listener);
        return this;
    }

    /** Lists the items by the value under key; a tap closes the dialog and hands over the item. */
    public DialogBuilder setItems(JSONArray items, String key, DialogChoiceCallback callback) {
        listItems(items, key, callback);
        return this;
    }

    public DialogBuilder items(JSONArray items, String key, DialogChoiceCallback callback) { return setItems(items, key, callback); }
    public DialogBuilder options(JSONArray items, String key, DialogChoiceCallback callback) { return setItems(items, key, callback); }
    public DialogBuilder setTextItems(JSONArray items, DialogChoiceCallback callback) { return setItems(items, "text", callback); }

    /** Lists the texts; a tap closes the dialog and calls the listener at the same index. */
    public DialogBuilder setItems(String[] texts, View.OnClickListener[] listeners) {
        listItems(texts, (dialog, which) -> {
            ListView list = ((AlertDialog) dialog).getListView();
            listeners[which].onClick(list.getChildAt(which - list.getFirstVisiblePosition()));
        });
        return this;
    }

    public AlertDialog showOptions() { return show(); }
}
