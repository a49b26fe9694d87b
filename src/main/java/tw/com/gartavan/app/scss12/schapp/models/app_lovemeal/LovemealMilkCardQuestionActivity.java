/*
 * Shows a fixed web page in a WebView below a navigation bar that has a back button and a help
 * button. onCreate sets the layout and calls initViews, which loads the page through loadWebPage
 * and then attaches the bar fragment. The page's JavaScript alert and confirm calls become native
 * dialogs, and its prompts are declined. The help button opens a selection dialog, and the chosen
 * entry starts another screen. The page cache is cleared on each pause, and the page is reloaded
 * on each resume.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dialog.CertSettingsStore;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;

import app.core.AppLog;
import app.core.GlobalConfig;

import model.UserProfile;

import account.AccountManager;

import base.BaseActivity;

public class LovemealMilkCardQuestionActivity extends BaseActivity {

	private final String tag = LovemealMilkCardQuestionActivity.class.getSimpleName();

	private GlobalConfig session;
	private UserProfile userProfile;

	/**
	 * Assigned only in loadWebPage, so onPause and onResume depend on initViews having already run
	 * in onCreate.
	 */
	private WebView webView;

	private void closePage() {
		finish();
	}

	private void initViews() {
		session = GlobalConfig.getInstance();
		userProfile = AccountManager.getInstance(this).getUserProfile();

		String URL = "https://esa.test.example/module/ticket-welcome/module/ticket-welcome";
		loadWebPage(URL);

		setupNavigationBar();
	}

	private void onBackClick(View v) {
		closePage();
	}

	private void onSwitchClick(View v) {
		showSwitchDialog();
	}

	/**
	 * Builds the bar with a left back arrow and a right icon-plus-label button that opens the
	 * selection dialog, then places it in the frame_navigation_bar container.
	 */
	private void setupNavigationBar() {
		NavigationBar navigationBar = NavigationBar.createDefault();

		View.OnClickListener BackClick = v -> onBackClick(v);
		View.OnClickListener onSwitchClick = v -> onSwitchClick(v);

		float picSize = getResources().getDimension(R.dimen.pic_size);
		float textSize = getResources().getDimension(R.dimen.text_size_title);
		float spacing = getResources().getDimension(R.dimen.margin_plus_half);
		ImageView backLayout = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null,
				Color.WHITE, BackClick);
		LinearLayout CertificateLayout = NavigationBar.createImageTextLayout(this, R.drawable.icon_question_yellow,
				picSize, picSize, Color.WHITE, "兌換說明", textSize, Color.WHITE, onSwitchClick);

		navigationBar.addLeftView(backLayout);
		navigationBar.addRightViewWithMargin(CertificateLayout, spacing);
		navigationBar.setTitleText("兌換說明-牛奶券");

		// If the container already holds a fragment, for example one restored after the activity
		// is recreated, it is replaced rather than stacked. commitAllowingStateLoss lets the
		// commit go ahead even after the activity state has been saved.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment nb = fragmentManager.findFragmentById(R.id.frame_navigation_bar);
		if (nb == null) {
			ft.add(R.id.frame_navigation_bar, navigationBar);
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.frame_navigation_bar, navigationBar);
			ft.commitAllowingStateLoss();
		}
	}

	private void loadWebPage(String URL) {
		AppLog.log(logTag, "loadUrl = " + URL);

		webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Removes the "; wv" token that WebView adds to its default user agent, so the page
		// receives the agent string without that marker.
		String clearUa = webView.getSettings().getUserAgentString().replace("; wv", "");
		webView.getSettings().setUserAgentString(clearUa);

		webView.loadUrl(URL);

		webView.setWebViewClient(new WebViewClient() {
			// Returning false keeps every link and redirect inside this WebView instead of handing
			// it to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			// Returning true tells the WebView that the app handles the alert. Both the confirm
			// button and a cancel (back key or a tap outside the dialog) confirm the result, so
			// the page's alert call always gets an answer once the dialog is closed.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				if (!isFinishing()) {
					new AlertDialog.Builder(LovemealMilkCardQuestionActivity.this).setTitle(R.string.notice)
							.setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									result.confirm();
								}
							}).show();
				}
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
									   final JsResult result) {
				// The confirm button makes the page's confirm() return true. The neutral cancel
				// button and dismissing the dialog both cancel the result, so confirm() returns
				// false.
				new AlertDialog.Builder(LovemealMilkCardQuestionActivity.this).setTitle(R.string.notice).setMessage(message)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						}).show();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
									  String defaultValue, JsPromptResult result) {
				// Every prompt is cancelled without any UI, so the page's prompt() returns null.
				result.cancel();
				return true;
			}
		});
	}

	private void showSwitchDialog() {
		new CertSettingsStore(this, new CertSettingsStore.OnSelectListener() {
			@Override
			public void onSelect(String id) {
				// The id selects the target screen. "milkCard" starts a fresh instance of this
				// same activity on top of the current one. Any other id leaves the intent without
				// a target class.
				Intent intent = new Intent();
				switch (id) {
					case "loveMeal":
						intent.setClass(LovemealMilkCardQuestionActivity.this, LovemealVideoTutorial.class);
						break;
					case "milkCard":
						intent.setClass(LovemealMilkCardQuestionActivity.this, LovemealMilkCardQuestionActivity.class);
						break;
				}
				startActivity(intent);
			}
		}).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lovemeal_milk_card_question);

		initViews();
	}

	/**
	 * Clears the WebView cache, including disk files, each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		webView.clearCache(true);
	}

	/**
	 * Reloads the page on every resume, including the first one right after onCreate has already
	 * called loadUrl.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		webView.reload();
	}
}
