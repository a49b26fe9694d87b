/*
 * Shows an activity's award screen for managers, students and staff acting for a chosen student.
 * Tabs for degrees, prizes and assisted exchange are built from flags in the activity data.
 * Choosing a degree or prize tab loads its list from the exchange service into one RecyclerView,
 * using either a single-column manage adapter or a three-column exchange grid. Every request shows
 * the shared progress dialog and is answered through onApiResponse or onApiError, keyed by the
 * request name. Exchanges run through chained dialogs that keep the choice in commodityUuid,
 * exchangeQuantity and mobile until requestExchange sends it, and onResume rebuilds everything
 * when the screen returns.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import base.BaseActivity;
import callback.ApiCallback2;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;
import crypto.CryptoHelper;
import account.AccountManager;
import data.ClassNameLookup;
import data.StudentRepository;
import global.AppState;
import model.StudentInfo;
import model.UserProfile;
import request.ApiRequest2;
import app.util.ViewStyler;
import util.DateUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointAwdActivity extends BaseActivity
        implements ApiCallback2, TabSelectListener {

    /**
     * Simple class name used as the log tag: everything after the last dot of the full name, so
     * a.b.IpointAwdActivity gives IpointAwdActivity. With no dot, lastIndexOf returns -1, the
     * start index becomes 0 and the whole name is kept.
     */
    private final String className = getClass().getName()
            .substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Bound to the check dialog's confirmBtn, which that dialog labels as cancel. It only
     * dismisses the dialog, so the stored commodityUuid, exchangeQuantity and mobile stay as they
     * were and no request is sent.
     */
    private static void dismissConfirmClick(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    /**
     * Bound to the check dialog's close icon; like dismissConfirmClick it only closes the dialog
     * and sends nothing.
     */
    private static void dismissCancelClick(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    // constants
    private final String degreeTabLabel = "學位成就";
    /**
     * These labels are used three ways: as the tab names stored in tabNames, as the case labels in
     * onTabSelected, and as the value compared with firstTab. Changing one label therefore changes
     * the tab text, the matching rule and the default-tab lookup together. The prize label is also
     * the fallback first tab in readIntent.
     */
    private final String prizeTabLabel = "獎品兌換";
    private final String assistTabLabel = "協助兌換";

    // tabbar
    private ArrayList<JSONObject> tabItems;
    /**
     * tabNames holds the visible tab labels in display order: degree, then prize, then assist when
     * enabled. tabItems holds one styled JSON object per name at the same index, so an index valid
     * for one is valid for the other. buildTabs rebuilds both on every onResume.
     */
    private ArrayList<String> tabNames = new ArrayList<String>();
    /**
     * Index of the current tab. It survives onResume, so a refresh reopens the same tab. It is
     * taken from firstTab only on the first buildTabs call.
     */
    private int selectedTab = 0;
    private TabFragment tabFragment;

    // ux
    private FrameLayout switchTabContainer;
    private FrameLayout topContainer;
    private LinearLayout btnLayout;
    private AlleTextView verifyBtn;
    private AlleTextView exchangeRecordBtn;
    private LinearLayout addBtnLayout;
    private AlleTextView addText;
    private AlleTextView degreeExplainText;
    private AlleTextView noDataText;
    private RecyclerView giftRecycler;
    /**
     * Both adapters are created once in setupRecycler. degreeAdapter shows one row per item, in
     * prize or degree form. exchangeAdapter is a grid with exchange buttons. The getPrizeList and
     * getDegree replies choose which adapter giftRecycler uses and replace that adapter's items.
     */
    private AwdListAdapter degreeAdapter;
    private ExchangeAdapter exchangeAdapter;

    // utils
    private LayoutInflater inflater;
    private ViewStyler styler;
    /**
     * Dimension values are read once in initComponents. They are reused as paddings and radii for
     * the styled buttons, list rows and every exchange dialog.
     */
    float marginDefault, marginHalf, marginQuarter, marginPlusHalf, marginDouble;

    // model
    private JSONObject data;

    // vars
    private String pointText;
    /**
     * The totals from the last getValidPoint reply: pointText is the formatted remaining balance
     * and totalPoint is the raw sum. pointText is shown in the top fragment and, parsed back by
     * RoleHelper.parsePoint, checked against the cost in the open-point dialog. It is null until
     * that reply arrives.
     */
    private int totalPoint = 0;
    /**
     * Identity values read from the intent in readIntent. When fromChoose is set they are
     * forwarded unchanged to the top fragment and to the record screen.
     */
    private String schno = "";
    private Integer userId;
    private String accountRole = "";
    /**
     * Set to "permit" by usePermitRole and passed as the role to the top fragment.
     */
    private String role = "";
    private String topName = "";
    private String topSubName = "";

    // exchange
    private String commodityUuid = "";
    /**
     * The chosen prize and amount are kept in these fields between dialogs. commodityUuid and
     * exchangeQuantity are set when a quantity is confirmed, and are cleared on each getPrizeList
     * reply and whenever the open-point dialog opens. mobile is set in the mobile-entry dialog.
     * requestExchange reads all three to build the request.
     */
    private String exchangeQuantity = "";
    /**
     * Both flags are reset to false before each exchange request. exchangeUpdated becomes true
     * when an updateExchangeRecord reply or error arrives. exchangeSucceeded becomes true only
     * when the reply's returned value is positive. ExchangeResultTimer polls them to decide when
     * to stop waiting and whether to show the success dialog.
     */
    private boolean exchangeUpdated = false;
    private boolean exchangeSucceeded = false;
    private String mobile = "";

    // fragment
    private ProgressDialog progressDialog;
    private GlobalConfig session;
    private IpointMenuFragment menuFragment;
    IpointClassListFragment classListFragment;
    IpointClassSearchFragment classSearchFragment;
    private UserProfile userInfo;
    /**
     * The student the screen acts for, looked up by the permit_idno extra; it is set only when
     * that extra is non-blank. The balance, exchange, record-button and success-dialog paths read
     * its idno, id or name, so they depend on that extra having been supplied.
     */
    private StudentInfo permitStudent;
    /**
     * firstLoad lets buildTabs apply firstTab exactly once; later rebuilds keep whatever
     * selectedTab the user last chose.
     */
    private boolean firstLoad = true;
    private String firstTab;

    /**
     * True when the screen was opened for a student picked by a manager. It hides admin controls,
     * uses the grid exchange view with the top balance bar and, for admins or assistants, limits
     * the tabs to the prize tab.
     */
    private boolean fromChoose = false;

    /**
     * Returns false after it has redirected the selection, so the caller stops its own setup; it
     * returns true when no redirect is needed. A negative index whose name is present restarts at
     * tab 0. A non-negative index whose name is absent from tabNames moves to the previous index,
     * so index 2 selects 1. A redirect redraws the tab bar through showTabBar and re-enters
     * onTabSelected, which runs the full setup for the new tab.
     */
    private boolean validateTab(String tabName, int selectedIndex) {
        if (selectedIndex < 0) {
            if (tabNames.contains(tabName)) {
                showTabBar(0);
                onTabSelected(0);
                return false;
            }
        } else {
            if (!tabNames.contains(tabName)) {
                int defaultSelectIndex = selectedIndex - 1;
                showTabBar(defaultSelectIndex);
                onTabSelected(defaultSelectIndex);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the launch extras into fields; data comes from RoleHelper.getActivityData rather than
     * from the intent. It runs inside initComponents before setupRecycler, and before the first
     * buildTabs in onResume, because both read fromChoose, data and firstTab.
     */
    private void readIntent() {
        Intent tIntent = getIntent();
        data = RoleHelper.getActivityData();
        fromChoose = tIntent.getBooleanExtra("idFromChoose", false);
        // A blank or missing first_tab falls back to the prize label. buildTabs looks this label
        // up in tabNames on first load and uses tab 0 when it is not there.
        firstTab = StringUtil.isBlank(tIntent.getStringExtra("first_tab"))
                ? prizeTabLabel
                : tIntent.getStringExtra("first_tab");
        topName = tIntent.getStringExtra("top_name");
        topSubName = tIntent.getStringExtra("top_sub_name");
        accountRole = tIntent.getStringExtra("top_account_role");
        schno = tIntent.getStringExtra("top_schno");
        // A missing top_userid becomes 0, not null, because getIntExtra is given a default.
        userId = tIntent.getIntExtra("top_userid", 0);

        String permitIdno = tIntent.getStringExtra("permit_idno");
        // With no permit_idno extra, permitStudent stays null.
        if (!StringUtil.isBlank(permitIdno)) {
            permitStudent = StudentRepository.getInstance(this).findByIdno(permitIdno);
        }
    }

    /**
     * Runs on every tab change and on each onResume. It resets the shared views, requests the
     * tab's data and places the tab's fragment in container_view. For every tab except assist,
     * newFragment stays a plain empty Fragment, so leaving the assist tab replaces its class
     * fragment with a blank one.
     */
    @Override
    public void onTabSelected(int selectTabIndex) {
        selectedTab = selectTabIndex;
        JSONObject tabObj = tabItems.get(selectTabIndex);
        String tName = tabObj.optString("name");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.container_view);
        Fragment newFragment = new Fragment();

        String title = "";

        // The add button appears only for admins who are not acting for a chosen student; the
        // assist case below hides it again.
        if (RoleHelper.isAdmin() && !fromChoose) {
            addBtnLayout.setVisibility(View.VISIBLE);
        } else {
            addBtnLayout.setVisibility(View.GONE);
        }

        // Every optional view is hidden first so views from the previous tab do not carry over;
        // each case below turns on only what it needs.
        btnLayout.setVisibility(View.GONE);
        noDataText.setVisibility(View.GONE);
        verifyBtn.setVisibility(View.GONE);
        degreeExplainText.setVisibility(View.GONE);
        exchangeRecordBtn.setVisibility(View.GONE);
        giftRecycler.setVisibility(View.GONE);

        // Students and chosen-student views need the point balance, so each tab change sends a
        // getValidPoint request; its reply redraws the top fragment.
        if (RoleHelper.isStudent() || fromChoose) {
            usePermitRole();
        }

        switch (tName) {
            case assistTabLabel:
                Bundle bundle = new Bundle();

                addBtnLayout.setVisibility(View.GONE);
                btnLayout.setVisibility(View.GONE);

                boolean isTeacher = RoleHelper.isTeacher();

                // Teachers, and non-admin assistants who are also homeroom teachers, get the class
                // search fragment for one class. Other admins or assistants get the class list
                // fragment. A teacher's class id comes from the activity data and anyone else's
                // from the class lookup, but userInfo's class number is parsed and looked up in
                // both cases, so a non-numeric class number throws NumberFormatException.
                if (isTeacher
                        || (!RoleHelper.isAdmin() && RoleHelper.canAssistExchange()
                        && RoleHelper.hasTeacherRole() && RoleHelper.isHomeroomTeacher(this, userInfo))) {
                    String classNo = userInfo.getClassNo();
                    String classNameInfo = ClassNameLookup.getInstance(this).findClass(Integer.parseInt(classNo)).getClassId();

                    bundle.putString("classid", isTeacher ? data.optString("classid") : classNameInfo);
                    bundle.putString("data", RoleHelper.getActivityData().toString());
                    bundle.putBoolean("isHelpExchange", true);
                    AppLog.debug(className, "Bundle = " + bundle);

                    // These fragments are created in buildTabs whenever the assist tab is added.
                    // setArguments passes them the activity data and the isHelpExchange flag.
                    newFragment = classSearchFragment;
                    newFragment.setArguments(bundle);
                } else if ((RoleHelper.isAdmin() || RoleHelper.canAssistExchange())) {
                    bundle.putString("data", RoleHelper.getActivityData().toString());
                    bundle.putBoolean("isHelpExchange", true);
                    AppLog.debug(className, "Bundle = " + bundle);

                    newFragment = classListFragment;
                    newFragment.setArguments(bundle);
                }
                break;
            case prizeTabLabel:
                // validateTab returns true when tName is in tabNames. Otherwise it has already
                // selected another tab through a nested onTabSelected, and this call must stop so
                // it does not overwrite that setup.
                if (!validateTab(tName, selectTabIndex)) {
                    return;
                }

                // addText also records the current tab. The add click handler sends isDegree only
                // when it reads the degree tab's title, so with this prize title any new award is
                // created as a prize.
                title = "新增獎品";
                btnLayout.setVisibility(View.VISIBLE);
                addText.setText(title);
                exchangeRecordBtn.setVisibility(View.VISIBLE);
                // Admins and verifiers outside a chosen-student view see the pending-count button.
                // Students and chosen-student views keep it hidden and only get a record-button
                // label of their own.
                if ((RoleHelper.isAdmin() || RoleHelper.canVerifyExchange()) && !fromChoose) {
                    verifyBtn.setVisibility(View.VISIBLE);
                } else if (RoleHelper.isStudent()) {
                    exchangeRecordBtn.setText("查看我的兌換紀錄");
                } else if (fromChoose) {
                    exchangeRecordBtn.setText("查看學生兌換紀錄");
                }


                // Two requests can be in flight here; both answer through onApiResponse. The
                // getExchRecordList reply fills verifyBtn with the pending count.
                requestPrizeList("getPrizeList");
                if (((RoleHelper.isAdmin() || RoleHelper.canVerifyExchange()) && !fromChoose))
                    requestExchRecordList();
                break;
            case degreeTabLabel:
                if (!validateTab(tName, selectTabIndex)) {
                    return;
                }

                // Sets the title the add handler checks for degrees, then loads degrees; the
                // getDegree reply makes the list visible and sorts it.
                title = "新增學位";
                addText.setText(title);
                requestPrizeList("getDegree");
                break;
            default:
                // A tab name that matches none of the labels is checked against the prize label.
                // If the prize tab is present, only the no-data text is shown; otherwise the
                // selection moves to the previous tab.
                if (!validateTab(prizeTabLabel, selectTabIndex)) {
                    return;
                }

                noDataText.setVisibility(View.VISIBLE);
                break;
        }

        // container_view is added on first use and replaced afterwards, so only one fragment
        // occupies it at a time.
        if (fragment == null) {
            ft.add(R.id.container_view, newFragment);
            ft.commit();
        } else {
            ft.replace(R.id.container_view, newFragment);
            ft.commit();
        }
    }

    /**
     * Every failed request ends here. The shared progress dialog closes. A failed exchange sets
     * exchangeUpdated so ExchangeResultTimer stops waiting, and since exchangeSucceeded stays
     * false no success dialog follows. The server message is then shown.
     */
    @Override
    public void onApiError(String apiName, String rtnCode, JSONObject paraObj) {
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + rtnCode + " para = " + paraObj);
        progressDialog.dismiss();

        switch (apiName) {
            case "updateExchangeRecord":
                exchangeUpdated = true;
                break;
        }

        // A null paraObj, or a failure while building the dialog, is caught and only printed.
        try {
            String errMsg = "";
            if (paraObj.has("message"))
                errMsg = paraObj.getString("message");
            else
                errMsg = getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, so "E12:Out of stock" becomes "Out of
            // stock". With no colon, indexOf returns -1, substring(0) runs and the whole message
            // is kept.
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

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("兌換管理");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Rebuilds the tabs from the activity data every time the screen returns, so lists changed in
     * child screens reload. onApiResponse also calls this method directly after a successful
     * update. With no tabs, all action buttons are hidden and the not-enabled message is shown
     * instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        buildTabs();
        if (tabItems.size() > 0) {
            String slogan = "查無資料";
            noDataText.setText(slogan);
            noDataText.setVisibility(View.GONE);
            showTabBar(selectedTab);
            onTabSelected(selectedTab);
        } else {
            String slogan = "本活動未開啟任何兌換功能";
            verifyBtn.setVisibility(View.GONE);
            exchangeRecordBtn.setVisibility(View.GONE);
            addBtnLayout.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
            noDataText.setText(slogan);
        }
    }

    /**
     * Registers the activity in GlobalConfig's list before setup. initComponents then reads the
     * intent, binds views and picks adapters; the first data request happens in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_awd_new);
        GlobalConfig.getInstance().addActivity(this);
        initComponents();
    }

    /**
     * Back is handled here without calling super: an open end-side drawer is closed, and otherwise
     * the activity finishes. Any other key goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        try {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The order matters. userInfo, progressDialog and styler must exist before the view steps.
     * readIntent must set data and fromChoose before setupRecycler reads them. findViews must run
     * before styling, listeners and the recycler touch the views.
     */
    private void initComponents() {
        session = GlobalConfig.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        styler = ViewStyler.from(this);
        marginDefault = styler.dimen(R.dimen.margin);
        marginHalf = styler.dimen(R.dimen.margin_half);
        marginQuarter = styler.dimen(R.dimen.margin_quarter);
        marginPlusHalf = styler.dimen(R.dimen.margin_plus_half);
        marginDouble = styler.dimen(R.dimen.margin_double);

        readIntent();
        findViews();
        styleButtons();
        setupButtons();
        setupMenuFragment();
        setupRecycler();
    }

    private void findViews() {
        switchTabContainer = findViewById(R.id.switchTabLayout);
        topContainer = findViewById(R.id.ipoint_pub_top);
        btnLayout = findViewById(R.id.layout_btn);
        verifyBtn = findViewById(R.id.btn_verify);
        exchangeRecordBtn = findViewById(R.id.btn_exchange_record);
        addBtnLayout = findViewById(R.id.add_btn);
        addText = findViewById(R.id.tv_add);
        degreeExplainText = findViewById(R.id.tv_degree_std_explain);
        noDataText = findViewById(R.id.nodata);
        giftRecycler = findViewById(R.id.recyclerViewGift);
    }

    /**
     * Sets only the initial look; verifyBtn is restyled red or grey on each getExchRecordList
     * reply.
     */
    private void styleButtons() {
        styler.newStyle().shape(1)
                .pressedBackground("#05b2ab", "#05928b")
                .apply(addBtnLayout);

        styler.newStyle().pressedBackground("#05b2ab", "#05928b")
                .radius(marginDefault)
                .padding(marginDefault, marginDefault, marginDefault, marginDefault)
                .apply(exchangeRecordBtn);

        styler.newStyle().background("#a7a7a7")
                .radius(marginDefault)
                .padding(marginDefault, marginDefault, marginDefault, marginDefault)
                .apply(verifyBtn);
    }

    /**
     * One listener serves all three buttons and dispatches on the view id. Taps are ignored while
     * the progress dialog shows, so a button cannot act while a list is still loading.
     */
    private void setupButtons() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressDialog.isShowing()) {
                    return;
                }

                int id = view.getId();
                if (id == R.id.add_btn) { // 新增品獎 or 學位
                    // buildTabs refills awardTypes with one entry for each enabled degree or prize
                    // type. If neither type is enabled, a toast is shown instead of the add
                    // screen.
                    if (RoleHelper.awardTypes.size() > 0) {
                        Intent intent = new Intent();
                        intent.putExtra("function", "newAwd");
                        intent.putExtra("data", data.toString());
                        if ("新增學位".equals(addText.getText().toString()))
                            intent.putExtra("isDegree", true);

                        intent.setClass(IpointAwdActivity.this, IpointNewAwdActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(IpointAwdActivity.this, "沒有可以新增的獎勵類別", Toast.LENGTH_SHORT).show();
                    }
                } else if (id == R.id.btn_verify) { // 兌換審核
                    Intent intent = new Intent(IpointAwdActivity.this, IpointAwdPrizeVerifyActivity.class);
                    intent.putExtra("data", data.toString());
                    startActivity(intent);
                } else if (id == R.id.btn_exchange_record) {
                    Intent intent = new Intent(IpointAwdActivity.this, IpointRecordActivity.class);
                    intent.putExtra("data", data.toString()).putExtra("isAwdRecord", true);
                    // Managers outside a chosen-student view see the records for every prize.
                    // Everyone else sees the normal list for permitStudent, whose idno is read
                    // here. The chosen-student case also forwards the identity extras.
                    if ((RoleHelper.isAdmin() || RoleHelper.canAssistExchange() || RoleHelper.canVerifyExchange() || RoleHelper.canViewAllPrizes()) && !fromChoose) {
                        intent.putExtra("isAllPrize", true);
                    } else {
                        if (fromChoose) { // 查看協助學生兌換記錄
                            intent.putExtra("isPermitView", true)
                                    .putExtra("top_name", topName)
                                    .putExtra("top_sub_name", topSubName)
                                    .putExtra("top_account_role", accountRole)
                                    .putExtra("top_schno", schno)
                                    .putExtra("top_userid", userId);
                        }
                        intent.putExtra("isNormalPrize", true)
                                .putExtra("permit_idno", permitStudent.getIdno());
                    }
                    startActivity(intent);
                }
            }
        };
        addBtnLayout.setOnClickListener(clickListener);
        verifyBtn.setOnClickListener(clickListener);
        exchangeRecordBtn.setOnClickListener(clickListener);
    }

    /**
     * Reuses a menu fragment already in R.id.menulist, for example after recreation, instead of
     * stacking a second one. Otherwise it adds a new one bound to this activity and the session.
     */
    private void setupMenuFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment oldFragment = fm.findFragmentById(R.id.menulist);
        if (oldFragment == null) {
            menuFragment = new IpointMenuFragment(this, session);
            ft.add(R.id.menulist, menuFragment);
            ft.commit();
        } else {
            menuFragment = (IpointMenuFragment) oldFragment;
            ft.replace(R.id.menulist, menuFragment);
            ft.commit();
        }
    }

    /**
     * Marks the top fragment's role as permit and asks for the student's balance. showTopFragment
     * runs only when that reply arrives.
     */
    private void usePermitRole() {
        role = "permit";
        requestValidPoint();
    }

    /**
     * Replaces the top bar fragment with the given point text each time a balance arrives. The
     * chosen-student view builds it from the intent's identity extras; otherwise it is built from
     * the logged-in user.
     */
    private void showTopFragment(String point) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.ipoint_pub_top);

        IpointPubTop ipointPubTop;

        if (fromChoose) {
            ipointPubTop = IpointPubTop.newPermitInstance(role, topName, topSubName, accountRole, schno, userId, point, "#ecf8f8", "#05b2ab");
        } else {
            ipointPubTop = IpointPubTop.newInstance(role, userInfo, point, this, "#ecf8f8", "#05b2ab");
        }

        if (fragment == null) {
            ft.add(R.id.ipoint_pub_top, ipointPubTop);
            ft.commit();
        } else {
            ft.replace(R.id.ipoint_pub_top, ipointPubTop);
            ft.commit();
        }
    }

    /**
     * Picks the first layout and adapter by role. Admins and verifiers get a single-column
     * degreeAdapter list. Students and chosen-student views get a three-column grid with the top
     * container shown. Everyone else gets the grid without it. The getPrizeList and getDegree
     * replies may swap both again.
     */
    private void setupRecycler() {
        degreeAdapter = new AwdListAdapter(this, new ArrayList<JSONObject>());
        exchangeAdapter = new ExchangeAdapter(this, new ArrayList<JSONObject>());

        topContainer.setVisibility(View.GONE);
        if ((RoleHelper.isAdmin() || RoleHelper.canVerifyExchange()) && !fromChoose) {
            giftRecycler.setLayoutManager(new LinearLayoutManager(this));
            giftRecycler.setAdapter(degreeAdapter);
        } else if (RoleHelper.isStudent() || fromChoose) {
            topContainer.setVisibility(View.VISIBLE);
            giftRecycler.setLayoutManager(new GridLayoutManager(this, 3));
            giftRecycler.setAdapter(exchangeAdapter);
        } else {
            giftRecycler.setLayoutManager(new GridLayoutManager(this, 3));
            giftRecycler.setAdapter(exchangeAdapter);
        }
    }

    /**
     * Rebuilds tabNames, tabItems and RoleHelper.awardTypes from the activity data. awd_degree "1"
     * adds the degree tab and awd_prize "1" adds the prize tab. Admins and assistants outside a
     * chosen-student view also get the assist tab when prizes are on. For example, both flags "1"
     * and an admin give [degree, prize, assist]. Returns tabItems, although onResume reads the
     * field instead.
     */
    private List buildTabs() {
        tabItems = new ArrayList<JSONObject>();
        tabNames.clear();
        try {
            String degreeLabel = degreeTabLabel;
            String prizeLabel = prizeTabLabel;

            // awardTypes lists the types the add screen may create, in tab order: id "01" for
            // degree and "02" for prize. The add button checks that it is non-empty.
            RoleHelper.awardTypes = new ArrayList<>();

            if (data.optString("awd_degree").equals("1")) {
                tabNames.add(degreeLabel);
                JSONObject optionObj = new JSONObject();
                optionObj.put("id", "01");
                optionObj.put("name", degreeLabel);

                RoleHelper.awardTypes.add(optionObj);
            }
            if (data.optString("awd_prize").equals("1")) {
                tabNames.add(prizeLabel);
                JSONObject optionObj = new JSONObject();
                optionObj.put("id", "02");
                optionObj.put("name", prizeLabel);

                RoleHelper.awardTypes.add(optionObj);
            }

            // The assist fragments are created fresh on each rebuild, before the assist tab name
            // is added.
            if ((RoleHelper.isAdmin() || RoleHelper.canAssistExchange()) && !fromChoose) {
                if (data.optString("awd_prize").equals("1")) {
                    classListFragment = IpointClassListFragment.newInstance();
                    classSearchFragment = IpointClassSearchFragment.newInstance();

                    tabNames.add(assistTabLabel);
                }
            } else if ((RoleHelper.isAdmin() || RoleHelper.canAssistExchange()) && fromChoose) { // 查看協助學生兌換紀錄
                tabNames.clear();
                if (data.optString("awd_prize").equals("1")) {
                    tabNames.add(prizeLabel);
                    switchTabContainer.setVisibility(View.GONE);
                }
            }

            // A single tab needs no switcher, so its container is hidden.
            if (tabNames.size() == 1)
                switchTabContainer.setVisibility(View.GONE);

            // With tabs [degree, prize, assist] and firstTab set to the prize label, selectedTab
            // becomes 1; a firstTab not in the list gives 0.
            if (firstLoad) {
                selectedTab = tabNames.indexOf(firstTab) >= 0 ? tabNames.indexOf(firstTab) : 0;
                firstLoad = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // convert to tabItems
        for (int i = 0; i < tabNames.size(); i++) {
            // Each tab object carries its name plus divider and colour settings; showTabBar passes
            // them on as JSON strings.
            JSONObject tabObj = new JSONObject();
            try {
                tabObj.put("name", tabNames.get(i));
                tabObj.put("isDivideLine", true);
                tabObj.put("select_text_color", "#05b2ab");
                tabObj.put("select_underbar_color", "#05b2ab");
                tabObj.put("unselect_text_color", "#959595");
                tabObj.put("unselect_underbar_color", "#00000000");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tabItems.add(tabObj);
        }

        return tabItems;
    }

    /**
     * Shows a non-cancelable notice with a single confirm button; the quantity, point and mobile
     * checks use it.
     */
    private void showAlertDialog(String title, String content) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(content).setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Two taps are needed. The first reveals the attention slogan and retitles the dialog. The
     * second clears the result flags, sends the OpenPoint exchange and starts a 30-second timer
     * that checks every 100 ms (up to 300 checks), keeping the dialog open until the reply.
     * Whether the slogan is visible is the only thing that tells the two taps apart.
     */
    private void confirmExchangeClick(AlleTextView exchangeSlogan, AlleTextView titleText, JSONObject data, AlertDialog alertDialog, View view) {
        if (session.isRapidClick())
            return;

        if (exchangeSlogan.getVisibility() == View.GONE) {
            String title = "再次確認";
            titleText.setText(title);
            exchangeSlogan.setVisibility(View.VISIBLE);
        } else {
            exchangeUpdated = false;
            exchangeSucceeded = false;
            requestExchange("OpenPoint");

            new ExchangeResultTimer(30000L, 100L, data, alertDialog).start();
        }
    }

    /**
     * Close and continue only dismiss, leaving the exchange screen open for another exchange. End
     * finishes every listed activity whose simple class name contains the class-search or
     * award-screen name and is not already finishing, then finishes this one.
     */
    private void onSuccessDialogClick(AlertDialog alertDialog, View view) {
        if (session.isRapidClick())
            return;

        int id = view.getId();
        if (id == R.id.closeBtn || id == R.id.confirmBtn) {
            alertDialog.dismiss();
        } else if (id == R.id.cancelBtn) {
            // AppState.activityList is cast to a list of activities; matching uses a substring of
            // each simple class name.
            for (Activity activity : (List<Activity>) AppState.activityList) {
                String className2 = activity.getClass().getSimpleName();
                if (className2.contains("IpointClassSearchActivity")
                        || className2.contains("IpointAwdActivity")) {
                    if (activity.isFinishing())
                        continue;
                    activity.finish();
                }
            }
            finish();
            alertDialog.dismiss();
        }
    }

    /**
     * Builds the dialog for a regular prize: a quantity picker that ExchangeDialogListener turns
     * into a confirmation view and then into the exchange request. num is a one-element array so
     * the listener and this method share the same mutable count.
     */
    private void showExchangeDialog(JSONObject data) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View exchangeDialogView = layoutInflater.inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(exchangeDialogView);
        AlertDialog alertDialog = builder.create();

        LinearLayout dialogLayout = exchangeDialogView.findViewById(R.id.dialog_layout);
        RelativeLayout titleLayout = exchangeDialogView.findViewById(R.id.title_layout);
        ImageView titlePic = exchangeDialogView.findViewById(R.id.title_pic);
        AlleTextView titleText = exchangeDialogView.findViewById(R.id.tv_title);
        ImageView closeBtn = exchangeDialogView.findViewById(R.id.closeBtn);
        LinearLayout contentLayout = exchangeDialogView.findViewById(R.id.content_layout);
        AlleTextView cancelBtn = exchangeDialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = exchangeDialogView.findViewById(R.id.confirmBtn);

        View exchangeView = LayoutInflater.from(this).inflate(R.layout.dialog_item_ipoint_new_exchange, null);
        LinearLayout numPickLayout = exchangeView.findViewById(R.id.num_pick_layout);
        ImageView prizePic = exchangeView.findViewById(R.id.img);
        AlleTextView prizeNameText = exchangeView.findViewById(R.id.tv_prize_name);
        AlleTextView costText = exchangeView.findViewById(R.id.tv_cost);
        AlleTextView quantityText = exchangeView.findViewById(R.id.tv_quantity);
        AlleTextView minusBtn = exchangeView.findViewById(R.id.btn_minus);
        AlleTextView plusBtn = exchangeView.findViewById(R.id.btn_plus);
        AlleTextView numInput = exchangeView.findViewById(R.id.tv_num_input);
        AlleTextView numText = exchangeView.findViewById(R.id.tv_num);
        AlleTextView needText = exchangeView.findViewById(R.id.tv_need);
        LinearLayout confirmLayout = exchangeView.findViewById(R.id.confirm_layout);
        ImageView prizeConfirmPic = exchangeView.findViewById(R.id.prize_confirm_pic);
        AlleTextView completeText = exchangeView.findViewById(R.id.tv_complete);
        FlexboxLayout confirmTextLayout = exchangeView.findViewById(R.id.confirm_text_layout);
        AlleTextView confirmCostText = exchangeView.findViewById(R.id.confirm_cost);
        AlleTextView confirmCommodity = exchangeView.findViewById(R.id.confirm_commodity);
        LinearLayout completeTextLayout = exchangeView.findViewById(R.id.complete_text_layout);
        AlleTextView completeMemo = exchangeView.findViewById(R.id.complete_memo);
        AlleTextView completeCommodity = exchangeView.findViewById(R.id.complete_commodity);

        contentLayout.addView(exchangeView);

        styler.newStyle().background("#ffffff").radius(10f).apply(dialogLayout);
        styler.newStyle().background("#05b2ab")
                .radii(10f, 10f, 0f, 0f)
                .padding(marginPlusHalf, marginPlusHalf, marginPlusHalf, marginPlusHalf)
                .apply(titleLayout);
        styler.newStyle().pressedBackground("#cecece", "#aeaeae")
                .radius(20)
                .padding(marginDefault, marginDefault, 0f, 0f)
                .apply(cancelBtn);
        styler.newStyle().pressedBackground("#05b2ab", "#05928b")
                .radius(20)
                .padding(marginDefault, marginDefault, 0f, 0f)
                .apply(confirmBtn);
        styler.newStyle().pressedBackground("#05b2ab", "#05928b")
                .radius(marginHalf)
                .padding(marginHalf, marginHalf, marginHalf, marginHalf)
                .applyAll(new View[]{minusBtn, plusBtn});
        styler.newStyle().radius(marginHalf)
                .stroke(1f, "#9da0a0")
                .pressedStroke(1f, "#9da0a0")
                .padding(marginDefault, marginDefault, marginHalf, marginHalf)
                .apply(numInput);

        int[] num = {0};

        String pName = data.optString("name");
        String picture = data.optString("picture");
        String uuid = data.optString("uuid");
        int cost = data.optInt("exchange_point");
        int rest = data.optInt("rest_quantity");

        numPickLayout.setVisibility(View.VISIBLE);
        confirmLayout.setVisibility(View.GONE);
        confirmTextLayout.setVisibility(View.GONE);
        completeTextLayout.setVisibility(View.GONE);

        titlePic.setVisibility(View.GONE);

        String title = "兌換獎品";
        titleText.setText(title);

        // The picker and confirmation images load the same URL. An open-point drawable id stored
        // by onApiResponse replaces them just below.
        if (StringUtil.isBlank(picture)) {
            prizePic.setImageResource(R.drawable.icon_ipoint_default_pic);
            prizeConfirmPic.setImageResource(R.drawable.icon_ipoint_default_pic);
        } else {
            String picUrl = session.getTargetUrlBase().concat(picture);
            Glide.with(this).load(picUrl)
                    .error(R.drawable.icon_ipoint_default_pic)
                    .into(prizePic);
            Glide.with(this).load(picUrl)
                    .error(R.drawable.icon_ipoint_default_pic)
                    .into(prizeConfirmPic);
        }
        int openPointDrawable = data.optInt("open_point_pic", 0);
        if (openPointDrawable != 0) {
            prizePic.setImageResource(openPointDrawable);
            prizeConfirmPic.setImageResource(openPointDrawable);
        }

        prizeNameText.setText(pName);
        costText.setText(String.valueOf(cost));
        quantityText.setText(String.valueOf(rest));
        numInput.setText(String.valueOf(num[0]));

        // Starts at quantity 0 and 0 points; ExchangeDialogListener updates these texts on each
        // plus or minus.
        String notifyText = String.format("預計扣除點數(數量%s)", numInput.getText().toString());
        numText.setText(notifyText);
        needText.setText(String.format("%d", num[0] * cost));

        cancelBtn.setText("取消");
        confirmBtn.setText("確定兌換");

        ExchangeDialogListener exchangeListener = new ExchangeDialogListener(alertDialog, confirmTextLayout,
                numPickLayout, confirmLayout, completeTextLayout,
                titleText, confirmBtn, rest, num, cost, completeText, cancelBtn,
                numText, needText, numInput, confirmCostText, confirmCommodity,
                pName, completeMemo, completeCommodity, uuid);
        plusBtn.setOnClickListener(exchangeListener);
        minusBtn.setOnClickListener(exchangeListener);
        closeBtn.setOnClickListener(exchangeListener);
        cancelBtn.setOnClickListener(exchangeListener);
        confirmBtn.setOnClickListener(exchangeListener);

        alertDialog.show();
        // The window background is made transparent so the rounded styled layout shows. The width
        // is set after show() to 85% of the screen, for example 918 px on a 1080 px screen.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.getWindow().setLayout(
                (int) (GlobalConfig.getInstance().getScreenWidth() * 0.85),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Final step of the open-point flow: a non-cancelable summary of the prize, total points,
     * quantity and mobile, read from the fields set by the earlier dialogs.
     */
    private void showExchangeCheckDialog(JSONObject data) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View exchangeCheckDialogView = layoutInflater
                .inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(exchangeCheckDialogView);
        AlertDialog alertDialog = builder.create();

        LinearLayout dialogLayout = exchangeCheckDialogView
                .findViewById(R.id.dialog_layout);

        RelativeLayout titleLayout = exchangeCheckDialogView
                .findViewById(R.id.title_layout);
        ImageView titlePic = exchangeCheckDialogView
                .findViewById(R.id.title_pic);
        AlleTextView titleText = exchangeCheckDialogView
                .findViewById(R.id.tv_title);
        ImageView closeBtn = exchangeCheckDialogView
                .findViewById(R.id.closeBtn);

        LinearLayout contentLayout = exchangeCheckDialogView
                .findViewById(R.id.content_layout);
        AlleTextView cancelBtn = exchangeCheckDialogView
                .findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = exchangeCheckDialogView
                .findViewById(R.id.confirmBtn);

        View exchangeCheckView = LayoutInflater.from(this).inflate(
                R.layout.dialog_item_ipoint_new_exchange_openpoint_check, null);
        LinearLayout checkLayout = exchangeCheckView
                .findViewById(R.id.check_layout);
        // This local pointText hides the balance field of the same name inside this method.
        AlleTextView pointText = exchangeCheckView
                .findViewById(R.id.tv_point);
        AlleTextView prizeNameText = exchangeCheckView
                .findViewById(R.id.tv_prize_name);
        AlleTextView countText = exchangeCheckView
                .findViewById(R.id.tv_count);
        AlleTextView mobileText = exchangeCheckView
                .findViewById(R.id.tv_mobile);
        AlleTextView attentionSlogan = exchangeCheckView
                .findViewById(R.id.tv_attentionSlogan);

        contentLayout.addView(exchangeCheckView);

        styler.newStyle().background("#ffffff").radius(10f).apply(dialogLayout);

        styler.newStyle().background("#05b2ab")
                .radii(10f, 10f, 0f, 0f)
                .padding(marginPlusHalf, marginPlusHalf, marginPlusHalf, marginPlusHalf)
                .apply(titleLayout);
        styler.newStyle().pressedBackground("#cecece", "#aeaeae")
                .radius(20)
                .padding(marginDefault, marginDefault, 0f, 0f)
                .apply(confirmBtn);
        styler.newStyle().pressedBackground("#05b2ab", "#05928b")
                .radius(20)
                .padding(marginDefault, marginDefault, 0f, 0f)
                .apply(cancelBtn);

        String pName = data.optString("name");
        int cost = data.optInt("exchange_point");

        titlePic.setVisibility(View.GONE);

        String title = "兌換確認";
        titleText.setText(title);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText
                .getLayoutParams();
        params.leftMargin = 0;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        prizeNameText.setText(pName);
        // The total is quantity times unit points: exchangeQuantity "3" and exchange_point 50 show
        // 150. exchangeQuantity was copied from the picker text, which holds String.valueOf of the
        // count, so parseInt receives digits.
        pointText.setText(String.format("%d", Integer.parseInt(exchangeQuantity) * cost));
        countText.setText(String.format("x%s個", exchangeQuantity));
        mobileText.setText(mobile);

        // The button ids are used opposite to their labels here. confirmBtn carries the cancel
        // text and the grey style and only dismisses, while cancelBtn carries the exchange action.
        confirmBtn.setText("取消");
        cancelBtn.setText("確定兌換");

        closeBtn.setOnClickListener(v -> dismissCancelClick(alertDialog, v));
        confirmBtn.setOnClickListener(v -> dismissConfirmClick(alertDialog, v));
        cancelBtn.setOnClickListener(v -> confirmExchangeClick(attentionSlogan, titleText, data, alertDialog, v));

        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.getWindow().setLayout(
                (int) (GlobalConfig.getInstance().getScreenWidth() * 0.85),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * First step of the open-point flow: choose a quantity up to rest_quantity and check its cost
     * against the balance before the mobile-entry step. It clears commodityUuid and
     * exchangeQuantity so an abandoned earlier choice is not reused.
     */
    private void showOpenPointDialog(JSONObject data) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View exchangeDialogView = layoutInflater
                .inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(exchangeDialogView);
        AlertDialog alertDialog = builder.create();

        LinearLayout dialogLayout = exchangeDialogView
                .findViewById(R.id.dialog_layout);
        RelativeLayout titleLayout = exchangeDialogView
                .findViewById(R.id.title_layout);
        ImageView titlePic = exchangeDialogView
                .findViewById(R.id.title_pic);
        AlleTextView titleText = exchangeDialogView
                .findViewById(R.id.tv_title);
        ImageView closeBtn = exchangeDialogView
                .findViewById(R.id.closeBtn);
        LinearLayout contentLayout = exchangeDialogView
                .findViewById(R.id.content_layout);
        AlleTextView cancelBtn = exchangeDialogView
                .findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = exchangeDialogView
                .findViewById(R.id.confirmBtn);

        View exchangeView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_item_ipoint_new_exchange_openpoint, null);
        LinearLayout exchangeLayout = exchangeView
                .findViewById(R.id.exchange_layout);
        ImageView pricePic = exchangeView
                .findViewById(R.id.price_pic);
        AlleTextView prizeNameText = exchangeView
                .findViewById(R.id.tv_prize_name);
        AlleTextView minusBtn = exchangeView
                .findViewById(R.id.btn_minus);
        AlleTextView plusBtn = exchangeView
                .findViewById(R.id.btn_plus);
        AlleTextView numInput = exchangeView
                .findViewById(R.id.tv_num_input);
        AlleTextView needText = exchangeView
                .findViewById(R.id.tv_need);

        contentLayout.addView(exchangeView);

        styler.newStyle().background("#ffffff").radius(10f).apply(dialogLayout);

        styler.newStyle().background("#05b2ab")
                .radii(10f, 10f, 0f, 0f)
                .paddingAll(marginPlusHalf)
                .apply(titleLayout);
        styler.newStyle().pressedBackground("#cecece", "#aeaeae")
                .radius(20)
                .padding(marginDefault, marginDefault, 0f, 0f)
                .apply(cancelBtn);
        styler.newStyle().pressedBackground("#05b2ab", "#05928b")
                .radius(20)
                .padding(marginDefault, marginDefault, 0f, 0f)
                .apply(confirmBtn);
        styler.newStyle().pressedBackground("#05b2ab", "#05928b")
                .radius(marginHalf)
                .paddingAll(marginHalf)
                .applyAll(new View[]{minusBtn, plusBtn});
        styler.newStyle().radius(marginHalf)
                .stroke(1f, "#9da0a0")
                .pressedStroke(1f, "#9da0a0")
                .padding(marginDefault, marginDefault, marginHalf, marginHalf)
                .apply(numInput);

        int[] num = {0};

        String pName = data.optString("name");
        String picture = data.optString("picture");
        String uuid = data.optString("uuid");
        int cost = data.optInt("exchange_point");
        int rest = data.optInt("rest_quantity");

        commodityUuid = "";
        exchangeQuantity = "";

        titlePic.setVisibility(View.GONE);

        String title = "兌換獎品";
        titleText.setText(title);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText
                .getLayoutParams();
        params.leftMargin = 0;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        boolean isOpenPoint = data.optBoolean("isOpenPoint", false);
        // Open-point items show the drawable id that onApiResponse stored on the item, instead of
        // a downloaded picture.
        if (isOpenPoint) {
            int pic = data.optInt("open_point_pic", 0);
            pricePic.setImageResource(pic);
        } else {
            if (StringUtil.isBlank(picture)) {
                pricePic.setImageResource(R.drawable.icon_ipoint_default_pic);
            } else {
                String picUrl = session.getTargetUrlBase().concat(picture);
                Glide.with(this).load(picUrl)
                        .error(R.drawable.icon_ipoint_default_pic)
                        .into(pricePic);
            }
        }

        prizeNameText.setText(pName);
        numInput.setText(String.valueOf(num[0]));
        String point = String.format("%d", num[0] * cost);
        needText.setText(point);

        // Only the confirm button is shown; the close icon and the hidden cancel button share the
        // dismiss branch.
        cancelBtn.setVisibility(View.GONE);
        confirmBtn.setText("確定兌換");

        final int maxLimit = rest;

        View.OnClickListener exchangeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                // Plus stops at maxLimit and minus at 0, each with a notice. With rest 2 the count
                // goes 0, 1, 2, and a third plus shows the notice.
                if (id == R.id.btn_plus) {
                    if (num[0] == maxLimit) {
                        String message = "數量不足";
                        showAlertDialog(getString(R.string.notice), message);
                        return;
                    } else {
                        num[0]++;
                    }
                } else if (id == R.id.btn_minus) {
                    if (num[0] == 0) {
                        String message = "兌換數量不得少於0";
                        showAlertDialog(getString(R.string.notice), message);
                        return;
                    } else {
                        num[0]--;
                    }
                } else if (id == R.id.closeBtn || id == R.id.cancelBtn) {
                    alertDialog.dismiss();
                    return;
                } else if (id == R.id.confirmBtn) {
                    // Confirm checks, in order: stock left, a non-zero count, and cost times count
                    // against the balance parsed from pointText. With cost 40 and count 3 the
                    // exchange needs 120, so a balance of 100 gets the insufficient-points notice.
                    // On success the choice is stored and this dialog is swapped for the mobile
                    // dialog.
                    if (!session.isRapidClick()) {
                        int rest = maxLimit;
                        if (rest != 0) {
                            if (num[0] != 0) {
                                if (cost * num[0] <= RoleHelper.parsePoint(pointText)) {
                                    commodityUuid = uuid;
                                    exchangeQuantity = numInput.getText().toString();

                                    alertDialog.dismiss();

                                    showOpenPointDialog2(data);
                                    return;
                                } else {
                                    String message = "您的點數不足";
                                    showAlertDialog(getString(R.string.notice), message);

                                    return;
                                }
                            } else {
                                String message = "請選擇數量";
                                showAlertDialog(getString(R.string.notice), message);
                                return;
                            }
                        } else {
                            String message = "數量不足";
                            showAlertDialog(getString(R.string.notice), message);
                            return;
                        }
                    }
                    return;
                }
                // Reached only after plus or minus changed the count; every other button returned
                // earlier.
                needText.setText(String.format("%d", num[0] * cost));
                numInput.setText(String.valueOf(num[0]));
            }
        };
        plusBtn.setOnClickListener(exchangeListener);
        minusBtn.setOnClickListener(exchangeListener);
        closeBtn.setOnClickListener(exchangeListener);
        cancelBtn.setOnClickListener(exchangeListener);
        confirmBtn.setOnClickListener(exchangeListener);

        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.getWindow().setLayout(
                (int) (GlobalConfig.getInstance().getScreenWidth() * 0.85),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Second step of the open-point flow: asks for the member's mobile number and, on confirm,
     * opens the check dialog. The number is prefilled from the encrypted copy kept in default
     * shared preferences under openpoint_mobile.
     */
    private void showOpenPointDialog2(JSONObject data) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View exchangeDialogView = layoutInflater
                .inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(exchangeDialogView);
        AlertDialog alertDialog = builder.create();

        LinearLayout dialogLayout = exchangeDialogView
                .findViewById(R.id.dialog_layout);
        RelativeLayout titleLayout = exchangeDialogView
                .findViewById(R.id.title_layout);
        ImageView titlePic = exchangeDialogView
                .findViewById(R.id.title_pic);
        AlleTextView titleText = exchangeDialogView
                .findViewById(R.id.tv_title);
        ImageView closeBtn = exchangeDialogView
                .findViewById(R.id.closeBtn);

        LinearLayout contentLayout = exchangeDialogView
                .findViewById(R.id.content_layout);
        AlleTextView cancelBtn = exchangeDialogView
                .findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = exchangeDialogView
                .findViewById(R.id.confirmBtn);

        View exchangeView = LayoutInflater.from(this).inflate(
                R.layout.dialog_item_ipoint_new_exchange_openpoint_mobile, null);
        LinearLayout exchangeLayout = exchangeView
                .findViewById(R.id.mobile_layout);
        ImageView pricePic = exchangeView
                .findViewById(R.id.price_pic);
        EditText mobileEdit = exchangeView.findViewById(R.id.edit_mobile);

        contentLayout.addView(exchangeView);

        styler.newStyle().background("#ffffff").radius(10f).apply(dialogLayout);
        styler.newStyle().background("#05b2ab")
                .radii(10f, 10f, 0f, 0f)
                .padding(marginPlusHalf, marginPlusHalf, marginPlusHalf, marginPlusHalf)
                .apply(titleLayout);
        styler.newStyle().pressedBackground("#cecece", "#aeaeae")
                .radius(20)
                .padding(marginDefault, marginDefault, 0f, 0f)
                .apply(cancelBtn);
        styler.newStyle().pressedBackground("#05b2ab", "#05928b")
                .radius(20)
                .padding(marginDefault, marginDefault, 0f, 0f)
                .apply(confirmBtn);
        styler.newStyle().radius(marginHalf)
                .stroke(1f, "#9da0a0")
                .pressedStroke(1f, "#9da0a0")
                .padding(marginDefault, marginDefault, marginDouble, marginDouble)
                .apply(mobileEdit);

        String picture = data.optString("picture");

        mobile = "";

        titlePic.setVisibility(View.GONE);

        String title = "會員輸入";
        titleText.setText(title);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText
                .getLayoutParams();
        params.leftMargin = 0;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        boolean isOpenPoint = data.optBoolean("isOpenPoint", false);
        if (isOpenPoint) {
            int pic = data.optInt("open_point_pic", 0);
            pricePic.setImageResource(pic);
        } else {
            if (StringUtil.isBlank(picture)) {
                pricePic.setImageResource(R.drawable.icon_ipoint_default_pic);
            } else {
                String picUrl = session.getTargetUrlBase().concat(picture);
                Glide.with(this).load(picUrl)
                        .error(R.drawable.icon_ipoint_default_pic)
                        .into(pricePic);
            }
        }

        // The stored value is decrypted with CryptoHelper. If decryption throws, the error is
        // printed and the field stays empty.
        String savedMobile = PreferenceManager.getDefaultSharedPreferences(this).getString("openpoint_mobile", "");
        if (!StringUtil.isBlank(savedMobile)) {
            try {
                AppLog.debug(className, "mobile = " + savedMobile);
                mobileEdit.setText(CryptoHelper.getInstance().decrypt(savedMobile));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cancelBtn.setVisibility(View.GONE);
        confirmBtn.setText("確定");

        View.OnClickListener exchangeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.isRapidClick())
                    return;

                int id = view.getId();
                if (id == R.id.cancelBtn || id == R.id.closeBtn) {
                    alertDialog.dismiss();
                } else if (id == R.id.confirmBtn) {
                    try {
                        mobile = mobileEdit.getText().toString();

                        if (StringUtil.isBlank(mobile)) {
                            String message = "請輸入會員手機號碼！";
                            showAlertDialog(getString(R.string.notice), message);
                            return;
                        } else {
                            // Only a number of exactly 10 characters starting with "09" is
                            // accepted; anything else gets a notice and the dialog stays open. A
                            // valid number is stored encrypted so the next exchange is prefilled.
                            if (mobile.length() != 10
                                    || !"09".equals(mobile.substring(0, 2).toString())) {
                                String message = "手機號碼輸入有誤！";
                                showAlertDialog(getString(R.string.notice), message);
                                return;
                            }

                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(IpointAwdActivity.this).edit();
                            edit.putString("openpoint_mobile", CryptoHelper.getInstance().encrypt(mobile));
                            edit.apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    alertDialog.dismiss();
                    showExchangeCheckDialog(data);
                }
            }
        };
        closeBtn.setOnClickListener(exchangeListener);
        cancelBtn.setOnClickListener(exchangeListener);
        confirmBtn.setOnClickListener(exchangeListener);

        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.getWindow().setLayout(
                (int) (GlobalConfig.getInstance().getScreenWidth() * 0.85),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shown by ExchangeResultTimer after a successful open-point exchange. It reuses the regular
     * exchange item layout with only the confirmation picture and completion text visible.
     */
    private void showSuccessDialog(JSONObject data) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View exchangeCompleteDialogView = layoutInflater
                .inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(exchangeCompleteDialogView);
        AlertDialog alertDialog = builder.create();

        LinearLayout dialogLayout = exchangeCompleteDialogView
                .findViewById(R.id.dialog_layout);
        RelativeLayout titleLayout = exchangeCompleteDialogView
                .findViewById(R.id.title_layout);
        ImageView titlePic = exchangeCompleteDialogView
                .findViewById(R.id.title_pic);
        AlleTextView titleText = exchangeCompleteDialogView
                .findViewById(R.id.tv_title);
        ImageView closeBtn = exchangeCompleteDialogView
                .findViewById(R.id.closeBtn);

        LinearLayout contentLayout = exchangeCompleteDialogView
                .findViewById(R.id.content_layout);
        AlleTextView cancelBtn = exchangeCompleteDialogView
                .findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = exchangeCompleteDialogView
                .findViewById(R.id.confirmBtn);

        View exchangeCompleteView = LayoutInflater.from(this).inflate(
                R.layout.dialog_item_ipoint_new_exchange, null);
        LinearLayout numPickLayout = exchangeCompleteView
                .findViewById(R.id.num_pick_layout);
        LinearLayout confirmLayout = exchangeCompleteView
                .findViewById(R.id.confirm_layout);
        FlexboxLayout confirmTextLayout = exchangeCompleteView
                .findViewById(R.id.confirm_text_layout);
        LinearLayout completeTextLayout = exchangeCompleteView
                .findViewById(R.id.complete_text_layout);
        ImageView prizeConfirmPic = exchangeCompleteView
                .findViewById(R.id.prize_confirm_pic);
        AlleTextView completeText = exchangeCompleteView
                .findViewById(R.id.tv_verify);
        AlleTextView completeMemo = exchangeCompleteView
                .findViewById(R.id.complete_memo);
        AlleTextView completeCommodity = exchangeCompleteView
                .findViewById(R.id.complete_commodity);

        contentLayout.addView(exchangeCompleteView);

        numPickLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.VISIBLE);
        confirmTextLayout.setVisibility(View.GONE);
        completeTextLayout.setVisibility(View.VISIBLE);
        String completeLabel = "已兌換成功，請前往確認";
        completeText.setText(completeLabel);

        styler.newStyle().background("#ffffff").radius(10f).apply(dialogLayout);
        styler.newStyle().background("#05b2ab")
                .radii(10f, 10f, 0f, 0f)
                .padding(marginPlusHalf, marginPlusHalf, marginPlusHalf, marginPlusHalf)
                .apply(titleLayout);
        styler.newStyle().pressedBackground("#cecece", "#aeaeae")
                .radius(20)
                .padding(marginDefault, marginDefault, 0f, 0f)
                .apply(cancelBtn);
        styler.newStyle().pressedBackground("#05b2ab", "#05928b")
                .radius(20)
                .padding(marginDefault, marginDefault, 0f, 0f)
                .apply(confirmBtn);

        String pName = data.optString("name");

        titlePic.setVisibility(View.GONE);

        String title = "兌換成功";
        titleText.setText(title);

        int pic = data.optInt("open_point_pic", 0);
        if (pic != 0)
            prizeConfirmPic.setImageResource(pic);
        else
            prizeConfirmPic.setImageResource(R.drawable.icon_ipoint_default_pic);

        // Staff see which student they exchanged for. The name is coloured from index 2 to length
        // minus 5, skipping the two-character prefix and five-character suffix of the template. A
        // three-character name gives a 10-character text and a span of [2, 5).
        if (!RoleHelper.isStudent()) {
            completeMemo.setText(
                    String.format("您幫%s兌換的獎品", permitStudent.getName()));
            SpannableString ss = new SpannableString(completeMemo.getText().toString());
            ss.setSpan(new ForegroundColorSpan(
                            Color.parseColor("#2f98c6")), 2, completeMemo.getText().toString().length() - 5,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            completeMemo.setText(ss);
        } else {
            completeMemo.setText("您兌換的獎品");
        }
        // Shows the prize name and quantity as name*quantity, for example Pen*2.
        completeCommodity.setText(pName + "*" + exchangeQuantity);
        cancelBtn.setText("結束兌換");
        confirmBtn.setText("繼續兌換");

        View.OnClickListener tv = view -> onSuccessDialogClick(alertDialog, view);
        closeBtn.setOnClickListener(tv);
        cancelBtn.setOnClickListener(tv);
        confirmBtn.setOnClickListener(tv);

        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.getWindow().setLayout(
                (int) (GlobalConfig.getInstance().getScreenWidth() * 0.85),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Single handler for every reply, keyed by the name each request was sent under rather than
     * its method parameter. requestValidPoint sends method getRecord under the name getValidPoint,
     * and requestExchange is sent under updateExchangeRecord. Every reply first dismisses the
     * shared progress dialog.
     */
    @Override
    public void onApiResponse(String apiName, String rtnCode, JSONObject paraObj, JSONArray jArr) throws JSONException {
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + rtnCode + " para = " + jArr + " extra = " + paraObj);
        progressDialog.dismiss();
        switch (apiName) {
            case "getValidPoint":
                int sum = paraObj.optInt("sum");
                int sumUsed = paraObj.optInt("sum_used");
                int bidUsed = paraObj.optInt("bid_used");

                totalPoint = sum;
                // The remaining balance is the total minus used points minus bid points: sum 120,
                // sum_used 30 and bid_used 10 give 80, which RoleHelper.formatPoint formats for
                // display.
                pointText = RoleHelper.formatPoint(sum - sumUsed - bidUsed);

                showTopFragment(pointText);
                break;
            case "getExchRecordList":
                int exchCount = jArr.length();
                String color1 = "";
                String color2 = "";

                // The button shows the pending count and is enabled, with the red style, only when
                // at least one record exists. An empty list greys it out and disables it.
                verifyBtn.setText(String.format("%s筆兌換申請待審核", exchCount));

                if (jArr.length() > 0) {
                    color1 = "#ff6c6c";
                    color2 = "#df4c4c";
                    verifyBtn.setEnabled(true);
                } else {
                    color1 = "#a7a7a7";
                    color2 = "#a7a7a7";
                    verifyBtn.setEnabled(false);
                }

                styler.newStyle().pressedBackground(color1, color2)
                        .radius(marginDefault)
                        .padding(marginDefault, marginDefault, marginDefault, marginDefault)
                        .apply(verifyBtn);
                break;
            case "getPrizeList":
                // A fresh prize list drops any stored choice, so a later exchange needs a new
                // selection.
                commodityUuid = "";
                exchangeQuantity = "";

                if (jArr.length() > 0) {
                    giftRecycler.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);

                    List prizes = new ArrayList();

                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject data = jArr.optJSONObject(i);
                        // Each item is tagged with the request name so AwdListAdapter binds the
                        // prize half of its row.
                        data.put("method", apiName);

                        // openPoint 點數
                        String pointSystem = data.optString("product_point_system");
                        String type = data.optString("product_type");
                        // Items from the OpenPoint point system with type Point are flagged, so
                        // the adapters and dialogs use the open-point picture and the
                        // mobile-number flow for them.
                        if ("OpenPoint".equals(pointSystem) && "Point".equals(type)) {
                            data.put("isOpenPoint", true);
                            data.put("open_point_pic", R.drawable.edupoint_openpoint);
                        }

                        prizes.add(data);
                    }

                    // This role test is wider than the one in setupRecycler: assistants and
                    // all-prize viewers also get the single-column manage list here.
                    if ((RoleHelper.isAdmin()
                            || RoleHelper.canAssistExchange()
                            || RoleHelper.canVerifyExchange()
                            || RoleHelper.canViewAllPrizes())
                            && !fromChoose) {
                        giftRecycler.setLayoutManager(new LinearLayoutManager(this));
                        giftRecycler.setAdapter(degreeAdapter);
                        degreeAdapter.setItems(prizes);
                    } else {
                        giftRecycler.setLayoutManager(new GridLayoutManager(this, 3));
                        giftRecycler.setAdapter(exchangeAdapter);
                        exchangeAdapter.setItems(prizes);
                    }
                } else {
                    // An empty list only shows the no-data text. The recycler was already hidden
                    // by onTabSelected and keeps its old items.
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;
            case "getDegree":
                if (jArr.length() > 0) {
                    giftRecycler.setVisibility(View.VISIBLE);

                    giftRecycler.setLayoutManager(new LinearLayoutManager(this));
                    giftRecycler.setAdapter(degreeAdapter);

                    if (RoleHelper.isStudent())
                        degreeExplainText.setVisibility(View.VISIBLE);

                    noDataText.setVisibility(View.GONE);

                    List degrees = new ArrayList();
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject data = jArr.optJSONObject(i);
                        data.put("method", apiName);
                        degrees.add(data);
                    }

                    // Degrees are sorted by exchange_point in ascending order, so 30, 10, 20
                    // become 10, 20, 30; a missing point counts as 0.
                    Collections.sort(degrees, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject first, JSONObject second) {
                            int point1 = first.optInt("exchange_point");
                            int point2 = second.optInt("exchange_point");
                            return point1 > point2 ? 1 : point1 < point2 ? -1 : 0;
                        }
                    });
                    degreeAdapter.setItems(degrees);
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;
            case "updateExchangeRecord":
            case "updateCommodity":
                // Any exchange or commodity reply sets exchangeUpdated so ExchangeResultTimer
                // stops waiting. A positive value in the first array item means success: a toast
                // and a full onResume refresh follow. Otherwise the server's msg, or the default
                // text, is shown.
                exchangeUpdated = true;

                int rCode = jArr.optJSONObject(0).optInt("value");
                if (rCode > 0) {
                    exchangeSucceeded = true;
                    String msg = "操作成功";
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    onResume();
                } else {
                    String msg = "操作失敗";
                    Toast.makeText(this, paraObj.optString("msg", msg), Toast.LENGTH_SHORT).show();
                }
                break;
            default:

                break;
        }
    }

    /**
     * The key is both the method parameter and the reply name, so it must be getPrizeList or
     * getDegree to match onApiResponse. Admins, all-prize viewers and assistants outside a
     * chosen-student view ask for all prizes. Students asking for degrees also send their idno.
     */
    private void requestPrizeList(String key) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject jObj = new JSONObject();
            jObj.put("method", key);
            jObj.put("activity_uuid", data.optString("uuid"));

            if ("getPrizeList".equals(key) &&
                    (RoleHelper.isAdmin() || RoleHelper.canViewAllPrizes() || RoleHelper.canAssistExchange())
                    && !fromChoose) {
                jObj.put("get_all", "1");
            } else if ("getDegree".equals(key) &&
                    RoleHelper.isStudent()) {
                jObj.put("stdidno", permitStudent.getIdno());
            }
            ApiRequest2 request = new ApiRequest2(this);
            request.sendRequest(key, session.getTargetUrlBase(), "web-ipoint/service/oauth_data/exch/select", jObj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the activity's exchange records. Only the length of the reply list is used, as the
     * pending count on verifyBtn.
     */
    private void requestExchRecordList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject jObj = new JSONObject();
            jObj.put("method", "getExchRecordList");
            jObj.put("activity_uuid", data.optString("uuid"));
            ApiRequest2 request = new ApiRequest2(this);
            request.sendRequest("getExchRecordList", session.getTargetUrlBase(), "web-ipoint/service/oauth_data/exch/select", jObj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the permitted student's records with get_valid_point set. The reply arrives as
     * getValidPoint and carries the sum, used and bid totals.
     */
    private void requestValidPoint() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject jObj = new JSONObject();
            jObj.put("method", "getRecord");
            jObj.put("activity_uuid", data.optString("uuid"));
            jObj.put("permit_idno", permitStudent.getIdno());
            jObj.put("get_valid_point", "1");
            ApiRequest2 request = new ApiRequest2(this);
            request.sendRequest("getValidPoint", session.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/select", jObj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one exchange for permitStudent from the stored fields. The OpenPoint action uses the
     * single-commodity method and adds the mobile number; any other action sends
     * updateExchangeRecord with the plural field names. A user whose role is not std is added as
     * the assisting person. The request is tagged with the action and sent under the name
     * updateExchangeRecord.
     */
    private void requestExchange(String openpoint) {
        String action = openpoint;
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject jObj = new JSONObject();
            jObj.put("activity_uuid", data.optString("uuid"));
            jObj.put("exchange_schno", userInfo.getSchno());
            jObj.put("exchange_role", "std");
            jObj.put("exchange_stdid", permitStudent.getStdId());
            jObj.put("exchange_idno", permitStudent.getIdno());
            jObj.put("exchange_name", permitStudent.getName());

            // A blank or null action becomes empty. The switch would throw on a null string, and
            // the empty value takes the default branch.
            if (StringUtil.isBlank(action))
                action = "";

            switch (action) {
                case "OpenPoint":
                    jObj.put("method", "exchangeOtherPointCommodity");
                    jObj.put("commodity_uuid", commodityUuid);
                    jObj.put("exchange_quantity", exchangeQuantity);
                    jObj.put("mobile", mobile);
                    break;
                default:
                    jObj.put("method", "updateExchangeRecord");
                    jObj.put("commodity_uuids", commodityUuid);
                    jObj.put("exchange_quantitys", exchangeQuantity);
                    break;
            }

            if (!"std".equals(userInfo.getRole())) {
                jObj.put("assist_name", userInfo.getName());
                jObj.put("assist_idno", userInfo.getIdno());
                jObj.put("assist_role", userInfo.getRole());
                jObj.put("assist_posid", userInfo.getPosId());
                jObj.put("assist_posname", userInfo.getPosName());
                jObj.put("assist_schno", userInfo.getSchno());
            }

            jObj.put("prog_dir", "app-ipoint2");

            ApiRequest2 request = new ApiRequest2(this);
            request.sendRequestWithTag("updateExchangeRecord", session.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/exch/update", jObj, session.getAccessToken(), action, 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the tab fragment from tabItems with the given index selected. buildTabs must have
     * filled tabItems first.
     */
    public void showTabBar(int selectIdx) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.switchTabLayout);

        String[] tabItemsStringify = new String[tabItems.size()];

        for (int i = 0; i < tabItems.size(); i++) {
            tabItemsStringify[i] = tabItems.get(i).toString();
        }

        tabFragment = TabFragment.newInstance(tabItemsStringify, selectIdx, tabItemsStringify.length, 22);

        if (fragment == null) {
            ft.add(R.id.switchTabLayout, tabFragment);
            ft.commit();
        } else {
            ft.replace(R.id.switchTabLayout, tabFragment);
            ft.commit();
        }
    }

    /**
     * Single-column adapter for manage views and the degree tab. Each item's method tag, getDegree
     * or getPrizeList, picks which half of the row layout is shown.
     */
    public class AwdListAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        /**
         * setupRecycler passes an empty list, so getItemCount has a list to read from the start.
         */
        public AwdListAdapter(Context context, List items) {

            this.inflater = LayoutInflater.from(context);

            if (items != null) {
                this.items = items;
            }
        }

        /**
         * Replaces the list and redraws every row; the list is held by reference, not copied.
         */
        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject data = (JSONObject) items.get(position);
            AwdViewHolder awdViewHolder = (AwdViewHolder) holder;

            try {
                // The edit icons are for admins outside a chosen-student view. Both are set on
                // every bind because a recycled holder can show either kind of row.
                if ((RoleHelper.isAdmin() && !fromChoose)) {
                    awdViewHolder.prizeEditBtn.setVisibility(View.VISIBLE);
                    awdViewHolder.degreeEditBtn.setVisibility(View.VISIBLE);
                } else {
                    awdViewHolder.prizeEditBtn.setVisibility(View.GONE);
                    awdViewHolder.degreeEditBtn.setVisibility(View.GONE);
                }

                // Both halves are hidden first so a recycled row shows only the half for its
                // method. An item with any other method shows neither half.
                awdViewHolder.degreeLayout.setVisibility(View.GONE);
                awdViewHolder.prizeLayout.setVisibility(View.GONE);

                String method = data.optString("method");

                switch (method) {
                    case "getDegree":
                        awdViewHolder.degreeLayout.setVisibility(View.VISIBLE);
                        bindDegreeItem(data, (AwdViewHolder) holder);
                        break;
                    case "getPrizeList":
                        awdViewHolder.prizeLayout.setVisibility(View.VISIBLE);
                        bindPrizeItem(data, (AwdViewHolder) holder);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_awd_new, parent, false);
            return new AwdViewHolder(view);
        }

        /**
         * Staff see the number of achievers and the required points. Students see an achieved or
         * not-achieved card whose colours and date depend on achieve_date.
         */
        private void bindDegreeItem(JSONObject data, AwdListAdapter.AwdViewHolder holder) {
            String picture = data.optString("picture");
            String name = data.optString("name");
            String memo = data.optString("memo");
            String point = data.optString("exchange_point", "0");
            String count = data.optString("count", "0");
            String achieveDate = data.optString("achieve_date");

            styler.newStyle().background("#fff4b5").radius(20f)
                    .padding(marginQuarter, marginQuarter, marginDefault, marginDefault)
                    .apply(holder.degreeCount);

            holder.degreeCount.setVisibility(View.GONE);
            holder.degreePointLayout.setVisibility(View.GONE);
            holder.degreeAchievePointLayout.setVisibility(View.GONE);
            holder.degreeAchieveLayout.setVisibility(View.GONE);

            if (!RoleHelper.isStudent()) {
                holder.degreeCount.setVisibility(View.VISIBLE);
                holder.degreePointLayout.setVisibility(View.VISIBLE);
            } else {
                holder.degreeAchievePointLayout.setVisibility(View.VISIBLE);
                holder.degreeAchieveLayout.setVisibility(View.VISIBLE);
            }

            holder.degreeTitle.setText(name);
            holder.degreeMemo.setText(memo);
            holder.degreeNeedPoint.setText(point);

            // The highlight runs from the first space up to, but not including, the last
            // character. A count of 12 gives a 9-character text and a span of [4, 8), which covers
            // the number and its two spaces.
            String countRemind = String.format("達成人數 %s 人", count);
            SpannableString ss = new SpannableString(countRemind);
            ss.setSpan(new ForegroundColorSpan(
                            Color.parseColor("#2f98c6")), countRemind.indexOf(" "), countRemind.length() - 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.degreeCount.setText(ss);

            if (StringUtil.isBlank(picture)) {
                holder.degreePic.setImageResource(R.drawable.icon_ipoint_default_pic);
            } else {
                String picUrl = session.getTargetUrlBase().concat(picture);
                Glide.with(IpointAwdActivity.this).load(picUrl)
                        .error(R.drawable.icon_ipoint_default_pic)
                        .into(holder.degreePic);
            }

            if (RoleHelper.isStudent()) {
                holder.degreeAchievePoint.setText(point);
                String color1 = "";
                String color2 = "";
                String color3 = "";
                // A blank achieve_date means not yet achieved: the texts and point icon turn grey
                // and no date shows. Otherwise the date is formatted and the achieved colours are
                // applied.
                if (StringUtil.isBlank(achieveDate)) {
                    String achieveText = "尚未達成";
                    holder.degreeAchievePic.setVisibility(View.GONE);
                    holder.degreeAchieveDate.setVisibility(View.GONE);

                    holder.degreeAchieveTitle.setText(achieveText);
                    holder.degreeAchieveTitle.setTextColor(ColorStateList.valueOf(Color.parseColor("#b4b4b4")));
                    holder.degreeAchievePointTitle.setTextColor(ColorStateList.valueOf(Color.parseColor("#b4b4b4")));
                    holder.degreeAchievePoint.setTextColor(ColorStateList.valueOf(Color.parseColor("#b4b4b4")));
                    holder.degreeAchievePointPic.setImageTintList(ColorStateList.valueOf(Color.parseColor("#b4b4b4")));

                    color1 = "#b4b4b4";
                    color2 = "#ffffff";
                    color3 = "#e3e3e3";
                } else {
                    String achieveText = "達成！";
                    holder.degreeAchievePic.setVisibility(View.VISIBLE);
                    holder.degreeAchieveDate.setVisibility(View.VISIBLE);
                    holder.degreeAchieveDate.setText(DateUtil.formatDate(achieveDate, true, "7"));

                    holder.degreeAchieveTitle.setText(achieveText);
                    holder.degreeAchieveTitle.setTextColor(ColorStateList.valueOf(Color.parseColor("#ff9d00")));
                    holder.degreeAchievePointTitle.setTextColor(ColorStateList.valueOf(Color.parseColor("#8b8b8b")));
                    holder.degreeAchievePoint.setTextColor(ColorStateList.valueOf(Color.parseColor("#05b2ab")));
                    holder.degreeAchievePointPic.setImageTintList(null);

                    color1 = "#000000";
                    color2 = "#fffae5";
                    color3 = "#ffce5d";
                }
                holder.degreeTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(color1)));
                holder.degreeMemo.setTextColor(ColorStateList.valueOf(Color.parseColor(color1)));
                styler.newStyle().background(color2)
                        .radius(marginHalf)
                        .stroke(1f, color3)
                        .pressedStroke(1f, color3)
                        .apply(holder.degreeAchieveBackground);
            }

            // The listener checks isAdmin again because it is attached on every bind, even when
            // the icon is hidden.
            holder.degreeEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!RoleHelper.isAdmin())
                        return;

                    Intent intent = new Intent();
                    intent.putExtra("function", "newAwd");
                    intent.putExtra("data", IpointAwdActivity.this.data.toString());
                    intent.putExtra("awd_object", data.toString());
                    intent.putExtra("isDegree", true);

                    intent.setClass(IpointAwdActivity.this, IpointNewAwdActivity.class);
                    startActivity(intent);
                }
            });
            // Students cannot open the achiever list. Admins and verifiers open it with both the
            // activity data and this degree.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (RoleHelper.isStudent())
                        return;

                    if (RoleHelper.isAdmin() || RoleHelper.canVerifyExchange()) {
                        Intent intent = new Intent(IpointAwdActivity.this, IpointDegreeListActivity.class);
                        intent.putExtra("activity_data", IpointAwdActivity.this.data.toString());
                        intent.putExtra("degree_data", data.toString());
                        startActivity(intent);
                    }
                }
            });
        }

        /**
         * Binds one prize row: name, expiry, remaining count, points and picture, plus edit and
         * record buttons whose actions depend on the role.
         */
        private void bindPrizeItem(JSONObject data, AwdListAdapter.AwdViewHolder holder) {
            String picture = data.optString("picture");
            String name = data.optString("name");
            String uuid = data.optString("uuid");
            String point = data.optString("exchange_point", "0");
            String supply = data.optString("supply_quantity", "0");
            String rest = data.optString("rest_quantity", "0");
            boolean isForever = "1".equals(data.optString("forever"));
            String endDate = data.optString("edate");

            // a non-numeric quantity throws here and skips the rest of the binding
            Double.parseDouble(supply);
            Double.parseDouble(rest);

            styler.newStyle().background("#fff4b5").radius(20f)
                    .padding(marginQuarter, marginQuarter, marginDefault, marginDefault)
                    .apply(holder.prizeCount);
            styler.newStyle().pressedBackground("#ffb100", "#df9100")
                    .radius(marginHalf)
                    .padding(marginHalf, marginHalf, marginDefault, marginDefault)
                    .apply(holder.prizeRecordBtn);

            holder.prizeTitle.setText(name);
            // When forever is "1", a fixed label is shown instead of the formatted edate.
            holder.prizeMemo.setText("兌換期限 " +
                    (isForever ? "永久" :
                            DateUtil.format(endDate, "YYY-MM-dd HH:mm")));

            String remain;
            // One specific rest value is shown as a fixed label with no count. That label has no
            // space, so highlightStart is -1 and no span is set. Otherwise rest 5 gives a
            // 6-character text and a span of [2, 5).
            if (rest.equals("9999999999999")) {
                remain = "無限";
            } else {
                remain = String.format("剩餘 %s 份", rest);
            }
            SpannableString ss = new SpannableString(remain);
            int highlightStart = remain.indexOf(" ");
            if (highlightStart >= 0) {
                ss.setSpan(new ForegroundColorSpan(
                                Color.parseColor("#2f98c6")), highlightStart, remain.length() - 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            holder.prizeCount.setText(ss);

            holder.prizeNeedPoint.setText(String.format("%s", point));

            if (StringUtil.isBlank(picture)) {
                holder.prizePic.setImageResource(R.drawable.icon_ipoint_default_pic);
            } else {
                String picUrl = session.getTargetUrlBase().concat(picture);
                Glide.with(IpointAwdActivity.this).load(picUrl)
                        .error(R.drawable.icon_ipoint_default_pic)
                        .into(holder.prizePic);
            }

            int openPointDrawable = data.optInt("open_point_pic", 0);
            if (openPointDrawable != 0) {
                holder.prizePic.setImageResource(openPointDrawable);
            }


            holder.prizeEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!RoleHelper.isAdmin() || fromChoose)
                        return;

                    Intent intent = new Intent();
                    intent.putExtra("function", "newAwd");
                    intent.putExtra("data", IpointAwdActivity.this.data.toString());
                    intent.putExtra("awd_object", data.toString());

                    intent.setClass(IpointAwdActivity.this, IpointNewAwdActivity.class);
                    startActivity(intent);
                }
            });
            // Managers outside a chosen-student view get the single-prize record screen with this
            // prize's name, uuid and images. Everyone else gets the plain award record screen.
            holder.prizeRecordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(IpointAwdActivity.this, IpointRecordActivity.class);
                    intent.putExtra("data", IpointAwdActivity.this.data.toString()).putExtra("isAwdRecord", true);
                    if ((RoleHelper.isAdmin() || RoleHelper.canAssistExchange() || RoleHelper.canVerifyExchange() || RoleHelper.canViewAllPrizes()) && !fromChoose) {
                        intent.putExtra("picture", picture);
                        intent.putExtra("open_point_pic", openPointDrawable);
                        intent.putExtra("prize_name", name);
                        intent.putExtra("prize_uuid", uuid);
                        intent.putExtra("isSinglePrize", true);
                    }
                    startActivity(intent);
                }
            });
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        /**
         * Holds the views of both the degree half and the prize half of one row, so binding can
         * switch halves without inflating the layout again.
         */
        class AwdViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            LinearLayout degreeLayout;
            LinearLayout prizeLayout;

            ImageView degreePic;
            ImageView prizePic;

            AlleTextView degreeTitle;
            AlleTextView prizeTitle;
            ImageView degreeEditBtn;
            ImageView prizeEditBtn;

            AlleTextView degreeMemo;
            AlleTextView prizeMemo;

            AlleTextView degreeCount;
            AlleTextView prizeCount;

            AlleTextView degreeNeedPoint;
            AlleTextView prizeNeedPoint;

            AlleTextView prizeRecordBtn;

            // degree
            LinearLayout degreePointLayout;
            LinearLayout degreeAchievePointLayout;
            AlleTextView degreeAchievePointTitle;
            ImageView degreeAchievePointPic;
            AlleTextView degreeAchievePoint;

            ConstraintLayout degreeAchieveLayout;
            LinearLayout degreeAchieveBackground;
            LinearLayout degreeAchieveDateLayout;
            AlleTextView degreeAchieveTitle;
            AlleTextView degreeAchieveDate;
            ImageView degreeAchievePic;


            AwdViewHolder(View view) {
                super(view);

                itemLayout = view.findViewById(R.id.layout);
                prizeLayout = view.findViewById(R.id.layout_prize);

                prizePic = view.findViewById(R.id.prize_pic);
                prizeTitle = view.findViewById(R.id.tv_prize_title);
                prizeEditBtn = view.findViewById(R.id.prize_edit_btn);
                prizeMemo = view.findViewById(R.id.tv_prize_memo);
                prizeCount = view.findViewById(R.id.tv_prize_count);
                prizeNeedPoint = view.findViewById(R.id.tv_prize_need_point);
                prizeRecordBtn = view.findViewById(R.id.tv_prize_record_btn);

                degreeLayout = view.findViewById(R.id.layout_degree);
                degreePic = view.findViewById(R.id.degree_pic);
                degreeEditBtn = view.findViewById(R.id.degree_edit_btn);
                degreeTitle = view.findViewById(R.id.tv_degree_title);
                degreeMemo = view.findViewById(R.id.tv_degree_memo);
                degreeCount = view.findViewById(R.id.tv_degree_count);
                degreeNeedPoint = view.findViewById(R.id.tv_degree_need_point);

                degreePointLayout = view.findViewById(R.id.layout_degree_point);
                degreeAchievePointLayout = view.findViewById(R.id.linear_std_degree_achieve_point);
                degreeAchievePointTitle = view.findViewById(R.id.tv_degree_achieve_point_title);
                degreeAchievePointPic = view.findViewById(R.id.degree_achieve_point_pic);
                degreeAchievePoint = view.findViewById(R.id.tv_degree_achieve_point);

                degreeAchieveLayout = view.findViewById(R.id.layout_std_degree_achieve);
                degreeAchieveBackground = view.findViewById(R.id.linear_degree_achieve_background);
                degreeAchieveDateLayout = view.findViewById(R.id.linear_degree_achieve_date);
                degreeAchieveTitle = view.findViewById(R.id.tv_degree_achieve_title);
                degreeAchieveDate = view.findViewById(R.id.tv_degree_achieve_date);
                degreeAchievePic = view.findViewById(R.id.degree_achieve_pic);
            }
        }
    }

    /**
     * Grid adapter for students, chosen-student views and other non-manager roles. Each cell shows
     * a prize and an exchange button that opens the matching dialog.
     */
    public class ExchangeAdapter extends RecyclerView.Adapter {
        private final Context context;
        private final LayoutInflater inflater;
        private List items;

        public ExchangeAdapter(Context context, List items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);

            if (items != null) {
                this.items = items;
            }

        }

        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject data = (JSONObject) items.get(position);
            ExchangeViewHolder exchangeViewHolder = (ExchangeViewHolder) holder;

            // The button is restyled on every bind, so a recycled cell always has the same look.
            styler.newStyle().pressedBackground("#ffb100", "#df9100")
                    .radius(4f)
                    .padding(marginQuarter, marginQuarter, marginDefault, marginDefault)
                    .apply(exchangeViewHolder.exchangeBtn);

            try {
                String pName = data.optString("name");
                String picture = data.optString("picture");
                int cost = data.optInt("exchange_point");
                int rest = data.optInt("rest_quantity", 0);

                exchangeViewHolder.nameText.setText(pName);

                // Everything after the two-character prefix is coloured: rest 15 gives a span of
                // [2, 4).
                String remain = String.format("剩餘%s", rest);
                SpannableString ss = new SpannableString(remain);
                ss.setSpan(new ForegroundColorSpan(
                                Color.parseColor("#2f98c6")), 2, remain.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                exchangeViewHolder.countText.setText(ss);

                exchangeViewHolder.needText.setText(String.format("%d", cost));
                RoleHelper.setEllipsize(exchangeViewHolder.nameText, TextUtils.TruncateAt.END, 1);

                if (StringUtil.isBlank(picture)) {
                    exchangeViewHolder.icon.setImageResource(R.drawable.icon_ipoint_default_pic);
                } else {
                    String picUrl = session.getTargetUrlBase().concat(picture);
                    Glide.with(IpointAwdActivity.this).load(picUrl)
                            .error(R.drawable.icon_ipoint_default_pic)
                            .into(exchangeViewHolder.icon);
                }


                boolean isOpenPoint = data.optBoolean("isOpenPoint", false);
                if (isOpenPoint) {
                    int pic = data.optInt("open_point_pic", 0);
                    exchangeViewHolder.icon.setImageResource(pic);
                }

                exchangeViewHolder.exchangeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // isOpenPoint was set by onApiResponse for OpenPoint items of type Point.
                        // Those go through the three-step mobile flow; all others use the single
                        // quantity dialog.
                        if (isOpenPoint) {
                            showOpenPointDialog(data);
                        } else {
                            showExchangeDialog(data);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_exchange_new, parent, false);
            return new ExchangeViewHolder(view);
        }

        class ExchangeViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView nameText;
            AlleTextView countText;
            AlleTextView needText;
            AlleTextView exchangeBtn;

            ExchangeViewHolder(View view) {
                super(view);
                icon = view.findViewById(R.id.img_icon);
                nameText = view.findViewById(R.id.tv_name);
                countText = view.findViewById(R.id.tv_count);
                needText = view.findViewById(R.id.tv_need);
                exchangeBtn = view.findViewById(R.id.btn_exchange);
            }
        }
    }

    /**
     * After an open-point request, checks exchangeUpdated on every tick. Once the reply has
     * arrived it cancels itself, closes the check dialog and opens the success dialog only if
     * exchangeSucceeded. If no reply arrives before time runs out, onFinish just closes the
     * dialog.
     */
    private class ExchangeResultTimer extends CountDownTimer {
        private final JSONObject data;
        private final AlertDialog alertDialog;

        ExchangeResultTimer(long millisInFuture, long countDownInterval, JSONObject data, AlertDialog alertDialog) {
            super(millisInFuture, countDownInterval);
            this.data = data;
            this.alertDialog = alertDialog;
        }

        @Override
        public void onTick(long time) {
            // waits until the exchange request has answered
            if (exchangeUpdated) {
                cancel();
                alertDialog.dismiss();
                if (exchangeSucceeded) {
                    showSuccessDialog(data);
                }
            }
        }

        @Override
        public void onFinish() {
            alertDialog.dismiss();
        }
    }

    /**
     * Drives the regular exchange dialog through two states, told apart by whether numPickLayout
     * is visible: picking a quantity, then confirming it. The count array is shared with
     * showExchangeDialog. The chosen prize goes into the activity's commodityUuid and
     * exchangeQuantity fields for requestExchange.
     */
    public class ExchangeDialogListener implements View.OnClickListener {
        private final AlertDialog alertDialog;
        private final AlleTextView numText;
        private final AlleTextView needText;
        private int[] num;
        private final int cost;
        private final int maxLimit;
        private final AlleTextView numInput;
        private final LinearLayout numPickLayout;
        private final FlexboxLayout verifyTextLayout;
        private final LinearLayout confirmLayout;
        private final AlleTextView titleText;
        private final AlleTextView confirmCost;
        private final AlleTextView confirmCommodity;
        private final String pName;
        private final String uuid;

        ExchangeDialogListener(AlertDialog alertDialog, FlexboxLayout verifyTextLayout, LinearLayout numPickLayout, LinearLayout confirmLayout, LinearLayout completeTextLayout,
          AlleTextView titleText, AlleTextView confirmBtn, int maxLimit, int[] num, int cost, AlleTextView completeText,
          AlleTextView cancelBtn, AlleTextView numText, AlleTextView needText, AlleTextView numInput,
          AlleTextView confirmCost, AlleTextView confirmCommodity, String pName, AlleTextView completeMemo,
          AlleTextView completeCommodity, String uuid) {
            this.alertDialog = alertDialog;
            this.verifyTextLayout = verifyTextLayout;
            this.numPickLayout = numPickLayout;
            this.confirmLayout = confirmLayout;
            this.titleText = titleText;
            this.maxLimit = maxLimit;
            this.num = num;
            this.cost = cost;
            this.numText = numText;
            this.needText = needText;
            this.numInput = numInput;
            this.confirmCost = confirmCost;
            this.confirmCommodity = confirmCommodity;
            this.pName = pName;
            this.uuid = uuid;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_plus) {
                if (num[0] == maxLimit) {
                    String message = "數量不足";
                    showAlertDialog(getString(R.string.notice), message);
                    return;
                } else {
                    num[0]++;
                }
            } else if (id == R.id.btn_minus) {
                if (num[0] == 0) {
                    String message = "兌換數量不得少於0";
                    showAlertDialog(getString(R.string.notice), message);
                    return;
                } else {
                    num[0]--;
                }
            } else if (id == R.id.closeBtn || id == R.id.cancelBtn) {
                alertDialog.dismiss();
                return;
            } else if (id == R.id.confirmBtn) {
                // Only the confirm button is guarded against rapid clicks.
                if (!session.isRapidClick()) {
                    if (numPickLayout.getVisibility() != View.VISIBLE) {
                        // the chosen quantity has been confirmed, send the exchange
                        exchangeUpdated = false;
                        exchangeSucceeded = false;
                        // Unlike the open-point flow, no timer runs here: the dialog closes at
                        // once, and onApiResponse shows a toast and refreshes through onResume.
                        requestExchange("");
                        alertDialog.dismiss();
                    } else if (maxLimit != 0) {
                        if (num[0] != 0) {

                            commodityUuid = uuid;
                            exchangeQuantity = numInput.getText().toString();

                            // Switches to the confirmation state, so the next confirm finds
                            // numPickLayout hidden and sends the request. A count of 2 at cost 30
                            // shows 60 and name*2.
                            numPickLayout.setVisibility(View.GONE);
                            confirmLayout.setVisibility(View.VISIBLE);
                            verifyTextLayout.setVisibility(View.VISIBLE);
                            titleText.setText("兌換確認");
                            confirmCost.setText(String.valueOf(num[0] * cost));
                            confirmCommodity.setText(pName + "*" + exchangeQuantity);
                        } else {
                            String message = "請選擇數量";
                            showAlertDialog(getString(R.string.notice), message);
                            return;
                        }
                    } else {
                        String message = "數量不足";
                        showAlertDialog(getString(R.string.notice), message);
                        return;
                    }
                }
                return;
            } else {
                return;
            }

            // Reached only after plus or minus; refreshes the points, the count and the quantity
            // note.
            needText.setText(String.format("%d", num[0] * cost));
            numInput.setText(String.valueOf(num[0]));
            numText.setText(String.format("預計扣除點數(數量%s)", numInput.getText().toString()));
        }
    }
}
