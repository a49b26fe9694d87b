/*
 * Shows a customer-service contact panel with hours, phone, extension, mail and LINE, either as
 * this activity's own screen sliding up from below or inflated into an AlertDialog by
 * showInDialog. Both paths look up the views into the shared fields, bind the click handlers, hide
 * every contact section, then send a request. A successful response fills and reveals the
 * sections; a failure shows an error dialog. In activity mode, the close buttons and the back key
 * play the slide-out animation and finish the activity after animationDuration milliseconds.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import network.ApiRequestBuilder;
import base.BaseActivity;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.util.ViewStyler;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class CustomServiceActivityV2 extends BaseActivity {

    private LinearLayout backgroundLayout;
    private LinearLayout phoneLayout;
    private LinearLayout mailLayout;
    private LinearLayout lineLayout;
    private AlleTextView timeTextView;
    private AlleTextView phoneTextView;
    private AlleTextView extentTextView;
    private AlleTextView mailTextView;
    private AlleTextView lineTextView;

    private TranslateAnimation slideInAnimation;
    private TranslateAnimation slideOutAnimation;

    private LinearLayout emailCopyButton;
    private LinearLayout lineCopyButton;
    private ImageView lineQrCodeImage;

    private ImageView closeImage;
    private AlleTextView dialogCloseTextView;
    /**
     * Used as the length of both slide animations and as the delay before finish(), so the
     * slide-out has run its full length when the activity closes.
     */
    private int animationDuration = 250;

    /**
     * Holds the LINE account from the last response whose contact_line_at was non-blank;
     * copyLineToClipboard copies element 0, which stays empty until such a response arrives.
     */
    private final String []lineAccount = {""};

    /**
     * Starts the slide-out and hides the panel, then closes the activity once the animation time
     * has passed.
     */
    private void hideAndFinish(){
        try {
            backgroundLayout.setAnimation(slideOutAnimation);
            backgroundLayout.setVisibility(View.INVISIBLE);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The finally block schedules finish() even if the animation step throws. The task
            // runs on the Timer's own thread after animationDuration ms and cancels the timer
            // afterwards so that thread ends.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                    timer.cancel();
                }
            }, animationDuration);
        }
    }

    private void initAndShow(){
        // findViews must run first because every later step dereferences the view fields.
        // createAnimations must run before slideInAnimation is attached below.
        findViews();
        applyBackgroundStyle();
        bindClickListeners(this);
        createAnimations();
        // Page animation
        backgroundLayout.setAnimation(slideInAnimation);
        backgroundLayout.setVisibility(View.VISIBLE);

        loadCustomerServiceInfo(this);
    }

    /**
     * Fills the contact views from the server response. Time, phone and LINE are forced visible
     * and mail is forced hidden; mail is then shown only for a non-blank contact_mail, and LINE is
     * hidden again for a blank contact_line_at.
     */
    private void bindContactInfo(Context mContext, JSONArray jsonArray, JSONObject response) {
        timeTextView.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.VISIBLE);
        mailLayout.setVisibility(View.GONE);
        lineLayout.setVisibility(View.VISIBLE);
        // optString falls back to these defaults only when the key is absent or null. A key
        // present with an empty value yields an empty string.
        String contract_week = response.optString("contact_week", "週一至週五");
        String contract_time = response.optString("contact_time", "08:30-12:00  13:30-17:00");
        String contract_phone = response.optString("contact_phone", "");
        String contract_ext = response.optString("contact_ext", "");
        String contract_mail = response.optString("contact_mail", "");
        String contract_line_at = response.optString("contact_line_at", "");
        String title_line_at = response.optString("title_line_at", mContext.getResources().getString(R.string.app_name));
        // Covers a title that is present but blank, which the optString default above does not
        // catch, so the LINE link text is never empty.
        if(StringUtil.isBlank(title_line_at))
            title_line_at = mContext.getResources().getString(R.string.app_name);
        // The week goes on the first line and the hours on the second.
        timeTextView.setText(String.format("%s\n%s", contract_week, contract_time));
        phoneTextView.setText(contract_phone);
        extentTextView.setText(contract_ext);
        mailTextView.setText(contract_mail);
        mailLayout.setVisibility(StringUtil.isBlank(contract_mail) ? View.GONE : View.VISIBLE);
        if(!StringUtil.isBlank(contract_line_at)) {
            lineAccount[0] = contract_line_at;
            SpannableStringBuilder spannable = new SpannableStringBuilder(title_line_at);
            // Both spans cover the whole title, e.g. 0 to 3 for a three-character title, so the
            // entire text is underlined and tappable.
            spannable.setSpan(new UnderlineSpan(), 0, title_line_at.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new LineLinkSpan(CustomServiceActivityV2.this, contract_line_at, mContext), 0, title_line_at.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod, taps on the TextView would not reach the clickable span.
            lineTextView.setMovementMethod(LinkMovementMethod.getInstance());
            lineTextView.setText(spannable);
        }else{
            lineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Static because it uses only the passed context. The message is a fixed string whatever the
     * error object holds.
     */
    private static void showLoadError(Context mContext, JSONObject error) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.error)
                .setMessage("客服資訊取得失敗")
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Copies whatever the mail TextView currently shows, which is empty until a response has been
     * bound.
     */
    private void copyMailToClipboard(Context mContext, View view){
        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(mailTextView.getText().toString());
        Toast.makeText(mContext,"已複製到剪貼簿", Toast.LENGTH_SHORT).show();
    }

    private void copyLineToClipboard(Context mContext, View view){
        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(lineAccount[0]);
        Toast.makeText(mContext,"已複製到剪貼簿", Toast.LENGTH_SHORT).show();
    }

    private void onCloseClicked(View view){
        ///Page animation
        hideAndFinish();
    }

    /**
     * Close handler for dialog mode, replacing hideAndFinish there.
     */
    private static void dismissDialog(AlertDialog dialog, View view){
        dialog.dismiss();
    }

    /**
     * Gives the panel a white background with two of its four corner radii set to 20 and inner
     * padding.
     */
    private void applyBackgroundStyle(){
        ViewStyler.with(this)
                .setBackgroundColor(Color.WHITE)
                .setCornerRadii(20, 20, 0, 0)
                .setPadding(35,35,40,40) //控制顯示內容要離背景or邊框多遠
                .applyTo(backgroundLayout);
    }

    /**
     * All four sections are hidden first so that nothing unfilled shows while the request is
     * pending; only bindContactInfo reveals them.
     */
    private void loadCustomerServiceInfo(Context mContext) {
        timeTextView.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        mailLayout.setVisibility(View.GONE);
        lineLayout.setVisibility(View.GONE);
        JSONObject jsonObject = new JSONObject();
        try {
            // If building the parameters fails, the error is only logged and the request is still
            // sent.
            jsonObject.put("method", "getCustomerServiceInfo");
        } catch (JSONException e) {
            AppLog.log("ServiceDialog", e.toString());
        }

        new ApiRequestBuilder()
                .setRequestMode(0)
                .setResponseMode(1)
                .setDomain(GlobalConfig.getInstance().getServerUrl())
                .setApiPath("web-app_program/rest/service/customer_service_info")
                .setMethod("getCustomerServiceInfo")
                .setParams(jsonObject)
                .onSuccess((array, result) -> bindContactInfo(mContext, array, result))
                .onFailure( e -> showLoadError(mContext, e))
                .send();
    }

    /**
     * Resolves the views from the activity's content view, so it must run after setContentView.
     */
    private void findViews() {
        backgroundLayout = findViewById(R.id.backgroundLayout);

        phoneLayout = findViewById(R.id.layout_phone);
        mailLayout = findViewById(R.id.layout_mail);
        lineLayout = findViewById(R.id.layout_line);

        timeTextView = findViewById(R.id.timeText);
        phoneTextView = findViewById(R.id.phoneText);
        extentTextView = findViewById(R.id.extentText);
        mailTextView = findViewById(R.id.mailText);
        lineTextView = findViewById(R.id.lineText);
        lineQrCodeImage = findViewById(R.id.pic_line_qrcode);

        emailCopyButton = findViewById(R.id.emailCopyBtn);
        lineCopyButton = findViewById(R.id.lineCopyBtn);

        closeImage = findViewById(R.id.closeBtn);
        dialogCloseTextView = findViewById(R.id.dialogCloseBtn);
    }

    /**
     * The context passed in reaches the clipboard and Toast calls, so in dialog mode they use the
     * dialog's context.
     */
    private void bindClickListeners(Context mContext) {
        emailCopyButton.setOnClickListener((View v) -> copyMailToClipboard(mContext, v));
        lineCopyButton.setOnClickListener((View v) -> copyLineToClipboard(mContext, v));
        closeImage.setOnClickListener((View v) -> onCloseClicked(v));
        dialogCloseTextView.setOnClickListener((View v) -> onCloseClicked(v));
    }

    /**
     * Both animations move only vertically, measured in multiples of the panel's own height:
     * slide-in goes from one height below to its place, and slide-out goes from its place to one
     * height below.
     */
    private void createAnimations(){
        // Page slide in
        slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0
        );
        slideInAnimation.setRepeatMode(Animation.REVERSE);
        slideInAnimation.setDuration(animationDuration);

        // Page slide out
        slideOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1
        );
        slideOutAnimation.setRepeatMode(Animation.REVERSE);
        slideOutAnimation.setDuration(animationDuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is styled and the layout set before initAndShow, because that method
        // looks up views in this content.
        super.onCreate(savedInstanceState);

        NavigationBar.createDefault()
                .applyStatusBar(this);
        setContentView(R.layout.activity_custom_service_v2);

        initAndShow();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down event is handled, so holding Back does not schedule several
        // finishes. Returning true consumes the key, so the default Back handling does not close
        // the activity before the slide-out plays.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            hideAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inflates the same layout into an AlertDialog and points every view field at the dialog's
     * views, replacing any earlier lookups. It creates no animations, and the dialog can be
     * cancelled by the usual outside taps or Back.
     */
    public void showInDialog(Context mContext) {
        View serviceDialogView = LayoutInflater.from(mContext).inflate(R.layout.activity_custom_service_v2, null);
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(mContext);
        dialog_builder.setCancelable(true);
        dialog_builder.setView(serviceDialogView);
        final AlertDialog dialog = dialog_builder.create();

        phoneLayout = serviceDialogView.findViewById(R.id.layout_phone);
        mailLayout = serviceDialogView.findViewById(R.id.layout_mail);
        lineLayout = serviceDialogView.findViewById(R.id.layout_line);
        lineQrCodeImage = serviceDialogView.findViewById(R.id.pic_line_qrcode);

        backgroundLayout = serviceDialogView.findViewById(R.id.backgroundLayout);
        timeTextView = serviceDialogView.findViewById(R.id.timeText);
        phoneTextView = serviceDialogView.findViewById(R.id.phoneText);
        extentTextView = serviceDialogView.findViewById(R.id.extentText);
        mailTextView = serviceDialogView.findViewById(R.id.mailText);
        emailCopyButton = serviceDialogView.findViewById(R.id.emailCopyBtn);
        lineTextView = serviceDialogView.findViewById(R.id.lineText);
        lineCopyButton = serviceDialogView.findViewById(R.id.lineCopyBtn);
        closeImage = serviceDialogView.findViewById(R.id.closeBtn);
        dialogCloseTextView = serviceDialogView.findViewById(R.id.dialogCloseBtn);

        ViewStyler.with(CustomServiceActivityV2.this)
                .setGradientColors("#9E9E9E", "#7E7E7E")
                .setCornerRadius(8)
                .setElevation(4)
                .applyTo(dialogCloseTextView);

        backgroundLayout.setVisibility(View.VISIBLE);
        // The cast requires the panel's parent in this layout to be a RelativeLayout. Dropping the
        // bottom alignment keeps the panel from being pinned to the bottom inside the dialog.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backgroundLayout.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // In dialog mode only the icon closes the panel; the text close button is hidden.
        closeImage.setVisibility(View.VISIBLE);
        dialogCloseTextView.setVisibility(View.GONE);

        bindClickListeners(mContext);
        loadCustomerServiceInfo(mContext);

        // Must come after bindClickListeners, so that this listener replaces the one calling
        // hideAndFinish, which would finish the host activity instead of dismissing the dialog.
        closeImage.setOnClickListener((v) -> dismissDialog(dialog, v));
        dialog.show();
    }
}
