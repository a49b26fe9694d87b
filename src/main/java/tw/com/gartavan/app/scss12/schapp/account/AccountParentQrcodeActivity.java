/*
 * Lets a parent enter a cellphone number, asks the server for an auth code, and shows a QR code
 * built from that code for a five-minute window. requestQrcode sends insertQrcode; its response
 * reaches onApiResponse, which calls showQrcode. showQrcode stores authCode, draws the code and
 * starts countDownTimer. The timer calls reportAuthCode every five seconds, and each poll comes
 * back as a getQrcode response. A non-empty getQrcode result stops the timer and shows the
 * returned record; the login button then finishes with the phone as "account". A second path runs
 * the SMS registration activity and forwards its "account" result the same way.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.LoadingDialog;
import app.util.ViewUtils;

import callback.ApiCallback;

import network.IpointManager;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import base.BaseActivity2;

public class AccountParentQrcodeActivity extends BaseActivity2 implements ApiCallback{

    /**
     * Keeps only the simple class name for log lines; for example
     * "x.y.AccountParentQrcodeActivity" becomes "AccountParentQrcodeActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private final String pendingAccount = "";
    private final String pendingCode = "";
    private final Calendar calendar = Calendar.getInstance();

    private GlobalConfig session;
    /**
     * Holds the code from the latest insertQrcode response; it is empty until one arrives, and
     * reportAuthCode sends nothing while it is empty.
     */
    private String authCode = "";
    /**
     * Created only in showQrcode, so it stays null until the first code arrives.
     */
    private CountDownTimer countDownTimer;
    private LoadingDialog loadingDialog;

    private AlleTextView nextButton;
    private EditText phoneEdit;
    private ImageView qrcodeImage;
    private LinearLayout backButton;
    private AlleTextView timeText;
    private AlleTextView hintText;
    private AlleTextView timeoutText;
    private AlleTextView refreshButton;
    private AlleTextView smsButton;
    private LinearLayout maskLayout;
    private LinearLayout refreshLayout;
    private RelativeLayout inputLayout;
    private AlleTextView name2Text;
    private AlleTextView schnameText;
    private AlleTextView phone2Text;
    private LinearLayout loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_parent_qrcode);

        session = GlobalConfig.getInstance();

        // Runs first because initViewState and bindListeners both use the view fields it fills.
        bindViews();

        initViewState();
        bindListeners();

    }
    private void bindListeners() {
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Pressing Done on the keyboard goes through the same checks as tapping the next
                // button.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    nextButton.performClick();
                }
                // Returning false lets the keyboard's default Done handling still run.
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestQrcode();
            }
        });

        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(AccountParentQrcodeActivity.this, phoneEdit);

                // The button text tells which state the screen is in: after a timeout it reads
                // refresh_qrcode and a new code is requested, otherwise it reads change_phone and
                // the screen returns to phone entry.
                if(refreshButton.getText().toString().equals(getString(R.string.refresh_qrcode)))
                    requestQrcode();
                else{
                    // Stops the countdown so the old code is no longer polled while a new number
                    // is typed.
                    countDownTimer.cancel();
                    hintText.setVisibility(View.INVISIBLE);
                    refreshLayout.setVisibility(View.INVISIBLE);
                    maskLayout.setVisibility(View.VISIBLE);
                    timeoutText.setVisibility(View.INVISIBLE);
                    phoneEdit.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the typed phone as the "account" result to the calling activity.
                Intent intent = new Intent();
                intent.putExtra("account", phoneEdit.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the incoming intent, so its extras go on to the registration screen along
                // with the current phone.
                Intent intent = getIntent();
                intent.putExtra("phone",phoneEdit.getText().toString());
                intent.setClass(AccountParentQrcodeActivity.this, AccountParentRegisterServerActivity.class);
                startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * Tells the server about the current auth code with status "1" through getQrcode; the answer
     * arrives in onApiResponse under "getQrcode".
     */
    private void reportAuthCode(){
        if(authCode.length() < 1)
            return;

        JSONObject jsonPara = new JSONObject();

        try {
            jsonPara.put("authcode", authCode);
            jsonPara.put("status", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new IpointManager(this).getQrcode(session.getAccessToken(), jsonPara);
    }

    private void requestQrcode(){
        // An empty field shows a notice and stops before any dialog or request is created.
        if(phoneEdit.getText().length() < 1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

            return;
        }
        // Accepts only ten digits starting with 09: "0912345678" passes, while "912345678" or
        // "09123456789" is rejected.
        if(isPhoneInvalid("^09[0-9]{8}$", phoneEdit)){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

            return;
        }

        // Not cancelable, so the screen stays blocked until showQrcode or onApiError dismisses it.
        loadingDialog = new LoadingDialog(AccountParentQrcodeActivity.this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject paraObj = new JSONObject();

        try {
            paraObj.put("phone", phoneEdit.getText().toString());
            paraObj.put("deviceid", session.getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        IpointManager mgr = new IpointManager(this);
        mgr.insertQrcode(session.getAccessToken(), paraObj);
    }

    @Override
    public void onApiResponse(JSONArray para, String resultMethod, JSONObject jsonObject) {

        AppLog.log(logTag, "ApiName = "+resultMethod+" para = " + para);

        // Sends each result to its handler by the API method name; any other name is only logged.
        switch(resultMethod){
            case "getQrcode":
                // An empty array means the code has not been used yet, so the countdown and
                // polling go on.
                if(para.length() > 0){
                    showTeacherData(para);
                    countDownTimer.cancel();
                }
                break;
            case "insertQrcode":
                showQrcode(jsonObject);
                break;
        }
    }

    @Override
    public void onApiError(JSONObject jsonObject, String resultMethod) {

        AppLog.log(logTag, "ApiName = "+resultMethod+" para = " + jsonObject);

        // Every API error closes the loading dialog opened in requestQrcode.
        loadingDialog.dismiss();

        try {
            String message;
            if(jsonObject.has("message"))
                message = jsonObject.getString("message");
            else
                message = getString(R.string.unkoown_error);

            // show only the text after the first colon
            String shownMessage = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(shownMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "tea_data" from the first element of the poll result and, if present, fills the phone,
     * school and name fields, shows inputLayout and hides the QR code, timer and phone-entry
     * controls.
     */
    private void showTeacherData(JSONArray para){
        try {
            JSONObject teaData = para.getJSONObject(0).optJSONObject("tea_data");

            if(teaData != null){

                String phone =   teaData.optString("phone");
                String schname = teaData.optString("schname");
                String parname = teaData.optString("parname");
                String seyear =  teaData.optString("seyear");
                String sesem =   teaData.optString("sesem");
                String schno =   teaData.optString("schno");
                String stdid =   teaData.optString("stdid");

                phone2Text.setText(phone);
                schnameText.setText(schname);
                name2Text.setText(parname);
                inputLayout.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                phoneEdit.setVisibility(View.INVISIBLE);
                qrcodeImage.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                timeText.setVisibility(View.INVISIBLE);
                hintText.setVisibility(View.INVISIBLE);
                timeoutText.setVisibility(View.INVISIBLE);
                refreshButton.setVisibility(View.INVISIBLE);
                smsButton.setVisibility(View.INVISIBLE);
                maskLayout.setVisibility(View.INVISIBLE);
                refreshLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable e) {
            // Passes the exception on unchanged through rethrow, so it escapes this method even
            // though none is declared.
            throw rethrow(e);
        }
    }

    private void showQrcode(JSONObject jsonObject){
        loadingDialog.dismiss();
        // optString gives "" when the key is absent, which the length check below treats as a
        // failed request.
        authCode = jsonObject.optString("authcode");
        // On failure a fixed error message is shown and no timer or image is created.
        if(authCode.length() < 1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("驗證碼產生失敗")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
             return;
        }
        // Runs for 300000 ms (five minutes) and ticks once a second.
        countDownTimer = new CountDownTimer(1000 * 5 * 60, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // For example, 299950 ms left gives 299 seconds, which is 4 minutes and 59
                // seconds, shown as "04:59".
                long seconds = millisUntilFinished / 1000;
                long minute = seconds / 60;
                long sec = seconds % 60;

                // poll the server every five seconds
                if (sec % 5 == 0)
                    reportAuthCode();

                String latestUpdate = String.format("%02d", minute) + ":"
                        + String.format("%02d", sec);

                timeText.setText(latestUpdate);
            }

            @Override
            public void onFinish() {
                // On timeout the mask covers the code and the button text switches to
                // refresh_qrcode, which changes the refresh click to request a new code.
                maskLayout.setVisibility(View.VISIBLE);
                timeoutText.setVisibility(View.VISIBLE);
                refreshButton.setText(R.string.refresh_qrcode);
            }
        }.start();

        try {
            JSONObject jsonObj = new JSONObject();
            // The QR content is this JSON of method name, auth code, phone and device id,
            // Base64-encoded in URL-safe form.
            jsonObj.put("method", "qrcodeParRegCheck");
            jsonObj.put("authcode", authCode);
            jsonObj.put("phone", phoneEdit.getText().toString());
            jsonObj.put("deviceid", session.getDeviceId());

            String code = jsonObj.toString();
            String encoded = new String(Base64.encode(code.getBytes(), Base64.URL_SAFE));
            // The image is half the screen width; a 1080-pixel-wide screen gives a 540 by 540
            // code.
            int qrcodeSize = session.getScreenWidth()/2;

            // settings and hints for the qrcode
            Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
            try {
                // Level H is the highest QR error-correction level.
                hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                BitMatrix bitMatrix = qrCodeWriter.encode(encoded, BarcodeFormat.QR_CODE, qrcodeSize, qrcodeSize, hintMap);

                Bitmap qrcodeImg = Bitmap.createBitmap(qrcodeSize, qrcodeSize, Bitmap.Config.ARGB_8888);

                // Copies the matrix into the bitmap one pixel at a time, with set modules in black
                // and the rest in white.
                for(int y = 0; y < qrcodeSize; y++){
                    for(int x = 0; x < qrcodeSize; x++){
                        int pixel = bitMatrix.get(x,y) ? Color.BLACK : Color.WHITE;
                        qrcodeImg.setPixel(x,y,pixel);
                    }
                }
                qrcodeImage.setImageBitmap(qrcodeImg);

            } catch (WriterException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Polls once right away instead of waiting for the first five-second tick.
        reportAuthCode();

        hintText.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        // Sets the change_phone state that the refresh click checks for.
        refreshButton.setText(R.string.change_phone);
        maskLayout.setVisibility(View.INVISIBLE);
        timeoutText.setVisibility(View.INVISIBLE);
        phoneEdit.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the SMS registration screen (request code 100) is
        // forwarded; its "account" becomes this activity's result.
        if(requestCode == 100 && resultCode == RESULT_OK && data != null){
            String ipointAccount = data.getStringExtra("account");
            Intent intent = new Intent();
            intent.putExtra("account", ipointAccount);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void initViewState(){
        hintText.setVisibility(View.INVISIBLE);
        timeoutText.setVisibility(View.INVISIBLE);
        refreshLayout.setVisibility(View.INVISIBLE);

        // Fills in a phone number passed by the caller, or leaves the field empty.
        String intentPhone = getIntent().hasExtra("phone") ? getIntent().getStringExtra("phone") : "";

        phoneEdit.setText(intentPhone);
    }

    private boolean isPhoneInvalid(String pattern, EditText input){
        // Pattern.matches must match the whole input, not just part of it.
        return !Pattern.matches(pattern, input.getText().toString());
    }

    @Override
    public void onBackPressed() {
        closePage();
    }

    public void closePage(){
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so no more ticks poll the server or touch views after the activity
        // is destroyed.
        if(countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroy();
    }

    private void bindViews(){
        nextButton = findViewById(R.id.nextBtn);
        phoneEdit = findViewById(R.id.phoneEdit);
        qrcodeImage = findViewById(R.id.qrcodeImage);
        backButton = findViewById(R.id.backBtn);
        timeText = findViewById(R.id.timeText);
        hintText = findViewById(R.id.hintText);
        timeoutText = findViewById(R.id.timeoutText);
        refreshButton = findViewById(R.id.refreshBtn);
        smsButton = findViewById(R.id.smsBtn);
        maskLayout = findViewById(R.id.mask);
        refreshLayout = findViewById(R.id.refreshLayout);
        inputLayout = findViewById(R.id.inputLayout);
        name2Text = findViewById(R.id.name2Text);
        schnameText = findViewById(R.id.schnameText);
        phone2Text = findViewById(R.id.phone2Text);
        loginButton = findViewById(R.id.loginBtn);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and T can be inferred as an unchecked type, so any Throwable
        // is thrown without a throws clause. The method never returns; the RuntimeException return
        // type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
