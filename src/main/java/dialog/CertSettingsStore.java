package dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The lunch screens' "兌換說明" chooser: lists the two kinds of voucher and hands the picked one's
 * id ("milkCard" or "loveMeal") to the listener. (Not the certificate store requests.CertSettingsStore:
 * the callers use it as a dialog.)
 */
public class CertSettingsStore {

    public interface OnSelectListener {
        void onSelect(String id);
    }

    private static final String[] IDS = {"milkCard", "loveMeal"};
    private static final String[] NAMES = {"牛奶卷", "餐食卷"};

    private final Context context;
    private final OnSelectListener listener;

    public CertSettingsStore(Context context, OnSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("兌換說明")
                .setItems(NAMES, (dialog, which) -> listener.onSelect(IDS[which]))
                .setNegativeButton("取消", null)
                .show();
    }
}
