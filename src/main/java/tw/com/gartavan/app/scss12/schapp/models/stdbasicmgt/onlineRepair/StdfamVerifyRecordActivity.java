/*
 * Shows the history of reviewed family-verification requests, loaded by a POST to
 * get_verify_record with four filters kept in fields: searchScope, date, classId and keyword.
 * initPage wires views, the navigation bar, the adapter, click handlers and button shapes, then
 * runs the first load. Every later load starts from a user action that first changes one filter
 * and then shows the loading dialog. The date row opens a month picker, the show-all button widens
 * the scope to all time, and the search icon inside the bar sends the typed keyword, while the
 * navigation bar's search icon only shows or hides that bar.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.onlineRepair;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import com.makeramen.roundedimageview.RoundedImageView;

import model.ChatManager;
import model.StudentInfo;

import adapter.ChatListAdapter;
import adapter.ChatViewHolder;

import image.ImageLoader;

import util.DateUtil;
import time.DatePickerBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import network.ApiRequest;

import app.AppContext;
import manager.StudentManager;

import app.core.AppLog;
import core.AppSession;

public class StdfamVerifyRecordActivity extends BaseActivity {

    private LinearLayout linearDate;
    private LinearLayout linearSearch;
    private AlleTextView tvDate;
    private EditText etSearch;
    private ImageView imgSearch;
    private RecyclerView recyclerView;
    private AlleTextView tvNoData;
    private AlleTextView tvShowAll;

    private ChatListAdapter adapter;
    /**
     * One list object is reused across loads: it is cleared and refilled on each success and then
     * passed to the adapter again.
     */
    private List records = new ArrayList<>();

    private ProgressDialog loadingDialog;
    private AppSession session;
    private ChatManager settings;

    /* 查詢條件 */
    private String searchScope = "custom";
    /**
     * Read once from the launching intent and sent unchanged with every request.
     */
    private String classId = "";
    private String keyword = "";
    /**
     * Starts as the current time from DateUtil and is replaced only when a month is picked; it is
     * still sent when searchScope is "all".
     */
    private String date = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stdfam_verify_record);

        // 初始化頁面
        initPage();
    }

    private void initPage() {

        // singleton
        session = AppSession.getInstance();
        settings = AppContext.getInstance(this).getChatManager();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));

        // classId
        classId = getIntent().getStringExtra("classId");

        // date
        date = DateUtil.getCurrentTime(14);

        // 元件
        bindViews();

        // 設定 NavigationBar
        setupNavigationBar();

        // 設定 RecyclerView 的 Adapter
        setupRecyclerView();


        // 設定點擊事件
        setClickListeners();

        // styles 按鈕外觀
        styleButtons();

        // The spinner must be showing before each load, because onFailure only reports an error
        // while it is still visible.
        loadingDialog.show();
        loadRecords();
    }

    private void toggleSearchBar() {
        // The search bar starts hidden in bindViews, so the first tap on the navigation bar icon
        // shows it.
        boolean isShow = linearSearch.getVisibility() == View.VISIBLE;
        linearSearch.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    private void bindViews() {

        linearDate = findViewById(R.id.linear_date);
        linearSearch = findViewById(R.id.linear_search);
        tvDate = findViewById(R.id.tv_date);
        etSearch = findViewById(R.id.et_search);
        imgSearch = findViewById(R.id.img_search);
        recyclerView = findViewById(R.id.recyclerView);
        tvNoData = findViewById(R.id.tv_no_data);
        tvShowAll = findViewById(R.id.tv_show_all);

        linearSearch.setVisibility(View.GONE); // 搜尋視窗預設隱藏

        // 顯示日期
        tvDate.setText(DateUtil.format(date, "YYY年MM月"));

    }


    private void loadRecords() {

        // params
        JSONObject params = new JSONObject();
        // If a put fails, the error is only logged and the request is still sent with whatever
        // keys were added before the failure.
        try {
            params.put("searchScope", searchScope);
            params.put("date", date);
            params.put("classId", classId);
            params.put("keyword", keyword);
        } catch (JSONException e) {
            AppLog.error(TAG, e.toString());
        }

        // API: web-stdbasicmgt/res/stdfam_verify/get_verify_record
        new ApiRequest(session.getApiUrl(), "web-stdbasicmgt/res/stdfam_verify/get_verify_record")
                .setParams(params)
                .setToken(session.getToken())
                .execute("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.debug(TAG, String.format("%s: extra = %s, results = %s", "getOnlineRepairRecord", extra, results));
                        loadingDialog.dismiss();

                        // 清空資料
                        records.clear();
                        tvNoData.setVisibility(View.GONE);

                        // 取得 list 資料
                        JSONArray list = results.optJSONObject(0).optJSONArray("list");
                        if (list.length() == 0) {
                            tvNoData.setVisibility(View.VISIBLE);
                            // The adapter is cleared directly because records is not handed back
                            // to it on this path.
                            adapter.clear();
                            return;
                        }

                        // 新增資料
                        for (int i=0; i<list.length(); i++) {
                            records.add(list.optJSONObject(i));
                        }

                        adapter.setList(records);
                    }

                    @Override
                    public void onFailure(String result) {
                        AppLog.debug(TAG, String.format("%s: result = %s", "getOnlineRepairRecord", result));
                        // The error dialog appears only if the spinner is still up, so a failure
                        // that arrives after it was dismissed is logged and nothing else.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();

                            DialogBuilder.create(StdfamVerifyRecordActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(result)
                                    .show();
                        }
                    }
                });
    }

    private void setClickListeners() {
        linearDate.setOnClickListener(view -> showDatePicker(view));
        imgSearch.setOnClickListener(view -> onSearchClick(view));
        tvShowAll.setOnClickListener(view -> onShowAllClick(view));
    }

    private void closePage() {
        finish();
    }

    private void onBackClick(View view) {
        closePage();
    }

    private void onSearchIconClick(View view) {
        toggleSearchBar();

    }

    private void onShowAllClick(View view) {
        // Only the scope changes here; the current keyword and classId still filter the all-time
        // request.
        searchScope = "all";
        tvDate.setText("全部時間");

        loadingDialog.show();
        loadRecords();
    }

    private void onSearchClick(View view) {
        // The keyword stays in effect for later month or show-all loads until the field is edited
        // and searched again; searching with an empty field sends an empty keyword.
        keyword = etSearch.getText().toString();
        loadingDialog.show();
        loadRecords();


    }

    private void showDatePicker(View view) {

        // Ignores rapid repeat taps so two pickers cannot open.
        if (session.isFastClick()) return;

        Calendar calendar = Calendar.getInstance();
        calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so in January the picker gets 0 as its selected month.
        int selectedMonth = calendar.get(Calendar.MONTH);

        new DatePickerBuilder(this)
                .setLocale(Locale.TAIWAN)
                .setPositiveButton(getString(R.string.confirm), (month, day, week, year, text) -> onDatePicked(month, day, week, year, text))
                .setNegativeButton(getString(R.string.cancel), null)
                .setStyle(DatePickerBuilder.Style.TEXT)
                .setSelectedMonth(selectedMonth)
                .show();
    }

    /**
     * Only the year and month are used; day, week and the picker text are ignored.
     */
    private void onDatePicked(int month, int day, int week, int year, String text) {

        // 年 + 兩位數月份
        String year_str = String.valueOf(year);
        String month_str = String.valueOf(month);

        // Pads the month to two digits: 3 becomes "03", while 11 stays "11".
        if (month <= 9) {
            month_str = "0" + month_str;
        }

        // The four-digit year and two-digit month are joined and passed to DateUtil.format, and
        // the result becomes the date filter.
        date = DateUtil.format(year_str + month_str, "yyyyMMddHHmmss");
        AppLog.debug(TAG, "selectedDate = " + date);

        tvDate.setText(DateUtil.format(date, "YYY年MM月"));
        // Picking a month always ends show-all mode, so the new date is applied to the next
        // request.
        searchScope = "custom";

        loadingDialog.show();
        loadRecords();
    }

    private void styleButtons() {

        // 選擇日期按鈕
        ShapeBuilder.with(this)
                .setRadius(5)
                .setStroke(1, "#D8DEE2")
                .applyTo(linearDate);

        // 顯示全部按鈕
        ShapeBuilder.with(this)
                .setColor("#007BA1")
                .setRadius(5)
                .setCornerRadii(0, 0, 8, 8)
                .applyTo(tvShowAll);

    }

    private void setupNavigationBar() {

        NavigationBar navBar = NavigationBar.newInstance();
        navBar.setLeftButton(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                this::onBackClick
        ));
        // Unlike the list screen, this bar also has a right-hand search icon, which only toggles
        // the search bar through onSearchIconClick.
        navBar.setRightButton(NavigationBar.createButton(
                this,
                R.drawable.icon_search1,
                getResources().getDimension(R.dimen.pic_size),getResources().getDimension(R.dimen.pic_size),
                Color.WHITE,
                this::onSearchIconClick
        ));
        navBar.setTitle("家長登入資料更新審核記錄");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Both branches commit a transaction for the frame_navigation_bar container; which
        // transaction call runs depends on whether fm.j0 returns null for that id.
        if(fm.findFragmentById(R.id.frame_navigation_bar) == null) {
            ft.add(R.id.frame_navigation_bar, navBar);
            ft.commit();
        }else{
            ft.replace(R.id.frame_navigation_bar, navBar);
            ft.commit();
        }
    }

    private void setupRecyclerView() {

        // Each record row is filled by bindRecordItem with the JSONObject the adapter holds for
        // that position.
        adapter = new ChatListAdapter(this, R.layout.item_online_repair_record, (itemView, data, position) -> bindRecordItem(itemView, data, position));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void bindRecordItem(ChatViewHolder itemView, JSONObject data, int position) {

        ConstraintLayout constraintBg = itemView.getView(R.id.constraint_bg);
        RoundedImageView imgPhoto = itemView.getView(R.id.img_pic);
        AlleTextView tvTitle = itemView.getView(R.id.tv_title);

        LinearLayout linearRelation = itemView.getView(R.id.linear_relation);
        AlleTextView tvRelation = itemView.getView(R.id.tv_relation);

        LinearLayout linearApplyName = itemView.getView(R.id.linear_apply_name);
        AlleTextView tvApplyName = itemView.getView(R.id.tv_apply_name);

        LinearLayout linearMobile = itemView.getView(R.id.linear_mobile);
        AlleTextView tvMobile = itemView.getView(R.id.tv_mobile);

        LinearLayout linearApplyTime = itemView.getView(R.id.linear_apply_time);
        AlleTextView tvApplyTime = itemView.getView(R.id.tv_apply_time);

        LinearLayout linearReviewName = itemView.getView(R.id.linear_review_name);
        AlleTextView tvReviewName = itemView.getView(R.id.tv_review_name);

        LinearLayout linearReviewTime = itemView.getView(R.id.linear_review_time);
        AlleTextView tvReviewTime = itemView.getView(R.id.tv_review_time);

        LinearLayout linearReviewStatus = itemView.getView(R.id.linear_review_status);
        AlleTextView tvReviewStatus = itemView.getView(R.id.tv_review_status);

        // 資料定義
        int stdid = data.optInt("stdid");
        String schno = data.optString("schno");
        String classname = data.optString("classname");
        String seat = data.optString("seat");
        String stdname = data.optString("stdname");


        String sex = "";
        // Gender comes from the cached StudentInfo: "1" gives 男, any other non-null value gives 女,
        // and a missing student or gender leaves it empty with no colour span.
        StudentInfo std = StudentManager.getInstance().getStudent(stdid);
        if (std != null && std.getGender() != null) {
            if ("1".equals(std.getGender())) {
                sex = "男";
            } else {
                sex = "女";
            }
        }

        // 設定內容
        String title = String.format("%s%s號 %s %s", classname, seat, stdname, sex);

        SpannableStringBuilder spannable = new SpannableStringBuilder(title);
        if (!sex.isEmpty()) {
            // lastIndexOf targets the final character, which is always the gender, even if the
            // same character also appears in the name.
            int start = title.lastIndexOf(sex);
            int end = start + sex.length();
            String colorCode = "男".equals(sex) ? "#4C7FE0" : "#FF769B";
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor(colorCode)),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        ImageLoader.loadStudentPhoto(imgPhoto, schno, stdid);
        tvTitle.setText(spannable);
        tvRelation.setText(data.optString("apply_rel"));
        tvApplyName.setText(data.optString("parname"));
        tvMobile.setText(data.optString("mobile"));
        // The apply and review timestamps are both reformatted through DateUtil.format with the
        // same display pattern.
        tvApplyTime.setText(DateUtil.format(data.optString("apply_time"), "YYY-MM-DD HH:mm"));
        // The reviewer line is the name and position separated by a space, so a missing field
        // leaves only a stray space.
        tvReviewName.setText(String.format("%s %s", data.optString("teaname"), data.optString("tea_pos")));
        tvReviewTime.setText(DateUtil.format(data.optString("verify_time"), "YYY-MM-DD HH:mm"));

        // Any verify_result other than "1", including a missing one, is shown as a return.
        boolean isPass = "1".equals(data.optString("verify_result")); // 1 = 通過
        String verify_memo = data.optString("verify_memo"); // 退回時顯示的說明
        // A return shows its memo in full-width brackets, for example memo "資料不符" gives
        // "退回（資料不符）"; an empty memo gives "退回（）".
        String verify_result_text = isPass ? "通過" : String.format("退回（%s）", verify_memo);
        tvReviewStatus.setText(verify_result_text);
    }


}
