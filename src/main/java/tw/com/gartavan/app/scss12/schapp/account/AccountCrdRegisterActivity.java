/*
 * Runs a two-step registration screen for the "crd" role: step 1 takes a name and a phone number,
 * requests an SMS code for that phone, then submits the name, phone and code. Step 2 shows the
 * registered name and phone and returns the phone number to the caller as the login account. Both
 * requests go through ApiClient2 with this activity as the callback, and the results come back to
 * onSuccess or onError keyed by API name. A loading dialog covers each request, and a 60-second
 * countdown blocks resending after each successful send.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;

import api.ApiClient2;

import base.BaseActivity2;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.LoadingDialog;

import app.util.InputValidator;
import app.util.ViewUtils;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AccountCrdRegisterActivity extends BaseActivity2 implements ApiCallback {

    private ImageView statusPic;//計畫進度狀態標示圖片

    // step1 的 UI 控制
    private ConstraintLayout step1Layout;//step1整體 layout

    private AlleTextView nameText;//名字 text
    private AlleTextView phoneText;//手機號碼 text
    private AlleTextView memoText;//備註 text
    private AlleTextView authcodeText;//驗證碼 text

    private AlleTextView sendBtn;//發送按鍵

    private EditText nameEdit;//名字 request
    private EditText phoneEdit;//手機號碼 request
    private EditText authcodeEdit;//驗證碼 request

    private LinearLayout leftBtn;//下方左側按鍵-底圖
    private LinearLayout rightBtn;//下方右側按鍵-底圖


    // step2 的 UI 控制
    private ConstraintLayout step2Layout;//step2整體 layout

    private AlleTextView name2Text;//名字 text
    private AlleTextView phone2Text;//手機號碼 text

    private LinearLayout loginBtn;//下方登入按鍵-底圖

    /**
     * Read from the "from_homepage" extra; when true, leaving through the left button sets result
     * code 1.
     */
    private boolean fromHomepage;

    private final String TAG=AccountCrdRegisterActivity.class.getSimpleName();

    /**
     * Counts successful code sends in this activity instance. It is raised only in onSuccess, so
     * failed sends are not counted, and it starts again at 0 if the activity is recreated.
     */
    private int sendCount=0;

    /**
     * Replaced by a new dialog for each request and dismissed by onSuccess or onError.
     */
    private LoadingDialog progressDialog;

    /**
     * Created after each successful send; it must be cancelled in onDestroy so its ticks stop
     * touching views.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_crd_register);

        GlobalConfig.getInstance().addActivity(this);

        // bindViews must run before setupListeners and initViewContent, because both use the view
        // fields it assigns.
        loadIntentExtras();
        bindViews();
        setupListeners();
        initViewContent();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a running countdown from calling setText and setEnabled on a destroyed
        // screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }


    private void bindViews(){
        statusPic=findViewById(R.id.statusPic);

        // step1 的 UI 控制
        step1Layout=findViewById(R.id.step1Layout);

        nameText=findViewById(R.id.nameText);
        phoneText=findViewById(R.id.phoneText);
        memoText=findViewById(R.id.memoText);
        authcodeText=findViewById(R.id.authcodeText);

        sendBtn=findViewById(R.id.sendBtn);

        nameEdit=findViewById(R.id.nameEdit);
        phoneEdit=findViewById(R.id.phoneEdit);
        authcodeEdit=findViewById(R.id.authcodeEdit);

        leftBtn=findViewById(R.id.leftBtn);
        rightBtn=findViewById(R.id.rightBtn);

        // step2 的 UI 控制
        step2Layout=findViewById(R.id.step2Layout);

        name2Text=findViewById(R.id.name2Text);
        phone2Text=findViewById(R.id.phone2Text);

        loginBtn=findViewById(R.id.loginBtn);

    }

    private void initViewContent(){
        // step1 的 UI 控制
        nameText.setText(Html.fromHtml(getString(R.string.nametitlestring)));
        phoneText.setText(Html.fromHtml(getString(R.string.phonetitlestring)));
        authcodeText.setText(Html.fromHtml(getString(R.string.authcodetitlestring)));

        // INVISIBLE keeps the layout space, so revealing the code row after the first send does
        // not shift the other views.
        authcodeText.setVisibility(View.INVISIBLE);
        authcodeEdit.setVisibility(View.INVISIBLE);

        // Starts empty, so the phone box is cleared when the caller passes no "phone" extra.
        String phone = "";

        if(getIntent().hasExtra("phone")) {
            phone = getIntent().getStringExtra("phone");
        }
        phoneEdit.setText(phone);
    }

    private void setupListeners(){
        sendBtn.setOnClickListener((view) -> {
            // Drops repeated taps that isRapidClick reports, so one burst of taps cannot start
            // several requests.
            if (GlobalConfig.getInstance().isRapidClick()) {
                return;
            }
            ViewUtils.hideKeyboard(this,phoneEdit);

            // 已發送三次以上時，先提醒簡訊發送限制再決定是否發送
            if(sendCount >= 3){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage(
                                "24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n" +
                                        "\n" +
                                        "您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")

                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendVerifyCode();
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
            }else{
                sendVerifyCode();
            }
        });

        rightBtn.setOnClickListener((view) -> {
            if (GlobalConfig.getInstance().isRapidClick()) {
                return;
            }
            ViewUtils.hideKeyboard(this,authcodeEdit);

            submitRegister();
        });

        loginBtn.setOnClickListener((view) -> {
            Intent intent = new Intent();
            intent.putExtra("account", phoneEdit.getText().toString());
            // Hands the phone number back as "account" so the caller can fill in its login field.
            setResult(RESULT_OK, intent);
            finish();
        });
        leftBtn.setOnClickListener(view->{
            // Any other exit here sets no result, so the caller receives the Activity default,
            // RESULT_CANCELED.
            if(fromHomepage){
                setResult(1);
            }
            finish();
        });

        // 監聽電話號碼輸入框，電話號碼輸入完畢後，趨動發送簡訊驗證按鍵
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the GO key triggers the send, and returning false lets the editor carry out
                // its default handling as well.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    sendBtn.performClick();
                }
                return false;
            }
        });

        // 監聽驗證碼輸入框，驗證碼輸入完畢後，趨動發送登錄註冊按鍵
        authcodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    rightBtn.performClick();
                }
                return false;
            }
        });

    }


    private void loadIntentExtras(){
        fromHomepage=getIntent().getBooleanExtra("from_homepage", false);
    }

    private void sendVerifyCode() {
        // Checks in order and stops at the first failure with a dialog: the phone must be
        // non-empty, then match the mobile format.
        if(phoneEdit.getText().length() < 1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        // The pattern needs exactly ten digits starting with 09: "0912345678" passes, while
        // "912345678" and "09123456789" fail.
        if(InputValidator.mismatches("^09[0-9]{8}$", phoneEdit)){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        JSONObject jsonPara = new JSONObject();
        // If a put throws, the trace is printed and the request is still sent with whatever keys
        // were added.
        try {
            jsonPara.put("phone", phoneEdit.getText().toString());
            jsonPara.put("deviceid", GlobalConfig.getInstance().getDeviceId());
            jsonPara.put("role", "crd");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient2 client = new ApiClient2(this);
        client.requestVerifyCode(GlobalConfig.getInstance().getTargetUrlBase(), jsonPara);
    }

    private void submitRegister(){
        // Runs four checks in order: name, then phone non-empty, then phone format, then
        // verification code. The first failure shows its dialog and returns before any request is
        // made.
        if(nameEdit.getText().length() < 1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_name)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        if(phoneEdit.getText().length() < 1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        if(InputValidator.mismatches("^09[0-9]{8}$", phoneEdit)){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        if(authcodeEdit.getText().length() < 1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_verify_code)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        // The dialog is not cancelable, so the user cannot leave the form while the register call
        // is pending.
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        JSONObject jsonPara = new JSONObject();
        try {
            jsonPara.put("name", nameEdit.getText().toString());
            jsonPara.put("phone", phoneEdit.getText().toString());
            jsonPara.put("deviceid", GlobalConfig.getInstance().getDeviceId());
            jsonPara.put("role", "crd");
            jsonPara.put("authcode", authcodeEdit.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient2 client = new ApiClient2(this);
        client.register(GlobalConfig.getInstance().getTargetUrlBase(), jsonPara);
    }
    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject jsonPara) {
        AppLog.debug(TAG, "ApiName = " + apiName + " para = " + data);

        switch(apiName){
            case "insert_app_sub_tea_register":
                // Counted only when the server confirms a send, which feeds the warning check in
                // the send listener.
                sendCount++;

                progressDialog.dismiss();

                // Sixty seconds with a tick each second. The label shows whole seconds by integer
                // division, so 59,500 ms left displays 59, and onFinish restores the label and
                // re-enables the button.
                countDownTimer = new CountDownTimer(60*1000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        String sAgain = getString(R.string.account_register_send_again) + millisUntilFinished/1000 + "秒)";
                        sendBtn.setText(sAgain);
                    }

                    @Override
                    public void onFinish() {
                        sendBtn.setText(R.string.account_register_send_sms_verify_code);
                        sendBtn.setEnabled(true);
                    }
                };
                countDownTimer.start();
                // Disabled right after start and re-enabled only in onFinish, so a new code cannot
                // be requested during the countdown.
                sendBtn.setEnabled(false);

                // The code field first appears here, so a user sees it only after at least one
                // successful send.
                authcodeText.setVisibility(View.VISIBLE);
                authcodeEdit.setVisibility(View.VISIBLE);
                break;

            case "update_app_sub_tea_register":
                progressDialog.dismiss();
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);

                statusPic.setImageResource(R.drawable.icon_step2);

                // Hides both step 1 buttons so the step 2 screen leaves only through loginBtn.
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);

                // Copies from the step 1 inputs, which stay readable while their layout is GONE.
                name2Text.setText(nameEdit.getText().toString());
                phone2Text.setText(phoneEdit.getText().toString());
                break;

            default:

                break;
        }
    }

    @Override
    public void onError(JSONObject data, String apiName){
        AppLog.debug(TAG, "ApiName = " + apiName + " para = " + data);
        // Any exception here, such as a JSON read failure, is printed and no error dialog appears.
        try{
            progressDialog.dismiss();
            // Keeps only the text after the first colon: "E01:Bad code" becomes "Bad code". With
            // no colon, indexOf gives -1, so the substring starts at 0 and the whole message is
            // kept.
            String msg = data.has("message") ? data.getString("message") : getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":")+1);
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
