package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import callback.ApiCallback2;

import callback.ApiCallback;
import app.core.GlobalConfig;
import app.core.RefreshListener;
import app.core.TabSelectListener;

import account.AccountManager;
import data.ClassNameLookup;
import data.ModuleManager;
import data.SemesterRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import model.AbsentPresenter;
import model.SemesterItem;
import model.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtil;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentStudentFilterActivity;
import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.util.ViewStyler;
import app.util.ViewUtils;

public class AbsentMainActivity extends BaseActivity implements ApiCallback2, ApiCallback, RefreshListener, TabSelectListener {

    // ── Constants ────────────────────────────────────────────────────
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Request codes must differ from each other so results from detail, student selection and
     * roll-call verification can be told apart.
     */
    private static final int REQ_LEAVE_ACTIVITY = 1991;
    private static final int REQ_SELECT_STUDENTS = 23837;
    private static final int REQ_VERIFY_ROLLCALL = 777;

    // ── Fields ───────────────────────────────────────────────────────
    private String randomId = DateUtil.randomString(8);
    /**
     * Flat list of header and entry rows; openDetail indexes into it by adapter position.
     */
    private ArrayList checkedItems = new ArrayList();
    private ArrayList absentList = new ArrayList();
    private UserProfile accountInfo;

    private String action;
    private boolean isAuditStdLeave;

    private ProgressDialog progressDialog;

    // Adapters
    private MainItemAdapter rollcallAdapter;
    ClassRollCallAdapter historyAdapter;
    AbsentLeaveAdapter leaveAdapter;
    private ClassRollCallAdapter2 adapter;

    // Panel flags
    String headerEnabled = "0";
    String nullOrderFilter = "0";
    String absentFlag = "0";
    /**
     * Sent as stats_type to the filter screen. It is set to "0" or "9" in updateSelectedClass.
     */
    private String classMode = "2";

    private boolean isRestricted = false;
    /**
     * Holds the selected semester, from getSeSem or the semester picker.
     */
    private String rollcallStatus;
    /**
     * Holds the selected school year, from getSeYear or the semester picker.
     */
    private String pageTitle;
    /**
     * Key for the absent date bar. The other date bar uses randomId, so the two bars stay
     * separate.
     */
    private String lastRequestKey = DateUtil.randomString(8);

    private String rollcallType = "1";
    private boolean canAddAbsent = false;

    private boolean hasClass = false;
    /**
     * Maps class code to Boolean. Only a value of true hides a class.
     */
    private final HashMap hiddenClasses = new HashMap();
    private boolean hasSchoolType4 = false;
    private String absOrderList = "";

    // ── Views ────────────────────────────────────────────────────────
    float cornerRadius, itemPadding;
    private LinearLayout containerLayout, absentListLayout;
    private RecyclerView recyclerView;
    private LinearLayout absentLayout;
    private AlleTextView titleText, countText, emptyText;
    private AlleTextView stdRollcallText;
    private LinearLayout absMenuLayout, footerLayout;
    private LinearLayout libraryLayout, classButton;
    private LinearLayout addButton, actionLayout;
    AbsentAdapter absentAdapter;
    private LinearLayout bodyLayout;
    private RecyclerView absentRecycler, recyclerView2;
    private List absentItems = new ArrayList<>();
    private AlleTextView dateText, classText, hintText;
    private LinearLayout noticeLayout;
    private HeaderAdapter headerAdapter;
    private List leaveList = new ArrayList();
    private int absentCount = 0;
    private int doneCount = 0;

    private TabFragment tabFragment;
    private AbsentDetailAdapter detailAdapter;
    private RecyclerView detailRecycler;

    private CardView stopLsnCard;
    private LinearLayout leaveLayout;
    private AlleTextView statusText;
    AlleTextView headerText, footerText;
    RelativeLayout approveSendLayout;
    private LinearLayout bottomLayout;
    private AbsentPresenter presenter;
    CardView approveSendButton;

    // ── Data ─────────────────────────────────────────────────────────
    private String classId;
    private List semesterList;
    private List classList;

    /**
     * Static pass-throughs so other classes in the package can reach private members of a given
     * activity.
     */
    static void callShowBatchApproveDialog(AbsentMainActivity activity) {
        activity.showBatchApproveDialog();
    }

    static void callHandleResult(AbsentMainActivity activity, String first, String second) {
        activity.handleResult(first, second);
    }

    static void callHandleResponse(AbsentMainActivity activity, JSONObject response) throws JSONException {
        activity.handleResponse(response);
    }

    static void callSubmitOauthRequest(AbsentMainActivity activity, String value) {
        activity.submitOauthRequest(value);
    }

