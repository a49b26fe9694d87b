/*
 * Lets the user pay for the card named by the cardentityid extra, either through the barcode
 * screen (the convenience button) or through an online method. initialize shows a loading dialog
 * and requests the card with ApiService.getPayment. onApiResult routes replies by API name to
 * handlers that fill the card image, fee and date, and that store the card in GlobalConfig's user
 * info for CardPeopleCodeImageActivity. The credit and LINE Pay buttons set payMethod and call
 * insertOnlinePay, which may open an external payment URL; the payRedirectPending flag then makes
 * onResume call updatePayConfirm to fetch the outcome. Each request replaces loadingDialog, and
 * the matching handler or onApiError dismisses it.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import util.DateUtil;

import java.text.NumberFormat;
import java.util.Locale;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rk.ApiService;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.TabSelectListener;
import app.core.GlobalConfig;

import files.FileUtils;

import callback.ApiCallback;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class CardPeoplePaymentActivity extends BaseActivity implements ApiCallback, TabSelectListener {

    // Views
    private AlleTextView payDateText, payFeeText;
    private CardView convenienceButton, creditButton, linePayButton;
    private ImageView cardImage;
    private LinearLayout payLayout;
    private ProgressDialog loadingDialog;
    private WebView webView;

    // Fields — private
    private String cardEntityId;
    /**
     * Log tag built from the simple class name, the text after the last period: a full name ending
     * in ".CardPeoplePaymentActivity" yields "CardPeoplePaymentActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private UserProfile userProfile;
    private LayoutInflater inflater;
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
    private PermissionUtil cardApi;
    private FileUtils payApi;
    /**
     * Set by the credit ("tspg") or LINE Pay ("line_pay") button before requestOnlinePay and sent
     * again by requestPayConfirm; it stays null until one of those buttons is pressed.
     */
    private String payMethod;
    /**
     * True between opening an external payment URL and the next requestPayConfirm, which clears it
     * so onResume asks for the result once.
     */
    private boolean payRedirectPending = false;

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_card_people_payment);
        initialize();
    }

    private void initialize() {
        this.payApi = new FileUtils(this);
        this.cardApi = new PermissionUtil(this);
        this.userProfile = AccountManager.getInstance(this).getProfile();
        this.inflater = LayoutInflater.from(this);
        this.numberFormat.setMaximumFractionDigits(3);
        // This first dialog stays up until handleGetPayment or onApiError dismisses it.
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setMessage("資料處理中");
        this.loadingDialog.show();
        // Views must be bound before listeners and visibility are set on them, and the extra must
        // be read before requestCardInfo puts it in the request.
        bindViews();
        loadIntentExtras();
        setupNavigationBar();
        setupClickListeners();
        requestCardInfo();
        setupWebView();
        // Credit card and LINE Pay are only offered for codes starting with "05" or "20"
        if (!this.userProfile.getSchoolCode().startsWith("05") && !this.userProfile.getSchoolCode().startsWith("20")) {
            this.creditButton.setVisibility(View.INVISIBLE);
            this.linePayButton.setVisibility(View.INVISIBLE);
            return;
        }
        this.creditButton.setVisibility(View.VISIBLE);
        this.linePayButton.setVisibility(View.VISIBLE);
    }

    private void loadIntentExtras() {
        Intent intent = getIntent();
        this.cardEntityId = intent.getStringExtra("cardentityid");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK; a held-down repeat or any other key is passed to the default
        // handling.
        boolean goBack = (keyCode == 4 && event.getRepeatCount() == 0);
        if (goBack) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the external payment page: query the payment result
        if (this.payRedirectPending) {
            requestPayConfirm();
        }
    }

    // =========================================================================
    // UI Initialization
    // =========================================================================

    private void bindViews() {
        this.payLayout = findViewById(R.id.cardPayLayout);
        this.payDateText = findViewById(R.id.cardPayDateText);
        this.payFeeText = findViewById(R.id.cardPayFeeText);
        this.convenienceButton = findViewById(R.id.cardPayConvenienceBtn);
        this.creditButton = findViewById(R.id.cardPayCreditBtn);
        this.linePayButton = findViewById(R.id.cardPayLineBtn);
        this.cardImage = findViewById(R.id.cardImage);
        this.webView = findViewById(R.id.loginView);
    }

    private void setupClickListeners() {
        this.convenienceButton.setOnClickListener(view -> openCodeImage(view));
        this.creditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The method is kept in a field because both the create request and the later
                // confirm request send it.
                CardPeoplePaymentActivity.this.payMethod = "tspg";
                CardPeoplePaymentActivity.this.requestOnlinePay();
            }
        });
        this.linePayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CardPeoplePaymentActivity.this.payMethod = "line_pay";
                CardPeoplePaymentActivity.this.requestOnlinePay();
            }
        });
    }

    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.createDefault();
        navBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, view -> onBackClick(view)));
        navBar.setTitleText("線上補發卡");
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navBar);
            transaction.commit();
        }
    }

    private void setupWebView() {
        // JavaScript, database and DOM storage are enabled for pages loaded in this view.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLog.log(CardPeoplePaymentActivity.this.tag, "網頁URL變更" + url);
                // Reaching the pay_confirm page hides the view and asks the server for the payment
                // result; returning the default result lets the WebView go on loading the URL.
                if (url.contains("web-card_fill/view/pay_confirm.html")) {
                    CardPeoplePaymentActivity.this.webView.setVisibility(View.GONE);
                    CardPeoplePaymentActivity.this.requestPayConfirm();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppLog.log(CardPeoplePaymentActivity.this.tag, "網頁開啟成功" + url);
                // The same check runs when a page finishes loading, which also covers a confirm
                // page loaded directly rather than through a link navigation.
                if (url.contains("web-card_fill/view/pay_confirm.html")) {
                    CardPeoplePaymentActivity.this.webView.setVisibility(View.GONE);
                    CardPeoplePaymentActivity.this.requestPayConfirm();
                }
            }
        });
    }

    // =========================================================================
    // Event Handlers
    // =========================================================================

    private void openCodeImage(View view) {
        // The barcode screen reads the card from GlobalConfig's user info, which handleGetPayment
        // fills.
        startActivity(new Intent(this, CardPeopleCodeImageActivity.class));
    }

    private void onBackClick(View view) {
        goBack();
    }

    // =========================================================================
    // Data / API
    // =========================================================================

    protected void requestCardInfo() {
        JSONObject param = new JSONObject();
        try {
            // A missing extra leaves cardEntityId null; an exception while building or sending is
            // only printed and not shown to the user.
            param.put("cardentityid", this.cardEntityId);
            // onApiResult routes a reply named "getPayment" to handleGetPayment.
            new ApiService(this).getPayment(GlobalConfig.getInstance().getTargetUrlBase(), param, GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestOnlinePay() {
        // A new dialog replaces the field on each request, so the handler dismisses the one shown
        // by this request.
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setMessage("資料處理中");
        this.loadingDialog.show();
        JSONObject param = new JSONObject();
        try {
            // The source fields tie the charge to this card entity; requestPayConfirm sends the
            // identical set of fields.
            param.put("source_schno", "DB2ADMIN");
            param.put("source_table", "CARD_ENTITY");
            param.put("source_id", this.cardEntityId);
            param.put("pay_method", this.payMethod);
            param.put("angular_module", "web-card_fill");
            new ApiService(this).insertOnlinePay(GlobalConfig.getInstance().getTargetUrlBase(), param, GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestPayConfirm() {
        // Cleared first so that a later onResume does not query again for the same redirect.
        this.payRedirectPending = false;
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setMessage("資料處理中");
        this.loadingDialog.show();
        JSONObject param = new JSONObject();
        try {
            param.put("source_schno", "DB2ADMIN");
            param.put("source_table", "CARD_ENTITY");
            param.put("source_id", this.cardEntityId);
            param.put("pay_method", this.payMethod);
            param.put("angular_module", "web-card_fill");
            new ApiService(this).updatePayConfirm(GlobalConfig.getInstance().getTargetUrlBase(), param, GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // =========================================================================
    // API result handlers
    // =========================================================================

    private void handleGetPayment(JSONArray data) throws JSONException {
        this.loadingDialog.dismiss();
        // An empty result means no card was found; confirming the dialog finishes the activity.
        if (data.length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("找不到卡片資訊").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CardPeoplePaymentActivity.this.goBack();
                }
            }).show();
            return;
        }
        JSONObject card = data.getJSONObject(0);
        // money must be a numeric string, else parseDouble throws and the exception propagates out
        // of onApiResult.
        Double money = Double.parseDouble(card.optString("money"));
        String image = card.optString("layoutfront");
        String imageUrl = GlobalConfig.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(image);
        String dateStr = DateUtil.formatDate(card.optString("applydate"), false, "72");
        Glide.with(this).load(imageUrl).placeholder(R.drawable.icon_card_default).into(this.cardImage);
        // The dollar sign plus UK grouping turns "2500" into "$2,500".
        this.payFeeText.setText("$".concat(this.numberFormat.format(money)));
        // Stores the whole card object for CardPeopleCodeImageActivity, which reads its money,
        // sdate, edate and barcode fields.
        GlobalConfig.getInstance().setUserInfo(card);
        this.payDateText.setText(dateStr.concat(" 申請辦卡"));
    }

    private void handleInsertOnlinePay(JSONArray data, JSONObject jsonObject) throws JSONException {
        this.loadingDialog.dismiss();
        if (data.length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("產生繳費資料失敗").setPositiveButton(R.string.confirm, null).show();
        } else if (data.getJSONObject(0).optInt("value") > 0) {
            JSONObject charge = jsonObject.optJSONObject("charge");
            // With no charge object, or pay_redirect false, nothing further is shown; the dialog
            // is already dismissed.
            if (charge != null && charge.optBoolean("pay_redirect")) {
                // A status of "30" shows the already-paid notice, and no redirect is made.
                if (charge.optString("status").equals("30")) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("此筆交易已付款！").setPositiveButton(R.string.confirm, null).show();
                } else {
                    // Set before leaving the app so that onResume queries the result on return.
                    this.payRedirectPending = true;
                    String url = charge.optString("pay_url");
                    // Opens pay_url with an ACTION_VIEW intent, handed to whichever app handles
                    // that URL.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                }
            }
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("產生繳費資料失敗").setPositiveButton(R.string.confirm, null).show();
        }
    }

    private void handleUpdatePayConfirm(JSONArray data, JSONObject jsonObject) throws JSONException {
        this.loadingDialog.dismiss();
        if (data.length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("取得繳費結果失敗").setPositiveButton(R.string.confirm, null).show();
        } else if (data.getJSONObject(0).optInt("value") > 0) {
            JSONObject charge = jsonObject.optJSONObject("charge");
            if (charge != null) {
                // A true pay_result reports success, and its confirm button closes the screen;
                // false shows the failure notice and leaves the screen open.
                if (charge.optBoolean("pay_result")) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("繳費成功").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CardPeoplePaymentActivity.this.goBack();
                        }
                    }).show();
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("繳費失敗").setPositiveButton(R.string.confirm, null).show();
                }
            }
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("取得繳費結果失敗").setPositiveButton(R.string.confirm, null).show();
        }
    }

    // =========================================================================
    // Callbacks
    // =========================================================================

    @Override
    public void onApiResult(JSONArray data, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.log(this.tag, "ApiName = " + apiName + " para = " + data);
        // API names other than the three listed are ignored.
        switch (apiName) {
            case "getPayment":
                handleGetPayment(data);
                break;
            case "insertOnlinePay":
                handleInsertOnlinePay(data, jsonObject);
                break;
            case "updatePayConfirm":
                handleUpdatePayConfirm(data, jsonObject);
                break;
        }
    }

    @Override
    public void onSessionState(int state) {
    }

    @Override
    public void onApiError(JSONObject error, String message) {
        try {
            this.loadingDialog.dismiss();
            // Uses the error's message field, or the unknown-error string when there is none.
            String msg = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E01:Card expired" shows "Card expired";
            // text without a colon is kept whole because indexOf returns -1 and the start becomes
            // 0.
            final String finalMsg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(finalMsg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // =========================================================================
    // Navigation
    // =========================================================================

    public void goBack() {
        finish();
    }

}
