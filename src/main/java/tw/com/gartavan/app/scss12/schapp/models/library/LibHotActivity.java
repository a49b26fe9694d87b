/*
 * Shows hot books one at a time, drawn from a per-year ranking plus an overall ranking, with
 * previous and next cards and a link to a fuller list. init clears AppConfig.hotBooksByYear, puts
 * "all" at the front of AppConfig.yearList and sends one getHotestBook request per entry.
 * onApiSuccess stores each reply under its year and counts the replies. When the count reaches the
 * size of yearList, buildBookList flattens every year into books and picks the start position from
 * the intent's ISBN and year. showBook renders books at position, and the two cards move position
 * with wrap-around.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import callback.ApiCallback;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;

import account.AccountManager;
import data.ClassNameLookup;

import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;
import app.util.ViewUtils;

public class LibHotActivity extends BaseActivity implements ApiCallback {

	private final String className = this.getClass().getName()
			.substring(this.getClass().getName().lastIndexOf(".") + 1);
	private GlobalConfig sessionManager;
	private UserProfile userProfile;
	private ProgressDialog progressDialog;
	private LayoutInflater inflater;
	float margin;
	private CardView lastCard;
	private CardView nextCard;
	private AlleTextView seeMoreView;
	private LinearLayout bookContainer;
	/**
	 * Flattened book objects from all years, in yearList order; each one is tagged with its
	 * hot_year.
	 */
	private List books;
	/**
	 * Index into books of the book on screen; kept within 0 to size - 1 by the card listeners.
	 */
	private int position;
	/**
	 * Number of counted replies; buildBookList runs once it equals the size of yearList.
	 */
	private int loadedCount;

	private void finishPage() {
		this.finish();
	}
	private void initEmpty() {

	}
	private void init() {
		this.sessionManager = GlobalConfig.getInstance();
		this.userProfile = AccountManager.getInstance(this).getUserProfile();
		this.progressDialog = new ProgressDialog(this);

		// get the inflater
		this.inflater = LayoutInflater.from(this);
		margin = ViewUtils.dpToPx(getResources().getDimension(R.dimen.margin_half), this);

		this.initEmpty();
		this.findViews();
		this.setListeners();
		this.setupToolbar();

		// The shared map is reset before the requests go out, so replies from an earlier visit are
		// not mixed in.
		AppConfig.hotBooksByYear = new HashMap<>();
		AppConfig.yearList = ClassNameLookup.getInstance(this).getYearList();
		// "all" comes first, so the overall ranking comes before the per-year rankings in books.
		AppConfig.yearList.add(0, "all");

		// The counter is cleared before any request is sent, so every reply to this round is
		// counted from zero.
		this.loadedCount = 0;
		for (String year : (List<String>) AppConfig.yearList) {
			loadHotBooks(year);
		}
	}

	private void onBackClick(View aView) {
		this.finishPage();
	}

	private void buildBookList() {
		this.books = new ArrayList();

		String isbn = this.getIntent().hasExtra("no_isbn") ? this.getIntent()
				.getStringExtra("no_isbn") : "";
		String year = this.getIntent().hasExtra("hot_year") ? this.getIntent()
				.getStringExtra("hot_year") : "";
		position = 0;
		// Walking yearList rather than the order of arrival gives the same book order however the
		// replies came back.
		for (String y : (List<String>) AppConfig.yearList) {
			JSONArray items = (JSONArray) AppConfig.hotBooksByYear.get(y);
			// Each year in yearList is expected to have an array stored in hotBooksByYear by this
			// point.
			for (int i = 0; i < Objects.requireNonNull(items).length(); i++) {
				try {
					JSONObject o = items.optJSONObject(i);
					// Tagging each book with its year lets showBook and the see-more link know
					// which ranking it came from.
					o.put("hot_year", y);
					this.books.add(o);
					// A book matches only when both its ISBN and its year equal the intent extras;
					// a later match overwrites an earlier one, and with no match position stays 0.
					if(o.optString("no_isbn").equals(isbn) && y.equals(year)){
						position = books.size()-1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		this.showBook();
	}

	private void findViews() {

		lastCard = this.findViewById(R.id.card_last);
		seeMoreView = this.findViewById(R.id.tv_see_more);
		nextCard = this.findViewById(R.id.card_next);
		bookContainer = this.findViewById(R.id.linear_book);
		seeMoreView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
	}

	private void setListeners(){
		lastCard.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				if (books == null || books.isEmpty()) {
					return;
				}
				// Stepping back from 0 wraps to the last book, e.g. with 5 books position 0
				// becomes -1 and then 4.
				position = position-1;
				if(position < 0 ){
					position = position + books.size();
				}
				showBook();
			}
		});
		nextCard.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				if (books == null || books.isEmpty()) {
					return;
				}
				// Stepping past the end wraps to the first book, e.g. with 5 books position 4
				// becomes 5 and then 0.
				position = position+1;
				if(position == books.size()){
					position = position - books.size();
				}
				showBook();
			}
		});
		seeMoreView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				if (books == null || books.isEmpty()) {
					return;
				}
				// The detail list is opened for the book on screen, passing its ISBN and year, the
				// same extras this activity reads in buildBookList.
				JSONObject obj = (JSONObject) books.get(position);
				String hot_year = obj.optString("hot_year");
				String isbn = obj.optString("no_isbn");
				Intent intent = new Intent(LibHotActivity.this, LibHotListActivity.class);
				intent.putExtra("no_isbn", isbn);
				intent.putExtra("hot_year", hot_year);
				LibHotActivity.this.startActivity(intent);
			}
		});
	}
	private void setupToolbar() {
		NavigationBar topNavBar = NavigationBar.createDefault();

		topNavBar.addLeftView(NavigationBar.createImageView(this,
				R.drawable.icon_chevron_left, null, null, -1,
				view -> this.onBackClick(view)));

		// Config topNvigation bar
		topNavBar.setTitleText("書籍介紹");

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (fm.findFragmentById(R.id.modeltopLayout) == null) {
			ft.add(R.id.modeltopLayout, topNavBar);
			ft.commit();
		} else {
			ft.replace(R.id.modeltopLayout, topNavBar);
			ft.commit();
		}
	}

	private void showBook() {
		// Shows nothing when there are no books; position must lie in 0 .. size - 1.
		if (this.books == null || this.books.isEmpty()) {
			return;
		}
		JSONObject item = (JSONObject) this.books.get(this.position);

		// The container holds a single card, so the previous book's view is cleared before the new
		// one is added.
		bookContainer.removeAllViews();

		View view = inflater.inflate(R.layout.item_book, null);

		LinearLayout memoLayout = view.findViewById(R.id.linear_memo);
		ViewStyler vs = ViewStyler.from(this)
				.backgroundColor("#EEEEEE")
				.cornerRadius(5f)
				.corners(margin, margin, margin, margin);
		vs.applyTo(memoLayout);

		AppConfig.bindBookView(this, view, item, 2, item.optString("hot_year"),false);

		bookContainer.addView(view);
	}

	// 顯示錯誤訊息
	private void showAlert(String title, String msg) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, null)
				.show();
	}

	// 取得熱門書籍
	private void loadHotBooks(String aYear) {
		JSONObject para = new JSONObject();
		try {
			para.put("path", "web-cms_portal/service/oauth_data/l_book/select");
			para.put("method", "getHotestBook");
			para.put("schno", this.userProfile.getSchoolNo());
			para.put("s_row", 1);
			para.put("e_row", 10);
			// For "all", null is passed as type; org.json's put treats a null value as removing
			// the key, so no year filter is sent.
			String year = aYear.equals("all") ? null : aYear;
			para.put("type", year);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ApiRequest apiRequest = new ApiRequest(LibHotActivity.this);
		// The year is appended to the request name, e.g. "getHotestBook_all", so onApiSuccess can
		// tell which year a reply belongs to.
		apiRequest.sendRequest("getHotestBook_" + aYear, sessionManager.getTargetUrlBase(),
				para, sessionManager.getAccessToken());
	}

	@Override
	public void onApiSuccess(JSONArray responseData, String apiName, JSONObject requestData) {
		AppLog.log(className, "ApiName = " + apiName + ", para = " + responseData + ", extra = " + requestData);
		switch (apiName) {
			case "lauth_check":
				break;
			default:
				// Splitting on "_" recovers the year, e.g. "getHotestBook_all" gives the key
				// "all".
				String[] s = apiName.split("_");
				if (s[0].equals("getHotestBook")) {
					AppConfig.hotBooksByYear.put(s[1], responseData);
				}
				// Every reply counts here except those named lauth_check, including any whose name
				// does not start with getHotestBook.
				this.loadedCount++;
				if (this.loadedCount == AppConfig.yearList.size()) {
					this.buildBookList();
				}
		}
	}

	@Override
	public void onApiError(JSONObject errorData, String apiName) {
		try {
			progressDialog.dismiss();
			String errorMsg = errorData.has("message") ? errorData
					.getString("message") : getString(R.string.unkoown_error);
			// Keeps the text after the first colon; a message with no colon is kept whole.
			errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
			this.showAlert(getString(R.string.error), errorMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because findViews and setListeners need its views.
		this.setContentView(R.layout.activity_lib_hot);

		GlobalConfig.getInstance().addActivity(this);
		init();
	}
}
