/*
 * Shows a statistics web page for the signed-in account's school inside a WebView, with a loading
 * dialog over it while it loads. onCreate sets the layout and calls init, which shows the dialog,
 * binds the views, wires the back button to finish the activity and then loads the page. loadPage
 * builds the address from GlobalConfig's target base, a fixed module path and the account's school
 * code. It also installs a WebViewClient whose page-finished and error callbacks both close the
 * dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import tw.com.ischool.ntpc.R;

import app.core.AppLog;
import app.core.LoadingDialog;
import app.core.GlobalConfig;

import base.BaseActivity;

import model.UserProfile;
import account.AccountManager;

/**
 * 資料統計頁 (網頁版) - 新北版.
 */
public class HealthStatWebActivity extends BaseActivity {

    private LinearLayout backButton;
    private WebView webView;
    private UserProfile account;
    private LoadingDialog loadingDialog;

    /**
     * Initialize activity state, services and UI bindings.
     */
    private void init() {
        account = AccountManager.from(this).getCurrentAccount();
        loadingDialog = new LoadingDialog(this, 600);
        // Because the dialog cannot be cancelled, it stays up until one of the WebViewClient
        // callbacks dismisses it.
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        // Views are bound before the back button and the page load use them.
        initViews();
        setupBackButton();
        loadPage();
    }

    private void loadPage() {
        // JavaScript is switched on before the first load.
        webView.getSettings().setJavaScriptEnabled(true);

        String urlBase = GlobalConfig.getInstance().getTargetUrlBase();
        // The three parts are joined with no separator added, so any slash between the base and
        // the path must come from the base. A base "B/" gives "B/" followed by the module path and
        // then the school code.
        String url = String.format("%s%s%s", urlBase, "module/bigdata/module/bigdata/a4-ntpc/home-ntpc/", account.getSchoolCode());
        AppLog.d("StatActivity_ntpc", "url = " + url);

        webView.setWebViewClient(new WebViewClient() {    //指定此物件讓WebView使用
            // Close the loading dialog once the page has loaded
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppLog.d("StatActivity_ntpc","onPageFinished.view = " + view);
                AppLog.d("StatActivity_ntpc","onPageFinished.url = " + url);
                loadingDialog.dismiss();
            }

            // Close the loading dialog on load errors as well
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AppLog.d("StatActivity_ntpc","onReceivedError.view = " + view);
                AppLog.d("StatActivity_ntpc","onReceivedError.errorCode = " + errorCode);
                AppLog.d("StatActivity_ntpc","onReceivedError.description = " + description);
                AppLog.d("StatActivity_ntpc","onReceivedError.failingUrl = " + failingUrl);
                loadingDialog.dismiss();
            }
        });

        // The client is installed before loading, so the finish and error callbacks of this load
        // reach it.
        webView.loadUrl(url);
    }

    private void initViews() {
        backButton = findViewById(R.id.backButton);
        webView = findViewById(R.id.webView);
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Standard Android entry point.
     *
     * @param savedInstanceState previous saved state, or null if the activity is new
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_health_stat);
        GlobalConfig.getInstance().addActivity(this);
        init();
    }

}
