/*
 * Shows one pending request to update a student's family login data and lets staff approve or
 * reject it. The request arrives as JSON in the "data" intent extra and fills the header. A POST
 * keyed by its encodeStdid loads the stored father, mother and two guardian records. Tapping a
 * slot's paste area writes the applicant's name and mobile into that slot and records the chosen
 * relation in verifyData. Confirm requires that relation and sends result "1". Cancel opens
 * VerifyDialog, whose memo callback sends result "0". A result dialog then closes the page.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import com.makeramen.roundedimageview.RoundedImageView;

import app.core.GlobalConfig;

import account.AccountManager;
import data.StudentRepository;

import dialog.VerifyDialog;

import photo.PhotoLoader;

import model.StudentInfo;
import model.UserProfile;

import network.ApiRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

/**
 * 學生資料審核活動
 */
public class StdfamVerifyActivity extends BaseActivity {

    // UI元件
    private RoundedImageView img_pic;
    
    // ConstraintLayout相關
    private ConstraintLayout constraint_f;
    private ConstraintLayout constraint_m;
    private ConstraintLayout constraint_s;
    private ConstraintLayout constraint_s2;
    
    // LinearLayout相關
    private LinearLayout ll_f_paste;
    private LinearLayout ll_m_paste;
    private LinearLayout ll_s_paste;
    private LinearLayout ll_s2_paste;
    
    // 標題TextView
    private AlleTextView tv_title;
    private AlleTextView tv_par_title;
    private AlleTextView tv_apply_rel_title;
    private AlleTextView tv_parname_title;
    private AlleTextView tv_mobile_title;
    
    // 內容TextView
    private AlleTextView tv_apply_rel;
    private AlleTextView tv_parname;
    private AlleTextView tv_mobile;
    
    // 父親資料
    private AlleTextView tv_f_title;
    private AlleTextView tv_f_name_title;
    private AlleTextView tv_f_name;
    private AlleTextView tv_f_mobile_title;
    private AlleTextView tv_f_mobile;
    private AlleTextView tv_f_app;
    
    // 母親資料
    private AlleTextView tv_m_title;
    private AlleTextView tv_m_name_title;
    private AlleTextView tv_m_name;
    private AlleTextView tv_m_mobile_title;
    private AlleTextView tv_m_mobile;
    private AlleTextView tv_m_app;
    
    // 監護人1資料
    private AlleTextView tv_s_title;
    private AlleTextView tv_s_name_title;
    private AlleTextView tv_s_name;
    private AlleTextView tv_s_mobile_title;
    private AlleTextView tv_s_mobile;
    private AlleTextView tv_s_app;
    
    // 監護人2資料
    private AlleTextView tv_s2_title;
    private AlleTextView tv_s2_name_title;
    private AlleTextView tv_s2_name;
    private AlleTextView tv_s2_mobile_title;
    private AlleTextView tv_s2_mobile;
    private AlleTextView tv_s2_app;
    
    // 按鈕
    private AlleTextView tv_cancel;
    private AlleTextView tv_confirm;

    // 對話框
    private ProgressDialog progressDialog;
    private VerifyDialog verifyDialog;

