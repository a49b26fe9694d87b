package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback2;
import request.ApiRequest2;
import account.AccountManager;
import util.DateUtil;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.RefreshListener;
import app.core.TabSelectListener;
import callback.ApiCallback;
import model.AbsentPresenter;
import model.UserProfile;
import base.BaseActivity;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.absent.morning_check.fragment.AbsentMorningCheckFragment;
import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AbsentMainActivity extends BaseActivity
        implements ApiCallback2, ApiCallback, RefreshListener, TabSelectListener {

    /**
     * Text after the last dot of the full name, e.g. "a.b.AbsentMainActivity" gives
     * "AbsentMainActivity"; with no dot, lastIndexOf gives -1 and the whole name is kept.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private UserProfile accountInfo;
    private AlertDialog alertDialog;
    float cornerRadius;


    private AbsentPresenter presenter;


    private List absentItems = new ArrayList<>();


    private int pageIndex = 0;

    private FunctionTag functionTag;
    private ProgressDialog progressDialog;

    private String classId;
    private String pageTitle;

    private ArrayList selectedItems;

    private String rollcallStatus;


    /// ///////////////////////////////////////////////////屬性////////////////////////////////////////////////////////
    AbsentAdapter absentAdapter;

    AbsentLeaveAdapter leaveAdapter;


    ClassRollCallAdapter historyAdapter;


    private ClassRollCallAdapter2 adapter;


    private ArrayList displayList = new ArrayList<>();

    private ArrayList earlyRecords = new ArrayList<>();


    /**
     * Date sent by most loaders; onDateSelected replaces it only while the stats page is showing.
     */
    private String randomId = DateUtil.getDateString(8);

    private RecyclerView recyclerView2;
    RelativeLayout approveSendLayout;

    /**
     * Compared with "1" in handleResponse before the tutor class roll call entry is added.
     */
    String nullOrderFilter = "0";
    /**
     * Compared with "1" in handleResponse before lessons are added.
     */
    String absentFlag = "0";

    private String classMode = "2";
    private boolean isRestricted = false;
    private boolean isTeaRollcallForAll = false;

    private int absentCount = 0;

    /**
     * Index of the last sub tab that finished setup in onSubTabSelected.
     */
    private int doneCount = 0;

    /**
     * Starts from the same DateUtil.getDateString(8) call as randomId and is only read by
     * loadNormalLeave.
     */
    private String lastRequestKey = DateUtil.getDateString(8);


    private List leaveList = new ArrayList<>();


    private String rollcallType = "1";

    private boolean canAddAbsent = false;

    private LinearLayout absMenuLayout;

    private HeaderAdapter headerAdapter;
    private LinearLayout containerLayout;

    private LinearLayout absentLayout;
    private LinearLayout bottomLayout;
    private LinearLayout addButton;

    private boolean hasClass = false;

    /**
     * Keys are the first character of a class number; values are read as Boolean.
     */
    private final HashMap hiddenClasses = new HashMap<>();

    private boolean hasSchoolType4 = false;

    private String absOrderList = "";

    private ArrayList absentList2 = new ArrayList<>();

    private ArrayList classList2 = new ArrayList<>();

    private RecyclerView absentRecycler;

    private AlleTextView hintText;


    private JSONObject pendingJson;


    private List buildTabItems() {
        // selectedItems is replaced on every call. If a put throws, the exception is only logged
        // and the list comes back with the items added so far.
        selectedItems = new ArrayList<>();
        try {
            JSONObject item1 = new JSONObject();
            item1.put("name", "假單審核");
            // The count is copied when the item is built, so a later change to absentCount does
            // not show until the list is built again.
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


    private void setupModelTabs() {


        FragmentManager fa = AbsentMainActivity.this.J0();
        FragmentTransaction ft = fa.n();

        Fragment tabFragment = fa.j0(R.id.modeltabLayout);

        FunctionTag functionTag = FunctionTag.newInstance(buildTagJsonArray(), pageIndex);
        this.functionTag = functionTag;

        // Which branch runs depends on whether modeltabLayout already holds a fragment; either way
        // a new FunctionTag is built with the current pageIndex and kept in this.functionTag.
        if (tabFragment == null) {
            ft.c(R.id.modeltabLayout, functionTag);
            ft.j();
        } else {
            ft.r(R.id.modeltabLayout, functionTag);
            ft.j();
        }


    }

    private void showMorningCheck() {
        FragmentManager fa = AbsentMainActivity.this.J0();

        FragmentTransaction ft = fa.n();
        Fragment fragment = AbsentMorningCheckFragment.newInstance();

        Bundle bundle = new Bundle();
        // Roll call type "4" gets the class list view; every other type gets the student list.
        bundle.putString("viewType", "4".equals(rollcallType) ? "ClassList" : "StudentList");  // ✅ 傳給子 Fragment
        // Class name, teacher name and class id are only passed for roll call type "3"; this
        // branch reads presenter without a null check.
        if ("3".equals(rollcallType)) {
            bundle.putString("className", presenter.getClassName());
            bundle.putString("teaName", presenter.getTeacherName());
            bundle.putString("classId",  presenter.getClassId());
        }

        fragment.C2(bundle);

        ft.r(R.id.frameLayout_morningCheck, fragment);
        ft.j();


    }


    public void onBackClick() {

        finish();

    }

    @Override
    public void onDateSelected(String date) {
        AppLog.d(simpleClassName, "date = " + date);
        // A visible containerLayout means the stats page is showing: its date goes into randomId,
        // otherwise into lastRequestKey for the leave list. loadStopLesson below always reads
        // randomId, so in leave mode it still sends the earlier date.
        if (containerLayout.getVisibility() == View.VISIBLE) {
            randomId = date;
            loadStats();
        } else {
            lastRequestKey = date;
            loadNormalLeave();
        }

        if (GlobalConfig.getInstance().getPermissionMap().containsKey("absent_stop_lsn")) {
            loadStopLesson();
        }


    }

    public void handleResponse(JSONArray responseArray, JSONObject apiResponse) throws JSONException {

        JSONArray lessonsData = apiResponse.optJSONArray("lsnadms");
        // earlyRecords is rebuilt on every response, in this order: the tutor class roll call
        // entry, then the optional header, then the lessons.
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
            // The whole response object is added as a list entry after being tagged, so later
            // edits to the entry change apiResponse as well.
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

                // A "lesson" that is empty or not a number makes parseInt throw
                // NumberFormatException, which leaves this method before refreshDisplayList runs;
                // it is not a JSONException.
                lessonItem.put("absorder", Integer.parseInt(lessonItem.optString("lesson")));
                lessonItem.put("name", lessonItem.optString("lesson_name"));
                lessonItem.put("itemtype", "tealesson");

                // The sub header is only added for the "sch" role and only once, before index 0.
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


        refreshDisplayList();


    }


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

    protected void loadAbsentList() {
        JSONObject requestObj = new JSONObject();
        try {

            requestObj.put("method", "daystats");
            requestObj.put("date", randomId);
            requestObj.put("absent", "1");
            requestObj.put("app", "1");

            // Year, semester and class are only sent when logged in, and the class only when a
            // presenter exists.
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

    protected void loadStats() {
        JSONObject requestObj = new JSONObject();
        try {

            requestObj.put("method", "getstats");
            requestObj.put("date", randomId);
            // The roll call type is fixed to "2" here and does not follow the rollcallType field.
            requestObj.put("rollcall_type", "2");
            new ApiRequest2(this)
                    .send("getstats", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/setnabsdate/select", requestObj, GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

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

    protected void loadOptions() {
        // progressDialog must already be set when this runs.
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

    protected void sendLeaveNotice(JSONObject student, JSONObject parent) {
        // progressDialog must already be set when this runs.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("date", randomId);
            // absOrderList starts empty, so an empty string is sent unless it was filled earlier.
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

    @Override
    public void onFunctionSelected(int index) {
        // pageIndex is stored before the switch, so an index outside 0 to 2 is kept but changes no
        // layout.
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
                setupTabs();
                // Reopens the sub tab that last finished setup instead of always starting at the
                // first.
                onSubTabSelected(doneCount);
                break;

            case 2:
                containerLayout.setVisibility(View.GONE);
                absentLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                showMorningCheck();
                break;
        }
    }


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


    protected void loadRfidAttendGroup() {
        // Mode "9" sends no request; mode "0" is the only one that adds a class id.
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
     * Same method and endpoint as updateLeaveAudit, but sent under the tag multi_auditleave and
     * without result or memo.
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

    protected void updateLeaveAudit(int leaveId, String auditResult, String memo) {
        try {
            // A new dialog replaces the field on every call, and later loaders reuse this
            // instance.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            JSONObject requestObj = new JSONObject();
            requestObj.put("method", "auditleave");
            requestObj.put("id", leaveId);

            // Only result "2" adds the result and memo; any other value sends just the method and
            // id. A null auditResult throws here and the catch stops the request.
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

    protected void updateStabsentLesson(JSONObject lessonJson) {
        // progressDialog must already be set when this runs; in this file only updateLeaveAudit
        // assigns it.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {

            JSONObject requestObj = new JSONObject();
            requestObj.put("date", lessonJson.optString("lsn_date"));
            requestObj.put("absorder", lessonJson.optInt("absorder"));
            // An empty jary is always sent with this update.
            requestObj.put("jary", new JSONArray());
            // The year is the first character of clsno_new, e.g. "305" gives "3"; an empty
            // clsno_new makes substring throw, the catch below logs it and no request is sent.
            requestObj.put("year", lessonJson.optString("clsno_new").substring(0, 1));
            requestObj.put("classid", lessonJson.optString("clsno_new"));

            new ApiRequest2(this)
                    .send("updateStabsentlsn", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stabsentlsn/update", requestObj, GlobalConfig.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubTabSelected(int pos) {

        // Every optional view is hidden first so each case below only has to turn on its own
        // views, and a case that returns early leaves none of the previous tab's controls showing.
        findViewById(R.id.absentModeldatebarConstrainLayout).setVisibility(View.GONE);


        absMenuLayout.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);


        hintText.setVisibility(View.GONE);
        approveSendLayout.setVisibility(View.GONE);


        switch (pos) {
            case 0:
                approveSendLayout.setVisibility(View.VISIBLE);

                loadUnapproved();

                absentRecycler.setAdapter(absentAdapter);
                break;

            case 1:

                // Without a class, a notice is shown and the method returns before the leave list
                // loads or doneCount changes.
                if (!hasClass) {
                    new AlertDialog.Builder(AbsentMainActivity.this).setTitle(R.string.notice).setMessage("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // When pos differs from the compared index, this calls
                            // onSubTabSelected again with that index and selects the same tab, so
                            // the visible tab matches the content shown after the notice.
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

                absentRecycler.setAdapter(leaveAdapter);

                findViewById(R.id.absentModeldatebarConstrainLayout).setVisibility(View.VISIBLE);
                if (canAddAbsent) {
                    addButton.setVisibility(View.VISIBLE);

                }


                break;

            case 2:


                // The school-system notice is checked before the hasClass check, so in this
                // package a type "4" account gets this notice even when it has no class.
                if (getPackageName().equals("tw.com.ischool.ntpc")) {
                    if (hasSchoolType4) {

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
                                // The key is the first character of the class number, e.g. a class
                                // number "301" looks up "3"; an empty class number makes substring
                                // throw here.
                                String key = accountInfo.getClassNo().substring(0, 1);
                                // containsKey is checked first so a missing key never reaches the
                                // Boolean cast and unboxing below.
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

                // Same hasClass gate as sub tab 1, checked after the school-system notice.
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

                // The hint only shows when a type "4" school system is present.
                if (hasSchoolType4) {
                    hintText.setVisibility(View.VISIBLE);
                }

                loadCalcList();

                absentRecycler.setAdapter(historyAdapter);

                break;


        }
        // Only reached when the chosen sub tab finished its setup; every denial path returns
        // earlier, so doneCount keeps the last sub tab that actually opened, and
        // onFunctionSelected reopens that one.
        doneCount = pos;


    }


}
