package dialog;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks for the reason to turn an application back: it names the centre and the applicant and
 * takes a memo; 確定 hands the memo (trimmed) to the listener, 取消 just closes.
 */
public class RejectDialog {

    public interface OnRejectListener {
        void onReject(String memo);
    }

    private final Context context;
    private final String centerName;
    private final String applicantName;
    private final OnRejectListener listener;

    public RejectDialog(Context context, String centerName, String applicantName, OnRejectListener listener) {
        this.context = context;
        this.centerName = centerName;
        this.applicantName = applicantName;
        this.listener = listener;
    }

    public AlertDialog show() {
        EditText memoEdit = new EditText(context);
        memoEdit.setHint("退回原因");
        return new AlertDialog.Builder(context)
                .setTitle("退回申請")
                .setMessage(String.format("退回「%s」%s的授權申請", centerName, applicantName))
                .setView(memoEdit)
                .setPositiveButton("確定", (d, w) -> listener.onReject(memoEdit.getText().toString().trim()))
                .setNegativeButton("取消", null)
                .show();
    }
}
