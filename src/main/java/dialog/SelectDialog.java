package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import tw.com.ischool.ntpc.R;

/**
 * The repair list's choice dialog (a row's repair-order action): a title and the cancel and
 * confirm buttons, both of which close it. The listener hears nothing yet.
 */
public class SelectDialog extends Dialog {

    /** The opener's side; the dialog reports no choice yet. */
    public interface Listener {
    }

    private final Listener listener;

    public SelectDialog(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_maintain_select);
        findViewById(R.id.cancelBtn).setOnClickListener(v -> dismiss());
        findViewById(R.id.confirmBtn).setOnClickListener(v -> dismiss());
    }
}
