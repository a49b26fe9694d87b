/*
 * Shows a card's three barcodes with their texts, the amount and the valid date range, all read
 * from the card object in GlobalConfig's user info. onCreate registers the activity with
 * GlobalConfig and calls initialize. initialize sets up the navigation bar, the number format, the
 * barcode generator and full window brightness, then loads the card data, binds the views and
 * fills them. That order matters because showCardInfo needs the generator, the views and the data
 * already in place. Without user info, an error dialog is shown instead, and both the back key and
 * the bar's back arrow finish the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import util.DateUtil;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import qrcode.QrCodeGenerator;

import app.core.GlobalConfig;

import model.UserProfile;

import account.AccountManager;

import base.BaseActivity;

public class CardPeopleCodeImageActivity extends BaseActivity {

    // Views
    private ImageView barcodeImage1, barcodeImage2, barcodeImage3;
    private AlleTextView barcodeText1, barcodeText2, barcodeText3, moneyText, dateText;

    // Fields
    QrCodeGenerator barcodeEncoder;
    private JSONObject cardData;
    /**
     * Locale.UK groups thousands with commas and uses a period for decimals; initialize caps it at
     * three fraction digits, so 1234.5 shows as "1,234.5" and 12.34567 as "12.346".
     */
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
    private UserProfile userProfile;
    private GlobalConfig sessionManager;

    // ============================================================
    // 進入點 / Lifecycle
    // ============================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.sessionManager = GlobalConfig.getInstance();
        this.sessionManager.addActivity(this);
        setContentView(R.layout.models_card_people_code_image);
        initialize();
    }

    private void initialize() {
        this.userProfile = AccountManager.getInstance(this).getProfile();
        setupNavigationBar();
        this.numberFormat.setMaximumFractionDigits(3);
        this.barcodeEncoder = new QrCodeGenerator(this);
        // Full screen brightness so the barcodes can be scanned
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = 1.0f;
        getWindow().setAttributes(layoutParams);
        loadCardData();
        bindViews();
        showCardInfo();
        onInitComplete();
    }

    private void loadCardData() {
        // The shared user info is what CardPeoplePaymentActivity fills with the card returned by
        // getPayment; a null result is handled in showCardInfo.
        this.cardData = GlobalConfig.getInstance().getUserInfo();
    }

    private void onInitComplete() {
    }

    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.createDefault();
        navBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, view -> this.onBackClick(view)));
        navBar.setTitleText("線上補發卡");
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // When the container already holds a fragment, replace swaps it for the new bar instead of
        // stacking a second one; either branch commits the transaction.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navBar);
            transaction.commit();
        }
    }

    private void bindViews() {
        dateText = findViewById(R.id.dateText);
        moneyText = findViewById(R.id.moneyText);
        barcodeText1 = findViewById(R.id.barcodeText1);
        barcodeText2 = findViewById(R.id.barcodeText2);
        barcodeText3 = findViewById(R.id.barcodeText3);
        barcodeImage1 = findViewById(R.id.barcode1);
        barcodeImage2 = findViewById(R.id.barcode2);
        barcodeImage3 = findViewById(R.id.barcode3);
    }

    private void showCardInfo() {
        if (this.cardData != null) {
            // money must be a numeric string: a missing key gives an empty string, and parseDouble
            // then throws NumberFormatException.
            Double val = Double.parseDouble(this.cardData.optString("money"));
            String sdate = this.cardData.optString("sdate");
            String edate = this.cardData.optString("edate");
            // Builds the range as start~end, each side passed through DateUtil.formatDate with the
            // same arguments.
            String dateStr = String.format("%s~%s", DateUtil.formatDate(sdate, false, "7"), DateUtil.formatDate(edate, false, "7"));
            String code1 = this.cardData.optString("barcode_1");
            // Each barcode string is encoded to a bitmap, then loaded into its ImageView through
            // Glide with the raw code shown as text beside it.
            Bitmap bitMap1 = this.barcodeEncoder.createBarcode(code1);
            String code2 = this.cardData.optString("barcode_2");
            Bitmap bitMap2 = this.barcodeEncoder.createBarcode(code2);
            String code3 = this.cardData.optString("barcode_3");
            Bitmap bitMap3 = this.barcodeEncoder.createBarcode(code3);
            Glide.with(this).load(bitMap1).into(barcodeImage1);
            barcodeText1.setText(code1);
            Glide.with(this).load(bitMap2).into(barcodeImage2);
            barcodeText2.setText(code2);
            Glide.with(this).load(bitMap3).into(barcodeImage3);
            barcodeText3.setText(code3);
            // The UK format plus the 元 suffix turns a money value of "1500" into "1,500元".
            moneyText.setText(this.numberFormat.format(val) + "元");
            dateText.setText(dateStr);
        } else {
            // Without card data no view is filled; the confirm button only dismisses the dialog,
            // leaving the activity open.
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("繳費三段式條碼資訊").setPositiveButton(R.string.confirm, null).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK; only its first press (repeat count 0) is handled here, and
        // any other key or a held-down repeat goes to the default handling.
        if (keyCode != 4 || event.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, event);
        }
        goBack();
        return true;
    }

    // ============================================================
    // 事件處理 / Event Handlers
    // ============================================================

    private void onBackClick(View v) {
        this.goBack();
    }

    public void goBack() {
        finish();
    }

}
