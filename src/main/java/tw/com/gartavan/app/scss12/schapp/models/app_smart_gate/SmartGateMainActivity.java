/*
 * Lists visit applications fetched from a smart-gate web service, with one tab for every user and
 * a second tab only when the user's role is "sch". onCreate builds the views, the adapter and the
 * navigation bar, then requests the settings. onResume rebuilds the tabs and calls onTabSelected,
 * which sets currentType and requests the matching list. Every request goes through ApiRequest2
 * with this activity as its callback, shows the shared progress dialog, and is answered in
 * onApiSuccess or onApiError, which switch on the request name. bindItem turns each JSON row into
 * text, colors and buttons from its status and start time, and the row buttons send cancel, verify
 * or card requests.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import account.AccountManager;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import callback.ApiCallback2;

import base.BaseActivity;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;

import request.ApiRequest2;

import qrcode.QrCodeGenerator;

import util.DateUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

import model.UserProfile;

public class SmartGateMainActivity extends BaseActivity implements TabSelectListener, ApiCallback2 {
    /**
     * Simple class name used as the log tag. For a.b.SmartGateMainActivity, lastIndexOf(".") + 1
     * points just past the last dot, giving "SmartGateMainActivity"; with no dot the index is 0
     * and the whole name is kept.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private ProgressDialog loadingDialog;
    private GlobalConfig session;

    private RecyclerView visitRecyclerView;
    private AlbumAdapter visitAdapter;
    private UserProfile userInfo;
    /**
     * Set in onTabSelected and read both by loadVisitList when sending and by bindItem when
     * choosing fields and buttons, so it must be set before any row is bound.
     */
    private VisitListType currentType;
    /**
     * Compared with "sch" in buildTabItems to decide whether the second tab exists.
     */
    private String userRole = "";

    private NavigationBar navigationBar;
    private FrameLayout tabContainer;
    private TabFragment tabFragment;
    /**
     * Raw list of JSONObject tab descriptors, rebuilt by buildTabItems; onTabSelected indexes into
     * it, so it must be built before any tab is selected.
     */
    private ArrayList tabItems;
    /**
     * Index of the last selected tab, kept so that onResume and the reload after a successful
     * cancel or verify reopen the same tab.
     */
    private int selectedTab = 0;

    private LinearLayout addButton;

    /**
     * Pixel sizes read once in initData; halfMargin sets button corners and tag padding in
     * bindItem.
     */
    private float halfMargin;
    private float margin;
    private float marginPlusHalf;
    private float doubleMargin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationBar = NavigationBar.createDefault();
        navigationBar.applyStatusBar(this);

        // The layout must be set before initData, whose initViews looks up views by id.
        setContentView(R.layout.activity_smart_gate_main);

        initData();

        // The settings response fills the person type list in SmartGateUtils; the visit list
        // itself is requested from onResume.
        loadSettings();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Tabs are rebuilt first because buildTabItems fills tabItems, which onTabSelected reads.
        // Running here means the list is fetched again whenever the activity returns to the
        // foreground, for example after the add or detail screen finishes.
        showTabFragment(selectedTab);
        onTabSelected(selectedTab);
    }

    private void initData() {
        session = GlobalConfig.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        // The role decides the tab set later, in buildTabItems.
        userRole = userInfo.getRole();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));

        halfMargin = ViewStyler.of(this).dimen(R.dimen.margin_half);
        margin = ViewStyler.of(this).dimen(R.dimen.margin);
        marginPlusHalf = ViewStyler.of(this).dimen(R.dimen.margin_plus_half);
        doubleMargin = ViewStyler.of(this).dimen(R.dimen.margin_double);

        // Views are looked up before styling and listener setup, which both dereference addButton.
        initViews();

        styleAddButton();

        // Init click listeners.
        setAddListener();

        initNavBar();

        // Each row inflates item_smart_gate_visit_list and is filled by bindItem with the row's
        // JSONObject and position.
        visitAdapter = new AlbumAdapter(this, R.layout.item_smart_gate_visit_list,
                (itemViewHolder, json, position) -> bindItem(itemViewHolder, json, position));

        visitRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        visitRecyclerView.setAdapter(visitAdapter);
        // Adds space below the last row only: a view whose adapter position equals itemCount - 1
        // gets a bottom offset of pic_size_4, and every other row gets none.
        visitRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                final int itemCount = parent.getAdapter().getItemCount();
                if (parent.getChildAdapterPosition(view) == itemCount - 1) {
                    outRect.bottom = (int)getResources().getDimension(R.dimen.pic_size_4);
                }
            }
        });
    }

    private void initViews() {
        tabContainer = findViewById(R.id.switchTabLayout);
        visitRecyclerView = findViewById(R.id.visitRecyclerView);
        addButton = findViewById(R.id.addBtn);
    }

    private void styleAddButton() {
        ViewStyler.of(this)
                .style(1)
                .colors("#55C194", "#35A174")
                .applyTo(addButton);
    }

    private void setAddListener() {
        addButton.setOnClickListener(view -> SmartGateMainActivity.this.onAddClick(view));
    }

    private void initNavBar() {
        navigationBar = NavigationBar.createDefault();

        // Back chevron drawn in white; tapping it finishes the activity through closePage.
        ImageView leftImg = NavigationBar.createImageView(this,
                R.drawable.icon_chevron_left,
                null, null, Color.WHITE, view -> onBackClick(view));
        navigationBar.addLeftView(leftImg);
        navigationBar.setTitleText("校園出入訪客登記");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Adds the bar the first time and replaces it when a fragment is already in the container.
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    // Select bars.
    public void showTabFragment(int fromPosition) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Looked up before the new tab fragment is created, so the transaction can choose between
        // add and replace.
        Fragment fragment = fragmentManager.findFragmentById(R.id.switchTabLayout);

        buildTabItems();

        int colorCount = tabItems.size();
        String[] titles = new String[colorCount];
        for (int i = 0; i < tabItems.size(); i++) {
            // Each tab title passed to TabFragment is the whole descriptor serialized as JSON
            // text, with name and colors together, not just the name.
            titles[i] = ((JSONObject) tabItems.get(i)).toString();
        }

        // fromPosition becomes the preselected tab, and the tab count goes in as the third
        // argument.
        tabFragment = TabFragment.newInstance(titles, fromPosition, colorCount, 22);

        // A new TabFragment replaces any existing one on every call, so each reload resets the tab
        // strip.
        if (fragment == null) {
            fragmentTransaction.add(R.id.switchTabLayout, tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.switchTabLayout, tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private List buildTabItems() {
        // The container is made visible first and hidden again only in the single-tab branch, so
        // either role leaves it in the right state.
        tabContainer.setVisibility(View.VISIBLE);

        tabItems = new ArrayList();
        String[] names;
        // Only the "sch" role gets two tabs. Any other role, including an empty string, gets the
        // first tab alone and no visible tab strip.
        if ("sch".equals(userRole)) {
            names = new String[]{"我的拜訪", "我的訪客"};
        } else {
            names = new String[]{"我的拜訪"};
            tabContainer.setVisibility(View.GONE);
        }

        for (int i = 0 ; i < names.length; i++) {
            JSONObject item = new JSONObject();
            // JSONObject.put throws only for a null name or a non-finite number, and neither
            // occurs here, so this catch only satisfies the checked exception.
            try {
                item.put("name", names[i]);
                item.put("isDivideLine", false);
                item.put("select_background_color", "#FFFFFF");
                item.put("select_text_color", "#7B7CA6");
                item.put("select_underbar_color", "#6C71A6");
                item.put("unselect_background_color", "#E8EAEB");
                item.put("unselect_text_color", "#7E7D7F");
                item.put("unselect_underbar_color", "#E8EAEB");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tabItems.add(item);
        }
        return tabItems;
    }

    @Override
    public void onTabSelected(int index) {
        // index must lie inside tabItems; for a single-tab role only 0 is valid, and ArrayList.get
        // throws for anything larger.
        selectedTab = index;
        JSONObject json = (JSONObject) tabItems.get(index);
        String name = json.optString("name");
        // Dispatch goes by tab name, not index. A name that matches neither case leaves
        // currentType unchanged and sends no request.
        switch (name) {
            case "我的拜訪":
                currentType = VisitListType.MY_VISIT;
                loadVisitList();
                break;
            case "我的訪客":
                currentType = VisitListType.VISITOR;
                loadVisitList();
                break;
            default:
        }
    }

    private void bindItem(ItemViewHolder holder, JSONObject data, int position) {
        // Every view is looked up and restyled on each bind because holders are recycled across
        // rows.
        ConstraintLayout layout = (ConstraintLayout) holder.findView(R.id.layout);
        View statusLineView = (View) holder.findView(R.id.statusLineView);
        AlleTextView typeTagText = (AlleTextView) holder.findView(R.id.typeTagText);
        TextView schoolNameText = (AlleTextView) holder.findView(R.id.schoolNameText);
        TextView personNameText = (AlleTextView) holder.findView(R.id.personNameText);
        AlleTextView statusText = (AlleTextView) holder.findView(R.id.statusText);
        TextView dateTimeText = (AlleTextView) holder.findView(R.id.dateTimeText);
        AlleTextView visitTimeText = (AlleTextView) holder.findView(R.id.visitTimeText);

        LinearLayout btnLayout = (LinearLayout) holder.findView(R.id.btnLayout);
        LinearLayout cancelBtn = (LinearLayout) holder.findView(R.id.cancelBtn);
        TextView cancelText = (AlleTextView) holder.findView(R.id.cancelText);
        LinearLayout confirmBtn = (LinearLayout) holder.findView(R.id.confirmBtn);
        LinearLayout qrcodeBtn = (LinearLayout) holder.findView(R.id.qrcodeBtn);

        ViewStyler.of(this)
                .colors("#FFFFFF", "#E8E8E8")
                .padding(2f)
                .stroke(1f, "#ED6363")
                .pressedStroke(1f, "#ED6363")
                .cornerRadius(halfMargin)
                .applyTo(cancelBtn);

        ViewStyler.of(this)
                .colors("#55C194", "#35A174")
                .padding(2f)
                .cornerRadius(halfMargin)
                .applyTo(confirmBtn);

        ViewStyler.of(this)
                .colors("#007CA3", "#005C83")
                .padding(3f)
                .cornerRadius(halfMargin)
                .applyTo(qrcodeBtn);

        // optString yields an empty string and optInt yields 0 for a missing key, so absent fields
        // produce blank text and a stay time of 0 rather than an exception.
        JSONObject json = data;
        String status = json.optString("status");
        String targetSchName = json.optString("person_sch_name");
        String personType = json.optString("person_type");
        String schName = json.optString("sch_name");
        String deptName = json.optString("dept_name");
        String visitId = json.optString("visitor_id");
        String visitorName = json.optString("visitor_name");
        String startTime = json.optString("start_time");
        String endTime = json.optString("end_time");
        int stayTime = json.optInt("stay_time");
        String unit = json.optString("unit");
        String name = json.optString("name");
        String uuid = json.optString("uuid");

        // && binds tighter than ||, so the line is green when status is "1", or when status is "0"
        // and start_time sorts after DateUtil.now(14); every other row is gray. The comparison is
        // between strings, so it orders by time only when both strings use the same fixed-width
        // layout.
        if ("0".equals(status) && startTime.compareTo(DateUtil.now(14)) > 0
                || "1".equals(status)) {
            statusLineView.setBackgroundColor(Color.parseColor("#7CB342"));    // 綠色
        } else {
            statusLineView.setBackgroundColor(Color.parseColor("#A7A7A7"));    // 灰色
        }

        // The tag's border and text both take the color SmartGateUtils returns for the parsed
        // person type, while the raw person_type string is what is displayed.
        String tagColor = SmartGateUtils.getTypeColor(SmartGateUtils.getPersonType(personType));
        ViewStyler.of(this)
            .color("#FFFFFF")
            .padding(halfMargin)
            .stroke(1f, tagColor)
            .pressedStroke(1f, tagColor)
            .cornerRadii(2f, 2f, halfMargin, halfMargin)
            .applyTo(typeTagText);

        typeTagText.setTextColor(Color.parseColor(tagColor));
        typeTagText.setText(personType);

        // The MY_VISIT tab shows sch_name with dept_name and visitor_name; the other tab shows
        // person_sch_name with unit and name. If the first field is empty the text starts with a
        // space, for example "" and "Lee" give " Lee".
        if (currentType == VisitListType.MY_VISIT) {
            schoolNameText.setText(schName);
            personNameText.setText(String.format("%s %s", deptName, visitorName));
        } else {
            schoolNameText.setText(targetSchName);
            personNameText.setText(String.format("%s %s", unit, name));
        }

        // Set current status.
        if ("0".equals(status) && startTime.compareTo(DateUtil.now(14)) <= 0) {
            statusText.setTextColor(Color.parseColor(SmartGateUtils.getStatus("999")[1]));
            statusText.setText(SmartGateUtils.getStatus("999")[0]);
        } else {
            statusText.setTextColor(Color.parseColor(SmartGateUtils.getStatus(status)[1]));
            statusText.setText(SmartGateUtils.getStatus(status)[0]);
        }

        // Hidden before the switch so a recycled row that showed a stay time does not keep it;
        // only PAR and VISITOR rows make it visible again.
        visitTimeText.setVisibility(View.GONE);

        switch (SmartGateUtils.getPersonType(personType)) {
            case PAR:
            case VISITOR:
                visitTimeText.setVisibility(View.VISIBLE);
                dateTimeText.setText(DateUtil.format(startTime, "YYY-MM-dd HH:mm"));
                // Stays over 30 minutes are shown in hours with one decimal, so 90 gives 1.5. A
                // stay of 30 or less stays in minutes, so 30 shows as 30 and a missing stay_time
                // shows as 0.
                if (stayTime > 30) {
                    visitTimeText.setText(String.format("%.1f小時", stayTime / 60.0));
                } else {
                    visitTimeText.setText(String.format("%s分鐘", stayTime));
                }
                break;
            // WORK rows show a date-only range and DAYCARE rows a date-and-time range; other types
            // set no date text here.
            case WORK:
                dateTimeText.setText(DateUtil.format(startTime, "YYY-MM-dd") + " ~ " + DateUtil.format(endTime, "YYY-MM-dd"));
                break;
            case DAYCARE:
                dateTimeText.setText(DateUtil.format(startTime, "YYY-MM-dd HH:mm") + " ~ " + DateUtil.format(endTime, "YYY-MM-dd HH:mm"));
                break;
            default:
                break;
        }

        // All three buttons start hidden for the same recycling reason, and then only the matching
        // branch below reveals its own buttons.
        cancelBtn.setVisibility(View.GONE);
        confirmBtn.setVisibility(View.GONE);
        qrcodeBtn.setVisibility(View.GONE);

        // set button state.
        if (currentType == VisitListType.MY_VISIT) {
            // In the MY_VISIT tab, a future status "0" row can be withdrawn and a status "1" row
            // can fetch its card QR code; each listener captures this row's uuid.
            if ("0".equals(status) && startTime.compareTo(DateUtil.now(14)) > 0) {
                cancelBtn.setVisibility(View.VISIBLE);
                cancelText.setText("撤銷");
                cancelBtn.setOnClickListener(view -> onCancelClick(uuid, view));
            }else if ("1".equals(status)) {
                qrcodeBtn.setVisibility(View.VISIBLE);
                qrcodeBtn.setOnClickListener(view -> onQrCodeClick(uuid, view));
            }
        } else {
            // In the other tab, only a future status "0" row gets buttons. The red-bordered one
            // sends status "2" and the green one sends status "1" through setVisitStatus.
            if ("0".equals(status) && startTime.compareTo(DateUtil.now(14)) > 0) {
                confirmBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
                cancelText.setText("退回");
                cancelBtn.setOnClickListener(view -> onRejectClick(uuid, view));
                confirmBtn.setOnClickListener(view -> onConfirmClick(uuid, view));
            }
        }

        // Tapping anywhere on the row opens the detail screen with this row's JSON.
        layout.setOnClickListener(view -> onItemClick(data, view));
    }

    // Cancel a visit.
    private void cancelVisit(String uuid) {
        showLoading("資料讀取中...");
        try {
            // Sent as "delVisit" with method setResign to set_apply; onApiSuccess reads the first
            // result's value to report the outcome.
            JSONObject data = new JSONObject();
            data.put("method", "setResign");
            data.put("uuid", uuid);

            new ApiRequest2(this).send(
                    "delVisit",
                    session.getTargetUrlBase(),
                    "web-smartgate/res/apply/set_apply",
                    data,
                    session.getToken(),
                    1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Get qr code.
    private void loadCardNumber(String uuid) {
        showLoading("資料讀取中...");
        try {
            JSONObject data = new JSONObject();
            // The card number for this application comes back in card_number and is turned into a
            // QR image in onApiSuccess.
            data.put("apply_uuid", uuid);

            new ApiRequest2(this).send(
                    "getCardNumber",
                    session.getTargetUrlBase(),
                    "web-smartgate/res/card/get_card",
                    data,
                    session.getToken(),
                    1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Get system settings.
    private void loadSettings() {
        showLoading("資料讀取中...");
        try {
            // The settings request sends an empty body.
            JSONObject data = new JSONObject();

            new ApiRequest2(this).send(
                    "getSetting",
                    session.getTargetUrlBase(),
                    "web-smartgate/res/setting/get_setting",
                    data,
                    session.getToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Load visit list.
    private void loadVisitList() {
        showLoading("資料讀取中...");

        try {
            JSONObject data = new JSONObject();
            // Both tabs call get_list with the same method, but the request name and id field
            // differ: visitor_id for the VISITOR tab and idno for MY_VISIT.
            data.put("method", "getPersonalList");
            String apiName;

            if (currentType == VisitListType.VISITOR) {
                apiName = "getVisitorList";
                data.put("visitor_id", userInfo.getVisitorId());
            } else {
                apiName = "getMyVisitList";
                data.put("idno", userInfo.getIdno());
            }
            new ApiRequest2(this).send(
                    apiName,
                    session.getTargetUrlBase(),
                    "web-smartgate/res/apply/get_list",
                    data,
                    session.getToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Set apply's status.
    private void setVisitStatus(String uuid, String status) {
        showLoading("資料讀取中...");
        try {
            JSONObject data = new JSONObject();
            // Shares set_apply with cancelVisit but uses method setVerify and carries the new
            // status; the answer comes back under "verifyVisit".
            data.put("method", "setVerify");
            data.put("uuid", uuid);
            data.put("status", status);

            new ApiRequest2(this).send(
                    "verifyVisit",
                    session.getTargetUrlBase(),
                    "web-smartgate/res/apply/set_apply",
                    data,
                    session.getToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    private void closePage() {
        finish();
    }

    private void dismissLoading() {
        // Does nothing when no dialog is showing, so each callback can call it unconditionally.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Selects which list request loadVisitList sends and which fields and buttons bindItem uses.
     */
    private enum VisitListType {
        MY_VISIT, VISITOR
    }

    private void onCancelClick(String uuid, View view) {
        // When session.isRapidClick() returns true the tap is dropped, so a quick second tap sends
        // no second request.
        if (session.isRapidClick()) {
            return;
        }
        cancelVisit(uuid);
    }

    private void onQrCodeClick(String uuid, View view) {
        if (session.isRapidClick()) {
            return;
        }
        loadCardNumber(uuid);
    }

    private void onRejectClick(String uuid, View view) {
        if (session.isRapidClick()) {
            return;
        }
        setVisitStatus(uuid, "2");  // 退回
    }

    private void onConfirmClick(String uuid, View view) {
        if (session.isRapidClick()) {
            return;
        }
        setVisitStatus(uuid, "1");  // 通過
    }

    private void onItemClick(JSONObject data, View view) {
        if (session.isRapidClick()) {
            return;
        }
        // The whole row is passed to the detail screen as JSON text under visitData.
        Intent intent = new Intent(this, SmartGateVisitorApplicationDetailActivity.class);
        intent.putExtra("visitData", data.toString());
        startActivity(intent);
    }

    private void onAddClick(View view) {
        Intent intent = new Intent(this, SmartGateAddVisitorApplicationActivity.class);
        startActivity(intent);
    }

    private void onBackClick(View view) {
        closePage();
    }

    private void showLoading(String msg) {
        // A new dialog is made only when none is showing, so overlapping requests share one dialog
        // and a later msg is ignored while it is up.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(msg);
            loadingDialog.show();
        }
    }


    @Override
    public void onApiSuccess(String api, String rtCode, JSONObject response, JSONArray value) {
        AppLog.log(tag, "ApiName = " + api + " returnCode = " + rtCode + " para = " + value + " extra = " + response);
        // Dismissed before the switch, so every response clears the dialog, whether or not it is
        // handled below.
        dismissLoading();
        switch (api) {
            case "getVisitorList":
            case "getMyVisitList":
                // An empty result replaces the rows with an empty array, so rows from the previous
                // tab do not stay on screen.
                if (value.length() > 0) {
                    visitAdapter.setData(value);
                } else {
                    visitAdapter.setData(new JSONArray());
                    
                }
                break;
            case "delVisit":    // Cancel visit.
                // Success needs at least one element whose value is above 0. An empty array, or a
                // value of 0 or less (including a missing value, which optInt turns into 0), shows
                // the failure toast.
                if (value.length() > 0) {
                    int result = value.optJSONObject(0).optInt("value");
                    if (result > 0) {
                        Toast.makeText(this, "註銷成功", Toast.LENGTH_SHORT).show();
                        // Reload the list.
                        showTabFragment(selectedTab);
                        // showTabFragment must run first because it rebuilds tabItems, which
                        // onTabSelected reads.
                        onTabSelected(selectedTab);
                    } else {
                        Toast.makeText(this, "註銷失敗", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "註銷失敗", Toast.LENGTH_SHORT).show();
                }
                break;
            case "verifyVisit":
                if (value.length() > 0) {
                    int result = value.optJSONObject(0).optInt("value");
                    if (result > 0) {
                        Toast.makeText(this, "審核成功", Toast.LENGTH_SHORT).show();
                        // Reload the list.
                        showTabFragment(selectedTab);
                        onTabSelected(selectedTab);
                    } else {
                        Toast.makeText(this, "審核失敗", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "審核失敗", Toast.LENGTH_SHORT).show();
                }
                break;
            case "getSetting":
                if (value.length() > 0) {
                    // The first element's person_type_list is stored, and then the bound rows are
                    // redrawn so their tag colors are recomputed through SmartGateUtils.
                    JSONArray personTypeList = value.optJSONObject(0).optJSONArray("person_type_list");
                    SmartGateUtils.setPersonTypeList(personTypeList);    // Store the person type list.
                    visitAdapter.notifyDataSetChanged();
                }
                break;
            case "getCardNumber":
                if (value.length() > 0) {
                    String cardNumber = value.optJSONObject(0).optString("card_number");
                    // A blank card number shows the same failure toast as an empty result;
                    // otherwise the number is encoded as a bitmap and shown in a dialog that
                    // cannot be cancelled.
                    if (!StringUtil.isBlank(cardNumber)) {
                        QrCodeGenerator qr = new QrCodeGenerator(this);
                        Bitmap bitmap = qr.encode(cardNumber);
                        AlertDialogBuilder.with(this)
                                .cancelable(false)
                                .title("入校QR碼")
                                .image(bitmap)
                                .show();
                    } else {
                        Toast.makeText(this, "入校QR碼獲取失敗", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "入校QR碼獲取失敗", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onApiError(String api, String rtCode, JSONObject dsns) {
        AppLog.log(tag, "ApiName = " + api + " returnCode = " + rtCode + " para = " + dsns);
        dismissLoading();

        try {
            String message;
            // Without a message field, the unkoown_error string resource is used instead.
            if (dsns.has("message")) {
                message = dsns.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon, so "E01:Timeout" becomes "Timeout". With
            // no colon, indexOf gives -1 and substring(0) keeps the whole message.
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
}
