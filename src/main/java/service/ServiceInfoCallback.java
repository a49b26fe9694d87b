package service;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import network.ApiRequestBuilder;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Carries the dialog's views from showCustomerService to the success response, which arrives after
 * that method has returned. lineValues is the same one-element array the copy-line click listener
 * reads, so writing its first slot changes what that listener copies.
 */
public final class ServiceInfoCallback implements ApiRequestBuilder.ResultListener {

    public final CustomerServiceDialog dialog;

    public final AlleTextView timeText;

    public final LinearLayout phoneLayout;

    public final LinearLayout mailLayout;

    public final LinearLayout lineLayout;

    public final Context context;

    public final AlleTextView phoneText;

    public final AlleTextView extText;

    public final AlleTextView mailText;

    public final String[] lineValues;

    public final AlleTextView lineText;

    public final ImageView qrCodeView;

    public ServiceInfoCallback(final CustomerServiceDialog dialog, final AlleTextView timeText, final LinearLayout phoneLayout, final LinearLayout mailLayout, final LinearLayout lineLayout, final Context context, final AlleTextView phoneText, final AlleTextView extText, final AlleTextView mailText, final String[] lineValues, final AlleTextView lineText, final ImageView qrCodeView) {
        this.dialog = dialog;
        this.timeText = timeText;
        this.phoneLayout = phoneLayout;
        this.mailLayout = mailLayout;
        this.lineLayout = lineLayout;
        this.context = context;
        this.phoneText = phoneText;
        this.extText = extText;
        this.mailText = mailText;
        this.lineValues = lineValues;
        this.lineText = lineText;
        this.qrCodeView = qrCodeView;
    }

    @Override
    public final void onResult(final JSONArray array, final JSONObject object) {
        CustomerServiceDialog.handleServiceInfo(this.dialog, this.timeText, this.phoneLayout, this.mailLayout, this.lineLayout, this.context, this.phoneText, this.extText, this.mailText, this.lineValues, this.lineText, this.qrCodeView, array, object);
    }
}
