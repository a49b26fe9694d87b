package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient3;
import app.core.GlobalConfig;
import base.BaseActivity;
import callback.ApiCallback;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * Edits a broadcast (the broadcast's 編輯 button). Extras: "ann" (the broadcast's detail),
 * "is_edit", "channel_name", "channel_uuid", "tg_chat_uuid". 儲存 sends method "updateEduAnnpush"
 * with the title and content; the answer closes the page with RESULT_OK.
 */
public class AppChannelEditActivity extends BaseActivity implements ApiCallback {

    private JSONObject ann = new JSONObject();
    private EditText titleEdit;
    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_channel_edit);
        try {
            ann = new JSONObject(getIntent().getStringExtra("ann"));
        } catch (JSONException | NullPointerException e) {
            ann = new JSONObject();
        }
        titleEdit = findViewById(R.id.titleEdit);
        contentEdit = findViewById(R.id.contentEdit);
        AlleTextView saveBtn = findViewById(R.id.saveBtn);
        titleEdit.setText(ann.optString("title"));
        contentEdit.setText(ann.optString("content"));
        saveBtn.setOnClickListener(v -> save());
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText(getIntent().getStringExtra("channel_name"));
    }

    private void save() {
        if (titleEdit.getText().toString().trim().isEmpty()) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("請輸入標題")
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("method", "updateEduAnnpush");
            params.put("detail_uuid", ann.optString("uuid"));
            params.put("channel_uuid", getIntent().getStringExtra("channel_uuid"));
            params.put("title", titleEdit.getText().toString());
            params.put("content", contentEdit.getText().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        GlobalConfig config = GlobalConfig.getInstance();
        new ApiClient3(this).request("updateEduAnnpush", config.getTargetUrlBase(), params, config.getAccessToken());
    }

    @Override
    public void onApiSuccess(JSONArray result, String apiName, JSONObject extra) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onApiError(JSONObject error, String apiName) {
        String message = error.optString("message", getString(R.string.unkoown_error));
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message.substring(message.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }
}
