package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback2;
import rg.ColorUtil;
import request.ApiRequest2;
import feature.FeatureFlags;
import util.DateUtil;
import photo.PhotoLoader;
import callback.ApiCallback;
import app.core.GlobalConfig;
import app.core.RefreshListener;
import app.core.TabSelectListener;
import data.StudentRepository;
import model.AbsentPresenter;
import model.UserProfile;
import base.BaseActivity;
import app.util.ViewStyler;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AbsentMainActivity extends BaseActivity implements ApiCallback2, ApiCallback, RefreshListener, TabSelectListener {

    private FunctionTag functionTag;

    /**
     * Keeps only the text after the last '.', e.g. "a.b.AbsentMainActivity" gives
     * "AbsentMainActivity"; with no dot, lastIndexOf returns -1 and the whole name is kept.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    private UserProfile accountInfo;
    private ArrayList displayList = new ArrayList();
    private ArrayList leaveRecords = new ArrayList();
    private ArrayList earlyRecords = new ArrayList();
    private ArrayList absenceRecords = new ArrayList();

    private int absentCount = 0;

    private String randomId = DateUtil.randomString(8);
    
    private RecyclerView recyclerView;
    private LinearLayout containerLayout, bodyLayout, noticeLayout, footerLayout, leaveLayout, classButton, absMenuLayout, absentLayout;
    AlleTextView titleText;
    private AlleTextView headerText, footerText, dateText, classText, countText, classText2;
    private LinearLayout bottomLayout, absentListLayout, actionLayout, addButton;
    private AlleTextView emptyText;
    private CardView stopLsnCard;
    AlleTextView statusText;
    private LinearLayout libraryLayout;
    private ArrayList checkedItems;
    private List classList;

    private TabFragment tabFragment;
    private AlertDialog alertDialog;
    private AbsentPresenter presenter;
    private ProgressDialog progressDialog;
    private AbsentDetailAdapter detailAdapter;
    AbsentAdapter absentAdapter;
    AbsentLeaveAdapter leaveAdapter;
    private String pageTitle;
    private boolean hasSchoolType4, isAuditStdLeave;
    private String rollcallStatus, action, absOrderList;
    private ArrayList absentList = new ArrayList();
    private ArrayList absentList2 = new ArrayList();
    /**
     * These "0" defaults hold only until applyRollcallConfig runs; after that a missing key leaves
     * them as "" because optString returns "" for absent keys.
     */
    String headerEnabled = "0", leaveMgt = "0", nullOrderFilter = "0", absentFlag = "0";
    boolean isDaySet = false;
    private String classMode = "2";
    private String rollcallEndTime = "";
    private String approveFlag = "";
    private ClassRollCallAdapter2 adapter;
    private RecyclerView recyclerView2, absentRecycler, detailRecycler;
    private HeaderAdapter headerAdapter;
    private MainItemAdapter rollcallAdapter;
    private AlleTextView hintText;
    CardView approveSendButton;
    RelativeLayout approveSendLayout;
    private boolean isRestricted = false;
    private String teaRollcallForAll = "0";
    private boolean isTeaRollcallForAll = false;
    private int doneCount = 0;
    private int pendingCount = 0;
    private String lastRequestKey = DateUtil.randomString(8);
    private JSONObject pendingJson;

    private List absentItems = new ArrayList();
    private List groupList;
    private List leaveList = new ArrayList();
    private String rollcallType = "1";
    private boolean canAddAbsent = false;
    private boolean hasClass;
    ClassRollCallAdapter historyAdapter;
    private ArrayList selectedItems = new ArrayList();

    // year -> whether that year's schtype is "4"
    private final HashMap hiddenClasses = new HashMap<String, Boolean>();

    private String searchText = "";
    private ArrayList classList2 = new ArrayList();
    int auditTotal = 0;
    int auditedCount = 0;

    float cornerRadius;
    float itemPadding;

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1,
                v -> onRefreshClick(v)));
        navigationBar.setTitleText(FeatureFlags.isEnabled(3) ? "上課YO" : "學生出缺席");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar the first time and replaces it on later calls, so repeated setup never
        // stacks two bars in the same container.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    /**
     * Builds one {"tagName": ...} object per tag, in the order ColorUtil returns them; no tags
     * gives an empty array.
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

    private void applyRollcallConfig(JSONObject json) {
        // The progress dialog is closed before any parsing, so it goes away even when none of the
        // config blocks are present.
        progressDialog.dismiss();
        JSONObject config = json.optJSONObject("config");
        JSONObject rollcallConfig = json.optJSONObject("rollcallconfig");
        JSONObject sysconfig = json.optJSONObject("sysconfig");

        if (config != null) {
            // optString returns "" for a missing key, so an absent key replaces the "0" default
            // with "" rather than keeping it.
            headerEnabled = config.optString("late_mgt");
            leaveMgt = config.optString("leave_mgt");
            teaRollcallForAll = config.optString("tea_rollcall_for_all");
            isTeaRollcallForAll = "1".equals(teaRollcallForAll);

        }

        if (rollcallConfig != null) {
            nullOrderFilter = rollcallConfig.optString("rollcall_status1");
            absentFlag = rollcallConfig.optString("rollcall_status2");
            rollcallEndTime = rollcallConfig.optString("rollcall_etime1");
            // isRestricted is only ever set to true here and never reset, so once the current
            // teacher id matches it stays true for later calls.
            String[] teaIds = rollcallConfig.optString("rollcall_teaids1").split(",");
            for (String teaId : teaIds) {
                if (teaId.equals(accountInfo.getTeacherId()))
                    isRestricted = true;
            }
        }
        if (sysconfig != null) {
            // optBoolean gives false when the key is missing.
            isDaySet = sysconfig.optBoolean("is_dayset_yo");
        }

        ////////////////////////////////////////////////////////////////////////新北才會用到
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            JSONArray array;
            // A missing "basyear" becomes an empty array, so the loop is skipped and hiddenClasses
            // keeps whatever it already held.
            if (json.has("basyear")) {
                array = json.optJSONArray("basyear");
            } else {
                array = new JSONArray();
            }

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // A repeated year overwrites its earlier entry, so the last entry for that year
                // wins.
                hiddenClasses.put(object.optString("year"), object.optString("schtype").equals("4"));
            }
            // True if any year has schtype "4". Outside this package the field keeps its earlier
            // value.
            hasSchoolType4 = hiddenClasses.containsValue(Boolean.TRUE);
        }
        if (FeatureFlags.isEnabled(15)) {
            boolean isHomeroomRole = "1".equals(config.optString("morning_check"));
            // The morning-check state is set before refreshMorningCheck so the refresh reads the
            // new value.
            ColorUtil.setMorningCheck(rollcallType, isHomeroomRole);
            refreshMorningCheck();
        }
        // These run after every config field above has been assigned, so they see the values from
        // this response.
        filterVisibleClasses();
        updateSelectedClass();
        refreshCounts();
    // Selects tab 1 in both the content and the tab bar so the two stay in step.
    if(isAuditStdLeave&&action.equals("auditstdleave")){
            onTabSelected(1);
        functionTag.selectTab(1);

            }
        }

    private void showRecordsDialog() {
        // setting
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_absent_std_main, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // inflate
        AlleTextView titleText = (AlleTextView) dialogView.findViewById(R.id.titleText);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recyclerView);
        ConstraintLayout cancelBtn = (ConstraintLayout) dialogView.findViewById(R.id.cancelBtn);
        ImageView closeBtn = (ImageView) dialogView.findViewById(R.id.closeBtn);

        // set up
        titleText.setText(String.format("共 %d 筆缺曠紀錄", absentList.size()));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(detailAdapter);
        detailAdapter.notifyDataSetChanged();

        AlertDialog dialog = builder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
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

    private void showConfirmDialog(int id, String reason, String flag) {
        // setting
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_absent_main_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // inflate
        AlleTextView contentText = (AlleTextView) dialogView.findViewById(R.id.contentText);
        AlleTextView emsText = (AlleTextView) dialogView.findViewById(R.id.emsText);
        EditText memoEdit = (EditText) dialogView.findViewById(R.id.memoEdit);
        ConstraintLayout cancelBtn = (ConstraintLayout) dialogView.findViewById(R.id.cancelBtn);
        ConstraintLayout confirmBtn = (ConstraintLayout) dialogView.findViewById(R.id.confirmBtn);
        AlleTextView hintText = (AlleTextView) dialogView.findViewById(R.id.hintText);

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
                int length = s.length();
                // Shows the current length against 200, e.g. 35 characters gives "35/200".
                emsText.setText(String.format("%d/200", length));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // set up
        contentText.setText(reason);

        // Flag "1" hides the memo box and its counter, but the confirm button still sends whatever
        // text the box holds.
        if (flag.equals("1")) {
            memoEdit.setVisibility(View.GONE);
            emsText.setVisibility(View.GONE);
        } else {
            memoEdit.setVisibility(View.VISIBLE);
            emsText.setVisibility(View.VISIBLE);
        }
        // Kept in a field so the chosen flag outlives this dialog.
        approveFlag = flag;
        if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }
        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // listener
        confirmBtn.setOnClickListener(v -> {
            // Returns before any request is sent when GlobalConfig reports a rapid click.
            if (GlobalConfig.getInstance().isRapidClick()) return;
            submitAbsentRecord(id, flag, memoEdit.getText().toString());
            alertDialog.dismiss();
        });

        cancelBtn.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        alertDialog.show();
    }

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
        AlleTextView hintText = (AlleTextView) dialogView.findViewById(R.id.hintText);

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

        // Both audit counters restart here, before the user confirms, so they are zeroed even if
        // the dialog is cancelled.
        int checkedCount = 0;
        auditTotal = 0;
        auditedCount = 0;
        for (int i = 0; i < absentItems.size(); i++) {
            JSONObject item = (JSONObject) absentItems.get(i);
            if (item.optBoolean("checked")) {
                checkedCount++;
            }
        }


        // With nothing checked, only a notice is shown and no confirm dialog is built.
        if (checkedCount == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請先選擇假單")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        contentText.setText(String.format("確定要批次核准 %d筆假單？", checkedCount));

        memoEdit.setVisibility(View.GONE);
        emsText.setVisibility(View.GONE);
        // A batch always uses flag "1" with the memo hidden, so no per-item memo is sent.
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
            // A new progress dialog is created on each confirm and is not dismissed in this
            // method.
            progressDialog = new ProgressDialog(AbsentMainActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // The checked state is read again at confirm time, so auditTotal counts the requests
            // actually issued, which can differ from the number shown if the selection changed in
            // between.
            for (int i = 0; i < absentItems.size(); i++) {
                JSONObject item = (JSONObject) absentItems.get(i);
                if (item.optBoolean("checked")) {
                    // auditTotal ends equal to the number of approveItem calls, while auditedCount
                    // is left at zero here.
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

    private void showPhotoDialog(String title, String photoUrl) {
        // setting
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_absent_main_pic, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // inflate
        AlleTextView titleText = (AlleTextView) dialogView.findViewById(R.id.titleText);
        PhotoView photoView = (PhotoView) dialogView.findViewById(R.id.pic);
        ConstraintLayout cancelBtn = (ConstraintLayout) dialogView.findViewById(R.id.cancelBtn);
        // set up
        photoView.setMinimumScale(1F);
        photoView.setMediumScale(2F);
        photoView.setMaximumScale(4F);
        titleText.setText(title);
        // Integer division happens before the multiply, e.g. 1003/5*4 is 200*4 = 800, not 802.4.
        Glide.with(this).load(photoUrl).apply(new RequestOptions().override(GlobalConfig.getInstance().getDataVersion(), GlobalConfig.getInstance().getLoginType()/5*4)).into(photoView);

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

    private void showEmergencyDialog(JSONObject data) throws JSONException {
        // The guard runs before anything is inflated or stored, so a rapid repeat leaves
        // pendingJson and the current student unchanged.
        if (GlobalConfig.getInstance().isRapidClick()) return;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_morning_absent_emergency, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Kept so the record shown in this dialog is still reachable after the dialog closes.
        this.pendingJson = data;
        
        bindYear(data.optString("year"));
        
        bindEmergencyInfo(data);
        
        // inflate
        ImageView closeBtn = (ImageView) dialogView.findViewById(R.id.closeBtn);
        RoundedImageView image = (RoundedImageView) dialogView.findViewById(R.id.image);
        AlleTextView nameText = (AlleTextView) dialogView.findViewById(R.id.nameText);
        CardView libLayout = (CardView) dialogView.findViewById(R.id.libLayout);
        AlleTextView libText = (AlleTextView) dialogView.findViewById(R.id.libText);
        AlleTextView teaText = (AlleTextView) dialogView.findViewById(R.id.teaText);
        AlleTextView historyText = (AlleTextView) dialogView.findViewById(R.id.historyText);
        // recyclerView
        recyclerView2 = (RecyclerView) dialogView.findViewById(R.id.recyclerView);
        recyclerView2.setLayoutManager(new LinearLayoutManager(this));
        recyclerView2.setAdapter(headerAdapter);
        // 家長列表
        detailRecycler = (RecyclerView) dialogView.findViewById(R.id.parRecyclerView);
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
        // The current student is set before the photo and the parent list are loaded.
        StudentRepository.getInstance(this).setCurrentStudent(sid);

        ViewStyler.with(this)
                .background("#5c6072")
                .radius(5)
                .padding(4, 4, 4, 4)
                .applyTo(historyText);

        PhotoLoader.loadStudentPhoto(image, accountInfo.getSchoolCode(), sid);
        String color = data.optString("abslib");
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
        JSONArray parbasarray;
        if (data.has("parbasarray")) {
            parbasarray = data.getJSONArray("parbasarray");
        } else {
            parbasarray = new JSONArray();
        }
        // A fresh list replaces the old one each time, so parents from an earlier student are not
        // kept.
        classList2 = new ArrayList();
        for (int j=0; j<parbasarray.length(); j++) {
            JSONObject parbas = parbasarray.getJSONObject(j);
            // put changes the JSON objects inside data itself, so the caller's data also gains
            // "stdid".
            parbas.put("stdid",sid);
            classList2.add(parbas);
        }
        adapter.notifyDataSetChanged();

        // Color.parseColor throws IllegalArgumentException if the returned string is not a colour
        // format it accepts.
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

    private void submitOauthRequest(String method) {
        JSONObject content = new JSONObject();
        try {
            content.put("method", method);
            // Only this method value adds the "target" field to the request body.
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

}
