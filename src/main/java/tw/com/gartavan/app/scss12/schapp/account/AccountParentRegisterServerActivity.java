/*
 * Lets a parent choose a city and then a school before the account registration screen opens, and
 * passes the created account back to whoever started this screen. onCreate binds the views and
 * asks for the city list, and onApiResponse routes each reply by API name: the city reply fills a
 * grid, and tapping a city sends a school request whose reply replaces the grid with a list.
 * Tapping a school launches the registration activity with the chosen school attached, and its OK
 * result ends this activity with the account. The step flag, the selected indexes and the city and
 * school lists are shared between the click handlers, the response handlers and both adapters.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;

import api.ApiClient2;
import api.CityListApi;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.LoadingDialog;
import core.AppSettings;

import app.util.ViewUtils;

import base.BaseActivity2;

public class AccountParentRegisterServerActivity extends BaseActivity2 implements ApiCallback {

	private final String TAG = "AccountServerNewActivity";

	private LoadingDialog loadingDialog;

	/**
	 * Holds the matched country entry; its "city_list" array feeds the city grid each time the
	 * picker is rebuilt.
	 */
	private JSONObject countryJson = new JSONObject();
	private JSONObject selectedCityJson = new JSONObject();
	private JSONObject selectedSchoolJson = null;

	private ArrayList cityList = new ArrayList();
	private ArrayList schoolItems = new ArrayList();
	private LayoutInflater inflater;

	private SchoolAdapter schoolAdapter;

	private AlleTextView areaText;
	private AlleTextView hintText;
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private GridView cityGrid;
	private ListView schoolList;

	private int step = 1; // 1 = city, 2 = school.

	/**
	 * -1 means nothing is selected; the adapters compare these indexes with each row position to
	 * pick the highlighted background.
	 */
	private int selectedSchoolIndex = -1;
	private int selectedCityIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account_parent_register_server);
		AppSettings.getInstance().addActivity(this);

		inflater = LayoutInflater.from(this);
		bindViews();
		bindClickListeners();
		initExtras();
		loadCountryData();
	}

	/**
	 * 綁定畫面元件。
	 */
	private void bindViews() {
		this.areaText = this.findViewById(R.id.areaText);
		this.hintText = this.findViewById(R.id.hintText);
		this.leftButton = this.findViewById(R.id.leftBtn);
		this.rightButton = this.findViewById(R.id.rightBtn);
		this.cityGrid = this.findViewById(R.id.gridView);
		this.schoolList = this.findViewById(R.id.listView);
	}

	/**
	 * 綁定按鈕事件。
	 */
	private void bindClickListeners() {
		this.rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// In step 2 this needs a school already chosen, or openAccountRegister only shows
				// a toast; in step 1 it resubmits the stored city index, which stays -1 until a
				// city is tapped, so nothing happens.
				if (step == 2) {
					openAccountRegister();
				} else {
					onCitySelected(selectedCityIndex);
				}
			}
		});
		this.leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (step == 2) {
					// Going back rebuilds the grid from the cached countryJson without a new
					// request.
					showCityPicker();
				} else {
					finish();
				}
			}
		});
	}

	private void initExtras() {
	}

	/**
	 * 載入縣市資料。
	 */
	protected void loadCountryData() {
		try {
			JSONObject obj = new JSONObject();
			CityListApi api = new CityListApi(this);
			// The reply arrives in onApiResponse under "getAddrGencity"; errors thrown while
			// starting the call are only printed.
			api.getCityList(AppSettings.getInstance().getFixedTargetUrlBase(), obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取得學校清單。
	 * @param obj API 呼叫的參數。
	 */
	private void requestSchoolList(JSONObject obj) {
		ApiClient2 api = new ApiClient2(this);
		// The reply arrives in onApiResponse under "getSchoolList".
		api.getSchoolList(AppSettings.getInstance().getFixedTargetUrlBase(), obj);
	}

	/**
	 * 選取縣市。
	 * @param i 索引值。
	 */
	private void onCitySelected(int i) {
		try {
			// The index is stored before the range check, the step after it. An out-of-range index
			// such as -1 stays in step 1, and no school request is sent.
			this.selectedCityIndex = i;

			if (i >= cityList.size()) {
				return;
			}
			if (i < 0) {
				return;
			}
			this.step = 2;

			this.selectedCityJson = (JSONObject) cityList.get(i);
			String cityName = this.selectedCityJson.getString("city");

			this.areaText.setText(cityName);
			this.hintText.setText("內的哪間學校呢？");

			JSONObject obj = new JSONObject();
			obj.put("city_id", this.selectedCityJson.getString("city_id"));
			obj.put("app_type", getString(R.string.app_type));
			requestSchoolList(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 顯示縣市選單。
	 */
	private void showCityPicker() {
		try {
			this.step = 1;
			this.areaText.setText("");
			this.hintText.setText("歡迎使用！請選擇子女學校所在地區");
			cityGrid.setVisibility(View.VISIBLE);
			schoolList.setVisibility(View.GONE);

			// A missing "city_list" gives an empty array, so the grid shows no cities instead of
			// throwing.
			JSONArray citys = this.countryJson.has("city_list")
					? this.countryJson.getJSONArray("city_list")
					: new JSONArray();
			// A fresh list, so a second call doesn't append duplicates to the cities already
			// shown.
			this.cityList = new ArrayList();

			// Starts from a three-character name, so the column is never narrower than that even
			// if every city name is shorter.
			String longestName = "新北市";

			for (int i = 0; i < citys.length(); i++) {
				JSONObject cityObj = citys.getJSONObject(i);
				String name = cityObj.has("city") ? cityObj.getString("city") : "";
				if (longestName.length() < name.length()) {
					longestName = name;
				}
				this.cityList.add(cityObj);
			}

			// Inflates one throwaway cell holding the longest name and measures it, so every
			// column is wide enough for any city label.
			View measuredView = this.inflater.inflate(R.layout.models_account_server_country_item, null, false);
			((AlleTextView ) measuredView.findViewById(com.youth.banner.R.id.text)).setText(longestName);
			int itemWidth = ViewUtils.measureViewWidth(this, measuredView);
			cityGrid.setColumnWidth(itemWidth);

			CityAdapter cityAdapter = new CityAdapter(this);
			cityGrid.setAdapter(cityAdapter);
			// A tap goes through the same range check as the right button.
			cityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView parent, View view, int position, long arg3) {
					onCitySelected(position);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 處理縣市資料。
	 * @param para 縣市資料。
	 * @throws JSONException JSON 例外。
	 */
	private void handleCountryData(JSONArray para) throws JSONException {
		for (int i = 0; i < para.length(); i++) {
			JSONObject cObj = para.getJSONObject(i);
			String country = cObj.has("country") ? cObj.getString("country") : "";
			// Only the first entry whose "country" matches is kept; if none matches, countryJson
			// keeps its earlier value (an empty object at start) and the picker shows an empty
			// grid.
			if (country.equals("新北市")) {
				this.countryJson = cObj;
				break;
			}
		}

		if (this.countryJson == null) {
			Toast.makeText(this, "教學區資料異常", Toast.LENGTH_LONG).show();
			return;
		}

		showCityPicker();
	}

	/**
	 * 處理學校清單。
	 * @param para 學校清單。
	 * @throws JSONException JSON 例外。
	 */
	private void handleSchoolList(JSONArray para) throws JSONException {
		// The dialog doesn't return early: the code below still runs and shows an empty list
		// behind it until confirming sends the user back to the city picker.
		if (para.length() < 1) {

			String warnMassage = this.selectedCityJson.getString("city") +
					getString(R.string.account_server_no_school_data);

			new AlertDialog.Builder(this).setMessage(warnMassage).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					showCityPicker();
				}
			}).show();
		}

		// Resetting the selection here keeps an old index from highlighting a row in the new list,
		// and keeps a school from an earlier city from being sent.
		schoolItems = new ArrayList();
		selectedSchoolIndex = -1;
		selectedSchoolJson = null;
		for (int i = 0; i < para.length(); i++) {
			JSONObject obj = (JSONObject) para.get(i);

			// isNull is true both for a missing key and for JSON null, so schools without a server
			// address are dropped from the list.
			if (obj.isNull("server_ip")) {
				continue;
			}

			JSONObject schObj = new JSONObject();
			// optString gives "" when "countryid" is absent rather than throwing.
			schObj.put("country_id", this.countryJson.optString("countryid"));

			schObj.put("city_id", obj.getString("im_city_id"));
			schObj.put("url", obj.getString("server_ip"));
			// The short name wins unless it is empty; for example sname "" and name "Sample
			// School" gives "Sample School".
			schObj.put("name", obj.getString("sname").equals("") ? obj.getString("name") : obj.getString("sname"));
			schObj.put("schno", obj.getString("schno"));
			schObj.put("country", obj.getString("country"));
			schObj.put("city", obj.getString("city"));
			schObj.put("id", obj.getString("id"));

			schoolItems.add(schObj);
			AppLog.d(TAG, "schobj = " + schObj);
		}

		schoolAdapter = new SchoolAdapter(this);
		schoolList.setAdapter(schoolAdapter);
		schoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long arg3) {

				// Ignores a tap that AppSettings reports as too quick after the previous one, so
				// the registration screen isn't launched twice.
				if (AppSettings.getInstance().isRapidClick()) {
					return;
				}

				selectedSchoolJson = (JSONObject) schoolItems.get(position);
				selectedSchoolIndex = position;

				// Redraws the rows so the tapped school gets the orange background before the next
				// screen opens.
				schoolAdapter.notifyDataSetChanged();
				openAccountRegister();
			}
		});
		this.cityGrid.setVisibility(View.GONE);
		this.schoolList.setVisibility(View.VISIBLE);
	}

	/**
	 * 開啟帳號註冊頁面。
	 */
	private void openAccountRegister() {
		if (selectedSchoolJson == null) {
			Toast.makeText(this, "請選擇學校", Toast.LENGTH_LONG).show();
			return;
		}

		// Reuses the intent that started this activity, so the caller's extras travel on to the
		// registration screen along with "schObj" as a JSON string.
		Intent intent = getIntent();
		intent.setClass(this, AccountParentRegisterActivity.class);
		intent.putExtra("schObj", selectedSchoolJson.toString());
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// -1 is the value of RESULT_OK; a cancelled or data-less result leaves this screen open so
		// another school can be picked.
		if (requestCode == 100 && resultCode == -1) {
			if (data != null) {
				String account = data.getStringExtra("account");

				Intent intent = new Intent();
				intent.putExtra("account", account);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	public void onApiFailure(JSONObject para, String apiName) {
		AppLog.d(TAG, "ApiName = " + apiName + " para = " + para);

		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			// Any exception here, such as a non-string message, is only printed and no dialog
			// appears.
			String m = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
			// Keeps the text after the first colon: "E01:Bad input" becomes "Bad input", and a
			// message with no colon gives indexOf -1, so the start is 0 and it stays whole.
			m = m.substring(m.indexOf(":") + 1);
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(m).setPositiveButton(R.string.confirm, null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onApiResponse(JSONArray para, String apiName, JSONObject requestPara) throws JSONException {
		AppLog.d(TAG, "ApiName = " + apiName + " para = " + para);

		// Names other than the two handled are ignored; JSON errors from the handlers propagate to
		// the caller of this callback.
		switch (apiName) {
			case "getAddrGencity": {
				handleCountryData(para);
				break;
			}
			case "getSchoolList": {
				handleSchoolList(para);
				break;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * Reads the activity's schoolItems directly, so getCount reflects whatever list the field
	 * holds when the list view asks.
	 */
	public class SchoolAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public SchoolAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return schoolItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates and caches the child views only for a new row; recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.inflater.inflate(R.layout.models_account_server_new_sch_item, parent, false);

				holder.text = convertView.findViewById(com.youth.banner.R.id.text);
				holder.container = convertView.findViewById(R.id.layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject obj = (JSONObject) schoolItems.get(position);
			try {
				String name = obj.has("name") ? obj.getString("name") : "";

				holder.container.setSelected(true);
				holder.text.setText(name);

				// Only the row equal to selectedSchoolIndex gets orange with white text; every
				// other row is reset to grey, which matters because recycled views keep their last
				// colours.
				if (selectedSchoolIndex == position) {
					holder.container.setBackgroundResource(R.drawable.pub_btn_orange_press1);
					holder.text.setTextColor(Color.WHITE);
				} else {
					holder.text.setTextColor(Color.parseColor("#4e4e53"));
					holder.container.setBackgroundResource(R.drawable.pub_btn_grey_press9);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			AlleTextView text;
			LinearLayout container;
		}
	}

	/**
	 * Like SchoolAdapter, counts and reads the activity's cityList directly, so showCityPicker
	 * replaces that list before it attaches a new adapter.
	 */
	public class CityAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public CityAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return cityList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.inflater.inflate(R.layout.models_account_server_city_item, parent, false);
				holder.text = convertView.findViewById(com.youth.banner.R.id.text);
				holder.container = convertView.findViewById(R.id.layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject obj = (JSONObject )cityList.get(position);
			try {
				String name = obj.has("city") ? obj.getString("city") : "";
				holder.text.setText(name);

				// Both branches set a background, so a recycled cell never keeps the highlight of
				// the row it showed before.
				if (selectedCityIndex == position) {
					holder.container.setBackgroundResource(R.drawable.pub_btn_orange_press1);
				} else {
					holder.container.setBackgroundResource(R.drawable.pub_btn_green_press22);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			AlleTextView text;
			LinearLayout container;
		}
	}
}
