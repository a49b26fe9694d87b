/*
 * Registers a teacher account for the school passed in as JSON in the "schObj" extra, in two steps
 * on one screen. In step 1 the user enters a phone number; send_code returns a log uuid and
 * enables Next. Next then checks the SMS code with verify_code. In step 2 the user gives an ID
 * number, email, birthday and optional account and password, which complete posts along with the
 * log uuid. On success a separate success screen opens, and the account and password it returns
 * are passed back to this activity's caller.
 */
package tw.com.gartavan.app.scss12.schapp.account.tea_regist;

import model.ChatManager;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import bl.SimpleBaseActivity;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import network.ApiRequest;

import app.AppContext;

import app.core.AppLog;
import core.AppSession;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AccountTeacherRegisterActivity extends SimpleBaseActivity {

    private final String tag = AccountTeacherRegisterActivity.class.getSimpleName();
    /**
     * Used both as the request code for the success screen and as the result code checked and
     * returned in onActivityResult.
     */
    private final Integer requestCode = 105;

    private AppSession session;
    private ProgressDialog progressDialog;
    private ChatManager chatManager;
    /**
     * Starts empty, so if the extra is missing or bad, every optString lookup gives an empty
     * string instead of failing.
     */
    private JSONObject schoolInfo = new JSONObject();
    /**
     * Holds 1 or 2. It decides whether Next verifies the code or registers, and whether Back
     * returns to step 1 or closes the screen.
     */
    private int step = 1;
    /**
     * Filled from the "logUuid" of the send_code reply and sent with both verify_code and
     * complete, which ties the steps to one SMS request.
     */
    private String verifyLogUuid = "";
    private String accountName = "";
    private String passwordValue = "";
    /**
     * Controls both whether the account and password inputs show in step 2 and whether register
     * requires them. When they are hidden, the empty defaults are sent.
     */
    private boolean accountFieldsVisible = true;
    private CountDownTimer countDownTimer;

    private AlleTextView tvSchoolName;
    private EditText etPhone;
    private AlleTextView btnSendSms;
    private AlleTextView tvAuthCodeLabel;
    private AlleTextView tvAccountLabel;
    private AlleTextView tvPasswordLabel;
    private EditText etAuthCode;
    private ConstraintLayout clStep1;
    private ConstraintLayout clStep2;
    private ImageView ivStepStatus;
    private EditText etIdNumber;
    private EditText etEmail;
    private AlleTextView tvBirthday;
    private EditText etAccount;
    private EditText etPassword;
    private LinearLayout llBack;
    private LinearLayout llNext;
    private AlleTextView tvNext;

    /**
     * A parse error is only printed, which leaves schoolInfo as the empty object.
     */
    private void loadSchoolInfo() {
        String schObjStr = getIntent().getStringExtra("schObj");
        if (schObjStr != null) {
            try {
                schoolInfo = new JSONObject(schObjStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppLog.debug(tag, "schObj = " + schoolInfo);
    }

    private void bindViews() {
        tvSchoolName = findViewById(R.id.tv_school_name);
        etPhone = findViewById(R.id.et_phone);
        btnSendSms = findViewById(R.id.btn_send_sms);
        tvAuthCodeLabel = findViewById(R.id.tv_auth_code_label);
        tvAccountLabel = findViewById(R.id.tv_account_label);
        tvPasswordLabel = findViewById(R.id.tv_password_label);
        etAuthCode = findViewById(R.id.et_auth_code);
        clStep1 = findViewById(R.id.cl_step1);
        clStep2 = findViewById(R.id.cl_step2);
        ivStepStatus = findViewById(R.id.iv_step_status);
        etIdNumber = findViewById(R.id.et_id_number);
        etEmail = findViewById(R.id.et_email);
        tvBirthday = findViewById(R.id.tv_birthday);
        etAccount = findViewById(R.id.et_account);
        etPassword = findViewById(R.id.et_password);
        llBack = findViewById(R.id.ll_back);
        llNext = findViewById(R.id.ll_next);
        tvNext = findViewById(R.id.tv_next);

        if (schoolInfo != null) {
            tvSchoolName.setText(schoolInfo.optString("name"));
        }
    }

    /**
     * The session and progress dialog are created before loadSchoolInfo and bindViews, and
     * bindViews needs the parsed school to set the name.
     */
    private void init() {
        session = AppSession.getInstance();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        chatManager = AppContext.getInstance().getChatManager();

        loadSchoolInfo();
        bindViews();
        styleButtons();
        setListeners();
    }

    private void onSendSmsClick(View view) {
        sendSmsCode();
    }

    private void onBirthdayClick(View view) {
        showDatePicker();
    }

    /**
     * In step 2, Back goes to step 1 and keeps what was typed. In step 1 it closes the activity.
     */
    private void onBackClick(View view) {
        if (step == 2) {
            showStep1();
        } else {
            finish();
        }
    }

    /**
     * Only step 1 checks input here. isBlank treats whitespace-only input as empty. The progress
     * dialog opened before verifyCode is closed by that request's callbacks.
     */
    private void onNextClick(View view) {
        if (step == 1) {
            String code = etAuthCode.getText().toString().trim();
            if (StringUtil.isBlank(code)) {
                showError("請輸入驗證碼");
                return;
            }
            progressDialog.show();
            verifyCode();
        } else {
            register();
        }
    }

    private void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The picker's month is zero-based, so +1 is added. %02d pads the numbers, so month index
        // 0 and day 5 become "01" and "05".
        String date = String.format(Locale.getDefault(), "%d-%02d-%02d", year, month + 1, dayOfMonth);
        tvBirthday.setText(date);
    }

    private void styleButtons() {
        ShapeBuilder.with(this)
                .setCornerRadius(10)
                .setPressedColors("#f08519", "#d87716")
                .applyTo(btnSendSms);

        // Next starts grey and disabled. It is enabled only when send_code returns at least one
        // row, so verify_code cannot run without a log uuid.
        llNext.setBackground(getResources().getDrawable(R.drawable.pub_btn_grey_press10));
        llNext.setEnabled(false);
    }

    private void setListeners() {
        btnSendSms.setOnClickListener(view -> onSendSmsClick(view));
        tvBirthday.setOnClickListener(view -> onBirthdayClick(view));
        llBack.setOnClickListener(view -> onBackClick(view));
        llNext.setOnClickListener(view -> onNextClick(view));
    }

    private void showDatePicker() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (view, year1, monthOfYear, dayOfMonth) -> onDateSet(view, year1, monthOfYear, dayOfMonth),
                year, month, day);
        datePickerDialog.show();
    }

    private void showError(String message) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        DialogBuilder.with(this)
                .setTitle(getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(getString(R.string.confirm), null)
                .show();
    }

    /**
     * Any running timer is cancelled first, so resending never runs two countdowns that both write
     * to the button.
     */
    private void startCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        btnSendSms.setEnabled(false);
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops the remainder, so 45999 ms left shows 45.
                btnSendSms.setText(String.format(Locale.getDefault(), "重新發送 (%d)", (millisUntilFinished / 1000)));
            }

            public void onFinish() {
                btnSendSms.setEnabled(true);
                btnSendSms.setText("發送簡訊驗證碼");
            }
        }.start();
    }

    private void showStep1() {
        step = 1;
        clStep1.setVisibility(View.VISIBLE);
        clStep2.setVisibility(View.GONE);
        ivStepStatus.setImageResource(R.drawable.icon_step1);
        tvNext.setText("下一步");
    }

    /**
     * The account rows are shown or hidden here, each time step 2 is entered, from the current
     * accountFieldsVisible.
     */
    private void showStep2() {
        step = 2;
        clStep1.setVisibility(View.GONE);
        clStep2.setVisibility(View.VISIBLE);
        ivStepStatus.setImageResource(R.drawable.icon_step2);
        tvNext.setText("註冊");

        int visibility = accountFieldsVisible ? View.VISIBLE : View.GONE;
        tvAccountLabel.setVisibility(visibility);
        tvPasswordLabel.setVisibility(visibility);
        etAccount.setVisibility(visibility);
        etPassword.setVisibility(visibility);
    }

    private void register() {
        String idNumber = etIdNumber.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String birthday = tvBirthday.getText().toString().trim();

        // A birthday still equal to the placeholder text means no date was chosen.
        if (StringUtil.isBlank(idNumber) || birthday.equals("請選擇生日") || StringUtil.isBlank(email)) {
            showError("請完整填寫註冊資料");
            return;
        }

        // Account and password are read and checked only when their fields are shown. Otherwise
        // the earlier values, empty by default, are sent.
        if (accountFieldsVisible) {
            accountName = etAccount.getText().toString().trim();
            passwordValue = etPassword.getText().toString().trim();

            if (StringUtil.isBlank(accountName) || StringUtil.isBlank(passwordValue)) {
                showError("請完整填寫註冊資料");
                return;
            }
        }

        progressDialog.show();

        JSONObject params = new JSONObject();
        try {
            params.put("schno", schoolInfo.optString("schno"));
            params.put("idno", idNumber);
            // The dashes are removed, so the picker's yyyy-MM-dd text is sent as eight digits.
            params.put("birthday", birthday.replace("-", ""));
            params.put("email", email);
            params.put("username", accountName);
            params.put("password", passwordValue);
            params.put("verifyLogUuid", verifyLogUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This call sets no access token, while send_code and verify_code do.
        ApiRequest apiRequest = new ApiRequest(session.getApiUrl(), "b/authentication/p/1/teaRegister/u/complete");
        apiRequest
                .setParams(params)
                .send("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray result, JSONObject extra) {
                        AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "complete", extra, result));
                        progressDialog.dismiss();
                        // Success is judged by the "success" flag of the first row. A false flag
                        // shows the server's message, and an empty reply shows a generic failure.
                        if (result.length() > 0) {
                            JSONObject mo = result.optJSONObject(0);
                            if (mo.optBoolean("success")) {
                                // The entered account and password go to the success screen, whose
                                // result comes back through onActivityResult.
                                Intent intent = new Intent(AccountTeacherRegisterActivity.this, AccountTeacherRegisterSuccessActivity.class);
                                intent.putExtra("account", accountName);
                                intent.putExtra("password", passwordValue);
                                startActivityForResult(intent, requestCode);
                            } else {
                                showError(mo.optString("message"));
                            }
                        } else {
                            showError("註冊失敗");
                        }
                    }

                    @Override
                    public void onFailure(String result) {
                        AppLog.debug(tag, String.format("%s: result = %s", "complete", result));
                        showError(result);
                    }
                });
    }

    private void sendSmsCode() {
        String phone = etPhone.getText().toString().trim();
        // Only emptiness is checked here. The phone's format is left to the server.
        if (phone.isEmpty()) {
            showError("請輸入行動電話");
            return;
        }

        progressDialog.show();

        JSONObject params = new JSONObject();
        try {
            // The device is identified by Settings.Secure.ANDROID_ID. Fixed values fill the type
            // and OS fields.
            params.put("deviceid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("ostype", "0");
            params.put("typeno", "web");
            params.put("osver", "web");
            params.put("phone", phone);
            params.put("role", "sch");
            params.put("countyname", schoolInfo.optString("country"));
            params.put("schno", schoolInfo.optString("schno"));
            params.put("schname", schoolInfo.optString("name"));
            params.put("verifyType", "regist");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest apiRequest = new ApiRequest(session.getApiUrl(), "b/authentication/p/1/teaRegister/c/send_code");
        apiRequest
                .setParams(params)
                .setToken(session.getAccessToken())
                .send("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray result, JSONObject extra) {
                        AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "sendMms", extra, result));
                        progressDialog.dismiss();
                        // The log uuid is stored and Next enabled only when a row comes back. The
                        // countdown and code input below appear on any success reply, even an
                        // empty one.
                        if (result.length() > 0) {
                            JSONObject mo = result.optJSONObject(0);
                            verifyLogUuid = mo.optString("logUuid");
                            llNext.setBackground(getResources().getDrawable(R.drawable.pub_btn_blue_press25));
                            llNext.setEnabled(true);
                        }
                        startCountdown();
                        tvAuthCodeLabel.setVisibility(View.VISIBLE);
                        etAuthCode.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure(String result) {
                        AppLog.debug(tag, String.format("%s: result = %s", "sendMms", result));
                        showError(result);
                    }
                });
    }

    /**
     * Sends the trimmed phone and code with the stored log uuid. A success reply moves to step 2
     * unless its first row carries a false "success" flag.
     */
    private void verifyCode() {
        JSONObject params = new JSONObject();
        try {
            params.put("schno", schoolInfo.optString("schno"));
            params.put("mobile", etPhone.getText().toString().trim());
            params.put("code", etAuthCode.getText().toString().trim());
            params.put("verifyLogUuid", verifyLogUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest apiRequest = new ApiRequest(session.getApiUrl(), "b/authentication/p/1/teaRegister/u/verify_code");
        apiRequest
                .setParams(params)
                .setToken(session.getAccessToken())
                .send("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray result, JSONObject extra) {
                        AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "verifyMms", extra, result));
                        progressDialog.dismiss();
                        JSONObject mo = result.length() > 0 ? result.optJSONObject(0) : null;
                        if (mo != null && !mo.optBoolean("success", true)) {
                            showError(mo.optString("message"));
                            return;
                        }
                        accountFieldsVisible = true;
                        showStep2();
                    }

                    @Override
                    public void onFailure(String result) {
                        AppLog.debug(tag, String.format("%s: result = %s", "verifyMms", result));
                        // showError also closes the progress dialog shown by onNextClick.
                        showError(result);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_teacher_register);
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The received result code is compared with requestCode. When they match and data exists,
        // the account and password are passed to this activity's caller under the same code, and
        // this screen closes.
        if (resultCode == this.requestCode && data != null) {

            AppLog.debug(tag, "data = " + data);

            String resultAccount = data.getStringExtra("account");
            String resultPassword = data.getStringExtra("password");

            Intent intent = new Intent();
            intent.putExtra("account", resultAccount);
            intent.putExtra("password", resultPassword);

            setResult(this.requestCode, intent);
            finish();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so its ticks do not update the send button after the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
