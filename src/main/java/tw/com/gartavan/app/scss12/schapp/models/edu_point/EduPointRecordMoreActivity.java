/*
 * Shows the user's education-point history on three tabs and opens dialogs for single entries.
 * onCreate sets the layout, then initData builds the adapters, top bar, tab strip and drawer and
 * asks the server for this month's records. Each tab reloads one shared list through
 * loadBonusRecords, and onApiSuccess routes each reply by its request name either to that list or
 * to a month detail dialog. The tabType field, set when a tab is picked, decides which of three
 * row styles RecordAdapter binds, and selectedBonus carries the tapped month into the month
 * dialog. A progress dialog is opened before each request and closed when a reply or error comes
 * back.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import tw.com.ischool.ntpc.R;

import app.drawer.DrawerMenuAdapter;
import common.SchoolTitleProvider;

import util.DateUtil;

import app.core.AppLog;
import app.core.RefreshListener;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;
import app.util.ViewUtils;

public class EduPointRecordMoreActivity extends BaseActivity implements ApiCallback2, RefreshListener {

    /**
     * Close button inside the drawer. onPause clicks it in code, so bindViews must have found it
     * before the activity can pause.
     */
    private ImageView navCloseBtn;
    private RecordAdapter recordAdapter;
    /**
     * Month row last tapped on the history tab. The click handler sets it just before
     * requestAssignMonth so that showMonthBonusDialog can read its year_month when the reply
     * arrives; it is null until the first tap.
     */
    private JSONObject selectedBonus;
    /**
     * Simple class name used as the log tag: everything after the last dot, e.g.
     * "a.b.EduPointRecordMoreActivity" gives "EduPointRecordMoreActivity". With no dot,
     * lastIndexOf returns -1, so the whole name is kept.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private FunctionTag tabTag;
    private DrawerMenuAdapter navAdapter;
    private MonthBonusAdapter bonusAdapter;
    private RecyclerView recordRecyclerView, navRecyclerView;
    private DrawerLayout drawerLayout;
    /**
     * Replaced by a new dialog before each request. The reply and error handlers dismiss whichever
     * dialog this field holds at that moment.
     */
    private ProgressDialog progressDialog;
    private GlobalConfig session;
    private UserProfile userInfo;
    private NavigationView navigationView;
    /**
     * Drawer index read from the launching intent's "index" extra on every resume; it is 0 when
     * the extra is absent.
     */
    private int tabIndex = 0;
    /**
     * JSONObject rows shown by RecordAdapter. onRecordsLoaded swaps in a new list instead of
     * clearing this one, which works because the adapter reads this field on every call.
     */
    private ArrayList recordList = new ArrayList();
    /**
     * JSONObject rows for the month detail dialog, read by MonthBonusAdapter in the same way
     * recordList is read by RecordAdapter.
     */
    private ArrayList bonusList = new ArrayList();
    /**
     * One of "record", "bonus" or "product". RecordAdapter picks its row branch from it at bind
     * time. It starts as "record" to match the this_month load that initData sends.
     */
    private String tabType = "record";

    /**
     * Builds and shows the detail dialog for one exchange row. It fills name, date, product, count
     * and points, shows the mobile number only when present, and shows either a serial number with
     * a copy button or a pickup place.
     */
    private void showRecordDetailDialog(JSONObject recordObj) {
        //防連點
        if (GlobalConfig.getInstance().isRapidClick()) {
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_point_self_trade_record, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        AlleTextView nameText = dialogView.findViewById(R.id.nameText);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        TextView dateText = dialogView.findViewById(R.id.dateText);
        TextView productText = dialogView.findViewById(R.id.productText);
        TextView countText = dialogView.findViewById(R.id.countText);
        TextView pointText = dialogView.findViewById(R.id.pointText);
        TextView placeTitleText = dialogView.findViewById(R.id.placeTitleText);
        TextView placeText = dialogView.findViewById(R.id.placeText);
        TextView memberMobileTitleText = dialogView.findViewById(R.id.memberMobileTitleText);
        TextView memberMobileText = dialogView.findViewById(R.id.memberMobileText);
        TextView SNTitleText = dialogView.findViewById(R.id.SNTitleText);
        final TextView SNText = dialogView.findViewById(R.id.SNText);
        RelativeLayout SNLayout = dialogView.findViewById(R.id.SNLayout);
        CardView copyBtn = dialogView.findViewById(R.id.copyBtn);
        TextView goBtn = dialogView.findViewById(R.id.goBtn);
        // Orange gradient with rounded corners for the dialog's bottom button.
        ViewStyler.from(this)
                .gradient(new String[]{"#ff7600", "#ffae14"}, GradientDrawable.Orientation.LEFT_RIGHT)
                .cornerRadius(20)
                .cornerRadii(4, 4, 8, 8)
                .into(goBtn);

        // con_time goes through DateUtil with format code "8", and the result is shown as
        // returned.
        String date = DateUtil.format(recordObj.optString("con_time"), true, "8");
        int point = recordObj.optInt("points");
        String bonus_key = recordObj.optString("bonus_key");
        String product_amount = recordObj.optString("product_amount");
        // bonus_key is read as text and parsed here. If parsing fails, the empty object stays in
        // place, so every later optString on it gives "" and those fields show blank instead of
        // throwing.
        JSONObject bonus_key_object = new JSONObject();
        try {
            bonus_key_object = new JSONObject(bonus_key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The name comes from the profile loaded in initData, not from the record.
        nameText.setText(userInfo.getName());
        dateText.setText(date);
        productText.setText(bonus_key_object.optString("product_name"));
        // The amount is shown with the counter suffix appended, e.g. "3" becomes "3個".
        countText.setText(product_amount + "個");
        pointText.setText(String.valueOf(point));

        String m = bonus_key_object.optString("mobile");
        // Blank means empty or whitespace only. In that case both the mobile label and its value
        // are hidden, so the dialog has no empty row.
        if (!StringUtil.isBlank(m)) {
            memberMobileTitleText.setVisibility(View.VISIBLE);
            memberMobileText.setVisibility(View.VISIBLE);
            memberMobileText.setText(m);
        } else {
            memberMobileTitleText.setVisibility(View.GONE);
            memberMobileText.setVisibility(View.GONE);
        }

        // product_key on the row decides the layout. An empty value, which is also what optString
        // returns when the key is missing, shows the pickup place; any other value shows the
        // serial number with its copy button.
        String productKey = recordObj.optString("product_key");
        if (productKey.equals("")) {
            SNTitleText.setVisibility(View.GONE);
            SNLayout.setVisibility(View.GONE);

            placeTitleText.setVisibility(View.VISIBLE);
            placeText.setVisibility(View.VISIBLE);
            placeText.setText(bonus_key_object.optString("product_place"));

        } else {
            SNTitleText.setVisibility(View.VISIBLE);
            SNLayout.setVisibility(View.VISIBLE);

            placeTitleText.setVisibility(View.GONE);
            placeText.setVisibility(View.GONE);

            SNText.setText(productKey);

            // The copy listener is attached only in the serial branch. It copies SNText's current
            // text to the clipboard under the label "alle" and shows a "copied successfully"
            // toast.
            copyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("alle", SNText.getText().toString());
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(EduPointRecordMoreActivity.this, "複製成功", Toast.LENGTH_LONG).show();
                }
            });
        }

        AlertDialog dialog = builder.create();
        // A transparent background lets the layout's own shape and corners show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Sets the view again, this time with 24dp of spacing on the left and right and none on
        // the top and bottom.
        dialog.setView(dialogView, (int) ViewUtils.dpToPx(24, EduPointRecordMoreActivity.this), 0,
                (int) ViewUtils.dpToPx(24, EduPointRecordMoreActivity.this), 0);
        // The bottom button and the close icon both just dismiss the dialog.
        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Called once from onCreate after the layout is set. The order matters: session must exist
     * before bindViews reads the screen width and loadBonusRecords reads the URL and token, and
     * the adapters must exist before bindViews attaches them.
     */
    private void initData() {
        session = GlobalConfig.getInstance();
        AccountManager accountManager = AccountManager.getInstance(this);
        userInfo = accountManager.getUserProfile();

        recordAdapter = new RecordAdapter(this);
        navAdapter = new DrawerMenuAdapter(this);
        bonusAdapter = new MonthBonusAdapter(this);

        // Shown before the first load and dismissed by onRecordsLoaded or onApiError.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        setupTopBar();
        setupTabs();
        bindViews();
        // Runs after bindViews because it uses navCloseBtn, which bindViews looks up.
        setupDrawerClose();

        // "this_month" matches tab 0 and the initial tabType of "record".
        loadBonusRecords("this_month");
    }

    private void onBackClicked(View view) {
        finishActivity();
    }

    private void onMenuClicked(View view) {
        openDrawer();
    }

    /**
     * Called on every resume, so a new intent index is reflected in the drawer's highlighted item.
     * navAdapter must already exist, which initData ensures during onCreate.
     */
    private void loadIndexFromIntent() {
        Intent intent = getIntent();
        tabIndex = intent.getIntExtra("index", 0);
        navAdapter.setSelectedIndex(tabIndex);
    }

    /**
     * Handles the "select_bonus" reply for every tab. It copies each element of para, in order,
     * into a fresh list and redraws, so an empty array clears the list. A non-object element makes
     * getJSONObject throw, after the progress dialog is already dismissed.
     */
    private void onRecordsLoaded(JSONArray para, JSONObject extra) throws JSONException {
        progressDialog.dismiss();
        recordList = new ArrayList();
        for (int i = 0; i < para.length(); i++) {
            JSONObject rec = para.getJSONObject(i);
            recordList.add(rec);
        }
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up the drawer and both lists, sizes the drawer, and attaches navAdapter and
     * recordAdapter with vertical linear layouts.
     */
    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigationView);
        // Width is two fifths of the screen width. Multiplying before dividing keeps integer
        // division from dropping to 0, e.g. 1000 * 2 / 5 = 400, whereas 1000 * (2 / 5) = 0.
        navigationView.getLayoutParams().width = session.getScreenWidth() * 2 / 5;

        navCloseBtn = findViewById(R.id.nav_closeBtn);
        navRecyclerView = findViewById(R.id.nav_RecyclerView);
        navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        navRecyclerView.setAdapter(navAdapter);

        recordRecyclerView = findViewById(R.id.recyclerView);
        recordRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        recordRecyclerView.setAdapter(recordAdapter);

    }

    /**
     * Closes the end-side drawer only if it is open, so the click is harmless when it is already
     * closed; onPause relies on this.
     */
    private void setupDrawerClose() {
        navCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                }
            }
        });
    }

    /**
     * Builds the top bar with a white back arrow on the left and a white menu icon on the right
     * that opens the drawer, then places it in the top container.
     */
    private void setupTopBar() {
        NavigationBar navi = NavigationBar.createDefault();

        // 設置標準返回箭頭並指定顏色
        @SuppressWarnings("Convert2MethodRef")
        ImageView backArrow = NavigationBar.createImageView(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                (v) -> onBackClicked(v)
        );

        @SuppressWarnings("Convert2MethodRef")
        ImageView menuButton = NavigationBar.createImageView(
                this,
                R.drawable.icon_3bar,
                getResources().getDimension(R.dimen.pic_size),
                getResources().getDimension(R.dimen.pic_size),
                Color.WHITE,
                (v) -> onMenuClicked(v)
        );

        navi.addLeftView(backArrow);
        navi.addRightViewWithMargin(menuButton, getResources().getDimension(R.dimen.margin_plus_half));

        // The title is "My" (我的) followed by the school title from SchoolTitleProvider.
        navi.setTitleText("我的" + SchoolTitleProvider.getTitle());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ts = fm.beginTransaction();
        // Adds the bar if the container is empty and replaces the existing fragment otherwise, so
        // rebuilding the bar never stacks two of them.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ts.add(R.id.modeltopLayout, navi);
            ts.commit();
        } else {
            ts.replace(R.id.modeltopLayout, navi);
            ts.commit();
        }
    }

    /**
     * Places the tab strip built from buildTabData in its container, adding or replacing in the
     * same way as setupTopBar.
     */
    private void setupTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ts = fm.beginTransaction();
        Fragment current = fm.findFragmentById(R.id.switchTabLayout);
        tabTag = FunctionTag.newInstance(buildTabData(), 0, 5);

        if (current == null) {
            ts.add(R.id.switchTabLayout, tabTag);
            ts.commit();
        } else {
            ts.replace(R.id.switchTabLayout, tabTag);
            ts.commit();
        }
    }

    /**
     * Builds one {"tagName": name} object per tab, in this order: this month's record, points
     * history, exchange record. Positions 0, 1 and 2 must stay in step with the switch in
     * onTabSelected.
     */
    private JSONArray buildTabData() {
        JSONArray tagArray = new JSONArray();
        String[] tabNames = new String[]{"當月紀錄", "積點歷程", "兌換紀錄"};

        for (String tabName : tabNames) {
            JSONObject tag = new JSONObject();
            try {
                tag.put("tagName", tabName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tagArray.put(tag);
        }
        return tagArray;
    }

    /**
     * Used by both the back arrow and the hardware back key.
     */
    public void finishActivity() {
        finish();
    }

    /**
     * Opens the drawer from the end side, the same side setupDrawerClose closes.
     */
    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.END);
    }

    /**
     * Maps a tab index to the server method and row style: 0 is this_month/"record", 1 is
     * month_list/"bonus", 2 is exchange/"product". A new progress dialog is shown first and is
     * dismissed when the reply arrives.
     */
    @Override
    public void onTabSelected(int index) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        switch (index) {
            case 0:
                loadBonusRecords("this_month");
                tabType = "record";
                break;
            case 1:
                loadBonusRecords("month_list");
                tabType = "bonus";
                break;
            case 2:
                loadBonusRecords("exchange");
                tabType = "product";
                break;
        }
    }

    /**
     * Logs the failure, closes the progress dialog and shows the server message in an alert. Any
     * exception while doing this is only printed.
     */
    @Override
    public void onApiError(String s, String s1, JSONObject jsonObject) {
        AppLog.log(className, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonObject);
        String errMsg;

        try {
            progressDialog.dismiss();
            if (jsonObject.has("message")) {
                errMsg = jsonObject.getString("message");
            } else {
                errMsg = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon, e.g. "E01:Token expired" becomes "Token
            // expired". With no colon, indexOf returns -1, the start index is 0, and the whole
            // message stays.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the request name passed to ApiRequest2. Every tab load uses "select_bonus",
     * and month details use "assign_month"; any other name is ignored.
     */
    @Override
    public void onApiSuccess(String s, String s1, JSONObject jsonObject, JSONArray jsonArray) throws JSONException {
        AppLog.log(className, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonArray + " extra = " + jsonObject);

        switch (s) {
            case "select_bonus":
                onRecordsLoaded(jsonArray, jsonObject);
                break;
            case "assign_month":
                progressDialog.dismiss();
                showMonthBonusDialog(jsonArray);
                break;
        }
    }

    /**
     * Fills and shows the month detail dialog from the "assign_month" reply. The one bonusAdapter
     * instance is reused for every opening of this dialog.
     */
    private void showMonthBonusDialog(JSONArray para) throws JSONException {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_point_self_month_bonus, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        TextView monthText = dialogView.findViewById(R.id.monthText);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(bonusAdapter);

        // Relies on selectedBonus having been set by the history row's click before the request
        // was sent.
        String month = selectedBonus.optString("year_month");
        month = DateUtil.format(month, true, "21");
        monthText.setText(month);

        // A fresh list is installed before notifyDataSetChanged so that the shared adapter drops
        // rows from any earlier month.
        bonusList = new ArrayList();
        for (int i = 0; i < para.length(); i++) {
            JSONObject rec = para.getJSONObject(i);
            bonusList.add(rec);
        }
        bonusAdapter.notifyDataSetChanged();

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setView(dialogView, (int) ViewUtils.dpToPx(24, EduPointRecordMoreActivity.this), 0,
                (int) ViewUtils.dpToPx(24, EduPointRecordMoreActivity.this), 0);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts {"method": m} to the bonus select endpoint with the session token. All three tabs use
     * the request name "select_bonus", so each reply goes to onRecordsLoaded whatever the tab.
     * Exceptions while building the request are only printed.
     */
    protected void loadBonusRecords(String m) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", m);
            ApiRequest2 request = new ApiRequest2(this);
            request.request("select_bonus",
                    session.getTargetUrlBase(),
                    "web-edu-point/service/oauth_data/bonus/select",
                    postData,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same endpoint as loadBonusRecords, but with method "assign_month" and the row's year_month.
     * The request name "assign_month" routes the reply to showMonthBonusDialog.
     */
    protected void requestAssignMonth(JSONObject recordObj) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "assign_month");
            postData.put("year_month", recordObj.optString("year_month"));
            ApiRequest2 request = new ApiRequest2(this);
            request.request("assign_month",
                    session.getTargetUrlBase(),
                    "web-edu-point/service/oauth_data/bonus/select",
                    postData,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the activity with GlobalConfig and sets the layout before initData, because
     * initData's view lookups need the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalConfig config = GlobalConfig.getInstance();
        config.addActivity(this);
        setContentView(R.layout.models_edu_point_record_more);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 按下返回鍵的處理代碼
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clicking the drawer's close button in code makes sure the drawer is closed when the screen
     * is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        navCloseBtn.performClick();
    }

    /**
     * Runs after onCreate on first start and on every return, refreshing the drawer selection from
     * the intent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadIndexFromIntent();
    }

    /**
     * Binds recordList rows using one item layout that holds three sub-layouts. Each bind hides
     * all three and shows only the one matching tabType.
     */
    class RecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_record_item, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecordViewHolder viewHolder = (RecordViewHolder) holder;
            // The list holds JSONObject rows only, as put there by onRecordsLoaded.
            JSONObject recordObj = (JSONObject) recordList.get(position);

            // Every sub-layout is hidden first because holders are recycled: a holder last used
            // for a product row could otherwise still show that layout.
            viewHolder.recordLayout.setVisibility(View.GONE);
            viewHolder.bonusLayout.setVisibility(View.GONE);
            viewHolder.productLayout.setVisibility(View.GONE);

            // The green style is reset on every bind, so a recycled holder loses the gray style an
            // earlier product row may have given it.
            ViewStyler.from(EduPointRecordMoreActivity.this)
                    .gradient(new String[]{"#0d9a43", "#64cc88"}, GradientDrawable.Orientation.LEFT_RIGHT)
                    .cornerRadius(20)
                    .cornerRadii(4, 4, 8, 8)
                    .into(viewHolder.productMoreBtn);

            switch (tabType) {
                case "record":
                    String recordName = recordObj.optString("event_name");
                    String recordDate = DateUtil.format(recordObj.optString("bonus_date"), true, "7");
                    String bonusMode = recordObj.optString("bonus_mode");
                    int recordPoints = recordObj.optInt("points");
                    String event_color = recordObj.optString("event_color");
                    // A missing or empty event_color falls back to "ff0000", which gives
                    // "#ff0000".
                    if (event_color.equals("")) {
                        event_color = "ff0000";
                    }

                    viewHolder.recordLayout.setVisibility(View.VISIBLE);
                    viewHolder.recordEventText.setText(recordName);
                    viewHolder.recordDateText.setText(recordDate);

                    // bonus_mode "0" marks a deduction: 5 points shows as red "-5". Any other mode
                    // shows green "5" with no sign.
                    if (bonusMode.equals("0")) {
                        viewHolder.recordPointText.setTextColor(Color.parseColor("#ff0000"));
                        viewHolder.recordPointText.setText(String.format("-%d", recordPoints));
                    } else {
                        viewHolder.recordPointText.setTextColor(Color.parseColor("#41a582"));
                        viewHolder.recordPointText.setText(String.format("%d", recordPoints));
                    }

                    // The color string is prefixed with "#", e.g. "3366cc" becomes "#3366cc"
                    // before parsing.
                    viewHolder.colorText.setTextColor(Color.parseColor("#" + event_color));
                    break;
                case "bonus":
                    // Each history row is one month, showing its total_add points.
                    String bonusStr = DateUtil.format(recordObj.optString("year_month"), true, "21");
                    int bonusPoints = recordObj.optInt("total_add");

                    viewHolder.bonusLayout.setVisibility(View.VISIBLE);
                    viewHolder.bonusDateText.setText(bonusStr);
                    viewHolder.bonusPointText.setText(String.format("%d", bonusPoints));

                    // Stores the tapped row before sending the request, because
                    // showMonthBonusDialog reads year_month from selectedBonus.
                    viewHolder.bonusMoreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectedBonus = recordObj;
                            requestAssignMonth(recordObj);
                        }
                    });
                    break;
                case "product":
                    String productStr = DateUtil.format(recordObj.optString("bonus_date"), true, "7");
                    String productTxt = recordObj.optString("event_name");
                    int productPoints = recordObj.optInt("points");

                    viewHolder.productLayout.setVisibility(View.VISIBLE);
                    viewHolder.productDateText.setText(productStr);
                    viewHolder.productTextView.setText(productTxt);
                    viewHolder.productPointText.setTextColor(Color.parseColor("#ff0000"));
                    // Exchange rows always appear as deductions, e.g. 20 points shows as red
                    // "-20".
                    viewHolder.productPointText.setText(String.format("-%d", productPoints));

                    // optJSONObject returns null when bonus_key is missing or stored as text. The
                    // button then keeps the green style applied at the top of this method.
                    JSONObject bonus_key = recordObj.optJSONObject("bonus_key");

                    if (bonus_key != null) {
                        // A non-blank product_key inside bonus_key gives a green button, otherwise
                        // gray. The detail dialog reads product_key from the row itself, not from
                        // bonus_key.
                        if (!StringUtil.isBlank(bonus_key.optString("product_key"))) {

                            ViewStyler.from(EduPointRecordMoreActivity.this)
                                    .gradient(new String[]{"#0d9a43", "#64cc88"}, GradientDrawable.Orientation.LEFT_RIGHT)
                                    .cornerRadius(20)
                                    .cornerRadii(4, 4, 8, 8)
                                    .into(viewHolder.productMoreBtn);
                        } else {
                            ViewStyler.from(EduPointRecordMoreActivity.this)
                                    .gradient(new String[]{"#898989", "#b2b2b2"}, GradientDrawable.Orientation.LEFT_RIGHT)
                                    .cornerRadius(20)
                                    .cornerRadii(4, 4, 8, 8)
                                    .into(viewHolder.productMoreBtn);
                        }
                    }

                    // The tap opens the detail dialog whatever color the button has.
                    viewHolder.productMoreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showRecordDetailDialog(recordObj);
                        }
                    });
                    break;
            }
        }

        /**
         * Reads the current recordList field, so a swapped-in list is counted after
         * notifyDataSetChanged.
         */
        @Override
        public int getItemCount() {
            return recordList.size();
        }

        /**
         * Looks up every sub-view of the row layout once per holder, so binding does no repeated
         * searches.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {

            LinearLayout recordLayout;
            LinearLayout bonusLayout;
            LinearLayout productLayout;
            TextView recordEventText;
            TextView recordDateText;
            TextView recordPointText;
            TextView bonusDateText;
            TextView bonusTextView;
            TextView bonusPointText;
            TextView productDateText;
            TextView productTextView;
            TextView productPointText;
            TextView productMoreBtn;
            TextView bonusMoreBtn;
            TextView colorText;
            LinearLayout itemLayout;


            RecordViewHolder(@NonNull View itemView) {
                super(itemView);

                itemLayout = itemView.findViewById(R.id.layout);
                recordLayout = itemView.findViewById(R.id.recordLayout);
                bonusLayout = itemView.findViewById(R.id.bonusLayout);
                productLayout = itemView.findViewById(R.id.productLayout);
                recordEventText = itemView.findViewById(R.id.recordEventText);
                recordDateText = itemView.findViewById(R.id.recordDateText);
                recordPointText = itemView.findViewById(R.id.recordPointText);
                bonusDateText = itemView.findViewById(R.id.bonusDateText);
                bonusTextView = itemView.findViewById(R.id.bonusTextView);
                bonusPointText = itemView.findViewById(R.id.bonusPointText);
                productDateText = itemView.findViewById(R.id.productDateText);
                productTextView = itemView.findViewById(R.id.productTextView);
                productPointText = itemView.findViewById(R.id.productPointText);
                productMoreBtn = itemView.findViewById(R.id.productMoreBtn);
                bonusMoreBtn = itemView.findViewById(R.id.bonusMoreBtn);
                colorText = itemView.findViewById(R.id.colorText);
            }
        }
    }

    /**
     * Binds bonusList rows for the month dialog, using the same item layout as RecordAdapter but
     * always in the single-event "record" style.
     */
    class MonthBonusAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public MonthBonusAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_record_item, parent, false);
            return new MonthBonusViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MonthBonusViewHolder viewHolder = (MonthBonusViewHolder) holder;
            JSONObject recordObj = (JSONObject) bonusList.get(position);

            // Only the bonus and product layouts are hidden, because this adapter always shows the
            // record layout below.
            viewHolder.bonusLayout.setVisibility(View.GONE);
            viewHolder.productLayout.setVisibility(View.GONE);

            String recordName = recordObj.optString("event_name");
            String recordDate = DateUtil.format(recordObj.optString("bonus_date"), true, "7");
            String bonusMode = recordObj.optString("bonus_mode");
            int recordPoints = recordObj.optInt("points");
            String event_color = recordObj.optString("event_color");
            if (event_color.equals("")) {
                event_color = "ff0000";
            }

            ViewStyler.from(EduPointRecordMoreActivity.this)
                    .gradient(new String[]{"#0d9a43", "#64cc88"}, GradientDrawable.Orientation.LEFT_RIGHT)
                    .cornerRadius(20)
                    .cornerRadii(4, 4, 8, 8)
                    .into(viewHolder.productMoreBtn);

            viewHolder.recordLayout.setVisibility(View.VISIBLE);
            viewHolder.recordEventText.setText(recordName);
            viewHolder.recordDateText.setText(recordDate);

            // Same sign rule as the record tab, except that gains get a plus sign: 5 points shows
            // as green "+5", and mode "0" shows as red "-5".
            if (bonusMode.equals("0")) {
                viewHolder.recordPointText.setTextColor(Color.parseColor("#ff0000"));
                viewHolder.recordPointText.setText(String.format("-%d", recordPoints));
            } else {
                viewHolder.recordPointText.setTextColor(Color.parseColor("#41a582"));
                viewHolder.recordPointText.setText(String.format("+%d", recordPoints));
            }
            viewHolder.colorText.setTextColor(Color.parseColor("#" + event_color));
        }

        @Override
        public int getItemCount() {
            return bonusList.size();
        }

        /**
         * Same lookups as RecordViewHolder, done once per holder.
         */
        class MonthBonusViewHolder extends RecyclerView.ViewHolder {

            LinearLayout recordLayout;
            LinearLayout bonusLayout;
            LinearLayout productLayout;
            TextView recordEventText;
            TextView recordDateText;
            TextView recordPointText;
            TextView bonusDateText;
            TextView bonusTextView;
            TextView bonusPointText;
            TextView productDateText;
            TextView productTextView;
            TextView productPointText;
            TextView productMoreBtn;
            TextView bonusMoreBtn;
            TextView colorText;
            LinearLayout itemLayout;


            MonthBonusViewHolder(@NonNull View itemView) {
                super(itemView);

                itemLayout = itemView.findViewById(R.id.layout);
                recordLayout = itemView.findViewById(R.id.recordLayout);
                bonusLayout = itemView.findViewById(R.id.bonusLayout);
                productLayout = itemView.findViewById(R.id.productLayout);
                recordEventText = itemView.findViewById(R.id.recordEventText);
                recordDateText = itemView.findViewById(R.id.recordDateText);
                recordPointText = itemView.findViewById(R.id.recordPointText);
                bonusDateText = itemView.findViewById(R.id.bonusDateText);
                bonusTextView = itemView.findViewById(R.id.bonusTextView);
                bonusPointText = itemView.findViewById(R.id.bonusPointText);
                productDateText = itemView.findViewById(R.id.productDateText);
                productTextView = itemView.findViewById(R.id.productTextView);
                productPointText = itemView.findViewById(R.id.productPointText);
                productMoreBtn = itemView.findViewById(R.id.productMoreBtn);
                bonusMoreBtn = itemView.findViewById(R.id.bonusMoreBtn);
                colorText = itemView.findViewById(R.id.colorText);
            }
        }
    }

}
