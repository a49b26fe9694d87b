package popup;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** A title, a message, 確定 (runs the listener) and 取消. */
public class ConfirmDialog {

    public interface ConfirmListener {
        void onConfirm();
    }

    private final Context context;
    private final String title;
    private final String message;
    private final ConfirmListener listener;

    public ConfirmDialog(Context context, String title, String message, ConfirmListener listener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    public AlertDialog show() {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("確定", (d, w) -> listener.onConfirm())
                .setNegativeButton("取消", null)
                .show();
    }
}
