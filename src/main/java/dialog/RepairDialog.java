package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import tw.com.ischool.ntpc.R;

/**
 * The repair record dialog of a repair order (MaintainRepairAndScoreFragment's "新增維修紀錄"): the
 * record's fields and the cancel and confirm buttons, both of which close it. The callback hears
 * nothing yet.
 */
public class RepairDialog extends Dialog {

    /** The opener's side; the dialog reports no record yet. */
    public interface Callback {
    }

    private final Callback callback;

    public RepairDialog(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_maintain_repair);
        findViewById(R.id.cancelBtn).setOnClickListener(v -> dismiss());
        findViewById(R.id.confirmBtn).setOnClickListener(v -> dismiss());
    }
}
