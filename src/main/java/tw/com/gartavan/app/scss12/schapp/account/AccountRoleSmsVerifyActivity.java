/*
 * Lets the user request an SMS verification code for a mobile number, then submit that code and
 * hand the outcome back to the activity that started this one. onCreate finds the views,
 * highlights the current step, attaches listeners and prefills the number from the intent. The
 * send and next buttons each check the input, show a loading dialog and post a request through
 * ApiRequest2 with this activity as the callback. The response comes back to onApiResult, keyed by
 * the request's api name, or to onApiError. A send response starts a 60-second resend countdown
 * and reveals the code row. A verify response with value 1 finishes with success. The
 * progressDialog field is replaced on each request, and both callbacks dismiss whichever dialog
 * was created last.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.LoadingDialog;
import app.util.InputValidator;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import base.BaseActivity;

/**
 * 角色簡訊驗證頁面
 */
public class AccountRoleSmsVerifyActivity extends BaseActivity implements ApiCallback2 {

    /**
     * Set in onCreate; supplies the device id, base URL and access token used by both requests.
     */
    private GlobalConfig session;
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Log tag made from the class name after its last dot, e.g.
     * "tw.com...account.AccountRoleSmsVerifyActivity" becomes "AccountRoleSmsVerifyActivity".
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    /**
     * Created anew for each request; the API callbacks dismiss it, so they depend on a request
     * having set it first.
     */
    private LoadingDialog progressDialog;

    private AlleTextView step1Text;
    private AlleTextView step3Text;
    private AlleTextView returnButton;
    private AlleTextView nextButton;
    private AlleTextView sendButton;
    private AlleTextView tipText;

    private TableLayout step1Layout;
    private LinearLayout step3Layout;
    private TableRow codeLayout;

    private EditText phoneEdit;
    private EditText codeEdit;

    /**
     * Passed to highlightStep by refreshStep; only the values 1 and 3 produce a highlight.
     */
    private int step = 1;
    private final String emptyString = "";
    /**
     * Counts successful send responses for this activity instance; from 3 upward the send button
     * asks for confirmation before sending.
     */
    private int sendCount = 0;

