package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import tw.com.ischool.ntpc.R;

/** Asks for a new plate-recognition camera's name and IP (the smart gate's settings); both are needed. */
public class AddCameraDialog {

    public interface OnCameraAdded {
        void onAdded(String cameraName, String cameraIp);
    }

    private final Context context;
    private final OnCameraAdded listener;

    public AddCameraDialog(Context context, OnCameraAdded listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_smartgate_add_camera, null);
        EditText name = view.findViewById(R.id.et_camera_name);
        EditText ip = view.findViewById(R.id.et_camera_ip);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("新增主機")
                .setView(view)
                .setPositiveButton("確定", null)
                .setNegativeButton("取消", null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String cameraName = name.getText().toString().trim();
            String cameraIp = ip.getText().toString().trim();
            if (cameraName.isEmpty() || cameraIp.isEmpty()) {
                Toast.makeText(context, "請輸入主機名稱與IP", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            listener.onAdded(cameraName, cameraIp);
        });
    }
}
