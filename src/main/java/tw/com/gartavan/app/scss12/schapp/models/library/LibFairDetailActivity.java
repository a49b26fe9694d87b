/*
 * Shows one book fair, passed in as a JSON string extra named "object", with a horizontal list of
 * its books fetched from the server. onCreate sets the layout and then calls init. init finds the
 * views, installs the toolbar, fills the header from the extra, attaches BookAdapter to the
 * RecyclerView and then requests the fair's book list using its boxid. onApiSuccess hands the
 * returned JSONArray to the adapter, and onApiError shows the server's message in an alert.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import config.AppConfig;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import util.DateUtil;

import callback.ApiCallback;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class LibFairDetailActivity extends BaseActivity implements ApiCallback {
	/**
	 * Simple class name used as the log tag, e.g. "a.b.LibFairDetailActivity" gives
	 * "LibFairDetailActivity".
	 */
	private final String className = this.getClass().getName()
			.substring(this.getClass().getName().lastIndexOf(".") + 1);
	private GlobalConfig sessionManager;
	private UserProfile userProfile;
	private ProgressDialog progressDialog;
	private LayoutInflater inflater;
	private ImageView coverView;
	private AlleTextView dateView;
	private AlleTextView statusView;
	private AlleTextView tagView;
	private AlleTextView contentView;
	AlleTextView titleView;
	private RecyclerView recyclerView;
	private BookAdapter adapter;
	/**
	 * Starts as an empty object so that optString("boxid") in init still works (returning "") if
	 * the extra cannot be parsed.
	 */
	private JSONObject bookInfo = new JSONObject();
	private void finishPage() {
		this.finish();
	}
	private void init() {
		this.sessionManager = GlobalConfig.getInstance();
		this.userProfile = AccountManager.getInstance(this).getUserProfile();
		this.progressDialog = new ProgressDialog(this);
		// get the inflater
		this.inflater = LayoutInflater.from(this);
		// Views must be found before showBookInfo writes into them.
		this.findViews();
		this.setupToolbar();

		// Must run before fetchBookFairList, because it fills bookInfo, which supplies the boxid
		// sent to the server.
		this.showBookInfo();

		// The adapter is attached before the request is sent, so the adapter already exists when
		// onApiSuccess passes it the reply.
		adapter = new BookAdapter(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this,
				LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setAdapter(adapter);
		this.fetchBookFairList(this.bookInfo.optString("boxid"));
	}

	// 返回鈕
	private void onBackClick(View aView) {
		this.finishPage();
	}

	// 顯示書展資訊
	private void showBookInfo() {
		// A missing extra becomes "", which makes new JSONObject throw JSONException; the catch
		// below then leaves bookInfo as the empty initial object.
		String jsonInString = this.getIntent().hasExtra("object") ? this.getIntent().getStringExtra("object") : "";
		try {
			this.bookInfo = new JSONObject(jsonInString);
			String boxName = this.bookInfo.optString("box_name");
			String dateBegin = this.bookInfo.optString("date_bgn");
			String dateEnd = this.bookInfo.optString("date_end");
			String boxDesc = this.bookInfo.optString("box_desc");
			String bokStatus = this.bookInfo.optString("bok_out");
			String tag = this.bookInfo.optString("fair_keyword");
			String fair_picurl = this.bookInfo.optString("fair_picurl");
			int size = this.bookInfo.optInt("booksize");

			if (!StringUtil.isBlank(fair_picurl)) {
				// The picture path from the fair data is appended to the shared image base URL;
				// with a blank path the cover view keeps whatever the layout gives it.
				String imgUrl = AppConfig.imageBaseUrl.concat(fair_picurl);
				((RequestBuilder) Glide.with(this).load(imgUrl)
						.placeholder(R.drawable.icon_picture)).into(coverView);
			}

			// Title is the fair name, a space, then the book count and 冊, e.g. "ABC" with 12 books
			// gives "ABC 12冊".
			String title = String.format("%s %s冊", boxName, size);
			Spannable spannable = new SpannableString(title);
			// The span runs from the end of the name to the end of the title, so only the count
			// part is recoloured. For "ABC 12冊" that is indices 3 to 7, i.e. " 12冊".
			spannable.setSpan(

					new ForegroundColorSpan(Color.parseColor("#1e9b65")),
					boxName.length(),
					title.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE
			);
			int text_size_content = (int) this.getResources().getDimension(
					R.dimen.text_size_content);
			// The same range is also set to the content text size, so the count is drawn at a
			// different size from the name.
			spannable.setSpan(
					new AbsoluteSizeSpan(text_size_content),
					boxName.length(),
					title.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE
			);
			titleView.setText(spannable);
			dateView.setText(String.format("%s ~ %s",
					DateUtil.format(dateBegin, "YYY/MM/dd"),
					DateUtil.format(dateEnd, "YYY/MM/dd")
			));
			contentView.setText(boxDesc);
			// The status label is shown only when bok_out is exactly "1"; any other value,
			// including a missing one, hides it.
			if("1".equals(bokStatus)){
				statusView.setVisibility(View.VISIBLE);
			}else{
				statusView.setVisibility(View.GONE);
			}
			tagView.setText(tag);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// findViews
	private void findViews() {
		coverView = this.findViewById(R.id.img_book);
		titleView = this.findViewById(R.id.tv_title);
		dateView = this.findViewById(R.id.tv_time);
		statusView = this.findViewById(R.id.tv_out);
		tagView = this.findViewById(R.id.tv_tag);
		contentView = this.findViewById(R.id.tv_content);
		recyclerView = this.findViewById(R.id.recyclerView);
	}

	// 設定上方bar
	private void setupToolbar() {
		NavigationBar topNavBar = NavigationBar.createDefault();

		topNavBar.addLeftView(NavigationBar.createImageView(this,
				R.drawable.icon_chevron_left, null, null, -1,
				view -> this.onBackClick(view)));

		topNavBar.setTitleText("書展活動");

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// The bar is added if the container is empty and replaced otherwise, so running this again
		// does not stack two bars.
		if (fm.findFragmentById(R.id.modeltopLayout) == null) {
			ft.add(R.id.modeltopLayout, topNavBar);
			ft.commit();
		} else {
			ft.replace(R.id.modeltopLayout, topNavBar);
			ft.commit();
		}
	}

	// 顯示錯誤訊息
	private void showAlert(String title, String msg) {
		// Not cancelable, so the dialog can only be closed with the confirm button.
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, null)
				.show();
	}

	@Override public void onApiSuccess(JSONArray responseData,
			String apiName, JSONObject requestData) {
		AppLog.log(className, "ApiName = " + apiName + ", para = " + responseData + ", extra = " + requestData);
		// Only the book list reply is handled; any other API name is logged and ignored.
		switch (apiName) {
			case "getBookFairList":
				adapter.setBooks(responseData);
				break;
		}
	}

	@Override
	public void onApiError(JSONObject errorData, String apiName) {
		try {
			progressDialog.dismiss();
			String errorMsg = errorData.has("message") ? errorData
					.getString("message") : getString(R.string.unkoown_error);
			// Keeps only the text after the first colon, e.g. "E01:Timeout" gives "Timeout". With
			// no colon, indexOf returns -1, so the whole message is kept.
			errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
			this.showAlert(getString(R.string.error), errorMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 取得書展書單
	protected void fetchBookFairList(String boxid) {
		JSONObject para = new JSONObject();
		try {
			para.put("path", "web-national_lib/service/oauth_data/l_box_data/select");
			para.put("method", "getBookFairList");
			para.put("boxid", boxid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ApiRequest apiRequest = new ApiRequest(LibFairDetailActivity.this);
		// The request name "getBookFairList" is the key onApiSuccess switches on, so the two must
		// stay identical.
		apiRequest.sendRequest("getBookFairList", sessionManager.getTargetUrlBase(),
			para, sessionManager.getAccessToken());
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because findViews looks up views in it.
		this.setContentView(R.layout.activity_lib_fair_detail);

		GlobalConfig.getInstance().addActivity(this);
		init();
	}

	/**
	 * Binds the fair's book list, a JSONArray of book objects, to horizontal cards. It is replaced
	 * as a whole by setBooks.
	 */
	public class BookAdapter extends RecyclerView.Adapter {
		private final LayoutInflater inflater;
		private final int margin;
		private JSONArray books = new JSONArray();

		public BookAdapter(Context aContext) {
			this.inflater = LayoutInflater.from(aContext);
			this.margin = (int) aContext.getResources().getDimension(R.dimen.margin);
		}

		public void setBooks(JSONArray items) {
			// notifyDataSetChanged rebinds every card, since the new array may differ in length
			// and content.
			this.books = items;
			this.notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return this.books.length();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			BookViewHolder vh = (BookViewHolder) holder;

			JSONObject items = this.books.optJSONObject(position);

			String bok_img = items.optString("bok_img");
			String lending = items.optString("lending");
			String name_book = items.optString("name_book");
			String name_auth = items.optString("name_auth");
			String no_book = items.optString("no_book");
			String no_isbn = items.optString("no_isbn");
			if (!StringUtil.isBlank(bok_img)) {
				// Cover values beginning with "https" are used as full URLs; anything else is
				// treated as a path relative to the shared image base URL.
				if (!bok_img.startsWith("https")) {
					bok_img = AppConfig.imageBaseUrl.concat(bok_img);
				}
				((RequestBuilder) Glide.with(LibFairDetailActivity.this)
						.load(bok_img)
						.placeholder(R.drawable.icon_picture))
						.into(vh.coverImage);
			}else{
				// With no cover value, the image URL is built from the book's ISBN instead.
				bok_img = String.format("https://read.moe.edu.tw/central/isbnlib/bookpic/%s.jpg",
						no_isbn);
				((RequestBuilder) Glide.with(LibFairDetailActivity.this)
						.load(bok_img)
						.placeholder(R.drawable.icon_picture))
						.into(vh.coverImage);
			}
			// Only lending equal to "1" marks the book as lent out (外借中, orange frame); every
			// other value shows it as in the library (館內, green frame).
			if ("1".equals(lending)) {
				vh.tagView.setText("外借中");
				vh.tagView.setBackgroundResource(R.drawable.pub_orange_stroke);
			} else {
				vh.tagView.setText("館內");
				vh.tagView.setBackgroundResource(R.drawable.pub_green_stroke8);
			}
			vh.titleView.setText(name_book);

			// Visibility is set in both branches because holders are recycled; a row hidden for
			// one book must be shown again for the next.
			if(StringUtil.isBlank(name_auth)){
				vh.authorView.setVisibility(View.GONE);
			}else{
				vh.authorView.setVisibility(View.VISIBLE);
				vh.authorView.setText("作者：".concat(name_auth));
			}

			// The second line shows no_book, not no_isbn, even though it is bound to the view
			// named isbnView.
			if(StringUtil.isBlank(no_book)){
				vh.isbnView.setVisibility(View.GONE);
			}else{
				vh.isbnView.setVisibility(View.VISIBLE);
				vh.isbnView.setText("登陸號：".concat(no_book));
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.item_book3, parent, false);
			return new BookViewHolder(view);
		}

		class BookViewHolder extends RecyclerView.ViewHolder {
			ImageView coverImage;
			CardView cardView;
			AlleTextView titleView;
			AlleTextView authorView;
			AlleTextView isbnView;
			AlleTextView tagView;

			BookViewHolder(View itemView) {
				super(itemView);
				this.cardView = itemView.findViewById(R.id.cardview);
				this.coverImage = itemView.findViewById(R.id.img_book);
				this.tagView = itemView.findViewById(R.id.tv_tag);
				this.titleView = itemView.findViewById(R.id.tv_title);
				this.authorView = itemView.findViewById(R.id.tv_auth);
				this.isbnView = itemView.findViewById(R.id.tv_isbn);
			}
		}
	}
}
