/*
 * Lists school log entries from a server in pages of ten, filtered by keyword, status and an
 * all-logs flag. A count request goes first. Its reply sets the page total and requests page 1,
 * and that reply fills schlogList, which the inner adapter reads directly. The paging buttons and
 * the page dialog send only list requests, while search, the checkbox and the status dialog start
 * again from the count. A row's button asks for an SSO token, opens the returned URL, and repeats
 * the search when that screen returns. One loading dialog stays open from the count request until
 * the list reply or an error.
 */
package tw.com.gartavan.app.scss12.schapp.models.schlog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import common.SchoolUtils;

import util.DateUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActivityHost;
import app.core.AppLog;
import app.core.GlobalConfig;

import app.util.ViewStyler;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

/**
 * Acts as both the screen and the ApiCallback2 receiver for its own requests: each ApiRequest2
 * here is built with this, and onApiSuccess and onApiError tell replies apart by ApiName.
 */
public class SchlogMainActivity extends BaseActivity implements ActivityHost, ApiCallback2 {
    private final String TAG = "SchlogMainActivity";

    private GlobalConfig session;
    private UserProfile userProfile;

    private CheckBox viewAllLogBox;
    private LinearLayout searchLayout;
    private EditText searchEdit;
    private ImageView searchBtn;
    private LinearLayout statusBtn;
    private AlleTextView statusText, noDataText;
    private RecyclerView schlogListView;

    private LinearLayout pageLayout;
    private ImageView leftPageBtn;
    private ImageView rightPageBtn;
    private AlleTextView pageText;

    private ProgressDialog loadingDialog;

    /**
     * Holds the rows of the current page as JSONObjects from the last list reply. It is cleared
     * and refilled on each reply, and the adapter reads it by position.
     */
    private ArrayList schlogList = new ArrayList();
    /**
     * Opens the SSO URL from a row's button; its callback repeats the search when the opened
     * screen returns.
     */
    private ActivityResultLauncher resultLauncher;

    private SchlogListAdapter adapter;

    /**
     * Filter state sent with both requests. allLogFlag ("1" or "0") and keyword are read from the
     * checkbox and search box only in fetchSchlogTotal. Paging therefore keeps the filter of the
     * last search, even if the box was edited since. logStatus is set by the status dialog.
     */
    private String allLogFlag = "0";
    private String keyword = "";
    private String logStatus = "";
    /**
     * Labels for the page dialog, one per page, where index i means page i + 1. They are rebuilt
     * on each count reply.
     */
    private ArrayList pageNames = new ArrayList();
    /**
     * The 1-based page shown in pageText. Each count reply sets it to 1, and the paging buttons
     * keep it within 1..totalPages.
     */
    private int currentPage;
    private int totalNum = 0;
    /**
     * Equals ceil(totalNum / pageSize): 23 entries with a page size of 10 give 3, and 0 entries
     * give 0.
     */
    private int totalPages = 0;
    /**
     * Rows per page, used both for the page count and for the page_start/page_end range of each
     * list request.
     */
    private int pageSize = 10;