    private LinearLayout titleLayout;
    private RelativeLayout backgroundLayout;
    private ImageView logoView;
    private ImageView bgImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_role_sms_verify);

        session = GlobalConfig.getInstance();

        // initViews must run first, because refreshStep, bindListeners and fillPhoneFromIntent all
        // read the view fields it assigns and would otherwise hit null.
        initViews();
        refreshStep();
        bindListeners();
        fillPhoneFromIntent();
    }


    /// 初始化Views
    private void initViews() {
        step1Text = findViewById(R.id.step1Text);
        step3Text = findViewById(R.id.step3Text);
        nextButton = findViewById(R.id.nextBtn);
        returnButton = findViewById(R.id.returnBtn);
        step1Layout = findViewById(R.id.step1Layout);
        sendButton = findViewById(R.id.sendBtn);
        codeEdit = findViewById(R.id.codeText);
        phoneEdit = findViewById(R.id.phoneText);
        tipText = findViewById(R.id.tipText);
        codeLayout = findViewById(R.id.codeLayout);
        step3Layout = findViewById(R.id.step3Layout);

        titleLayout = findViewById(R.id.layout_title);
        backgroundLayout = findViewById(R.id.layout_background);
        logoView = findViewById(R.id.logo);
        bgImage  = findViewById(R.id.imageView25);

        // When the app runs under this package name, the title and background turn transparent and
        // the logo, background image and send-button drawable are swapped; under any other package
        // the layout defaults stay.
        if ("tw.com.gartavan.app.scss12.kinmenschapp".equals(this.getPackageName())) {
            titleLayout.setBackgroundColor(getColor(R.color.transparent));
            backgroundLayout.setBackgroundColor(getColor(R.color.transparent));
            logoView.setImageResource(R.drawable.icon_kinmen_logo);
            bgImage.setImageResource(R.drawable.bg_kinmen_gold);
            sendButton.setBackgroundResource(R.drawable.pub_btn_orange_press13);

        }
    }

    /**
     * 若是從父頁面傳入 "phone" 則填入號碼到「手機號碼」輸入框
     * 沒有傳入時用戶自行輸入
     */
    private void fillPhoneFromIntent() {
        String phone = getIntent().getStringExtra("phone"); // 沒傳則為 null
        // A missing extra gives null, which TextView.setText shows as an empty field.
        phoneEdit.setText(phone);
    }

    private void refreshStep() {
        highlightStep(step);
    }

    /**
     * 綁定 Listeners
     */
    private void bindListeners() {
        // 發送簡訊按鈕，已發送3次以上時先顯示提醒
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early when isRapidClick reports true, so that tap sends nothing.
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }

                // With 3 or more sends, the SMS is sent only if the user confirms the dialog;
                // cancel just closes it.
                if(sendCount >= 3){
                    new AlertDialog.Builder(AccountRoleSmsVerifyActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    triggerSendSms();
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                }
                else{
                    triggerSendSms();
                }
            }
        });

        // 下一步按鈕
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifySmsCode();
            }
        });

        //返回按鈕取消簡訊驗證
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes with success false and a cancel message for the caller to read.
                setResultAndFinish(false, "取消簡訊驗證");
            }
        });

        //發送簡訊輸入手機號碼done觸發
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done on the phone keyboard runs the send button's full click path, including the
                // rapid-click and count checks, then hides the keyboard; returning false leaves
                // the editor's default handling in place.
                if(i == EditorInfo.IME_ACTION_DONE){
                    getSendButton().performClick();
                    hideKeyboard(getPhoneEdit());
                }
                return false;
            }
        });

        //輸入簡訊的done觸發
        codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(i == EditorInfo.IME_ACTION_DONE){
                    // Done on the code keyboard runs the same path as tapping the next button.
                    getNextButton().performClick();
                    hideKeyboard(getCodeEdit());
                }
                return false;
            }
        });
    }

    /**
     * 回傳驗證結果並關閉頁面
     */
    private void setResultAndFinish(boolean isSuccess, String error_msg) {
        // The result code is always RESULT_OK; the caller must read the "success" extra to tell
        // verification from cancellation.
        Intent intent = new Intent();
        intent.putExtra("success", isSuccess);
        intent.putExtra("error_msg", error_msg);

        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * 變更頁次狀態圖示
     */
    private void highlightStep(int step) {
        // Both labels are reset to black first so only the chosen step ends orange; any other step
        // value leaves both black.
        step1Text.setTextColor(Color.BLACK);
        step3Text.setTextColor(Color.BLACK);
        switch (step) {
            case 1:
                step1Text.setTextColor(Color.parseColor("#FF865C"));
                break;
            case 3:
                step3Text.setTextColor(Color.parseColor("#FF865C"));
                break;
        }
    }

    /**
     * 檢查手機號碼 phone是否有效，並發送驗證碼
     */
    private void triggerSendSms() {
        // The empty check comes before the pattern check, so an empty field gets the "enter a
        // number" prompt rather than the format error.
        if(phoneEdit.getText().length() < 1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
        else if(InputValidator.isInvalid("^09[0-9]{8}$",phoneEdit)){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
        else {
            progressDialog = new LoadingDialog(this);
            progressDialog.setMessage("資料驗證中");
            // Not cancelable, so the user cannot start another action until a callback dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();

            JSONObject body = new JSONObject();
            try {
                body.put("method", "sendVerifySms");
                body.put("phone", phoneEdit.getText().toString());
                body.put("deviceid", session.getDeviceId());
                body.put("isTest", "0");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            ApiRequest2 apiRequest = new ApiRequest2(this);
            String apiName = "sendVerifySms";
            String targetBase = session.getTargetUrlBase();
            String urlPath = "oauth_data/service/scss-app/role_sms_verify/insert";
            JSONObject params = body;
            // The reply arrives later in onApiResult or onApiError under the name "sendVerifySms".
            apiRequest.request(apiName, targetBase, urlPath, params, session.getAccessToken(), 1);
        }
    }

    /**
     * 檢查手機號碼 phone是否有效，並確認驗證碼
     */
    private void verifySmsCode() {
        if(phoneEdit.getText().length() < 1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
        else if(InputValidator.isInvalid("^09[0-9]{8}$",phoneEdit)){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
        else if(codeEdit.getText().length() < 1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_verify_code)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
        else {
            progressDialog = new LoadingDialog(this);
            progressDialog.setMessage("簡訊驗證中");
            progressDialog.setCancelable(false);
            progressDialog.show();

            JSONObject body = new JSONObject();
            try {
                body.put("method", "verifySmsAuthcode");
                body.put("phone", phoneEdit.getText().toString());
                body.put("deviceid", session.getDeviceId());
                body.put("authcode", codeEdit.getText().toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            ApiRequest2 apiRequest = new ApiRequest2(this);
            String apiName = "verifySmsAuthcode";
            String targetBase = session.getTargetUrlBase();
            String urlPath = "oauth_data/service/scss-app/role_sms_verify/update";
            JSONObject params = body;
            // The reply arrives in onApiResult under "verifySmsAuthcode", where value 1 means
            // success.
            apiRequest.request(apiName, targetBase, urlPath, params, session.getAccessToken(), 1);
        }
    }

    /**
    * 確認並提示離開
    * */
    public void showLeaveConfirm(){
        // Leaving here calls finish without setResult, so the caller receives the activity
        // default, RESULT_CANCELED with no data, not the extras from setResultAndFinish.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(R.string.account_newrel_not_finished_want_leave)
                .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    @Override
    public void onApiError(String apiName, String returnCode, JSONObject para) {
        AppLog.log(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        // Assumes a request earlier created progressDialog.
        progressDialog.dismiss();

        // If para has no "message" key, getString throws; the exception is printed and no dialog
        // appears.
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(para.getString("message"))
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 隱藏鍵盤
    public void hideKeyboard(View v) {
        // A null view is ignored, so no keyboard call is made.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * API 回應處理；驗證結果 value 為 1 表示成功
     * */
    @Override
    public void onApiResult(String apiName, String returnCode, JSONObject extraHeader, JSONArray para) throws JSONException {
        AppLog.log(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extraHeader);

        // Branches on the api name given when each request was made; any other name is ignored.
        switch (apiName) {
            case "sendVerifySms": // 發送簡訊驗證碼
                // Only successful send responses count toward the confirmation threshold.
                sendCount += 1;
                progressDialog.dismiss();

                // 產生60秒倒數計時
                new CountDownTimer(1000 * 60, 1000) {

                    public void onTick(long millisUntilFinished) {
                        String title = getString(R.string.account_register_send_again) + millisUntilFinished / 1000 + "秒)";
                        getSendButton().setText(title);
                    }

                    // When the countdown ends, the send button is enabled again so another code
                    // can be requested.
                    public void onFinish() {
                        getSendButton().setText(R.string.account_register_send_sms_verify_code);
                        getSendButton().setEnabled(true);
                        getSendButton().setBackgroundResource(R.drawable.pub_btn_gradient_orange_press2);
                    }
                }.start();

                // The send button stays disabled until the countdown's onFinish, which blocks a
                // resend for 60 seconds.
                sendButton.setEnabled(false);
                sendButton.setBackgroundResource(R.drawable.pub_btn_green2);

                // 顯示驗證碼提示
                nextButton.setEnabled(true);
                nextButton.setBackgroundResource(R.drawable.pub_btn_green_press5);
                tipText.setText("*若未收到簡訊，可於60秒後重新發送");
                tipText.setTextColor(Color.RED);
                codeLayout.setVisibility(View.VISIBLE);
                codeEdit.requestFocus();

                break;
            case "verifySmsAuthcode": // 確認簡訊驗證碼
                progressDialog.dismiss();

                // An empty result array only dismisses the dialog; the user stays on the page with
                // no message.
                if (para.length() == 0) {
                    // 無回應
                    break;
                }

                // Any value other than 1 shows an error and keeps the page open so the user can
                // retry.
                if (para.getJSONObject(0).getInt("value") == 1) { // 驗證成功
                    setResultAndFinish(true, null);
                } else { // 驗證失敗
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("驗證碼錯誤")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }

                break;
        }
    }

    /**
     * 返回時先顯示離開確認
     */
    @Override
    public void onBackPressed() {
       // The back key asks for confirmation instead of closing at once.
       showLeaveConfirm();
    }

    /**
     * The getters below give the anonymous listeners access to the view fields.
     */
    private EditText getCodeEdit() {
        return codeEdit;
    }

    private AlleTextView getNextButton() {
        return nextButton;
    }

    private EditText getPhoneEdit() {
        return phoneEdit;
    }

    private AlleTextView getSendButton() {
        return sendButton;
    }
}
