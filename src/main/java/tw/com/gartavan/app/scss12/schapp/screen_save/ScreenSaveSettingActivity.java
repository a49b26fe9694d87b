/*
 * Lets the user turn the screen lock on or off and change its four-digit PIN through a chain of
 * PIN dialogs. The switch and the change-PIN row open showPasswordDialog in one of four states.
 * Each dialog, on a fourth digit, either finishes the step or dismisses itself and opens the next
 * one. Turning the lock on runs "new" then "checknew", which keeps the first entry in newPin and
 * saves it only if the second entry matches. Turning it off runs "check". Changing the PIN runs
 * "checkold" then "new". updateSwitchState re-reads the stored setting after each result.
 */
package tw.com.gartavan.app.scss12.schapp.screen_save;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActivityHost;
import app.core.AppLog;
import core.AppSettings;

import common.ActivityUtils;
import base.BaseActivity;

/**
 * 活動「螢幕鎖定設定」的主類別
 * 功能簡介：
 * 1. 提供螢幕保護的開關控制（密碼設定、驗證、取消密碼）
 * 2. 支援密碼的新設定、修改與取消操作
 */
public class ScreenSaveSettingActivity extends BaseActivity implements ActivityHost
{
    // ==================================================
    // UI 元件宣告
    // ==================================================
    /**
     * 修改密碼區塊與螢幕鎖定開關
     */
    private RelativeLayout changePwLayout;
    private Switch lockSwitch;

    // ==================================================
    // 功能變數
    // ==================================================
    /**
     * 當前操作的 Activity 環境
     */
    private Context context;
    /**
     * 新密碼暫存
     */
    private String newPin = "";

    /**
     * 記錄日誌的標籤，用於區分日誌來源
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    // ==================================================
    // 主流程
    // ==================================================
    /**
     * Activity 初始化
     *
     * @param savedInstanceState 上一次儲存的狀態資料
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_save_setting);
        AppSettings.getInstance().addActivity(this);

        // The stored context is used by the dialog callbacks for toasts and the ActivityUtils
        // calls.
        context= this;

        // 初始化 UI 元件
        setupViews();
    }

    /**
     * 設置 UI 元件及其事件
     */
    private void setupViews()
    {
        // bindViews must run first, because setupListeners and updateSwitchState use the fields it
        // fills.
        bindViews();
        setupListeners();
        showModeltopFragment();
        updateSwitchState();
    }

    /**
     * 依螢幕鎖定是否啟用更新開關與修改密碼區塊
     */
    private void updateSwitchState()
    {
        // Called after every dialog outcome, including cancel. This resets the switch to the
        // stored setting, undoing the visual toggle if the dialog was abandoned.
        if(ActivityUtils.isScreenLockEnabled(this)){
            lockSwitch.setChecked(true);
            changePwLayout.setVisibility(View.VISIBLE);
        }else {
            lockSwitch.setChecked(false);
            changePwLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 綁定控制項
     */
    private void bindViews()
    {
        changePwLayout = findViewById(R.id.changePWLayout);
        lockSwitch= findViewById(R.id.switch1);
    }

    /**
     * 設置按鈕事件
     */
    private void setupListeners()
    {
        // By the time onClick runs, isChecked already shows the toggled state. Checked means the
        // user is turning the lock on, so a new PIN is asked for; unchecked means turning it off,
        // so the current PIN must be verified.
        lockSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.log(logTag,"switch1 = "+lockSwitch.isChecked());
                if(lockSwitch.isChecked())
                    showPasswordDialog("new"); // 開啟新密碼設定
                else
                    showPasswordDialog("check");// 開啟密碼驗證
            }
        });

