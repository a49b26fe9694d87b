package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ImageView;

import org.json.JSONObject;

import qrcode.QrCodeGenerator;

/**
 * A clinic notice's QR code (the clinic list's QR button): the clinic scans it at the
 * re-examination. It encodes the notice's uuid, with its check type and semester as the title.
 */
public class QrCodeDialog {

    private final Context context;
    private final JSONObject clinicData;

    public QrCodeDialog(Context context, JSONObject clinicData) {
        this.context = context;
        this.clinicData = clinicData;
    }

    public void show() {
        ImageView code = new ImageView(context);
        code.setImageBitmap(new QrCodeGenerator((Activity) context).encode(clinicData.optString("uuid")));
        new AlertDialog.Builder(context)
                .setTitle(String.format("%s %s-%s", clinicData.optString("lib_name"), clinicData.optString("seyear"), clinicData.optString("sesem")))
                .setView(code)
                .setPositiveButton("關閉", null)
                .show();
    }
}
