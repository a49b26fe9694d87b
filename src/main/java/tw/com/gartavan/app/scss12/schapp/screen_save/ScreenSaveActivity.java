/*
 * Shows a full-screen PIN lock that closes only when a correct four-digit PIN is typed. One click
 * listener serves the digit keys and the delete icon; it edits inputPin, and refreshPinState then
 * redraws four indicator cards from the PIN length. At four digits it checks the PIN with
 * ActivityUtils.checkPassword. A match sets RESULT_OK and finishes; a miss shows a toast and
 * clears the input. While the activity exists, ActivityUtils.screenSaveShowing is true, and the
 * back key is swallowed so back cannot close the screen.
 */
package tw.com.gartavan.app.scss12.schapp.screen_save;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;

import common.ActivityUtils;
import base.BaseActivity;

/**
 * 活動「螢幕保護」的主類別
 * <p>
 * 功能簡介：
 * - 顯示螢幕保護輸入頁面，供使用者輸入密碼進行解鎖
 * - 密碼正確時關閉螢幕保護，錯誤時提示並清除輸入
 * - 控制螢幕保護活動是否可見
 *<p>
 * 注意事項：
 * - 螢幕保護活動不能通過返回鍵返回上一級
 */
public class ScreenSaveActivity extends BaseActivity
{
    // ==================================================
    // UI 元件宣告
    // ==================================================
    /**
     * 螢幕保護的通用標題文字視圖，用於顯示當前頁面名稱
     */
    private AlleTextView titleText;
    /**
     * 數字鍵盤相關的文字視圖，用於輸入密碼的數字按鈕
     */
    private AlleTextView digit1Button;
    private AlleTextView digit2Button;
    private AlleTextView digit3Button;
    private AlleTextView digit4Button;
    private AlleTextView digit5Button;
    private AlleTextView digit6Button;
    private AlleTextView digit7Button;
    private AlleTextView digit8Button;
    private AlleTextView digit9Button;
    private AlleTextView logoutButton;
    private AlleTextView digit0Button;
    /**
     * 刪除圖示
     */
    private ImageView deleteImage;
    /**
     * 密碼狀態指示卡片，顯示每位密碼的顏色
     */
    private CardView pinCard1, pinCard2, pinCard3, pinCard4;

