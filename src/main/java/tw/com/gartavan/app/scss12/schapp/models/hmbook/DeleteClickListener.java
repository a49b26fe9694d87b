/*
 * Shows a confirmation dialog for deleting one record. Only a confirm tap hands it to
 * DeleteConfirmListener, which asks the owning HMBookListActivity to delete it by its "uuid"; the
 * cancel button has no listener and only closes the dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.view.View;

import util.DateUtil;

import org.json.JSONObject;

import tw.com.ischool.ntpc.R;

class DeleteClickListener implements View.OnClickListener {
    final JSONObject item;
    final HMBookListActivity activity;

    DeleteClickListener(HMBookListActivity activity, JSONObject item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // The message shows the record's date range from its "sdate" and "edate" fields. optString
        // gives an empty string when a field is absent.
        final String message = String.format(
                "%s 至 %s\n" + "確定要刪除？",
                DateUtil.formatDate(item.optString("sdate"), false, "7"),
                DateUtil.formatDate(item.optString("edate"), false, "7"));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DeleteConfirmListener(this))
                .setNeutralButton(R.string.cancel, null)
                .show();
    }
}
