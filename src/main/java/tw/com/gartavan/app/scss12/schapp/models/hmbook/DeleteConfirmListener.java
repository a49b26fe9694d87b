/*
 * Handles the confirm button of the delete dialog: it reads the activity and the record's "uuid"
 * from its DeleteClickListener and passes the uuid to deleteRecord.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteClickListener clickListener;

    DeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        clickListener.activity.deleteRecord(clickListener.item.optString("uuid"));
    }
}