    static String getSimpleClassName(AbsentMainActivity activity) {
        return activity.simpleClassName;
    }

    static AlleTextView getClassText(AbsentMainActivity activity) {
        return activity.classText;
    }

    static List getClassList(AbsentMainActivity activity) {
        return activity.classList;
    }

    static ArrayList getAbsentList(AbsentMainActivity activity) {
        return activity.absentList;
    }

    static ArrayList getCheckedItems(AbsentMainActivity activity) {
        return activity.checkedItems;
    }

    static AlleTextView getDateText(AbsentMainActivity activity) {
        return activity.dateText;
    }

    static List getSemesterList(AbsentMainActivity activity) {
        return activity.semesterList;
    }

    static String getRollcallStatus(AbsentMainActivity activity) {
        return activity.rollcallStatus;
    }

    static String getPageTitle(AbsentMainActivity activity) {
        return activity.pageTitle;
    }

    static int getDoneCount(AbsentMainActivity activity) {
        return activity.doneCount;
    }

    static UserProfile getAccountInfo(AbsentMainActivity activity) {
        return activity.accountInfo;
    }

    static LinearLayout getAddButton(AbsentMainActivity activity) {
        return activity.addButton;
    }

    // Loads the panels that are enabled for the current mode
    private void loadByMode() {
        // The absent list loads only when nullOrderFilter or absentFlag is "1". Mode "4" or a
        // restricted account loads by class; every other case loads the teacher roll call.
        if (nullOrderFilter.equals("1") || absentFlag.equals("1")) {
            if (!rollcallType.equals("4") && !isRestricted) {
                loadTeacherRollcall();
            } else {
                loadAbsentByClass();
            }
        }
        if (headerEnabled.equals("1")) {
            loadHeaderCount();
        }
        // Same condition that shows the stop-lesson card in initComponents.
        if (rollcallType.equals("4") || AccountManager.getInstance(this).isLoggedIn()) {
            loadStopLsnStatus();
        }
    }

    /**
     * Names keep the order of classList, so the picked index can be used on classList directly.
     */
    private String[] classNames() {
        String[] items = new String[classList.size()];
        for (int i = 0; i < classList.size(); i++) {
            items[i] = ((AbsentPresenter) classList.get(i)).getName();
        }
        return items;
    }

    // ── Init ─────────────────────────────────────────────────────────

    private void readIntentExtras() {
        // Defaults to false when the activity was not opened with "isFromMsg".
        isAuditStdLeave = getIntent().getBooleanExtra("isFromMsg", false);
        action = getIntent().getStringExtra("method");
    }

    /**
     * Labels keep the order of semesterList, so a dialog index maps straight back to a
     * SemesterItem. Year 110 and semester 2 give "110學年度 第2學期".
     */
    private String[] buildSemesterLabels() {
        semesterList = SemesterRepository.getInstance(this).getSemesters("6", accountInfo.getSeYear(), accountInfo.getSeSem());
        String[] labels = new String[semesterList.size()];
        for (int i = 0; i < semesterList.size(); i++) {
            SemesterItem item = (SemesterItem) semesterList.get(i);
            labels[i] = String.format("%s學年度 第%s學期", item.getYear(), item.getSem());
        }
        return labels;
    }

    private void openFilterActivity(JSONObject payload, String date) {
        Intent filterIntent = new Intent(this, APPAbsentStudentFilterActivity.class);
        filterIntent.putExtra("data", payload.toString());
        filterIntent.putExtra("stats_type", "0");
        filterIntent.putExtra("type", date);
        startActivity(filterIntent);
    }

    private void openFilterActivityWithStats(JSONObject o, String type) {
        // Mode "0" sends stats_type "0", which openFilterActivity already does.
        if (classMode.equals("0")) {
            openFilterActivity(o, type);
            return;
        }

        Intent intent = new Intent(this, APPAbsentStudentFilterActivity.class);
        intent.putExtra("data", o.toString());

        intent.putExtra("stats_type", classMode);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * Order matters. Adapters are created before bindViews, which attaches rollcallAdapter.
     * readWebAbsentMode runs before bindViews and the stop-lesson check, because both read
     * canAddAbsent or rollcallType. Buttons are styled and wired only after bindViews has found
     * them.
     */
    private void initComponents() {
        accountInfo = AccountManager.getInstance(this).getUserProfile();
        rollcallAdapter = new MainItemAdapter(this);
        progressDialog = new ProgressDialog(this);
        presenter = AccountManager.getDefault().getAbsentPresenter();
        headerAdapter = new HeaderAdapter(this);
        adapter = new ClassRollCallAdapter2(this);
        detailAdapter = new AbsentDetailAdapter(this);
        absentAdapter = new AbsentAdapter(this);
        leaveAdapter = new AbsentLeaveAdapter(this);
        historyAdapter = new ClassRollCallAdapter(this);
        // Dimensions are read in pixels and converted to dp before use.
        cornerRadius = ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
        itemPadding = ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin), this);

