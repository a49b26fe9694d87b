/*
 * Shows chat conflict statistics for a date range at one of three levels and lets the manager
 * drill down. Intent extras choose the level. With no year or class the whole school is listed by
 * grade; a year lists that grade's classes; a class number lists its students. Each load posts
 * getConflictStatisticList with the dates and filters. The reply's extra object fills the three
 * totals, and its array fills the list, which bindItem draws according to filterMode. Tapping a
 * grade or class row starts this same activity with narrower extras, and changing either date
 * reloads the current level.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

import adapter.ChatListAdapter;
import adapter.ChatViewHolder;

import util.DateUtil;
import datetime.DatePickerDialog;

import image.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import network.ApiRequest;

import app.AppContext;
import app.core.AppLog;
import core.AppSession;
import model.ChatManager;

public class AppChatManagerStatisticActivity extends BaseActivity {
    /**
     * The log tag is the text after the last dot of the full class name, e.g.
     * "...app_chat.AppChatManagerStatisticActivity" gives "AppChatManagerStatisticActivity".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private LinearLayout linearStartDate;
    private LinearLayout linearEndDate;
    private AlleTextView tvStartDate;
    private AlleTextView tvEndDate;
    private AlleTextView tvTotalCount;
    private AlleTextView tvTotalLabel;
    private AlleTextView tvConflictCount;
    private AlleTextView tvResolveCount;
    private LinearLayout linearTotal;
    private LinearLayout linearConflict;
    private LinearLayout linearResolve;
    private RecyclerView recyclerView;

    private AppSession session;
    private ChatManager apiConfig;
    private ProgressDialog loadingDialog;
    private ChatListAdapter statisticAdapter;

    /**
     * title, year and clsNo are never null after readIntentArgs; year and clsNo are sent to the
     * server only when they are not blank.
     */
    private String title = "";
    private String year = "";
    private String clsNo = "";
    /**
     * Range sent as sdate and edate; each picker replaces one end and triggers a reload.
     */
    private String startDate = "";
    private String endDate = "";
    /**
     * Holds 0, 1 or 2 for school, grade and class level. It is set once in readIntentArgs and read
     * by setupViews and bindItem to choose labels and row content.
     */
    private int filterMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat_manager_statistic);
        initData();
    }

    /**
     * Steps run in dependency order. Extras come first, because the title, labels and filterMode
     * derive from them. Views are found before they are styled and wired. setupViews creates
     * statisticAdapter, which showSummary needs, before loadStatistics starts the request. The
     * dialog is not cancelable, so every load path must dismiss it itself.
     */
    private void initData() {
        session = AppSession.getInstance();
        apiConfig = AppContext.with(this).getChatManager();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));
        readIntentArgs();
        findViews();
        setupNavigationBar();
        setupViews();
        bindClickListeners();
        loadStatistics();
    }

    private void readIntentArgs() {
        title = getIntent().getStringExtra("title");
        year = getIntent().getStringExtra("year");
        clsNo = getIntent().getStringExtra("clsno");
        if (title == null) {
            title = "";
        }
        if (year == null) {
            year = "";
        }
        if (clsNo == null) {
            clsNo = "";
        }
        // Class takes priority over grade, so an Intent carrying both clsno and year runs in class
        // mode. StringUtil.isBlank also treats whitespace-only values as absent.
        if (!StringUtil.isBlank(clsNo)) {
            filterMode = 2; // 班級
        } else if (!StringUtil.isBlank(year)) {
            filterMode = 1; // 年級
        } else {
            filterMode = 0; // 全校
        }
        // The default range ends at DateUtil.now(8) and starts at a date DateUtil.add derives from
        // it, formatted as yyyyMMdd.
        startDate = DateUtil.add(DateUtil.now(8), 5, -6, "yyyyMMdd");
        endDate = DateUtil.now(8);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onStartDateClick(View view) {
        // The picker receives the current start and end dates; its result replaces startDate and
        // reloads the statistics.
        new DatePickerDialog(this, startDate, "", endDate, this::onStartDateSelected).show();
    }

    private void onStartDateSelected(String selectedDate) {
        startDate = selectedDate;
        tvStartDate.setText(DateUtil.format(startDate, "YYY-MM-dd"));
        loadStatistics();
    }

    private void onEndDateClick(View view) {
        // Mirrors the start picker, passing the current start date alongside the end date.
        new DatePickerDialog(this, endDate, startDate, "", this::onEndDateSelected).show();
    }

    private void onEndDateSelected(String selectedDate) {
        endDate = selectedDate;
        tvEndDate.setText(DateUtil.format(endDate, "YYY-MM-dd"));
        loadStatistics();
    }

    private void findViews() {
        linearStartDate = findViewById(R.id.linear_sdate);
        linearEndDate = findViewById(R.id.linear_edate);
        tvStartDate = findViewById(R.id.tv_sdate);
        tvEndDate = findViewById(R.id.tv_edate);
        tvTotalCount = findViewById(R.id.tv_total_count);
        tvTotalLabel = findViewById(R.id.tv_total_label);
        tvConflictCount = findViewById(R.id.tv_conflict_count);
        tvResolveCount = findViewById(R.id.tv_resolve_count);
        linearTotal = findViewById(R.id.linear_total);
        linearConflict = findViewById(R.id.linear_conflict);
        linearResolve = findViewById(R.id.linear_resolve);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void bindClickListeners() {
        linearStartDate.setOnClickListener(this::onStartDateClick);
        linearEndDate.setOnClickListener(this::onEndDateClick);
    }

    private void setupNavigationBar() {
        NavigationBar nav = NavigationBar.newInstance();
        View.OnClickListener l = this::onBackClick;
        nav.setLeftButton(NavigationBar.createImageButton(this,
                R.drawable.icon_chevron_left,
                null, null, -1, l));
        // Without a title, as at school level, the bar shows only the base heading; otherwise the
        // title is appended after a hyphen.
        nav.setTitle(StringUtil.isBlank(title) ? "親師留言簿統計" : "親師留言簿統計-" + title);

        // The bar goes into frame_navigation_bar through one of two calls, chosen by whether fm.j0
        // returns null for that container.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.frame_navigation_bar) == null) {
            ft.add(R.id.frame_navigation_bar, nav);
            ft.commit();
        } else {
            ft.replace(R.id.frame_navigation_bar, nav);
            ft.commit();
        }
    }

    private void setupViews() {
        tvStartDate.setText(DateUtil.format(startDate, "YYY-MM-dd"));
        tvEndDate.setText(DateUtil.format(endDate, "YYY-MM-dd"));
        // Grade and class levels label the total with the caller's title, e.g. the grade text
        // built by toChineseGrade.
        switch (filterMode) {
            case 0:
                tvTotalLabel.setText("全校留言簿");
                break;
            case 1:
                tvTotalLabel.setText(title + "留言簿");
                break;
            case 2:
                tvTotalLabel.setText(title + "留言簿");
                break;
        }

        ShapeBuilder.with(this)
                .solid("#FFFFFF")
                .radius(6)
                .stroke(1, "#D8DEE2")
                .into(linearStartDate);
        ShapeBuilder.with(this)
                .solid("#FFFFFF")
                .radius(6)
                .stroke(1, "#D8DEE2")
                .into(linearEndDate);
        ShapeBuilder.with(this)
                .solid("#EBF4FF")
                .radius(8)
                .into(linearTotal);
        ShapeBuilder.with(this)
                .solid("#FFEEE6")
                .radius(8)
                .into(linearConflict);
        ShapeBuilder.with(this)
                .solid("#EBF7EE")
                .radius(8)
                .into(linearResolve);

        statisticAdapter = new ChatListAdapter(this, R.layout.item_app_chat_manager_statistic, this::bindItem);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(statisticAdapter);
    }

    /**
     * Conflict and resolved counts appear at every level; the rest of the row depends on
     * filterMode. Grade and class rows show a chevron and open the next level. Student rows show a
     * photo instead and open nothing.
     */
    private void bindItem(ChatViewHolder holder, JSONObject ap, int position) {
        ConstraintLayout constraintItem = (ConstraintLayout) holder.getView(R.id.constraint_item);

        RoundedImageView imgPic = (RoundedImageView) holder.getView(R.id.img_pic);

        AlleTextView tvMainInfo = (AlleTextView) holder.getView(R.id.tv_main_info);
        AlleTextView tvSubInfo = (AlleTextView) holder.getView(R.id.tv_sub_info);
        AlleTextView tvItemConflictCount = (AlleTextView) holder.getView(R.id.tv_item_conflict_count);
        AlleTextView tvItemResolveCount = (AlleTextView) holder.getView(R.id.tv_item_resolve_count);

        ImageView imgChevron = (ImageView) holder.getView(R.id.img_chevron);

        int conflictCount = ap.optInt("conflict_count", 0);
        int resolveCount = ap.optInt("resolve_count", 0);

        tvItemConflictCount.setText(String.format("%d筆", conflictCount));
        tvItemResolveCount.setText(String.format(" /%d筆已解決", resolveCount));

        switch (filterMode) {
            case 0:
                imgPic.setVisibility(View.GONE);
                imgChevron.setVisibility(View.VISIBLE);
                String year = ap.optString("year", "");
                // The grade text is reused both as this row's label and as the next screen's
                // title.
                String chineseGrade = toChineseGrade(year);
                int chatCount = ap.optInt("chat_count", 0);
                tvMainInfo.setText(chineseGrade);
                tvSubInfo.setText(String.format("共%d個", chatCount));
                constraintItem.setOnClickListener(v -> openYearDetail(chineseGrade, year, v));
                break;
            case 1:
                imgPic.setVisibility(View.GONE);
                imgChevron.setVisibility(View.VISIBLE);
                String classname = ap.optString("classname", "");
                String teaname = ap.optString("teaname", "");
                // This local clsNo shadows the field, so openClassDetail passes the tapped row's
                // class number rather than the current one.
                String clsNo = ap.optString("clsno", "");
                tvMainInfo.setText(classname);
                tvSubInfo.setText(teaname);
                constraintItem.setOnClickListener(v -> openClassDetail(classname, clsNo, v));
                break;
            case 2:
                imgPic.setVisibility(View.VISIBLE);
                imgChevron.setVisibility(View.GONE);
                int stdid = ap.optInt("stdid", 0);
                String no = ap.optString("no", "");
                String stdname = ap.optString("stdname", "");
                String teaname2 = ap.optString("teaname", "");
                String scname = ap.optString("scname", "");
                // A photo is requested only for a positive stdid; a missing id keeps the 0 default
                // and skips the loader.
                if(stdid > 0){
                    ImageLoader.loadStudentPhoto(imgPic, apiConfig.getSchoolCode(), stdid);
                }
                // At class level title holds the class name, so the line reads as class, seat
                // number and student name.
                tvMainInfo.setText(String.format("%s %s號 %s", title, no, stdname));
                tvSubInfo.setText(String.format("↔ %s（%s）", teaname2, scname));
                // Student rows have no deeper level, so no tap handler is set.
                constraintItem.setOnClickListener(null);
                break;
        }
    }

    /**
     * Maps grade numbers 1 to 12 to Chinese numerals by array index, e.g. "3" gives grades[3] plus
     * the suffix. Out-of-range or non-numeric values such as "13" or "" fall back to the raw text
     * plus the same suffix.
     */
    private String toChineseGrade(String year) {
        String[] grades = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};
        try {
            int num = Integer.parseInt(year);
            if (num > 0 && num < 13) {
                return grades[num] + "年級";
            }
        } catch (Exception ex) {
        }
        return year + "年級";
    }

    /**
     * Totals come from the response's extra object, each defaulting to 0 when its key is missing;
     * the results array replaces the list contents. Any exception is only logged, leaving the
     * earlier values on screen.
     */
    private void showSummary(JSONArray results, JSONObject extra) {
        try {
            int totalChatCount = extra.optInt("total_chat_count", 0);
            int totalConflictCount = extra.optInt("total_conflict_count", 0);
            int totalResolveCount = extra.optInt("total_resolve_count", 0);

            tvTotalCount.setText(String.valueOf(totalChatCount));
            tvConflictCount.setText(String.valueOf(totalConflictCount));
            tvResolveCount.setText(String.valueOf(totalResolveCount));

            statisticAdapter.setJsonItems(results);
        } catch (Exception e) {
            AppLog.error(logTag, e.toString());
        }
    }

    /**
     * Starts a new instance of this activity with only title and year, so readIntentArgs selects
     * grade mode there. The dates chosen here are not passed on, so the next screen starts from
     * the default range.
     */
    private void openYearDetail(String grade, String year, View childView) {
        Intent intent = new Intent(this, AppChatManagerStatisticActivity.class);
        intent.putExtra("title", grade);
        intent.putExtra("year", year);
        startActivity(intent);
    }

    /**
     * Passes clsno without year; clsno alone is enough to select class mode.
     */
    private void openClassDetail(String classname, String clsNo, View childView) {
        Intent intent = new Intent(this, AppChatManagerStatisticActivity.class);
        intent.putExtra("title", classname);
        intent.putExtra("clsno", clsNo);
        startActivity(intent);
    }

    /**
     * Each call sends one request. The dialog is shown only if it is not already up, so quick
     * successive date changes do not stack show calls.
     */
    private void loadStatistics() {
        try {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
            JSONObject args = new JSONObject();
            args.put("method", "getConflictStatisticList");
            args.put("sdate", startDate);
            args.put("edate", endDate);

            // Optional filters are omitted when blank; their absence is what makes this the
            // school-level request.
            if (!StringUtil.isBlank(year)) {
                args.put("year", year);
            }
            if (!StringUtil.isBlank(clsNo)) {
                args.put("clsno", clsNo);
            }

            new ApiRequest(session.getServerUrl(),
                    "web-clm2/service/oauth_data/hmbook_chat/select")
                    .token(session.getToken())
                    .body(args)
                    .request("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray jary, JSONObject jbody) {
                            // Both callbacks switch to the UI thread before touching the dialog
                            // and views.
                            runOnUiThread(() -> showStatistics(jary, jbody));
                        }

                        @Override
                        public void onFailure(String message) {
                            runOnUiThread(() -> showError(message));
                        }

                        private void showStatistics(JSONArray results, JSONObject extra) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            showSummary(results, extra);
                        }

                        private void showError(String message) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            AppLog.error(logTag, "webapi_getConflictStatisticList fail: " + message);
                            DialogBuilder.with(AppChatManagerStatisticActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(message)
                                    .show();
                        }
                    });
        } catch (Exception ex) {
            // A failure while building or sending the request would otherwise leave the
            // non-cancelable dialog on screen, so it is dismissed here.
            AppLog.error(logTag, ex.toString());
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }
}
