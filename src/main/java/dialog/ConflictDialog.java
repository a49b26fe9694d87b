package dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat room's conflict list (rows with uuid, parname, content, rplytime): a tap on a row hands
 * it to the listener; an empty list says so.
 */
public class ConflictDialog {

    public interface OnConflictSelected {
        void onSelected(JSONObject item);
    }

    private final Context context;
    private final JSONArray conflicts;
    private final OnConflictSelected listener;

    public ConflictDialog(Context context, JSONArray conflicts, OnConflictSelected listener) {
        this.context = context;
        this.conflicts = conflicts == null ? new JSONArray() : conflicts;
        this.listener = listener;
    }

    public AlertDialog show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("衝突清單").setNegativeButton("關閉", null);
        if (conflicts.length() == 0) {
            return builder.setMessage("沒有衝突訊息").show();
        }
        String[] rows = new String[conflicts.length()];
        for (int i = 0; i < rows.length; i++) {
            JSONObject item = conflicts.optJSONObject(i);
            rows[i] = item == null ? "" : String.format("%s：%s", item.optString("parname"), item.optString("content"));
        }
        return builder.setItems(rows, (d, which) -> {
            JSONObject item = conflicts.optJSONObject(which);
            if (item != null) {
                listener.onSelected(item);
            }
        }).show();
    }
}
