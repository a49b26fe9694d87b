/*
 * Shows one charge's payment code, either as three barcodes requested from the server or as a QR
 * code built on the device, chosen by the "type" intent extra. onCreate sets the shared session,
 * and then initialize parses the "data" extra into chargeData, binds the views, fills them and
 * wires the listeners. For the barcode type, requestBarcode posts the student and charge ids
 * through ApiRequest, and onApiSuccess passes a "getBarcode" result to showBarcodes, which draws
 * the barcodes and sets the date and amount again. The save button writes the QR view's picture to
 * an image file named after the charge, and the help button opens a description dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import util.DateUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Locale;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import callback.ApiCallback;
import qrcode.QrCodeGenerator;
import account.AccountManager;
import model.UserProfile;
import base.BaseActivity;

public class PayeasyCodeImageActivity extends BaseActivity implements ApiCallback {
    /**
     * The simple class name, taken after the last dot; for example "a.b.PayeasyCodeImageActivity"
     * gives "PayeasyCodeImageActivity". It is used as the log tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * The UK format groups thousands with commas and uses a dot for decimals. initialize caps it
     * at three fraction digits, so 12345.5 shows as "12,345.5".
     */
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
    private GlobalConfig session;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;
    /**
     * Parsed from the "data" extra. It stays null when parsing throws a JSONException.
     */
    private JSONObject chargeData;
    /**
     * Holds "barcode" or "qrcode", which picks the layout and title in showChargeInfo. Any other
     * value skips both branches.
     */
    private String payType;
    private AlleTextView saveBtn;
    private AlleTextView titleText;
    private AlleTextView dateText;
    private AlleTextView moneyText;
    private AlleTextView barcodeText1;
    private AlleTextView barcodeText2;
    private AlleTextView barcodeText3;
    private ImageView qrCodeImage;
    private ImageView barcodeImage1;
    private ImageView barcodeImage2;
    private ImageView barcodeImage3;
    private LinearLayout lineBtnLayout;
    private LinearLayout qrcodeBtnLayout;
    private LinearLayout barcodeLayout;
    private LinearLayout questionBtn;
    private LinearLayout qrcodeLayout;
    QrCodeGenerator codeGenerator;

    private void initialize() {
        this.userProfile = AccountManager.getInstance(this).getUserProfile();
        this.setupNavigationBar();
        this.numberFormat.setMaximumFractionDigits(3);
        codeGenerator = new QrCodeGenerator(this);

        // Sets this window's screen brightness override to the maximum of 1.0 while the activity
        // is in front.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 1.0f;
        getWindow().setAttributes(params);
        // Order matters: showChargeInfo reads payType and chargeData and fills the bound views,
        // and setListeners needs the views. session is already set by onCreate.
        this.readIntentExtras();
        this.bindViews();
        this.showChargeInfo();
        this.setListeners();
    }

    private void readIntentExtras() {
        String data = getIntent().getStringExtra("data");
        payType = getIntent().getStringExtra("type");
        try {
            // A parse failure is only printed, so chargeData stays null and showChargeInfo later
            // takes its error-dialog branch for the charge details.
            chargeData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onBackClick(View view) {
        this.closeActivity();
    }

    private void showChargeInfo() {
        if (payType.equals("barcode")) {
            //繳費類型為Barcode,隱藏QRCode按鈕
            qrcodeBtnLayout.setVisibility(View.GONE);
            // For barcodes the visible part shows only the barcode layout. The lineBtn row stays,
            // and the QR button row and QR layout are hidden.
            titleText.setText("三段式條碼");
            //繳費類型為Barcode,顯示Barcode layout
            barcodeLayout.setVisibility(View.VISIBLE);
            qrcodeLayout.setVisibility(View.GONE);
            // The barcode images are not known yet. They are filled in later, when the getBarcode
            // response reaches showBarcodes.
            this.requestBarcode();
        } else if (payType.equals("qrcode")) {
            //繳費類型為Qrcode,隱藏Line按鈕
            lineBtnLayout.setVisibility(View.GONE);
            titleText.setText("網路銀行APP Qrcode付款");
            barcodeLayout.setVisibility(View.GONE);
            qrcodeLayout.setVisibility(View.VISIBLE);
            try {
                // The "qrcode" value is URL-encoded as UTF-8 before it goes into the QR image, so
                // "a b&c" becomes "a+b%26c". Every Java platform supports UTF-8, so the catch
                // below is never reached for that reason.
                Bitmap qrImage = codeGenerator.createQrCode(URLEncoder.encode(chargeData.optString("qrcode"), "UTF-8"));
                qrCodeImage.setImageBitmap(qrImage);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (this.chargeData != null) {
            String charge_name = this.chargeData.optString("charge_name");
            // charge_money is stored as text and parsed as a decimal. For example "1500" is shown
            // by moneyText as "1,500元".
            Double charge_money = Double.parseDouble(this.chargeData.optString("charge_money"));
            String charge_status = this.chargeData.optString("charge_status");
            JSONArray charge_items = this.chargeData.optJSONArray("charge_items");
            String charge_sdate = this.chargeData.optString("charge_sdate");
            String charge_edate = this.chargeData.optString("charge_edate");
            // Both ends go through DateUtil.formatDate with style "7" and are joined as
            // "start~end".
            String charge_date_interval = String.format("%s~%s", DateUtil.formatDate(charge_sdate, false, "7"), DateUtil.formatDate(charge_edate, false, "7"));
            String charge_memo = this.chargeData.optString("charge_memo");

            dateText.setText(charge_date_interval);
            moneyText.setText(numberFormat.format(charge_money).concat("元"));

            // Status "1", "p" or "P" takes this branch. It builds a paid date from charge_date
            // plus charge_time with style "0", or from charge_date alone with style "7" when
            // charge_time is empty.
            if (charge_status.equals("1") || charge_status.equalsIgnoreCase("p")) {
                String charge_date = this.chargeData.optString("charge_date");
                String charge_time = this.chargeData.optString("charge_time");
                charge_sdate = DateUtil.formatDate(charge_date.concat(charge_time), false, "0");
                if (charge_time.equals("")) {
                    charge_sdate = DateUtil.formatDate(charge_date, false, "7");
                }
                String charge_unit = this.chargeData.optString("charge_unit");
            } else {
                // For other statuses, the days from today (DateUtil.getCurrentDate(8)) to the end
                // date are computed and only written to the debug log.
                String current_date = DateUtil.getCurrentDate(8);
                int dayCount = DateUtil.daysBetween(current_date, charge_edate);
                AppLog.d(this.className, "dayCount = " + dayCount);
            }
        } else {
            // Reached when chargeData is null, that is, when the "data" extra did not parse.
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("\u627e\u4e0d\u5230\u5b78\u96dc\u8cbb\u8cc7\u6599").setPositiveButton(R.string.confirm, null).show();
        }
    }


    private void bindViews() {
        saveBtn = findViewById(R.id.saveBtn);
        titleText = findViewById(R.id.titleText);
        dateText = findViewById(R.id.dateText);
        moneyText = findViewById(R.id.moneyText);
        barcodeText1 = findViewById(R.id.barcodeText1);
        barcodeText2 = findViewById(R.id.barcodeText2);
        barcodeText3 = findViewById(R.id.barcodeText3);
        qrCodeImage = findViewById(R.id.qrcode);
        barcodeImage1 = findViewById(R.id.barcode1);
        barcodeImage2 = findViewById(R.id.barcode2);
        barcodeImage3 = findViewById(R.id.barcode3);
        lineBtnLayout = findViewById(R.id.lineBtn);
        qrcodeBtnLayout = findViewById(R.id.qrcodeBtn);
        barcodeLayout = findViewById(R.id.barcodeLayout);
        questionBtn = findViewById(R.id.questionBtn);
        qrcodeLayout = findViewById(R.id.qrcodeLayout);
    }

    private void setListeners() {
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap that the shared session judges too close to the previous one.
                if (session.isRapidClick()) {
                    return;
                }
                // The saved image is the QR view's drawing cache, meaning what that view currently
                // draws.
                qrCodeImage.buildDrawingCache();
                Bitmap bmap = qrCodeImage.getDrawingCache();

                // The file name is charge_name followed by "QRCode". Success is judged only by
                // whether a file exists at the returned path, which picks one of the two toasts.
                String imgPath = PermissionUtil.saveBitmap(PayeasyCodeImageActivity.this, bmap, String.format("%sQRCode", PayeasyCodeImageActivity.this.chargeData.optString("charge_name")));
                File file = new File(imgPath);
                if (file.exists()) {
                    Toast.makeText(PayeasyCodeImageActivity.this, "\u5132\u5b58\u6210\u529f", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(PayeasyCodeImageActivity.this, "\u5132\u5b58\u5931\u6557", Toast.LENGTH_LONG).show();
                }
            }
        });
        questionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PayeasyCodeImageActivity.this.session.isRapidClick()) {
                    return;
                }
                showLineDescription();
            }
        });
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        View.OnClickListener backButtonClickListener = view -> this.onBackClick(view);
        ImageView backButton = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, backButtonClickListener);
        navigationBar.setTitleText("學雜費繳費");
        navigationBar.addLeftView(backButton);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds the bar when the container is empty. When a fragment already occupies it, for
        // example after recreation with saved fragment state, that fragment is replaced so two
        // bars are not stacked.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }


    /**
     * Only the first element of the response array is used, and an empty array shows an error
     * dialog and leaves the barcode views blank. Each of barcode_1 to barcode_3 is drawn by
     * codeGenerator.createBarcode, loaded into its image view through Glide, and set as the
     * matching text. The date range and amount are formatted exactly as in showChargeInfo.
     */
    private void showBarcodes(JSONArray datas) throws JSONException {
        if (datas.length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("\u6c92\u6709\u53d6\u5f97BARCODE\u8cc7\u8a0a").setPositiveButton(R.string.confirm, null).show();
            return;
        }
        JSONObject barcodeData = datas.getJSONObject(0);

        String barcode_1_text = barcodeData.optString("barcode_1");
        Bitmap barcode_1_img = codeGenerator.createBarcode(barcode_1_text);
        String barcode_2_text = barcodeData.optString("barcode_2");
        Bitmap barcode_2_img = codeGenerator.createBarcode(barcode_2_text);
        String barcode_3_text = barcodeData.optString("barcode_3");
        Bitmap barcode_3_img = codeGenerator.createBarcode(barcode_3_text);
        String charge_sdate = this.chargeData.optString("charge_sdate");
        String charge_edate = this.chargeData.optString("charge_edate");
        String charge_date_interval = String.format("%s~%s", DateUtil.formatDate(charge_sdate, false, "7"), DateUtil.formatDate(charge_edate, false, "7"));
        dateText.setText(charge_date_interval);
        Double charge_money = Double.parseDouble(this.chargeData.optString("charge_money"));
        moneyText.setText(numberFormat.format(charge_money).concat("元"));
        Glide.with(this).load(barcode_1_img).into(barcodeImage1);
        barcodeText1.setText(barcode_1_text);
        Glide.with(this).load(barcode_2_img).into(barcodeImage2);
        barcodeText2.setText(barcode_2_text);
        Glide.with(this).load(barcode_3_img).into(barcodeImage3);
        barcodeText3.setText(barcode_3_text);
    }

    private void showLineDescription() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_payeasy_line_description, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlleTextView confirmButton = dialogView.findViewById(R.id.confirmBtn);

        // 建立 AlertDialog 對象
        final AlertDialog dialog = builder.create();

        // 移除 AlertDialog 背景
        Window window = dialog.getWindow();
        // Color 0 is fully transparent, so only the inflated layout's own drawing is visible.
        window.setBackgroundDrawable(new ColorDrawable(0));

        // 設置確定按鈕的點擊事件
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 點擊確定按鈕，關閉 AlertDialog
                dialog.dismiss();
            }
        });

        // 顯示 AlertDialog
        dialog.show();
    }

    @Override
    public void onApiSuccess(JSONArray datas, String apiName, JSONObject parameters) throws JSONException {
        AppLog.d(this.className, "ApiName = " + apiName + " para = " + datas);
        // Only "getBarcode" results are acted on. Any other API name is logged and ignored.
        if (apiName.equals("getBarcode")) {
            this.showBarcodes(datas);
        }
    }

    public void closeActivity() {
        this.finish();
    }

    @Override
    public void onApiError(JSONObject datas, String apiName) {
        AppLog.d(this.className, "ApiName = " + apiName + " para = " + datas);
        try {
            switch (apiName) {
                case "getPrint":
                case "getBarcode":
                case "getReceipt":
                    // The progress dialog is dismissed only for these three API names, and only
                    // when one exists. Every name then goes on to the error dialog.
                    if (this.progressDialog != null) {
                        this.progressDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
            String errMsg = datas.has("message") ? datas.getString("message") : this.getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E01:Not found" becomes "Not found". With
            // no colon, indexOf gives -1 and substring(0) keeps the whole message.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errMsg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // session must be set before initialize because the save and help listeners call
        // session.isRapidClick().
        this.session = GlobalConfig.getInstance();
        this.session.addActivity(this);
        this.setContentView(R.layout.models_payeasy_code_image);
        this.initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KeyEvent.KEYCODE_BACK. Only the first press, not an auto-repeat, closes
        // the activity and consumes the event.
        if (keyCode == 4 && event.getRepeatCount() == 0) {
            this.closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends schno from the profile and stdno and charge_id from chargeData. optInt gives 0 when
     * charge_id is missing or not a number. The request goes to the session's base URL with its
     * access token, and errors while building it are only printed.
     */
    public void requestBarcode() {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("schno", this.userProfile.getSchoolNo());
            parameters.put("stdno", this.chargeData.optString("stdno"));
            parameters.put("charge_id", this.chargeData.optInt("charge_id"));
            ApiRequest request = new ApiRequest(this);
            request.post(this.session.getTargetUrlBase(), parameters, this.session.getAccessToken());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
