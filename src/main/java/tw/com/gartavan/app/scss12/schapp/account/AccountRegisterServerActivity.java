/*
 * Walks the user through choosing a city and then a school, then opens a parent or teacher
 * registration screen and passes its result back to the caller. onCreate reads the login type and
 * requests country data. The ApiCallback reply "getAddrGencity" goes to findCountryData, which
 * keeps one country entry and shows its cities in a grid. Tapping a city calls selectCityAt, which
 * requests that city's schools; the "getSchoolList" reply goes to showSchools. Tapping a school
 * calls proceedRegister. The field step (1 = city grid, 2 = school list) and the selected indexes
 * are shared by both adapters and both buttons.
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

import app.util.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.account.tea_regist.AccountTeacherRegisterActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import callback.ApiCallback;

import vl.CountryRequest;
import vl.SchoolListRequest;

import app.core.AppLog;
import core.AppSession;
import app.core.LoadingDialog;

import base.BaseActivity;

/**
 * 伺服器選擇
 */
public class AccountRegisterServerActivity extends BaseActivity implements ApiCallback {
    private final String logTag = "AccountServerNewActivity";
    private AlleTextView areaView;
    private AlleTextView hintView;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private LoadingDialog loadingDialog;
    private LayoutInflater inflater;
    private GridView cityGrid;
    /**
     * Holds the single country entry kept by findCountryData. Its "city_list" fills the grid, and
     * its "countryid" is copied into every school item.
     */
    private JSONObject countryData = new JSONObject();
    private JSONObject selectedCity = new JSONObject();
    private JSONObject selectedSchool = null;
    /**
     * Raw list of city JSONObjects, rebuilt by every showCities call. CityAdapter and selectCityAt
     * index into it by grid position.
     */
    private ArrayList cityList = new ArrayList();
    /**
     * Rebuilt on every school reply and holds only schools that have a server_ip. SchoolAdapter
     * and the list click handler index into it by row position.
     */
    private ArrayList schoolList = new ArrayList();
    private ListView schoolListView;
    private SchoolAdapter schoolAdapter;
    /**
     * 1 while the city grid is shown, 2 once a city was chosen; both buttons branch on this value.
     */
    private int step = 1;
    /**
     * -1 means no row is selected, so no row gets the orange highlight.
     */
    private int selectedSchoolIndex = -1;
    private int selectedCityIndex = -1;
    /**
     * "sch" and "par" pick the hint text and the registration screen; any other value makes
     * setHint show an empty hint and proceedRegister start nothing.
     */
    private String loginType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_register_server);
        AppSession.getInstance().addActivity(this);

        inflater = LayoutInflater.from(this);
        // Must run before initViews, because initViews calls setHint, which switches on loginType.
        readLoginType();
        initViews();
        setupClickListeners();
        initExtras();

        // Runs last so that views, listeners and loginType are ready before the reply reaches
        // onApiSuccess.
        requestCountries();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code proceedRegister uses. RESULT_OK returns only the account, 105
        // returns the account and password under the same code 105, and any other result leaves
        // this screen open.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String account = data.getStringExtra("account");
                    Intent intent = new Intent();
                    intent.putExtra("account", account);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else if (resultCode == 105) {
                if (data != null) {
                    AppLog.d(activityTag, "data = " + data);
                    String account = data.getStringExtra("account");
                    String password = data.getStringExtra("password");
                    Intent intent = new Intent();
                    intent.putExtra("account", account);
                    intent.putExtra("password", password);
                    setResult(105, intent);
                    finish();
                }
            }
        }
    }

    private void initExtras() {

    }

    /**
     * para carries city_id and app_type; the reply comes back through onApiSuccess under the name
     * "getSchoolList".
     */
    private void requestSchoolList(JSONObject para) {
        SchoolListRequest request = new SchoolListRequest(this);
        request.getSchoolList(AppSession.getInstance().getServerUrl(), para);
    }

    @Override
    public void onError(JSONObject para, String apiName) {
        AppLog.d(logTag, "ApiName = " + apiName + " para = " + para);
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // With no "message" key, the localized unknown-error text is used instead.
            String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, so "E01:busy" becomes "busy". With no
            // colon, indexOf returns -1 and substring(0) keeps the whole text.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(JSONArray para, String apiName, JSONObject response) throws JSONException {
        AppLog.d(logTag, "ApiName = " + apiName + " para = " + para);
        // Replies with any other API name are logged and ignored.
        switch (apiName) {
            case "getAddrGencity":
                findCountryData(para);
                break;
            case "getSchoolList":
                showSchools(para);
                break;
        }
    }

    protected void requestCountries() {
        try {
            JSONObject para = new JSONObject();
            CountryRequest request = new CountryRequest(this);
            request.getAddrGencity(AppSession.getInstance().getServerUrl(), para);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the first entry whose "country" equals the fixed name. If none matches, countryData
     * keeps its previous value (an empty object at first), so showCities finds no "city_list" and
     * draws an empty grid.
     */
    private void findCountryData(JSONArray countries) throws JSONException {
        for (int i = 0; i < countries.length(); i++) {
            JSONObject country = countries.getJSONObject(i);
            String countryName = country.has("country") ? country.getString("country") : "";
            if (countryName.equals("新北市")) {
                countryData = country;
                break;
            }
        }

        if (countryData == null) {
            Toast.makeText(this, "教學區資料異常", Toast.LENGTH_LONG).show();
            return;
        }

        showCities();
    }

    private void initViews() {
        areaView = findViewById(R.id.areaText);
        hintView = findViewById(R.id.hintText);
        leftButton = findViewById(R.id.leftBtn);
        rightButton = findViewById(R.id.rightBtn);
        cityGrid = findViewById(R.id.gridView);
        schoolListView = findViewById(R.id.listView);
        setHint();
    }

    /**
     * Only "sch" and "par" get text; any other type leaves the hint empty.
     */
    private void setHint() {
        String hint = "";
        switch (loginType) {
            case "sch":
                hint = "歡迎使用！請選擇所在地區";
                break;
            case "par":
                hint = "歡迎使用！請選擇子女學校所在地區";
                break;
        }
        hintView.setText(hint);
    }

    /**
     * 顯示這個城市所有有提供登入服務的學校
     */
    private void showSchools(JSONArray schools) throws JSONException {
        // For an empty reply, a dialog is shown whose confirm button returns to the city grid.
        // Execution still continues below, so an empty school list is set up behind the dialog.
        if (schools.length() < 1) {
            String cityName = selectedCity.getString("city");
            String message = cityName + getString(R.string.account_server_no_school_data);
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showCities();
                        }
                    }).show();
        }
        schoolList = new ArrayList();
        for (int i = 0; i < schools.length(); i++) {
            JSONObject school = (JSONObject) schools.get(i);
            // Schools with a null server_ip are dropped, so list positions can differ from
            // positions in the reply.
            if (school.isNull("server_ip"))
                continue;
            JSONObject item = new JSONObject();
            // optString yields an empty string when the country entry has no "countryid".
            item.put("country_id", countryData.optString("countryid"));
            item.put("city_id", school.getString("im_city_id"));
            item.put("url", school.getString("server_ip"));
            // Prefers the short name, e.g. sname "" with name "A School" gives "A School".
            item.put("name", school.getString("sname").equals("") ? school.getString("name") : school.getString("sname"));
            item.put("schno", school.getString("schno"));
            item.put("country", school.getString("country"));
            item.put("city", school.getString("city"));
            item.put("id", school.getString("id"));
            schoolList.add(item);
            AppLog.d(logTag, "schobj = " + item);
        }


        // A new adapter and a new click listener replace the previous ones on every reply.
        schoolAdapter = new SchoolAdapter(this);
        schoolListView.setAdapter(schoolAdapter);
        schoolListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the session reports a request in progress, so a school
                // cannot be opened twice at once.
                if (AppSession.getInstance().isRapidClick()) {
                    return;
                }

                selectedSchool = (JSONObject) schoolList.get(position);
                selectedSchoolIndex = position;
                // Redraws the rows so the orange highlight moves to the tapped position before the
                // next screen opens.
                schoolAdapter.notifyDataSetChanged();
                proceedRegister();
            }
        });

        cityGrid.setVisibility(View.GONE);
        schoolListView.setVisibility(View.VISIBLE);
    }

    private void proceedRegister() {
        if (selectedSchool == null) {
            Toast.makeText(this, "請選擇學校", Toast.LENGTH_LONG).show();
            return;
        }

        switch (loginType) {
            case "par":
                // Reuses this activity's incoming intent, so its extras, including loginType,
                // travel on to the next screen along with schObj, the school item serialized as
                // JSON text.
                Intent intent = getIntent();
                intent.setClass(this, AccountParentRegisterActivity.class);
                intent.putExtra("schObj", selectedSchool.toString());
                startActivityForResult(intent, 100);
                break;
            case "sch":
                Intent intent2 = getIntent();
                intent2.setClass(this, AccountTeacherRegisterActivity.class);
                intent2.putExtra("schObj", selectedSchool.toString());
                startActivityForResult(intent2, 100);
                break;
        }

    }

    /**
     * Stores the index before the range checks, but sets step to 2 and clears the chosen school
     * only after them. An index of -1, e.g. from the right button before any city is tapped,
     * therefore returns without a request and leaves step at 1.
     */
    private void selectCityAt(int index) {
        try {
            selectedCityIndex = index;
            if (index >= cityList.size()) {
                return;
            }
            if (index < 0) {
                return;
            }
            step = 2;
            // A school chosen in an earlier city does not belong to this one.
            selectedSchool = null;
            selectedSchoolIndex = -1;
            selectedCity = (JSONObject) cityList.get(index);
            String cityName = selectedCity.getString("city");
            areaView.setText(cityName);
            // Shown beside the city name in areaView.
            hintView.setText("內的哪間學校呢？");

            JSONObject para = new JSONObject();
            para.put("city_id", selectedCity.getString("city_id"));
            // app_type comes from string resources and is sent with city_id to filter the schools.
            para.put("app_type", getString(R.string.app_type));
            requestSchoolList(para);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns to step 1, clears the area label and rebuilds cityList from countryData. The hint is
     * always the parent wording here, whatever loginType is.
     */
    private void showCities() {
        try {
            step = 1;
            areaView.setText("");
            hintView.setText("歡迎使用！請選擇子女學校所在地區");
            cityGrid.setVisibility(View.VISIBLE);
            schoolListView.setVisibility(View.GONE);
            JSONArray cityList = new JSONArray();
            if (countryData.has("city_list")) {
                cityList = countryData.getJSONArray("city_list");
            }

            this.cityList = new ArrayList();
            // Starting from the fixed name means the columns are never narrower than that text. A
            // city name with more characters replaces it; names are compared by String length, not
            // by drawn width.
            String maxName = "新北市";
            for (int i = 0; i < cityList.length(); i++) {
                JSONObject city = cityList.getJSONObject(i);
                String cityName = city.has("city") ? city.getString("city") : "";
                if (maxName.length() < cityName.length()) {
                    maxName = cityName;
                }
                this.cityList.add(city);
            }

            // Size the grid columns to fit the longest city name
            View view = inflater.inflate(R.layout.models_account_server_country_item, null, false);
            // A spare item view holding the longest name is measured, and that width is used for
            // every grid column.
            AlleTextView text = view.findViewById(R.id.text);
            text.setText(maxName);
            int columnWidth = ViewUtils.measureWidth(this, view);

            cityGrid.setColumnWidth(columnWidth);

            CityAdapter adapter = new CityAdapter(this);
            cityGrid.setAdapter(adapter);
            cityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectCityAt(position);
                }
            });

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Right button: in step 2 it opens registration for the selected school, otherwise it
     * reselects the stored city index. Left button: in step 2 it goes back to the grid, otherwise
     * it finishes with result code 101.
     */
    private void setupClickListeners() {
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step == 2) {
                    proceedRegister();
                } else {
                    selectCityAt(selectedCityIndex);
                }

            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step == 2) {
                    showCities();
                } else {
                    setResult(101);
                    finish();
                }
            }
        });
    }

    /**
     * loginType becomes null when the caller sent no "loginType" extra.
     */
    private void readLoginType() {
        Intent intent = getIntent();
        String type = intent.getStringExtra("loginType");
        loginType = type;
    }

    /**
     * Reads the activity's cityList and selectedCityIndex directly. Because getItem returns null
     * and getItemId returns 0, click handlers index cityList by position instead.
     */
    public class CityAdapter extends BaseAdapter {
        class CityViewHolder {
            AlleTextView text;
            LinearLayout layout;
        }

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
            View itemView;
            CityViewHolder holder;
            // The first use inflates the row and caches its views in a holder tag; recycled rows
            // reuse that holder.
            if (convertView == null) {
                holder = new CityViewHolder();
                itemView = inflater.inflate(R.layout.models_account_server_city_item, parent, false);
                holder.text = itemView.findViewById(R.id.text);
                holder.layout = itemView.findViewById(R.id.layout);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (CityViewHolder) convertView.getTag();
            }

            JSONObject city = (JSONObject) cityList.get(position);
            try {
                String id = city.has("city") ? city.getString("city") : "";
                holder.text.setText(id);
                // The selected city is drawn orange and every other city green. Nothing changes
                // selectedCityIndex until selectCityAt runs.
                if (selectedCityIndex == position) {
                    holder.layout.setBackgroundResource(R.drawable.pub_btn_orange_press1);
                } else {
                    holder.layout.setBackgroundResource(R.drawable.pub_btn_green_press22);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return itemView;
        }
    }

    /**
     * Reads schoolList and selectedSchoolIndex from the activity. Like CityAdapter, it returns
     * null items and zero ids, so clicks index schoolList by position.
     */
    public class SchoolAdapter extends BaseAdapter {
        class SchoolViewHolder {
            AlleTextView text;
            LinearLayout layout;
        }

        private final LayoutInflater inflater;

        public SchoolAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return schoolList.size();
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
            View itemView;
            SchoolViewHolder holder;
            if (convertView == null) {
                holder = new SchoolViewHolder();
                itemView = inflater.inflate(R.layout.models_account_server_new_sch_item, parent, false);
                holder.text = itemView.findViewById(R.id.text);
                holder.layout = itemView.findViewById(R.id.layout);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (SchoolViewHolder) convertView.getTag();
            }

            JSONObject city = (JSONObject) schoolList.get(position);
            try {
                String id = city.has("name") ? city.getString("name") : "";
                // Every row's layout is marked selected, whichever school is chosen.
                holder.layout.setSelected(true);
                holder.text.setText(id);
                // The chosen school gets an orange background with white text; other rows get a
                // grey background with dark grey text.
                if (selectedSchoolIndex == position) {
                    holder.layout.setBackgroundResource(R.drawable.pub_btn_orange_press1);
                    holder.text.setTextColor(Color.WHITE);
                } else {
                    holder.text.setTextColor(Color.parseColor("#4e4e53"));
                    holder.layout.setBackgroundResource(R.drawable.pub_btn_grey_press9);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return itemView;
        }
    }
}
