/*
 * Runs the student attendance screen. A top function tag switches among three areas: the day's
 * roll call list, a leave slip area with three sub tabs (approval, query, statistics), and a
 * morning check fragment. Startup goes onCreate, then initComponents, then loadOptions. The
 * getoption answer lands in applyRollcallConfig, which stores the server switches that decide
 * which requests go out and which rows appear, and then fires the day's requests through
 * refreshRollcall. Every request is sent through ApiRequest2 under an API name. onApiSuccess or
 * onApiError dispatches each answer by that name into list fields, and the inner adapters read
 * those fields back through the static accessors near the end. The two date bars report picks
 * through onDateSelected, which reloads whichever area is visible.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import account.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.core.AppLog;
import app.core.DateSelectListener;
import app.core.GlobalConfig;
import app.core.RefreshListener;
import app.core.TabSelectListener;
import app.util.ViewStyler;
import app.util.ViewUtils;
import base.BaseActivity;
import callback.ApiCallback2;
import callback.ApiCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.makeramen.roundedimageview.RoundedImageView;
import core.AppSettings;
import data.ClassNameLookup;
import data.ModuleManager;
import data.SemesterRepository;
import data.StudentRepository;
import feature.FeatureFlags;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import leave.ColorUtil;
import model.AbsentPresenter;
import model.SemesterItem;
import model.UserProfile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import photo.PhotoLoader;
import request.ApiRequest2;
import tw.com.gartavan.app.scss12.schapp.models.absent.morning_check.fragment.AbsentMorningCheckFragment;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentClsDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentStudentFilterActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentSchoolActivity;
import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/**
 * The activity implements both API callback interfaces and the refresh, tab and date listener
 * interfaces. Request answers, FunctionTag and TabFragment selections, and ModelDatebar picks
 * therefore all come back to this one instance. That instance owns every list field the inner
 * adapters read.
 */
public class AbsentMainActivity extends BaseActivity implements ApiCallback2, ApiCallback, RefreshListener, TabSelectListener, DateSelectListener {


    /**
     * The top function tag fragment that setupModelTabs creates. It is kept so applyRollcallConfig
     * can highlight tab 1 when the screen was opened from a leave approval message.
     */
    private FunctionTag functionTag;

    /**
     * Keeps only the part after the last dot of the class name, so this class yields
     * AbsentMainActivity. It is used as the log tag in every AppLog call here.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    /**
     * Profile of the signed-in user, read once in initComponents. It supplies the school year,
     * semester, teacher id, role, school code and class number that later requests and checks use.
     */
    private UserProfile accountInfo;
    /**
     * Rows of the roll call list that MainItemAdapter draws. refreshDisplayList replaces this list
     * wholesale from absenceRecords, leaveRecords and earlyRecords, in that order.
     */
    private ArrayList displayList = new ArrayList();
    /**
     * Lesson statistics rows from the getManagerRollcallLesson answer. loadStatistics tags each
     * one with itemtype nablsn_stat so MainItemAdapter binds it as a statistics card.
     */
    private ArrayList leaveRecords = new ArrayList();
    /**
     * Rows built by handleResponse from the getTeaRollcallLesson answer, in this order: the tutor
     * class roll call item, the optional other-class header, and the teacher's lessons.
     */
    private ArrayList earlyRecords = new ArrayList();
    /**
     * Card reader statistics groups from the rfidattendgroup answer. refreshDisplayList marks each
     * one as a header row (isHeader).
     */
    private ArrayList absenceRecords = new ArrayList();

    /**
     * Number of slips waiting for approval, counting only those whose del is not "1".
     * buildTabItems puts this number on the first sub tab.
     */
    private int absentCount = 0;

    /**
     * The roll call date held by the main date bar. DateUtil.now(8) seeds it, and onDateSelected
     * replaces it when that bar is visible. Most roll call requests send it as date.
     */
    private String randomId = DateUtil.now(8);
    
    /**
     * The roll call list on the main area, driven by rollcallAdapter.
     */
    private RecyclerView recyclerView;
    /**
     * Filled in bindViews. Several names do not match their views: bodyLayout is the high school
     * roll call button, footerLayout is the search button, leaveLayout is the stop lesson layout,
     * classButton is the class picker, and libraryLayout (declared below) is the semester picker.
     */
    private LinearLayout containerLayout, bodyLayout, noticeLayout, footerLayout, leaveLayout, classButton, absMenuLayout, absentLayout;
    AlleTextView titleText;
    /**
     * Also filled in bindViews. headerText is the select-all button of the approval tab,
     * footerText is its selected-count line, and countText is the empty message of the roll call
     * list.
     */
    private AlleTextView headerText, footerText, dateText, classText, countText, classText2;
    /**
     * bottomLayout is the container of the morning check fragment. addButton and actionLayout both
     * open the student selection screen.
     */
    private LinearLayout bottomLayout, absentListLayout, actionLayout, addButton;
    /**
     * The empty message shared by all three leave sub tabs. Whichever list loaded last sets its
     * visibility.
     */
    private AlleTextView emptyText;
    /**
     * The stop lesson survey card. It is shown only with the absent_stop_lsn permission and add
     * rights; its status line is set by the get_stop_lsn answer.
     */
    private CardView stopLsnCard;
    AlleTextView statusText;
    private LinearLayout libraryLayout;
    /**
     * Rows of the statistics sub tab. Each student header row (isHeader true) is followed by that
     * student's absence entries; showListWithHeaders builds the list and ClassRollCallAdapter
     * draws it.
     */
    private ArrayList checkedItems = new ArrayList();
    /**
     * Classes offered by the class picker, rebuilt by filterVisibleClasses. Classes of years
     * mapped to true in hiddenClasses are left out.
     */
    private List classList;

    /**
     * The leave sub tab bar that setupTabs creates. It stays null until the leave function is
     * first opened, which is why calls on it are guarded or wrapped in a try.
     */
    private TabFragment tabFragment;
    /**
     * The approve or return confirmation that is currently open. It is kept in a field so the
     * button listeners built in the same method can dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * The signed-in teacher's homeroom class from AccountManager. It can be null; several callers
     * check that before reading the class name or id.
     */
    private AbsentPresenter presenter;
    /**
     * Shared loading dialog. The single and batch approval paths replace it with a new instance
     * that cannot be cancelled by touching outside, so the later dismiss calls close that
     * instance.
     */
    private ProgressDialog progressDialog;
    /**
     * Draws today's absent students (absentList) in the records dialog.
     */
    private AbsentDetailAdapter detailAdapter;
    /**
     * Draws the slips waiting for approval (absentItems) on sub tab 0.
     */
    AbsentAdapter absentAdapter;
    /**
     * Draws the query tab's slips (leaveList) on sub tab 1.
     */
    AbsentLeaveAdapter leaveAdapter;
    /**
     * Holds the selected school year, not a title. Both updateSelectedClass and the semester
     * picker write it, and it is sent as seyear to smscalc and to the detail screen.
     */
    private String pageTitle;
    /**
     * hasSchoolType4 is true when any year in basyear has schtype "4". isAuditStdLeave comes from
     * the isFromMsg intent extra.
     */
    private boolean hasSchoolType4, isAuditStdLeave;
    /**
     * rollcallStatus holds the selected semester. action is the method extra of the intent.
     * absOrderList holds the comma-joined lesson orders from getSetnyearlsn.
     */
    private String rollcallStatus, action, absOrderList = "";
    /**
     * Today's absent students from the getAbsentList answer. showRecordsDialog shows them, and the
     * absent banner counts them.
     */
    private ArrayList absentList = new ArrayList();
    private ArrayList absentList2 = new ArrayList();
    /**
     * Server switches, where "1" means on. headerEnabled holds late_mgt (statistics header cards),
     * leaveMgt holds leave_mgt (second card reader row), nullOrderFilter holds rollcall_status1
     * (class roll call), and absentFlag holds rollcall_status2 (lesson roll call).
     */
    String headerEnabled = "0", leaveMgt = "0", nullOrderFilter = "0", absentFlag = "0";
    boolean isDaySet = false;
    /**
     * Statistics scope sent as stats_type. The default is "2"; "0" is a logged-in homeroom
     * teacher's own class; "9" means no scope, and then loadRfidAttendGroup sends nothing.
     */
    private String classMode = "2";
    /**
     * Deadline taken from rollcall_etime1. It is shown on the school-wide summary card unless
     * feature 3 is on.
     */
    private String rollcallEndTime = "";
    /**
     * "1" for approve and "2" for return. The updateAbs answer uses it to choose its success
     * wording, so it must be set before the request is sent.
     */
    private String approveFlag = "";
    /**
     * Parents list in the emergency dialog, drawn from classList2.
     */
    private ClassRollCallAdapter2 adapter;
    /**
     * recyclerView2 and detailRecycler are looked up again inside each emergency dialog.
     * absentRecycler is the shared list of the leave sub tabs, and each tab swaps in its own
     * adapter.
     */
    private RecyclerView recyclerView2, absentRecycler, detailRecycler;
    /**
     * Draws the push history (smsList) inside the emergency dialog, whatever its name suggests.
     */
    private HeaderAdapter headerAdapter;
    /**
     * Adapter of the main roll call list (displayList).
     */
    private MainItemAdapter rollcallAdapter;
    private AlleTextView hintText;
    CardView approveSendButton;
    RelativeLayout approveSendLayout;
    /**
     * True when the user's teacher id is listed in rollcall_teaids1. Such a user gets the class
     * picker, the whole-school summary card and auth "4" on roll call screens.
     */
    private boolean isRestricted = false;
    private String teaRollcallForAll = "0";
    /**
     * Derived from tea_rollcall_for_all being "1". Together with role sch, rollcallType "3" and a
     * user who is not logged in as a homeroom teacher, it adds the other-class roll call header.
     */
    private boolean isTeaRollcallForAll = false;
    /**
     * Index of the open leave sub tab. It is written at the end of onSubTabSelected, so a refused
     * tab can fall back to it and setupTabs reopens it.
     */
    private int doneCount = 0;
    private int pendingCount = 0;
    /**
     * Date held by the query tab's date bar, sent as sdate by loadNormalLeave.
     */
    private String lastRequestKey = DateUtil.now(8);
    /**
     * The student shown in the emergency dialog. After a notice is sent, onNotificationSent
     * reloads that student's push history.
     */
    private JSONObject pendingJson;

    /**
     * Slips waiting for approval, sorted newest first. Each slip's checked key carries its
     * checkbox state for the batch approval.
     */
    private List absentItems = new ArrayList();
    private List groupList;
    /**
     * Slips of the query tab from the normal answer.
     */
    private List leaveList = new ArrayList();
    /**
     * Value of the web-absent module entry. "4" acts as whole-school rights, and "3" allows the
     * other-class header and passes homeroom details to the morning check.
     */
    private String rollcallType = "1";
    /**
     * True for rollcallType "4" or a logged-in homeroom teacher. It shows the add buttons on the
     * roll call area and on the query tab.
     */
    private boolean canAddAbsent = false;
    /**
     * Whether a class is selected. The query and statistics tabs refuse to open without one.
     */
    private boolean hasClass;
    ClassRollCallAdapter historyAdapter;
    /**
     * Tab descriptors (name, icons and, on the first, a count) rebuilt by buildTabItems and turned
     * into the sub tab bar by setupTabs.
     */
    private ArrayList selectedItems = new ArrayList();

    // year -> whether that year's schtype is "4"
    private final HashMap hiddenClasses = new HashMap<String, Boolean>();

    private String searchText = "";
    /**
     * Parents of the emergency dialog's student. Each entry is tagged with stdid when the dialog
     * builds it.
     */
    private ArrayList classList2 = new ArrayList();
    /**
     * auditTotal counts the batch approval requests sent and auditedCount counts their answers,
     * successes and errors alike. The loading dialog closes when the two meet.
     */
    int auditTotal = 0;
    int auditedCount = 0;

    /**
     * Corner radius and padding for the date chips in slip rows, converted from the margin
     * dimensions into dp in initComponents.
     */
    float cornerRadius;
    float itemPadding;

    /**
     * Builds a new NavigationBar each time. It is added if modeltopLayout is empty and otherwise
     * replaces the bar already there, so repeated calls never stack two bars.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        // The left chevron runs onRefreshClick, then onRefresh, then onBackClick, which finishes
        // the activity.
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1,
                v -> onRefreshClick(v)));
        // Feature 3 switches the title between two fixed texts.
        navigationBar.setTitleText(FeatureFlags.isEnabled(3) ? "上課YO" : "學生出缺席");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    /**
     * Turns ColorUtil's tag names into [{tagName: ...}, ...] in the same order. FunctionTag's tab
     * index follows that order, and onFunctionSelected handles indexes 0, 1 and 2.
     */
    private JSONArray buildTagJsonArray() {
        JSONArray jsonArray = new JSONArray();
        String[] tagNames = ColorUtil.getTagNames();

        for (int i = 0; i < tagNames.length; i++) {
            JSONObject item = new JSONObject();
            try {
                item.put("tagName", tagNames[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(item);
        }
        return jsonArray;
    }

    /**
     * Handles the getoption answer. It first stores the switches and then derives the class list,
     * the selected class and the first loads from them. The order of the final calls matters:
     * filterVisibleClasses needs hiddenClasses, updateSelectedClass needs isRestricted and
     * rollcallType, and refreshCounts sends the requests whose answers read the switches.
     */
    private void applyRollcallConfig(JSONObject json) {
        // Closes the loading dialog that loadOptions opened.
        progressDialog.dismiss();
        // optJSONObject returns null when a key is missing, so each block below runs only when its
        // part came back.
        JSONObject config = json.optJSONObject("config");
        JSONObject rollcallConfig = json.optJSONObject("rollcallconfig");
        JSONObject sysconfig = json.optJSONObject("sysconfig");

        if (config != null) {
            // optString returns an empty string for a missing key, so a switch the server omits
            // compares unequal to "1" and counts as off.
            headerEnabled = config.optString("late_mgt");
            leaveMgt = config.optString("leave_mgt");
            teaRollcallForAll = config.optString("tea_rollcall_for_all");
            isTeaRollcallForAll = "1".equals(teaRollcallForAll);

        }

        if (rollcallConfig != null) {
            nullOrderFilter = rollcallConfig.optString("rollcall_status1");
            absentFlag = rollcallConfig.optString("rollcall_status2");
            rollcallEndTime = rollcallConfig.optString("rollcall_etime1");
            // "T1,T2" splits into two ids. Any id equal to the user's teacher id sets
            // isRestricted. A match is never undone here; the flag only starts out false.
            String[] teaIds = rollcallConfig.optString("rollcall_teaids1").split(",");
            for (String teaId : teaIds) {
                if (teaId.equals(accountInfo.getTeacherId()))
                    isRestricted = true;
            }
        }
        if (sysconfig != null) {
            isDaySet = sysconfig.optBoolean("is_dayset_yo");
        }

        ////////////////////////////////////////////////////////////////////////新北才會用到
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            JSONArray array;
            if (json.has("basyear")) {
                array = json.optJSONArray("basyear");
            } else {
                array = new JSONArray();
            }

            // Maps each year to whether its schtype is "4". For example,
            // [{year:"1",schtype:"4"},{year:"2",schtype:"1"}] gives {1:true, 2:false} and
            // hasSchoolType4 true, and filterVisibleClasses then drops classes whose code is "1".
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                hiddenClasses.put(object.optString("year"), object.optString("schtype").equals("4"));
            }
            hasSchoolType4 = hiddenClasses.containsValue(Boolean.TRUE);
        }
        // With feature 15 on, the morning check switch goes to ColorUtil first, because the tag
        // names depend on it, and then the function tags are rebuilt.
        if (FeatureFlags.isEnabled(15)) {
            boolean isHomeroomRole = config != null && "1".equals(config.optString("morning_check"));
            ColorUtil.setMorningCheck(rollcallType, isHomeroomRole);
            refreshMorningCheck();
        }
        // Runs after hiddenClasses is filled, so years with schtype "4" are already excluded when
        // updateSelectedClass picks the first class.
        filterVisibleClasses();
        updateSelectedClass();
        // Sends the day's requests (statistics, cadre roll calls, absent students and, with
        // permission, stop lesson).
        refreshCounts();
    // The screen was opened from a leave message with method auditstdleave. The leave function is
    // opened and its tab highlighted, so the content and the tag bar agree.
    if(isAuditStdLeave&&action.equals("auditstdleave")){
            onFunctionSelected(1);
        functionTag.selectTab(1);

            }
        }

    /**
     * Shows today's absent students in a dialog. detailAdapter is shared with no other list here,
     * and notifyDataSetChanged makes it draw the current absentList each time the dialog opens.
     */
    private void showRecordsDialog() {
        // setting
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_absent_std_main, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // inflate
        AlleTextView titleText = dialogView.findViewById(R.id.titleText);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        ConstraintLayout cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);

        // set up
        titleText.setText(String.format("共 %d 筆缺曠紀錄", absentList.size()));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(detailAdapter);
        detailAdapter.notifyDataSetChanged();

        AlertDialog dialog = builder.create();
        // A transparent window background lets the layout's own rounded shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ViewStyler.with(this)
                .pressedColors("#e2e6ed", "#b4b8bd")
                .radius(4)
                .padding(4, 4, 8, 8)
                .applyTo(cancelBtn);
        // listener
        cancelBtn.setOnClickListener(view -> {
            dialog.dismiss();
        });

        closeBtn.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Confirms approving (flag "1") or returning (flag "2") one slip. Returning shows a memo box
     * with a live count out of 200. Approving hides it, and updateLeaveAudit sends the memo only
     * for "2" anyway. approveFlag is stored here so the updateAbs answer can choose its wording.
     */
    private void showConfirmDialog(int id, String reason, String flag) {
        // setting
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_absent_main_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // inflate
        AlleTextView contentText = dialogView.findViewById(R.id.contentText);
        AlleTextView emsText = dialogView.findViewById(R.id.emsText);
        EditText memoEdit = dialogView.findViewById(R.id.memoEdit);
        ConstraintLayout cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        ConstraintLayout confirmBtn = dialogView.findViewById(R.id.confirmBtn);
        AlleTextView hintText = dialogView.findViewById(R.id.hintText);

        ViewStyler.with(this)
                .background("#ffffff")
                .radius(4)
                .stroke(1, "#d8d8d8")
                .padding(8, 8, 8, 8)
                .applyTo(memoEdit);

        ViewStyler.with(this)
                .pressedColors("#e2e6ed", "#b4b8bd")
                .radius(4)
                .padding(4, 4, 8, 8)
                .applyTo(cancelBtn);

        ViewStyler.with(this)
                .pressedColors("#0c51bf", "#094098")
                .radius(4)
                .padding(4, 4, 8, 8)
                .applyTo(confirmBtn);

        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts characters as they change; 12 characters shows "12/200". The counter only
                // displays the length and does not block input.
                int length = s.length();
                emsText.setText(String.format("%d/200", length));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // set up
        contentText.setText(reason);

        if (flag.equals("1")) {
            memoEdit.setVisibility(View.GONE);
            emsText.setVisibility(View.GONE);
        } else {
            memoEdit.setVisibility(View.VISIBLE);
            emsText.setVisibility(View.VISIBLE);
        }
        approveFlag = flag;
        // The hint line is shown only in the build with this one package name.
        if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }
        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // listener
        confirmBtn.setOnClickListener(v -> {
            // Returns early when GlobalConfig reports a rapid repeated tap, so one tap sends one
            // audit request.
            if (GlobalConfig.getInstance().isRapidClick()) return;
            // The dialog is dismissed after the request is queued. The answer arrives later in
            // onApiSuccess or onApiError under updateAbs.
            submitAbsentRecord(id, flag, memoEdit.getText().toString());
            alertDialog.dismiss();
        });

        cancelBtn.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        alertDialog.show();
    }

