package tw.com.gartavan.app.scss12.schapp.models.card_people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import account.AccountManager;
import app.core.GlobalConfig;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.models.certificate.ChiayiCertificateActivity;
import tw.com.gartavan.app.scss12.schapp.models.certificate.MyCertificateActivity;
import tw.com.ischool.ntpc.R;

/**
 * The citizen card module as the homepage opens it (CardPeopleListActivity, no extras) and the
 * payment screens it opens, with the school-server stand-in answering its cards. Tests that answer
 * otherwise (no cards, an error) change a copy of stubs/server/data.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPeopleTest {

    private static final Path DATA = copyOfData();

    static {
        System.setProperty("ntpc.server.data", DATA.toString());
    }

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static int tests;

    private static Path copyOfData() {
        return SchoolServerRule.copyOfData("card-people-data");
    }

    @AfterClass
    public static void forgetData() {
        System.clearProperty("ntpc.server.data");
    }

    @Before
    public void cardsAndALaterClock() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(++tests));
        // The stand-in's cards (getList.json): a card in use, a reissue waiting for payment, a stopped card.
        Files.copy(new File("stubs/server/data/getList.json").toPath(), DATA.resolve("getList.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void answerCards(JSONArray cards) throws IOException {
        answer("getList.json", "{\"result\":" + cards + "}");
    }

    private static void answer(String name, String json) throws IOException {
        Files.write(DATA.resolve(name), json.getBytes(StandardCharsets.UTF_8));
    }

    private static void signIn(String schno) throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "std").put("idno", "A123456789")
                .put("name", "王小明").put("schname", "新北國小").put("schno", schno).put("clsno", "301")
                .put("cardno", "0012345678").put("target_url", "https://school.example/").put("access_token", "token-1"));
    }

    private static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
        settle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SchoolServerStub.Request sent(String apiName) {
        for (SchoolServerStub.Request request : server.requests()) {
            if (apiName.equals(request.apiName)) {
                return request;
            }
        }
        return null;
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private CardPeopleListActivity openModule() throws Exception {
        CardPeopleListActivity activity = Robolectric.buildActivity(CardPeopleListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CardPeopleListActivity.class)).setup().get();
        SchoolServerRule.awaitMain(() -> ((TextView) activity.findViewById(R.id.statusText)).getText().length() > 0);
        settle();
        return activity;
    }

    private CardPeoplePaymentActivity openPayment(String cardentityid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardPeoplePaymentActivity.class).putExtra("cardentityid", cardentityid);
        ActivityController<CardPeoplePaymentActivity> controller = Robolectric.buildActivity(CardPeoplePaymentActivity.class, intent).setup();
        payment = controller;
        // the loading dialog is an AlertDialog too: wait for the answer's own
        SchoolServerRule.awaitMain(() -> text(controller.get(), R.id.cardPayFeeText).length() > 0
                || (alertMessage() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)));
        settle();
        return controller.get();
    }

    private ActivityController<CardPeoplePaymentActivity> payment;

    // ---- jobs ----

    @Test
    public void studentSeesTheCardInUse() throws Exception {
        signIn("014569");
        CardPeopleListActivity activity = openModule();

        assertEquals("{\"method\":\"getList\"}", sent("getList").body);
        assertEquals("新北市學生卡", text(activity, R.id.cardTypeText));
        assertEquals("開卡使用中", text(activity, R.id.statusText));
        assertEquals("A123456789", text(activity, R.id.keyoutText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reportLossBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.applyBtn).getVisibility());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test
    public void reissuedCardIsPaidAtAConvenienceStore() throws Exception {
        signIn("014569");
        CardPeopleListActivity activity = openModule();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        settle();

        assertEquals("尚未繳費", text(activity, R.id.paymentStatusText));
        tap(activity.findViewById(R.id.paymentBtn));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1002, started.requestCode);
        assertEquals("9002", started.intent.getStringExtra("cardentityid"));

        CardPeoplePaymentActivity pay = openPayment("9002");
        assertEquals("$200", text(pay, R.id.cardPayFeeText));
        assertEquals("2024-09-05 申請辦卡", text(pay, R.id.cardPayDateText));
        // Online payment only for the school codes that have it.
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.cardPayCreditBtn).getVisibility());
        tap(pay.findViewById(R.id.cardPayConvenienceBtn));

        Intent next = shadowOf(pay).getNextStartedActivity();
        CardPeopleCodeImageActivity codes = Robolectric.buildActivity(CardPeopleCodeImageActivity.class, next).setup().get();
        assertEquals("130930Z01", text(codes, R.id.barcodeText1));
        assertEquals("0930000000200", text(codes, R.id.barcodeText3));
        assertEquals("200元", text(codes, R.id.moneyText));
        assertEquals("2024/09/05~2024/09/30", text(codes, R.id.dateText));
    }

    @Test
    public void onlinePaymentOpensThePayPageAndConfirmsOnReturn() throws Exception {
        signIn("050101");
        CardPeoplePaymentActivity pay = openPayment("9002");
        assertEquals(View.VISIBLE, pay.findViewById(R.id.cardPayLineBtn).getVisibility());

        tap(pay.findViewById(R.id.cardPayCreditBtn));
        SchoolServerRule.awaitMain(() -> shadowOf(pay).peekNextStartedActivity() != null);
        JSONObject body = new JSONObject(sent("insertOnlinePay").body);
        assertEquals("tspg", body.getString("pay_method"));
        assertEquals("9002", body.getString("source_id"));
        Intent page = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://pay.example/web-card_fill/pay?source_id=9002", page.getDataString());

        // Back from the pay page: the result is asked for once.
        payment.pause().resume();
        SchoolServerRule.awaitMain(() -> "繳費成功".equals(alertMessage()));
        assertEquals("tspg", new JSONObject(sent("updatePayConfirm").body).getString("pay_method"));
    }

    @Test
    public void reportingALossOpensTheReportScreenForThatCard() throws Exception {
        signIn("014569");
        CardPeopleListActivity activity = openModule();

        tap(activity.findViewById(R.id.reportLossBtn));
        Dialog confirm = ShadowDialog.getLatestDialog();
        tap(confirm.findViewById(R.id.confirmBtn));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1243, started.requestCode);
        assertEquals("9001", GlobalConfig.getInstance().getUserInfo().getString("cardentityid"));
        CardPeopleReportLossActivity report = Robolectric.buildActivity(CardPeopleReportLossActivity.class, started.intent).setup().get();
        assertEquals("新北市學生卡", text(report, R.id.cardNameText));
    }

    @Test
    public void withoutCardsOnlyApplyingIsOffered() throws Exception {
        answerCards(new JSONArray());
        signIn("014569");
        CardPeopleListActivity activity = openModule();

        assertEquals("您目前沒有實體卡片", text(activity, R.id.statusText));
        assertEquals(View.GONE, activity.findViewById(R.id.viewPager).getVisibility());
        tap(activity.findViewById(R.id.applyBtn));
        assertEquals(CardPeopleApplyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void digitalCardOpensTheCountysCertificate() throws Exception {
        signIn("014569");
        tap(openModule().findViewById(R.id.digitalCardBtn));
        assertEquals(MyCertificateActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        signIn("200101");
        tap(openModule().findViewById(R.id.digitalCardBtn));
        assertEquals(ChiayiCertificateActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- rules and error paths ----

    @Test
    public void applyingIsRefusedWhileACardIsInUse() throws Exception {
        signIn("014569");
        CardPeopleListActivity activity = openModule();

        // The plus in the title bar taps the (hidden) apply button.
        activity.onPlusClick();
        settle();

        assertEquals("您尚有開卡使用中的卡片，不可申請補發卡。", alertMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownCardShowsNotFoundAndCloses() throws Exception {
        signIn("014569");
        CardPeoplePaymentActivity pay = openPayment("1234");

        assertEquals("找不到卡片資訊", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(true, pay.isFinishing());
    }

    @Test
    public void listErrorShowsTheMessageAfterItsCode() throws Exception {
        answer("getList.json", "{\"http_status\": 401, \"message\": \"E01:登入逾時，請重新登入\"}");
        signIn("014569");
        Robolectric.buildActivity(CardPeopleListActivity.class).setup();
        SchoolServerRule.awaitMain(() -> alertMessage() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

        assertEquals("登入逾時，請重新登入", alertMessage());
    }

    @Test
    public void cardPagerIsAsTallAsItsCard() throws Exception {
        signIn("014569");
        CardPeopleListActivity activity = openModule();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));

        CardPeopleListActivity.CardPagerAdapter adapter = (CardPeopleListActivity.CardPagerAdapter) pager.getAdapter();
        assertNotNull(adapter.getCardView(0));
        assertEquals(adapter.getCardView(0).getMeasuredHeight() + pager.getPaddingTop() + pager.getPaddingBottom(), pager.getMeasuredHeight());
    }
}
