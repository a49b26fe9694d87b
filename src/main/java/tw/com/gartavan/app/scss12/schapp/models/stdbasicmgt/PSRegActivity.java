/*
 * Runs a screen that registers one or two related applicants, or one other related person, with
 * the current user's student, and posts them to a registration endpoint. On creation it fills a
 * shared JSON body with school and student identifiers and then shows an agreement dialog.
 * Refusing records the refusal, sends the body at once and closes the page. Agreeing adds consent
 * fields and leaves the form open. The send button validates the fields for the selected radio
 * option, copies them into the same body under the prefixes f, m or s, and posts it as "setReg";
 * the reply arrives in onApiSuccess or onApiError, which show an alert.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.ActivityHost;
import app.core.AppLog;
import core.AppSettings;
import app.util.ViewStyler;

import util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;
import data.StudentRepository;

import model.StudentInfo;
import model.UserProfile;

import base.BaseActivity;

/**
 * Of the ActivityHost methods, only closePage does anything here; initStyle and initIntent are
 * empty.
 */
@Deprecated
public class PSRegActivity extends BaseActivity implements ApiCallback2, ActivityHost {

    private AppSettings session;
    private UserProfile studentInfo;
    /**
     * Simple class name for log lines, taken after the last dot of the runtime class name:
     * "a.b.PSRegActivity" gives "PSRegActivity".
     */
    private final String tag = PSRegActivity.this.getClass().getName().substring(PSRegActivity.this.getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog progressDialog;
    private LinearLayout layoutRoot, linearSecondView, linearSend;
    private RadioGroup radioGroup;
    private RadioButton radioOne, radioTwo, radioOther;
    private AlleTextView tvTitle;
    private EditText editNameOne, editRelationOne, editIdNoOne, editGsmOne, editMailOne, editNameTwo, editRelationTwo, editIdNoTwo, editGsmTwo, editMailTwo;

    /**
     * Request body shared by initData, the agreement dialog and submitForm. Keys put earlier stay
     * across sends unless submitForm removes them, so every send carries the seeded identifiers
     * and whatever consent keys the dialog set.
     */
    private final JSONObject params = new JSONObject();
    /**
     * Student ID number looked up in initData; it is sent as "idno", and validateInputs rejects
     * any applicant ID equal to it.
     */
    private String studentIdNo = "";

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing one alert and
     * returning false. Type "3" changes only the wording of the first-applicant messages, and only
     * type "2" adds the second-applicant checks.
     */
    private boolean validateInputs(String type) {
        // 獲取第一位申請人的信息
        String nameOne = editNameOne.getText().toString();
        String relationOne = editRelationOne.getText().toString();
        String idNoOne = editIdNoOne.getText().toString();
        String gsmOne = editGsmOne.getText().toString();
        String mailOne = editMailOne.getText().toString();
        String nameTwo, relationTwo, idNoTwo, gsmTwo, mailTwo;
        if (StringUtil.isBlank(nameOne)) {
            if (type.equals("3")) showAlert(getString(R.string.notice), "請輸入其他關係者申請人姓名");
            else showAlert(getString(R.string.notice), "請輸入第一位申請人姓名");
            return false;
        } else if (StringUtil.isBlank(relationOne)){
            if (type.equals("3")) showAlert(getString(R.string.notice), "請輸入其他關係者親屬關係");
            else showAlert(getString(R.string.notice), "請輸入第一位親屬關係");
            return false;
        }
        else if (StringUtil.isBlank(idNoOne)) {
            if (type.equals("3")) showAlert(getString(R.string.notice), "請輸入其他關係者身分證字號");
            else showAlert(getString(R.string.notice), "請輸入第一位身分證字號");
            return false;
        } else if (!idNoOne.matches("^[A-Z]{1}[1-2A-D]{1}[0-9]{8}$") || idNoOne.length() < 10) {
            // 身分證號碼格式
            if (type.equals("3")) showAlert(getString(R.string.notice), "其他關係者身分證字號格式錯誤");
            else showAlert(getString(R.string.notice), "第一位身分證字號格式錯誤");
            return false;
        } else if (idNoOne.equals(studentIdNo)) {
            // Reached only for a well-formed ID, so this guards only when initData found a student
            // record whose ID matches.
            if (type.equals("3")) showAlert(getString(R.string.notice), "其他關係者與學生身分證字號不可相同");
            else showAlert(getString(R.string.notice), "第一位與學生身分證字號不可相同");
            return false;
        } else if (StringUtil.isBlank(gsmOne)) {
            if (type.equals("3")) showAlert(getString(R.string.notice), "請輸入其他關係者手機");
            else showAlert(getString(R.string.notice), "請輸入第一位手機");
            return false;
        } else if (!gsmOne.matches("^09[0-9]{8}$")) {
            // 手機號碼格式驗證
            if (type.equals("3")) showAlert(getString(R.string.notice), "其他關係者手機格式錯誤");
            else showAlert(getString(R.string.notice), "第一位手機格式錯誤");
            return false;
        } else if (StringUtil.isBlank(mailOne)) {
            if (type.equals("3")) showAlert(getString(R.string.notice), "請輸入其他關係者電子郵件");
            else showAlert(getString(R.string.notice), "請輸入第一位電子郵件");
            return false;
        } else if (!mailOne.matches("^[_a-z0-9-]+([.][_a-z0-9-]+)*@[a-z0-9-]+([.][a-z0-9-]+)*$")) {
            // 電子郵件格式驗證
            if (type.equals("3")) showAlert(getString(R.string.notice), "其他關係者電子郵件格式錯誤");
            else showAlert(getString(R.string.notice), "第一位電子郵件格式錯誤");
            return false;
        }

        // 如果選擇了第二位申請人，則驗證其信息
        if (type.equals("2")) {
             // Read only for type "2"; for the other options the second section is hidden and its
             // text is never checked or sent.
             nameTwo = editNameTwo.getText().toString();
             relationTwo = editRelationTwo.getText().toString();
             idNoTwo = editIdNoTwo.getText().toString();
             gsmTwo = editGsmTwo.getText().toString();
             mailTwo = editMailTwo.getText().toString();

            if (StringUtil.isBlank(nameTwo)) {
                showAlert(getString(R.string.notice), "請輸入第二位申請人姓名");
                return false;
            } else if (StringUtil.isBlank(relationTwo)){
                showAlert(getString(R.string.notice), "請輸入第二位親屬關係");
                return false;
            }else if (StringUtil.isBlank(idNoTwo)) {
                showAlert(getString(R.string.notice), "請輸入第二位身分證字號");
                return false;
            } else if (!idNoTwo.matches("^[A-Z]{1}[1-2A-D]{1}[0-9]{8}$") || idNoTwo.length() < 10) {
                // 第二位身分證號碼格式驗證
                showAlert(getString(R.string.notice), "第二位身分證字號格式錯誤");
                return false;
            } else if (idNoTwo.equals(idNoOne)) {
                // The second applicant must differ from the first in ID and, further down, in
                // email, but the two phone numbers may be the same.
                showAlert(getString(R.string.notice), "第二位與第一位身分證字號不可相同");
                return false;
            } else if (idNoTwo.equals(studentIdNo)) {
                showAlert(getString(R.string.notice), "第二位與學生身分證字號不可相同");
                return false;
            } else if (StringUtil.isBlank(gsmTwo)) {
                showAlert(getString(R.string.notice), "請輸入第二位手機");
                return false;
            } else if (!gsmTwo.matches("^09[0-9]{8}$")) {
                // 第二位手機號碼格式驗證
                showAlert(getString(R.string.notice), "第二位手機格式錯誤");
                return false;
            } else if (StringUtil.isBlank(mailTwo)) {
                showAlert(getString(R.string.notice), "請輸入第二位電子郵件");
                return false;
            } else if (!mailTwo.matches("^[_a-z0-9-]+([.][_a-z0-9-]+)*@[a-z0-9-]+([.][a-z0-9-]+)*$")) {
                // 第二位電子郵件格式驗證
                showAlert(getString(R.string.notice), "第二位電子郵件格式錯誤");
                return false;
            } else if (mailTwo.equals(mailOne)) {
                showAlert(getString(R.string.notice), "第二位與第一位電子郵件不可相同");
                return false;
            }
        }

        // Reached only when every check for the chosen type has passed.
        return true;
    }
    /**
     * bindViews must run before applyStyles, setupListeners and the setText calls, because they
     * all use the view fields it assigns. The agreement dialog comes last, after params is seeded.
     */
    private void initData() {
        this.session = AppSettings.getInstance();
        this.studentInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        bindViews();
        applyStyles();
        loadModeltopFragment();
        setupListeners();

        String fname = studentInfo.getName();
        String gsm = studentInfo.getPhone();

        // Prefills the first applicant with the current user's name. The phone is copied only when
        // it starts with "09", the same prefix the phone check requires.
        editNameOne.setText(fname);
        if (gsm.startsWith("09"))
            editGsmOne.setText(gsm);

        // When no student record exists, studentIdNo keeps its initial value and is sent as is.
        StudentInfo info = StudentRepository.getInstance(this).getStudent(studentInfo.getStdId());
        if (info != null)
            studentIdNo = info.getIdNo();

        // Base keys present in every request, including a refused agreement. A JSONException here
        // is only printed, so the dialog still opens.
        try {
            params.put("schno", studentInfo.getSchNo());
            params.put("stdid", studentInfo.getStdId());
            params.put("idno", studentIdNo);
            params.put("step1", "33");
            params.put("pcddt", DateUtil.getDateTime(17));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 顯示對話框
        showAgreementDialog();
    }

    /**
     * The dialog is cancelable. Dismissing it by back or an outside tap sets none of step2, status
     * or agree1, and closes the page without sending anything.
     */
    private void showAgreementDialog() {
        // 加載布局
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_p_s_reg, null);

        // 創建 AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                PSRegActivity.this.closePage();
            }
        });
        builder.setView(view);
        // Final so that the click listener below can dismiss this same dialog.
        final AlertDialog dialog = builder.create();

        // 獲取組件
        CheckBox checkBox = view.findViewById(R.id.checkBox);
        AlleTextView tvCancel = view.findViewById(R.id.tv_cancel);
        AlleTextView tvConfirm = view.findViewById(R.id.tv_confirm);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Refusal path. The consent keys are set before submitForm(false), which skips
                    // validation and applicant fields and posts the body as it stands. The page
                    // then closes without waiting for the reply.
                    case R.id.tv_cancel:
                        dialog.dismiss();
                        try {
                            params.put("step2", "41");
                            params.put("status", "41");
                            params.put("agree1", "0");
                            params.put("pnidt", DateUtil.getDateTime(17));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // 執行 submitForm 函數
                        submitForm(false);
                        PSRegActivity.this.closePage();
                        break;

                    case R.id.tv_confirm:
                        // 檢查是否已勾選同意條款
                        if (checkBox.isChecked()) {
                            // 用戶已同意，執行後續操作
                            try {
                                params.put("step2", "44");
                                params.put("status", "44");
                                params.put("agree1", "1");
                                params.put("pccdt", DateUtil.getDateTime(17));
                                params.put("pcadt", DateUtil.getDateTime(17));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        } else {
                            // 用戶未同意，彈出警告對話框
                            showAlert(getString(R.string.notice), "請先勾選同意，方可繼續。");
                        }
                        break;
                }
            }
        };
        tvCancel.setOnClickListener(listener);
        tvConfirm.setOnClickListener(listener);

        dialog.show();
    }



    /**
     * Also styles the second-applicant fields while they are hidden, so they look the same when
     * option two shows them.
     */
    private void applyStyles() {
        ViewStyler.with(this)
                .setBackgroundColor("#ffffff")
                .setRadius(3.0F)
                .setStroke(1.0F, "#BDBDBD")
                .setPadding(8.0F, 8.0F, 8.0F, 8.0F)
                .applyToAll(new View[]{editNameOne, editRelationOne, editIdNoOne, editGsmOne, editMailOne,
                        editNameTwo, editRelationTwo, editIdNoTwo, editGsmTwo, editMailTwo});

        ViewStyler.with(this)
                .setGradient("#138fbc", "#8ac63f")
                .setRadius(4.0F)
                .applyTo(linearSend);
    }

    /**
     * Every id used here must exist in activity_p_s_reg, which onCreate sets before initData runs.
     */
    private void bindViews() {
        layoutRoot = findViewById(R.id.layout);
        radioGroup = findViewById(R.id.radioGroup);
        radioOne = findViewById(R.id.radio_one);
        radioTwo = findViewById(R.id.radio_two);
        radioOther = findViewById(R.id.radio_other);
        tvTitle = findViewById(R.id.tv_title);
        editNameOne = findViewById(R.id.edit_name1);
        editRelationOne = findViewById(R.id.edit_relation1);
        editIdNoOne = findViewById(R.id.edit_idno1);
        editGsmOne = findViewById(R.id.edit_gsm1);
        editMailOne = findViewById(R.id.edit_mail1);
        linearSecondView = findViewById(R.id.linear_secendview);
        editNameTwo = findViewById(R.id.edit_name2);
        editRelationTwo = findViewById(R.id.edit_relation2);
        editIdNoTwo = findViewById(R.id.edit_idno2);
        editGsmTwo = findViewById(R.id.edit_gsm2);
        editMailTwo = findViewById(R.id.edit_mail2);
        linearSend = findViewById(R.id.linear_send);
    }

    /**
     * The radio choice only changes the title and whether the second section is visible. Text
     * typed into hidden fields is kept, but submitForm reads the second section only when option
     * two is checked.
     */
    private void setupListeners() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_one:
                        tvTitle.setText("第一位");
                        linearSecondView.setVisibility(View.GONE);
                        break;
                    case R.id.radio_two:
                        tvTitle.setText("第一位");
                        linearSecondView.setVisibility(View.VISIBLE);
                        break;
                    case R.id.radio_other:
                        tvTitle.setText("其他關係者");
                        linearSecondView.setVisibility(View.GONE);
                        break;
                }
            }
        });

        // Every tap sends again, with validation; the body keeps all keys from earlier taps except
        // the applicant keys that submitForm clears.
        linearSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 處理發送事件
                submitForm(true);
            }
        });
    }


    /**
     * When a header is already in the container, as after the activity is recreated, it is
     * replaced rather than added, so two headers never stack.
     */
    private void loadModeltopFragment() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, Modeltop.newInstanceWithIcon("親子帳號綁定", 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, Modeltop.newInstanceWithIcon("親子帳號綁定", 4));
            ft.commit();
        }
    }
    /**
     * Not cancelable, so the user must tap confirm; the null listener just closes the alert.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Called from both dialogs and the success alert; it finishes the activity, which onApiSuccess
     * checks through isFinishing.
     */
    @Override
    public void closePage() {
        finish();
    }

    @Override
    public void initStyle() {

    }

    /**
     * Shows the text after the first colon: "E01:Bad data" shows "Bad data". With no colon,
     * indexOf gives -1, so the substring starts at 0 and the whole message shows. A missing
     * "message" falls back to the unknown-error string.
     */
    @Override
    public void onApiError(String ApiName, String returnCode, JSONObject jdata) {
        AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + jdata);
        try {
            progressDialog.dismiss();
            String message = jdata.has("message") ? jdata.getString("message") : getString(R.string.unkoown_error);
            String errMessage = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initIntent() {

    }

    /**
     * Only "setReg" is handled; replies for any other API name are logged and ignored.
     */
    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject extra, JSONArray jdata) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + jdata + " extra = " + extra);
        JSONObject npara;
        // A refusal closes the page before its answer comes; a finished page shows no dialog.
        if (isFinishing()) return;
        switch (apiName) {
            case "setReg":
                // An empty array or a non-object first element becomes an empty object, whose
                // "value" defaults to 0 and so leads to the failure alert.
                npara = jdata.optJSONObject(0) == null ? new JSONObject() : jdata.optJSONObject(0);
                int value = npara.optInt("value", 0);
                if (value > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("恭喜您！親子綁定資料已送出，待學校審核完成後即可至繳費系統登入\n(https://epay.tp.edu.tw/)")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PSRegActivity.this.closePage();
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage("送出失敗，請稍後再試")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                break;
        }
    }



    /**
     * The layout must be set before initData, because bindViews looks up its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p_s_reg);
        initData();
    }

    /**
     * isAgree is true only for the send button. It is false only for a refused agreement, which
     * posts the body without validation or applicant fields.
     */
    protected void submitForm(boolean isAgree) {
        try {
            if (isAgree) {
                // Clears applicant keys from any earlier send, so that, for example, choosing
                // option one after a failed option-two send does not still post the m fields.
                params.remove("fname");
                params.remove("frelation");
                params.remove("fidno");
                params.remove("fgsm");
                params.remove("fmail");
                params.remove("fchk");
                params.remove("mname");
                params.remove("mrelation");
                params.remove("midno");
                params.remove("mgsm");
                params.remove("mmail");
                params.remove("mchk");
                params.remove("sname");
                params.remove("srelation");
                params.remove("sidno");
                params.remove("sgsm");
                params.remove("smail");
                params.remove("schk");

                // The same first-section fields go under the f keys for options one and two and
                // under the s keys for the other option; the second section maps to m.
                if (radioOne.isChecked()) {
                    if (!validateInputs("1")) return;
                    params.put("famod", "1");
                    params.put("fname", editNameOne.getText().toString());
                    params.put("frelation", editRelationOne.getText().toString());
                    params.put("fidno", editIdNoOne.getText().toString());
                    params.put("fgsm", editGsmOne.getText().toString());
                    params.put("fmail", editMailOne.getText().toString());
                    params.put("fchk", "2");
                } else if (radioTwo.isChecked()) {
                    if (!validateInputs("2")) return;
                    params.put("famod", "2");
                    params.put("fname", editNameOne.getText().toString());
                    params.put("frelation", editRelationOne.getText().toString());
                    params.put("fidno", editIdNoOne.getText().toString());
                    params.put("fgsm", editGsmOne.getText().toString());
                    params.put("fmail", editMailOne.getText().toString());
                    params.put("fchk", "2");
                    params.put("mname", editNameTwo.getText().toString());
                    params.put("mrelation", editRelationTwo.getText().toString());
                    params.put("midno", editIdNoTwo.getText().toString());
                    params.put("mgsm", editGsmTwo.getText().toString());
                    params.put("mmail", editMailTwo.getText().toString());
                    params.put("mchk", "2");
                } else if (radioOther.isChecked()) {
                    if (!validateInputs("3")) return;
                    params.put("famod", "3");
                    params.put("sname", editNameOne.getText().toString());
                    params.put("srelation", editRelationOne.getText().toString());
                    params.put("sidno", editIdNoOne.getText().toString());
                    params.put("sgsm", editGsmOne.getText().toString());
                    params.put("smail", editMailOne.getText().toString());
                    params.put("schk", "2");
                }
                // Sent only on form submissions, never on a refusal.
                params.put("psidt", DateUtil.getDateTime(17));
            }
            AppLog.debug(tag, "param = " + params);
            // The target host and token come from AppSettings when the request is built, and the
            // reply is routed back to this activity's callbacks under the name "setReg".
            ApiRequest2 api = new ApiRequest2(this);
            api.sendRequest("setReg",
                    session.getTargetUrlBase(),
                    "web-stdbasicmgt/service/oauth_data/app_psreg/update", params,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
