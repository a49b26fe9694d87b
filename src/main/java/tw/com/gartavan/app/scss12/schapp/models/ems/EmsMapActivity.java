/*
 * An activity that shows a school's air-conditioner plan as a web page inside a WebView. At
 * creation it registers itself with GlobalConfig, sets up a navigation bar fragment with a back
 * chevron, and loads plan.jsp for the "eschno" intent extra along with the session's sat token.
 * Both the chevron and the first back key press call finish. As an ApiCallback it only logs
 * responses.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import callback.ApiCallback;

public class EmsMapActivity extends BaseActivity implements ApiCallback {

    /**
     * The simple class name taken from the fully qualified one, for example "EmsMapActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig session;
    private UserProfile userProfile;
    private WebView webView;

    private void init() {

        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getCurrentUser();

        setupNavigationBar();
        findWebView();
        loadPlanPage();

    }

    private void onBackClick(View v) {

        goBack();
    }

    private void findWebView() {

        webView = findViewById(R.id.webViewSub);
    }

    /**
     * 初始化 NavigationBar
     */
    private void setupNavigationBar() {

        NavigationBar navigationBar = NavigationBar.createDefault();

        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null,
                null, Color.WHITE, view -> onBackClick(view)));

        navigationBar.setTitleText("冷氣地圖");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Adds the bar the first time and replaces it when one already sits in the container, so
        // there is only ever one navigation bar.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    private void loadPlanPage() {

        // If the extra is missing this is null, and String.format then writes "null" into the
        // query.
        String eschno = getIntent().getStringExtra("eschno");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // The path is appended right after the base URL, so the base must end with a slash, for
        // example base + "web-ems/plan.jsp?eschno=X&sat=T".
        String url = String.format("%sweb-ems/plan.jsp?eschno=%s&sat=%s",
                GlobalConfig.getInstance().getBaseUrl(), eschno, GlobalConfig.getInstance().getSatToken());

        webView.loadUrl(network.ServerAddress.resolve(url));
    }


    public void goBack() {
        finish();
    }

    @Override
    public void onResponse(JSONArray array, String sender, JSONObject ext) {

        // Responses are only logged; this screen does not act on them.
        AppLog.debug(tag, "ApiName = " + sender + " para = " + array);
    }

    @Override
    public void onError(JSONObject jsonObject, String sender) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_ems_map);

        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back event is handled; repeats while the key is held fall through to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
