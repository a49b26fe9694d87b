/*
 * Lets the user enter a phone barcode carrier code, checks it with the server, and keeps it in the
 * default shared preferences. initialize puts the stored code into the edit box and wires the send
 * button. sendPhoneCode shows a progress dialog and sends the code through ApiClient. onApiSuccess
 * reads the "isExist" answer from a "getPhoneCode" result, saves the code and closes the screen on
 * "Y", and otherwise reports that the code does not exist. onApiError dismisses the progress
 * dialog and shows the server message.
 */
package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiClient;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;

import callback.ApiCallback;
import base.BaseActivity;

public class PayeasySettingActivity extends BaseActivity implements ApiCallback {
    private ProgressDialog progressDialog;
    /**
     * The value last stored under "PAYEASY_PHONE_CODE", or an empty string when nothing has been
     * stored.
     */
    private String savedPhoneCode;
    private final String baseUrl = "https://portal.example/";
    /**
     * Holds "isExist" from the most recent getPhoneCode response. It starts empty and is not reset
     * between sends, so an empty response array reuses the previous answer.
     */
    private String existResult = "";
    private EditText phoneCodeEdit;
    private AlleTextView sendBtn;

    private void loadPhoneCode() {
        SharedPreferences prefences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default is an empty string, so on first use the box starts blank.
        this.savedPhoneCode = prefences.getString("PAYEASY_PHONE_CODE", "");
        this.phoneCodeEdit.setText(savedPhoneCode);
    }

    private void initialize() {
        // bindViews must run first because loadPhoneCode and setSendListener both use the bound
        // views.
        this.bindViews();
        this.loadPhoneCode();
        this.setSendListener();
        this.setupNavigationBar();
    }

    private void onBackClick(View view) {
        this.closeActivity();
    }

    private void bindViews() {
        phoneCodeEdit = findViewById(R.id.phoneCodeEdit);
        sendBtn = findViewById(R.id.sendBtn);
    }

    private void setSendListener() {
        this.sendBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                String input = phoneCodeEdit.getText().toString();
                // Only an empty box is rejected. Input made only of spaces is still sent.
                if (input.isEmpty()) {
                    Toast.makeText(PayeasySettingActivity.this, "\u8acb\u8f38\u5165\u624b\u6a5f\u689d\u78bc\u8f09\u5177", Toast.LENGTH_LONG).show();
                    return;
                }
                PayeasySettingActivity.this.sendPhoneCode(input);
            }
        });
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        View.OnClickListener backButtonClickListener = view -> this.onBackClick(view);
        ImageView backButton = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, backButtonClickListener);
        navigationBar.setTitleText("手機條碼載具");
        navigationBar.addLeftView(backButton);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }

    @Override
    public void onApiSuccess(JSONArray datas, String apiName, JSONObject parameters) throws JSONException {
        AppLog.d("PayeasySettingActivity", "ApiName = " + apiName + " para = " + datas);
        if (apiName.equals("getPhoneCode")) {
            if (datas.length() > 0) {
                JSONObject data = datas.getJSONObject(0);
                this.existResult = data.optString("isExist");
            }
            // progressDialog was created by sendPhoneCode before the request was sent.
            this.progressDialog.dismiss();
            if (this.existResult.equals("Y")) {
                SharedPreferences prefences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefences.edit();
                // Stores the edit box text as it reads when the response arrives, under the same
                // key that loadPhoneCode reads.
                editor.putString("PAYEASY_PHONE_CODE", this.phoneCodeEdit.getText().toString());
                editor.apply();
                // Not cancelable, so the dialog closes only through its confirm button, which also
                // finishes the activity.
                new android.app.AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("\u5132\u5b58\u6210\u529f").setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PayeasySettingActivity.this.closeActivity();
                    }
                }).show();
            } else {
                // The message repeats the code currently in the edit box.
                String errMsg = String.format("手機條碼載具(%s)不存在", new Object[]{this.phoneCodeEdit.getText().toString()});
                new android.app.AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(errMsg).setPositiveButton(R.string.confirm, null).show();
            }
        }
    }

    public void closeActivity() {
        this.finish();
    }

    @Override
    public void onApiError(JSONObject datas, String apiName) {
        AppLog.d("PayeasySettingActivity", "ApiName = " + apiName + " para = " + datas);
        try {
            this.progressDialog.dismiss();
            String errMsg = datas.has("message") ? datas.getString("message") : this.getString(R.string.unkoown_error);
            // Keeps the text after the first colon. A message with no colon is kept whole, because
            // indexOf returns -1.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errMsg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.models_payeasy_setting);
        this.initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KeyEvent.KEYCODE_BACK. Only a non-repeated press closes the screen and
        // consumes the event.
        if (keyCode == 4 && event.getRepeatCount() == 0) {
            this.closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void sendPhoneCode(String code) {
        // A new progress dialog is created for each send and is dismissed by whichever callback
        // arrives.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("\u8cc7\u6599\u8655\u7406\u4e2d");
        this.progressDialog.show();
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("phoneCode", code);
            ApiClient client = new ApiClient(this);
            // Sends {"phoneCode": code} to baseUrl with no access token. Errors while building the
            // request are only printed.
            client.sendRequest(this.baseUrl, parameters);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
