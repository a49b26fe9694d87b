/*
 * Shows whether the signed-in user has a Google or Facebook account linked, and lets them link or
 * unlink each one. On creation the screen builds its views and navigation bar, then asks the
 * server for the linked-account list. The reply resets the per-provider state and redraws both
 * buttons. A tap opens a confirmation dialog: unlinking sends a delete request directly, while
 * linking first runs the provider sign-in through PageManager, whose result callback sends the
 * update request. A bind or unbind reply with value 1 reloads the list, so the buttons follow
 * server state, and API errors hide the progress dialog and show the server's message.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSettings;

import base.BaseActivity;

import app.util.AlertDialogBuilder;
import app.util.PageManager;
import app.util.ViewStyler;

public class ThirdPartyAccountActivity extends BaseActivity implements ApiCallback2, PageManager.PageManagerListener {

    /**
     * Log tag made of the text after the last dot of the class name, e.g.
     * "a.b.ThirdPartyAccountActivity" gives "ThirdPartyAccountActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppSettings userSession;
    private ProgressDialog progressDialog;

    private ViewStyler dimenHelper;
    private float marginHalf,margin,marginDouble;

    private AlleTextView googleLoginBtn;
    private AlleTextView googleEmailText;
    private ImageView googleCorrectImage;
    /**
     * Only applyThirdPartyAccounts sets the bound flag and its openid and email; the click handler
     * reads the flag to choose between the unbind dialog and the bind dialog.
     */
    private boolean isGoogleBound = false;
    private String googleOpenId = "";
    private String googleEmail = "";

    private AlleTextView facebookLoginBtn;
    private AlleTextView facebookEmailText;
    private ImageView facebookCorrectImage;
    private boolean isFacebookBound = false;
    private String facebookOpenId = "";
    private String facebookEmail = "";


    /**
     * Attached with this activity as its listener; onThirdPartyLoginResult and onLoginError below
     * receive the outcome of a sign-in it starts.
     */
    private PageManager thirdPartyLoginManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party_account);

        initViews();
    }

    /**
     * Order matters here: the settings and ViewStyler must exist before styleBindButton reads
     * dimenHelper and the margins, and findViews must run before listeners are bound or views are
     * styled, or those fields would still be null.
     */
    private void initViews(){

        userSession = AppSettings.getInstance();
        dimenHelper = ViewStyler.from(this);

        // loading
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot act while a request is in flight; only the API
        // callbacks dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("資料處理中...");

        marginHalf=dimenHelper.dimenPx(R.dimen.margin_half);
        margin=dimenHelper.dimenPx(R.dimen.margin);
        marginDouble=dimenHelper.dimenPx(R.dimen.margin_double);

        // Attached before any click listener exists, so a bind confirmation can never reach a null
        // manager.
        thirdPartyLoginManager = PageManager.attach(this);

        findViews();
        bindClickListeners();
        setupNavigationBar();

        // Until the server replies, both providers are drawn as unbound with the email label and
        // check image hidden.
        styleBindButton(googleLoginBtn,false);
        styleBindButton(facebookLoginBtn,false);

        facebookCorrectImage.setVisibility(View.GONE);
        facebookEmailText.setVisibility(View.GONE);
        googleCorrectImage.setVisibility(View.GONE);
        googleEmailText.setVisibility(View.GONE);

        // get third party account
        loadThirdPartyAccounts();
    }

    private void findViews(){
        googleLoginBtn = findViewById(R.id.googleLoginBtn);
        googleEmailText = findViewById(R.id.tv_googleUserEmail);
        googleCorrectImage = findViewById(R.id.img_google_correct);

        facebookLoginBtn = findViewById(R.id.facebookLoginBtn);
        facebookEmailText = findViewById(R.id.tv_facebookUserEmail);
        facebookCorrectImage = findViewById(R.id.img_fb_correct);
    }

    private void bindClickListeners(){
        googleLoginBtn.setOnClickListener(this::onGoogleButtonClick);
        facebookLoginBtn.setOnClickListener(this::onFacebookButtonClick);
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        View backButton = NavigationBar.createImageView(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                this::onBackButtonClick
        );
        navigationBar.setTitleText("綁定第三方登入");
        navigationBar.setBarColorFromString("#12A155");
        navigationBar.addLeftView(backButton);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction =  fm.beginTransaction();

        // If the container already holds a fragment, for example one the FragmentManager restored
        // after recreation, it is replaced rather than added, so two bars are never stacked.
        if (fm.findFragmentById(R.id.navigationBarLayout)==null){
            transaction.add(R.id.navigationBarLayout, navigationBar);
            transaction.commit();
        }else{
            transaction.replace(R.id.navigationBarLayout,navigationBar);
            transaction.commit();
        }

    }