    /**
     * Approves every checked slip in absentItems after one confirmation. Each slip gets its own
     * auditLeave request. auditTotal counts them here, auditedCount counts answers in both
     * callbacks, and only the answer that makes them meet closes the loading dialog and shows the
     * result.
     */
    private void showBatchApproveDialog() {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_absent_main_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        // 取得對話框元件
        AlleTextView contentText = dialogView.findViewById(R.id.contentText);
        AlleTextView emsText = dialogView.findViewById(R.id.emsText);
        EditText memoEdit = dialogView.findViewById(R.id.memoEdit);
        ConstraintLayout cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        ConstraintLayout confirmBtn = dialogView.findViewById(R.id.confirmBtn);
        AlleTextView hintText = dialogView.findViewById(R.id.hintText);

        ViewStyler.with(this)
                .background("#ffffff")
                .radius(4)
                .stroke(1, "#d8d8d8")
                .padding(8, 8, 8, 8)
                .applyTo(memoEdit);

        ViewStyler.with(this)
                .pressedColors("#e2e6ed", "#b4b8bd")
                .radius(4)
                .padding(4, 4, 8, 8)
                .applyTo(cancelBtn);

        ViewStyler.with(this)
                .pressedColors("#0c51bf", "#094098")
                .radius(4)
                .padding(4, 4, 8, 8)
                .applyTo(confirmBtn);

        // The counters are reset on each open, so a finished earlier batch does not carry over.
        int checkedCount = 0;
        auditTotal = 0;
        auditedCount = 0;
        for (int i = 0; i < absentItems.size(); i++) {
            JSONObject item = (JSONObject) absentItems.get(i);
            if (item.optBoolean("checked")) {
                checkedCount++;
            }
        }


        // With nothing checked, the user gets a notice and the confirmation is never shown.
        if (checkedCount == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請先選擇假單")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        // For example, three checked slips ask to batch-approve 3 slips.
        contentText.setText(String.format("確定要批次核准 %d筆假單？", checkedCount));

        memoEdit.setVisibility(View.GONE);
        emsText.setVisibility(View.GONE);
        // A batch is always an approval, so the memo box is hidden and approveFlag is "1".
        approveFlag = "1";

        if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        confirmBtn.setOnClickListener(v -> {
            if (GlobalConfig.getInstance().isRapidClick()) return;
            // A new loading dialog that cannot be cancelled by an outside touch. The batch answers
            // dismiss this instance.
            progressDialog = new ProgressDialog(AbsentMainActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // auditTotal is raised once per checked slip as its request goes out. With 3 checked
            // slips the third answer, success or error, closes the loading and triggers
            // reloadData.
            for (int i = 0; i < absentItems.size(); i++) {
                JSONObject item = (JSONObject) absentItems.get(i);
                if (item.optBoolean("checked")) {
                    auditTotal++;
                    int approveId = item.optInt("id");
                    approveItem(approveId);
                }
            }
            alertDialog.dismiss();

        });

        cancelBtn.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        alertDialog.show();
    }

    /**
     * Shows a leave attachment in a zoomable PhotoView with scales from 1x to 4x. Glide is asked
     * for the screen width and four fifths of the screen height; because of integer division a
     * 1080x2400 screen asks for 1080x1920.
     */
    private void showPhotoDialog(String title, String photoUrl) {
        // setting
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_absent_main_pic, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // inflate
        AlleTextView titleText = dialogView.findViewById(R.id.titleText);
        PhotoView photoView = dialogView.findViewById(R.id.pic);
        ConstraintLayout cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        // set up
        photoView.setMinimumScale(1F);
        photoView.setMediumScale(2F);
        photoView.setMaximumScale(4F);
        titleText.setText(title);
        Glide.with(this).load(photoUrl).apply(new RequestOptions().override(GlobalConfig.getInstance().getScreenWidth(), GlobalConfig.getInstance().getScreenHeight()/5*4)).into(photoView);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ViewStyler.with(this)
                .pressedColors("#e2e6ed", "#b4b8bd")
                .radius(4)
                .padding(4, 4, 8, 8)
                .applyTo(cancelBtn);
        // listener
        cancelBtn.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Opens a student's absence card with push history and a parents list. Before any views are
     * bound it starts two requests: the year's lesson orders (getSetnyearlsn, filling absOrderList
     * for sendLeaveNotice) and the push history (getNoti, filling smsList for headerAdapter).
     */
    private void showEmergencyDialog(JSONObject data) throws JSONException {
        // Returns early on a rapid repeated tap, so a double tap on a row opens one card and sends
        // one pair of requests.
        if (GlobalConfig.getInstance().isRapidClick()) return;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_morning_absent_emergency, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Kept so a successful insertNoti can reload this student's push history.
        this.pendingJson = data;
        
        // bindYear loads the lesson orders for the student's year; despite its name it binds no
        // view.
        bindYear(data.optString("year"));
        
        bindEmergencyInfo(data);
        
        // inflate
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        RoundedImageView image = dialogView.findViewById(R.id.image);
        AlleTextView nameText = dialogView.findViewById(R.id.nameText);
        CardView libLayout = dialogView.findViewById(R.id.libLayout);
        AlleTextView libText = dialogView.findViewById(R.id.libText);
        AlleTextView teaText = dialogView.findViewById(R.id.teaText);
        AlleTextView historyText = dialogView.findViewById(R.id.historyText);
        // recyclerView
        recyclerView2 = dialogView.findViewById(R.id.recyclerView);
        recyclerView2.setLayoutManager(new LinearLayoutManager(this));
        recyclerView2.setAdapter(headerAdapter);
        // 家長列表
        detailRecycler = dialogView.findViewById(R.id.parRecyclerView);
        detailRecycler.setLayoutManager(new LinearLayoutManager(this));
        detailRecycler.setAdapter(adapter);
        // set up - extract data
        String name = data.optString("name");
        String className = data.optString("classname");
        String no = data.optString("no");
        String abslibname = data.optString("abslibname");

        // set up
        String titleNoticeString = String.format("%s(%s %s號)", name, className, no);

        int sid = data.optInt("id");
        // Records the student in StudentRepository as the current one, keyed by the row's id.
        StudentRepository.getInstance(this).setCurrentStudent(sid);

        ViewStyler.with(this)
                .background("#5c6072")
                .radius(5)
                .padding(4, 4, 4, 4)
                .applyTo(historyText);

        PhotoLoader.loadStudentPhoto(image, accountInfo.getSchoolCode(), sid);
        String color = data.optString("abslib");
        // Text naming the teacher who recorded the absence and the formatted record time.
        String msg = String.format("%s老師 %s紀錄", data.optString("con_username"), DateUtil.formatDateTime(data.optString("con_time"), false, "4"));
        String conflictLsnNames = "";
        JSONArray lsns = data.optJSONArray("lsns");
        if (lsns != null) {
            for (int i = 0; i < lsns.length(); i++) {
                String lsnName = lsns.getString(i);
                if (conflictLsnNames.isEmpty()) {
                    conflictLsnNames = lsnName;
                } else {
                    conflictLsnNames = String.format("%s、%s", conflictLsnNames, lsnName);
                }
            }
        }
        // A missing parbasarray gives an empty list, so the dialog still opens with no parents.
        JSONArray parbasarray;
        if (data.has("parbasarray")) {
            parbasarray = data.getJSONArray("parbasarray");
        } else {
            parbasarray = new JSONArray();
        }
        // A new list replaces classList2. Each parent is tagged with the student's stdid before
        // getParentList exposes it to ClassRollCallAdapter2.
        classList2 = new ArrayList();
        for (int j=0; j<parbasarray.length(); j++) {
            JSONObject parbas = parbasarray.getJSONObject(j);
            parbas.put("stdid",sid);
            classList2.add(parbas);
        }
        adapter.notifyDataSetChanged();

        // Card color comes from the abslib code through ColorUtil.
        libLayout.setCardBackgroundColor(Color.parseColor(ColorUtil.getColor(color)));
        nameText.setText(titleNoticeString);
        libText.setText(abslibname);
        teaText.setText(msg);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // listener
        closeBtn.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Posts a single sign-on request named by method, and the answer comes back to onApiSuccess
     * under the same name. For ntpc_highschool_login it also asks for the rollcall target, and the
     * answer's url is opened in a browser.
     */
    private void submitOauthRequest(String method) {
        JSONObject content = new JSONObject();
        try {
            content.put("method", method);
            if ("ntpc_highschool_login".equals(method)) {
                content.put("target", "rollcall");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ApiRequest2(this).post(method, GlobalConfig.getInstance().getTargetUrlBase(),
                "web-app_program/service/oauth_data/qrcode_sso/insert", content,
                GlobalConfig.getInstance().getAccessToken());
    }


    /**
     * Request codes for startActivityForResult. onActivityResult compares literal values, and
     * 23837 and 777 there are the same numbers as REQ_SELECT_STUDENTS and REQ_VERIFY_ROLLCALL.
     */
    private static final int REQ_LEAVE_ACTIVITY = 1991;
    private static final int REQ_SELECT_STUDENTS = 23837;
    private static final int REQ_VERIFY_ROLLCALL = 777;
    private AlleTextView stdRollcallText;

    // ── Data ─────────────────────────────────────────────────────────
    private String classId;
    /**
     * Semesters from SemesterRepository, rebuilt whenever the semester picker asks for labels.
     */
    private List semesterList;

    /**
     * This block of static bridges lets the inner adapters and listeners reach private members
     * through an activity reference. Each one forwards to a method or returns a field unchanged.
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
        // Called only from the getstats answer when the day is a class day. With class or lesson
        // roll call on, a plain teacher gets their own lessons (getTeaRollcallLesson), while
        // whole-school rights or a listed duty teacher get the statistics of every lesson
        // (getManagerRollcallLesson).
        if (nullOrderFilter.equals("1") || absentFlag.equals("1")) {
            if (!rollcallType.equals("4") && !isRestricted) {
                loadTeacherRollcall();
            } else {
                loadAbsentByClass();
            }
        }
        // Card reader header counts are loaded only when late_mgt is on.
        if (headerEnabled.equals("1")) {
            loadHeaderCount();
        }
        // The stop lesson status is read again for users with add rights.
        if (rollcallType.equals("4") || AccountManager.getInstance(this).isLoggedIn()) {
            loadStopLsnStatus();
        }
    }

    /**
     * Names in classList order, so the picker's index maps straight back to classList.get(which).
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
        // Both values matter only to the last step of applyRollcallConfig, which opens the leave
        // function for a message about auditstdleave.
        isAuditStdLeave = getIntent().getBooleanExtra("isFromMsg", false);
        action = getIntent().getStringExtra("method");
    }

    /**
     * Rebuilds semesterList on each call and labels each entry. The picker's handler reads
     * semesterList by index, so the labels and the list must come from the same call. Year 112,
     * semester 1 gives "112學年度 第1學期".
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

    /**
     * Opens the student filter with stats_type "0" (own class). The type extra carries the count
     * kind chosen on the card, not a date.
     */
    private void openFilterActivity(JSONObject payload, String date) {
        Intent filterIntent = new Intent(this, APPAbsentStudentFilterActivity.class);
        filterIntent.putExtra("data", payload.toString());
        filterIntent.putExtra("stats_type", "0");
        filterIntent.putExtra("type", date);
        startActivity(filterIntent);
    }

    /**
     * classMode "0" reuses the own-class variant. Any other mode, including "9", sends classMode
     * as stats_type.
     */
    private void openFilterActivityWithStats(JSONObject o, String type) {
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
     * The order matters. The adapters must exist before bindViews attaches them. readWebAbsentMode
     * must set rollcallType and canAddAbsent before bindViews reads canAddAbsent. The options
     * request (setupApproveButton) goes out only after the views exist, because its answer writes
     * to them.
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
        // Sizes for the date chips in slip rows, read from dimension resources and converted from
        // pixels into dp.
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
        // With the stdbasicmgt_position permission, setupPhotoViews runs; it does nothing because
        // the rows load their own photos.
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("stdbasicmgt_position")) {
            setupPhotoViews();
        }
        // The stop lesson card needs the absent_stop_lsn permission and add rights (rollcallType
        // "4" or a logged-in homeroom teacher). Its status is then requested right away.
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("absent_stop_lsn")
                && (rollcallType.equals("4") || AccountManager.getInstance(this).isLoggedIn())) {
            stopLsnCard.setVisibility(View.VISIBLE);
            showStopLsnPanel();
        } else {
            stopLsnCard.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the semester label to the profile's year and semester and picks the starting class.
     * Whole-school users and duty teachers start on the first visible class and keep the picker. A
     * logged-in homeroom teacher is fixed to their class, with the picker hidden and classMode
     * "0". Anyone else gets classMode "9" and no class.
     */
    private void updateSelectedClass() {
        pageTitle = accountInfo.getSeYear();
        // A chained assignment: pageTitle gets the school year and rollcallStatus the semester.
        // The label and the later smscalc request both use these.
        String sem = rollcallStatus = accountInfo.getSeSem();
        String str = String.format("%s學年度 第%s學期", pageTitle, sem);
        dateText.setText(str);
        String classname = "";
        if (rollcallType.equals("4") || isRestricted) {
            // An empty class list leaves hasClass false, so the query and statistics tabs show
            // their notice instead of loading.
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
            if (presenter != null && AccountManager.getInstance(this).isLoggedIn()) {
                classname = presenter.getName();
                classText.setText(classname);
                classId = presenter.getClassId();
                hasClass = true;
                // The class picker is hidden because this user can only see their own homeroom
                // class.
                classButton.setVisibility(View.GONE);
                classMode = "0";
            } else {
                classMode = "9";
            }

        }

    }

    // ── Event Listeners ──────────────────────────────────────────────

    private void onRefreshClick(View view) {
        // onRefresh forwards to onBackClick, so this tap closes the screen.
        onRefresh();
    }


    /**
     * Opens AbsentStdDetailActivity for row i of the statistics list. The selected year and
     * semester are added to the row object itself, so those keys stay on it for later taps.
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
     * Keeps each class whose code is not in hiddenClasses or maps to false. With hiddenClasses
     * {1:true}, classes with codes "1" and "2" leave only "2". Without basyear the map is empty
     * and every class stays.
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
     * Replaces leaveList from the normal answer and redraws it. An empty answer shows the shared
     * empty message.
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
        // The second date bar, for the query tab, is seeded with lastRequestKey. The same
        // add-or-replace rule as the other fragments keeps a single bar.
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
     * Handles the unapproved answer. It drops cancelled slips (del "1"), stores the count for the
     * tab badge, rebuilds the tab labels, sorts by record time and redraws.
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

        // tabFragment is null until setupTabs has run. The empty catch lets the list load in that
        // case, with the badge updated on the next setupTabs.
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
        // The checked flags arrive fresh from the server, so the footer returns to its prompt
        // text.
        footerText.setText("請勾選假單");
    }

    private void readWebAbsentMode() {
        getIntent().getExtras();
        // The module value decides both rights checks below and every later rollcallType branch.
        rollcallType = ModuleManager.getInstance(this).getValue("web-absent");
        if (rollcallType.equals("4")) {
            canAddAbsent = true;
        } else if (AccountManager.getInstance(this).isLoggedIn()) {
            canAddAbsent = true;
        }
    }

    // ── UI ───────────────────────────────────────────────────────────

    private void styleButtons() {
        // Styles the buttons once after bindViews: a gradient on the stop lesson layout, a green
        // fill on both add buttons, a blue pair on the high school roll call button, and white
        // outlined boxes on both pickers.
        ViewStyler.of(this).gradient(new String[]{"#20a8b4", "#345bdd"}, GradientDrawable.Orientation.LEFT_RIGHT).apply(leaveLayout);
        ViewStyler.of(this).strokeWidth(1).solidColor("#55af8d").applyToAll(new View[]{addButton, actionLayout});
        ViewStyler.of(this).strokeWidth(1).colorPair("#3072D2", "#803072D2").apply(bodyLayout);
        ViewStyler.of(this).solidColor("#ffffff").radius(3.0F).stroke(1.0F, "#9E9E9E").radii(3.0F, 3.0F, 5.0F, 5.0F).applyToAll(new View[]{libraryLayout, classButton});
    }

    /**
     * Flattens each student into a header row (isHeader) followed by that student's libs entries,
     * each tagged with the student's stdid. Two students with 2 and 1 libs give 5 rows: header,
     * entry, entry, header, entry.
     */
    private void showListWithHeaders(JSONArray response) throws JSONException {
        checkedItems = new ArrayList();
        for (int i = 0; i < response.length(); i++) {
            JSONObject obj = response.getJSONObject(i);
            obj.put("isHeader", true);
            checkedItems.add(obj);
            // This local leaveList hides the field of the same name; the query tab's list is not
            // touched here.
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
     * The main date bar is seeded with randomId. An existing fragment is replaced rather than a
     * second one added.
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

    /**
     * Looks up every view of the main layout and wires the roll call list. It must run before
     * styleButtons and setupClickListeners, which use these fields.
     */
    private void bindViews() {
        containerLayout = findViewById(R.id.rollcallLayout);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(rollcallAdapter);
        absentListLayout = findViewById(R.id.rollcallAbsentLayout);

        titleText = findViewById(R.id.titleText);
        countText = findViewById(R.id.nodata);

        bodyLayout = findViewById(R.id.high_school_rollcallBtn);
        // The high school roll call button appears only with the ntpc_highschool_rollcall
        // permission; otherwise it keeps its layout visibility.
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("ntpc_highschool_rollcall"))
            bodyLayout.setVisibility(View.VISIBLE);
        actionLayout = findViewById(R.id.addBtn2);
        // The roll call area's add button appears only for users with add rights.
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

    /**
     * Wires the buttons of both areas. Several open other screens with request codes that
     * onActivityResult turns into reloads.
     */
    private void setupClickListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(AbsentMainActivity.this, StdLeaveSelectClsStdActivity.class);
                // Result code 23837 makes onActivityResult open sub tab 1, where a newly added
                // slip would be listed.
                startActivityForResult(i, REQ_SELECT_STUDENTS);
            }
        });

        actionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The roll call area's add button reuses the query tab's add flow by clicking it.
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
                // getLeaveTypes rebuilds semesterList, and the chosen index then reads that same
                // list. The label shows the pick, and reloadDisplay reloads the statistics tab.
                new AlertDialog.Builder(AbsentMainActivity.this).setTitle("請選擇學年期").setSingleChoiceItems(getLeaveTypes(AbsentMainActivity.this), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SemesterItem item = (SemesterItem) semesterList.get(which);
                        setSelectedDate(AbsentMainActivity.this, item.getYear());
                        setRollcallStatus(AbsentMainActivity.this, item.getSem());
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
                // getPeriodNames lists classList, and setLeaveCode stores the chosen class id
                // before the statistics reload.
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
                // The absent banner opens the dialog listing today's absent students.
                openRecordsDialog(AbsentMainActivity.this);
            }
        });

        footerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(AbsentMainActivity.this, StdLeaveSelectClsStdActivity.class);
                // The same selection screen opened in search mode. No result code is used, so
                // nothing reloads on return.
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
                // The button switches by its own text. While it shows select-all, every slip is
                // checked and the text changes to deselect-all; otherwise every slip is unchecked
                // and the count drops to 0. With 4 slips, select-all leads to the footer "已選擇
                // 4筆假單".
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
                // Result code 777 hides this notice and reloads the roll call day, which recounts
                // the cadre roll calls.
                startActivityForResult(new Intent(AbsentMainActivity.this, AbsentVerifyStdRollcallActivity.class), REQ_VERIFY_ROLLCALL);
            }
        });
    }



    /**
     * Start index of the function tag. onFunctionSelected overwrites it with each pick, so a
     * rebuilt tag bar keeps the current function.
     */
    private int pageIndex = 0;


    /**
     * Rebuilds selectedItems as three tab descriptors (approval, query, statistics). Only the
     * first carries a count, which is absentCount at call time.
     */
    private List buildTabItems() {
        selectedItems = new ArrayList<>();
        try {
            JSONObject item1 = new JSONObject();
            item1.put("name", "假單審核");
            item1.put("count", absentCount);
            item1.put("selectedIcon", R.drawable.icon_pen_white2);
            item1.put("unselectedIcon", R.drawable.icon_pen_tiffany3);
            selectedItems.add(item1);

            JSONObject item2 = new JSONObject();
            item2.put("name", "假單查詢");
            item2.put("selectedIcon", R.drawable.icon_magnifier_white3);
            item2.put("unselectedIcon", R.drawable.icon_magnifier_tiffany);
            selectedItems.add(item2);

            JSONObject item3 = new JSONObject();
            item3.put("name", "出缺統計");
            item3.put("selectedIcon", R.drawable.icon_stat_white2);
            item3.put("unselectedIcon", R.drawable.icon_stat_tiffany);
            selectedItems.add(item3);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return selectedItems;


    }


    /**
     * Builds the top function tag from ColorUtil's tag names at pageIndex. It adds or replaces the
     * fragment in modeltabLayout and keeps a reference in functionTag.
     */
    private void setupModelTabs() {


        FragmentManager fa = AbsentMainActivity.this.getSupportFragmentManager();
        FragmentTransaction ft = fa.beginTransaction();

        Fragment tabFragment = fa.findFragmentById(R.id.modeltabLayout);

        FunctionTag functionTag = FunctionTag.newInstance(buildTagJsonArray(), pageIndex);
        this.functionTag = functionTag;

        if (tabFragment == null) {
            ft.add(R.id.modeltabLayout, functionTag);
            ft.commit();
        } else {
            ft.replace(R.id.modeltabLayout, functionTag);
            ft.commit();
        }


    }

    /**
     * Puts a new morning check fragment in its frame each time the function is chosen.
     * Whole-school users get the class list view and others the student list view; for
     * rollcallType "3" the homeroom class name, teacher and id go along from presenter.
     */
    private void showMorningCheck() {
        FragmentManager fa = AbsentMainActivity.this.getSupportFragmentManager();

        FragmentTransaction ft = fa.beginTransaction();
        Fragment fragment = AbsentMorningCheckFragment.newInstance();

        Bundle bundle = new Bundle();
        bundle.putString("viewType", "4".equals(rollcallType) ? "ClassList" : "StudentList");  // ✅ 傳給子 Fragment
        if ("3".equals(rollcallType)) {
            bundle.putString("className", presenter.getClassName());
            bundle.putString("teaName", presenter.getTeacherName());
            bundle.putString("classId",  presenter.getClassId());
        }

        fragment.setArguments(bundle);

        ft.replace(R.id.frameLayout_morningCheck, fragment);
        ft.commit();


    }


    /**
     * The screen's only way to close in the code shown here; the back key, the navigation chevron
     * and onRefresh all end up here.
     */
    public void onBackClick() {

        finish();

    }

    /**
     * Both date bars report here, and the visible area decides which date changed. If the roll
     * call area is showing, randomId changes and the statistics reload; otherwise lastRequestKey
     * changes and the query tab reloads.
     */
    @Override
    public void onDateSelected(String date) {
        AppLog.d(simpleClassName, "date = " + date);
        if (containerLayout.getVisibility() == View.VISIBLE) {
            randomId = date;
            loadStats();
        } else {
            lastRequestKey = date;
            loadNormalLeave();
        }

        // With the absent_stop_lsn permission the survey status is also read again for randomId.
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("absent_stop_lsn")) {
            loadStopLesson();
        }


    }

    /**
     * Builds earlyRecords from the getTeaRollcallLesson answer, in display order: the tutor class
     * roll call, the other-class header, and then each lesson. The answer object itself becomes
     * the class roll call row, named after the presenter's class when there is one.
     */
    public void handleResponse(JSONArray responseArray, JSONObject apiResponse) throws JSONException {

        JSONArray lessonsData = apiResponse.optJSONArray("lsnadms");
        earlyRecords = new ArrayList<>();

        // 導師班級點名資料
        if (nullOrderFilter.equals("1") && apiResponse.has("tutor_set_nabsdate")) {

            // 標記為班級點名項目
            apiResponse.put("isDutyClassRollcall", true);

            if (presenter != null) {
                apiResponse.put("name", String.format("%s 班級點名", presenter.getClassName()));
            } else {
                apiResponse.put("name", "班級點名");
            }
            earlyRecords.add(apiResponse);
        }

        // 加入一個 header，顯示其他班級點名按鈕
        if (isTeaRollcallForAll && "sch".equals(accountInfo.getRole())  && rollcallType.equals("3") && !AccountManager.getInstance(AbsentMainActivity.this).isLoggedIn()) {
            JSONObject headerObj = new JSONObject();
            headerObj.put("isRollCallHeader", true);
            headerObj.put("isShowAnotherClassRollCallBtn", true);
            earlyRecords.add(headerObj);
        }

        // 老師課節點名資料
        if (lessonsData != null && absentFlag.equals("1")) {

            for (int i = 0; i < lessonsData.length(); i++) {
                JSONObject lessonItem = lessonsData.getJSONObject(i);

                // lesson is parsed into absorder, which makes MainItemAdapter treat the row as a
                // lesson card. A lesson value that is not an integer throws NumberFormatException
                // out of this method.
                lessonItem.put("absorder", Integer.parseInt(lessonItem.optString("lesson")));
                lessonItem.put("name", lessonItem.optString("lesson_name"));
                lessonItem.put("itemtype", "tealesson");

                // With the other-class header just added, that same header also shows the sub
                // title, so only one header row comes before the lessons.
                if (i == 0 && "sch".equals(accountInfo.getRole())) {
                    // 第一筆課節前需有 header 顯示子標題：沿用最後一個 header，否則新增一個
                    if (earlyRecords.size() > 0 && ((JSONObject) earlyRecords.get(earlyRecords.size() - 1)).optBoolean("isRollCallHeader")) {
                        ((JSONObject) earlyRecords.get(earlyRecords.size() - 1)).put("isShowSubRollCallTitleText", true);
                    } else {
                        JSONObject subHeaderObj = new JSONObject();
                        subHeaderObj.put("isRollCallHeader", true);
                        subHeaderObj.put("isShowSubRollCallTitleText", true);
                        earlyRecords.add(subHeaderObj);
                    }
                }

                earlyRecords.add(lessonItem);
            }

        }


        // Merges the new earlyRecords with the other two lists and redraws the roll call list.
        refreshDisplayList();


    }


    /**
     * Deletes (cancels) one slip by id, with web set to "1". The deleteAbs answer shows a toast
     * and reloads both leave lists.
     */
    protected void deleteLeave(int stdLeaveId) {
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("id", stdLeaveId);
            requestObj.put("web", "1");

            new ApiRequest2(this)
                    .send("deleteAbs", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stdleave/delete", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests every lesson's roll call data for randomId. The answer (getManagerRollcallLesson)
     * becomes leaveRecords through loadStatistics.
     */
    protected void loadRollCallLessons() {
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("date", randomId);
            requestObj.put("method", "getAllRollCallData");

            new ApiRequest2(this)
                    .send("getManagerRollcallLesson", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stdattend/select", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the day's absent students. A logged-in homeroom teacher adds school year, semester
     * and, when known, their class. The answer fills absentList and the banner.
     */
    protected void loadAbsentList() {
        JSONObject requestObj = new JSONObject();
        try {

            requestObj.put("method", "daystats");
            requestObj.put("date", randomId);
            requestObj.put("absent", "1");
            requestObj.put("app", "1");

            if (AccountManager.getInstance(AbsentMainActivity.this).isLoggedIn()) {
                requestObj.put("seyear", accountInfo.getSchoolYear());
                requestObj.put("sesem", accountInfo.getSemester());
                if (presenter != null) {
                    requestObj.put("clsno", presenter.getClassId());
                }

            }

            new ApiRequest2(this)
                    .send("getAbsentList", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/nabsdate/select", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Requests the parent push history of one student for randomId. The getNoti answer replaces
     * smsList and redraws the dialog's history list.
     */
    protected void loadNotifications(JSONObject studentJson) {
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("date", randomId);
            requestObj.put("method", "par_record");
            requestObj.put("stdid", studentJson.opt("id"));

            new ApiRequest2(this)
                    .send("getNoti", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/notification/select", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks whether randomId is a class day. The getstats answer either loads the day's rows
     * through loadByMode or shows the empty message.
     */
    protected void loadStats() {
        JSONObject requestObj = new JSONObject();
        try {

            requestObj.put("method", "getstats");
            requestObj.put("date", randomId);
            requestObj.put("rollcall_type", "2");
            new ApiRequest2(this)
                    .send("getstats", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/setnabsdate/select", requestObj, GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests the lesson setup of one year for randomId. The answer joins its absorder values
     * into absOrderList.
     */
    protected void loadSetNYearLsn(String year) {
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("checkisclass", "1");
            requestObj.put("date", randomId);
            requestObj.put("year", year);

            new ApiRequest2(this)
                    .send("getSetnyearlsn", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/setnyearlsn/select", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests cadre roll calls waiting for approval. The answer's length drives the notice banner
     * count.
     */
    protected void loadCadreRollCall() {
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("method", "getSignRollCallDatas");

            new ApiRequest2(this)
                    .send("getSignRollCallDatas", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/cadre_rollcall/select", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the lessons of the signed-in teacher for randomId. The answer becomes earlyRecords
     * through handleResponse.
     */
    protected void loadTeaRollcallLesson() {
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("date", randomId);
            requestObj.put("absent", "1");

            new ApiRequest2(this)
                    .send("getTeaRollcallLesson", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/lsnadm/select", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the stop lesson survey status for randomId. The get_stop_lsn answer sets the card
     * text.
     */
    protected void loadStopLesson() {
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("date", randomId);
            requestObj.put("method", "date_check");

            new ApiRequest2(this)
                    .send("get_stop_lsn", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stop_lsn/select", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The first request of the screen. The loading dialog shown here is dismissed by
     * applyRollcallConfig on success or by onApiError on failure.
     */
    protected void loadOptions() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("basyear", "1");
            requestObj.put("config", "1");
            requestObj.put("seyear", accountInfo.getSchoolYear());
            requestObj.put("sesem", accountInfo.getSemester());

            new ApiRequest2(this)
                    .send("getoption", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/selectoption/select", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests absence counts for the selected class, year and semester. The getsmscalc answer
     * builds the statistics tab; on error an empty list is shown instead.
     */
    protected void loadCalcList() {
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("method", "getCalcList");
            requestObj.put("classid", classId);
            requestObj.put("seyear", pageTitle);
            requestObj.put("sesem", rollcallStatus);

            new ApiRequest2(this)
                    .send("getsmscalc", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/smscalc/select", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a leave reminder to one parent, with the student's stdid and the lesson orders in
     * absOrderList. absOrderList must have been filled by the getSetnyearlsn answer, or an empty
     * string is sent.
     */
    protected void sendLeaveNotice(JSONObject student, JSONObject parent) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("date", randomId);
            requestObj.put("leave_absorders", absOrderList);
            requestObj.put("method", "stdleave_remind");
            requestObj.put("paridno", parent.optString("idno"));
            requestObj.put("stdid", student.opt("stdid"));

            new ApiRequest2(this)
                    .send("insertNoti", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/notification/insert", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows exactly one of the three areas for index 0, 1 or 2. Any other index leaves the
     * visibility unchanged.
     */
    @Override
    public void onFunctionSelected(int index) {
        pageIndex = index;
        switch (index) {
            case 0:
                containerLayout.setVisibility(View.VISIBLE);
                absentLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);

                break;

            case 1:
                containerLayout.setVisibility(View.GONE);
                absentLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                // setupTabs rebuilds the sub tab bar on the last open sub tab (doneCount), and
                // onSubTabSelected reloads that tab, so returning to leave slips shows the same
                // tab refreshed.
                setupTabs();
                onSubTabSelected(doneCount);
                break;

            case 2:
                containerLayout.setVisibility(View.GONE);
                absentLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                // The morning check fragment is created again on each visit and replaces the
                // previous one.
                showMorningCheck();
                break;
        }
    }


    /**
     * Requests the query tab's slips from lastRequestKey. A logged-in homeroom teacher limits them
     * to their class.
     */
    protected void loadNormalLeave() {
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("method", "normal");
            requestObj.put("sdate", lastRequestKey);

            if (AccountManager.getInstance(AbsentMainActivity.this).isLoggedIn()) {

                if (presenter != null) {
                    requestObj.put("clsno", presenter.getClassId());
                }

            }

            new ApiRequest2(this)
                    .send("normal", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stdleave/select", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * classMode "9" means no scope, so no request is sent and absenceRecords keeps its last value.
     * Only the own-class mode "0" sends classid.
     */
    protected void loadRfidAttendGroup() {
        if (classMode.equals("9")) {
            return;
        }
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("stats_type", classMode);
            requestObj.put("date", randomId);

            if (classMode.equals("0")) {
                requestObj.put("classid", classId);
            }

            new ApiRequest2(this)
                    .send("rfidattendgroup", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/rfidattendgroup/select", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests every slip still waiting for approval. The answer goes to showAbsentRecords.
     */
    protected void loadUnapproved() {
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("method", "unapproved");

            new ApiRequest2(this)
                    .send("unapproved", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stdleave/select", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One request of a batch approval. It shows no loading of its own, because
     * showBatchApproveDialog opened one for the whole batch, and its answers are counted under
     * multi_auditleave.
     */
    protected void auditLeave(int leaveId) {
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("method", "auditleave");
            requestObj.put("id", leaveId);

            new ApiRequest2(this)
                    .send("multi_auditleave", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stdleave/update", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single approve or return. Only a return ("2") sends result and sign_memo; an approval
     * sends just the id. The updateAbs answer closes the loading opened here.
     */
    protected void updateLeaveAudit(int leaveId, String auditResult, String memo) {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            JSONObject requestObj = new JSONObject();
            requestObj.put("method", "auditleave");
            requestObj.put("id", leaveId);

            if (auditResult.equals("2")) {
                requestObj.put("result", "2");
                requestObj.put("sign_memo", memo);

            }

            new ApiRequest2(this)
                    .send("updateAbs", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stdleave/update", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Approves a cadre's finished lesson roll call with an empty student array. year is the first
     * character of clsno_new, so "701" gives "7". The updateStabsentlsn answer reloads the roll
     * call day.
     */
    protected void updateStabsentLesson(JSONObject lessonJson) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {

            JSONObject requestObj = new JSONObject();
            requestObj.put("date", lessonJson.optString("lsn_date"));
            requestObj.put("absorder", lessonJson.optInt("absorder"));
            requestObj.put("jary", new JSONArray());
            requestObj.put("year", lessonJson.optString("clsno_new").substring(0, 1));
            requestObj.put("classid", lessonJson.optString("clsno_new"));

            new ApiRequest2(this)
                    .send("updateStabsentlsn", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stabsentlsn/update", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides every control that belongs to one sub tab, then shows those of pos. Tab 0 loads
     * unapproved slips. Tabs 1 and 2 need a class; without one they show a notice whose button
     * returns to the previous tab. doneCount changes only when a tab opens, because each refusal
     * returns before the last line.
     */
    @Override
    public void onSubTabSelected(int pos) {

        findViewById(R.id.absentModeldatebarConstrainLayout).setVisibility(View.GONE);


        absMenuLayout.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);


        hintText.setVisibility(View.GONE);
        approveSendLayout.setVisibility(View.GONE);


        switch (pos) {
            case 0:
                // Only the approval tab shows the batch approval bar.
                approveSendLayout.setVisibility(View.VISIBLE);

                loadUnapproved();

                absentRecycler.setAdapter(absentAdapter);
                break;

            case 1:

                if (!hasClass) {
                    new AlertDialog.Builder(AbsentMainActivity.this).setTitle(R.string.notice).setMessage("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // If the refused tab is already the recorded one, there is no other
                            // tab to fall back to, so the dialog just closes.
                            if (pos == getSelectedCount(AbsentMainActivity.this)) {
                                return;
                            }
                            try {
                                onSubTabSelected(getSelectedCount(AbsentMainActivity.this));
                                getTabFragment(AbsentMainActivity.this).selectTab(getSelectedCount(AbsentMainActivity.this));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }).show();
                    return;
                }


                loadNormalLeave();

                // The shared list swaps to the query adapter. loadNormalLeave's answer then
                // redraws it.
                absentRecycler.setAdapter(leaveAdapter);

                findViewById(R.id.absentModeldatebarConstrainLayout).setVisibility(View.VISIBLE);
                if (canAddAbsent) {
                    addButton.setVisibility(View.VISIBLE);

                }


                break;

            case 2:


                // Only the build with this package name and at least one schtype "4" year checks
                // whether the statistics page has moved to another system.
                if (getPackageName().equals("tw.com.ischool.ntpc")) {
                    if (hasSchoolType4) {

                        // A user whose school system is "4" gets the notice and the tab is
                        // refused.
                        if (accountInfo.getSchoolSystem().equals("4")) {
                            new AlertDialog.Builder(AbsentMainActivity.this).setTitle(R.string.notice).setMessage("自111學年度起，本頁查詢功能移至高中職系統查詢，請老師至WEB校務H功能(高中職校務)進行查詢。").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    if (pos == getSelectedCount(AbsentMainActivity.this)) {
                                        return;
                                    }
                                    onSubTabSelected(getSelectedCount(AbsentMainActivity.this));
                                    getTabFragment(AbsentMainActivity.this).selectTab(getSelectedCount(AbsentMainActivity.this));
                                }
                            }).show();

                            return;

                        } else {
                            AppLog.d(simpleClassName, "有其他學制");

                            if (!rollcallType.equals("4") && AccountManager.getInstance(AbsentMainActivity.this).isLoggedIn()) {
                                // The class number's first character is used as the year key.
                                // Class "701" gives "7", and if hiddenClasses maps "7" to true the
                                // tab is refused with the same notice.
                                String key = accountInfo.getClassNo().substring(0, 1);
                                boolean hasPerm = hiddenClasses.containsKey(key);
                                if (hasPerm && (Boolean) hiddenClasses.get(key)) {

                                    new AlertDialog.Builder(AbsentMainActivity.this).setTitle(R.string.notice).setMessage("自111學年度起，本頁查詢功能移至高中職系統查詢，請老師至WEB校務H功能(高中職校務)進行查詢。").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                            if (pos == getSelectedCount(AbsentMainActivity.this)) {
                                                return;
                                            }
                                            onSubTabSelected(getSelectedCount(AbsentMainActivity.this));
                                            getTabFragment(AbsentMainActivity.this).selectTab(getSelectedCount(AbsentMainActivity.this));
                                        }
                                    }).show();

                                    return;
                                }

                            }

                        }

                    }
                }

                if (!hasClass) {
                    new AlertDialog.Builder(AbsentMainActivity.this).setTitle(R.string.notice).setMessage("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            if (pos == getSelectedCount(AbsentMainActivity.this)) {
                                return;
                            }
                            onSubTabSelected(getSelectedCount(AbsentMainActivity.this));
                            getTabFragment(AbsentMainActivity.this).selectTab(getSelectedCount(AbsentMainActivity.this));
                        }
                    }).show();
                    return;
                }
                absMenuLayout.setVisibility(View.VISIBLE);

                // When some year has schtype "4", the statistics tab shows its hint line.
                if (hasSchoolType4) {
                    hintText.setVisibility(View.VISIBLE);
                }

                loadCalcList();

                absentRecycler.setAdapter(historyAdapter);

                break;


        }
        // Recorded only after a successful switch, so a later refusal can fall back here.
        doneCount = pos;


    }

    private LinearLayout contentLayout;
    private RecyclerView otherRecyclerView;

    float scaleValue;

    private int itemIndex = 0;

    private List itemList = new ArrayList();

    /**
     * Push history rows for the emergency dialog, replaced by each getNoti answer.
     */
    private ArrayList smsList = new ArrayList();

    @Override
    public void onApiError(String apiName, String returnCode, JSONObject para) {
        AppLog.log(simpleClassName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        try {
            if (apiName.equals("getsmscalc")) {
                // A failed statistics request still clears the tab by showing an empty list.
                showSmsCalc(new JSONArray());
            } else if (apiName.equals("multi_auditleave")) {
                auditedCount++;
                if (auditedCount >= auditTotal) {
                    progressDialog.dismiss();
                    reloadData();
                }
            }else if(apiName.equals("updateAbs")){
                // A failed single approval reloads the pending slips, so the list matches the
                // server.
                reloadData();
            }
            String msg;
            if (para.has("message")) {
                msg = para.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Drops everything up to the first colon. "E01:Not found" becomes "Not found". A
            // message without a colon gives indexOf -1, so substring(0) keeps it whole.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog
                    .Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            // Closes any loading dialog still showing, such as the one from loadOptions or
            // updateLeaveAudit.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject para, JSONArray extra) throws JSONException {
        AppLog.log(simpleClassName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extra + " extra = " + para);
        JSONArray jsonArray;
        switch (apiName) {
            case "getManagerRollcallLesson":
                loadStatistics(extra, para);
                break;
            case "rfidattendgroup":
                loadHeaders(extra);
                break;
            case "getTeaRollcallLesson":
                loadTeacherLessons(extra, para);
                break;
            case "normal":
                showLeaveList(extra);
                break;
            case "getNoti":
                smsList = new ArrayList();
                for (int i = 0; i < extra.length(); i++) {
                    JSONObject jsonObject = extra.getJSONObject(i);
                    smsList.add(jsonObject);
                }
                headerAdapter.notifyDataSetChanged();
                break;
            case "unapproved":
                showAbsentRecords(extra);
                break;
            case "getoption":
                applyRollcallConfig(para);
                break;
            case "getstats":
                // is_class decides whether the day's roll call rows are loaded at all. A non-class
                // day shows only the empty message.
                if (para.optBoolean("is_class")) {
                    recyclerView.setVisibility(View.VISIBLE);
                    countText.setVisibility(View.GONE);
                    loadByMode();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    countText.setVisibility(View.VISIBLE);
                }
                break;
            // Joins the absorder values with commas. [{absorder:1},{absorder:3}] gives "1,3", and
            // a missing nyearlsns gives an empty string.
            case "getSetnyearlsn":
                jsonArray = para.optJSONArray("nyearlsns");
                absOrderList = "";
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    String absOrder = jsonArray.getJSONObject(i).optString("absorder");
                    if (absOrderList.equals("")) {
                        absOrderList = absOrder;
                    } else {
                        absOrderList = String.format("%s,%s", absOrderList, absOrder);
                    }
                }
                break;
            case "getsmscalc":
                showSmsCalc(extra);
                break;
            // A value above 0 in the first row means success and shows the approve or return
            // wording chosen by approveFlag. Otherwise the server message is shown. Either way the
            // pending list reloads when the notice closes.
            case "updateAbs":
                progressDialog.dismiss();
                String msg = approveFlag.equals("1") ? "核准成功" : "退回成功";
                if (extra.getJSONObject(0).getInt("value") > 0) {
                    new AlertDialog
                            .Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    reloadData();
                                }
                            })
                            .show();
                } else {
                    msg = para.optString("message");
                    new AlertDialog
                            .Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    reloadData();
                                }
                            })
                            .show();
                }
                break;
            // Every answer of a batch counts, but only the one that brings auditedCount up to
            // auditTotal continues. That answer's own value decides between the success text and
            // the server message.
            case "multi_auditleave":
                auditedCount++;
                if (auditedCount < auditTotal)
                    return;
                progressDialog.dismiss();
                if (extra.getJSONObject(0).getInt("value") > 0) {
                    new AlertDialog
                            .Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("核准成功")
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    reloadData();
                                }
                            })
                            .show();
                } else {
                    msg = para.optString("message");
                    new AlertDialog
                            .Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    reloadData();
                                }
                            })
                            .show();
                }
                break;
            case "getAbsentList": {
                JSONObject tmp;
                // A missing stds key gives an empty list, which hides the absent banner.
                if (para.has("stds")) {
                    tmp = para;
                    jsonArray = tmp.getJSONArray("stds");
                } else {
                    jsonArray = new JSONArray();
                }
                absentList = new ArrayList();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    absentList.add(jsonObject);
                }
                int total = jsonArray.length();
                // With 5 students the banner reads "今日有 5 名學生缺曠".
                if (total > 0) {
                    absentListLayout.setVisibility(View.VISIBLE);
                    String tmpL = String.format("今日有 %d 名學生缺曠", total);
                    titleText.setText(tmpL);
                } else {
                    absentListLayout.setVisibility(View.GONE);
                }
                break;
            }
            case "deleteAbs":
                Toast.makeText(this, "註銷成功", Toast.LENGTH_LONG).show();
                reloadAll();
                break;
            case "getSignRollCallDatas":
                // The banner shows how many cadre roll calls wait and hides when there are none.
                if (extra.length() > 0) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    String tmpL = String.format("您有 %d 筆 課堂點名待核可", extra.length());
                    stdRollcallText.setText(tmpL);
                } else {
                    noticeLayout.setVisibility(View.GONE);
                }
                break;
            case "insertNoti":
                // A value of 0 in the first row means the notice was not sent. Otherwise the
                // dialog's history reloads for pendingJson.
                if (extra.getJSONObject(0).optInt("value") == 0) {
                    Toast.makeText(this, "發送失敗", Toast.LENGTH_LONG).show();
                } else {
                    onNotificationSent(pendingJson);
                }
                progressDialog.dismiss();
                break;
            case "updateStabsentlsn":
                progressDialog.dismiss();
                refreshRollcall();
                break;
            case "ntpc_highschool_login":
                String url = "";
                if (para.length() > 0) {
                    url = para.optString("url");
                }
                // Only a non-blank url is opened in a browser; an empty answer shows an error
                // instead.
                if (!StringUtil.isBlank(url)) {
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.setData(Uri.parse(url));
                    startActivity(intent1);
                } else {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.error)
                            .setMessage("網頁開啟失敗！")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                break;
            case "get_stop_lsn":
                if (extra.length() > 0) {
                    // Status "1" and "2" have their own texts. Any other status, or no row at all,
                    // shows the not-yet-filled text.
                    String status = extra.getJSONObject(0).optString("status");
                    switch (status) {
                        case "1":
                            statusText.setText("暫停實體課問卷調查(填寫完成)");
                            break;
                        case "2":
                            statusText.setText("暫停實體課問卷調查(無需填寫)");
                            break;
                        default:
                            statusText.setText("暫停實體課問卷調查(尚未填寫)");
                            break;
                    }
                } else {
                    statusText.setText("暫停實體課問卷調查(尚未填寫)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 23837)
            selectTab(1);
        else if (requestCode == 11022)
            refreshRollcall();
        else if (requestCode == 1002) {
            reloadAll();
        } else if (requestCode == 777) {
            clearSelection();
            refreshRollcall();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is registered with GlobalConfig, and the layout is set before
        // initComponents, which looks up views in it.
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_absent_main);
        initComponents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Draws displayList with three row kinds chosen in getItemViewType: statistics cards, title
     * rows and roll call cards. Every call reads the list through getMainItems, so the list that
     * refreshDisplayList assigns shows after notifyDataSetChanged.
     */
    class MainItemAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public MainItemAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = inflater.inflate(tw.com.ischool.ntpc.R.layout.models_absent_main_morning_item, parent, false);
                return new StatsViewHolder(view);
            } else if (viewType == 2) {
                View view = inflater.inflate(tw.com.ischool.ntpc.R.layout.models_absent_main_rollcall_item, parent, false);
                return new RollCallTitleHolder(view);
            } else {
                View view = inflater.inflate(tw.com.ischool.ntpc.R.layout.models_absent_main_lsn_item, parent, false);
                return new ClassRollCallHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // The view type is worked out again from the same row, so the cast below always
            // matches the holder created for that type.
            int viewType = getItemViewType(i);
            JSONObject item = (JSONObject) getMainItems(AbsentMainActivity.this).get(i);
            if (viewType == 1) {
                StatsViewHolder statsHolder = (StatsViewHolder) holder;
                try {
                    // Each count defaults to 0 when its key is missing. has() guards getInt, which
                    // would throw on a missing key.
                    int stdNum = 0;
                    if (item.has("std_num")) {
                        stdNum = item.getInt("std_num");
                    }

                    int reader = 0;
                    if (item.has("sign1_read")) {
                        reader = item.getInt("sign1_read");
                    }

                    int late = 0;
                    if (item.has("sign1_late")) {
                        late = item.getInt("sign1_late");
                    }

                    int nodata = 0;
                    if (item.has("sign1_nodata")) {
                        nodata = item.getInt("sign1_nodata");
                    }

                    int leave = 0;
                    if (item.has("sign1_leave")) {
                        leave = item.getInt("sign1_leave");
                    }

                    int forget = 0;
                    if (item.has("sign1_forget")) {
                        forget = item.getInt("sign1_forget");
                    }

                    int missing = 0;
                    if (item.has("sign1_missing")) {
                        missing = item.getInt("sign1_missing");
                    }

                    // A missing punch rate shows as 0.00; it is displayed only with feature 6.
                    String punchRate = item.optString("punch_both_rate", "0.00");
                    statsHolder.sumReadButton.setText(String.format("到校刷卡%d人", reader));
                    statsHolder.sumEmptyButton.setText(String.format("未刷卡%d人", nodata));
                    statsHolder.sumMissingButton.setText(String.format("無資料%d人", missing));
                    statsHolder.sumLeaveButton.setText(String.format("請假%d人", leave));
                    statsHolder.sumLateButton.setText(String.format("遲到%d人", late));
                    statsHolder.sumForgetButton.setText(String.format("已到校未刷%d人", forget));

                    // The second card reader row (leaving school) appears only when leave_mgt is
                    // on.
                    if ((leaveMgt.equals("1"))) {
                        statsHolder.reader2Container.setVisibility(View.VISIBLE);
                        int temp2 = item.optInt("sign2_read");
                        int nodata2 = item.optInt("sign2_nodata");

                        statsHolder.sumRead2Button.setText(String.format("離校刷卡%d人", temp2));
                        statsHolder.sumEmpty2Button.setText(String.format("未刷卡%d人", nodata2));
                    } else {
                        statsHolder.reader2Container.setVisibility(View.GONE);
                    }

                    statsHolder.punchRateText.setVisibility(View.GONE);

                    if (FeatureFlags.isEnabled(6)) {
                        statsHolder.punchRateText.setVisibility(View.VISIBLE);
                        statsHolder.punchRateText.setText(String.format("刷卡率 %s %%", punchRate));
                    }

                    // Whole-school users and duty teachers open the list screen for the day with
                    // stats_type "1". Everyone else opens the class detail screen without extras.
                    statsHolder.actionContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getAuthLevel(AbsentMainActivity.this).equals("4") || isDutyTeacher(AbsentMainActivity.this)) {
                                Intent intent = new Intent(AbsentMainActivity.this, APPAbsentListActivity.class);
                                intent.putExtra("date", getDate(AbsentMainActivity.this));
                                intent.putExtra("stats_type", "1");
                                intent.putExtra("fromAbsent", true);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(AbsentMainActivity.this, APPAbsentClsDetailActivity.class);
                                startActivity(intent);
                            }
                        }
                    });

                    // Each count opens the student filter for its own kind (missing, forget,
                    // leave, reader, nodata, late, all, reader2 or nodata2). The stats_type
                    // depends on classMode.
                    statsHolder.sumMissingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "missing");
                        }
                    });

                    statsHolder.sumForgetButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "forget");
                        }
                    });

                    statsHolder.sumLeaveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "leave");
                        }
                    });

                    statsHolder.sumReadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "reader");
                        }
                    });

                    statsHolder.sumEmptyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "nodata");
                        }
                    });

                    statsHolder.sumLateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "late");
                        }
                    });

                    statsHolder.sumCountButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "all");
                        }
                    });

                    statsHolder.sumRead2Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleRecordAction(AbsentMainActivity.this, item, "reader2");
                        }
                    });

                    statsHolder.sumEmpty2Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleRecordAction(AbsentMainActivity.this, item, "nodata2");
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (viewType == 2) {
                RollCallTitleHolder titleHolder = (RollCallTitleHolder) holder;
                // Title rows show the sub title, the other-class button, or both, as set by
                // handleResponse.
                boolean showTitleText = item.optBoolean("isShowSubRollCallTitleText");
                boolean showBtn = item.optBoolean("isShowAnotherClassRollCallBtn");

                AppLog.log(AbsentMainActivity.getSimpleClassName(AbsentMainActivity.this), "object = " + item);

                titleHolder.titleText.setVisibility(showTitleText ? View.VISIBLE : View.GONE);
                titleHolder.actionButton.setVisibility(showBtn ? View.VISIBLE : View.GONE);

                ViewStyler.with(AbsentMainActivity.this)
                        .setGradient("#007CA3", "#005C83")
                        .setStrokeWidth(2f)
                        .setPadding(2f, 2f, 4f, 4f)
                        .apply(titleHolder.actionButton);

                // The button opens the other-class selection for the current day with result code
                // 11022.
                titleHolder.actionButton.setOnClickListener(view -> openAnotherClassSelect(view));
            } else {
                ClassRollCallHolder classHolder = (ClassRollCallHolder) holder;

                // Holders are reused between row kinds of type 0, so these controls are reset to
                // hidden before each bind.
                classHolder.finishTimeText.setVisibility(View.GONE);
                classHolder.absentCountText.setVisibility(View.GONE);
                classHolder.itemView.findViewById(R.id.border).setVisibility(View.GONE);
                classHolder.pushHistoryButton.setVisibility(View.GONE);
                classHolder.editRollCallButton.setVisibility(View.GONE);

                AppLog.log(AbsentMainActivity.getSimpleClassName(AbsentMainActivity.this), "object = " + item);

                String className = item.optString("name");
                // A present absorder, even 0, marks a lesson row. A missing one marks a
                // class-level row, such as the summary or the tutor class roll call.
                Integer absOrder = item.has("absorder") ?item.optInt("absorder") : null;
                boolean isDutyClassRollcall = item.optBoolean("isDutyClassRollcall", false);
                classHolder.lessonNameText.setText(className);
                if (absOrder == null) {
                    // Whole-school users and duty teachers see a school summary card instead of
                    // the tutor class card. The tutor class item itself always takes the other
                    // branch.
                    if (!isDutyClassRollcall && (AbsentMainActivity.getAuthLevel(AbsentMainActivity.this).equals("4") || AbsentMainActivity.isDutyTeacher(AbsentMainActivity.this))) {
                        classHolder.finishTimeText.setVisibility(View.VISIBLE);
                        classHolder.headerContainer.setBackgroundColor(Color.parseColor("#1188d9"));
                        classHolder.teacherContainer.setVisibility(View.GONE);
                        classHolder.schoolCountContainer.setVisibility(View.VISIBLE);
                        classHolder.arrowContainer.setVisibility(View.GONE);
                        classHolder.recordRecyclerView.setVisibility(View.GONE);
                        classHolder.countContainer.setVisibility(View.VISIBLE);
                        classHolder.classCountContainer.setVisibility(View.VISIBLE);
                        classHolder.recordStatusCard.setVisibility(View.INVISIBLE);
                        int symptom = item.optInt("symptom");
                        int complete = item.optInt("complete_roll_call");
                        int incomplete = item.optInt("incomplete_roll_call");
                        classHolder.finishCountText.setText(String.format("完成點名 %d班", complete));
                        classHolder.unfinishCountText.setText(String.format("尚未完成 %d班",incomplete));

                        // With feature 3 on, the deadline line is left empty.
                        if (FeatureFlags.isEnabled(3)) {
                            classHolder.finishTimeText.setText("");
                        } else {
                            classHolder.finishTimeText.setText(String.format("請於%s前完成點名", DateUtil.formatShortDate(getDeadline(AbsentMainActivity.this))));
                        }
                        // The summary card opens the school-wide class roll call for the day.
                        // Result code 11022 reloads the day on return.
                        classHolder.rollCallContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject userInfo  = item;
                                GlobalConfig.getInstance().setUserInfo(userInfo);
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentSchoolActivity.class);
                                intent.putExtra("rollcall_type", "1");
                                intent.putExtra("date", getDate(AbsentMainActivity.this));
                                intent.putExtra("fromAbsent", true);
                                startActivityForResult(intent, 11022);
                            }
                        });
                    } else {
                        // The tutor class roll call card. It can expand into its own lessons
                        // through the record card.
                        classHolder.headerContainer.setBackgroundColor(Color.parseColor("#1188d9"));
                        classHolder.teacherContainer.setVisibility(View.GONE);
                        classHolder.schoolCountContainer.setVisibility(View.INVISIBLE);
                        classHolder.arrowContainer.setVisibility(View.VISIBLE);
                        classHolder.recordRecyclerView.setVisibility(View.GONE);
                        classHolder.countContainer.setVisibility(View.VISIBLE);
                        classHolder.classCountContainer.setVisibility(View.GONE);
                        classHolder.recordStatusCard.setVisibility(View.VISIBLE);

                        ((RelativeLayout.LayoutParams) classHolder.finishTimeText.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, classHolder.finishTimeText.getId());
                        classHolder.itemView.findViewById(R.id.border).setVisibility(View.VISIBLE);

                        JSONObject userInfo = item;
                        // A missing tutor_set_nabsdate gives an empty object, so ldatetime reads
                        // as empty and the start button shows.
                        JSONObject tutorNabdate = item.has("tutor_set_nabsdate") ? item.optJSONObject("tutor_set_nabsdate") : new JSONObject();

                        String nabsdate = tutorNabdate.optString("ldatetime");

                        classHolder.absentCountText.setVisibility(View.INVISIBLE);

                        boolean isSpan = item.optBoolean("is_span");
                        boolean isClass = item.optBoolean("isclass");

                        // is_span is toggled by the record card's tap. When it is true, the
                        // tutor's lessons are listed in a nested LessonAdapter.
                        if (isSpan) {
                            classHolder.recordStatusCard.setCardBackgroundColor(Color.parseColor("#b1b1b1"));
                            classHolder.recordTitleText.setText("班級點名紀錄");
                            classHolder.recordChevronImage.setImageResource(R.drawable.icon_chevron_up);
                            classHolder.recordRecyclerView.setVisibility(View.VISIBLE);


                            JSONArray tutor_lsnadms = item.optJSONArray("tutor_lsnadms");

                            if (tutor_lsnadms != null) {
                                classHolder.recordAdapter = new LessonAdapter(AbsentMainActivity.this, tutor_lsnadms, isClass);
                                classHolder.recordRecyclerView.setAdapter(classHolder.recordAdapter);
                            }
                        } else {
                            classHolder.recordRecyclerView.setVisibility(View.GONE);
                            classHolder.recordStatusCard.setCardBackgroundColor(Color.parseColor("#38b7c7"));
                            classHolder.recordTitleText.setText("班級點名紀錄");
                            classHolder.recordChevronImage.setImageResource(R.drawable.icon_chevron_down);
                        }

                        classHolder.statusText.setVisibility(View.GONE);
                        // An empty ldatetime means the class roll call is not done yet, so the
                        // start button shows; otherwise who finished it and when.
                        if (nabsdate.equals("")) {
                            classHolder.startRollCallButton.setVisibility(View.VISIBLE);
                            classHolder.finishInfoContainer.setVisibility(View.GONE);
                        } else {
                            classHolder.startRollCallButton.setVisibility(View.GONE);
                            classHolder.finishInfoContainer.setVisibility(View.VISIBLE);
                            String stateText = String.format("%s %s完成點名", tutorNabdate.optString("teaname") , DateUtil.formatDateTime(nabsdate, false, "6"));

                            classHolder.finishInfoText.setText(stateText);
                        }

                        classHolder.startRollCallButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row is renamed before it becomes the shared user info. A
                                // non-class day (isclass false) shows a notice and nothing opens.
                                try {
                                    item.put("name", "班級點名");

                                    if (!item.getBoolean("isclass")) {
                                        new AlertDialog.Builder(AbsentMainActivity.this)
                                                .setCancelable(false)
                                                .setTitle("提示")
                                                .setMessage(DateUtil.formatDate(getDate(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日")
                                                .setPositiveButton(R.string.confirm, null)
                                                .show();
                                        return;
                                    }

                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }

                                GlobalConfig.getInstance().setUserInfo(userInfo);
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                                intent.putExtra("nowDate", getDate(AbsentMainActivity.this));
                                intent.putExtra("classid", item.optString("tutor_class"));
                                intent.putExtra("auth", getAuthLevel(AbsentMainActivity.this));
                                // A duty teacher's auth is replaced with "4" after the module
                                // value was put.
                                if (isDutyTeacher(AbsentMainActivity.this)) {
                                    intent.putExtra("auth", "4");
                                }
                                intent.putExtra("rollcall_type", "1");

                                // Sync extras go along only when sync_time is non-blank.
                                if (!org.jsoup.internal.StringUtil.isBlank(tutorNabdate.optString("sync_time"))) {
                                    intent.putExtra("sync_time", tutorNabdate.optString("sync_time"));
                                    intent.putExtra("sync_status", tutorNabdate.optString("sync_status"));
                                }

                                AppLog.log(tag, "我是 MorningAbsentClassActivity(1)");
                                AppLog.log(tag, "object = " + item.toString());
                                startActivityForResult(intent, 11022);
                            }
                        });

                        // Tapping anywhere on the card acts as the start button.
                        classHolder.rollCallContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                classHolder.startRollCallButton.performClick();
                            }
                        });
                    }
                } else {
                    //可能是點名記錄統計班級
                    String itemtype = item.optString("itemtype");
                    // Lesson statistics rows open the school-wide roll call for that lesson
                    // (rollcall_type "2" with its absorder). The return skips the lesson card
                    // binding below.
                    if ("nablsn_stat".equals(itemtype)) {
                        classHolder.finishTimeText.setVisibility(View.VISIBLE);
                        classHolder.headerContainer.setBackgroundColor(Color.parseColor("#38b7c7"));
                        classHolder.teacherContainer.setVisibility(View.GONE);
                        classHolder.schoolCountContainer.setVisibility(View.VISIBLE);
                        classHolder.arrowContainer.setVisibility(View.GONE);
                        classHolder.recordRecyclerView.setVisibility(View.GONE);
                        classHolder.countContainer.setVisibility(View.VISIBLE);
                        classHolder.classCountContainer.setVisibility(View.VISIBLE);
                        classHolder.recordStatusCard.setVisibility(View.INVISIBLE);
                        int complete = item.optInt("complete_roll_call");
                        int incomplete = item.optInt("incomplete_roll_call");

                        String s_time = item.optString("stime");
                        String e_time = item.optString("etime");
                        String timeText = String.format("%s-%s", DateUtil.formatShortDate(s_time), DateUtil.formatShortDate(e_time));

                        classHolder.finishCountText.setText(String.format("完成點名 %d班", complete));
                        classHolder.unfinishCountText.setText(String.format("尚未完成 %d班",incomplete));

                        classHolder.finishTimeText.setText(timeText);

                        classHolder.rollCallContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject userInfo  = item;
                                GlobalConfig.getInstance().setUserInfo(userInfo);
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentSchoolActivity.class);
                                intent.putExtra("rollcall_type", "2");
                                intent.putExtra("date", getDate(AbsentMainActivity.this));
                                intent.putExtra("absorder", absOrder);
                                intent.putExtra("fromAbsent", true);
                                startActivityForResult(intent, 11022);
                            }
                        });
                        return;
                    }

                    String lessionName = item.optString("lesson_name");
                    String lessonTimeText = String.format("%s-%s", DateUtil.formatShortDate(item.optString("stime")), DateUtil.formatShortDate(item.optString("etime")));

                    String eacherText = item.optString("teaname_org");

                    // The original teacher name wins, and the new one is used only when it is
                    // empty. The room name just below follows the same rule.
                    if (eacherText == null || eacherText.isEmpty()) {
                        eacherText = item.optString("teaname_new");
                    }

                    JSONObject tutorNabdate = item.has("set_nabsdate") ? item.optJSONObject("set_nabsdate") : new JSONObject();


                    String nabsdate = tutorNabdate.optString("ldatetime");

                    String classOrgNew = item.optString("lcname_org");

                    if (classOrgNew == null || classOrgNew.isEmpty()) {
                        classOrgNew = item.optString("lcname_new");
                    }
                    String lesstitle = String.format("%s %s %s", lessionName,item.optString("classname_new"),classOrgNew);
                    // Absent count of the lesson. A cadre roll call that is not yet passed
                    // replaces it with acrr.c.
                    int nabsdate_cdla = item.optInt("nabsdate_cdla");

                    String acRrollcallStatus = item.optString("acr_sign_status");
                    String acRrollcallTime = item.optString("acr_pass_time");

                    classHolder.headerContainer.setBackgroundColor(Color.parseColor("#38b7c7"));
                    classHolder.classCountContainer.setVisibility(View.GONE);
                    classHolder.teacherContainer.setVisibility(View.VISIBLE);
                    classHolder.schoolCountContainer.setVisibility(View.INVISIBLE);
                    classHolder.arrowContainer.setVisibility(View.VISIBLE);
                    classHolder.recordRecyclerView.setVisibility(View.GONE);
                    classHolder.countContainer.setVisibility(View.VISIBLE);
                    classHolder.recordStatusCard.setVisibility(View.INVISIBLE);

                    classHolder.lessonNameText.setText(lesstitle);
                    classHolder.teacherNameText.setText(eacherText);
                    classHolder.lessonTimeText.setText(lessonTimeText);
                    classHolder.lessonTimeText.setVisibility(View.GONE);

                    classHolder.finishInfoContainer.setVisibility(View.GONE);
                    classHolder.statusText.setVisibility(View.VISIBLE);

                    // acr_sign_status "0": a cadre finished the roll call, so the pass and edit
                    // buttons show. "1": it was passed, so only edit shows. Any other value falls
                    // back to the teacher's own roll call time in set_nabsdate.
                    if (acRrollcallStatus.equals("0")) {
                        String text = String.format("(%s %s完成點名)",item.optString("acr_stdname"), DateUtil.formatDateTime(item.optString("acr_rollcall_time"), false, "6"));

                        classHolder.pushHistoryButton.setVisibility(View.VISIBLE);
                        classHolder.editRollCallButton.setVisibility(View.VISIBLE);
                        classHolder.statusText.setText(text);
                        classHolder.statusText.setTextColor(Color.parseColor("#315a7e"));
                        classHolder.startRollCallButton.setVisibility(View.INVISIBLE);
                        JSONObject object = item.optJSONObject("acrr");
                        if (object != null && object.has("c")) {
                            nabsdate_cdla = object.optInt("c");
                        }
                    } else if (acRrollcallStatus.equals("1")) {
                        classHolder.startRollCallButton.setVisibility(View.INVISIBLE);
                        classHolder.editRollCallButton.setVisibility(View.VISIBLE);

                        String text = String.format("(%s %s完成點名)",item.optString("acr_pass_teaname"), DateUtil.formatDateTime(acRrollcallTime, false, "6"));
                        classHolder.statusText.setText(text);
                        classHolder.statusText.setTextColor(Color.parseColor("#315a7e"));
                    } else {
                        if (nabsdate.equals("")) {
                            classHolder.startRollCallButton.setVisibility(View.VISIBLE);
                            classHolder.statusText.setText("尚未完成點名");
                            classHolder.statusText.setTextColor(Color.parseColor("#cecece"));
                        } else {
                            classHolder.startRollCallButton.setVisibility(View.INVISIBLE);
                            String stateText = String.format("(%s %s完成點名)", tutorNabdate.optString("teaname") , DateUtil.formatDateTime(nabsdate, false, "6"));

                            classHolder.statusText.setText(stateText);
                            classHolder.statusText.setTextColor(Color.parseColor("#315a7e"));
                        }
                    }

                    // A positive count shows in red, for example "曠課 2人". With no absence, a cadre
                    // roll call shows std_num in green as all present. Otherwise the text is
                    // hidden.
                    if (nabsdate_cdla > 0) {
                        String postfix = String.format("曠課 %d人", nabsdate_cdla);
                        classHolder.absentCountText.setText(postfix);
                        classHolder.absentCountText.setVisibility(View.VISIBLE);
                        classHolder.absentCountText.setTextColor(Color.parseColor("#ff4141"));
                    } else if (acRrollcallStatus.equals("0") || acRrollcallStatus.equals("1")) {
                        String postfix = String.format("%d人全到", item.optInt("std_num"));
                        classHolder.absentCountText.setText(postfix);
                        classHolder.absentCountText.setVisibility(View.VISIBLE);
                        classHolder.absentCountText.setTextColor(Color.parseColor("#498e24"));
                    } else {
                        classHolder.absentCountText.setVisibility(View.INVISIBLE);
                    }



                    // Opens the lesson roll call. absorder comes from parsing lesson, and a
                    // non-class day stops with the notice first.
                    classHolder.startRollCallButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                item.put("name", item.optString("lesson_name"));
                                if (!item.getBoolean("isclass")) {
                                    new AlertDialog.Builder(AbsentMainActivity.this)
                                            .setCancelable(false)
                                            .setTitle("提示")
                                            .setMessage(DateUtil.formatDate(getDate(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日")
                                            .setPositiveButton(R.string.confirm, null)
                                            .show();
                                    return;
                                }

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                            JSONObject userInfo  = item;
                            GlobalConfig.getInstance().setUserInfo(userInfo);
                            int absorder = Integer.parseInt(userInfo.optString("lesson"));

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                            intent.putExtra("nowDate", getDate(AbsentMainActivity.this));
                            intent.putExtra("classid", userInfo.optString("clsno"));
                            intent.putExtra("auth", getAuthLevel(AbsentMainActivity.this));
                            if (isDutyTeacher(AbsentMainActivity.this)) {
                                intent.putExtra("auth", "4");
                            }
                            intent.putExtra("rollcall_type", "2");

                            if (!org.jsoup.internal.StringUtil.isBlank(tutorNabdate.optString("sync_time"))) {
                                intent.putExtra("sync_time", tutorNabdate.optString("sync_time"));
                                intent.putExtra("sync_status", tutorNabdate.optString("sync_status"));
                            }
                            intent.putExtra("absorder", absorder);
                            AppLog.log(tag, "我是 MorningAbsentClassActivity(2)");

                            startActivityForResult(intent, 11022);
                        }
                    });

                    classHolder.rollCallContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            classHolder.startRollCallButton.performClick();
                        }
                    });

                    // showPushHistory does not show history; it passes the cadre's roll call
                    // through updateStabsentLesson.
                    classHolder.pushHistoryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPushHistory(item);
                        }
                    });

                    // Same as the start button but with isedit true, so the roll call screen opens
                    // in edit mode.
                    classHolder.editRollCallButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                item.put("name", item.optString("lesson_name"));
                                if (!item.getBoolean("isclass")) {
                                    new AlertDialog.Builder(AbsentMainActivity.this)
                                            .setCancelable(false)
                                            .setTitle("提示")
                                            .setMessage(DateUtil.formatDate(getDate(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日")
                                            .setPositiveButton(R.string.confirm, null)
                                            .show();
                                    return;
                                }

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                            JSONObject userInfo  = item;
                            GlobalConfig.getInstance().setUserInfo(userInfo);
                            int absorder = Integer.parseInt(userInfo.optString("lesson"));

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                            intent.putExtra("nowDate", getDate(AbsentMainActivity.this));
                            intent.putExtra("classid", userInfo.optString("clsno"));
                            intent.putExtra("auth", getAuthLevel(AbsentMainActivity.this));
                            if (isDutyTeacher(AbsentMainActivity.this)) {
                                intent.putExtra("auth", "4");
                            }
                            intent.putExtra("isedit", true);
                            intent.putExtra("rollcall_type", "2");

                            if (!org.jsoup.internal.StringUtil.isBlank(tutorNabdate.optString("sync_time"))) {
                                intent.putExtra("sync_time", tutorNabdate.optString("sync_time"));
                                intent.putExtra("sync_status", tutorNabdate.optString("sync_status"));
                            }
                            intent.putExtra("absorder", absorder);
                            AppLog.log(tag, "我是 MorningAbsentClassActivity(3)");
                            startActivityForResult(intent, 11022);
                        }
                    });

                }
            }

        }

        /**
         * With no date there is nothing to select, so the tap does nothing.
         */
        private void openAnotherClassSelect(View v) {
            if (StringUtil.isBlank(getSelectedDate(AbsentMainActivity.this)))
                return;
            Intent intent = new Intent(AbsentMainActivity.this, AbsentAnotherClassRollCallSelectActivity.class);
            intent.putExtra("selectDate", getSelectedDate(AbsentMainActivity.this));
            startActivityForResult(intent, 11022);
        }

        @Override
        public int getItemCount() {
            return getMainItems(AbsentMainActivity.this).size();
        }

        /**
         * isHeader is checked first, so a row carrying both flags is drawn as a statistics card.
         */
        @Override
        public int getItemViewType(int position) {
            if (((JSONObject) getMainItems(AbsentMainActivity.this).get(position)).optBoolean("isHeader"))
                return 1;
            if (((JSONObject) getMainItems(AbsentMainActivity.this).get(position)).optBoolean("isRollCallHeader"))
                return 2;
            return 0;
        }

        /**
         * Holder of the statistics card; each count text doubles as a button to its filter.
         */
        class StatsViewHolder extends RecyclerView.ViewHolder {
            ConstraintLayout actionContainer;
            RelativeLayout sumCountButton;
            AlleTextView sumReadButton;
            AlleTextView sumLateButton;
            AlleTextView sumEmptyButton;
            AlleTextView sumLeaveButton;
            AlleTextView sumForgetButton;
            AlleTextView sumMissingButton;
            RelativeLayout reader2Container;
            AlleTextView sumRead2Button;
            AlleTextView sumEmpty2Button;
            AlleTextView punchRateText;

            StatsViewHolder(@NonNull View itemView) {
                super(itemView);
                actionContainer = itemView.findViewById(R.id.layout);
                sumCountButton = itemView.findViewById(R.id.arriveLayout);
                sumReadButton = itemView.findViewById(R.id.signText);
                sumLateButton = itemView.findViewById(R.id.lateText);
                sumEmptyButton = itemView.findViewById(R.id.unsignText);
                sumLeaveButton = itemView.findViewById(R.id.leaveText);
                sumForgetButton = itemView.findViewById(R.id.inschText);
                sumMissingButton = itemView.findViewById(R.id.absText);
                reader2Container = itemView.findViewById(R.id.leaveLayout);
                sumRead2Button = itemView.findViewById(R.id.leaveSignText);
                sumEmpty2Button = itemView.findViewById(R.id.leaveUnsignText);
                punchRateText = itemView.findViewById(R.id.punchRateText);
            }
        }

        /**
         * Holder of the title row: the sub title and the other-class button.
         */
        class RollCallTitleHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;

            LinearLayout actionButton;

            RollCallTitleHolder(View view) {
                super(view);
                this.titleText = view.findViewById(R.id.subRollCallTitleText);
                this.actionButton = view.findViewById(R.id.anotherClassRollCallBtn);
            }
        }

        /**
         * Holder shared by the summary, tutor class, lesson statistics and lesson cards. Which
         * views show depends on the branch in onBindViewHolder.
         */
        class ClassRollCallHolder extends RecyclerView.ViewHolder {
            LinearLayout rollCallContainer;
            View headerContainer;
            AlleTextView lessonNameText;
            AlleTextView lessonTimeText;
            AlleTextView finishTimeText;
            AlleTextView finishCountText;
            AlleTextView yetDivider;
            AlleTextView unfinishCountText;
            LinearLayout schoolCountContainer;
            ImageView arrowContainer;
            AlleTextView teacherNameText;
            AlleTextView finishInfoText;
            LinearLayout finishInfoContainer;
            CardView startRollCallButton;
            CardView recordStatusCard;
            AlleTextView recordTitleText;
            AlleTextView divider;
            LessonAdapter recordAdapter;
            RecyclerView recordRecyclerView;
            LinearLayout teacherContainer;
            LinearLayout countContainer;
            ImageView recordChevronImage;
            RelativeLayout classCountContainer;
            AlleTextView absentCountText;
            AlleTextView border;
            AlleTextView statusText;
            CardView pushHistoryButton;
            CardView editRollCallButton;

            ClassRollCallHolder(@NonNull View itemView) {
                super(itemView);

                rollCallContainer = itemView.findViewById(tw.com.ischool.ntpc.R.id.layout);
                headerContainer = itemView.findViewById(R.id.colorbar);
                lessonNameText = itemView.findViewById(R.id.lsnText);
                lessonTimeText = itemView.findViewById(R.id.lsnTimeText);
                finishTimeText = itemView.findViewById(R.id.lsnTime2Text);
                finishCountText = itemView.findViewById(R.id.doneText);
                yetDivider = itemView.findViewById(R.id.yetDivider);
                unfinishCountText = itemView.findViewById(R.id.yetText);
                schoolCountContainer = itemView.findViewById(R.id.statLayout);
                arrowContainer = itemView.findViewById(com.youth.banner.R.id.icon);
                teacherNameText = itemView.findViewById(R.id.teanameText);
                finishInfoText = itemView.findViewById(R.id.statusText);
                finishInfoContainer = itemView.findViewById(R.id.statusLayout);
                startRollCallButton = itemView.findViewById(R.id.rollcallBtn);
                recordStatusCard = itemView.findViewById(R.id.spanBtn);
                recordTitleText = itemView.findViewById(R.id.spanText);
                divider = itemView.findViewById(R.id.divider);
                recordRecyclerView = itemView.findViewById(R.id.recyclerView);
                // The nested list gets its rollCallContainer manager once per holder, so binds that reuse
                // this holder don't set it again.
                recordRecyclerView.setLayoutManager(new LinearLayoutManager(AbsentMainActivity.this, RecyclerView.VERTICAL, false));
                // The nested lesson list gets its layout manager once here and keeps it across
                // rebinds.
                teacherContainer = itemView.findViewById(tw.com.ischool.ntpc.R.id.lsnInfoLayout);
                countContainer = itemView.findViewById(R.id.rollcallLayout);
                recordChevronImage = itemView.findViewById(R.id.spanIcon);
                classCountContainer = itemView.findViewById(R.id.spanLayout);
                absentCountText = itemView.findViewById(R.id.absentText);
                border = itemView.findViewById(R.id.border);
                statusText = itemView.findViewById(R.id.newStatusText);
                pushHistoryButton = itemView.findViewById(R.id.confirmBtn);
                editRollCallButton = itemView.findViewById(R.id.editBtn);

                // Toggles the expanded state of this lesson row
                recordStatusCard.setOnClickListener(view -> {
                    // The position is negative (NO_POSITION) while the row is being removed or a
                    // rollCallContainer is pending. Indexing the list with it would throw, so the tap is
                    // ignored.
                    if (getAdapterPosition() < 0) return;
                    try {
                        // Flips is_span on the row object and rebinds only that row. The bind
                        // reads is_span to expand or collapse the nested lessons.
                        JSONObject object = (JSONObject) AbsentMainActivity.getDisplayItems(AbsentMainActivity.this).get(getAdapterPosition());
                        object.put("is_span", !object.optBoolean("is_span"));
                        ClassRollCallHolder.this.getMainAdapter().notifyItemChanged(getAdapterPosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

            /**
             * Lets the click listener reach the outer adapter to rebind one row.
             */
            final MainItemAdapter getMainAdapter() {
                return MainItemAdapter.this;
            }
        }
    }

    /**
     * Draws the push history (smsList) in the emergency dialog. Each row's rawdata JSON names the
     * parent type: parlibno "1" shows the father line, "2" the mother line, and anything else
     * neither. An empty read_time means unread.
     */
    class HeaderAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public HeaderAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            itemView = inflater.inflate(R.layout.models_morning_absent_dialog_msg_list_item, parent, false);
            return new PushHistoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PushHistoryViewHolder vh = (PushHistoryViewHolder) holder;
            JSONObject obj = (JSONObject) getSmsList(AbsentMainActivity.this).get(position);
            // The title shows the send time formatted by DateUtil with pattern code "8".
            String title = String.format("%s 發送推播", DateUtil.formatDate(obj.optString("sms_factsnd"), false, "8"));
            String rawData = obj.optString("rawdata");
            String readTime = obj.optString("read_time");

            vh.fatherRelation.setText(GlobalConfig.getInstance().getRelationName("1"));
            vh.motherRelation.setText(GlobalConfig.getInstance().getRelationName("2"));

            try {
                // A rawdata that cannot be parsed is caught and logged, and the time title below
                // is still set.
                JSONObject rawObj = new JSONObject(rawData);
                String politenessTitle = rawObj.optString("history_name");
                String parentType = rawObj.optString("parlibno");
                vh.fatherLayout.setVisibility(View.GONE);
                vh.motherLayout.setVisibility(View.GONE);
                if (parentType.equals("1")) {
                    vh.fatherLayout.setVisibility(View.VISIBLE);
                    vh.fatherName.setText(politenessTitle);
                    if (readTime.isEmpty()) {
                        vh.fatherStatus.setText("未讀");
                        vh.fatherStatus.setTextColor(Color.parseColor("#888888"));
                    } else {
                        vh.fatherStatus.setText("已讀");
                        vh.fatherStatus.setTextColor(Color.parseColor("#4a8343"));
                    }
                } else if (parentType.equals("2")) {
                    vh.motherLayout.setVisibility(View.VISIBLE);
                    vh.motherName.setText(politenessTitle);
                    if (readTime.isEmpty()) {
                        vh.motherStatus.setText("未讀");
                        vh.motherStatus.setTextColor(Color.parseColor("#888888"));
                    } else {
                        vh.motherStatus.setText("已讀");
                        vh.motherStatus.setTextColor(Color.parseColor("#4a8343"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            vh.timeText.setText(title);

        }

        @Override
        public int getItemCount() {
            return getSmsList(AbsentMainActivity.this).size();
        }

        class PushHistoryViewHolder extends RecyclerView.ViewHolder {

            AlleTextView timeText;
            AlleTextView fatherName;
            AlleTextView fatherStatus;
            AlleTextView motherName;
            AlleTextView motherStatus;
            LinearLayout fatherLayout;
            LinearLayout motherLayout;
            AlleTextView fatherRelation;
            AlleTextView motherRelation;

            PushHistoryViewHolder(View itemView) {
                super(itemView);
                timeText = itemView.findViewById(R.id.timeText);
                fatherName = itemView.findViewById(R.id.fnameText);
                fatherStatus = itemView.findViewById(R.id.fstatusText);

                motherName = itemView.findViewById(R.id.mnameText);
                motherStatus = itemView.findViewById(R.id.mstatusText);
                fatherLayout = itemView.findViewById(R.id.flayout);
                motherLayout = itemView.findViewById(R.id.mlayout);

                fatherRelation = itemView.findViewById(R.id.frelation);
                motherRelation = itemView.findViewById(R.id.mrelation);
            }
        }
    }


    /**
     * Tags every lesson statistics row as nablsn_stat before merging, so MainItemAdapter binds it
     * as a statistics card. para is not read.
     */
    public void loadStatistics(JSONArray data, JSONObject para) throws JSONException {
        leaveRecords = new ArrayList();
        for (int j = 0; j < data.length(); j++) {
            JSONObject obj = data.getJSONObject(j);
            obj.put("itemtype", "nablsn_stat");
            leaveRecords.add(obj);
        }
        refreshDisplayList();
    }

    /**
     * Stores the card reader groups as they came; refreshDisplayList marks them as headers.
     */
    public void loadHeaders(JSONArray data) throws JSONException {
        absenceRecords = new ArrayList();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            absenceRecords.add(obj);
        }
        refreshDisplayList();
    }

    /**
     * Rebuilds displayList in three parts: statistics headers, lesson statistics rows, then
     * earlyRecords. Headers need late_mgt on and either rollcallType "4" or the account's header
     * permission. When no card reader group arrived, a placeholder header carrying the date (and
     * classid in own-class mode) keeps the card on screen.
     */
    public void refreshDisplayList() throws JSONException {
        displayList = new ArrayList();
        if (headerEnabled.equals("1") && (rollcallType.equals("4") || AccountManager.getInstance(this).isHeaderAllowed())) {
            if (absenceRecords.size() > 0) {
                for (int i = 0; i < absenceRecords.size(); i++) {
                    JSONObject obj = (JSONObject) absenceRecords.get(i);
                    obj.put("isHeader", true);
                    displayList.add(obj);
                }
            } else {
                JSONObject obj = new JSONObject();
                obj.put("isHeader", true);
                obj.put("date", randomId);
                if (classMode.equals("0")) {
                    obj.put("classid", classId);
                }
                displayList.add(obj);
            }
        }
        // Records without an absorder follow nullOrderFilter, the others follow absentFlag
        for (int i = 0; i < leaveRecords.size(); i++) {
            JSONObject tmpObj = (JSONObject) leaveRecords.get(i);
            Integer absOrder = tmpObj.has("absorder") ? tmpObj.optInt("absorder") : null;
            // With nullOrderFilter "0" and absentFlag "1", a record without absorder is dropped
            // and one with absorder 3 is kept.
            if (absOrder == null) {
                if (nullOrderFilter.equals("1"))
                    displayList.add(tmpObj);
            } else {
                if (absentFlag.equals("1"))
                    displayList.add(tmpObj);
            }
        }
        // earlyRecords are added unfiltered, because handleResponse already applied the switches.
        for (int i = 0; i < earlyRecords.size(); i++) {
            JSONObject tmpObj = (JSONObject) earlyRecords.get(i);
            displayList.add(tmpObj);
        }
        if (displayList.size() < 1) {
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.GONE);
        }
        rollcallAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the sub tab bar from fresh descriptors, opening on doneCount. collectSelections
     * runs first so the approval badge uses the current absentCount. At most 5 tabs are passed as
     * the visible count, which for these three tabs is 3.
     */
    public void setupTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fr = fm.findFragmentById(R.id.switchTabLayout);
        collectSelections();

        String[] tabs = new String[selectedItems.size()];
        for (int i = 0; i < selectedItems.size(); i++) {
            JSONObject item = (JSONObject) selectedItems.get(i);
            tabs[i] = item.toString();
        }
        int length = tabs.length;
        if (length >= 5) {
            length = 5;
        }
        TabFragment newTM = TabFragment.newInstance(
                tabs,
                doneCount,
                length,
                13);
        // The new fragment is stored before commit, so selectTab calls right after reach the bar
        // that is about to show.
        tabFragment = newTM;
        if (fr == null) {
            ft.add(R.id.switchTabLayout, newTM);
            ft.commit();
        } else {
            ft.replace(R.id.switchTabLayout, newTM);
            ft.commit();
        }
    }



    private LinearLayout lsnLayout;
    private AlleTextView infoText;
    private String userId;


    /**
     * Draws the parents of the emergency dialog (classList2). Each row's send button opens a
     * notice dialog for that parent.
     */
    class ClassRollCallAdapter2 extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public ClassRollCallAdapter2(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getParentList(AbsentMainActivity.this).size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(tw.com.ischool.ntpc.R.layout.models_morning_absent_dialog_par_list_item, parent, false);
            return new ParHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            ParHolder holder = (ParHolder) viewHolder;
            JSONObject object = (JSONObject) AbsentMainActivity.getParentList(AbsentMainActivity.this).get(position);
            String libNo = object.optString("parlibno");
            // The relation label (father, mother and so on) comes from AppSettings by parlibno.
            String libName = AppSettings.getInstance().getRelationName(libNo);

            ViewStyler.from(AbsentMainActivity.this).gradient("#ff8b43", "#e1470e").stroke(3.0F).corners(5.0F, 5.0F, 10.0F, 10.0F).into(holder.sendBtn);
            holder.nameTitle.setText(libName);
            holder.nameText.setText(object.optString("name"));

            holder.sendBtn.setOnClickListener(new ClickListener(this, object));
        }

        class ParHolder extends RecyclerView.ViewHolder{
            AlleTextView nameTitle;
            AlleTextView nameText;
            AlleTextView sendBtn;

            public ParHolder(@NonNull View itemView) {
                super(itemView);
                nameTitle = itemView.findViewById(R.id.nameTitle);
                nameText = itemView.findViewById(R.id.nameText);
                sendBtn = itemView.findViewById(R.id.sendBtn);
            }

        }

        class ClickListener implements View.OnClickListener{
            private final ClassRollCallAdapter2 adapter;
            private final JSONObject data;

            public ClickListener(ClassRollCallAdapter2 adapter, JSONObject data) {
                this.adapter = adapter;
                this.data = data;
            }

            @Override
            public void onClick(View v) {
                // A notice dialog is created for the parent's clskey and relation code.
                new AbsentManyNotifyDialog(context, data.optInt("clskey"), data.optString("parlibno"));
            }
        }
    }

    /**
     * Draws today's absent students (absentList) in the records dialog. Tapping a row opens the
     * emergency card for that student.
     */
    class AbsentDetailAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentDetailAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getSelectedList(AbsentMainActivity.this).size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_std_main_absent_item, parent, false);
            return new AbsentDetailAdapter.AbsentHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            AbsentDetailAdapter.AbsentHolder holder = (AbsentDetailAdapter.AbsentHolder) viewHolder;
            JSONObject absentData = (JSONObject) AbsentMainActivity.getSelectedList(AbsentMainActivity.this).get(position);

            String stuName = absentData.optString("name");
            String className = absentData.optString("classname");
            String number = absentData.optString("no");
            String absLibName = absentData.optString("abslibname");
            String infoStr = String.format("%s(%s %s\u865f)", stuName, className, number);

            int uid = absentData.optInt("id");
            // The photo is requested only for students held in the local repository. Other rows
            // show the default avatar.
            if (StudentRepository.getInstance(AbsentMainActivity.this).getStudent(uid) != null)
                PhotoLoader.load(holder.image, AbsentMainActivity.getSemesterInfo(AbsentMainActivity.this).getSchoolId(), uid);
            else {
                Glide.with(holder.image).clear(holder.image);
                holder.image.setImageResource(R.drawable.absent_avatar);
            }

            // abslib picks the card color, and the lessons are joined with a separator into one
            // line.
            String consult = absentData.optString("abslib");
            String con = String.format("%s\u8001\u5e2b %s\u7d00\u9304", absentData.optString("con_username"), DateUtil.formatDate(absentData.optString("con_time"), false, "6"));
            JSONArray consults = absentData.optJSONArray("lsns");
            String lsnInfo = "";
            if (consults != null) {
                for (int j = 0; j < consults.length(); j++) {
                    try {
                        String consultItem = consults.getString(j);
                        lsnInfo = lsnInfo.isEmpty() ? consultItem : String.format("%s\u3001%s", lsnInfo, consultItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            holder.libLayout.setCardBackgroundColor(Color.parseColor(ColorUtil.getColor(consult)));
            holder.nameText.setText(infoStr);
            holder.libText.setText(absLibName);
            holder.teaText.setText(con);
            holder.lsnText.setText(lsnInfo);
        }


        class AbsentHolder extends RecyclerView.ViewHolder {
            RoundedImageView image;
            AlleTextView nameText;
            AlleTextView teaText;
            AlleTextView libText;
            AlleTextView lsnText;
            AlleTextView leaveText;
            CardView libLayout;
            CardView leaveBtn;
            CardView dataLayout;
            LinearLayout layout;
            CardView notiBtn;

            AbsentHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                nameText = itemView.findViewById(R.id.nameText);
                teaText = itemView.findViewById(R.id.teaText);
                libText = itemView.findViewById(R.id.libText);
                lsnText = itemView.findViewById(R.id.lsnText);
                leaveText = itemView.findViewById(R.id.leaveText);
                libLayout = itemView.findViewById(R.id.libLayout);
                leaveBtn = itemView.findViewById(R.id.leaveBtn);
                // These buttons are fixed for this list, so they are set once per holder instead
                // of on every bind.
                leaveBtn.setVisibility(View.GONE);
                dataLayout = itemView.findViewById(R.id.dataLayout);
                dataLayout.setVisibility(View.GONE);

                layout = itemView.findViewById(R.id.layout);
                notiBtn = itemView.findViewById(R.id.notiBtn);
                notiBtn.setVisibility(View.VISIBLE);

                // Opens the emergency dialog for the tapped student. It requests that student's
                // push history and lesson orders.
                layout.setOnClickListener(view -> {
                    try {
                        AbsentMainActivity activity = AbsentMainActivity.this;
                        AbsentMainActivity.forwardDetailData(activity,
                                (JSONObject) AbsentMainActivity.getSelectedList(activity).get(getAdapterPosition()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

        }
    }

    private int selectedIndex = 0;
    private List dataList = new ArrayList<>();
    private String queryText = "";

    /**
     * Draws the slips waiting for approval. Each row has a checkbox for the batch, approve and
     * return buttons, the requested dates, and an optional attachment.
     */
    public class AbsentAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return getAbsOrderList(AbsentMainActivity.this).size();
        }

        @Override

        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final JSONObject item = (JSONObject) getAbsOrderList(AbsentMainActivity.this).get(position);
            AbsentViewHolder viewHolder = (AbsentViewHolder)holder;

            try {

                String stdname = item.optString("stdname");
                String stdno = item.optString("stdno");
                String clsName = item.optString("classname");
                String stdnameStr = String.format("%s %s號 %s", clsName, stdno, stdname);

                item.optString("group");

                String absLib = item.optString("abslib");
                String absLibName = item.optString("abslibname");
                String absLibColor = ColorUtil.getColor(absLib);

                int days = item.optInt("days");
                int lsns = item.optInt("lsns");
                // Days and total lessons, for example 2 days and 14 lessons give "2日(合計14節)".
                // Group slips blank it below.
                String countStr = String.format("%d日(合計%d節)", days, lsns);

                String con_time = DateUtil.format(item.optString("con_time"),true, "9");
                String con_pos_name = item.optString("con_pos_name");
                String con_username = item.optString("con_username");
                String applyNameStr = String.format("%s %s %s請假", con_time, con_pos_name, con_username);

                String lsnmemo = item.optString("lsnmemo");

                // The checked state at bind time. The checkbox click flips this value, and
                // notifyItemChanged rebinds with the new one.
                final boolean checked = item.optBoolean("checked");

                ViewStyler.with(AbsentMainActivity.this)
                        .colors("#F3F3F3", "#BDBDBD").radius(5)
                        .padding(5,5,5,5)
                        .applyAll(new View[]{viewHolder.rejectBtn, viewHolder.approveBtn});

                // A request without a student name is a group request
                if (stdname.isEmpty()) {
                    stdnameStr = "團體假單";
                    countStr = "";
                }

                viewHolder.stdNameText.setText(stdnameStr);
                viewHolder.libText.setText(absLibName);
                viewHolder.libCard.setCardBackgroundColor(Color.parseColor(absLibColor));
                viewHolder.countText.setText(countStr);
                viewHolder.applyNameText.setText(applyNameStr);
                viewHolder.memoText.setText(lsnmemo);
                viewHolder.checkBox.setChecked(checked);

                JSONArray aldate_ary = item.has("aldate_ary") ? item.getJSONArray("aldate_ary") : new JSONArray();
                // A slip without an id gets 0, which the confirmation then sends as is.
                final int id = item.has("id") ? item.getInt("id") : 0;

                final String fileUrl = item.optString("file1");

                viewHolder.approveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String message = String.format("確定要核准 %s 的假單？", item.optString("stdname"));
                        // Opens the confirmation with flag "1", which hides the memo box and
                        // approves.
                        openConfirmDialog(AbsentMainActivity.this,id, message, "1");
                    }
                });

                viewHolder.rejectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String message = String.format("確定要退回 %s 的假單？", item.optString("stdname"));
                        // Opens the confirmation with flag "2", which shows the memo box and
                        // returns the slip with that memo.
                        openConfirmDialog(AbsentMainActivity.this,id, message, "2");
                    }
                });

                // Holders are reused, so the old date chips are removed first; otherwise each
                // rebind would append the dates again.
                viewHolder.dateLayout.removeAllViews();
                for(int i = 0; i < aldate_ary.length(); i++){
                    JSONObject dateItem = aldate_ary.getJSONObject(i);
                    View dateView = inflater.inflate(R.layout.models_absent_date_list_item, null);
                    TextView dateText = dateView.findViewById(R.id.dateText);
                    TextView daylsnText = dateView.findViewById(R.id.daylsnText);

                    ViewStyler.with(AbsentMainActivity.this)
                            .color("#e3e3e3").radius(cornerRadius)
                            .padding(0,0,itemPadding,itemPadding)
                            .apply(dateText);

                    dateText.setText(dateItem.optString("date"));

                    // daylsn and actlsn are colored in two greys through simple HTML that
                    // Html.fromHtml renders.
                    String daylsn = String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>",
                            dateItem.optString("daylsn"), dateItem.optString("actlsn"));


                    // Cancelled dates show who cancelled them and when
                    if ("1".equals(dateItem.optString("del"))) {
                        String del_posname = dateItem.optString("del_posname");
                        String del_username = dateItem.optString("del_username");
                        String del_time = dateItem.optString("del_time");
                        String delInfo = String.format("%s %s %s已註銷", del_posname, del_username, del_time);

                        daylsn = daylsn + String.format("<br><font color=#E54B4A>%s</font>",delInfo);
                    }

                    daylsnText.setText(Html.fromHtml(daylsn));

                    viewHolder.dateLayout.addView(dateView);
                }

                // An attachment path is joined to the server base url. The link text is the file
                // name after the last slash, so "upload/a/b.jpg" shows "b.jpg".
                if (fileUrl.length() > 0 ) {
                    viewHolder.picLayout.setVisibility(View.VISIBLE);
                    final String fullUrl = GlobalConfig.getInstance().getTargetUrlBase().concat(fileUrl);
                    Glide.with(AbsentMainActivity.this)
                            .load(fullUrl)
                            .into(viewHolder.picImage);

                    viewHolder.picText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String clsTitleName = item.optString("classname");
                            String clsStdno = item.optString("stdno");
                            String clsStdName = item.optString("stdname");
                            String title = String.format("%s %s號 %s 附件圖片", clsTitleName, clsStdno, clsStdName);
                            submitWithParams(AbsentMainActivity.this, title, fullUrl);
                        }
                    });

                    viewHolder.picText.setText(fileUrl.substring(fileUrl.lastIndexOf("/") + 1));
                } else {
                    viewHolder.picLayout.setVisibility(View.GONE);
                }




                // Flips this slip, then recounts every checked slip for the footer. Checking 2 of
                // 5 slips shows "已選擇 2筆假單".
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            item.put("checked", !checked);
                            absentAdapter.notifyItemChanged(position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        int checkedCount = 0;

                        for(int i = 0; i < getAbsOrderList(AbsentMainActivity.this).size(); i++ ){
                            if(((JSONObject) getAbsOrderList(AbsentMainActivity.this).get(i)).optBoolean("checked")){
                                checkedCount += 1;
                            }
                        }


                        if(checkedCount == 0){
                            footerText.setText("請勾選假單");
                        }
                        else{
                            footerText.setText(String.format("已選擇 %d筆假單",checkedCount));
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.models_absent_main_approve_list_item, parent, false);
            return new AbsentViewHolder(view);
        }

        class AbsentViewHolder extends RecyclerView.ViewHolder {

            AlleTextView stdNameText,libText,countText,applyNameText,memoText,picText;
            LinearLayout dateLayout,picLayout,rejectBtn,approveBtn;
            CheckBox checkBox;
            ImageView picImage;
            CardView libCard;

            AbsentViewHolder(View itemView) {
                super(itemView);
                stdNameText = itemView.findViewById(R.id.stdnameText);
                libText = itemView.findViewById(R.id.libText);
                countText = itemView.findViewById(R.id.countText);
                applyNameText = itemView.findViewById(R.id.applyNameText);
                memoText = itemView.findViewById(R.id.memoText);
                picText = itemView.findViewById(R.id.picText);

                dateLayout = itemView.findViewById(R.id.dateLayout);
                picLayout = itemView.findViewById(R.id.picLayout);
                rejectBtn = itemView.findViewById(R.id.rejectBtn);
                approveBtn = itemView.findViewById(R.id.approveBtn);
                picImage = itemView.findViewById(R.id.pic);
                libCard = itemView.findViewById(R.id.libCard);

                checkBox = itemView.findViewById(R.id.checkBox);
            }
        }

    }



    /**
     * Draws the statistics tab (checkedItems): student header rows and absence kind rows. A tap on
     * either kind opens the detail screen for that exact row object through handleItemAction.
     */
    class ClassRollCallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;

        private final LayoutInflater inflater;
        private static final int TYPE_HEADER = 1; // 群組標題的類型
        private static final int TYPE_CHILD = 0;

        public ClassRollCallAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject obj = (JSONObject) AbsentMainActivity.getListItems(AbsentMainActivity.this).get(position);
            return obj.optBoolean("isHeader") ? TYPE_HEADER : TYPE_CHILD;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                View view = inflater.inflate(R.layout.models_absent_std_main_group_item, parent, false);
                return new GroupHeaderViewHolder(view);
            } else {
                // 子項目的 View
                View view = inflater.inflate(R.layout.models_absent_std_main_child_item2, parent, false);
                return new ChildViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            JSONObject item = (JSONObject) AbsentMainActivity.getListItems(AbsentMainActivity.this).get(position);

            if (type == TYPE_HEADER) {
                GroupHeaderViewHolder groupHeaderViewHolder = (GroupHeaderViewHolder) holder;
                // The header shows the student's number and name. The local names do not match
                // these values.
                String classname = item.optString("no");
                String stdname = item.optString("stdname");
                String class_title = String.format("%s 號", classname);
                String lsn_name = String.format("%s", stdname);

                groupHeaderViewHolder.dateText.setText(class_title);
                groupHeaderViewHolder.weekText.setText(lsn_name);
                groupHeaderViewHolder.headerLayout.setBackgroundColor(Color.parseColor("#f4f4f4"));
                groupHeaderViewHolder.dateText.setTextColor(Color.parseColor("#262626"));
                groupHeaderViewHolder.weekText.setTextColor(Color.parseColor("#262626"));
            } else {
                ChildViewHolder childViewHolder = (ChildViewHolder) holder;
                String label = item.optString("label");
                // Each absence kind shows its count, colored by the kind's label through
                // ColorUtil.
                String count = String.format(Locale.TAIWAN, "%d", item.optInt("count"));
                String color = ColorUtil.getColor(label);


                childViewHolder.clsText.setText(label);
                childViewHolder.lsnNameText.setText(count);
                childViewHolder.colorBar.setBackgroundColor(Color.parseColor(color));
            }
        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getListItems(AbsentMainActivity.this).size();
        }
        class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout headerLayout;
            AlleTextView dateText;
            AlleTextView weekText;

            GroupHeaderViewHolder(View view) {
                super(view);
                headerLayout = view.findViewById(R.id.layout);
                dateText = view.findViewById(R.id.dateText);
                weekText = view.findViewById(R.id.weekText);
                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AbsentMainActivity.handleItemAction(AbsentMainActivity.this, getAdapterPosition());
                    }
                });

            }
        }
        class ChildViewHolder extends RecyclerView.ViewHolder {
           RelativeLayout layout;
           AlleTextView clsText;
           AlleTextView lsnNameText;
           View colorBar;


            ChildViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                clsText = view.findViewById(R.id.clsText);
                lsnNameText = view.findViewById(R.id.lsnNameText);
                colorBar = view.findViewById(R.id.colorbar);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AbsentMainActivity.handleItemAction(AbsentMainActivity.this, getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Draws the query tab's slips (leaveList) with signing status, dates, attachment and, in one
     * build, the write-back time. The row opens the detail screen, and the send button cancels the
     * slip.
     */
    class AbsentLeaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;

        private final LayoutInflater inflater;

        public AbsentLeaveAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_list_item, parent, false);

            return new AbsentViewHolder(view);
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AbsentViewHolder holder2 = (AbsentViewHolder) holder;

            JSONObject item = (JSONObject) AbsentMainActivity.getLeaveList(AbsentMainActivity.this).get(position);
            try {
                String sdate = item.has("sdate") ? item.getString("sdate") : "";
                String abslib = item.optString("abslib");
                String abslibname = item.optString("abslibname");

                String con_username = item.has("con_username") ? item.getString("con_username") : "";
                // When no position name is sent, feature 14 chooses between two default wordings
                // for who applied.
                String con_pos_name = item.has("con_pos_name") ? item.getString("con_pos_name") : (FeatureFlags.isEnabled(14) ? "教師" : "家長");
                String sign_status = item.has("sign_status") ? item.getString("sign_status") : "";
                String classname = item.has("classname") ? item.getString("classname") : "";
                String stdno = String.format("%s號", item.has("stdno") ? item.getString("stdno") : "");
                String stdname = item.has("stdname") ? item.getString("stdname") : "";
                String del = item.optString("del");

                String con_time = DateUtil.formatDate(item.optString("con_time"), true, "9");
                // The weekday of sdate is appended to the record time.
                con_time = con_time.concat(DateUtil.formatPattern(sdate, "(E)"));


                String title = String.format("%s %s請假", con_pos_name, con_username);

                JSONArray aldate_ary;
                if (item.has("aldate_ary"))
                {
                    aldate_ary = item.getJSONArray("aldate_ary");
                }
                else
                {
                    aldate_ary = new JSONArray();
                }

                String file1 = item.optString("file1");

                 String lsns_name = String.format("%d日(合計%d節)", item.optInt("days"), item.optInt("lsns"));
                 ViewStyler styler = ViewStyler.with(AbsentMainActivity.this);
                 styler.gradient("#2196f3", "#1A78C2").radius(4).padding(2, 2, 8, 8).applyTo(holder2.confirmButton);
                 ViewStyler styler2 = ViewStyler.with(AbsentMainActivity.this);
                 styler2.gradient("#fc3479", "#ff334e").radius(4).padding(2, 2, 8, 8).applyTo(holder2.sendButton);

                // A slip with no student name is a group slip. Its counts and class number are
                // hidden.
                if (stdname.isEmpty()) {
                    stdname = "團體假單";
                    lsns_name = "";
                    holder2.clsText.setVisibility(View.GONE);
                    holder2.noText.setVisibility(View.GONE);
                } else
                {
                    holder2.clsText.setVisibility(View.VISIBLE);
                    holder2.noText.setVisibility(View.VISIBLE);
                }
                holder2.rejectReasonText.setVisibility(View.GONE);
                String sign_status_text = "";
                // Sign status "1" shows the current signer in green, "2" a cancellation or return
                // with its reason, and "9" the last signer in blue. Any other value shows the
                // plain signed text.
                switch (sign_status) {
                    case "1":
                        sign_status_text = String.format("%s %s簽核中", item.optString("curr_sign_posname"), item.optString("curr_sign_teaname"));
                        holder2.statusText.setTextColor(Color.parseColor("#0ca000"));
                        break;
                    case "2":
                        holder2.rejectReasonText.setVisibility(View.VISIBLE);
                        String del_memo = item.optString("del_memo");
                        String sign_memo = item.optString("sign_memo");

                        sign_status_text = "已簽核";
                        String reason = "";

                        if (!StringUtil.isBlank(del_memo)) {
                            sign_status_text = String.format("%s %s已註銷", item.optString("del_posname"), item.optString("del_username"));
                            reason = String.format("註銷原因：%s", del_memo);
                            holder2.rejectReasonText.setText(del_memo);
                            holder2.statusText.setTextColor(Color.parseColor("#f52a2a"));
                        }
                        // A return memo takes precedence over a cancellation memo
                        if (!StringUtil.isBlank(sign_memo)) {
                            sign_status_text = String.format("%s %s已退回", item.optString("last_sign_posname"), item.optString("last_sign_teaname"));
                            reason = String.format("退回原因：%s", sign_memo);
                            holder2.rejectReasonText.setText(sign_memo);
                            holder2.statusText.setTextColor(Color.parseColor("#f52a2a"));
                        }
                        // The last reason set wins. With only a cancellation memo it shows
                        // "註銷原因：…", and with neither memo it shows an empty line.
                        holder2.rejectReasonText.setText(reason);
                        break;
                    case "9":
                        sign_status_text = String.format("%s %s已簽核", item.optString("last_sign_posname"), item.optString("last_sign_teaname"));
                        holder2.statusText.setTextColor(Color.parseColor("#2f82b5"));
                        break;
                    default:
                        sign_status_text = "已簽核";
                        break;
                }

                // A cancelled slip (del "1") overrides every status text above with who cancelled
                // it, in grey.
                if ("1".equals(del)) {
                    sign_status_text = String.format("%s %s已註銷", item.optString("del_posname"), item.optString("del_username"));
                    holder2.statusText.setTextColor(Color.parseColor("#a8a8a8"));
                }

                String leave_title;
                // For abslib A or C the reason line shows a fixed text instead of who applied.
                if(abslib.equalsIgnoreCase("A") || abslib.equalsIgnoreCase("C")) leave_title = "須補請假";
                else leave_title = title;

                holder2.libLayout.setCardBackgroundColor(Color.parseColor(ColorUtil.getColor(abslib)));
                StudentRepository repository = StudentRepository.getInstance(AbsentMainActivity.this);
                repository.getStudent(item.optInt("stdid"));
                holder2.confirmButton.setVisibility(View.GONE);
                // The cancel button shows only when ColorUtil.isCancelable accepts this slip.
                holder2.sendButton.setVisibility(ColorUtil.isCancelable(item) ? View.VISIBLE : View.GONE);
                holder2.dateText.setText(con_time);
                holder2.libText.setText(abslibname);
                holder2.countText.setText(lsns_name);
                holder2.reasonText.setText(leave_title);



                // Slips with per-day rows show date chips. Older slips show aldate with each "|"
                // turned into a new line, so "x|y" prints as two lines.
                if (aldate_ary.length() > 0)
                {
                    holder2.lessonText.setVisibility(View.GONE);
                    holder2.dateLayout.removeAllViews();

                    for (int i = 0; i < aldate_ary.length(); i++)
                    {

                        JSONObject obj = aldate_ary.getJSONObject(i);
                        View dateItem = inflater.inflate(R.layout.models_absent_date_list_item, null);
                        AlleTextView dateText = dateItem.findViewById(R.id.dateText);
                        AlleTextView daylsnText = dateItem.findViewById(R.id.daylsnText);

                        ViewStyler dateStyler = ViewStyler.with(AbsentMainActivity.this).color("#e3e3e3").radius(cornerRadius);
                        dateStyler.padding(0, 0, itemPadding, itemPadding).applyTo(dateText);

                        dateText.setText(obj.optString("date"));
                        String text = String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>", obj.optString("daylsn"), obj.optString("actlsn"));
                        if ("1".equals(obj.optString("del"))) {
                            text = text.concat(String.format("<br><font color=#E54B4A>%s</font>", String.format("%s %s %s已註銷", obj.optString("del_posname"), obj.optString("del_username"), obj.optString("del_time"))));
                        }

                        daylsnText.setText(Html.fromHtml(text));
                        holder2.dateLayout.addView(dateItem);
                    }
                }
                else
                {
                    String aldate = item.has("aldate") ? item.getString("aldate") : "";
                    aldate = aldate.replaceAll("\\|", "\n");

                    holder2.lessonText.setVisibility(View.VISIBLE);
                    holder2.lessonText.setText(aldate);
                }


                holder2.statusText.setText(sign_status_text);
                holder2.clsText.setText(classname);
                holder2.noText.setText(stdno);
                holder2.nameText.setText(stdname);
                if (file1.length() > 0) {
                    holder2.filePic.setVisibility(View.VISIBLE);
                    String url = GlobalConfig.getInstance().getTargetUrlBase().concat(file1);
                    holder2.filePic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String message = String.format("%s %s號 %s 附件圖片", item.optString("classname"), item.optString("stdno"), item.optString("stdname"));
                            AbsentMainActivity.submitWithParams(AbsentMainActivity.this, message, url);
                        }
                    });
                } else {
                    holder2.filePic.setVisibility(View.GONE);
                }
                String package_name = getPackageName();
                // The sync time is only shown in this app variant
                if(package_name.equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
                    String sync_status = item.optString("sync_status");
                    if(sync_status.equals("2")) {
                        holder2.syncTimeLayout.setVisibility(View.VISIBLE);
                        String sync_time = String.format("回寫時間: %s", DateUtil.formatDate(item.optString("sync_time"), false, "8"));
                        holder2.syncTimeText.setText(sync_time);
                    } else {
                        holder2.syncTimeLayout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getLeaveList(AbsentMainActivity.this).size();
        }
        class AbsentViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;
            CardView libLayout;
            AlleTextView libText;
            AlleTextView reasonText;
            AlleTextView rejectReasonText;
            AlleTextView statusText;
            LinearLayout dateLayout;
            AlleTextView lessonText;
            LinearLayout confirmButton;
            LinearLayout sendButton;
            AlleTextView clsText;
            AlleTextView noText;
            AlleTextView nameText;
            LinearLayout layout;
            ImageView filePic;
            AlleTextView countText;
            LinearLayout syncTimeLayout;
            AlleTextView syncTimeText;

            AbsentViewHolder(View view) {
                super(view);
                dateText = view.findViewById(R.id.dateText);
                libLayout = view.findViewById(R.id.libLayout);
                libText = view.findViewById(R.id.libText);
                reasonText = view.findViewById(R.id.reasonText);
                statusText = view.findViewById(R.id.statusText);
                lessonText = view.findViewById(R.id.lessonText);
                sendButton = view.findViewById(R.id.sendBtn);
                clsText = view.findViewById(R.id.clsText);
                noText = view.findViewById(R.id.noText);
                nameText = view.findViewById(R.id.nameText);
                dateLayout = view.findViewById(R.id.dateLayout);
                filePic = view.findViewById(R.id.filePic);
                confirmButton = view.findViewById(R.id.confirmBtn);
                layout = view.findViewById(R.id.layout);
                rejectReasonText = view.findViewById(R.id.rejectReasonText);
                countText = view.findViewById(R.id.countText);
                syncTimeLayout = view.findViewById(R.id.syncTimeLayout);
                syncTimeText = view.findViewById(R.id.syncTimeText);
                // Opens the slip's detail, editable only while sign_status is "1". Result code
                // 1002 reloads both leave lists on return.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getAdapterPosition() < 0) return;

                        JSONObject abs = (JSONObject) AbsentMainActivity.getLeaveList(AbsentMainActivity.this).get(getAdapterPosition());
                        AppLog.debug(AbsentMainActivity.getSimpleClassName(AbsentMainActivity.this), "abs = " + abs);
                        Intent intent = new Intent(AbsentMainActivity.this, StdLeaveDetailActivity.class);
                        intent.putExtra("data", abs.toString());
                        boolean flag = abs.optString("sign_status").equals("1") ? true : false;
                        AppLog.debug(AbsentMainActivity.getSimpleClassName(AbsentMainActivity.this), "flag = " + flag);
                        intent.putExtra("editable", flag);
                        startActivityForResult(intent, 1002);
                    }
                });
                // Asks before cancelling the slip. A rapid repeated tap on the confirm button
                // sends nothing more.
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) return;
                        JSONObject abs = (JSONObject) AbsentMainActivity.getLeaveList(AbsentMainActivity.this).get(getAdapterPosition());
                        String message = String.format("確定要註銷 %s 的假單？", abs.optString("stdname"));
                        new AlertDialog.Builder(AbsentMainActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (GlobalConfig.getInstance().isRapidClick()) return;
                                        confirmAbsent(abs.optInt("id"));
                                    }
                                }).setNeutralButton(R.string.cancel, null).show();
                    }
                });


            }
        }
    }


    /**
     * Draws the tutor's lessons inside an expanded class card. It copies the JSONArray's objects
     * into its own list when created, so later changes to the array do not show. classDay stops
     * the roll call on a non-class day.
     */
    class LessonAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final List lessons = new ArrayList();
        private boolean classDay = true;

        public LessonAdapter(Context context, JSONArray lsns, boolean classDay) {
            this.inflater = LayoutInflater.from(context);
            this.classDay = classDay;

            for (int i = 0; i < lsns.length(); i++) {
                try {
                    lessons.add(lsns.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return lessons.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            JSONObject data = (JSONObject) lessons.get(i);
            LessonViewHolder holder = (LessonViewHolder) viewHolder;

            String lessonName = data.optString("lesson_name");
            String stime = data.optString("stime");
            String etime = data.optString("etime");
            String lsntime = String.format("%s-%s", DateUtil.formatTime(stime), DateUtil.formatTime(etime));
            String orgTeacherName = data.optString("teaname_org");
            // The original teacher name wins, and the new one is used only when it is empty; the
            // room name follows the same rule.
            String tname = orgTeacherName == null || orgTeacherName.isEmpty() ? data.optString("teaname_new") : orgTeacherName;

            JSONObject setNabsDate = data.optJSONObject("set_nabsdate");
            if (setNabsDate == null) setNabsDate = new JSONObject();
            String nabsTime = setNabsDate.optString("ldatetime");

            String orgRoom = data.optString("lcname_org");
            String lcname = orgRoom == null || orgRoom.isEmpty() ? data.optString("lcname_new") : orgRoom;

            String clsname = data.optString("classname_new");

            String lsnText = String.format("%s %s %s", lessonName, clsname, lcname);
            String absentText = String.format("曠課 %d人", data.optInt("nabsdate_cdla"));

            holder.lessonNameText.setText(lsnText);
            holder.lessonTimeText.setText(lsntime);
            holder.teacherNameText.setText(tname);

            // No ldatetime means the lesson roll call is not done, so the button shows; otherwise
            // who finished it and when.
            if (nabsTime.equals("")) {
                holder.rollcallButton.setVisibility(View.VISIBLE);
                holder.statusLayout.setVisibility(View.GONE);
                holder.absentText.setVisibility(View.GONE);
            } else {
                holder.rollcallButton.setVisibility(View.GONE);
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.absentText.setVisibility(View.VISIBLE);
                String statusText = String.format("%s %s完成點名", setNabsDate.optString("teaname"), DateUtil.formatDateTime(nabsTime, false, "6"));
                holder.statusText.setText(statusText);
            }

            // The absent count is shown only when it is above 0, overriding the visibility set
            // above.
            if (data.optInt("nabsdate_cdla") > 0) {
                holder.absentText.setVisibility(View.VISIBLE);
            } else {
                holder.absentText.setVisibility(View.GONE);
            }
            holder.absentText.setText(absentText);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.models_absent_main_lesson_item, viewGroup, false);
            return new LessonViewHolder(view);
        }

        class LessonViewHolder extends RecyclerView.ViewHolder {

            ConstraintLayout layout;
            AlleTextView lessonNameText;
            AlleTextView lessonTimeText;
            AlleTextView teacherNameText;
            AlleTextView statusText;
            AlleTextView absentText;
            LinearLayout statusLayout;
            CardView rollcallButton;

            LessonViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                lessonNameText = itemView.findViewById(R.id.lsnText);
                lessonTimeText = itemView.findViewById(R.id.lsnTimeText);
                teacherNameText = itemView.findViewById(R.id.teanameText);
                statusText = itemView.findViewById(R.id.statusText);
                absentText = itemView.findViewById(R.id.absentText);
                statusLayout = itemView.findViewById(R.id.statusLayout);
                rollcallButton = itemView.findViewById(R.id.rollcallBtn);

                // Tapping the row acts as the roll call button.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rollcallButton.performClick();
                    }
                });

                rollcallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No position while the row is being removed or laid out, so the tap is
                        // ignored.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject user = (JSONObject) lessons.get(getAdapterPosition());
                        try {
                            user.put("name", user.optString("lesson_name"));
                            if (!classDay) {
                                new AlertDialog.Builder(AbsentMainActivity.this)
                                        .setCancelable(false)
                                        .setTitle("提示")
                                        .setMessage(DateUtil.formatDate(getNowDate(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日")
                                        .setPositiveButton(R.string.confirm, null)
                                        .show();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        GlobalConfig.getInstance().setUserInfo(user);

                        // absorder comes from parsing lesson, and a value that is not an integer
                        // throws NumberFormatException.
                        int intelNum = Integer.parseInt(user.optString("lesson"));
                        Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                        intent.putExtra("nowDate", getNowDate(AbsentMainActivity.this));
                        intent.putExtra("classid", user.optString("clsno"));
                        intent.putExtra("auth", getAuth(AbsentMainActivity.this));

                        // overrides the auth level with "4"
                        if (hasGroupAuth(AbsentMainActivity.this)) {
                            intent.putExtra("auth", "4");
                        }
                        intent.putExtra("rollcall_type", "2");
                        intent.putExtra("absorder", intelNum);

                        AppLog.debug(tag, "我是 MorningAbsentClassActivity(4)");
                        // Result code 11022 reloads the roll call day on return.
                        startActivityForResult(intent, 11022);
                    }
                });
            }
        }
    }

    // ── Members that the pieces call under these names, written from their callers ──────────

    static int getSelectedCount(AbsentMainActivity activity) { return getDoneCount(activity); }

    /**
     * Null until setupTabs has run.
     */
    static TabFragment getTabFragment(AbsentMainActivity activity) { return activity.tabFragment; }

    /** The roll call day (yyyyMMdd) that the date bar shows. */
    static String getDate(AbsentMainActivity activity) { return activity.randomId; }

    /**
     * The other-class selection reads the same roll call date.
     */
    static String getSelectedDate(AbsentMainActivity activity) { return getDate(activity); }

    static String getNowDate(AbsentMainActivity activity) { return getDate(activity); }

    /** The roll call auth of the module list's "web-absent" entry ("4": the whole school). */
    static String getAuthLevel(AbsentMainActivity activity) { return activity.rollcallType; }

    static String getAuth(AbsentMainActivity activity) { return getAuthLevel(activity); }

    /** A teacher named in rollcall_teaids1 takes the whole school's roll call. */
    static boolean isDutyTeacher(AbsentMainActivity activity) { return activity.isRestricted; }

    /**
     * The nested lesson rows use this to raise the auth to "4".
     */
    static boolean hasGroupAuth(AbsentMainActivity activity) { return isDutyTeacher(activity); }

    /**
     * The roll call deadline from rollcall_etime1.
     */
    static String getDeadline(AbsentMainActivity activity) { return activity.rollcallEndTime; }

    /** The roll call list: statistics headers, lesson statistics and lessons. */
    static List getMainItems(AbsentMainActivity activity) { return activity.displayList; }

    /**
     * The record card's toggle reads the same list the adapter draws.
     */
    static List getDisplayItems(AbsentMainActivity activity) { return getMainItems(activity); }

    /** The leave slips waiting for approval. */
    static List getAbsentItems(AbsentMainActivity activity) { return activity.absentItems; }

    /**
     * The approval adapter and the select-all button share this list.
     */
    static List getAbsOrderList(AbsentMainActivity activity) { return getAbsentItems(activity); }

    /** The leave slips of the query tab. */
    static List getLeaveList(AbsentMainActivity activity) { return activity.leaveList; }

    /** Today's absent students. */
    static List getSelectedList(AbsentMainActivity activity) { return getAbsentList(activity); }

    /** Students and their absence counts of the statistics tab. */
    static List getListItems(AbsentMainActivity activity) { return getCheckedItems(activity); }

    /**
     * Push history rows of the emergency dialog.
     */
    static List getSmsList(AbsentMainActivity activity) { return activity.smsList; }

    /** The parents of the student shown in the emergency dialog. */
    static List getParentList(AbsentMainActivity activity) { return activity.classList2; }

    /**
     * Supplies the school id for student photos in the absent students dialog.
     */
    static UserProfile getSemesterInfo(AbsentMainActivity activity) { return getAccountInfo(activity); }

    /**
     * Also rebuilds semesterList, which the picker then indexes.
     */
    static String[] getLeaveTypes(AbsentMainActivity activity) { return activity.buildSemesterLabels(); }

    /**
     * Class names in classList order.
     */
    static String[] getPeriodNames(AbsentMainActivity activity) { return activity.classNames(); }

    /**
     * Stores the chosen school year in pageTitle, which loadCalcList sends as seyear.
     */
    static void setSelectedDate(AbsentMainActivity activity, String year) { activity.pageTitle = year; }

    /**
     * Stores the chosen semester in rollcallStatus, which loadCalcList sends as sesem.
     */
    static void setRollcallStatus(AbsentMainActivity activity, String sem) { activity.rollcallStatus = sem; }

    /**
     * Stores the chosen class id, which loadCalcList sends as classid.
     */
    static void setLeaveCode(AbsentMainActivity activity, String classId) { activity.classId = classId; }

    /**
     * Shows today's absent students.
     */
    static void openRecordsDialog(AbsentMainActivity activity) { activity.showRecordsDialog(); }

    /**
     * Opens the single approve or return confirmation.
     */
    static void openConfirmDialog(AbsentMainActivity activity, int id, String message, String flag) {
        activity.showConfirmDialog(id, message, flag);
    }

    /**
     * Shows an attachment image in the zoomable dialog.
     */
    static void submitWithParams(AbsentMainActivity activity, String title, String url) {
        activity.showPhotoDialog(title, url);
    }

    /**
     * Opens the emergency card of a student.
     */
    static void forwardDetailData(AbsentMainActivity activity, JSONObject data) throws JSONException {
        activity.showEmergencyDialog(data);
    }

    /**
     * Opens the student filter for one count kind.
     */
    static void handleRecordAction(AbsentMainActivity activity, JSONObject item, String type) {
        activity.openFilterActivityWithStats(item, type);
    }

    static void handleItemAction(AbsentMainActivity activity, int position) {
        // Same guard as the other rows: no position while the row is being removed.
        if (position < 0) return;
        activity.openDetail(position);
    }

    /**
     * Shows an attachment image under a title.
     */
    private void handleResult(String title, String url) { showPhotoDialog(title, url); }

    private void handleResponse(JSONObject data) throws JSONException { showEmergencyDialog(data); }

    /**
     * Builds earlyRecords from the teacher's lessons answer.
     */
    public void loadTeacherLessons(JSONArray lessons, JSONObject response) throws JSONException {
        handleResponse(lessons, response);
    }

    /**
     * Rebuilds the sub tab descriptors.
     */
    private void collectSelections() { buildTabItems(); }

    /**
     * Builds the top function tag.
     */
    private void setupTabFragment() { setupModelTabs(); }

    /** The tag names follow the morning-check setting, so the tags are built again. */
    private void refreshMorningCheck() { setupModelTabs(); }

    /** The first load: the module's options; their answer (applyRollcallConfig) loads the day. */
    private void setupApproveButton() { loadOptions(); }

    /** No piece holds this; the rows load their own photos, so there is nothing more to set up. */
    private void setupPhotoViews() { }

    /**
     * Reads the stop lesson survey status when the card is first shown.
     */
    private void showStopLsnPanel() { loadStopLesson(); }

    /**
     * Reads the stop lesson survey status again with the day's panels.
     */
    private void loadStopLsnStatus() { loadStopLesson(); }

    /**
     * Requests the signed-in teacher's own lessons.
     */
    private void loadTeacherRollcall() { loadTeaRollcallLesson(); }

    /**
     * Requests every lesson's statistics for whole-school users and duty teachers.
     */
    private void loadAbsentByClass() { loadRollCallLessons(); }

    /**
     * Requests card reader header counts.
     */
    private void loadHeaderCount() { loadRfidAttendGroup(); }

    /**
     * Requests the lesson orders of a year for the reminder request.
     */
    private void bindYear(String year) { loadSetNYearLsn(year); }

    /**
     * Requests a student's push history.
     */
    private void bindEmergencyInfo(JSONObject data) { loadNotifications(data); }

    /**
     * Approves or returns one slip with its memo.
     */
    private void submitAbsentRecord(int id, String flag, String memo) { updateLeaveAudit(id, flag, memo); }

    /**
     * Sends one batch approval request.
     */
    private void approveItem(int id) { auditLeave(id); }

    /**
     * Cancels a slip by deleting it.
     */
    private void confirmAbsent(int id) { deleteLeave(id); }

    /** A cadre's finished lesson roll call: the teacher passes it. */
    private void showPushHistory(JSONObject lesson) { updateStabsentLesson(lesson); }

    /**
     * The statistics tab is built from the smscalc rows.
     */
    private void showSmsCalc(JSONArray rows) throws JSONException { showListWithHeaders(rows); }

    /** The notice went out: the dialog's push history is read again. */
    private void onNotificationSent(JSONObject student) {
        Toast.makeText(this, "發送成功", Toast.LENGTH_LONG).show();
        // pendingJson is null until the emergency dialog has opened once, so the reload is skipped
        // then.
        if (student != null) loadNotifications(student);
    }

    /** The day's roll call page: statistics and lessons, cadre roll calls to pass, absent students. */
    private void refreshRollcall() {
        loadStats();
        loadCadreRollCall();
        loadAbsentList();
        // The stop lesson status is included only with its permission, as on startup.
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("absent_stop_lsn")) {
            loadStopLesson();
        }
    }

    /** After the options: the day's counts, lessons and lists as the options say. */
    private void refreshCounts() { refreshRollcall(); }

    /** The leave slips waiting for approval, after an approval or a return. */
    private void reloadData() { loadUnapproved(); }

    /** Both leave lists, after a slip was cancelled or its detail screen closed. */
    private void reloadAll() {
        loadUnapproved();
        loadNormalLeave();
    }

    /** The statistics tab after another school year or class was picked. */
    private void reloadDisplay() { loadCalcList(); }

    /** Shows the sub tab at position and highlights it. */
    private void selectTab(int position) {
        onSubTabSelected(position);
        if (tabFragment != null) tabFragment.selectTab(position);
    }

    /** The cadre roll call notice waits for the count that refreshRollcall reads again. */
    private void clearSelection() { noticeLayout.setVisibility(View.GONE); }

    /**
     * The back key closes the screen.
     */
    private void handleBack() { onBackClick(); }

    /**
     * Called by the navigation chevron through onRefreshClick, so it also closes the screen.
     */
    private void onRefresh() { onBackClick(); }

    /**
     * A date change from either date bar takes the same path as a date selection.
     */
    @Override
    public void onDateChanged(String date) { onDateSelected(date); }
}
