/*
 * Runs a two-step screen that registers this device to a mobile number. In step 1 the user
 * requests an SMS code and then submits it; step 2 shows a login button that returns the number to
 * the caller. Both requests go through ApiClient2 with this activity as the ApiCallback.
 * onApiSuccess and onApiError then switch on the API name to update the screen and dismiss the
 * shared loadingDialog, which each request replaces with a new one.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient2;

import app.core.AppLog;
import core.AppSettings;
import app.core.LoadingDialog;

import callback.ApiCallback;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import base.BaseActivity;

import app.util.ViewUtils;
import app.util.InputValidator;

public class AccountAddDeviceActivity extends BaseActivity implements ApiCallback {

    private ConstraintLayout step1Layout;//layout
    private ConstraintLayout step2Layout;//layout
    private ImageView statusImage;//圖片
    private EditText phoneInput;//手機編輯框
    private EditText authcodeInput;//驗證碼編輯框
    private AlleTextView sendButton;//寄送事件
    private LinearLayout rightButton;
    private AlleTextView authcodeLabel;//驗證碼
    private LinearLayout leftButton;
    private LinearLayout loginButton;
    private LoadingDialog loadingDialog;//轉圈圈
    /**
     * Counts successful send responses. From the third one on, every further send first shows a
     * warning dialog.
     */
    private int sendCount = 0;//寄送次數
    private String stdName;

    private final String logTag = "AccountParAddDeviceNewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_add_device);
        AppSettings.getInstance().addActivity(this);
        // bindViews must run first, because every later call uses the view fields it fills.
        bindViews();
        fillPhoneFromIntent();
        bindListeners();
        initStep1();

    }
    //寄送成功調整
    @Override
    public void onApiSuccess(JSONArray para, String apiName, JSONObject request) throws JSONException {
        AppLog.d(logTag, "ApiName = " + apiName + " para = " + para);
        switch (apiName){
            case "insertAppRegister":
                // The count rises before the login check, so an "already registered" reply also
                // counts as a send.
                sendCount += 1;
                loadingDialog.dismiss();
                // A true login flag means this number and device are already registered. Returning
                // before the timer starts leaves the send button enabled.
                if (request.has("login") && request.getBoolean("login")) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("此號碼、裝置已註冊，請直接登入")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }
                stdName = request.has("stdname") ? request.getString("stdname") : "";
                // Sixty-second cooldown that ticks each second. At 45000 ms left the label ends in
                // "45秒)". onFinish restores the label and re-enables the button that is disabled
                // just below.
                new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        extracted(millisUntilFinished);
                    }

                    private void extracted(long millisUntilFinished) {
                        String strBtn = getString(R.string.account_register_send_again) + millisUntilFinished/1000+"秒)";
                        sendButton.setText(strBtn);
                    }

                    public void onFinish() {
                        sendButton.setText(R.string.account_register_send_sms_verify_code);
                        sendButton.setEnabled(true);
                    }
                }.start();
                sendButton.setEnabled(false);
                authcodeLabel.setVisibility(View.VISIBLE);
                authcodeInput.setVisibility(View.VISIBLE);
                break;
            case "updateAppRegister":
                // A value below 1 in the first element means the code was rejected. An empty array
                // makes getJSONObject throw JSONException out of this method.
                int result = para.getJSONObject(0).getInt("value");
                if (result < 1) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("驗證碼錯誤")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    loadingDialog.dismiss();
                    return;
                }
                loadingDialog.dismiss();
                // Switches to step 2 and hides both navigation buttons, so only the login button
                // remains to leave the flow.
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.icon_step2);
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
                break;
        }
    }
    //寄送失敗提示
    @Override
    public void onApiError(JSONObject response, String apiName) {
        AppLog.d(logTag, "ApiName = " + apiName + " para = " + response);
        try {
            loadingDialog.dismiss();
            String errorMsg = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "Error: bad code" becomes " bad code" with
            // its leading space. With no colon, indexOf gives -1 and the whole message stays.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":")+1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //獲取帳號
    private void fillPhoneFromIntent() {
        // getStringExtra returns null when there is no phone extra. initStep1 then replaces that
        // with an empty string.
        String phone = getIntent().getStringExtra("phone");
        phoneInput.setText(phone);
    }

    //註冊map物件名稱
    private void bindViews(){
        statusImage = findViewById(R.id.statusPic);
        step1Layout = findViewById(R.id.step1Layout);
        sendButton = findViewById(R.id.sendBtn);
        authcodeLabel = findViewById(R.id.authcodeText);
        phoneInput = findViewById(R.id.phoneEdit);
        authcodeInput = findViewById(R.id.authcodeEdit);
        leftButton = findViewById(R.id.leftBtn);
        rightButton = findViewById(R.id.rightBtn);
        step2Layout = findViewById(R.id.step2Layout);
        loginButton = findViewById(R.id.loginBtn);
    }

    //事件監聽
    private void bindListeners(){
        sendButton.setOnClickListener(view -> {
            if (AppSettings.getInstance().isRepeatClick()) return;
            ViewUtils.hideKeyboard(this, phoneInput);
            // Once three sends have succeeded, the user must confirm before another send. The
            // positive button sends anyway and the neutral one cancels.
            if (sendCount >= 3) {
                new AlertDialog.Builder(AccountAddDeviceActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。"
                                + "\n\n"
                                + "您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendSmsCode();
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
            } else {
                sendSmsCode();
            }
        });
        rightButton.setOnClickListener(view -> {
            if (AppSettings.getInstance().isRepeatClick()) return;
            ViewUtils.hideKeyboard(this, authcodeInput);
            registerDevice();
        });
        // Returns the typed number as "account" with RESULT_OK so the caller can log in.
        loginButton.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("account", phoneInput.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        });
        // Leaves without setting a result.
        leftButton.setOnClickListener(view -> {
            finish();
        });
        phoneInput.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's Go action triggers the same click as the send button. Returning false
            // lets the default editor handling continue.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                sendButton.performClick();
            }
            return false;
        });
        authcodeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                rightButton.performClick();
            }
            return false;
        });
    }

    //初始化設置
    private void initStep1() {
        // The code field and its label stay hidden until the first successful send response shows
        // them.
        authcodeLabel.setVisibility(View.INVISIBLE);
        authcodeInput.setVisibility(View.INVISIBLE);
        String phone = getIntent().hasExtra("phone") ? getIntent().getStringExtra("phone") : "";
        phoneInput.setText(phone);

    }

    //寄送簡訊驗證碼
    private void sendSmsCode() {
        if (phoneInput.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        // Accepts exactly ten digits starting with 09, so "0912345678" passes and "912345678" or
        // "09123" fail.
        String pattern = "^09[0-9]{8}$";
        if (InputValidator.isInvalid(pattern, phoneInput)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        // The dialog cannot be cancelled, so the screen stays blocked until onApiSuccess or
        // onApiError dismisses it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.account_register_sms_sending));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        JSONObject request = new JSONObject();
        // A JSONException from put is only printed, and the request is still sent with whatever
        // fields were added.
        try {
            request.put("method", "addDeviceSms");
            request.put("phone", phoneInput.getText().toString());
            request.put("deviceid", AppSettings.getInstance().getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient2 api = new ApiClient2(this);
        api.sendSmsRequest(AppSettings.getInstance().getApiUrl(), request);
    }

    //註冊設備
    private void registerDevice() {
        // Repeats the phone checks from sendSmsCode, since the number can change after the code
        // was sent.
        if (phoneInput.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        String pattern = "^09[0-9]{8}$";
        if (InputValidator.isInvalid(pattern, phoneInput)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        // Only presence is checked here. Whether the code is correct comes back as the value in
        // the updateAppRegister response.
        if (authcodeInput.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_verify_code)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        JSONObject request = new JSONObject();
        try {
            // Sends the code together with the same phone and device id that the SMS request used.
            request.put("method", "addDevice");
            request.put("phone", phoneInput.getText().toString());
            request.put("deviceid", AppSettings.getInstance().getDeviceId());
            request.put("authcode", authcodeInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient2 api = new ApiClient2(this);
        api.sendRegisterRequest(AppSettings.getInstance().getApiUrl(), request);
    }

    //返回帳號
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK for request code 100 returns the typed number as "account", as the login
        // button does.
        if (resultCode == RESULT_OK && requestCode == 100) {
            Intent intent = new Intent();
            intent.putExtra("account", phoneInput.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
