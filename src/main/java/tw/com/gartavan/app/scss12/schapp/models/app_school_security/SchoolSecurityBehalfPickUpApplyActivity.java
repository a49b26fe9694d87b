/*
 * Shows a slide-up form where the signed-in parent authorizes another person to pick up, entering
 * that person's title, name and phone. On start it styles the views, slides the panel in and asks
 * the server for previously authorized people; each one becomes a chip that fills the three fields
 * when tapped. The apply button checks that every field is non-blank, then posts them along with
 * the parent's id, name and phone. Both requests answer through onApiSuccess or onApiError and are
 * told apart by the api name passed to ApiRequest2. Back key, close button and a successful apply
 * all slide the panel out and then finish.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.flexbox.FlexboxLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSettings;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;
import app.util.ViewUtils;
import app.util.AlertDialogBuilder;

/**
 * 校衛隊代接人授權申請頁面
 */
public class SchoolSecurityBehalfPickUpApplyActivity extends BaseActivity implements ApiCallback2 {

    /**
     * Keeps only the text after the last dot of the class name, e.g. "a.b.Foo" becomes "Foo", and
     * uses it as the log tag in both callbacks.
     */
    private final String classSimpleName = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);
    /**
     * Supplies the base URL and token for both server requests.
     */
    private AppSettings session;
    /**
     * Each request creates a new dialog here, and the callbacks dismiss whichever one is current.
     */
    private ProgressDialog loadingDialog;
    /**
     * Source of the parid sent with both requests and of the parent name and phone sent on apply.
     */
    private UserProfile parentInfo;

    private ViewStyler viewStyler;
    /**
     * Read once in initialize from dimension resources, so they are in pixels.
     */
    private float marginQuarter, marginHalf, margin, marginPlusHalf, marginDouble, marginTriple;
    private TranslateAnimation slideInAnimation, slideOutAnimation;
    /**
     * In milliseconds; used both as the length of each slide and as the delay before finish, so
     * the panel finishes sliding out before the activity closes.
     */
    private int animationDuration = 250;

    // 主要佈局
    private LinearLayout backgroundLayout;

    // 標題佈局
    private ConstraintLayout titleLayout;
    private AlleTextView titleText;
    private ImageView closeButton;

    // 主要內容佈局
    private LinearLayout contentLayout;
    /**
     * Holds the history chips, which showFillHistory rebuilds from scratch.
     */
    private FlexboxLayout selectFillHistoryLayout;
    private EditText personTitleEditText, personNameEditText, personPhoneEditText;

    // 按鈕
    private AlleTextView behalfPickUpApplyButton;

    /**
     * The status bar is set up before the layout is inflated, and initialize runs last because it
     * looks up views in that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.applyStatusBar(this);
        setContentView(R.layout.activity_school_security_behalf_pick_up_apply);

        initialize();
    }

    /**
     * Order matters: findViews must run before applyStyles and setListeners, which use the view
     * fields, and initAnimations must run before slideInAnimation is attached below.
     * loadFillHistory only starts a request, and its chips appear later in onApiSuccess.
     */
    private void initialize() {
        // 初始化
        session = AppSettings.getInstance();
        parentInfo = AccountManager.getInstance(this).getCurrentUser();
        loadingDialog = new ProgressDialog(this);

        // 取得共用尺寸
        viewStyler = ViewStyler.of(this);

        marginQuarter = viewStyler.getDimen(R.dimen.margin_quarter);
        marginHalf = viewStyler.getDimen(R.dimen.margin_half);
        margin = viewStyler.getDimen(R.dimen.margin);
        marginPlusHalf = viewStyler.getDimen(R.dimen.margin_plus_half);
        marginDouble = viewStyler.getDimen(R.dimen.margin_double);
        marginTriple = viewStyler.getDimen(R.dimen.margin_triple);

        findViews();
        applyStyles();
        setListeners();
        initAnimations();
        loadFillHistory();

        // 啟動進入動畫
        backgroundLayout.setAnimation(slideInAnimation);
        // Making the layout visible while the animation is attached is what starts the slide-in
        // from the bottom.
        backgroundLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reacting only when the repeat count is 0 means holding the key closes once. Returning
        // true consumes the key, so the default finish does not skip the slide-out.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // 按返回鍵時以動畫關閉
            closeWithAnimation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 填入表單
     */
    private void fillForm(String titleName, String name, String phone, View view) {
        // Only fills the fields and ignores the view argument; the user must still tap apply to
        // submit.
        this.personTitleEditText.setText(titleName);
        this.personNameEditText.setText(name);
        this.personPhoneEditText.setText(phone);
    }

    /**
     * 套用各元件樣式
     */
    private void applyStyles() {
        // 背景
        viewStyler.begin()
                .backgroundColor(Color.WHITE)
                .cornerRadii(20F, 20F, 0F, 0F)  // 使用四個角的不同半徑
                .padding(0.0f, 0.0f, marginTriple, marginTriple)
                .applyTo(backgroundLayout);

        // The three input fields share one bordered, rounded style.
        viewStyler.begin()
                .backgroundColor(Color.WHITE)
                .cornerRadius(8f)
                .stroke(1f, "#6E7777")
                .pressedStroke(1f, "#6E7777")
                .uniformPadding(marginPlusHalf)
                .applyToAll(new View[]{personTitleEditText, personNameEditText, personPhoneEditText});

        viewStyler.begin()
                .backgroundColors("#FF9193","#DF7173")
                .cornerRadius(50f)
                .uniformPadding(marginPlusHalf)
                .applyTo(behalfPickUpApplyButton);
    }

    /**
     * 顯示選擇填入歷史
     */
    private void showFillHistory(JSONObject infoJson) {
        // Expects an object whose "history_list" array holds entries with rel_pos, rel_name and
        // rel_tel. If the key is missing, an empty array is used, so the layout is just cleared.
        // optString yields an empty string for an absent field.
        try {
            // Clearing first keeps a repeated call from adding duplicate chips.
            selectFillHistoryLayout.removeAllViews();
            JSONArray historyArray;
            if (infoJson.has("history_list")) {
                historyArray = infoJson.optJSONArray("history_list");
            } else {
                historyArray = new JSONArray();
            }

            for (int i = 0; i < historyArray.length(); i++) {
                JSONObject history = historyArray.optJSONObject(i);
                String titleName = history.optString("rel_pos");
                String name = history.optString("rel_name");
                String phone = history.optString("rel_tel");

                AlleTextView btn = new AlleTextView(this);
                FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams
                        (
                                FlexboxLayout.LayoutParams.WRAP_CONTENT,
                                FlexboxLayout.LayoutParams.WRAP_CONTENT
                        );
                // Top and right margins of one margin, rounded to whole pixels, space the chips
                // apart as they wrap into rows.
                layoutParams.setMargins(0, Math.round(margin), Math.round(margin), 0);
                btn.setLayoutParams(layoutParams);

                selectFillHistoryLayout.addView(btn);
                viewStyler.begin()
                        .backgroundColors("#FFFFFF","#E8E8E8")
                        .cornerRadius(30f)
                        .stroke(1f, "#3E95C1")
                        .pressedStroke(1f, "#3E95C1")
                        .padding(6.0f, 6.0f, 10.0f, 10.0f)
                        .applyTo(btn);
                btn.setText(name);
                btn.setTextColor(Color.parseColor("#3E95C1"));
                // Unit 2 is TypedValue.COMPLEX_UNIT_SP. The button text dimension in pixels is
                // converted with ViewUtils.pxToDp and then applied as sp.
                btn.setTextSize(2, ViewUtils.pxToDp(getResources().getDimension(R.dimen.text_size_button), this));
                // The lambda captures this iteration's values, so each chip fills in its own
                // entry.
                btn.setOnClickListener(view -> fillForm(titleName, name, phone, view));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void findViews() {
        // 找到主要佈局
        backgroundLayout = findViewById(R.id.backgroundLayout);

        // 找到標題佈局
        titleLayout = findViewById(R.id.titleLayout);
        titleText = findViewById(R.id.titleText);
        closeButton = findViewById(R.id.closeBtn);

        // 找到主要內容佈局
        contentLayout = findViewById(R.id.contentLayout);
        selectFillHistoryLayout = findViewById(R.id.selectFillHistoryLayout);
        personTitleEditText = findViewById(R.id.personTitleEditText);
        personNameEditText = findViewById(R.id.personNameEditText);
        personPhoneEditText = findViewById(R.id.personPhoneEditText);
        behalfPickUpApplyButton = findViewById(R.id.behalfPickUpApplyBtn);
    }

    private void setListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithAnimation();
            }
        });

        behalfPickUpApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks title, then name, then phone. The first blank one shows an error and
                // stops. isBlank treats whitespace-only input as empty, but the values are sent
                // without trimming.
                if (personTitleEditText.getText().toString().isBlank()) {
                    AlertDialogBuilder.with(SchoolSecurityBehalfPickUpApplyActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessage("請填寫接送人稱謂")
                            .show();
                    return;
                }
                if (personNameEditText.getText().toString().isBlank()) {
                    AlertDialogBuilder.with(SchoolSecurityBehalfPickUpApplyActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessage("請填寫接送人姓名")
                            .show();
                    return;
                }
                if (personPhoneEditText.getText().toString().isBlank()) {
                    AlertDialogBuilder.with(SchoolSecurityBehalfPickUpApplyActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessage("請填寫接送人手機號碼")
                            .show();
                    return;
                }
                submitApply();
            }
        });
    }

    /**
     * 初始化動畫
     */
    private void initAnimations() {
        // 從底部滑入的動畫
        slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideInAnimation.setRepeatMode(Animation.REVERSE);
        slideInAnimation.setDuration(animationDuration);

        // 向底部滑出的動畫
        slideOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        slideOutAnimation.setRepeatMode(Animation.REVERSE);
        slideOutAnimation.setDuration(animationDuration);
    }

    /**
     * Setting INVISIBLE with slideOutAnimation attached plays the slide-down. The finally block
     * schedules finish after animationDuration even if that throws, so the screen still closes.
     * The timer cancels itself after its single run.
     */
    private void closeWithAnimation() {
        try {
            // 滑動離開動畫
            backgroundLayout.setAnimation(slideOutAnimation);
            backgroundLayout.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            final java.util.Timer timer = new java.util.Timer();
            timer.schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            finish();
                            timer.cancel();
                        }
                    },
                    animationDuration
            );
        }
    }

    /**
     * The "getFillHistoryData" name must match its case in onApiSuccess, which passes the first
     * result object to showFillHistory.
     */
    private void loadFillHistory() {
        try {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            JSONObject param = new JSONObject();
            param.put("parid", parentInfo.getParentId());

            ApiRequest2 apiRequest = new ApiRequest2(this);
            apiRequest.request("getFillHistoryData", session.getTargetUrlBase(),
                    "web-pickup/res/pickup_v2/get_auth_rel_list",
                    param, session.getToken(), 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the person's three fields as typed, plus the parent's id, name and phone from
     * parentInfo. "newBehalfPickUpApply" selects the result handling in onApiSuccess.
     */
    private void submitApply() {
        try {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            JSONObject param = new JSONObject();
            param.put("rel_name", personNameEditText.getText().toString());
            param.put("rel_pos", personTitleEditText.getText().toString());
            param.put("rel_tel", personPhoneEditText.getText().toString());
            param.put("parid", parentInfo.getParentId());
            param.put("par_name", parentInfo.getParentName());
            param.put("par_tel", parentInfo.getParentPhone());

            ApiRequest2 apiRequest = new ApiRequest2(this);
            apiRequest.request("newBehalfPickUpApply", session.getTargetUrlBase(),
                    "web-pickup/res/pickup_v2/new_auth_rel",
                    param, session.getToken(), 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onApiError(String apiName, String returnCode, JSONObject message) {
        // The server's error payload is logged before the dialog is dismissed.
        AppLog.debug(classSimpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + message);

        try {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // Falls back to a generic string when the payload has no "message".
            String errorMsg;
            if (message.has("message")) {
                errorMsg = message.getString("message");
            } else {
                errorMsg = getString(R.string.unkoown_error);
            }

            // Drops everything up to the first colon, so "ERR:Timeout" shows "Timeout". With no
            // colon, indexOf gives -1, the start becomes 0, and the whole text is shown.
            String msg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            AlertDialogBuilder.with(SchoolSecurityBehalfPickUpApplyActivity.this)
                    .setTitle(getString(R.string.error))
                    .setMessage(msg)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject extra, JSONArray resultAry) throws JSONException {
        AppLog.debug(classSimpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + resultAry.toString(4) + " extra = " + extra);

        try {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // Only the first element of resultAry is read for either request. An unknown api name
            // just dismisses the dialog.
            switch (apiName) {
                case "getFillHistoryData":
                    // An empty history result leaves the chip area as it was.
                    if (resultAry.length() > 0) {
                        showFillHistory(resultAry.optJSONObject(0));
                    }
                    break;

                case "newBehalfPickUpApply":
                    if (resultAry.length() > 0) {
                        // A missing "value" defaults to 0 and counts as failure. Only a positive
                        // value means the authorization was created.
                        int value = resultAry.optJSONObject(0).optInt("value", 0);
                        if (value > 0) {
                            Toast.makeText(this, "授權成功", Toast.LENGTH_SHORT).show();
                            // The result is set before the close animation so the calling screen
                            // receives RESULT_OK when this one finishes.
                            setResult(Activity.RESULT_OK);
                            closeWithAnimation();
                        } else {
                            // On failure the form stays open with its input, so the user can
                            // retry.
                            Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // An empty result array is reported as a failed authorization, the same as
                        // a non-positive value.
                        Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