    // ==================================================
    // 功能變數
    // ==================================================
    /**
     * 用戶輸入的密碼
     */
    private String inputPin = "";
    /**
     * Log標記，使用當前類別名稱，用於日誌記錄
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    // ==================================================
    // 主流程
    // ==================================================
    /**
     * 活動的入口點，初始化頁面和 UI 元件
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_save);// 設置螢幕保護頁面的佈局
        // The flag is set before any view setup and cleared in onDestroy, so other code reading it
        // sees the lock screen as up for this activity's whole life.
        ActivityUtils.screenSaveShowing = true; // 設置螢幕保護活動當前可見
        AppLog.log(logTag, "開啟螢幕保護程式"); // 記錄螢幕保護活動顯示
        // 初始化 UI 元件
        titleText     = findViewById(R.id.tv_title);
        pinCard1= findViewById(R.id.img_1);
        pinCard2= findViewById(R.id.img_2);
        pinCard3= findViewById(R.id.img_3);
        pinCard4= findViewById(R.id.img_4);
        digit1Button      = findViewById(R.id.tv_1);
        // The digit 2 key is bound through the id tv_apply_rel_title, and the listener's case for
        // that same id appends "2", so the two must be changed together.
        digit2Button      = findViewById(R.id.tv_apply_rel_title);
        digit3Button      = findViewById(R.id.tv_3);
        digit4Button      = findViewById(R.id.tv_4);
        digit5Button      = findViewById(R.id.tv_5);
        digit6Button      = findViewById(R.id.tv_6);
        digit7Button      = findViewById(R.id.tv_7);
        digit8Button      = findViewById(R.id.tv_8);
        digit9Button      = findViewById(R.id.tv_9);
        // This key gets a listener with an empty body below, so taps on it have no effect.
        logoutButton      = findViewById(R.id.tv_logout);
        digit0Button      = findViewById(R.id.tv_0);
        deleteImage       = findViewById(R.id.img_del);

        // 為數字鍵盤設定點擊事件
        View.OnClickListener digitListener = new View.OnClickListener() {
            // Every key press, including a delete on an empty PIN, ends in refreshPinState, so the
            // indicator and the four-digit check always run after the edit.
            @Override
            public void onClick(View v)
            {
                // 根據點擊的按鈕 ID，更新輸入的密碼
                switch(v.getId())
                {
                    // With the length guard, delete on an empty PIN leaves it empty; "37" becomes
                    // "3", and only the first card stays coloured.
                    case R.id.img_del:
                        if (inputPin.length() > 0)
                            inputPin = inputPin.substring(0, inputPin.length() - 1); // 移除最後一位數字，實現刪除功能
                        break;

                    case R.id.tv_0:
                        inputPin = inputPin.concat("0");
                        break;

                    case R.id.tv_1:
                        inputPin = inputPin.concat("1"); // 新增數字 1
                        break;

                    case R.id.tv_apply_rel_title:
                        inputPin = inputPin.concat("2");
                        break;

                    case R.id.tv_3:
                        inputPin = inputPin.concat("3");
                        break;

                    case R.id.tv_4:
                        inputPin = inputPin.concat("4");
                        break;

                    case R.id.tv_5:
                        inputPin = inputPin.concat("5");
                        break;

                    case R.id.tv_6:
                        inputPin = inputPin.concat("6");
                        break;

                    case R.id.tv_7:
                        inputPin = inputPin.concat("7");
                        break;

                    case R.id.tv_8:
                        inputPin = inputPin.concat("8");
                        break;

                    case R.id.tv_9:
                        inputPin = inputPin.concat("9");
                        break;
                }

                // When this press brings the PIN to four digits, this call also runs the password
                // check and may finish the activity.
                refreshPinState(); // 更新卡片顏色
            }
        };

        // 將數字鍵盤的點擊事件指派給點擊事件監聽器
        digit1Button      .setOnClickListener(digitListener);
        digit2Button      .setOnClickListener(digitListener);
        digit3Button      .setOnClickListener(digitListener);
        digit4Button      .setOnClickListener(digitListener);
        digit5Button      .setOnClickListener(digitListener);
        digit6Button      .setOnClickListener(digitListener);
        digit7Button      .setOnClickListener(digitListener);
        digit8Button      .setOnClickListener(digitListener);
        digit9Button      .setOnClickListener(digitListener);
        digit0Button      .setOnClickListener(digitListener);
        // The delete icon shares the digit listener and is told apart only by its id R.id.img_del
        // in the switch.
        deleteImage       .setOnClickListener(digitListener);

        // 登出按鈕的點擊事件不做任何處理
        logoutButton.setOnClickListener(new View.OnClickListener()
        {
            // The empty body consumes the click, so logout does nothing on this screen.
            @Override
            public void onClick(View v)
            {
            }
        });
    }

    /**
     * 活動銷毀時呼叫，清除狀態
     * 作用：設置螢幕保護活動不可見
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cleared after super.onDestroy, so the flag stays true until the activity is torn down,
        // whether it closed by a correct PIN or otherwise.
        ActivityUtils.screenSaveShowing= false; // 螢幕保護活動已關閉
    }

    /**
     * 處理鍵盤事件，攔截返回鍵
     *
     * @param event 鍵盤事件
     * @return 返回鍵時為 false（不交由父類處理），其餘為父類的處理結果
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Both the down and up events of the back key return false without reaching super, so the
        // default back handling never runs; every other key goes through super as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            return false; // 攔截返回按鈕事件，禁止返回上一級

        return super.dispatchKeyEvent(event); // 非返回鍵事件，交由父類處理
    }

    // ==================================================
    // 工具
    // ==================================================
    /**
     * 更新卡片的顏色，顯示當前密碼進度
     * 明細：
     *   0.輸入密碼狀態
     *     根據輸入密碼的長度設置卡片顏色
     *     密碼正確邏輯
     *       驗證密碼
     *        - 正確：關閉螢幕保護活動
     *        - 錯誤：提示使用者，清空輸入並更新卡片狀態
     */
    private void refreshPinState()
    {
        // ###### 0.輸入密碼狀態 ######
        if(inputPin.length()==0){
            // Each branch recolours all four cards, so the display depends only on
            // inputPin.length(). For example, length 2 colours cards 1 and 2 and resets cards 3
            // and 4 to the empty grey. No branch matches lengths above 4.
            pinCard1.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
            pinCard2.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
            pinCard3.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
            pinCard4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
        }
        if(inputPin.length()==1){
            pinCard1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
            pinCard2.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
            pinCard3.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
            pinCard4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
        }
        if(inputPin.length()==2){
            pinCard1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
            pinCard2.setCardBackgroundColor(Color.parseColor("#74aebc"));
            pinCard3.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
            pinCard4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
        }
        if(inputPin.length()==3){
            pinCard1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
            pinCard2.setCardBackgroundColor(Color.parseColor("#74aebc"));
            pinCard3.setCardBackgroundColor(Color.parseColor("#8fc8d6"));
            pinCard4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
        }
        // The check happens only at exactly four digits, which fixes the PIN length at four.
        if(inputPin.length()==4){
            pinCard1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
            pinCard2.setCardBackgroundColor(Color.parseColor("#74aebc"));
            pinCard3.setCardBackgroundColor(Color.parseColor("#8fc8d6"));
            pinCard4.setCardBackgroundColor(Color.parseColor("#b4dee8"));

            // ==================================================
            // 1.密碼正確邏輯
            // ==================================================
            if(ActivityUtils.checkPassword(this,inputPin)){
                AppLog.log(logTag,"密碼正確");
                // The caller gets RESULT_OK, and finish() leads to onDestroy, which clears the
                // showing flag.
                setResult(RESULT_OK);
                finish(); // 密碼正確時關閉螢幕保護活動
            }else {
                Toast.makeText(this,"密碼錯誤",Toast.LENGTH_LONG).show();
                // After the reset, the recursive call reaches only the length-0 branch and turns
                // all cards grey. The recursion stops there because length 0 never reaches the
                // check.
                inputPin="";
                refreshPinState();
            }
        }
    }
}