    private ViewStyler drawableFactory;
    /**
     * Dimensions read once in initialize and reused for the corner and radius settings of view
     * backgrounds.
     */
    private float marginQuarter, marginHalf, margin, marginPlusHalf, marginDouble;
    private Modeltop modeltop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schlog_main);
        // The layout must be set before initialize, because initialize looks up views in it.
        initialize();
    }

    /**
     * The order of steps matters. Views are bound before backgrounds and listeners use them. The
     * checkbox is set before the first fetch reads it. The result launcher is registered here
     * because AndroidX requires registration before the activity is started.
     */
    private void initialize() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.get(this).getProfile();
        // One dialog is shared by every request, and each fetch shows it only if it is not already
        // up.
        loadingDialog = new ProgressDialog(this);

        drawableFactory = ViewStyler.from(this);
        marginQuarter = drawableFactory.dimen(R.dimen.margin_quarter);
        marginHalf = drawableFactory.dimen(R.dimen.margin_half);
        margin = drawableFactory.dimen(R.dimen.margin);
        marginPlusHalf = drawableFactory.dimen(R.dimen.margin_plus_half);
        marginDouble = drawableFactory.dimen(R.dimen.margin_double);

        // Modeltop
        setupModeltop();

        bindViews();
        setupBackgrounds();

        // OnClickListeners
        setListeners();
        // The checkbox state decides the alllog value of the first request, so this must run
        // before fetchSchlogTotal.
        updateViewAllBox();

        // 設定回填日誌的ActivityResult Callback
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback() {
                    @Override
                    public void onActivityResult(Object result) {
                        // Runs on every return, whatever the result code. The search click goes
                        // back to the count request, so the list returns to page 1 with the
                        // filters now on screen.
                        AppLog.log(TAG, "ActivityResult = " + ((ActivityResult) result).getData());
                        // 日誌回填完成返回列表，重新獲取資料
                        searchBtn.callOnClick();
                    }
                }
        );


        // 取得日誌所有資料
        fetchSchlogTotal();
    }

    /**
     * Styles the search box, status button and page label, so bindViews must have run first.
     */
    private void setupBackgrounds() {
        drawableFactory.newBuilder()
                .solid("#ffffff")
                .radius(marginHalf)
                .stroke(1f, "#b5bed3")
                .outline(1f, "#b5bed3")
                .corners(6f, 6f, margin, margin)
                .applyTo(searchEdit);

        drawableFactory.newBuilder()
                .solid("#ffffff")
                .radius(marginHalf)
                .stroke(1f, "#b5bed3")
                .outline(1f, "#b5bed3")
                .corners(6f, 6f, marginHalf, marginHalf)
                .applyTo(statusBtn);

        drawableFactory.newBuilder()
                .radius(marginHalf)
                .stroke(1f, "#35425f")
                .outline(1f, "#35425f")
                .corners(marginHalf, marginHalf, marginPlusHalf, marginPlusHalf)
                .applyTo(pageText);
    }

    /**
     * Handles both list replies. The switch matches returnCode against the keys passed to
     * sendWithKey, "SchlogListTotalNum" and "SchlogList". Parsing errors are only printed.
     */
    private void handleListResponse(JSONArray response, String returnCode) {
        try {
            switch (returnCode) {
                case "SchlogListTotalNum":
                    // A count reply starts a new search, so the page resets to 1 and the labels
                    // are rebuilt.
                    currentPage = 1;
                    pageNames.clear();
                    JSONObject totalNumPara;
                    // org.json treats an index past the end as null, so an empty array also takes
                    // this branch and yields a total of 0.
                    if (response.isNull(0)) {
                        totalNumPara = new JSONObject();
                    } else {
                        totalNumPara = response.getJSONObject(0);
                    }
                    totalNum = totalNumPara.optInt("total", 0);
                    // totalNum is cast to double before dividing so that a partial last page
                    // counts: 23 / 10 gives 2.3, rounded up to 3.
                    totalPages = (int) Math.ceil((double) totalNum / pageSize);
                    for (int i = 1; i <= totalPages; i++) {
                        pageNames.add("第 " + i + " 頁");
                    }
                    pageText.setText("第 " + currentPage + " 頁");

                    // Page 1 is requested even when totalPages is 0. The loading dialog from the
                    // count request stays up until this reply arrives.
                    fetchSchlogList(currentPage);
                    AppLog.log(TAG, "totalPages = " + totalPages);
                    break;
                case "SchlogList":
                    // Switches between the empty-state text and the list on each reply, based on
                    // whether any rows came back.
                    if (response.length() != 0) {
                        noDataText.setVisibility(View.GONE);
                        schlogListView.setVisibility(View.VISIBLE);
                    } else {
                        noDataText.setVisibility(View.VISIBLE);
                        schlogListView.setVisibility(View.GONE);
                    }

                    schlogList.clear();
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject para = response.getJSONObject(i);
                        schlogList.add(para);
                    }
                    // The adapter is created and attached on the first reply only. Later replies
                    // refresh it and scroll back to the top for the new page.
                    if (adapter == null) {
                        adapter = new SchlogListAdapter(this);
                        schlogListView.setLayoutManager(new LinearLayoutManager(this));
                        schlogListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                        schlogListView.smoothScrollToPosition(0);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        viewAllLogBox = findViewById(R.id.viewAllLogBtn);
        searchLayout = findViewById(R.id.searchLayout);
        searchEdit = findViewById(R.id.searchEdit);
        searchBtn = findViewById(R.id.searchBtn);
        statusBtn = findViewById(R.id.statusBtn);
        statusText = findViewById(R.id.statusText);
        noDataText = findViewById(R.id.nodata);
        schlogListView = findViewById(R.id.schlogListRecyclerView);

        pageLayout = findViewById(R.id.pageLayout);
        leftPageBtn = findViewById(R.id.leftPageBtn);
        rightPageBtn = findViewById(R.id.rightPageBtn);
        pageText = findViewById(R.id.pageText);

    }

    /**
     * When the option is enabled, the checkbox starts visible and checked, so the first request
     * sends alllog "1". Otherwise it is hidden and unchecked, and alllog stays "0".
     */
    private void updateViewAllBox() {
        // 是否顯示看全部
        if (SchoolUtils.isViewAllEnabled()) {
            viewAllLogBox.setVisibility(View.VISIBLE);
            viewAllLogBox.setChecked(true);
        } else {
            viewAllLogBox.setVisibility(View.GONE);
            viewAllLogBox.setChecked(false);
        }
    }

    /**
     * The paging and dialog listeners ignore rapid repeat taps through session.isRapidClick.
     * Search and the checkbox go straight to a new count request.
     */
    private void setListeners() {
        // 上一頁
        leftPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 快速點擊時,則中斷這次監聽事件
                if (session.isRapidClick()) {
                    return;
                }

                // Stops at page 1. The label is updated before the reply arrives.
                if (currentPage > 1) {
                    currentPage--;
                    pageText.setText("第 " + currentPage + " 頁");
                    fetchSchlogList(currentPage);
                }
            }
        });

        // 下一頁
        rightPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 快速點擊時,則中斷這次監聽事件
                if (session.isRapidClick()) {
                    return;
                }
                // Stops at totalPages, so with no entries this button never moves past page 1.
                if (currentPage < totalPages) {
                    currentPage++;
                    pageText.setText("第 " + currentPage + " 頁");
                    fetchSchlogList(currentPage);
                }
            }
        });

        // 選擇頁次
        // 使用按鈕實作跳轉頁次
        pageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 快速點擊時,則中斷這次監聽事件
                if (session.isRapidClick()) {
                    return;
                }
                showFilterDialog("page");
            }
        });

        // 鍵盤搜尋按鈕
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down acts as a tap on search. Returning false also leaves the key
                // event to the default handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            searchBtn.callOnClick();
                        }
                        break;
                }
                return false;
            }
        });
        // Toggling the all-logs option starts again from the count request, which reads the new
        // checked state.
        viewAllLogBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 隱藏鍵盤
                hideSoftKeyboard();
                fetchSchlogTotal();
            }
        });

        // 搜尋
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隱藏鍵盤
                hideSoftKeyboard();
                // Goes through the count request, which reads the search box and resets the list
                // to page 1.
                fetchSchlogTotal();
            }
        });

        // 狀態搜尋
        statusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 快速點擊時,則中斷這次監聽事件
                if (session.isRapidClick()) {
                    return;
                }
                showFilterDialog("status");
            }
        });
    }

    /**
     * Replaces a header already in the container, as after the activity is recreated, rather than
     * adding a second one.
     */
    private void setupModeltop() {
        // 檢查是否已有 Modeltop，有就替換，沒有就新增
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        modeltop = Modeltop.newInstanceWithIcon("校園日誌", 1);
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, modeltop);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, modeltop);
            transaction.commit();
        }

    }

    /**
     * Builds a single-choice dialog either for page jumps ("page") or for the status filter
     * ("status"). Any other type shows nothing.
     */
    private void showFilterDialog(String type) {
        try {
            switch (type) {
                case "page":
                    // Takes the labels from the last count reply; with no entries the dialog lists
                    // no pages.
                    String[] pages = (String[]) pageNames.toArray(new String[0]);
                    new AlertDialog.Builder(this)
                            .setTitle("請選擇跳轉頁")
                            .setSingleChoiceItems(pages, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The list index is 0-based and pages are 1-based: choosing
                                    // the third label (which = 2) requests page 3. Picking the
                                    // current page only closes the dialog.
                                    int current = which + 1;
                                    if (current == currentPage) {
                                        return;
                                    }
                                    pageText.setText(pages[which]);
                                    currentPage = current;
                                    fetchSchlogList(currentPage);
                                }
                            })
                            .setNeutralButton("取消", null)
                            .show();
                    break;
                case "status":
                    // The index order must match the switch below: 0 clears the status filter, 1
                    // sends "10" and 2 sends "30".
                    String[] options = new String[]{"全部", "待填/未提交", "已提交"};
                    new AlertDialog.Builder(this)
                            .setTitle("請選擇狀態")
                            .setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // 回寫日誌狀態搜尋條件
                                    statusText.setText(options[which]);
                                    // Maps the chosen label to the log_status sent to the server.
                                    // The search click that follows starts again from the count,
                                    // so the filter applies from page 1.
                                    switch (which) {
                                        case 0:
                                            logStatus = "";
                                            break;
                                        case 1:
                                            logStatus = "10";
                                            break;
                                        case 2:
                                            logStatus = "30";
                                            break;
                                    }

                                    // 觸發搜尋按鈕 callOnClick
                                    searchBtn.callOnClick();
                                }
                            })
                            .setNeutralButton("取消", null)
                            .show();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for an SSO link for the tapped row. The reply comes back to onApiSuccess as
     * getSSOToken, where the url field of the extra object is opened.
     */
    private void requestSsoToken(JSONObject para) {

        JSONObject input_para = new JSONObject();
        try {
            input_para.put("method", "schlog_app");
            input_para.put("schlog_main_title", para.optString("schlog_main_title"));
            input_para.put("schlog_main_uuid", para.optString("schlog_main_uuid"));
            input_para.put("schlog_log_uuid", para.optString("uuid"));
            // Rows with log_status "30" open with appView; every other status value gets appEdit.
            input_para.put("schlog_method", "30".equals(para.optString("log_status")) ? "appView" : "appEdit");
            input_para.put("domain", session.getTargetUrlBase());
            // forever defaults to "0" when the row lacks it, the same default the adapter uses.
            // log_date is sent only when the row has one.
            input_para.put("forever", para.optString("forever", "0"));
            if (para.has("log_date")) {
                input_para.put("log_date", para.optString("log_date"));
            }
            new ApiRequest2(this).send(
                    "getSSOToken",
                    session.getTargetUrlBase(),
                    "web-app_program/service/oauth_data/qrcode_sso/insert",
                    input_para,
                    session.getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests one page of rows with the stored filter. page is 1-based and is turned into an
     * inclusive row range of pageSize rows.
     */
    private void fetchSchlogList(int page) {
        if (!loadingDialog.isShowing()) {
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("資料處理中");
            loadingDialog.show();
        }

        // Worked example with pageSize 10: page 3 becomes index 2, giving page_start 20 and
        // page_end 29. Page 1 gives 0 to 9, and page 0 is left at index 0, so it also gives 0 to
        // 9.
        int startNum = pageSize - 1;
        if (page > 0) {
            page -= 1;
        }
        int page_start = pageSize * page;
        int page_end = startNum + pageSize * page;

        try {
            JSONObject input_para = new JSONObject();
            input_para.put("kword", keyword);
            input_para.put("log_status", logStatus);
            input_para.put("alllog", allLogFlag);

            AppLog.log(TAG, "getSchlogList_input_para = " + input_para);
            // The filter JSON goes into the operator parameter after SchoolUtils.encodeParam. The
            // range goes as separate query parameters, and the request body is an empty object.
            String queryUri = "web-schlog/res/oauth_data/jtable/schlog_log/getFillList?operator=_b_" + SchoolUtils.encodeParam(input_para.toString()) + "&page_start=" + page_start + "&page_end=" + page_end;
            // The "SchlogList" key passed here is the one handleListResponse matches to fill the
            // list.
            new ApiRequest2(this).sendWithKey(
                    "getSchlogList",
                    session.getTargetUrlBase(),
                    queryUri,
                    new JSONObject(),
                    session.getAccessToken(),
                    "SchlogList",
                    0
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new search. It reads the checkbox and search box into the stored filter and asks
     * for the matching total; the reply to that request fetches page 1.
     */
    private void fetchSchlogTotal() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("資料處理中");
            loadingDialog.show();
        }
        // This is the only place keyword and allLogFlag change, so later page requests reuse these
        // values.
        allLogFlag = viewAllLogBox.isChecked() ? "1" : "0";
        keyword = searchEdit.getText().toString();

        try {
            JSONObject input_para = new JSONObject();
            input_para.put("kword", keyword);
            input_para.put("log_status", logStatus);
            input_para.put("alllog", allLogFlag);
            AppLog.log(TAG, "getSchlogListTotalNum_input_para = " + input_para);
            String queryUri = "web-schlog/res/oauth_data/jtable/schlog_log/getFillCount?operator=_b_" + SchoolUtils.encodeParam(input_para.toString());
            new ApiRequest2(this).sendWithKey(
                    "getSchlogListTotalNum",
                    session.getTargetUrlBase(),
                    queryUri,
                    new JSONObject(),
                    session.getAccessToken(),
                    "SchlogListTotalNum",
                    0
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideSoftKeyboard() {
        //隱藏鍵盤
        if (getCurrentFocus() != null) {
            InputMethodManager mIMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mIMM.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Reads the activity's schlogList directly instead of keeping its own copy. It also uses the
     * activity's drawableFactory, margins and requestSsoToken.
     */
    class SchlogListAdapter extends RecyclerView.Adapter {
        Context context;
        private final LayoutInflater inflater;

        public SchlogListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
            View view = inflater.inflate(R.layout.activity_schlog_main_items, parent, false);
            SchlogItemViewHolder viewHolder = new SchlogItemViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each test sets its views in both branches, such as bureauTag shown or hidden. Rows
            // are recycled, so a view left untouched would keep what the previously bound row set.
            SchlogItemViewHolder viewHolder = (SchlogItemViewHolder) holder;
            bindBackground(viewHolder);

            JSONObject para = (JSONObject) schlogList.get(position);
            try {
                String forever = para.optString("forever", "0");
                String schlog_main_title = para.optString("schlog_main_title");
                String log_status = para.optString("log_status");
                String log_status_text = para.optString("log_status_text");
                String special_text = para.optString("special_text");
                String filler_name = para.optString("filler_name");
                String log_time = para.optString("log_time");
                String log_date = para.optString("log_date");
                String last_log_filler_name = para.optString("last_log_filler_name");
                String last_log_log_time = para.optString("last_log_log_time");
                String peos_text = para.optString("peos_text");
                String fromEdu = para.optString("from_edu");

                viewHolder.logTitleText.setText(schlog_main_title);
                viewHolder.peopleText.setText(peos_text);
                if ("1".equals(fromEdu)) {
                    viewHolder.bureauTag.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.bureauTag.setVisibility(View.GONE);
                }

                // Rows with forever "1" use the permanent layout: a fill button plus the last
                // entry's time and filler name. The status line is hidden for these rows.
                if ("1".equals(forever)) {
                    viewHolder.permanentLogLayout.setVisibility(View.VISIBLE);
                    viewHolder.normalLogLayout.setVisibility(View.GONE);
                    viewHolder.actionStatusLayout.setVisibility(View.GONE);
                    viewHolder.logStatusCard.setCardBackgroundColor(Color.parseColor("#4eb5a5"));
                    viewHolder.logStatusText.setText("常駐");
                    viewHolder.actionBtnText.setText("填寫");
                    viewHolder.actionBtnPic.setImageResource(R.drawable.icon_pen_grey3);
                    drawableFactory.newBuilder()
                            .gradient("#4ea9e2", "#4ca7e0")
                            .radius(50f)
                            .corners(marginHalf, marginHalf, margin, margin)
                            .applyTo(viewHolder.actionBtn);
                    // The text comes from DateUtil.formatDate with the arguments shown. The normal
                    // branch passes different arguments for its date and its time.
                    String lastLogTime = DateUtil.formatDate(last_log_log_time, true, "8");
                    viewHolder.lastLogTimeText.setText(lastLogTime);
                    viewHolder.lastLogNameText.setText(last_log_filler_name + " 最後新增");
                } else {
                    viewHolder.permanentLogLayout.setVisibility(View.GONE);
                    viewHolder.normalLogLayout.setVisibility(View.VISIBLE);

                    viewHolder.logStatusCard.setCardBackgroundColor(Color.parseColor("#eda928"));
                    viewHolder.logStatusText.setText("一般");

                    // The status line shows only for "10" and "30". "30" also shows
                    // actionStatusPic and uses green text; "10" hides the picture and uses orange
                    // text.
                    if ("10".equals(log_status) || "30".equals(log_status)) {
                        viewHolder.actionStatusLayout.setVisibility(View.VISIBLE);
                        viewHolder.actionStatusText.setText(log_status_text);
                        if ("30".equals(log_status)) {
                            viewHolder.actionStatusPic.setVisibility(View.VISIBLE);
                            viewHolder.actionStatusText.setTextColor(Color.parseColor("#01af0e"));
                        } else {
                            viewHolder.actionStatusPic.setVisibility(View.GONE);
                            viewHolder.actionStatusText.setTextColor(Color.parseColor("#f09837"));
                        }
                    } else {
                        viewHolder.actionStatusLayout.setVisibility(View.GONE);
                    }
                    // The button reads 填寫 with a pen icon for status "10" or "11". Any other
                    // status gets 查看 with a search icon. Each case has its own gradient.
                    if ("10".equals(log_status) || "11".equals(log_status)) {
                        viewHolder.actionBtnText.setText("填寫");
                        viewHolder.actionBtnPic.setImageResource(R.drawable.icon_pen_grey3);
                        drawableFactory.newBuilder()
                                .gradient("#4ea9e2", "#2e89c2")
                                .radius(50f)
                                .corners(marginHalf, marginHalf, margin, margin)
                                .applyTo(viewHolder.actionBtn);

                    } else {
                        viewHolder.actionBtnText.setText("查看");
                        viewHolder.actionBtnPic.setImageResource(R.drawable.icon_search);
                        drawableFactory.newBuilder()
                                .gradient("#279b87", "#077b67")
                                .radius(50f)
                                .corners(marginHalf, marginHalf, margin, margin)
                                .applyTo(viewHolder.actionBtn);
                    }
                    String fillerDate = DateUtil.formatDate(log_date, true, "93");
                    viewHolder.fillerLogDateText.setText(fillerDate);
                    viewHolder.fillerLogNameText.setText(filler_name);
                    String fillerTime = DateUtil.formatDate(log_time, true, "41");
                    viewHolder.fillerLogTimeText.setText(fillerTime);
                    // The special mark shows only when special_text is non-empty. optString
                    // returns "" for a missing key, so a missing key hides the mark too.
                    if (!"".equals(special_text)) {
                        viewHolder.specialMarkText.setVisibility(View.VISIBLE);
                        viewHolder.specialMarkText.setText(special_text);
                    } else {
                        viewHolder.specialMarkText.setVisibility(View.GONE);
                    }

                }

                // The listener captures this position's JSONObject, so a tap sends the row the
                // view was bound with.
                viewHolder.actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestSsoToken(para);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Reads schlogList live; handleListResponse refills it before calling
            // notifyDataSetChanged.
            return schlogList.size();
        }

        /**
         * Looks up each row view once at inflation, so binding does not search the view hierarchy
         * again.
         */
        class SchlogItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout root;
            FlexboxLayout logTitleLayout;
            CardView logStatusCard;
            AlleTextView logStatusText;
            AlleTextView logTitleText;
            LinearLayout peopleLayout;
            ImageView peoplePic;
            AlleTextView peopleText;

            LinearLayout permanentLogLayout;
            ImageView lastLogPic;
            AlleTextView lastLogTimeText;
            AlleTextView lastLogNameText;

            LinearLayout normalLogLayout;
            ImageView fillerLogDatePic;
            AlleTextView fillerLogDateText;
            AlleTextView bureauTag;
            AlleTextView fillerLogNameText;
            AlleTextView fillerLogTimeText;
            AlleTextView specialMarkText;

            LinearLayout actionLayout;
            LinearLayout actionStatusLayout;
            ImageView actionStatusPic;
            AlleTextView actionStatusText;
            LinearLayout actionBtn;
            ImageView actionBtnPic;
            AlleTextView actionBtnText;

            SchlogItemViewHolder(View view) {
                super(view);
                root = view.findViewById(R.id.layout);
                logTitleLayout = view.findViewById(R.id.logTitleLayout);
                logStatusCard = view.findViewById(R.id.logStatusLayout);
                logStatusText = view.findViewById(R.id.logStatusText);
                logTitleText = view.findViewById(R.id.logTitleText);
                peopleLayout = view.findViewById(R.id.peopleLayout);
                peoplePic = view.findViewById(R.id.peoplePic);
                peopleText = view.findViewById(R.id.peopleText);

                permanentLogLayout = view.findViewById(R.id.permanentLogLayout);
                lastLogPic = view.findViewById(R.id.lastLogPic);
                lastLogTimeText = view.findViewById(R.id.lastLogTimeText);
                lastLogNameText = view.findViewById(R.id.lastLogNameText);

                normalLogLayout = view.findViewById(R.id.normalLogLayout);
                fillerLogDatePic = view.findViewById(R.id.fillerLogDatePic);
                fillerLogDateText = view.findViewById(R.id.fillerLogDateText);
                bureauTag = view.findViewById(R.id.bureauTag);
                fillerLogNameText = view.findViewById(R.id.fillerLogNameText);
                fillerLogTimeText = view.findViewById(R.id.fillerLogTimeText);
                specialMarkText = view.findViewById(R.id.specialMarkText);

                actionLayout = view.findViewById(R.id.actionLayout);
                actionStatusLayout = view.findViewById(R.id.actionStatusLayout);
                actionStatusPic = view.findViewById(R.id.actionStatusPic);
                actionStatusText = view.findViewById(R.id.actionStatusText);
                actionBtn = view.findViewById(R.id.actionBtn);
                actionBtnPic = view.findViewById(R.id.actionBtnPic);
                actionBtnText = view.findViewById(R.id.actionBtnText);

            }
        }

        /**
         * Reapplied on each bind to give the row root a white rounded background.
         */
        private void bindBackground(SchlogItemViewHolder holder) {
            // root
            drawableFactory.newBuilder()
                    .solid("#ffffff")
                    .radius(margin)
                    .applyTo(holder.root);
        }

    }

    /**
     * ActivityHost hook that closes this screen.
     */
    @Override
    public void finishHost() {
        finish();
    }

    @Override
    public void onNothing() {

    }

    /**
     * Closes the loading dialog for any failed request, so a failed count request leads to no page
     * fetch. An SSO failure gets a short message; other failures show the error object.
     */
    @Override
    public void onApiError(String ApiName, String returnCode, JSONObject para) {
        AppLog.log(TAG, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        switch (ApiName) {
            case "getSSOToken":
                Toast.makeText(this, "開啟失敗", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this, "錯誤：" + para, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onApiDone() {

    }

    /**
     * Dispatches replies by ApiName. The loading dialog stays up only after the count reply,
     * because page 1 is requested right away and fetchSchlogList then skips showing the dialog
     * again.
     */
    @Override
    public void onApiSuccess(String ApiName, String returnCode, JSONObject para, JSONArray response) {
        AppLog.log(TAG, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + response + " extra = " + para);

        if (loadingDialog.isShowing()) {
            if (!"getSchlogListTotalNum".equals(ApiName)) {
                loadingDialog.dismiss();
            }
        }
        switch (ApiName) {
            case "getSSOToken":
                JSONObject extra = para;

                // The url is read from the extra object para, not from response. A missing or
                // blank url ends here with a failure message.
                if (!extra.has("url") || extra.optString("url", "").isBlank()) {
                    Toast.makeText(this, "開啟失敗", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(extra.optString("url")));
                // Launched through resultLauncher so that coming back triggers the refresh in its
                // callback.
                resultLauncher.launch(intent);
                break;
            case "getSchlogList":
            case "getSchlogListTotalNum":
                // Both list replies share one handler, which tells them apart by returnCode.
                handleListResponse(response, returnCode);
                break;
            default:
                break;
        }
    }
}