        // The row is visible only while the lock is enabled, so changing the PIN always starts by
        // verifying the current one.
        changePwLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPasswordDialog("checkold"); // 開啟舊密碼驗證
            }
        });
    }

    /**
     * 顯示標頭
     */
    private void showModeltopFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A header fragment is added the first time and replaced on a recreated activity, so only
        // one header sits in the container.
        if(fragmentManager.findFragmentById(R.id.modeltopLayout)==null)
        {
            transaction.add(R.id.modeltopLayout, Modeltop.newInstanceWithIcon("螢幕鎖定",4));
            transaction.commit();
        }else {
            transaction.replace(R.id.modeltopLayout, Modeltop.newInstanceWithIcon("螢幕鎖定",4));
            transaction.commit();
        }
    }

    /**
     * 顯示密碼設定對話框
     *
     * @param state 密碼狀態（checknew: 確認新密碼, new: 設定新密碼, check: 密碼驗證, checkold: 修改舊密碼）
     */
    private void showPasswordDialog(String state)
    {
        // Each call inflates a fresh view and dialog; the earlier dialog is dismissed before the
        // next is opened.
        View dialogView      = LayoutInflater.from(this).inflate(R.layout.dialog_screen_save_setting, null); // 加載自定義對話框
        AlertDialog dialog   = new AlertDialog.Builder(this).create(); // 創建對話框

        dialog.setView(dialogView);
        // Back and outside touches cannot close the dialog, so it ends only through the cancel
        // button or a completed step. Both paths call updateSwitchState or open another dialog.
        dialog.setCancelable(false);
        AlleTextView titleText = dialogView.findViewById(R.id.tv_title); // 標題
        EditText editText    = dialogView.findViewById(R.id.edittext); // 密碼輸入框
        CardView card1 = dialogView.findViewById(R.id.img_1); // 第一個密碼圓點
        CardView card2 = dialogView.findViewById(R.id.img_2); // 第二個密碼圓點
        CardView card3 = dialogView.findViewById(R.id.img_3); // 第三個密碼圓點
        CardView card4 = dialogView.findViewById(R.id.img_4); // 第四個密碼圓點
        AlleTextView closeButton = dialogView.findViewById(R.id.tv_cancel); // 取消按鈕

        // 根據密碼狀態設置標題
        switch (state)
        {
            // An unknown state leaves the layout's default title and matches no completion case
            // below.
            case "new":
                titleText.setText("輸入新密碼");
                break;
            case "check":
                titleText.setText("輸入密碼");
                break;
            case "checknew":
                titleText.setText("驗證新密碼");
                break;
            case "checkold":
                titleText.setText("輸入舊密碼");
                break;
        }

        // 設置密碼輸入框的文字變化監聽器
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Clearing the field with setText("") also lands here with length 0, which is how
                // the dots reset after a wrong entry.
                AppLog.log(logTag, "s = " + s.length()); // 記錄當前輸入的密碼長度

                // 根據輸入長度更新圓點顏色
                if (s.length() == 0)
                {
                    // Each branch recolours all four dots from the field length alone, as in
                    // ScreenSaveActivity. Lengths above 4 change nothing.
                    card1.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                    card2.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                    card3.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                    card4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                }
                else if (s.length() == 1)
                {
                    card1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
                    card2.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                    card3.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                    card4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                }
                else if (s.length() == 2)
                {
                    card1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
                    card2.setCardBackgroundColor(Color.parseColor("#74aebc"));
                    card3.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                    card4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                }
                else if (s.length() == 3)
                {
                    card1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
                    card2.setCardBackgroundColor(Color.parseColor("#74aebc"));
                    card3.setCardBackgroundColor(Color.parseColor("#8fc8d6"));
                    card4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                }
                else if (s.length() == 4)
                {
                    card1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
                    card2.setCardBackgroundColor(Color.parseColor("#74aebc"));
                    card3.setCardBackgroundColor(Color.parseColor("#8fc8d6"));
                    card4.setCardBackgroundColor(Color.parseColor("#b4dee8"));

                    // 四位密碼輸入完成時處理邏輯
                    switch (state)
                    {
                        // For example, "1234" in "new" then "1234" here enables the lock and saves
                        // the PIN. "1243" here shows the mismatch toast and clears the field, and
                        // the dialog stays in this state.
                        case "checknew":
                            // 驗證新密碼是否與剛才輸入的一致
                            if (newPin.equals(s.toString()))
                            {
                                // The lock is enabled before the PIN is saved; updateSwitchState
                                // then shows the switch on and the change-PIN row.
                                ActivityUtils.setScreenLockEnabled(context, true); // 設定密碼啟用
                                ActivityUtils.savePassword(context, newPin); // 儲存新密碼
                                dialog.dismiss(); // 關閉對話框
                                updateSwitchState(); // 更新狀態
                            } else {
                                Toast.makeText(context, "兩次輸入的新密碼不一樣", Toast.LENGTH_LONG).show();
                                editText.setText(""); // 清空輸入框
                            }
                            break;

                        // newPin outlives this dialog and is the only link to the "checknew" step
                        // that follows.
                        case "new":
                            // 暫存新密碼，切換到確認模式
                            newPin = s.toString();
                            dialog.dismiss();
                            showPasswordDialog("checknew"); // 開啟確認新密碼對話框
                            break;

                        case "check":
                            // 驗證密碼是否正確
                            if (ActivityUtils.checkPassword(context, s.toString()))
                            {
                                // Only the enabled flag is changed here; updateSwitchState then
                                // hides the change-PIN row.
                                ActivityUtils.setScreenLockEnabled(context, false); // 取消密碼保護
                                dialog.dismiss(); // 關閉對話框
                                updateSwitchState(); // 更新狀態
                            } else {
                                Toast.makeText(context, "密碼錯誤", Toast.LENGTH_LONG).show();
                                editText.setText(""); // 清空輸入框
                            }
                            break;

                        case "checkold":
                            // 驗證舊密碼是否正確
                            if (ActivityUtils.checkPassword(context, s.toString()))
                            {
                                dialog.dismiss(); // 關閉對話框
                                // After the current PIN is verified, the flow reuses the "new" →
                                // "checknew" pair to set the replacement.
                                showPasswordDialog("new"); // 開啟新密碼設定對話框
                            } else {
                                Toast.makeText(context, "密碼錯誤", Toast.LENGTH_LONG).show();
                                editText.setText(""); // 清空輸入框
                            }
                            break;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // 取消按鈕事件
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // updateSwitchState restores the switch to the stored setting, since cancelling
                // changes nothing.
                dialog.dismiss(); // 關閉對話框
                updateSwitchState(); // 更新狀態
            }
        });

        dialog.show(); // 顯示對話框

        // 請求輸入框焦點，並延遲顯示鍵盤
        editText.requestFocus();
        // The keyboard is requested 200 ms after show() and requestFocus, giving the dialog window
        // time to be displayed first.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }, 200);

    }

    @Override
    public void onBackClick()
    {
        // The header's back action closes this screen.
        finish();
    }
    /**
     * Both settings callbacks of ActivityHost are left empty on this screen.
     */
    @Override public void onSettingsChanged(){}
    @Override public void onSettingsCleared(){}
}