    // 其他變數
    private GlobalConfig session;
    private UserProfile userProfile;
    /**
     * Starts as an empty object so every optString/optInt call yields "" or 0 instead of failing
     * when no usable "data" extra arrives; the select handlers later add "verify_rel" to it, and
     * submission reads it back.
     */
    private JSONObject verifyData = new JSONObject();
    /**
     * First record returned by loadParentData; stays an empty object until that call succeeds, so
     * a paste tap made earlier blanks all four slots before filling one.
     */
    private JSONObject parentData = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stdfam_verify);

        GlobalConfig.getInstance().addActivity(this);
        initData();
    }

    //region Data
    private void initData() {
        // Order matters: the progress dialog must exist before loadParentData shows it, and
        // bindViews must run before fillStudentInfo and fillFamilyViews write into the views.
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance().getCurrentUser();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));

        // 初始化VerifyDialog
        verifyDialog = new VerifyDialog(this, this::onMemoEntered);

        // A missing, blank or malformed extra is swallowed and verifyData stays empty; the page
        // then shows empty text, looks up student id 0 and requests parent data with an empty id.
        try {
            String dataStr = getIntent().getStringExtra("data");
            if (!StringUtil.isBlank(dataStr)) {
                verifyData = new JSONObject(dataStr);
            }
        } catch (Exception ignored) {}

        bindViews();
        setupNavigationBar();

        // 填充基本資料
        fillStudentInfo(verifyData);

        // 載入父母資料
        loadParentData(verifyData.optString("encodeStdid"));
    }
    //endregion

    //region Review
    // VerifyDialog回調處理
    private void onMemoEntered(String memo) {
        // Rejection path: result "0" with the typed memo, and the relation is whatever verify_rel
        // holds, or "" when no slot was tapped, since optString gives "" for a missing key.
        submitVerifyResult(verifyData.optString("uuid"), verifyData.optString("verify_rel"), "0", memo);
    }
    
    private void fillStudentInfo(JSONObject info) {
        // Every field uses opt accessors, so absent keys become "" (or 0 for stdid) rather than
        // throwing.
        String schNo = info.optString("schno");
        String className = info.optString("classname");
        String seat = info.optString("seat");
        String stdName = info.optString("stdname");
        int stdId = info.optInt("stdid");
        String parName = info.optString("parname");
        String mobile = info.optString("mobile");
        String applyRel = info.optString("apply_rel");

        // 獲取性別信息
        String gender = "";
        // Gender comes from the locally held student record, not from the request JSON; "1" maps
        // to 男 and any other non-null value to 女, while a missing record or gender leaves it
        // blank.
        StudentInfo studentInfo = StudentRepository.getInstance().getStudent(stdId);
        if (null != studentInfo && null != studentInfo.getGender()) {
            gender = "1".equals(studentInfo.getGender()) ? "男" : "女";
        }

        // 標題：班級座號、姓名與性別
        String titleTwo = String.format("%s%s號 %s %s", className, seat, stdName, gender);
        // Example: classname "三年一班", seat "5", stdname "王小明", gender "男" gives "三年一班5號 王小明 男";
        // with no gender the title just ends in a space and no span is added.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(titleTwo);
        // 設置性別文字顏色
        if (!gender.isEmpty()) {
            // lastIndexOf finds the gender character at the end of the title even if the same
            // character also appears in the class or student name; the span covers exactly that
            // one character.
            int genderStartB = titleTwo.lastIndexOf(gender);
            int genderEndB = genderStartB + gender.length();
            String color = "男".equals(gender) ? "#4C7FE0" : "#FF769B";
            spannableStringBuilder.setSpan(
                    new ForegroundColorSpan(Color.parseColor(color)),
                    genderStartB,
                    genderEndB,
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // 設置照片
        PhotoLoader.loadStudentPhoto(img_pic, schNo, stdId);

        // 設置文字 - 使用AlleTextView
        tv_title.setText(spannableStringBuilder);
        tv_apply_rel.setText(applyRel);
        tv_parname.setText(parName);
        tv_mobile.setText(mobile);
    }

    private void fillFamilyViews(JSONObject info) {
        // Missing keys become "", so an empty parentData blanks the name and mobile of all four
        // slots and hides all four app badges.
        String fname = info.optString("fname");
        String fgsm = info.optString("fgsm");
        String fapp = info.optString("fapp");
        String mname = info.optString("mname");
        String mgsm = info.optString("mgsm");
        String mapp = info.optString("mapp");
        String sname = info.optString("sname");
        String sgsm = info.optString("sgsm");
        String sapp = info.optString("sapp");
        String s2name = info.optString("s2name");
        String s2gsm = info.optString("s2gsm");
        String s2app = info.optString("s2app");

        // 父親資料
        tv_f_name.setText(fname);
        tv_f_mobile.setText(fgsm);
        // The app badge is shown only when the flag is exactly the string "1"; "0", "" or any
        // other value hides it.
        tv_f_app.setVisibility("1".equals(fapp) ? View.VISIBLE : View.GONE);

        // 母親資料
        tv_m_name.setText(mname);
        tv_m_mobile.setText(mgsm);
        tv_m_app.setVisibility("1".equals(mapp) ? View.VISIBLE : View.GONE);

        // 監護人1資料
        tv_s_name.setText(sname);
        tv_s_mobile.setText(sgsm);
        tv_s_app.setVisibility("1".equals(sapp) ? View.VISIBLE : View.GONE);

        // 監護人2資料
        tv_s2_name.setText(s2name);
        tv_s2_mobile.setText(s2gsm);
        tv_s2_app.setVisibility("1".equals(s2app) ? View.VISIBLE : View.GONE);
    }
    //endregion

    //region Logic
    private void onBackClicked(View view) {
        finish();
    }
    
    private void selectFather(View view) {
        // Refilling from parentData first undoes any earlier paste into another slot, so at most
        // one slot shows the applicant's data at a time.
        fillFamilyViews(parentData);
        
        try {
            // This label is sent as verify_rel on submit; its presence is also what lets
            // submitVerify proceed.
            verifyData.put("verify_rel", "家長1");
        } catch (Exception ignored) {}
        // Overwrites the stored father values with the applicant's name and mobile from the
        // request, and hides the badge because the shown contact is no longer the stored one.
        tv_f_name.setText(verifyData.optString("parname"));
        tv_f_mobile.setText(verifyData.optString("mobile"));
        tv_f_app.setVisibility(View.GONE);
    }

    private void selectMother(View view) {
        // Same reset-then-overwrite pattern as selectFather, recording "家長2" and writing into the
        // mother slot.
        fillFamilyViews(parentData);
        try {
            verifyData.put("verify_rel", "家長2");
        } catch (Exception ignored) {}
       
        tv_m_name.setText(verifyData.optString("parname"));
        tv_m_mobile.setText(verifyData.optString("mobile"));
        tv_m_app.setVisibility(View.GONE);
    }

    private void selectGuardian1(View view) {
        // Same pattern, recording "監護人1" and writing into the first guardian slot.
        fillFamilyViews(parentData);

        try {
            verifyData.put("verify_rel", "監護人1");
        } catch (Exception ignored) {}

        tv_s_name.setText(verifyData.optString("parname"));
        tv_s_mobile.setText(verifyData.optString("mobile"));
        tv_s_app.setVisibility(View.GONE);
    }

    private void selectGuardian2(View view) {
        // Same pattern, recording "監護人2" and writing into the second guardian slot.
        fillFamilyViews(parentData);
        try {
            verifyData.put("verify_rel", "監護人2");
        } catch (Exception ignored) {}

        tv_s2_name.setText(verifyData.optString("parname"));
        tv_s2_mobile.setText(verifyData.optString("mobile"));
        tv_s2_app.setVisibility(View.GONE);
    }

    private void showRejectDialog(View view) {
        // 使用VerifyDialog顯示不同意原因輸入對話框
        verifyDialog.show();
    }

    private void submitVerify(View view) {
        // has() checks only that the key exists, so a verify_rel already present in the intent's
        // data also passes without any slot being tapped.
        if (verifyData.has("verify_rel")) {
            submitVerifyResult(verifyData.optString("uuid"), verifyData.optString("verify_rel"), "1", null);
        } else {
            Toast.makeText(this, "請選擇帶入更新登入資料的身份", Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    //region Initiate
    private void bindViews() {
        // 初始化UI元件
        img_pic = findViewById(R.id.img_pic);
        
        // ConstraintLayout
        constraint_f = findViewById(R.id.constraint_f);
        constraint_m = findViewById(R.id.constraint_m);
        constraint_s = findViewById(R.id.constraint_s);
        constraint_s2 = findViewById(R.id.constraint_s2);
        
        // 標題TextView
        tv_title = findViewById(R.id.tv_title);
        tv_par_title = findViewById(R.id.tv_par_title);
        tv_apply_rel_title = findViewById(R.id.tv_apply_rel_title);
        tv_parname_title = findViewById(R.id.tv_parname_title);
        tv_mobile_title = findViewById(R.id.tv_mobile_title);
        
        // 內容TextView
        tv_apply_rel = findViewById(R.id.tv_apply_rel);
        tv_parname = findViewById(R.id.tv_parname);
        tv_mobile = findViewById(R.id.tv_mobile);
        
        // 父親資料
        tv_f_title = findViewById(R.id.tv_f_title);
        ll_f_paste = findViewById(R.id.linear_f_paste);
        tv_f_name_title = findViewById(R.id.tv_f_name_title);
        tv_f_name = findViewById(R.id.tv_f_name);
        tv_f_mobile_title = findViewById(R.id.tv_f_mobile_title);
        tv_f_mobile = findViewById(R.id.tv_f_mobile);
        tv_f_app = findViewById(R.id.tv_f_app);
        
        // 母親資料
        tv_m_title = findViewById(R.id.tv_m_title);
        ll_m_paste = findViewById(R.id.linear_m_paste);
        tv_m_name_title = findViewById(R.id.tv_m_name_title);
        tv_m_name = findViewById(R.id.tv_m_name);
        tv_m_mobile_title = findViewById(R.id.tv_m_mobile_title);
        tv_m_mobile = findViewById(R.id.tv_m_mobile);
        tv_m_app = findViewById(R.id.tv_m_app);
        
        // 監護人1資料
        tv_s_title = findViewById(R.id.tv_s_title);
        ll_s_paste = findViewById(R.id.linear_s_paste);
        tv_s_name_title = findViewById(R.id.tv_s_name_title);
        tv_s_name = findViewById(R.id.tv_s_name);
        tv_s_mobile_title = findViewById(R.id.tv_s_mobile_title);
        tv_s_mobile = findViewById(R.id.tv_s_mobile);
        tv_s_app = findViewById(R.id.tv_s_app);
        
        // 監護人2資料
        tv_s2_title = findViewById(R.id.tv_s2_title);
        ll_s2_paste = findViewById(R.id.linear_s2_paste);
        tv_s2_name_title = findViewById(R.id.tv_s2_name_title);
        tv_s2_name = findViewById(R.id.tv_s2_name);
        tv_s2_mobile_title = findViewById(R.id.tv_s2_mobile_title);
        tv_s2_mobile = findViewById(R.id.tv_s2_mobile);
        tv_s2_app = findViewById(R.id.tv_s2_app);
        
        // 按鈕
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_confirm = findViewById(R.id.tv_confirm);

        // 設定樣式
        ViewStyler.with(this)
                .setBackgroundColor("#D1EAF1")
                .setRadius(100)
                .setPadding(5)
                .applyAll(new View[]{ll_f_paste, ll_m_paste, ll_s_paste, ll_s2_paste});

        // Outlined style for the four app badges that fillFamilyViews shows or hides.
        ViewStyler.with(this)
                .setStroke(1, "#4C7FE0")
                .setRadius(5)
                .setPaddings(2, 2, 4, 4)
                .applyAll(new View[]{tv_f_app, tv_m_app, tv_s_app, tv_s2_app});

        ViewStyler.with(this)
                .setPressedColors("#FF6B6B", "#DF4B4B")
                .setRadius(10)
                .setPadding(10)
                .apply(tv_cancel);

        ViewStyler.with(this)
                .setPressedColors("#FF6B6B", "#DF4B4B")
                .setRadius(100)
                .setPadding(10)
                .apply(tv_cancel);

        ViewStyler.with(this)
                .setPressedColors("#007BA1", "#209BC1")
                .setRadius(100)
                .setPadding(10)
                .apply(tv_confirm);

        // 設置點擊事件
        ll_f_paste.setOnClickListener(this::selectFather);
        ll_m_paste.setOnClickListener(this::selectMother);
        ll_s_paste.setOnClickListener(this::selectGuardian1);
        ll_s2_paste.setOnClickListener(this::selectGuardian2);
        // Cancel does not leave the page; it opens the reject-memo dialog, and leaving without a
        // decision goes through the navigation bar's back icon.
        tv_cancel.setOnClickListener(this::showRejectDialog);
        tv_confirm.setOnClickListener(this::submitVerify);
    }

    private void setupNavigationBar() {
        // The back icon calls onBackClicked, which only finishes this activity, with no
        // submission.
        NavigationBar nba = NavigationBar.createDefault();
        nba.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClicked));
        nba.setTitleText("學生資料管理");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // When the container already holds a fragment, for example one restored after the activity
        // is recreated, replace swaps it out instead of stacking a second bar on top.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, nba);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, nba);
            ft.commit();
        }
    }
    //endregion

    //region API
    private void loadParentData(String enc) {
        // The non-cancelable progress dialog blocks input until one of the callbacks dismisses it.
        progressDialog.show();
        JSONObject content = new JSONObject();
        try {
            // Request body: method "detail", the encoded student id taken from the request, and
            // app "true".
            content.put("method", "detail");
            content.put("id", enc);
            content.put("app", "true");
        } catch (Exception ignored) {}

        ApiRequest ar = new ApiRequest(session.getTargetUrlBase(), "web-stdbasicmgt/service/oauth_data/stdparent/select");
        ar.setToken(session.getAccessToken()).setParams(content).request("POST", new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONArray root, JSONObject body) {
                // Only the first element is used; an empty array leaves parentData and the slots
                // unchanged, so they stay at their initial layout state.
                if (root.length() > 0) {
                    parentData = root.optJSONObject(0);
                    fillFamilyViews(parentData);
                }
                // Dismissed on both success and failure so the blocking dialog never stays up
                // after the call returns.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(String message) {
                progressDialog.dismiss();
                AlertDialogBuilder.with(StdfamVerifyActivity.this)
                        .setMessage(message)
                        .show();
            }
        });
    }

    private void submitVerifyResult(String uuid, String verifyRel, String result, String memo) {
        // Shared by approve ("1", null memo) and reject ("0", typed memo); result also chooses the
        // wording of the final dialog.
        progressDialog.show();
        JSONObject content = new JSONObject();
        try {
            content.put("uuid", uuid);
            content.put("verify_rel", verifyRel);
            content.put("verify_result", result);
            // With org.json, putting a null value removes the key, so an approval request carries
            // no verify_memo field at all.
            content.put("verify_memo", memo);
            
        } catch (Exception ignored) {}

        ApiRequest ar = new ApiRequest(session.getTargetUrlBase(), "web-stdbasicmgt/res/stdfam_verify/update_verify");
        ar.setToken(session.getAccessToken()).setParams(content).requestJson("POST", new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONArray root, JSONObject body) {
                progressDialog.dismiss();
                // An empty result array ends silently: no dialog is shown and the page stays open.
                if (root.length() == 0) {
                    return;
                }

                // A missing "value" reads as 0 through optInt and counts as failure; only a
                // positive value keeps the success text.
                int rtnValue = root.optJSONObject(0).optInt("value");
                String msgResult = "1".equals(result) ? "已同意" : "已退回";
                String title = getString(R.string.notice);
                String message = String.format("%s學生%s家長 登入更新資料%s\n審核結果將以簡訊通知家長",
                        verifyData.optString("stdname"),
                        verifyData.optString("parname"),
                        msgResult);
                // Example: stdname "王小明", parname "王大同", result "1", value 1 gives "王小明學生王大同家長
                // 登入更新資料已同意" plus the SMS line; value 0 replaces all of it with "審核失敗".
                message = rtnValue > 0 ? message : "審核失敗";
                // The positive button closes the page whether the server reported success or
                // failure.
                AlertDialogBuilder.with(StdfamVerifyActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.confirm), this::onConfirmClicked)
                        .show();
            }

            @Override
            public void onFailure(String message) {
                // Transport or server errors show the message but keep the page open, so staff can
                // retry approve or reject.
                progressDialog.dismiss();
                AlertDialogBuilder.with(StdfamVerifyActivity.this)
                        .setMessage(message)
                        .show();
            }

            // 確認後關閉頁面
            private void onConfirmClicked(View view) {
                finish();
            }
        });
    }
    //endregion
}