        readIntentExtras();
        readWebAbsentMode();
        setupNavigationBar();
        setupTabFragment();
        setupDateBar();
        setupAbsentDateBar();
        bindViews();
        styleButtons();
        setupClickListeners();
        setupApproveButton();
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("stdbasicmgt_position")) {
            setupPhotoViews();
        }
        // The stop-lesson card needs both the permission and either mode "4" or a logged-in
        // account; otherwise it is hidden.
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("absent_stop_lsn")
                && (rollcallType.equals("4") || AccountManager.getInstance(this).isLoggedIn())) {
            stopLsnCard.setVisibility(View.VISIBLE);
            showStopLsnPanel();
        } else {
            stopLsnCard.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the account's current year and semester into pageTitle and rollcallStatus, then picks
     * the class. classList must already be built, since the first branch reads it.
     */
    private void updateSelectedClass() {
        pageTitle = accountInfo.getSeYear();
        String sem = rollcallStatus = accountInfo.getSeSem();
        String str = String.format("%s學年度 第%s學期", pageTitle, sem);
        dateText.setText(str);
        String classname = "";
        // With rollcallType "4" or a restricted account, the first visible class is taken. With no
        // classes, hasClass becomes false and classText keeps its old text.
        if (rollcallType.equals("4") || isRestricted) {
            if (classList.size() < 1) {
                hasClass = false;
                return;
            }
            AbsentPresenter p = (AbsentPresenter) classList.get(0);
            classname = p.getName();
            classText.setText(classname);
            classId = p.getClassId();
            hasClass = true;
        } else {
            // A logged-in account with a presenter is tied to that presenter's class: the class
            // picker is hidden and classMode becomes "0". Otherwise classMode is "9" and hasClass
            // is left unchanged.
            if (presenter != null && AccountManager.getInstance(this).isLoggedIn()) {
                classname = presenter.getName();
                classText.setText(classname);
                classId = presenter.getClassId();
                hasClass = true;
                classButton.setVisibility(View.GONE);
                classMode = "0";
            } else {
                classMode = "9";
            }

        }

    }

    // ── Event Listeners ──────────────────────────────────────────────

    private void onRefreshClick(View view) {
        onRefresh();
    }


    /**
     * Adds the selected year and semester to the row object in checkedItems itself, not to a copy,
     * before passing it on. The result comes back under REQ_LEAVE_ACTIVITY.
     */
    private void openDetail(int i) {
        JSONObject obj = (JSONObject) checkedItems.get(i);
        try {
            obj.put("seyear", pageTitle);
            obj.put("sesem", rollcallStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, AbsentStdDetailActivity.class);
        intent.putExtra("data", obj.toString());
        startActivityForResult(intent, REQ_LEAVE_ACTIVITY);
    }

    /**
     * Rebuilds classList from the lookup. A class stays unless its code maps to true in
     * hiddenClasses, so a missing code counts as visible.
     */
    private List filterVisibleClasses() {
        List list = ClassNameLookup.getInstance(this).getClassList();
        classList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            AbsentPresenter item = (AbsentPresenter) list.get(i);
            String code = item.getCode();
            if (!hiddenClasses.containsKey(code) || !(Boolean) hiddenClasses.get(code))
                classList.add(item);
        }
        return classList;
    }

    /**
     * An empty response shows the empty-state text instead of a blank list.
     */
    private void showLeaveList(JSONArray response) throws JSONException {
        leaveList = new ArrayList();
        for (int i = 0; i < response.length(); i++) {
            leaveList.add(response.getJSONObject(i));
        }
        leaveAdapter.notifyDataSetChanged();
        if (leaveList.size() < 1) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    // ── Date Bar ─────────────────────────────────────────────────────

    private void setupAbsentDateBar() {
        // Adds the date bar the first time and replaces it afterwards, so repeated calls never
        // stack two fragments in one container.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.absentModeldatebarLayout) == null) {
            ft.add(R.id.absentModeldatebarLayout, new ModelDatebar(this, lastRequestKey));
            ft.commit();
        } else {
            ft.replace(R.id.absentModeldatebarLayout, new ModelDatebar(this, lastRequestKey));
            ft.commit();
        }
    }

    /**
     * Records whose "del" is "1" are left out. absentCount is the number of remaining records,
     * taken before sorting.
     */
    private void showAbsentRecords(JSONArray response) throws JSONException {
        absentItems = new ArrayList();
        for (int i = 0; i < response.length(); i++) {
            JSONObject item = response.getJSONObject(i);
            String delFlag = item.optString("del");
            if (!"1".equals(delFlag)) {
                absentItems.add(item);
            }
        }
        absentCount = absentItems.size();

        // Errors from building the tab items are swallowed, so the list still refreshes even if
        // the tabs don't.
        try {
            tabFragment.setTabItems(buildTabItems());
        } catch (Exception e) {
        }

        // Newest records first
        Collections.sort(absentItems, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String timeA = a.optString("con_time");
                String timeB = b.optString("con_time");
                return timeB.compareTo(timeA);
            }
        });
        absentAdapter.notifyDataSetChanged();
        if (absentItems.size() < 1) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
        // The list was just rebuilt with no selection, so the footer goes back to the prompt.
        footerText.setText("請勾選假單");
    }

    private void readWebAbsentMode() {
        getIntent().getExtras();
        // Mode "4" or a logged-in account allows adding absences. canAddAbsent stays false
        // otherwise.
        rollcallType = ModuleManager.getInstance(this).getValue("web-absent");
        if (rollcallType.equals("4")) {
            canAddAbsent = true;
        } else if (AccountManager.getInstance(this).isLoggedIn()) {
            canAddAbsent = true;
        }
    }

    // ── UI ───────────────────────────────────────────────────────────

    private void styleButtons() {
        ViewStyler.of(this).gradient(new String[]{"#20a8b4", "#345bdd"}, GradientDrawable.Orientation.LEFT_RIGHT).apply(leaveLayout);
        ViewStyler.of(this).strokeWidth(1).solidColor("#55af8d").applyToAll(new View[]{addButton, actionLayout});
        ViewStyler.of(this).strokeWidth(1).colorPair("#3072D2", "#803072D2").apply(bodyLayout);
        ViewStyler.of(this).solidColor("#ffffff").radius(3.0F).stroke(1.0F, "#9E9E9E").radii(3.0F, 3.0F, 5.0F, 5.0F).applyToAll(new View[]{libraryLayout, classButton});
    }

    /**
     * Flattens students into one list: each student row is marked isHeader and followed by its
     * "libs" entries. Each entry is tagged with the student's stdid. Two students with 1 and 2
     * entries give 5 rows. A student without "libs" adds only its header row. The response objects
     * are changed in place.
     */
    private void showListWithHeaders(JSONArray response) throws JSONException {
        checkedItems = new ArrayList();
        for (int i = 0; i < response.length(); i++) {
            JSONObject obj = response.getJSONObject(i);
            obj.put("isHeader", true);
            checkedItems.add(obj);
            JSONArray leaveList = obj.has("libs") ? obj.getJSONArray("libs") : new JSONArray();
            for (int j = 0; j < leaveList.length(); j++) {
                JSONObject leaveObj = leaveList.getJSONObject(j);
                leaveObj.put("stdid", obj.opt("stdid"));
                checkedItems.add(leaveObj);
            }
        }
        historyAdapter.notifyDataSetChanged();
        if (checkedItems.size() < 1) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Same add-or-replace rule as the absent date bar, keyed by randomId.
     */
    private void setupDateBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            ft.add(R.id.modeldatebarLayout, new ModelDatebar(this, randomId));
            ft.commit();
        } else {
            ft.replace(R.id.modeldatebarLayout, new ModelDatebar(this, randomId));
            ft.commit();
        }
    }

    private void bindViews() {
        containerLayout = findViewById(R.id.rollcallLayout);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(rollcallAdapter);
        absentListLayout = findViewById(R.id.rollcallAbsentLayout);

        titleText = findViewById(R.id.titleText);
        countText = findViewById(R.id.nodata);

        bodyLayout = findViewById(R.id.high_school_rollcallBtn);
        // Shown only with this permission; otherwise the layout keeps its inflated visibility.
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("ntpc_highschool_rollcall"))
            bodyLayout.setVisibility(View.VISIBLE);
        actionLayout = findViewById(R.id.addBtn2);
        // Shown only when readWebAbsentMode allowed adding; it ran earlier in initComponents.
        if (canAddAbsent) actionLayout.setVisibility(View.VISIBLE);
        noticeLayout = findViewById(R.id.stdRollcallLayout);
        stdRollcallText = findViewById(R.id.stdRollcallText);
        absentLayout = findViewById(R.id.absentLayout);
        addButton = findViewById(R.id.addBtn);

        absentRecycler = findViewById(R.id.absentRecyclerView);
        absentRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        absMenuLayout = findViewById(R.id.absMenuLayout);
        libraryLayout = findViewById(R.id.absSemBtn);
        classButton = findViewById(R.id.absClsBtn);
        dateText = findViewById(R.id.absSemText);
        classText = findViewById(R.id.absClsText);

        footerLayout = findViewById(R.id.searchBtn);
        emptyText = findViewById(R.id.nodata2);
        hintText = findViewById(R.id.hintText);
        stopLsnCard = findViewById(R.id.stop_lsn_card);
        leaveLayout = findViewById(R.id.stop_lsn_layout);
        statusText = findViewById(R.id.stop_lsnText);
        approveSendButton = findViewById(R.id.approveMultiSendBtn);
        approveSendLayout = findViewById(R.id.approveMultiSendLayout);
        headerText = findViewById(R.id.approveSelectAllBtn);
        footerText = findViewById(R.id.approveSelectCountText);
        bottomLayout = findViewById(R.id.morningCheckLayout);
    }

    private void setupClickListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(AbsentMainActivity.this, StdLeaveSelectClsStdActivity.class);
                startActivityForResult(i, REQ_SELECT_STUDENTS);
            }
        });

        actionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Routes through addButton, so both buttons open the same screen under
                // REQ_SELECT_STUDENTS.
                addButton.performClick();
            }
        });

        bodyLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                submitOauthRequest("ntpc_highschool_login");
            }
        });

        libraryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // -1 leaves nothing preselected. "which" indexes semesterList, so the labels shown
                // must be in the same order.
                new AlertDialog.Builder(AbsentMainActivity.this).setTitle("請選擇學年期").setSingleChoiceItems(getLeaveTypes(AbsentMainActivity.this), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SemesterItem item = (SemesterItem) semesterList.get(which);
                        setSelectedDate(AbsentMainActivity.this, item.getYear());
                        setRollcallStatus(AbsentMainActivity.this, item.getSem());
                        // Built from pageTitle and rollcallStatus after the two calls above, so
                        // those calls must run first.
                        String str = String.format("%s學年度 第%s學期", pageTitle, rollcallStatus);
                        dateText.setText(str);
                        reloadDisplay();
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        classButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // "which" indexes classList, so the names shown must follow classList order.
                new AlertDialog.Builder(AbsentMainActivity.this).setTitle("請選擇班級").setSingleChoiceItems(getPeriodNames(AbsentMainActivity.this), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AbsentPresenter p = (AbsentPresenter) classList.get(which);
                        classText.setText(p.getName());
                        setLeaveCode(AbsentMainActivity.this, p.getClassId());
                        reloadDisplay();
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        absentListLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openRecordsDialog(AbsentMainActivity.this);
            }
        });

        footerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(AbsentMainActivity.this, StdLeaveSelectClsStdActivity.class);
                // Opened in search mode with plain startActivity, so no result comes back.
                intent.putExtra("is_search", true);
                startActivity(intent);
            }
        });

        stopLsnCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AbsentMainActivity.this, StopLsnActivity.class));
            }
        });

        approveSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBatchApproveDialog();
            }
        });

        headerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Which way the toggle runs is decided by the button's current label. Selecting
                // counts every item, and clearing counts zero. With 7 items, the first tap checks
                // all 7 and shows "已選擇 7筆假單". The next tap unchecks them and shows the prompt
                // again.
                int selectedCount = getAbsentItems(AbsentMainActivity.this).size();
                final boolean selectAll = headerText.getText().toString().equals(getString(R.string.select_all));
                if (selectAll) {
                    headerText.setText(R.string.dis_select_all);
                } else {
                    selectedCount = 0;
                    headerText.setText(R.string.select_all);

                }
                for (int i = 0; i < getAbsentItems(AbsentMainActivity.this).size(); i++) {
                    JSONObject absentObj = (JSONObject) (getAbsentItems(AbsentMainActivity.this)).get(i);
                    try {
                        // Every item gets the same checked value, so any earlier per-item choices
                        // are overwritten.
                        absentObj.put("checked", selectAll);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                absentAdapter.notifyDataSetChanged();
                if (selectedCount == 0) {
                    footerText.setText("請勾選假單");
                } else {
                    footerText.setText(String.format("已選擇 %d筆假單", selectedCount));
                }
            }
        });
        noticeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The verification result comes back under REQ_VERIFY_ROLLCALL.
                startActivityForResult(new Intent(AbsentMainActivity.this, AbsentVerifyStdRollcallActivity.class), REQ_VERIFY_ROLLCALL);
            }
        });
    }
}
