package rj;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONArray;

/** The clinic staff screen's 登入紀錄: the staff's mobile numbers, one a line. */
public class ClinicLoginRecordDialog {

    private final Context context;
    private final JSONArray phones;

    public ClinicLoginRecordDialog(Context context, JSONArray phones) {
        this.context = context;
        this.phones = phones;
    }

    public void show() {
        String[] items = new String[phones.length()];
        for (int i = 0; i < items.length; i++) items[i] = phones.optString(i);
        new AlertDialog.Builder(context)
                .setTitle("登入紀錄")
                .setItems(items, null)
                .setPositiveButton("關閉", null)
                .show();
    }
}
