/*
 * Cancels the dialog whose button was pressed and does nothing else, keeping the login activity it
 * was constructed with.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final AccountLoginActivity activity;

    CancelClickListener(AccountLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }
}
