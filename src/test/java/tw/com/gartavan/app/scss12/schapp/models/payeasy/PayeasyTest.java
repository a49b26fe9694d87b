package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * The tuition payment code (PayeasyCodeImageActivity, the charge as JSON in "data" and "barcode" or
 * "qrcode" in "type") and the mobile barcode carrier setting that the homepage's settings open
 * (PayeasySettingActivity), with the school-server stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class PayeasyTest {

    private static final String CHARGE = "{\"charge_id\":501,\"stdno\":\"113001\",\"charge_name\":\"113學年度上學期學雜費\","
            + "\"charge_money\":\"3500\",\"charge_status\":\"0\",\"charge_sdate\":\"20241001\",\"charge_edate\":\"20241031\","
            + "\"qrcode\":\"TWQRP://payment?amt=3500&id=501\"}";

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "par").put("idno", "P123456789")
                .put("schno", "014601").put("target_url", "https://school.example/").put("access_token", "token-pay"));
    }

    private static PayeasyCodeImageActivity openCode(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayeasyCodeImageActivity.class)
                .putExtra("type", type).putExtra("data", CHARGE);
        return Robolectric.buildActivity(PayeasyCodeImageActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void barcodeAsksTheServerForTheChargesThreeBarcodes() throws Exception {
        PayeasyCodeImageActivity activity = openCode("barcode");
        SchoolServerRule.awaitMain(() -> !text(activity.getWindow().getDecorView(), R.id.barcodeText3).isEmpty());

        SchoolServerStub.Request sent = server.requests().get(0);
        assertEquals("getBarcode", sent.apiName);
        JSONObject body = new JSONObject(sent.body);
        assertEquals("014601", body.getString("schno"));
        assertEquals("113001", body.getString("stdno"));
        assertEquals(501, body.getInt("charge_id"));
        assertEquals("三段式條碼", text(activity.getWindow().getDecorView(), R.id.titleText));
        assertEquals("2024/10/01~2024/10/31", text(activity.getWindow().getDecorView(), R.id.dateText));
        assertEquals("3,500元", text(activity.getWindow().getDecorView(), R.id.moneyText));
        assertEquals("131130RU1", text(activity.getWindow().getDecorView(), R.id.barcodeText1));
        assertEquals("113021000003500", text(activity.getWindow().getDecorView(), R.id.barcodeText3));
        assertEquals(View.GONE, activity.findViewById(R.id.qrcodeBtn).getVisibility());
    }

    @Test
    public void qrcodeIsDrawnHereWithoutAsking() throws Exception {
        PayeasyCodeImageActivity activity = openCode("qrcode");

        assertEquals("網路銀行APP Qrcode付款", text(activity.getWindow().getDecorView(), R.id.titleText));
        assertNotNull(((ImageView) activity.findViewById(R.id.qrcode)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.lineBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.barcodeLayout).getVisibility());
        assertTrue(server.requests().isEmpty());
    }

    private static PayeasySettingActivity openSetting() {
        return Robolectric.buildActivity(PayeasySettingActivity.class, new Intent()).setup().get();
    }

    /** The dialog that the answer brings (after the "資料處理中" progress dialog). */
    private static AlertDialog answerDialog() throws InterruptedException {
        SchoolServerRule.awaitMain(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !"資料處理中".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void send(PayeasySettingActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.phoneCodeEdit)).setText(code);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.findViewById(R.id.sendBtn).performClick();
    }

    @Test
    public void aKnownCarrierIsSavedAndConfirmed() throws Exception {
        PayeasySettingActivity activity = openSetting();
        send(activity, "/ABC+123");
        AlertDialog answer = answerDialog();

        SchoolServerStub.Request sent = server.requests().get(0);
        assertEquals("getPhoneCode", sent.apiName);
        assertEquals("/ABC+123", new JSONObject(sent.body).getString("phoneCode"));
        assertEquals("儲存成功", shadowOf(answer).getMessage().toString());
        assertEquals("/ABC+123", PreferenceManager.getDefaultSharedPreferences(activity).getString("PAYEASY_PHONE_CODE", ""));

        PayeasySettingActivity again = openSetting();
        assertEquals("/ABC+123", ((EditText) again.findViewById(R.id.phoneCodeEdit)).getText().toString());
    }

    @Test
    public void anUnknownCarrierIsNotSaved() throws Exception {
        PayeasySettingActivity activity = openSetting();
        send(activity, "/XYZ+999");

        assertEquals("手機條碼載具(/XYZ+999)不存在", shadowOf(answerDialog()).getMessage().toString());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("PAYEASY_PHONE_CODE", ""));
    }

    @Test
    public void anEmptyCarrierIsNotSent() {
        PayeasySettingActivity activity = openSetting();
        send(activity, "");

        assertEquals("請輸入手機條碼載具", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().isEmpty());
    }
}
