/*
 * Shows one counseling work record as a server-defined form, and lets the user save, submit or
 * delete it, or view its sign-off history. The record id comes from the launching intent, and
 * loadForm requests the form definition. The answer comes back through the ApiCallback methods,
 * where onResponse picks its branch by API name. It fills the form through the shared FormBuilder,
 * stores signFlow and reveals the action cards that match the returned view type. The save, submit
 * and delete buttons read the same FormBuilder and recordUuid, so they only act on real data after
 * the getForm response has been handled.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import rk.ApiClient4;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSettings;
import app.core.FormBuilder;

import wh.SignFlowViewFactory;

import model.UserProfile;

import base.BaseActivity;

import callback.ApiCallback;

public class CounselingRecordActivity extends BaseActivity implements ApiCallback {
    /**
     * Simple class name used as the log tag, for example "a.b.CounselingRecordActivity" becomes
     * "CounselingRecordActivity"; with no dot, lastIndexOf gives -1, so the whole name is kept.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppSettings session;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;
    private FormBuilder formBuilder;
    private AlleTextView tvTag, tvHint;
    private CardView cardTag, cardSave, cardSubmit, cardDelete;
    private LinearLayout layoutJsonView, layoutApproveRecord;
    /**
     * Id of the record being shown, taken from the "uuid" extra; it is null or blank for a new
     * record, which keeps the delete card hidden in onResponse.
     */
    private String recordUuid;
    /**
     * Starts as an empty array, so opening the history before getForm returns shows an empty list;
     * onResponse replaces it, and it becomes null when the response has no "sign_flow" array, a
     * case showSignFlowDialog checks for.
     */
    private JSONArray signFlow = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_counseling_record);
        AppSettings.getInstance().addActivity(this);
        this.initialize();
    }

    /**
     * The order matters: views must be bound before listeners are attached and before cardTag is
     * toggled, and loadForm runs last because its response adds views into layoutJsonView.
     */
    private void initialize() {
        this.session = AppSettings.getInstance();
        this.userProfile = account.AccountManager.getInstance(this).getProfile();
        this.progressDialog = new ProgressDialog(this);
        this.formBuilder = new FormBuilder(this);

        this.bindViews();
        this.setupClickListeners();
        this.setupNavigationBar();

        this.recordUuid = this.getIntent().getStringExtra("uuid");
        String worklibDesc = this.getIntent().getStringExtra("worklib_desc");
        // jsoup's isBlank treats null as blank, so a missing "worklib_desc" extra hides the tag
        // card just like an empty one.
        if (StringUtil.isBlank(worklibDesc)) {
            this.cardTag.setVisibility(View.GONE);
        } else {
            this.cardTag.setVisibility(View.VISIBLE);
            this.tvTag.setText(worklibDesc);
        }

        this.loadForm(this.recordUuid);
    }

    private void bindViews() {
        this.cardTag = this.findViewById(R.id.cardview_tag);
        this.tvTag = this.findViewById(R.id.tv_tag);
        this.layoutJsonView = this.findViewById(R.id.linear_jsonview);
        this.cardSave = this.findViewById(R.id.cardview_save);
        this.cardSubmit = this.findViewById(R.id.cardview_submit);
        this.cardDelete = this.findViewById(R.id.cardview_delete);
        this.layoutApproveRecord = this.findViewById(R.id.linear_approve_record);
        this.tvHint = this.findViewById(R.id.tv_hint);
    }

    private void setupClickListeners() {
        // getFormModel returns null when a required field is blank, after showing its own alert,
        // so no confirmation is offered in that case. The values are captured before the dialog
        // opens, and status "1" means a plain save.
        this.cardSave.setOnClickListener(v -> {
            final JSONObject formData = this.getFormModel();
            if (formData != null) {
                DialogInterface.OnClickListener positiveButtonListener = (DialogInterface dialog, int which) -> {
                    this.saveRecord("1", formData);
                };
                new AlertDialog.Builder(CounselingRecordActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("確定儲存？")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, positiveButtonListener)
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
        // Same flow as save, but status "2" routes saveRecord to the submit API.
        this.cardSubmit.setOnClickListener(v -> {
            final JSONObject formData = this.getFormModel();
            if (formData != null) {
                DialogInterface.OnClickListener positiveButtonListener = (DialogInterface dialog, int which) -> {
                    this.saveRecord("2", formData);
                };
                new AlertDialog.Builder(CounselingRecordActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("確定提交？")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, positiveButtonListener)
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
        // Deletes by recordUuid; the card is only made visible in onResponse when that id is
        // non-blank.
        this.cardDelete.setOnClickListener(v -> {
            new AlertDialog.Builder(CounselingRecordActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage("確定刪除？")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> {
                        this.deleteRecord(this.recordUuid);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        });
        this.layoutApproveRecord.setOnClickListener(v -> {
            this.showSignFlowDialog(this.signFlow);
        });
    }

    /**
     * Uses add when the container is empty and replace otherwise, so a second call swaps the bar
     * instead of stacking another fragment on top.
     */
    private void setupNavigationBar() {
        final NavigationBar navigationBar = NavigationBar.createDefault();
        View.OnClickListener leftClickListener = this::onBackClicked;
        View leftButton = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, leftClickListener);
        navigationBar.addLeftView(leftButton);
        navigationBar.setTitleText("學生輔導工作");

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    private void onBackClicked(View v) {
        this.closeScreen();
    }

    /**
     * Android's JSONObject.put drops the key when the value is null, so for a new record "recUuid"
     * is left out of the request. put only throws for a null name or a non-finite number, and
     * neither can occur here.
     */
    protected void loadForm(String recUuid) {
        JSONObject para = new JSONObject();
        try {
            para.put("keyword", "getForm");
            para.put("form_json", "WORKREC.json");
            para.put("recUuid", recUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient4 cl = new ApiClient4(this);
        cl.getForm("getForm", this.session.getTargetUrlBase(), para,
                this.session.getAccessToken());
    }

    /**
     * recStatus "1" maps to "setWorkrec_save" and "2" to "setWorkrec_submit", and onResponse
     * matches those same names. Any other status leaves apiName empty, which falls to the switch's
     * default branch.
     */
    protected void saveRecord(String recStatus, JSONObject models) {
        JSONObject para = new JSONObject();
        try {
            para.put("recStatus", recStatus);
            para.put("recUuid", this.recordUuid);
            para.put("models", models);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String apiName = "";
        if ("1".equals(recStatus)) {
            // 儲存
            apiName = "setWorkrec_save";
        } else if ("2".equals(recStatus)) {
            // 提交
            apiName = "setWorkrec_submit";
        }
        ApiClient4 cl = new ApiClient4(this);
        cl.setWorkrec(apiName, this.session.getTargetUrlBase(), para, this.session.getAccessToken());
    }

    /**
     * The "delWorkrec" name passed here is the one onResponse matches to report the outcome of the
     * delete.
     */
    protected void deleteRecord(String recUuid) {
        JSONObject para = new JSONObject();
        try {
            para.put("recUuid", recUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient4 cl = new ApiClient4(this);
        cl.delWorkrec("delWorkrec", this.session.getTargetUrlBase(), para,
                this.session.getAccessToken());
    }

    /**
     * Builds the history dialog from dialog_counseling, with only a close button: the confirm card
     * is hidden and the cancel card is relabeled.
     */
    private void showSignFlowDialog(JSONArray signFlow) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_counseling, null);
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        dialog = builder.create();

        AlleTextView tvTitle = dialogView.findViewById(R.id.tv_title);
        ImageView imgCancel = dialogView.findViewById(R.id.img_cancel);
        LinearLayout linear = dialogView.findViewById(R.id.linear);
        CardView cardviewCancel = dialogView.findViewById(R.id.cardview_cancel);
        AlleTextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        CardView cardviewConfirm = dialogView.findViewById(R.id.cardview_confirm);
        AlleTextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);

        tvTitle.setText("簽核歷程");
        tvCancel.setText("關閉");
        cardviewConfirm.setVisibility(View.GONE);
        // The flag stays true until the first entry with an empty sign_status, and only that entry
        // is created with true. For example, a non-empty status followed by two empty ones gives
        // false, true, false for indexes 0, 1 and 2.
        if (signFlow != null) {
            // 尋找第一個還沒簽核的審核者
            boolean foundNextSigner = true;
            for (int i = 0; i < signFlow.length(); i++) {
                if (signFlow.optJSONObject(i).optString("sign_status").isEmpty() && foundNextSigner) {
                    View signFlowView = SignFlowViewFactory.createView(this, signFlow.optJSONObject(i), i, true);
                    linear.addView(signFlowView);
                    foundNextSigner = false;
                } else {
                    View signFlowView = SignFlowViewFactory.createView(this, signFlow.optJSONObject(i), i, false);
                    linear.addView(signFlowView);
                }
            }
        }

        imgCancel.setOnClickListener(v -> dialog.dismiss());
        cardviewCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Builds the "worklib" option list from each entry's "code", skipping entries whose need_title
     * is "1". For example, entries with need_title "1", "0" and none give the codes of the second
     * and third. It runs before buildView in onResponse, so the options are set before the form
     * view is created.
     */
    private void applyWorklib(JSONArray worklibList) {
        Map<String, List<String>> options = new HashMap<>();
        List<String> desc_child = new ArrayList<>();
        for (int i = 0; i < worklibList.length(); i++) {
            JSONObject obj = worklibList.optJSONObject(i);
            if (obj.has("need_title") && "1".equals(obj.optString("need_title"))) {
                // entries that need a title are left out of the options
            } else {
                desc_child.add(obj.optString("code"));
            }
        }
        options.put("worklib", desc_child);
        formBuilder.linkField("worklib", "work_title");
        formBuilder.setOptions(options);
    }

    /**
     * collectValues comes first so that getValue reads what is currently on screen. Keys are
     * checked in array order, and the first required key with a blank value raises an alert and
     * returns null, so nothing is sent.
     */
    private JSONObject getFormModel() {
        formBuilder.collectValues();
        String[] keys = new String[]{"fill_date", "worklib", "target", "work_title", "work_date", "work_session",
                "work_peo1", "work_peo0", "work_hours", "work_place", "work_content", "work_role", "work_session,"};
        JSONObject model = new JSONObject();
        for (String key : keys) {
            try {
                // The trailing-comma key stands for indexed entries "work_session,0" through
                // "work_session,9". Only those whose value is "true" are added, as boolean true,
                // while the plain "work_session" key is handled as text.
                if (key.startsWith("work_session,")) {
                    for (int i = 0; i < 10; i++) {
                        // An exception at any index, such as a null value, ends the remaining
                        // indexes for this key. The catch below logs it and moves on to the next
                        // key.
                        boolean check = formBuilder.getValue(key + i).equals("true");
                        if (check) {
                            model.put(key + i, check);
                        }
                    }
                } else {
                    String value = formBuilder.getValue(key);

                    if (formBuilder.isRequired(key) && StringUtil.isBlank(value)) {
                        showAlert(getString(R.string.notice), String.format("%s 尚未填寫", formBuilder.getLabel(key)));
                        return null;
                    } else {
                        model.put(key, value);
                    }
                    // work_week is derived from a non-blank work_date through DateUtil.getWeekday,
                    // so it is never entered separately.
                    if ("work_date".equals(key) && !StringUtil.isBlank(value)) {
                        model.put("work_week", DateUtil.getWeekday(value));
                    }
                    // Role "5" carries an extra free-text field, which is copied only when that
                    // role is chosen.
                    if ("work_role".equals(key) && "5".equals(value)) {
                        model.put("work_role,5.other", formBuilder.getValue("work_role,5.other"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppLog.d(logTag, "model = " + model);
        return model;
    }

    @Override
    public void onError(JSONObject error, String ApiName) {
        try {
            this.progressDialog.dismiss();
            // Keeps the text after the first colon, for example "Error: timeout" becomes "
            // timeout" with its leading space. With no colon, indexOf gives -1, so the full
            // message is shown.
            String errorMsg = error.has("message") ? error.getString("message") :
                    getString(R.string.unkoown_error);
            String extractMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            this.showAlert(getString(R.string.error), extractMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONArray para, String ApiName, JSONObject extra) throws JSONException {
        AppLog.d(logTag, "ApiName = " + ApiName + ", para = " + para + ", extra = " + extra);
        switch (ApiName) {
            case "getForm":
                // worklib_list
                if (extra.has("worklib_list")) {
                    applyWorklib(extra.optJSONArray("worklib_list"));
                }

                // json_view
                if (para.length() > 0) {
                    this.signFlow = para.optJSONObject(0).optJSONArray("sign_flow");
                    String jsonView = para.optJSONObject(0).optString("json_view");
                    // json_view is a string holding JSON, so it is parsed here, and a malformed
                    // value throws JSONException out of this method.
                    this.layoutJsonView.addView(formBuilder.buildView(new JSONObject(jsonView)));
                }

                // view_type
                String viewType = extra.optString("view_type");
                // "viewCase" reveals the history link and hides the hint. "modifyCase" reveals
                // save and submit, and also delete with the hint hidden, but only for an existing
                // record.
                if ("viewCase".equals(viewType)) {
                    this.layoutApproveRecord.setVisibility(View.VISIBLE);
                    this.tvHint.setVisibility(View.GONE);
                }
                if ("modifyCase".equals(viewType)) {
                    this.cardSave.setVisibility(View.VISIBLE);
                    this.cardSubmit.setVisibility(View.VISIBLE);
                    if (!StringUtil.isBlank(this.recordUuid)) {
                        this.tvHint.setVisibility(View.GONE);
                        this.cardDelete.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case "setWorkrec_save":
                // A first object whose "value" is above 0 counts as success, while a missing value
                // reads as 0 and fails. RESULT_OK is set before finishing so the calling screen
                // can see that the record changed.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "儲存成功", Toast.LENGTH_SHORT).show();
                    this.setResult(RESULT_OK);
                    this.closeScreen();
                } else {
                    // A server "msg" is shown when present; otherwise a fixed failure text is
                    // used.
                    String msg = extra.has("msg") ? extra.optString("msg") : "儲存失敗";
                    showAlert(getString(R.string.notice), msg);
                }
                break;
            case "setWorkrec_submit":
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();
                    this.setResult(RESULT_OK);
                    this.closeScreen();
                } else {
                    String msg = extra.has("msg") ? extra.optString("msg") : "提交失敗";
                    showAlert(getString(R.string.notice), msg);
                }
                break;
            case "delWorkrec":
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "刪除成功", Toast.LENGTH_SHORT).show();
                    this.setResult(RESULT_OK);
                    this.closeScreen();
                } else {
                    String msg = extra.has("msg") ? extra.optString("msg") : "刪除失敗";
                    showAlert(getString(R.string.notice), msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A single confirm button with no listener only dismisses the alert, and cancel is disabled so
     * the user must press it.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setCancelable(false);
        builder.setPositiveButton(R.string.confirm, null);
        builder.show();
    }

    /**
     * Public so the back button and every successful response can end the screen in one place.
     */
    public void closeScreen() {
        this.finish();
    }
}
