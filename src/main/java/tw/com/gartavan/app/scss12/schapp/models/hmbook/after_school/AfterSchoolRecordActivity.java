/*
 * Shows one person's after-school records for a selected month as a scrolling list of day cards,
 * for either gate entries and exits ("access") or contact-book viewing ("usage"), chosen by the
 * "type" intent extra. onCreate restores the month and calls initialize, which reads the extras
 * before building the title bar and month bar, since both depend on them. onResume and each month
 * pick call loadRecords, which turns yearMonth into a date range and sends the request for the
 * current type, unless staffMobile is blank. A successful response goes to showRecords, which
 * installs a fresh adapter whose binder, bindRecordItem, fills each day card. One shared progress
 * dialog is shown before a request and dismissed on success or failure.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import config.ApiUrls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.ModelMonthbar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import base.BaseActivity;

import account.AccountManager;
import adapter.AlbumAdapter;
import adapter.ItemViewHolder;
import databinding.ActivityAfterSchoolBinding;
import model.UserProfile;
import network.ApiRequest;

import app.util.ViewStyler;
import app.util.ViewUtils;
import app.util.AlertDialogBuilder;

public class AfterSchoolRecordActivity extends BaseActivity {
    /**
     * The class name after its last dot; with no dot, lastIndexOf gives -1, so the substring
     * starts at 0 and keeps the whole name.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private GlobalConfig session;
    private ProgressDialog progressDialog;
    private UserProfile userProfile;
    private ActivityAfterSchoolBinding binding;
    private AlbumAdapter adapter;

    /**
     * Parsed from the "personData" extra, or left as an empty object when that extra is absent;
     * staffName feeds the title and staffMobile is the key for both queries.
     */
    private JSONObject personData;
    /**
     * Selects the request, the response shape and the row layout: "access" or "usage"; any other
     * value makes loadRecords, showRecords and bindRecordItem do nothing. readIntentExtras
     * overwrites this default with the "type" extra.
     */
    private String recordType = "access";
    /**
     * The month bar starts on this value and onMonthSelected replaces it; a re-created screen
     * starts on the saved one. loadRecords appends day and time digits to it to build the query
     * range.
     */
    private String yearMonth = DateUtil.getCurrentDate(6);


    /**
     * The back gesture and the chevron in the title bar both end here, so the screen closes
     * without extra handling.
     */
    public void goBack() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAfterSchoolBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Runs before initialize, so addMonthBar builds the month bar on the restored month
        // instead of the current one.
        if (savedInstanceState != null) {
            yearMonth = savedInstanceState.getString("yearMonth", yearMonth);
        }
        this.initialize();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a re-created screen keeps the month the user chose; onCreate reads it back
        // under the same key.
        outState.putString("yearMonth", yearMonth);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first load happens here, not in onCreate, and it repeats every time the screen comes
        // back to the foreground, so the list is refetched for the current yearMonth.
        this.loadRecords();
    }

    /**
     * Does nothing when showProgress has never run or the dialog is already hidden, so both
     * request callbacks can call it without checks.
     */
    private void dismissProgress() {
        if (progressDialog == null) return;
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the grey placeholder line shown in a day card that has no entries, with the same top
     * margin as the real entry rows.
     */
    private AlleTextView createMessageView(String message) {
        AlleTextView view = new AlleTextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = Math.round(getResources().getDimension(R.dimen.margin));
        view.setLayoutParams(params);
        view.setText(message);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.pxToDp(getResources().getDimension(R.dimen.text_size_button), this));
        view.setTextColor(Color.parseColor("#939393"));
        view.setFallbackLineSpacing(false);
        return view;
    }

    /**
     * Fills recordType and personData from the launching intent; any exception is printed and
     * swallowed, and the fields keep whatever values they held when it was thrown.
     */
    private void readIntentExtras() {
        try {
            Intent intent = getIntent();
            this.recordType = intent.getStringExtra("type");
            this.personData = intent.hasExtra("personData")
                    ? new JSONObject(intent.getStringExtra("personData"))
                    : new JSONObject();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Order matters: the extras must be read before addTopBar, whose title uses recordType and
     * staffName.
     */
    private void initialize() {
        this.session = GlobalConfig.getInstance();
        this.userProfile = AccountManager.getInstance().getUserProfile();
        this.readIntentExtras();
        this.setupListeners();
        this.registerBackHandler();
        this.addTopBar();
        this.addMonthBar();
    }

    private void setupListeners() {

    }

    private void registerBackHandler() {
        // Registered with this activity as lifecycle owner and enabled from the start, so a back
        // press always finishes the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
    }

    /**
     * Places a new month bar in modeldatebarLayout, seeded with yearMonth and reporting picks to
     * onMonthSelected.
     */
    private void addMonthBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment modeldatebarLayout = fragmentManager.findFragmentById(R.id.modeldatebarLayout);
        ModelMonthbar monthBar = new ModelMonthbar(this, this.yearMonth, this::onMonthSelected, true, R.drawable.icon_calendar);

        // An empty container gets an add; if a fragment is already there, for example one restored
        // by the fragment manager after re-creation, it is replaced so only one bar remains.
        if (modeldatebarLayout == null) {
            fragmentTransaction.add(R.id.modeldatebarLayout, monthBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeldatebarLayout, monthBar);
            fragmentTransaction.commit();
        }
    }

    /**
     * Stores the picked month first, because loadRecords builds its range from the field, and
     * onSaveInstanceState saves it.
     */
    private void onMonthSelected(String yearMonth) {
        this.yearMonth = yearMonth;
        this.loadRecords();
    }

    private void addTopBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClicked));
        // The title is the record label, a hyphen, then staffName: "access" gives "進出紀錄-<name>",
        // and every other type gives "使用紀錄-<name>"; a missing staffName leaves the text after the
        // hyphen empty.
        navigationBar.setTitleText(String.format("%s-%s", "access".equals(this.recordType) ? "進出紀錄" : "使用紀錄", this.personData.optString("staffName")));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


        // Same add-or-replace choice as the month bar, keyed on whether modeltopLayout already
        // holds a fragment.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    private void onBackClicked(View v) {
        this.goBack();
    }

    /**
     * Adapter callback for one day card; data is one element of the array passed to setData in
     * showRecords, and each entry in its "list" becomes one line or row in contentLayout. Any
     * exception is printed and leaves the card partly filled.
     */
    private void bindRecordItem(ItemViewHolder holder, JSONObject data, int position) {
        try {
            ConstraintLayout layout = (ConstraintLayout) holder.getView(R.id.layout);
            AlleTextView dateText = (AlleTextView) holder.getView(R.id.dateText);
            LinearLayout contentLayout = (LinearLayout) holder.getView(R.id.contentLayout);

            ViewStyler.with(this)
                    .backgroundColor("#FFFFFF")
                    .cornerRadius(4)
                    .elevation(8)
                    .applyTo(layout);

            String date = data.optString("date");
            // Holders are reused for other positions, so old entries are cleared first; without
            // this a recycled card would keep the previous day's rows.
            contentLayout.removeAllViews();
            String str = this.recordType;
            switch (str) {
                case "access":
                    dateText.setText(DateUtil.formatDate(date, "yyyy-MM-dd"));
                    // A missing "list" counts as empty, so the card shows the "無出入紀錄" placeholder
                    // instead of failing.
                    JSONArray list = data.has("list") ? data.getJSONArray("list") : new JSONArray();
                    if (list.length() > 0) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject jsonObject = list.optJSONObject(i);
                            String passType = jsonObject.optString("pass_type");
                            String schName = jsonObject.optString("sch_name");
                            String passTime = jsonObject.optString("pass_time");

                            // Each entry becomes a horizontal row: a green badge for the
                            // direction, then the school name and pass time.
                            LinearLayout linearLayout = new LinearLayout(this);
                            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            linearLayoutParams.topMargin = Math.round(getResources().getDimension(R.dimen.margin));
                            linearLayout.setLayoutParams(linearLayoutParams);
                            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                            AlleTextView passTypeView = new AlleTextView(this);
                            LinearLayout.LayoutParams passTypeViewParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            passTypeViewParams.rightMargin = Math.round(getResources().getDimension(R.dimen.margin));
                            passTypeView.setLayoutParams(passTypeViewParams);
                            // Only pass_type "in" shows as entry; any other value, including a
                            // missing one, is shown as an exit.
                            passTypeView.setText("in".equals(passType) ? "入校" : "出校");
                            passTypeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.pxToDp(getResources().getDimension(R.dimen.text_size_content), this));
                            passTypeView.setTextColor(Color.parseColor("#19876F"));
                            passTypeView.setFallbackLineSpacing(false);
                            ViewStyler.with(this)
                                    .backgroundColor("#E6F6F2")
                                    .cornerRadius(2)
                                    .padding(2, 2, 4, 4)
                                    .applyTo(passTypeView);

                            AlleTextView titleTextView = new AlleTextView(this);
                            LinearLayout.LayoutParams titleTextViewParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            titleTextView.setLayoutParams(titleTextViewParams);
                            // Example: sch_name "A" and a pass_time that DateUtil formats as
                            // "2024-03-05 16:30" give "A 2024-03-05 16:30".
                            titleTextView.setText(String.format("%s %s", schName, DateUtil.formatDate(passTime, "yyyy-MM-dd HH:mm")));
                            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.pxToDp(getResources().getDimension(R.dimen.text_size_button), this));
                            titleTextView.setTextColor(Color.parseColor("#000000"));
                            titleTextView.setFallbackLineSpacing(false);

                            linearLayout.addView(passTypeView);
                            linearLayout.addView(titleTextView);
                            contentLayout.addView(linearLayout);
                        }
                    } else {
                        contentLayout.addView(this.createMessageView("無出入紀錄"));
                    }
                    break;
                case "usage":
                    dateText.setText(DateUtil.formatDate(date, "yyyy-MM-dd"));
                    // Java switch cases share one scope, so the list declared in the access case
                    // is reassigned here without a new declaration.
                    list = data.has("list") ? data.getJSONArray("list") : new JSONArray();
                    if (list.length() > 0) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject jsonObject = list.optJSONObject(i);
                            String hmbookSchname = jsonObject.optString("hmbookSchname");
                            // Each usage entry carries its own nested "list" of class links; a
                            // missing one yields an empty class list.
                            JSONArray hmbookClsLinkList = jsonObject.has("list") ? jsonObject.optJSONArray("list") : new JSONArray();

                            List<String> clsNoList = new ArrayList<>();
                            for (int j = 0; j < hmbookClsLinkList.length(); j++) {
                                JSONObject hmbookClsLink = hmbookClsLinkList.optJSONObject(j);
                                String hmbookClsno = hmbookClsLink.optString("hmbookClsno");
                                clsNoList.add(hmbookClsno);
                            }

                            AlleTextView titleTextView = new AlleTextView(this);
                            LinearLayout.LayoutParams titleTextViewParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            titleTextViewParams.topMargin = Math.round(getResources().getDimension(R.dimen.margin));
                            titleTextView.setLayoutParams(titleTextViewParams);
                            // The class numbers are joined with "、": hmbookSchname "A" with
                            // classes "701" and "702" gives "檢視A聯絡簿(701、702)", and no classes
                            // gives "檢視A聯絡簿()".
                            titleTextView.setText(String.format("檢視%s聯絡簿(%s)", hmbookSchname, clsNoList.stream().collect(Collectors.joining("、"))));
                            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.pxToDp(getResources().getDimension(R.dimen.text_size_button), this));
                            titleTextView.setTextColor(Color.parseColor("#000000"));
                            titleTextView.setFallbackLineSpacing(false);

                            contentLayout.addView(titleTextView);
                        }
                    } else {
                        contentLayout.addView(this.createMessageView("無使用紀錄"));
                    }
                    break;
                default:

                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A new layout manager and adapter are created on every call, so each load fully replaces the
     * rows of the month shown before. The adapter is attached before its data is set.
     */
    private void showRecords(JSONArray response) {
        try {
            this.binding.recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            this.adapter = new AlbumAdapter(this, R.layout.item_hmbook_after_school_record_list, this::bindRecordItem);
            this.binding.recyclerView.setAdapter(this.adapter);

            JSONObject jsonObject;
            JSONArray list;
            String str = this.recordType;
            switch (str) {
                case "access":
                    // Access records arrive wrapped in the first element's "list"
                    jsonObject = response.optJSONObject(0);
                    list = jsonObject.has("list") ? jsonObject.optJSONArray("list") : new JSONArray();
                    this.adapter.setData(list);
                    break;
                case "usage":
                    // Usage responses are already the array of day objects, so they go to the
                    // adapter as they are.
                    this.adapter.setData(response);
                    break;
                default:

                    break;
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    private void loadRecords() {
        // Query the whole selected month
        switch (this.recordType) {
            case "access":
                // The start is the 1st at 000000 and the end is day 31 at 235959 for every month;
                // if yearMonth were "202402", the range would be "20240201000000" to
                // "20240231235959".
                this.loadAccessRecords(yearMonth.concat("01000000"), yearMonth.concat("31235959"));
                break;
            case "usage":
                // Usage takes dates only, so just "01" and "31" are appended to yearMonth.
                this.loadUsageRecords(yearMonth.concat("01"), yearMonth.concat("31"));
                break;
            default:

                break;
        }
    }

    /**
     * POSTs a JSON body with phone, stime, etime and isClm2 to the pass-list endpoint under the
     * session's target base, with the session access token.
     */
    private void loadAccessRecords(String sTime, String eTime) {
        try {
            // Returns before showProgress, so a blank mobile or range sends nothing and leaves no
            // dialog on screen.
            if (StringUtil.isBlank(this.personData.optString("staffMobile")) || StringUtil.isBlank(sTime) || StringUtil.isBlank(eTime)) return;

            this.showProgress(getString(R.string.loading));
            JSONObject postObject = new JSONObject();
            postObject.put("phone", this.personData.optString("staffMobile"));
            postObject.put("stime", sTime);
            postObject.put("etime", eTime);
            postObject.put("isClm2", true);

            new ApiRequest(this.session.getTargetUrlBase(), "web-smartgate/res/pass/get_list")
                    .setBody(postObject)
                    .setToken(this.session.getAccessToken())
                    .sendJson("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject rawResponse) {
                            AppLog.debug("API_SUCCESS", "getAccessRecord = " + response.toString());
                            try {
                                // Rendering sits inside try/finally so the dialog closes even when
                                // showRecords throws.
                                showRecords(response);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            } finally {
                                dismissProgress();
                            }
                        }

                        @Override
                        public void onFailure(String errMsg) {
                            AppLog.debug("API_FAIL", "getAccessRecord = " + errMsg);
                            // The dialog is closed before the error alert opens, and the alert
                            // shows the message passed to onFailure.
                            dismissProgress();
                            AlertDialogBuilder.with(AfterSchoolRecordActivity.this)
                                    .setTitle(AfterSchoolRecordActivity.this.getString(R.string.error))
                                    .setMessage(errMsg)
                                    .show();
                        }
                    });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sends the same mobile and date range as GET query parameters; the response goes through the
     * same showRecords and dismissProgress path as the access request.
     */
    private void loadUsageRecords(String sDate, String eDate) {
        try {
            if (StringUtil.isBlank(this.personData.optString("staffMobile")) || StringUtil.isBlank(sDate) || StringUtil.isBlank(eDate)) return;

            this.showProgress(getString(R.string.loading));
            JSONObject getObject = new JSONObject();
            getObject.put("mobile", this.personData.optString("staffMobile"));
            getObject.put("sdate", sDate);
            getObject.put("edate", eDate);

            // Unlike the access call, the path here is a full string built from
            // ApiUrls.getBaseUrl() and the history endpoint, and it is passed together with the
            // session's target base.
            String url = String.format("%s/hmbookBrowsingHistory/r/getPersonalHmbookBrowsingHistoryList", ApiUrls.getBaseUrl());
            new ApiRequest(this.session.getTargetUrlBase(), url)
                    .setParams(getObject)
                    .setToken(this.session.getAccessToken())
                    .sendQuery("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject rawResponse) {
                            AppLog.debug("API_SUCCESS", "getUsageRecord = " + response.toString());
                            try {
                                showRecords(response);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            } finally {
                                dismissProgress();
                            }
                        }

                        @Override
                        public void onFailure(String errMsg) {
                            AppLog.debug("API_FAIL", "getUsageRecord = " + errMsg);
                            dismissProgress();
                            // This error alert cannot be cancelled, while the access failure alert
                            // leaves cancelability at the builder's default.
                            AlertDialogBuilder.with(AfterSchoolRecordActivity.this)
                                    .setCancelable(false)
                                    .setTitle(AfterSchoolRecordActivity.this.getString(R.string.error))
                                    .setMessage(errMsg)
                                    .show();
                        }
                    });

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * One dialog is created on first use and reused for every load after that. If it is already
     * showing, the message is not changed and no second show occurs, so overlapping loads share it
     * and the first callback to finish closes it.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

}
