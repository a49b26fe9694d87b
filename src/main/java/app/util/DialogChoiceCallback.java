package app.util;

import android.content.DialogInterface;

import org.json.JSONObject;

/** Told which item of an AlertDialogBuilder / DialogBuilder list was tapped, with the item itself. */
public interface DialogChoiceCallback {

    void onItemSelected(DialogInterface dialog, int which, JSONObject item);
}
