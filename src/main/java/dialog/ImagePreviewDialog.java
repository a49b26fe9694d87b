package dialog;

import android.content.Context;

import dialogs.PreviewDialog;

/** The chat screens' name for PreviewDialog: a full-screen preview of a picture (address or file path). */
public class ImagePreviewDialog extends PreviewDialog {

    public ImagePreviewDialog(Context context, String image) {
        super(context, image);
    }
}
