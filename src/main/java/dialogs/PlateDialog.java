package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import tw.com.ischool.ntpc.R;

/**
 * Asks for a permanently allowed plate's number and name (the smart gate's settings): a new one
 * when uuid is empty, else the given plate, filled in. The number is needed.
 */
public class PlateDialog {

    public interface OnPlateSaved {
        void onSaved(String plateNo, String plateName);
    }

    private final Context context;
    private final String uuid;
    private final String plateNo;
    private final String plateName;
    private final OnPlateSaved listener;

    public PlateDialog(Context context, String uuid, String plateNo, String plateName, OnPlateSaved listener) {
        this.context = context;
        this.uuid = uuid;
        this.plateNo = plateNo;
        this.plateName = plateName;
        this.listener = listener;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_smartgate_plate, null);
        EditText no = view.findViewById(R.id.et_plate_no);
        EditText name = view.findViewById(R.id.et_plate_name);
        no.setText(plateNo == null ? "" : plateNo);
        name.setText(plateName == null ? "" : plateName);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(uuid == null || uuid.isEmpty() ? "新增永久通行車輛" : "編輯永久通行車輛")
                .setView(view)
                .setPositiveButton("確定", null)
                .setNegativeButton("取消", null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String newPlateNo = no.getText().toString().trim();
            if (newPlateNo.isEmpty()) {
                Toast.makeText(context, "請輸入車牌號碼", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            listener.onSaved(newPlateNo, name.getText().toString().trim());
        });
    }
}
