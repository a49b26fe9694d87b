/*
 * Shows the details of one student leave request, received as a JSON string in the launching
 * intent, and lets the user cancel it through the absence web service. onCreate calls init, which
 * runs the steps in order: read the module URL, parse the intent, build the navigation bar, find
 * and style the views, attach listeners, then fill the screen. The parsed leaveData object is
 * shared state: bindData reads it to fill the views, and the click listeners read it again for the
 * request id and start date. The cancel button opens a confirmation dialog, then deleteLeave sends
 * the request with this activity as its ApiCallback2. onApiSuccess or onApiError then reports the
 * result, and a successful call closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import callback.ApiCallback2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;
import data.ClassNameLookup;
import data.ModuleManager;
import data.StudentRepository;

import util.DateUtil;

import files.FileUtils;

import leave.ColorUtil;

import model.AbsentPresenter;
import model.StudentInfo;
import model.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import request.ApiRequest2;

import app.util.ViewStyler;
import app.util.ViewUtils;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import permission.PermissionUtil;
import photo.PhotoLoader;
import dialogs.PreviewDialog;

public class StdLeaveDetailActivity extends BaseActivity implements ApiCallback2 {

    /**
     * Keeps only the simple class name, so "a.b.StdLeaveDetailActivity" gives
     * "StdLeaveDetailActivity"; with no dot, lastIndexOf returns -1 and the +1 makes the substring
     * start at 0, which keeps the whole name.
     */
    private final String tagName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /* 欄位控制 */
    private RelativeLayout stdLayout;
    private RoundedImageView photoImage;
    private AlleTextView classText, noText, nameText, sexText;    //學生資料
    private AlleTextView groupText;
    private LinearLayout confirmBtn, sendBtn;
    private AlleTextView statusText, libText, memoText, applyText, lessonText, countText;    // 假單狀況
    private AlleTextView rejectTitleText, rejectReasonText;    // 退回資訊
    private AlleTextView intermediaryText;    // 中介狀況
    private ImageView picView;
    private LinearLayout dateLayout, rejectLayout, intermediaryLayout;
    private CardView libLayout;

    private StudentInfo student;    // 學生物件
    private AbsentPresenter userInfo;
    private GlobalConfig settings;
    private LayoutInflater inflater;
    private FileUtils loader;
    private PermissionUtil permissionUtil;
    private UserProfile userProfile;

    /**
     * Set by loadIntentData from the "data" extra; it stays null if that extra is missing or is
     * not valid JSON.
     */
    private JSONObject leaveData = null;
    /**
     * optInt returns 0 when "stdid" is absent, and that 0 is then used for the student and photo
     * lookups.
     */
    private int stdId;
    /**
     * Defaults to false when the extra is absent, and also when JSON parsing throws first, because
     * that assignment comes after the parse.
     */
    private boolean editable;
    private String baseUrl;
    /**
     * Both margins are dimension resources converted from pixels to dp; bindData uses them for the
     * corner radius and padding of each date row.
     */
    float margin;
    float halfMargin;

    public StdLeaveDetailActivity() {
    }

    /* 啟動事件 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = GlobalConfig.getInstance();
        // Registers this activity with the shared GlobalConfig instance before the layout is
        // inflated.
        settings.addActivity(this);
        setContentView(R.layout.models_absent_std_leave_detail);
        init();
    }

    /**
     * Order matters: loadIntentData must fill leaveData before bindData runs, and findViews must
     * run before styleButtons, setListeners and bindData, because all three use the view fields.
     */
    private void init(){
        loader = new FileUtils(this);
        permissionUtil = new PermissionUtil(this);
        userProfile = AccountManager.getInstance(this).getUserProfile();
        inflater = LayoutInflater.from(this);
        userInfo = AccountManager.get().getPresenter();

        // getDimension returns pixels, so the value goes through ViewUtils.pxToDp before it is
        // handed to ViewStyler.
        halfMargin = ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
        margin = ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin), this);

        loadBaseUrl();
        loadIntentData();
        setupNavigationBar();
        findViews();
        styleButtons();
        setListeners();
        bindData();
    }

    private void onBackClick(View v){
        goBack();
    }

    /* 取得網址 */
    private void loadBaseUrl() {
        ModuleManager moduleManager = ModuleManager.getInstance(this);
        baseUrl = moduleManager.getModuleUrl("web-absent");
    }

    /* 讀取intent */
    private void loadIntentData(){
        try {
            // new JSONObject throws on a null or malformed string; the catch only logs it, so the
            // rest of this block is skipped.
            String data = getIntent().getStringExtra("data");
            leaveData = new JSONObject(data);
            stdId = leaveData.optInt("stdid");
            editable = getIntent().getBooleanExtra("editable", false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Gives the confirm and cancel buttons the same corner radius and padding, with a different
     * two-color gradient on each.
     */
    private void styleButtons(){
        /* 核准按鈕外觀設定 */
        String blue1 = "#2196f3";
        String blue2 = "#1A78C2";
        ViewStyler.with(this)
                .gradientColors(blue1, blue2)
                .cornerRadius(4.0f)
                .padding(2.0f,2.0f,8.0f,8.0f)
                .applyTo(confirmBtn);

        String red1 = "#fc3479";
        String red2 = "#ff334e";
        ViewStyler.with(this)
                .gradientColors(red1, red2)
                .cornerRadius(4.0f)
                .padding(2.0f,2.0f,8.0f,8.0f)
                .applyTo(sendBtn);
    }

    /* 填入資料 */
    private void bindData() {
        AppLog.debug(tagName, "abs = " + leaveData);

        // optString returns an empty string for a missing key, so a missing name and an empty name
        // both take the first branch.
        boolean noStudentName = leaveData.optString("stdname").isEmpty();

        if(noStudentName){
            // With no student name, the student card and the day count are hidden and groupText is
            // shown in their place.
            stdLayout.setVisibility(View.GONE);
            groupText.setVisibility(View.VISIBLE);
            countText.setVisibility(View.GONE);
        }else {
            student = StudentRepository.getInstance(this).findById(stdId);
            // If the repository has no matching student, an error dialog is shown and the method
            // returns early, so none of the leave fields below get filled.
            if(student == null){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage("找不到學生資料")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                return;
            }

            PhotoLoader.loadStudentPhoto(photoImage, null, stdId);    // 學生照片

            // 學生班級
            String classKey = student.getGrade().concat(student.getClassCode());
            AbsentPresenter classData = ClassNameLookup.getInstance(this).findByKey(classKey);
            if(classData != null)
                classText.setText(classData.getName());

            // 座號
            String noStr = String.format("%s號", student.getSeatNo());
            noText.setText(noStr);

            // 學生姓名
            nameText.setText(student.getName());

            // 學生性別
            String sexStr = String.format("%s", student.getSex().equals("1") ? "男":"女");
            sexText.setText(sexStr);
            if(sexStr.equals("男"))
                sexText.setTextColor(Color.parseColor("#0375d6"));
            else
                sexText.setTextColor(Color.parseColor("#ea8bb0"));
        }

        String del = leaveData.optString("del");                         // 請假是否註銷
        final String sign_status = leaveData.optString("sign_status");   // 簽核狀態
        String status = leaveData.optString("last_history");             // 請假狀態
        final String lib_code = leaveData.optString("abslib");           // 假別代碼
        String lib = leaveData.optString("abslibname");                  // 假別名稱
        // Starts as an empty array, so if "aldate_ary" is missing or is not an array, getJSONArray
        // throws, the error is logged, and the length check below falls back to the "aldate" text.
        JSONArray aldate_ary = new JSONArray();                          // 假別日期
        try{
            aldate_ary = leaveData.getJSONArray("aldate_ary");
        }catch (JSONException e) {
            e.printStackTrace();
        }
        final String memo = leaveData.optString("lsnmemo");              // 詳細說明
        String pic = leaveData.optString("file1");                // 佐證資料

        /* 申請資訊 */
        String apply_teacher = leaveData.optString("con_pos_name");
        String apply_user = leaveData.optString("con_username");
        String apply_time = leaveData.optString("con_time");
        String apply_env = leaveData.optString("op_env");
        // Builds the applicant line from the position name, user name, formatted apply time and
        // operating environment, in that order.
        String apply = String.format("%s %s 於%s由%s申請",
                apply_teacher,
                apply_user,
                DateUtil.formatDate(apply_time,
                        false,
                        "9"),
                apply_env);

        /* 日數 */
        int days = leaveData.optInt("days");
        int lsns = leaveData.optInt("lsns");
        // For example, days 2 and lsns 14 give "2日(合計14節)"; a missing key counts as 0.
        String countStr = String.format("%d日(合計%d節)", days, lsns);

        /* 中介類型 */
        String sync_status = leaveData.optString("sync_status");
        String sync_msg = "";
        // Only "2" and "f" produce text; any other sync status leaves the suffix empty.
        if("2".equals(sync_status)) sync_msg = "成功";
        else if("f".equals(sync_status)) sync_msg = "失敗";

        /* 中介時間 */
        String sync_time = DateUtil.formatWithPattern(leaveData.optString("sync_time"), "yyyy/MM/dd HH:mm");

        /* 簽核狀態 */
        rejectLayout.setVisibility(View.GONE);
        // sign_status comes from optString, so it is never null here; a value matching no case
        // leaves status as the last_history text and leaves the text color unchanged.
        switch (sign_status){
            case "1":   // 簽核中
                /* 簽核中 */
                statusText.setTextColor(Color.parseColor("#0ca000"));
                status = String.format("%s %s簽核中",
                        leaveData.optString("curr_sign_posname"),
                        leaveData.optString("curr_sign_teaname"));
                break;

            case "9":   // 簽核完成
                /* 簽核完成 */
                status = String.format("%s %s已簽核",
                        leaveData.optString("last_sign_posname"),
                        leaveData.optString("last_sign_teaname"));
                statusText.setTextColor(Color.parseColor("#2f82b5"));
                break;

            case "2":   // 簽核退回
                /* 註銷或是退回 */
                rejectLayout.setVisibility(View.VISIBLE);
                String reason = leaveData.optString("del_memo");    // 註銷的原因
                String argReason = leaveData.optString("sign_memo");    // 退回原因

                // Both checks run in turn; if del_memo and sign_memo both have text, the returned
                // branch runs second and overwrites the status, title, reason and color.
                if(!StringUtil.isBlank(reason)){    // 當註銷原因有資料，代表此假單已註銷 & 顯示註銷原因
                    status = String.format("%s %s已註銷",
                            leaveData.optString("del_posname"),
                            leaveData.optString("del_username"));
                    rejectTitleText.setText("註銷原因");
                    rejectReasonText.setText(reason);
                    statusText.setTextColor(Color.parseColor("#a8a8a8"));
                }
                if(!StringUtil.isBlank(argReason)){    // 當退回原因有資料，代表此假單已退回 & 顯示退回原因
                    status = String.format("%s %s已退回",
                            leaveData.optString("last_sign_posname"),
                            leaveData.optString("last_sign_teaname"));
                    rejectTitleText.setText("退回原因");
                    rejectReasonText.setText(argReason);
                    statusText.setTextColor(Color.parseColor("#f52a2a"));
                }
                break;
        }

        /* 註銷或是退回 */
        if ("1".equals(del)) {   // 當註銷註記是1時

            status = String.format("%s %s已註銷",
                    leaveData.optString("del_posname"),
                    leaveData.optString("del_username"));
            statusText.setTextColor(Color.parseColor("#a8a8a8"));
        }

        statusText.setText(status);
        libText.setText(lib);
        // The card color is looked up from the leave type code, not from the display name.
        libLayout.setCardBackgroundColor(Color.parseColor(ColorUtil.getLibColor(lib_code)));
        countText.setText(countStr);

        /* 放入日期 */
        if (aldate_ary.length() > 0) {
            lessonText.setVisibility(View.GONE);
            // Clears any children already in the container, so only the rows built here are shown.
            dateLayout.removeAllViews();
            try {
                for (int j = 0; j < aldate_ary.length(); j++) {
                    JSONObject data = aldate_ary.getJSONObject(j);

                    // Each row is inflated with no parent and added to dateLayout at the end of
                    // the loop.
                    View dateView = inflater.inflate(R.layout.models_absent_date_list_item, null);
                    AlleTextView dateText = dateView.findViewById(R.id.dateText);
                    AlleTextView daylsnText = dateView.findViewById(R.id.daylsnText);

                    ViewStyler.with(this)
                            .backgroundColor("#e3e3e3")
                            .cornerRadius(halfMargin)
                            .padding(0.0f,0.0f,margin,margin)
                            .applyTo(dateText);

                    // 寫入日期 & 節別
                    dateText.setText(data.optString("date"));
                    // Html.fromHtml renders this markup, giving the day period and the actual
                    // period two different font colors.
                    String daylsnStr = String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>",
                            data.optString("daylsn"),
                            data.optString("actlsn"));

                    // A cancelled date gets an extra line under its periods naming who cancelled
                    // it and when.
                    if("1".equals(data.optString("del"))){ // 該日期已註銷
                        String dateStr = String.format("%s %s %s已註銷",
                                data.optString("del_posname"),
                                data.optString("del_username"),
                                data.optString("del_time"));
                        daylsnStr += String.format("<br><font color=#E54B4A>%s</font>", dateStr);
                    }
                    daylsnText.setText(Html.fromHtml(daylsnStr));
                    dateLayout.addView(dateView);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }else{  // 沒有 aldate_ary 資料時改顯示 aldate
            String aldate = leaveData.optString("aldate");
            // replaceAll takes a regex, so the pipe is escaped; for example, "a|b" becomes "a" and
            // "b" on separate lines.
            aldate = aldate.replaceAll("\\|", "\n");
            lessonText.setVisibility(View.VISIBLE);
            lessonText.setText(aldate);
        }

        memoText.setText(memo);
        // The file path is relative: it is joined to the target base URL, loaded by Glide at up to
        // screen size, and opened at full size in PreviewDialog on tap.
        if(!pic.equals("")){
            String picAdder = settings.getTargetUrlBase().concat(pic);
            Glide.with(this)
                    .load(picAdder)
                    .apply(new RequestOptions()
                            .override(settings.getScreenWidth(), settings.getScreenHeight()))
                    .into(picView);
            picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new PreviewDialog(StdLeaveDetailActivity.this, picAdder).show();
                }
            });
        }
        applyText.setText(apply);

        // The confirm button is always hidden on this screen; the cancel button is shown only when
        // ColorUtil.canCancel accepts this leave record.
        confirmBtn.setVisibility(View.GONE);
        sendBtn.setVisibility(ColorUtil.canCancel(leaveData) ? View.VISIBLE : View.GONE);
        intermediaryLayout.setVisibility(StringUtil.isBlank(sync_time) ? View.GONE : View.VISIBLE);
        // The text is set even when the section is hidden, so it holds the blank time in that
        // case.
        intermediaryText.setText(String.format("傳送中介時間：%s %s", sync_time, sync_msg));
    }

    /**
     * Binds every view field used elsewhere; it must run before any method that touches those
     * fields.
     */
    private void findViews() {
        stdLayout = findViewById(R.id.stdLayout);
        photoImage = findViewById(R.id.image);
        classText = findViewById(R.id.clsText);
        noText = findViewById(R.id.noText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        groupText = findViewById(R.id.groupText);
        confirmBtn = findViewById(R.id.confirmBtn);
        sendBtn = findViewById(R.id.sendBtn);
        dateLayout = findViewById(R.id.dateLayout);
        statusText = findViewById(R.id.statusText);
        libLayout = findViewById(R.id.libLayout);
        libText = findViewById(R.id.libText);
        memoText = findViewById(R.id.memoText);
        applyText = findViewById(R.id.applyText);
        picView = findViewById(R.id.pic);
        lessonText = findViewById(R.id.lessonText);
        countText = findViewById(R.id.countText);
        rejectReasonText = findViewById(R.id.rejectReasonText);
        rejectTitleText = findViewById(R.id.rejectTitleText);
        rejectLayout = findViewById(R.id.rejectLayout);
        intermediaryLayout = findViewById(R.id.intermediaryLayout);
        intermediaryText = findViewById(R.id.intermediaryText);
    }

    /* 設定listener */
    private void setListeners() {
        // The confirmation message shows the start date formatted by DateUtil, followed by its
        // weekday from the "(E)" pattern; only the positive button sends the cancel request.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sdate = leaveData.optString("sdate");
                String message ="確定要註銷 %s 的假單？";
                String dateStr = DateUtil.formatDate(sdate, true, "7")
                        .concat(DateUtil.formatWithPattern(sdate, "(E)"));
                message =String.format(message, dateStr);

                new AlertDialog.Builder(StdLeaveDetailActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteLeave(leaveData.optInt("id"));
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
            }
        });
        // Passes the record id and the pass label into the confirmation dialog; that dialog ends
        // in an audit request.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = leaveData.optInt("id");
                showConfirmDialog(id, "1", getString(R.string.classmgt_pass));
            }
        });
    }

    /* 確認假單 */
    private void showConfirmDialog(final int id, final String state, String status){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.notice);

        String ck = getString(R.string.leave_agent_sure_to);
        String message = ck + status + getString(R.string.leave_agent_this_leave);
        alert.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        auditLeave(id);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /* 設定上方nav bar */
    private void setupNavigationBar(){
        // If the container already holds a fragment, it is replaced rather than added, so repeat
        // calls do not stack two bars.
        NavigationBar fragment= NavigationBar.newInstance();
        fragment.setLeftButton(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null,null, -1, this::onBackClick));
        fragment.setTitle("學生請假");
        FragmentManager fm =getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, fragment);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, fragment);
            ft.commit();
        }
    }

    public void goBack() {
        this.finish();
    }

    @Override
    public void onApiError(String apiName, String returnCode, JSONObject para) {
        AppLog.debug(tagName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        try {
            String errorMsg;

            // Any exception here, including a null para, is caught and only logged, so no dialog
            // appears in that case.
            if(para.has("message")) errorMsg =  para.getString("message");
            else errorMsg = getString(R.string.unkoown_error);
            errorMsg = errorMsg.substring(errorMsg.indexOf(":")+1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /* API成功回傳 */
    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject para, JSONArray content) throws JSONException {
        AppLog.debug(tagName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + content + " extra = " + para);

        // The API name is the first argument passed to ApiRequest2.send: "updateAbs" comes from
        // auditLeave and "deleteAbs" from deleteLeave.
        switch (apiName) {
            case "updateAbs":   // 簽核
                // Success means the first result object has a positive "value"; an empty content
                // array makes getJSONObject throw, and the exception leaves this method through
                // its throws clause.
                int v = content.getJSONObject(0).getInt("value");
                if(v > 0){
                    Toast.makeText(this,"簽核成功", Toast.LENGTH_LONG).show();
                    goBack();
                }else{
                    String msg = para.optString("message");
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                break;
            // The cancel result is not inspected; any success callback for "deleteAbs" shows the
            // toast and closes the screen.
            case "deleteAbs":   // 註銷
            {
                Toast.makeText(this,"註銷成功", Toast.LENGTH_LONG).show();
                goBack();
            }
            break;
        }
    }

    /**
     * Sends the record id with web set to "1", using the target base URL, the service path and the
     * stored token; the reply comes back through onApiSuccess or onApiError.
     */
    protected void deleteLeave(int aid){
        try {
            JSONObject json = new JSONObject();
            json.put("id", aid);
            json.put("web", "1");

            new ApiRequest2(this).send("deleteAbs",
                    settings.getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/delete",
                    json,
                    settings.getToken()
            );
        } catch (Exception e) {
            // If building the body or sending fails, the error is only logged, and neither
            // callback runs.
            e.printStackTrace();
        }
    }

    /**
     * Same flow as deleteLeave, but it posts method "auditleave" to the update path, and the reply
     * is handled under "updateAbs".
     */
    protected void auditLeave(int aid){
        try {
            JSONObject json = new JSONObject();
            json.put("method", "auditleave");
            json.put("id", aid);

            new ApiRequest2(this).send("updateAbs",
                    settings.getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/update",
                    json,
                    settings.getToken()
            );

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event closes the screen; repeated events from a held key fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true; // stop further processing
        }
        return super.onKeyDown(keyCode, event);
    }
}
