/*
 * Handles the confirm button of the mark-all-read dialog: any click calls markAllRead on the
 * activity passed in, whatever button index arrives.
 */
package tw.com.gartavan.app.scss12.schapp.models.msghub;

import android.content.DialogInterface;

class MarkAllReadListener
        implements DialogInterface.OnClickListener {
    final MsgHubActivity activity;

    MarkAllReadListener(MsgHubActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.markAllRead();
    }
}
