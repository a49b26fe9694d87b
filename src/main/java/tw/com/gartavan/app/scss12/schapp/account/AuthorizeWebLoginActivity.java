/*
 * Shows a pending web-login request passed in by intent extras and lets the user approve or refuse
 * it. onCreate closes any earlier live copy of this screen, attaches the session, sets the layout
 * and blocks back presses, so the user can leave only through a result dialog. init fills the
 * views and wires the two buttons. Both buttons call sendAuthorize, which posts the decision with
 * the stored uuid and auth_type and then shows a dialog whose button finishes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import base.BaseActivity;

import model.ChatManager;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import network.ApiRequest;

import app.AppContext;

import app.core.AppLog;
import core.AppSession;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AuthorizeWebLoginActivity extends BaseActivity {
    /**
     * Built from the runtime class name after its last dot, so a subclass would log under its own
     * short name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private String uuid;
    private String identityCode;
    private String authType;
    private AppSession session;

    private ChatManager chatManager;

    private AlleTextView tvTitle;
    private AlleTextView tvDevice;
    private AlleTextView tvLocation;
    private AlleTextView tvTime;
    private LinearLayout layoutDevice;
    private LinearLayout layoutLocation;
    private LinearLayout layoutTime;
    private Button btnConfirm;
    private Button btnReject;

    /**
     * Weak, so this static field never keeps a destroyed activity in memory. It lets a new launch
     * find and finish the previous screen.
     */
    private static WeakReference<AuthorizeWebLoginActivity> activeInstance;

    /**
     * Copies uuid and auth_type into fields for sendAuthorize. Each optional detail row shows only
     * when its extra is non-empty, and the title falls back to a fixed string.
     */
    private void bindLoginInfo() {
        Intent intent = getIntent();
        uuid = intent.getStringExtra("uuid");
        identityCode = intent.getStringExtra("identity_code");
        authType = intent.getStringExtra("auth_type");
        String title = intent.getStringExtra("title");
        String device = intent.getStringExtra("device");
        String location = intent.getStringExtra("location");
        String time = intent.getStringExtra("time");
        chatManager = AppContext.from(this).getChatManager();

        tvTitle.setText((title == null || title.isEmpty()) ? "授權登入" : title);

        // Every row is made visible first, so a row hidden by an empty value appears again when
        // the method runs with a value present.
        layoutDevice.setVisibility(View.VISIBLE);
        layoutLocation.setVisibility(View.VISIBLE);
        layoutTime.setVisibility(View.VISIBLE);

        if (device != null && !device.isEmpty()) {
            tvDevice.setText(device);
        } else {
            layoutDevice.setVisibility(View.GONE);
        }

        if (location != null && !location.isEmpty()) {
            tvLocation.setText(location);
        } else {
            layoutLocation.setVisibility(View.GONE);
        }

        if (time != null && !time.isEmpty()) {
            tvTime.setText(time);
        } else {
            layoutTime.setVisibility(View.GONE);
        }
    }

    /**
     * findViews must run first because the bind, style and listener steps all use the view fields
     * it sets.
     */
    private void init() {
        findViews();
        bindLoginInfo();
        setButtonStyles();
        setListeners();
    }

    private void onConfirm(View view) {
        sendAuthorize(true);
    }

    private void onReject(View view) {
        sendAuthorize(false);
    }

    /**
     * Both buttons get a transparent fill with rounded corners and a 1-width outline. Only the
     * outline colour differs.
     */
    private void setButtonStyles() {
        ShapeBuilder.with(this)
                .setSolidColor("#00000000")
                .setCornerRadius(8)
                .setStroke(1, "#D20E0E")
                .applyTo(btnReject);

        ShapeBuilder.with(this)
                .setSolidColor("#00000000")
                .setCornerRadius(8)
                .setStroke(1, "#007BA1")
                .applyTo(btnConfirm);

    }

    private void findViews() {
        tvTitle = findViewById(R.id.tv_title);
        tvDevice = findViewById(R.id.tv_device);
        tvLocation = findViewById(R.id.tv_location);
        tvTime = findViewById(R.id.tv_time);
        layoutDevice = findViewById(R.id.layout_device);
        layoutLocation = findViewById(R.id.layout_location);
        layoutTime = findViewById(R.id.layout_time);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnReject = findViewById(R.id.btn_reject);
    }

    private void setListeners() {
        btnConfirm.setOnClickListener(view -> onConfirm(view));
        btnReject.setOnClickListener(view -> onReject(view));
    }

    /**
     * The whole call sits in the try because JSONObject.put can throw. If it does, the error is
     * only logged, no request is sent and no dialog appears, so the screen stays open.
     */
    private void sendAuthorize(boolean acceptLogin) {
        try {
            JSONObject param = new JSONObject();
            param.put("method", "app_authorize_weblogin");
            // A missing uuid or auth_type is sent as an empty string, so the key is always present
            // in the request.
            param.put("uuid", uuid != null ? uuid : "");
            param.put("accept_login", String.valueOf(acceptLogin));
            param.put("auth_type", authType != null ? authType : "");
            param.put("device_id", session.getDeviceId());
            ApiRequest apiRequest = new ApiRequest(session.getApiUrl(), "web-app_program/service/oauth_data/qrcode_sso/update");
            apiRequest
                    .setToken(session.getAccessToken())
                    .setParams(param)
                    .execute("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject extra) {
                            // Success needs all of these: approval was chosen, there is a first
                            // row, and its "value" is above 0. So [{"value":1}] after confirm
                            // counts as success. Any reply after reject counts as failure, and
                            // optInt makes a missing value count as 0.
                            boolean success = acceptLogin
                                    && result.length() > 0
                                    && result.optJSONObject(0) != null
                                    && result.optJSONObject(0).optInt("value") > 0;
                            DialogBuilder.with(AuthorizeWebLoginActivity.this)
                                    .setCancelable(false)
                                    .setTitle(success ? "授權成功" : (acceptLogin ? "授權失敗" : "已拒絕授權"))
                                    .setMessage(success ? "請回網頁查看，謝謝。" : "")
                                    .setPositiveButton("確定", view -> finishFromResult(view))
                                    .show();
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            AppLog.error(tag, "webapi_postAuthorize fail: " + errorMsg);
                            // The dialog cannot be cancelled and back presses do nothing, so its
                            // button is the only way off the screen.
                            DialogBuilder.with(AuthorizeWebLoginActivity.this)
                                    .setCancelable(false)
                                    .setTitle("授權失敗")
                                    .setMessage(errorMsg)
                                    .setPositiveButton("確定", view -> finishFromFailure(view))
                                    .show();
                        }

                        private void finishFromResult(View view) {
                            finish();
                        }

                        private void finishFromFailure(View view) {
                            finish();
                        }
                    });
        } catch (JSONException e) {
            AppLog.exception(tag, "webapi_postAuthorize error", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only one authorization screen stays open. If an older one is still alive and not already
        // finishing, it is closed before this one registers itself.
        Activity currentInstance = activeInstance != null ? activeInstance.get() : null;
        if (currentInstance != null && !currentInstance.isFinishing()) {
            currentInstance.finish();
        }
        activeInstance = new WeakReference<>(this);

        // The session must be set before init, because the button handlers read its URL, token and
        // device id.
        session = AppSession.getInstance();
        session.attach(this);

        setContentView(R.layout.activity_authorize_web_login);

        // Back press is swallowed; the user must confirm or reject
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

            }
        });

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still points here. An older screen destroyed after a
        // newer one registered therefore leaves the newer reference in place.
        if (activeInstance != null && activeInstance.get() == this) {
            activeInstance = null;
        }
    }
}
