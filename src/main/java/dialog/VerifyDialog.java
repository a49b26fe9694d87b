package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import java.util.function.Consumer;

/**
 * The student-data review's 不同意 dialog: the reviewer types the reason for returning the request,
 * and 送出 hands it to the caller.
 */
public class VerifyDialog {

    private final Context context;
    private final Consumer<String> onMemoEntered;

    public VerifyDialog(Context context, Consumer<String> onMemoEntered) {
        this.context = context;
        this.onMemoEntered = onMemoEntered;
    }

    public void show() {
        EditText memo = new EditText(context);
        memo.setHint("請輸入退回原因");
        new AlertDialog.Builder(context)
                .setTitle("不同意")
                .setView(memo)
                .setPositiveButton("送出", (dialog, which) -> onMemoEntered.accept(memo.getText().toString()))
                .setNegativeButton("取消", null)
                .show();
    }
}
