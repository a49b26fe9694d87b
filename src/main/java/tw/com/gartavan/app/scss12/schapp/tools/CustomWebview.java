package tw.com.gartavan.app.scss12.schapp.tools;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

/**
 * A web page in a dialog over the screen (a sign-on page, a program's web app, a report): a bar
 * with a close button, the title and subtitle over the page. When it closes, the result listener
 * gets {"url": the last page shown}. With a cookie name, the page's cookies are kept in the default
 * preferences under "webview_cookies" (sign-out removes them).
 */
public class CustomWebview extends DialogFragment {

    /** Gets the dialog's result when it closes. */
    public interface OnResultListener {
        void onResult(JSONObject result);
    }

    /** OnResultListener under the name the platform homepage gives it. */
    public interface JsonCallback extends OnResultListener {
    }

    private String url = "";
    private String title = "";
    private String subTitle = "";
    private String headerColor = "#FFFFFF";
    private String dividerColor = "#ACACAC";
    private String cookieName;
    private boolean fullScreen;
    private OnResultListener resultListener;
    private WebView webView;

    public static CustomWebview newInstance() {
        return new CustomWebview();
    }

    public CustomWebview setUrl(String url) {
        this.url = url == null ? "" : url;
        return this;
    }

    public CustomWebview setTitle(String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    public CustomWebview setTitle(CharSequence title) { return setTitle(title == null ? null : title.toString()); }

    public CustomWebview setSubTitle(String subTitle) {
        this.subTitle = subTitle == null ? "" : subTitle;
        return this;
    }

    /** The bar's colour, e.g. "#FFFFFF". */
    public CustomWebview setHeaderColor(String color) {
        headerColor = color;
        return this;
    }

    public CustomWebview setToolbarColor(String color) {
        return setHeaderColor(color);
    }

    public CustomWebview setThemeColor(String color) {
        return setHeaderColor(color);
    }

    /** The line under the bar. */
    public CustomWebview setDividerColor(String color) {
        dividerColor = color;
        return this;
    }

    /** Fills the whole screen instead of a dialog's size. */
    public CustomWebview setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    public CustomWebview setCookieName(String cookieName) {
        this.cookieName = cookieName;
        return this;
    }

    public CustomWebview setOnResultListener(OnResultListener listener) {
        resultListener = listener;
        return this;
    }

    public CustomWebview setJsonCallback(JsonCallback callback) {
        return setOnResultListener(callback);
    }

    /** The page's address as it was given. */
    public String getUrl() {
        return url;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(requireContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(parse(headerColor, Color.WHITE));
        bar.setPadding(24, 24, 24, 24);
        TextView close = new TextView(requireContext());
        close.setText("關閉");
        close.setPadding(0, 0, 24, 0);
        close.setOnClickListener(v -> dismiss());
        TextView titleView = new TextView(requireContext());
        titleView.setText(StringUtil.isBlank(subTitle) ? title : title + "\n" + subTitle);
        bar.addView(close);
        bar.addView(titleView);
        root.addView(bar);

        View divider = new View(requireContext());
        divider.setBackgroundColor(parse(dividerColor, Color.LTGRAY));
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));

        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                keepCookies(pageUrl);
            }
        });
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        webView.loadUrl(network.ServerAddress.resolve(url));
        return root;
    }

    private void keepCookies(String pageUrl) {
        if (StringUtil.isBlank(cookieName) || getContext() == null) {
            return;
        }
        try {
            String cookies = CookieManager.getInstance().getCookie(pageUrl);
            JSONObject kept = new JSONObject().put(cookieName, cookies == null ? "" : cookies);
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putString("webview_cookies", kept.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        if (resultListener != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("url", webView == null || webView.getUrl() == null ? url : webView.getUrl());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            resultListener.onResult(result);
        }
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    private static int parse(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
