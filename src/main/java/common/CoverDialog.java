package common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.util.AlertDialogBuilder;
import config.ApiUrls;
import network.ApiRequest;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * A parent's portrait-right cover application for one album photo (from the photo's detail
 * screen): the photo's name and the reason; 送出 posts the photo's uuid and the reason to the
 * album's cover-application program (album003), whose applications the album managers review in
 * AlbumCoverApplyReviewActivity. The caller makes it not cancelable, so 取消 closes it.
 */
public class CoverDialog extends Dialog {

    private final Activity activity;
    private final JSONObject photoData;
    private EditText reasonEditText;

    public CoverDialog(Activity activity, JSONObject photoData) {
        super(activity);
        this.activity = activity;
        this.photoData = photoData == null ? new JSONObject() : photoData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_album_cover);

        AlleTextView photoNameText = findViewById(R.id.photoNameText);
        photoNameText.setText(photoData.optString("picName", "尚無標題"));
        reasonEditText = findViewById(R.id.reasonEditText);
        findViewById(R.id.cancelBtn).setOnClickListener(v -> dismiss());
        findViewById(R.id.sendBtn).setOnClickListener(v -> send());
    }

    private void send() {
        String reason = reasonEditText.getText().toString().trim();
        if (reason.isEmpty()) {
            Toast.makeText(activity, "請輸入申請理由", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("uuid", photoData.optString("uuid"));
            body.put("applyReason", reason);
            GlobalConfig session = GlobalConfig.getInstance();
            String url = String.format("%s/album003/c/form1_body1_save", ApiUrls.getBasePath());
            new ApiRequest(session.getTargetUrlBase(), url)
                    .setBody(body)
                    .setToken(session.getAccessToken())
                    .send("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject response) {
                            AppLog.log("API_SUCCESS", "form1_body1_save = " + result);
                            Toast.makeText(activity, "已送出申請", Toast.LENGTH_SHORT).show();
                            dismiss();
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.log("API_FAIL", "form1_body1_save = " + errorMessage);
                            AlertDialogBuilder.with(activity)
                                    .setTitle(activity.getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
