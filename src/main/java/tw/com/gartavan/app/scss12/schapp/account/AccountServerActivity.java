package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;
import app.core.GlobalConfig;
import base.BaseActivity;
import callback.ApiCallback;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;
import vl.CountryRequest;
import vl.SchoolListRequest;

/**
 * Chooses the school whose server the user signs in to: the app's own server lists the cities
 * ("getAddrGencity": counties with their "city_list") and a city's schools ("getSchoolList";
 * schools without a server_ip are left out). The chosen school ({name, schno, url, city, country})
 * is kept by AccountLoginActivity.saveSchool and the sign-in screen opens with it (and with the
 * extras this screen got from it). The role switch sends a user here when the certificate
 * sign-in fails.
 */
public class AccountServerActivity extends BaseActivity implements ApiCallback {

    private AlleTextView hintText;
    private ListView listView;

    private final List<JSONObject> cities = new ArrayList<>();
    private final List<JSONObject> schools = new ArrayList<>();
    private JSONObject selectedCity;
    /** 1 while the cities are listed, 2 while a city's schools are. */
    private int step = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_server);
        GlobalConfig.getInstance().addActivity(this);
        hintText = findViewById(R.id.hintText);
        listView = findViewById(R.id.listView);
        findViewById(R.id.backBtn).setOnClickListener(v -> onBackPressed());
        new CountryRequest(this).getAddrGencity(GlobalConfig.getInstance().getFixedTargetUrlBase(), new JSONObject());
    }

    private void showCities() {
        step = 1;
        hintText.setText("請選擇學校所在地區");
        List<String> names = new ArrayList<>();
        for (JSONObject city : cities) {
            names.add(city.optString("city"));
        }
        showRows(names);
    }

    /** The rows, each a button for its city or school. */
    private void showRows(List<String> names) {
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.models_account_server_new_sch_item, R.id.text, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                row.setOnClickListener(v -> {
                    if (step == 1) {
                        selectCity(cities.get(position));
                    } else {
                        selectSchool(schools.get(position));
                    }
                });
                return row;
            }
        });
    }

    private void selectCity(JSONObject city) {
        selectedCity = city;
        JSONObject params = new JSONObject();
        try {
            params.put("city_id", city.optString("city_id"));
            params.put("app_type", getString(R.string.app_type));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new SchoolListRequest(this).getSchoolList(GlobalConfig.getInstance().getFixedTargetUrlBase(), params);
    }

    private void showSchools(JSONArray rows) {
        schools.clear();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || row.isNull("server_ip") || row.optString("server_ip").isEmpty()) {
                continue;
            }
            JSONObject school = new JSONObject();
            try {
                school.put("name", row.optString("sname").isEmpty() ? row.optString("name") : row.optString("sname"));
                school.put("schno", row.optString("schno"));
                school.put("url", row.optString("server_ip"));
                school.put("city", row.optString("city"));
                school.put("country", row.optString("country"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            schools.add(school);
            names.add(school.optString("name"));
        }
        if (schools.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setMessage(selectedCity.optString("city") + getString(R.string.account_server_no_school_data))
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        step = 2;
        hintText.setText(selectedCity.optString("city") + "內的哪間學校呢？");
        showRows(names);
    }

    /** Keeps the school and opens the sign-in with it (the one below this screen, if any). */
    private void selectSchool(JSONObject school) {
        AccountLoginActivity.saveSchool(this, school);
        startActivity(new Intent(this, AccountLoginActivity.class).putExtras(getIntent())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    @Override
    public void onApiSuccess(JSONArray result, String apiName, JSONObject answer) {
        switch (apiName) {
            case "getAddrGencity":
                cities.clear();
                for (int i = 0; i < result.length(); i++) {
                    JSONArray cityList = result.optJSONObject(i) == null ? null : result.optJSONObject(i).optJSONArray("city_list");
                    for (int j = 0; cityList != null && j < cityList.length(); j++) {
                        cities.add(cityList.optJSONObject(j));
                    }
                }
                showCities();
                break;
            case "getSchoolList":
                showSchools(result);
                break;
        }
    }

    @Override
    public void onApiError(JSONObject error, String apiName) {
        AppLog.d(tag, "ApiName = " + apiName + " para = " + error);
        String message = error.optString("message", getString(R.string.unkoown_error));
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message.substring(message.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onBackPressed() {
        if (step == 2) {
            showCities();
        } else {
            super.onBackPressed();
        }
    }
}
