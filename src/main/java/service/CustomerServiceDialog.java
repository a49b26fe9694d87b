package service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import qrcode.QrCodeGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import network.ApiRequestBuilder;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

public class CustomerServiceDialog {

    public static void handleServiceInfo(final CustomerServiceDialog dialog, final AlleTextView timeText, final LinearLayout phoneLayout, final LinearLayout mailLayout, final LinearLayout lineLayout, final Context context, final AlleTextView phoneText, final AlleTextView extText, final AlleTextView mailText, final String[] lineValue, final AlleTextView lineText, final ImageView qrCodeView, final JSONArray array, final JSONObject contentJson) {
      dialog.populateViews(timeText, phoneLayout, mailLayout, lineLayout, context, phoneText, extText, mailText, lineValue, lineText, qrCodeView, array, contentJson);
    }

    /**
     * Runs on success. All four sections are made visible first (0 is View.VISIBLE), and then mail
     * and line are hidden again when their values are blank. Phone stays visible even when it is
     * empty.
     */
    private void populateViews(final AlleTextView timeText, final LinearLayout phoneLayout, final LinearLayout mailLayout, final LinearLayout lineLayout, final Context context, final AlleTextView phoneText,
            final AlleTextView extText, final AlleTextView mailText, final String[] lineValue, final AlleTextView lineText, final ImageView qrCodeView, final JSONArray array, final JSONObject contentJson) {

        timeText.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.VISIBLE);
        mailLayout.setVisibility(View.VISIBLE);
        lineLayout.setVisibility(View.VISIBLE);

        // optString uses the fallback only when the key is missing. An empty value from the server
        // is kept, so week or time can show as blank lines.
        String contactWeek = contentJson.optString("contact_week", "週一至週五");
        String contactTime = contentJson.optString("contact_time", "08:30-12:00  13:30-17:00");
        String contactPhone = contentJson.optString("contact_phone", "");
        String contactExt = contentJson.optString("contact_ext", "");
        String contactMail = contentJson.optString("contact_mail", "");
        String contactLineAt = contentJson.optString("contact_line_at", "");
        String titleLineAt = contentJson.optString("title_line_at", context.getResources().getString(R.string.app_name));

        // Covers a title that is present but blank, which the optString fallback above does not
        // catch.
        if(StringUtil.isBlank(titleLineAt)) {titleLineAt=context.getResources().getString(R.string.app_name);}

        timeText.setText(String.format("%s\n%s", contactWeek, contactTime));
        phoneText.setText(contactPhone);
        extText.setText(contactExt);
        mailText.setText(contactMail);
        mailLayout.setVisibility(StringUtil.isBlank(contactMail) ? View.GONE : View.VISIBLE);
        if(!StringUtil.isBlank(contactLineAt)){
            // Writing into the shared array is what makes the copy-line button copy this value.
            // When the line id is blank, the slot keeps "".
            lineValue[0] = contactLineAt;
            SpannableStringBuilder span = new SpannableStringBuilder(titleLineAt);
            // Both spans cover the whole title, from 0 to its length, so a tap anywhere on it
            // opens contactLineAt.
            span.setSpan(new UnderlineSpan(), 0, titleLineAt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new UrlSpan(this, contactLineAt, context), 0, titleLineAt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            lineText.setMovementMethod(LinkMovementMethod.getInstance());
            lineText.setText(span);

            // context must be an Activity here, or the cast throws ClassCastException.
            QrCodeGenerator codeGenerator = new QrCodeGenerator((Activity) context);
            Bitmap bitmap = codeGenerator.encode(contactLineAt);
            qrCodeView.setImageBitmap(bitmap);
            qrCodeView.setVisibility(View.VISIBLE);
        }else {
            lineLayout.setVisibility(View.GONE);
        }
    }

    private static void  showErrorDialog(final Context context, final JSONObject response) {
        (new AlertDialog.Builder(context)).setTitle(R.string.error).setMessage("客服資訊取得失敗").setPositiveButton(R.string.confirm, null).show();
    }

    private static void copyMail(final Context context, final AlleTextView mailText, final View view) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(mailText.getText().toString());
        Toast.makeText(context, "已複製到剪貼簿", Toast.LENGTH_SHORT).show();
    }

    private static void copyLine(final Context context, final String[] lineValue, final View view) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(lineValue[0]);
        Toast.makeText(context, "已複製到剪貼簿", Toast.LENGTH_SHORT).show();
    }

    private static void dismissDialog(final AlertDialog dialog, final View view) {
        dialog.dismiss();
    }

    public void show(Context context) {
        showCustomerService(context);
    }

    public void showCustomerService(Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_customer_service, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        ImageView picTitle = dialogView.findViewById(R.id.pic_title);
        AlleTextView titleText = dialogView.findViewById(R.id.tv_title);
        AlleTextView timeText = dialogView.findViewById(R.id.timeText);
        LinearLayout phoneLayout = dialogView.findViewById(R.id.layout_phone);
        ImageView picPhone = dialogView.findViewById(R.id.pic_phone);
        AlleTextView phoneText = dialogView.findViewById(R.id.tv_phone);
        AlleTextView extText = dialogView.findViewById(R.id.extentText);
        LinearLayout mailLayout = dialogView.findViewById(R.id.layout_mail);
        ImageView picMail = dialogView.findViewById(R.id.pic_mail);
        AlleTextView mailText = dialogView.findViewById(R.id.tv_mail);
        LinearLayout copyMailLayout = dialogView.findViewById(R.id.linear_copy);
        LinearLayout lineLayout = dialogView.findViewById(R.id.layout_line);
        ImageView picLine = dialogView.findViewById(R.id.pic_line);
        AlleTextView lineText = dialogView.findViewById(R.id.tv_line);
        LinearLayout copyLineLayout = dialogView.findViewById(R.id.linear_copyLine);
        ImageView qrCodeView = dialogView.findViewById(R.id.pic_line_qrcode);
        CardView cardViewCancel = dialogView.findViewById(R.id.cardview_cancel);

        // Sections start hidden so nothing shows until the response fills them. On error they stay
        // hidden, and a separate error dialog appears.
        timeText.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        mailLayout.setVisibility(View.GONE);
        lineLayout.setVisibility(View.GONE);

        // A one-element array lets the lambdas and the callback share a value that is set later.
        String[] lineValue = {""};
        JSONObject json = new JSONObject();
        // If put fails, the error is only logged and the request is still sent.
        try {
            json.put("method", "getCustomerServiceInfo");
        } catch (JSONException e) {
            AppLog.log("ServiceDialog", e.toString());
        }
        ApiRequestBuilder requestBuilder = new ApiRequestBuilder();
        requestBuilder.method(0)
                .mode(1)
                .baseUrl(GlobalConfig.getInstance().getTargetUrlBase())
                .path("web-app_program/rest/service/customer_service_info")
                .action("getCustomerServiceInfo")
                .params(json)
        .onSuccess(new ServiceInfoCallback(this, timeText, phoneLayout, mailLayout, lineLayout, context, phoneText, extText, mailText, lineValue, lineText, qrCodeView))
        .onError(response -> CustomerServiceDialog.showErrorDialog(context, response))
        .send();

        copyMailLayout.setOnClickListener((base) -> copyMail(context, mailText, base));
        copyLineLayout.setOnClickListener(base -> copyLine(context, lineValue, base));
        cardViewCancel.setOnClickListener(base -> dismissDialog(dialog, base));
        dialog.show();
    }

}