// =================== get third party account ===================
    public void loadThirdPartyAccounts(){

        // The same dialog is shared by every request, so showing it only when hidden lets a bind
        // reply chain into a reload without flicker.
        if (!progressDialog.isShowing())
            progressDialog.show();

        // The first argument is the request name that onApiResponse and onApiError get back, so it
        // must match the case labels there; the body is empty and the access token authorizes the
        // call.
        new ApiRequest2(ThirdPartyAccountActivity.this)
                .request(
                        "getThirdPartyAccount",
                        AppSettings.getInstance().getTargetUrlBase(),
                        "web-app_program/service/oauth_data/third_party_account/select",
                        new JSONObject(),
                        AppSettings.getInstance().getAccessToken(),
                        1
                );

    }

    // =================== bind third party account ===================
    public void bindThirdPartyAccount(String optype, String opid) {

        try {

            if (!progressDialog.isShowing())
                progressDialog.show();

            // optype is the provider tag ("google" or "facebook") and opid is the openid returned
            // by that provider's sign-in.
            JSONObject para = new JSONObject();
            para.put("optype", optype);
            para.put("opid", opid);
            new ApiRequest2(ThirdPartyAccountActivity.this)
                    .request(
                            "bindThirdPartyAccount",
                            AppSettings.getInstance().getTargetUrlBase(),
                            "web-app_program/service/oauth_data/third_party_account/update",
                            para,
                            AppSettings.getInstance().getAccessToken(),
                            1
                    );

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // =================== unbind third party account ===================
    public void unbindThirdPartyAccount(String optype) {

        try {

            if (!progressDialog.isShowing())
                progressDialog.show();

            // Unbinding needs only the provider tag, because the server identifies the user from
            // the access token.
            JSONObject para = new JSONObject();
            para.put("optype", optype);
            new ApiRequest2(ThirdPartyAccountActivity.this)
                    .request(
                            "unbindThirdPartyAccount",
                            AppSettings.getInstance().getTargetUrlBase(),
                            "web-app_program/service/oauth_data/third_party_account/delete",
                            para,
                            AppSettings.getInstance().getAccessToken(),
                            1
                    );

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void onGoogleButtonClick(View view) {
        // isRapidClick drops quick repeated taps, so one tap cannot open two stacked confirmation
        // dialogs.
        if (userSession.isRapidClick()) return;

        // A bound account offers unbinding; otherwise the bind dialog below is shown. Cancel
        // passes null and just closes the dialog.
        if (isGoogleBound) {
            AlertDialogBuilder.create(this)
                    .setCancelable(false)
                    .setTitle("解除Google帳戶綁定")
                    .setMessage("請問確定要解除Google帳戶綁定嗎？")
                    .setMessageGravity(Gravity.CENTER)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("確定", this::onGoogleUnbindConfirmed)
                    .show();
            return;
        }

        AlertDialogBuilder.create(this)
                .setCancelable(false)
                .setTitle("Google帳戶綁定")
                .setMessage("請問確定要與Google帳戶綁定嗎？")
                .setMessageGravity(Gravity.CENTER)
                .setNegativeButton("取消", null)
                .setPositiveButton("確定", this::onGoogleBindConfirmed)
                .show();
    }

    private void onFacebookButtonClick(View view) {
        if (userSession.isRapidClick()) return;

        // Same choice as for Google: the bound flag from the last server reply decides which
        // dialog opens.
        if (isFacebookBound) {
            AlertDialogBuilder.create(this)
                    .setCancelable(false)
                    .setTitle("解除Facebook帳戶綁定")
                    .setMessage("請問確定要解除Facebook帳戶綁定嗎？")
                    .setMessageGravity(Gravity.CENTER)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("確定", this::onFacebookUnbindConfirmed)
                    .show();
            return;
        }

        AlertDialogBuilder.create(this)
                .setCancelable(false)
                .setTitle("Facebook帳戶綁定")
                .setMessage("請問確定要與Facebook帳戶綁定嗎？")
                .setMessageGravity(Gravity.CENTER)
                .setNegativeButton("取消", null)
                .setPositiveButton("確定", this::onFacebookBindConfirmed)
                .show();
    }

    private void onGoogleUnbindConfirmed(View v) {
        // Sends the delete request at once; the reply handler then reloads the list on success.
        unbindThirdPartyAccount("google");
    }

    private void onFacebookUnbindConfirmed(View v) {
        unbindThirdPartyAccount("facebook");
    }

    private void onGoogleBindConfirmed(View v) {
        // Starts the provider sign-in; no request goes to the server here, because
        // bindThirdPartyAccount only runs once onThirdPartyLoginResult delivers the openid.
        thirdPartyLoginManager.startGoogleLogin();
        thirdPartyLoginManager.confirmGoogleLogin();
    }

    private void onFacebookBindConfirmed(View v) {
        // Facebook follows the same path as Google, ending in onThirdPartyLoginResult or
        // onLoginError.
        thirdPartyLoginManager.startFacebookLogin();
        thirdPartyLoginManager.confirmFacebookLogin();
    }

    private void onBackButtonClick(View v) {
        finishActivity();
    }

    private void finishActivity() {
        finish();
    }

// =================== UI update logic ===================
    private void applyThirdPartyAccounts(JSONArray accounts) {
        // Every field is cleared before the loop, so a provider missing from the reply shows as
        // unbound, and an empty array unbinds both.
        isGoogleBound = false;
        googleOpenId = "";
        googleEmail = "";
        isFacebookBound = false;
        facebookOpenId = "";
        facebookEmail = "";

        if (accounts.length() > 0) {
            for (int i = 0; i < accounts.length(); i++) {
                // optJSONObject gives null for entries that are not objects, and those are
                // skipped; optString gives "" for missing keys, so an entry without a known tag
                // matches no case and is ignored.
                JSONObject obj = accounts.optJSONObject(i);
                if (obj != null) {
                    String openId = obj.optString("openid");
                    String email = obj.optString("email");
                    String tag = obj.optString("tag");

                    // If the array holds two entries with the same tag, the later one overwrites
                    // the earlier openid and email.
                    switch (tag) {
                        case "google":
                            isGoogleBound = true;
                            googleOpenId = openId;
                            googleEmail = email;
                            break;
                        case "facebook":
                            isFacebookBound = true;
                            facebookOpenId = openId;
                            facebookEmail = email;
                            break;
                    }

                }
            }
        }

        updateGoogleBindingView();
        updateFacebookBindingView();
    }

    private void updateGoogleBindingView() {
        if (isGoogleBound) {
            // The bound look has grey text reading "cancel binding" and a visible check image; the
            // unbound branch pads the bind label with spaces and hides both extra views.
            googleLoginBtn.setText("取消綁定");
            googleLoginBtn.setTextColor(Color.parseColor("#9da1a8"));
            googleEmailText.setVisibility(View.VISIBLE);
            googleCorrectImage.setVisibility(View.VISIBLE);

            styleBindButton(googleLoginBtn, true);
        } else {
            googleLoginBtn.setText("    綁定    ");
            googleLoginBtn.setTextColor(Color.WHITE);
            googleEmailText.setVisibility(View.GONE);
            googleCorrectImage.setVisibility(View.GONE);

            styleBindButton(googleLoginBtn, false);
        }
        // Set on both branches; when unbound the openid is "" and the label is hidden anyway.
        googleEmailText.setText(googleOpenId);
    }

    private void updateFacebookBindingView() {
        if (isFacebookBound) {
            facebookLoginBtn.setText("取消綁定");
            facebookLoginBtn.setTextColor(Color.parseColor("#9da1a8"));
            facebookEmailText.setVisibility(View.VISIBLE);
            facebookCorrectImage.setVisibility(View.VISIBLE);

            styleBindButton(facebookLoginBtn, true);
        } else {
            facebookLoginBtn.setText("    綁定    ");
            facebookLoginBtn.setTextColor(Color.WHITE);
            facebookEmailText.setVisibility(View.GONE);
            facebookCorrectImage.setVisibility(View.GONE);

            styleBindButton(facebookLoginBtn, false);
        }
        facebookEmailText.setText(facebookOpenId);
    }

    private void styleBindButton(View view, boolean bound) {
        String backgroundColor;
        String textColor;
        String strokeColor;
        String borderColor;

        // Bound buttons get grey fill and border; unbound ones get the green palette that matches
        // the navigation bar color.
        if (bound) {
            backgroundColor = "#dddddd";
            textColor = "#ffffff";
            strokeColor = "#9da1a8";
            borderColor = "#9da1a8";
        } else {
            backgroundColor = "#23C377";
            textColor = "#12A155";
            strokeColor = "#23C377";
            borderColor = "#12A155";
        }

        dimenHelper.builder()
                .colors(textColor,backgroundColor)
                .cornerRadius(999)
                .border(1, borderColor)
                .outline(1,strokeColor)
                .corners(margin,margin,marginDouble,marginDouble)
                .apply(view);
    }

    @Override
    public void onThirdPartyLoginResult(String accountType, String openid, String email) {
        AppLog.log(className,"type = " + accountType + " userId = " + openid + " userEmail = " + email);
        // Only these two tags lead to a bind request; any other account type is logged and
        // ignored.
        switch (accountType) {
            case "google", "facebook" -> bindThirdPartyAccount(accountType, openid);
        }
    }

    @Override
    public void onApiError(String s, String s1, JSONObject jsonObject) {

        // s is the request name given to ApiRequest2, so this handler covers load, bind and unbind
        // failures alike.
        AppLog.log(className, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonObject);

        try {

            //Loading Dialog dismiss
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // get error message
            String alertContent = jsonObject.has("message") ? jsonObject.getString("message")
                    : getString(R.string.unkoown_error);
            // Drops everything up to the first colon, e.g. "E01:Token expired" becomes "Token
            // expired"; without a colon indexOf returns -1 and substring(0) keeps the whole text.
            alertContent = alertContent.substring(alertContent.indexOf(":") + 1);
            AppLog.log(className, "錯誤：" + alertContent);
            // alert error
            AlertDialogBuilder.create(ThirdPartyAccountActivity.this)
                    .setTitle("錯誤")
                    .setMessage(alertContent)
                    .show();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onApiResponse(String s, String s1, JSONObject jsonObject, JSONArray jsonArray) {
        AppLog.log(className, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonArray + " extra = " + jsonObject);

        JSONArray valuesArr = jsonArray;
        JSONObject arrObj;

        // Dispatches on the request name passed to ApiRequest2; a name with no case here is only
        // logged.
        switch (s) {
            case "getThirdPartyAccount":
                // The load is the last step of any chain, so the progress dialog is closed here
                // before the buttons are redrawn.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                applyThirdPartyAccounts(valuesArr);

            break;
            case "bindThirdPartyAccount", "unbindThirdPartyAccount":
                // Defaults to 0, so an empty reply counts as failure; only value 1 starts a
                // reload.
                int value = 0;
                if (valuesArr.length() > 0) {
                    arrObj = valuesArr.optJSONObject(0);
                    value = arrObj.optInt("value");
                }

                if (value == 1) {
                    // The progress dialog stays open while the reload runs and is closed by the
                    // getThirdPartyAccount case.
                    loadThirdPartyAccounts();
                } else {
                    // Any other value just closes the dialog, shows no message, and leaves the
                    // buttons as they were.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                break;
        }

    }

    @Override
    public void onLoginError(String accountType, String message) {
        // Sign-in failures arrive before any bind request is sent, so only an alert is needed
        // here.
        AppLog.log(className, "type = " + accountType + " message = " + message);
        AlertDialogBuilder.create(this)
                .setTitle("錯誤")
                .setMessage(message)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.log(className, "requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
        // Forwarded so PageManager can handle results of activities it launched during a sign-in,
        // which may lead to one of the login callbacks above.
        thirdPartyLoginManager.handleActivityResult(requestCode, resultCode, data);
    }
}
