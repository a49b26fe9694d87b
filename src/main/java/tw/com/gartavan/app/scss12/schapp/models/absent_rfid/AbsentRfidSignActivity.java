/*
 * Runs a sign-in screen: a student number is typed in, looked up in the local StudentRepository,
 * shown with class, seat, name and a captured time, and stored through SignRepository once
 * confirmed. The activity implements KeyboardListener, whose clear, append and delete edit the
 * input field, and it is passed to the numKeyboard fragment it hosts while the system keyboard is
 * kept off. lookupStudent fills studentNo and signCode, and completeSign, run by the confirm and
 * cancel buttons, reads them and then resets the screen for the next entry. Leaving the screen, by
 * the back key or the navigation chevron, goes through a password dialog checked against the
 * logged-in user.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import util.DateUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.numKeyboard;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;
import core.KeyboardListener;

import callback.ApiCallback;

import account.AccountManager;
import data.ClassNameLookup;
import data.SignRepository;
import data.StudentRepository;

import model.AbsentPresenter;
import model.StudentInfo;
import model.UserProfile;

import base.BaseActivity;

import app.util.InputValidator;

public class AbsentRfidSignActivity extends BaseActivity implements ApiCallback, KeyboardListener {
    /**
     * Log tag made of the text after the last dot of the full class name, e.g.
     * "a.b.AbsentRfidSignActivity" gives "AbsentRfidSignActivity"; with no dot, lastIndexOf gives
     * -1, so the whole name is kept.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private LinearLayout resultLayout;
    // 學號錯誤顯示
    private LinearLayout errorLayout;
    //虛擬Keypad Layout
    private FrameLayout keyboardLayout;

    private GlobalConfig session;
    private UserProfile userInfo;

    // 班級名稱
    private AlleTextView classNoText;
    //座號
    private AlleTextView seatNoText;
    //姓名
    private AlleTextView nameText;
    //簽到時間
    private AlleTextView timeText;
    //錯誤訊息
    private AlleTextView errorText;
    //確定鍵
    private AlleTextView confirmButton;
    //取消鍵
    private AlleTextView cancelButton;
    //查詢按鈕
    private AlleTextView sendButton;

    //學號
    private String studentNo;
    //簽到代碼
    private String signCode;

    private EditText inputField;


    /**
     * Called after the password dialog so that input goes back to the field while the system soft
     * keyboard stays hidden.
     */
    private void focusInputField() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        inputField.requestFocus();
    }

    /**
     * Both the hardware back key and the navigation chevron end here, so the screen can only be
     * left after the password is entered.
     */
    public void onBack() {
        showPasswordDialog();
    }

    private void onNavigationBack(View view) {
        onBack();
    }

    /**
     * Shared by confirm (true) and cancel (false); only confirm saves the studentNo and signCode
     * left by the last lookupStudent, and both paths then restore the keypad view for the next
     * entry.
     */
    private void completeSign(boolean isConfirm) {
        if (isConfirm) {
            SignRepository.getInstance(AbsentRfidSignActivity.this)
                    .saveSign(studentNo, signCode);
        }

        inputField.setText("");
        inputField.requestFocus();
        // The result panel is hidden and the keypad, set to GONE by a successful lookup, is shown
        // again.
        resultLayout.setVisibility(View.INVISIBLE);
        keyboardLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 將Activity加入管理清單內 (可利用後續程式管理)
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_absent_rfid_sign);
        // 紀錄各參數值
        session = GlobalConfig.getInstance();
        // 設定使用者資訊
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        // The navigation bar, the views and then the listeners are set up in this order, because
        // bindClickListeners uses the buttons that initViews looks up.
        initNavigationBar();
        initViews();
        bindClickListeners();
    }

    /**
     * Adds the bar when the container is empty and replaces the fragment already there otherwise,
     * so a recreated activity does not stack two bars.
     */
    private void initNavigationBar() {
        NavigationBar nb = NavigationBar.createDefault();
        nb.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, AbsentRfidSignActivity.this::onNavigationBack));
        nb.setTitleText(getString(R.string.absent_title_sign));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, nb);
            fragmentTransaction.commit();
        }
        else {
            fragmentTransaction.replace(R.id.modeltopLayout, nb);
            fragmentTransaction.commit();
        }
    }

    private void initViews() {
        keyboardLayout = findViewById(R.id.keyboardLayout);
        errorLayout = findViewById(R.id.errorLayout);

        resultLayout = findViewById(R.id.result);
        AlleTextView date = findViewById(R.id.date);  //當天日期
        sendButton = findViewById(R.id.send);
        classNoText = findViewById(R.id.classno); //文字：幾年幾班
        seatNoText = findViewById(R.id.no);   //文字：x號
        nameText = findViewById(R.id.name);  //文字：學生姓名
        timeText = findViewById(com.youth.banner.R.id.time); //文字：簽到時間
        cancelButton = findViewById(R.id.cancel); //按鈕：取消
        confirmButton = findViewById(R.id.confirm); //按鈕：確認
        errorText = findViewById(R.id.error);
        inputField = findViewById(R.id.input);

        // The date label is the formatted current date followed by a second string built with the
        // pattern "【E】".
        String current = DateUtil.currentTimestamp(8);
        String formatterDate = DateUtil.formatDate(current, false, "7");
        String today = DateUtil.format(current, "【E】");
        date.setText(formatterDate + today);

        inputField.requestFocus();
        // Stops the system keyboard from opening on focus; digits are then entered through the
        // keypad fragment, which reaches the field via append, delete and clear.
        inputField.setShowSoftInputOnFocus(false);

        initKeyboard();
    }

    private void initKeyboard() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.keyboardLayout);
        // The activity is handed to the keypad as the object it is built with.
        numKeyboard keyboard = new numKeyboard(this);

        if (fragment == null) {
            fragmentTransaction.add(R.id.keyboardLayout, keyboard);
            fragmentTransaction.commit();
        }
        else {
            fragmentTransaction.replace(R.id.keyboardLayout, keyboard);
            fragmentTransaction.commit();
        }
    }

    private void bindClickListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookupStudent();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeSign(false);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeSign(true);
            }
        });
    }

    /**
     * Clears any old error, then either shows an error and stops, or hides the keypad and fills
     * the result panel and signCode for confirmation.
     */
    private void lookupStudent() {
        errorLayout.setVisibility(View.INVISIBLE);

        // studentNo is overwritten from the field on every press, even when the checks below fail.
        studentNo = inputField.getText().toString();
        if (studentNo.length() < 1) {
            errorText.setText(R.string.absent_input_stdno);
            errorLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Lookup student information
        StudentInfo studentInfo = StudentRepository.getInstance(AbsentRfidSignActivity.this)
                .findByStudentNo(studentNo);
        // For an unknown number the message is the prefix text, the typed number and the suffix
        // text joined together.
        if (null == studentInfo) {
            String msg = getString(R.string.absent_stdno)
                    + studentNo
                    + getString(R.string.absent_cant_find_student);

            errorText.setText(msg);
            errorLayout.setVisibility(View.VISIBLE);
            return;
        }

        keyboardLayout.setVisibility(View.GONE);

        // The class line comes from the found student's class code, its grade and class: "3" and
        // "05" give "305".
        AbsentPresenter ap = ClassNameLookup.getInstance(AbsentRfidSignActivity.this).findByCode(studentInfo.getGrade() + studentInfo.getClassNo());

        resultLayout.setVisibility(View.VISIBLE); //確認送出
        classNoText.setText(ap.getClassName());
        //座號名稱
        String seatinfo = String.format("%s%s", studentInfo.getSeatNo(), getString(R.string.absent_seatno_unit));
        seatNoText.setText(seatinfo);
        nameText.setText(studentInfo.getName());

        //取得現在時間,以14位編碼記錄
        signCode = DateUtil.currentTimestamp(14);
        // The displayed time is formatted from the same signCode value that completeSign later
        // saves.
        String strTime = DateUtil.formatDate(signCode,false,"8");

        //取得簽到時間
        String SignTime = strTime + getString(R.string.absent_belated_sign);
        timeText.setText(SignTime);
    }
    @Override
    public void onSuccess(JSONArray response, String ApiName, JSONObject params) {
        // Only logs the reply; nothing on the screen changes.
        AppLog.log(simpleClassName, "ApiName = " + ApiName + " para = " + response);
    }

    @Override
    public void onFailure(JSONObject response, String ApiName) {
        AppLog.log(simpleClassName, "ApiName = " + ApiName + " para = " + response);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key event counts (repeat count 0), so holding back opens one dialog;
        // returning true keeps the default back action, which would close the screen, from
        // running.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onBack();
            return true;  // 中斷其他動作
        }

        return super.onKeyDown(keyCode, event);
    }

    //密碼檢視
    public void showPasswordDialog() {
        inputField.clearFocus();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pwd_input, null);
        EditText pwdEdit = dialogView.findViewById(R.id.pwdEdit);

        new AlertDialog.Builder(AbsentRfidSignActivity.this)
                .setTitle(R.string.notice)
                .setView(dialogView)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // 將使用者輸入的密碼編碼
                        String inputPwd = InputValidator.encode(String.valueOf(pwdEdit.getText()));
                        String certPwd = userInfo.getPassword();
                        // 密碼比對，不合法則顯示輸入錯誤；合法則關閉頁面
                        if ( certPwd.equals(inputPwd) ) {
                            Toast.makeText(AbsentRfidSignActivity.this, R.string.password_correct, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        else {
                            Toast.makeText(AbsentRfidSignActivity.this, R.string.password_error, Toast.LENGTH_SHORT).show();
                        }
                        // Runs after either outcome to give the input field focus again.
                        focusInputField();
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    @Override
    public void clear() {
        // Empties the field.
        inputField.setText("");
    }

    @Override
    public void append(String value) {
        // Adds the key's text at the end and moves the cursor after it, e.g. "12" plus "3" gives
        // "123" with the cursor at 3.
        String text = inputField.getText().toString() + value;
        inputField.setText(text);
        inputField.setSelection(text.length());
    }

    @Override
    public void delete() {
        String text = inputField.getText().toString();
        // Nothing happens on an empty field, which keeps substring from getting a negative end.
        if (text.length() < 1) {
            return;
        }
        // Drops the last character, e.g. "123" becomes "12", and the cursor is put at the new end.
        text = text.substring(0, text.length() - 1);
        inputField.setText(text);
        inputField.setSelection(text.length());
    }
}
