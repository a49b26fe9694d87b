package tw.com.gartavan.app.scss12.schapp.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import account.AccountManager;
import api.ApiClient2;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.LoadingDialog;
import base.BaseActivity;
import callback.ApiCallback;
import camera.CameraCapture;
import model.UserProfile;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * Scans a QR code with the camera (a photo decoded with zxing). Two codes are known: a parent's
 * registration code (AccountParentQrcodeActivity: URL-safe Base64 of {"method":
 * "qrcodeParRegCheck", authcode, phone, deviceid}), which the signed-in teacher confirms on the
 * school's server; and a web page's sign-in request (JSON with "uuid", and auth_type, title,
 * device, location, time, identity_code), which AuthorizeWebLoginActivity lets the user allow.
 */
public class QrcodeCheckActivity extends BaseActivity implements ApiCallback {

    private AlleTextView resultText;
    private LoadingDialog loadingDialog;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_check);
        resultText = findViewById(R.id.resultText);
        findViewById(R.id.scanBtn).setOnClickListener(v -> scan());
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        if (savedInstanceState == null) {
            scan();
        } else if (savedInstanceState.getString("photo") != null) {
            photo = new File(savedInstanceState.getString("photo"));
        }
    }

    private void scan() {
        photo = new CameraCapture(this).takePhoto();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photo != null) {
            outState.putString("photo", photo.getPath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CameraCapture.REQUEST_CAMERA || resultCode != RESULT_OK || photo == null) {
            return;
        }
        String text = decode(photo);
        if (text == null) {
            resultText.setText("找不到QR Code，請再掃描一次");
            return;
        }
        handleCode(text);
    }

    /** The QR code's text in the photo, or null when it shows none. */
    static String decode(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        read(file, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1600) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = read(file, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    private static Bitmap read(File file, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private void handleCode(String text) {
        JSONObject parentCode = parentCode(text);
        if (parentCode != null) {
            confirmParent(parentCode);
            return;
        }
        try {
            JSONObject webLogin = new JSONObject(text);
            if (webLogin.has("uuid")) {
                Intent intent = new Intent(this, AuthorizeWebLoginActivity.class);
                for (Iterator<String> keys = webLogin.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, webLogin.optString(key));
                }
                startActivity(intent);
                finish();
                return;
            }
        } catch (JSONException e) {
            // not JSON: not a code of this app
        }
        resultText.setText("無法辨識的QR Code");
    }

    /** A parent's registration code, decoded; null for any other text. */
    static JSONObject parentCode(String text) {
        try {
            JSONObject code = new JSONObject(new String(Base64.decode(text, Base64.URL_SAFE), StandardCharsets.UTF_8));
            return "qrcodeParRegCheck".equals(code.optString("method")) ? code : null;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    /** The teacher confirms the parent's registration on the school's server. */
    private void confirmParent(JSONObject code) {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        if (user == null || !"sch".equals(user.getUserType())) {
            resultText.setText("家長註冊的QR Code需由教職員掃描");
            return;
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        try {
            code.put("schno", user.getSchoolNo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resultText.setText("家長手機：" + code.optString("phone"));
        new ApiClient2(this).callMethod("qrcodeParRegCheck", GlobalConfig.getInstance().getTargetUrlBase(), code,
                GlobalConfig.getInstance().getAccessToken());
    }

    @Override
    public void onApiSuccess(JSONArray result, String apiName, JSONObject answer) {
        loadingDialog.dismiss();
        JSONObject row = result.optJSONObject(0);
        resultText.setText(row != null && row.optInt("value") > 0 ? "已完成家長註冊驗證" : "家長註冊驗證失敗");
    }

    @Override
    public void onApiError(JSONObject error, String apiName) {
        AppLog.d(tag, "ApiName = " + apiName + " para = " + error);
        loadingDialog.dismiss();
        String message = error.optString("message", getString(R.string.unkoown_error));
        resultText.setText(message.substring(message.indexOf(":") + 1));
    }
}
