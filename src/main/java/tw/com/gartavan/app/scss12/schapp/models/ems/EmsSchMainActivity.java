/*
 * Runs the school-level energy dashboard: it checks the user's program type, sends schedule,
 * air-conditioner, dashboard and notification requests, and lays out the results on cards and a
 * gauge. Each EmsRequest is built with this activity, and the replies it handles come back to
 * onApiSuccess, which picks a handler by API name. Handlers store groups and conditioners in the
 * shared EmsDataCache and keep eschNo for the map and electricity screens. Views must be bound
 * before the listeners are set and before any reply arrives, because the handlers write straight
 * into those views.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import util.DateUtil;

import gi.EmsDataCache;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rk.EmsRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;
import data.ModuleManager;

import model.UserProfile;

import base.BaseActivity;

import callback.ApiCallback;

public class EmsSchMainActivity extends BaseActivity implements ApiCallback {
    /**
     * Set from each dashboard reply. Being public and static, it is shared by every instance and
     * outlives this activity.
     */
    public static boolean allowScheduleOpTarget;
    /**
     * Tag for debug logging in onApiSuccess.
     */
    private final String simpleName;
    private GlobalConfig session;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;

    private CardView notifyCard;
    private CardView warningCard;
    private CardView airCard;
    private CardView groupCard;
    private CardView scheduleCard;
    private CardView elecStatCard;
    private CardView mapCard;
    private CardView addValueCard;
    private CardView chartCard;

    private GaugeChartView gaugeChart;

    private AlleTextView notifyText;
    private AlleTextView timeText;
    private AlleTextView nameText;
    private AlleTextView updateTimeText;
    private AlleTextView normalText;
    private AlleTextView allCountText;
    private AlleTextView allCountUnitText;
    private AlleTextView airCountText;
    private AlleTextView airCountUnitText;
    private AlleTextView renewCountText;
    private AlleTextView renewCountUnitText;
    private AlleTextView workingText;
    AlleTextView urlText;
    /**
     * Replaced in checkProgType by the ModuleManager value. The value "1" only lasts until the
     * first check.
     */
    private String progType = "1";
    /**
     * Stays empty until a getEschno reply has at least one row; card clicks before then pass "".
     */
    private String eschNo = "";

    public EmsSchMainActivity() {
        // Keeps only the part after the last dot, e.g.
        // "tw.com.gartavan.app.scss12.schapp.models.ems.EmsSchMainActivity" gives
        // "EmsSchMainActivity". With no dot, lastIndexOf gives -1, so the start is 0 and the whole
        // name is kept.
        String fullName = this.getClass().getName();
        int firstIndex = fullName.lastIndexOf(".") + 1;
        simpleName = fullName.substring(firstIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers with GlobalConfig before inflating the layout.
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_ems_sch_main);
        // Registration and layout come first so setUp can find the views.
        setUp();
    }

    /**
     * Shrinks a power reading to short text. 0 gives "0". Any value under 0.01, negatives
     * included, gives "0.01". Values under 100 keep two decimals, so 12.345 gives "12.35". Larger
     * values are rounded to a whole number, so 1234.5 gives "1235". NaN fails every test and
     * reaches "%.0f", which prints "NaN". String.format uses the default locale, so the decimal
     * mark can differ.
     */
    private String formatPower(double value) {
        String valueText = "";

        if (value == 0) {
            valueText = "0";
        } else if (value < 0.01) {
            valueText = "0.01";
        } else if (value < 100) {
            valueText = String.format("%.2f", (double) value);

        } else {
            valueText = String.format("%.0f", (double) value);
        }
        return valueText;
    }

    /**
     * Order matters. The nav bar and views are set up before listeners are attached. The one-time
     * schedule and conditioner requests go out only after checkProgType allows this screen.
     */
    private void setUp() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(EmsSchMainActivity.this).getUserProfile();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        setupNavigationBar();
        bindViews();
        setClickListeners();
        // If the check fails, this activity has already started the class view and called finish,
        // so nothing is requested.
        if (checkProgType()) {
            requestSchedule();
            requestConditioners();
        }
    }

    private void onBackClick(View view) {
        finishActivity();
    }

    // Only program type "4" shows the school view; otherwise switch to the class view
    private boolean checkProgType() {
        Intent intent = getIntent();
        String progName = intent.getStringExtra("prog_name_en");

        progType = ModuleManager.getInstance(EmsSchMainActivity.this).getProgType(progName);
        if (!progType.equals("4")) {

            // The class screen replaces this one. Returning false stops the callers from sending
            // any requests.
            Intent clsMain = new Intent(EmsSchMainActivity.this,
                    EmsClsMainActivity.class);
            startActivity(clsMain);
            finishActivity();
            return false;
        } else {

            return true;
        }
    }

    /**
     * Caches the raw conditioner list and counts distinct classrooms with at least one unit whose
     * power_state is "1". Entries with an empty classroom_uuid are skipped. For example, two units
     * on in room A and one off in room B count as 1.
     */
    private void handleConditioner(JSONArray para) throws JSONException {
        EmsDataCache.getInstance().setConditioners(para);
        // Only the keys are used. The map serves as a set, so duplicate classrooms count once.
        HashMap<String, String> photo = new HashMap<>();
        for (int i = 0; i < para.length(); i++) {
            JSONObject object = para.getJSONObject(i);
            String powerState = object.optString("power_state");
            String classroomUuid = object.optString("classroom_uuid");
            if (!classroomUuid.isEmpty() && powerState.equals("1")) {
                photo.put(classroomUuid, "");
            }

        }
        workingText.setText(String.valueOf(photo.size()));
        Intent intent = getIntent();
        boolean emsWidget = intent.getBooleanExtra("emswidget", false);
        // When opened with the emswidget flag, the air-conditioner list opens as soon as the data
        // is in. The flag is cleared on the activity's own intent, so later replies or resumes do
        // not open it again.
        if (emsWidget) {
            intent.putExtra("emswidget", false);
            airCard.performClick();
        }

    }

    /**
     * Only the first row is read. An empty array leaves the old eschNo, and a row without "eschno"
     * sets it to "" through optString.
     */
    private void handleEschno(JSONArray data) throws JSONException {
        if (data.length() > 0) {
            JSONObject object = data.getJSONObject(0);
            eschNo = object.optString("eschno");

        }
    }

    private void bindViews() {
        gaugeChart = findViewById(R.id.chart_view);
        notifyCard = findViewById(R.id.notifyCardView);
        warningCard = findViewById(R.id.warningCardView);
        airCard = findViewById(R.id.airCardView);
        groupCard = findViewById(R.id.groupCardView);
        scheduleCard = findViewById(R.id.scheduleCardView);
        elecStatCard = findViewById(R.id.elecStatCardView);
        mapCard = findViewById(R.id.mapCardView);
        addValueCard = findViewById(R.id.addValueCardView);
        chartCard = findViewById(R.id.chartCardView);
        notifyText = findViewById(R.id.notifyText);
        timeText = findViewById(R.id.timeText);
        nameText = findViewById(R.id.nameText);
        updateTimeText = findViewById(R.id.updateTimeText);
        urlText = findViewById(R.id.urlText);
        // Underlines the whole label so it looks like a link; the click handler is attached in
        // setClickListeners.
        SpannableString content = new SpannableString("能源教材專區");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        urlText.setText(content);
        normalText = findViewById(R.id.normalText);
        allCountText = findViewById(R.id.allCountText);
        allCountUnitText = findViewById(R.id.allCountUnitText);
        airCountText = findViewById(R.id.airCountText);
        airCountUnitText = findViewById(R.id.airCountUnitText);
        renewCountText = findViewById(R.id.renewCountText);
        renewCountUnitText = findViewById(R.id.renewCountUnitText);
        workingText = findViewById(R.id.workingText);
    }

    /**
     * Builds a uuid-to-name map and caches it beside the raw group array. A repeated uuid keeps
     * the last name, and rows without a uuid all map under "".
     */
    private void handleEmsGroup(JSONArray para) throws JSONException {

        HashMap<String, String> group = new HashMap<>();
        for (int i = 0; i < para.length(); i++) {
            JSONObject object = para.getJSONObject(i);
            String resition = object.optString("name");
            String classroomUuid = object.optString("uuid");
            group.put(classroomUuid, resition);

        }

        EmsDataCache.getInstance().setGroupNameMap(group);
        EmsDataCache.getInstance().setGroups(para);
    }

    /**
     * Each card opens its own screen. Only the map and electricity screens receive eschNo.
     */
    private void setClickListeners() {
        urlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String url = "https://materials.example/Education/Download/List";

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
        // The same click is triggered from code in handleConditioner when the widget flag is set.
        airCard.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(EmsSchMainActivity.this,
                                EmsAirListActivity.class);
                        startActivity(intent);
                    }
                });

        groupCard.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(EmsSchMainActivity.this,
                                EmsGroupMainActivity.class);
                        startActivity(intent);
                    }
                });

        scheduleCard.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(EmsSchMainActivity.this,
                                EmsScheduleMainActivity.class);
                        startActivity(intent);
                    }
                });
        addValueCard.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(EmsSchMainActivity.this,
                                EmsAddValueMainActivity.class);
                        startActivity(intent);
                    }
                });
        mapCard.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(EmsSchMainActivity.this,
                                EmsMapActivity.class);
                        intent.putExtra("eschno", eschNo);
                        startActivity(intent);
                    }
                });
        elecStatCard.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(EmsSchMainActivity.this,
                                EmsElectronicMainActivity.class);
                        intent.putExtra("eschno", eschNo);
                        startActivity(intent);
                    }
                });
    }

    private void setupNavigationBar() {

        NavigationBar navBar = NavigationBar.createDefault();

        navBar.addLeftView(
                NavigationBar.createImageView(
                        this, R.drawable.icon_chevron_left, null, null, -1,
                        view -> onBackClick(view)
                )
        );

        navBar.setTitleText("校園能源管理");

        // Adds the bar when the container is empty and replaces it otherwise, so a second call
        // leaves one bar instead of stacking two.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment navBarFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (navBarFragment == null) {
            ft.add(R.id.modeltopLayout, navBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navBar);
            ft.commit();
        }
    }

    /**
     * Fills the dashboard from the first row only; an empty array changes nothing except
     * dismissing the dialog. Missing numbers come back as 0 from optInt and NaN from optDouble,
     * and missing strings as "".
     */
    private void handleDashboard(JSONArray data) throws JSONException {
        // Any exception from dismissing is swallowed, so the dashboard still fills in.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        if (data.length() > 0) {

            JSONObject dashboard = data.getJSONObject(0);

            int contractDemand = dashboard.optInt("contract_demand");
            double powerAll = dashboard.optDouble("power_all");
            int alarm = dashboard.optInt("contract_capacity_alarm_percentage");
            double powerAircon = dashboard.optDouble("power_aircon");
            double powerGreenPower = dashboard.optDouble("power_green_power");
            double demandPercent = dashboard.optDouble("use_power_percentage");
            String overContractNotify = dashboard.optString("over_contract_notify");
            String overContractAlarmNotify = dashboard.optString("over_contract_alarm_notify");
            String updateTime = dashboard.optString("update_time");
            String demandNotify = dashboard.optString("demand_notify");
            String demandContent = dashboard.optString("demand_content");
            String deltaText = String.format("資料更新時間 %s前", DateUtil.getTimeAgo(updateTime, 2));
            allowScheduleOpTarget = dashboard.optBoolean("allow_chg_schedule_op_target");

            allCountText.setText(formatPower(powerAll));
            airCountText.setText(formatPower(powerAircon));
            renewCountText.setText(formatPower(powerGreenPower));
            timeText.setText(DateUtil.formatDateTime(updateTime, false, "8"));
            notifyText.setText(demandContent);
            updateTimeText.setText(deltaText);
            // The warning state is shown if either over-contract flag is exactly "1". Any other
            // value, including "", shows the normal state.
            if (overContractAlarmNotify.equals("1") || (overContractNotify.equals("1"))) {
                normalText.setVisibility(View.GONE);
                warningCard.setVisibility(View.VISIBLE);
                allCountText.setTextColor(Color.parseColor("#ff5a60"));
                allCountUnitText.setTextColor(Color.parseColor("#ff5a60"));
                chartCard.setCardBackgroundColor(Color.parseColor("#fff5ef"));
            } else {
                normalText.setVisibility(View.VISIBLE);
                warningCard.setVisibility(View.GONE);
                allCountText.setTextColor(Color.parseColor("#2f4138"));
                allCountUnitText.setTextColor(Color.parseColor("#2f4138"));
                chartCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
            }
            if (demandNotify.equals("1")) {
                notifyText.setVisibility(View.VISIBLE);
            } else {
                notifyText.setVisibility(View.GONE);
            }
            // All gauge values are set before updateChart, and invalidate then asks for a redraw
            // with the new values.
            gaugeChart.setTicks(75);
            gaugeChart.setQuata(contractDemand);
            gaugeChart.setLimit(alarm);
            gaugeChart.setValue(powerAll);
            gaugeChart.setPercent(demandPercent);
            gaugeChart.setOver_contract_notify(overContractNotify);
            gaugeChart.setOver_contract_alarm_notify(overContractAlarmNotify);
            gaugeChart.updateChart();
            gaugeChart.invalidate();
        }
    }

    /**
     * Each request sends an empty JSON body with the current base URL and access token from
     * GlobalConfig.
     */
    private void requestNotify() {
        JSONObject params = new JSONObject();
        EmsRequest request = new EmsRequest(EmsSchMainActivity.this);
        request.fetchNotify(session.getTargetUrlBase(),
                params,
                session.getAccessToken()
        );
    }

    private void requestDashboard() {

        JSONObject params = new JSONObject();

        EmsRequest request = new EmsRequest(EmsSchMainActivity.this);
        request.fetchDashboard(session.getTargetUrlBase(),
                params,
                session.getAccessToken()
        );
    }

    private void requestSchedule() {

        JSONObject params = new JSONObject();

        EmsRequest request = new EmsRequest(EmsSchMainActivity.this);
        request.fetchSchedule(session.getTargetUrlBase(),
                params,
                session.getAccessToken()
        );
    }

    /**
     * Public wrapper around finish, shared by the back button, the back key and the redirect.
     */
    public void finishActivity() {
        finish();
    }

    @Override
    public void onApiError(JSONObject reason, String apiName) {

        // The try covers the dismiss, the JSON read and the dialog; any failure is only printed.
        try {
            progressDialog.dismiss();
            String message;
            if (reason.has("message")) {
                message = reason.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }

            String errMsg = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so dashboard and notification data refresh each
        // time. Schedule and conditioners are fetched only in setUp.
        if (checkProgType()) {
            requestDashboard();
            requestNotify();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the first press finishes the activity; repeats from a held key go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onApiSuccess(JSONArray para, String apiName,
                                        JSONObject requestBody)
            throws JSONException {

        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + para);
        // Names not listed here are logged above and then ignored.
        switch (apiName) {
            case "get_dashboard":
                handleDashboard(para);
                break;
            case "getEschno":
                handleEschno(para);
                break;
            case "getEmsGroup":
                handleEmsGroup(para);
                break;
            case "getConditioner":
                handleConditioner(para);
                break;
            default:
        }
    }

    /**
     * The progress dialog shown here is dismissed only in handleDashboard or onApiError, not when
     * the conditioner reply arrives.
     */
    protected void requestConditioners() {
        progressDialog.show();
        try {
            JSONObject params = new JSONObject();
            EmsRequest request = new EmsRequest(this);
            request.fetchConditioners(GlobalConfig.getInstance().getTargetUrlBase(),
                    params,
                    GlobalConfig.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
