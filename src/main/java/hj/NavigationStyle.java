package hj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import tw.com.ischool.ntpc.R;

/**
 * The staff module's class dialog: a new class (no row) or the tapped row's class id and name.
 * Its 確定 closes it and runs the caller's refresh.
 */
public class NavigationStyle {

    private final Context context;
    private final JSONObject item;
    private final Runnable onDone;

    public NavigationStyle(Context context, Runnable onDone) {
        this(context, null, onDone);
    }

    public NavigationStyle(Context context, JSONObject item, Runnable onDone) {
        this.context = context;
        this.item = item;
        this.onDone = onDone;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_human_resource_class, null);
        EditText classId = view.findViewById(R.id.et_classid);
        EditText className = view.findViewById(R.id.et_classname);
        if (item != null) {
            classId.setText(item.optString("classid"));
            className.setText(item.optString("classname"));
        }
        new AlertDialog.Builder(context)
                .setTitle(item == null ? "新增班級" : "編輯班級")
                .setView(view)
                .setPositiveButton("確定", (d, w) -> {
                    if (onDone != null) onDone.run();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
