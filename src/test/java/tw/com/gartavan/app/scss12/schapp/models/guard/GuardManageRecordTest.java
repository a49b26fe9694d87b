package tw.com.gartavan.app.scss12.schapp.models.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/** One person of the school gate: the cards by status, stopping a card, the gate records, the validity, the photo. */
@RunWith(RobolectricTestRunner.class)
public class GuardManageRecordTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        String login = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        AccountManager.getInstance().setUser(new JSONObject(login).getJSONObject("user"));
    }

    /** A regular visitor as the homepage's 門禁人員 row hands it over (typed extras). */
    private static Intent visitor() {
        return new Intent().putExtra("solbasid", 35).putExtra("reqoutid", 0).putExtra("type", "sol")
                .putExtra("idno", "F223456789").putExtra("teaname", "李大明").putExtra("phone", "0922-333-444")
                .putExtra("group", "").putExtra("picture", "").putExtra("limit_sdate", "20240901")
                .putExtra("limit_edate", "20991231").putExtra("con_user", "").putExtra("con_time", "")
                .putExtra("solsrgp", "[]");
    }

    private JSONObject body(String apiName) throws Exception {
        SchoolServerStub.Request last = null;
        for (SchoolServerStub.Request r : server.requests()) if (apiName.equals(r.apiName) || r.path.endsWith("/" + apiName)) last = r;
        return last == null ? null : new JSONObject(last.body);
    }

    private int count(String apiName) {
        int n = 0;
        for (SchoolServerStub.Request r : server.requests()) if (apiName.equals(r.apiName) || r.path.endsWith("/" + apiName)) n++;
        return n;
    }

    private static AlertDialog shownDialog() {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) found = (AlertDialog) d;
        }
        return found;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static RecyclerView rows(Activity screen, int count) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 6000);
        return list;
    }

    private GuardManageRecord open() {
        return Robolectric.buildActivity(GuardManageRecord.class, visitor()).setup().get();
    }

    @Test
    public void cardsShowTheirStatus() throws Exception {
        GuardManageRecord screen = open();
        RecyclerView list = rows(screen, 7);

        assertEquals("李大明", text(screen, R.id.nameText));
        assertEquals("人員效期：188/12/31", text(screen, R.id.card_limitText));
        JSONObject sent = body("card/select");
        assertEquals("getCardList", sent.getString("method"));
        assertEquals("F223456789", sent.getString("idno"));
        assertEquals("效期至114/12/31", text(list.getChildAt(0), R.id.cardText));
        assertEquals("可使用", text(list.getChildAt(1), R.id.cardText));
        assertEquals("無卡片外觀碼", text(list.getChildAt(2), R.id.rfid_keyout));
        assertEquals("無數位證", text(list.getChildAt(2), R.id.cardText));
        assertEquals("不可使用", text(list.getChildAt(3), R.id.cardText));
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.deleteImg).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(4).findViewById(R.id.layout).getVisibility());
    }

    @Test
    public void aUsableCardIsStopped() throws Exception {
        GuardManageRecord screen = open();
        rows(screen, 7).getChildAt(0).findViewById(R.id.deleteImg).performClick();
        AlertDialog confirm = shownDialog();
        TextView message = confirm.findViewById(android.R.id.message);
        assertEquals("確定停用「0012345678」?", message.getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SchoolServerRule.awaitMain(() -> count("deleteRfid") == 1 && count("card/select") == 2);
        assertEquals(11, body("deleteRfid").getInt("id"));
        assertEquals("註銷成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRecordsTabSearchesTheLastThirtyDays() throws Exception {
        GuardManageRecord screen = open();
        rows(screen, 7);
        screen.onTabChanged(1);
        RecyclerView list = rows(screen, 3);

        JSONObject sent = body("guard/select");
        assertEquals("01", sent.getString("classify"));
        assertEquals("F223456789", sent.getString("key"));
        assertEquals(DateUtil.now(8), sent.getString("edate"));
        assertEquals(DateUtil.addDays(DateUtil.now(8), -30), sent.getString("sdate"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dateLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.addText).getVisibility());
        assertTrue(text(list.getChildAt(0), R.id.come_timeText).endsWith("入校"));
        assertEquals("", text(list.getChildAt(1), R.id.leave_timeText));
    }

    @Test
    public void theValidityIsSaved() throws Exception {
        GuardManageRecord screen = open();
        rows(screen, 7);
        screen.findViewById(R.id.card_limitText).performClick();
        AlertDialog range = shownDialog();
        assertEquals("113/09/01", text(range.getWindow().getDecorView(), R.id.sdateText));
        range.getWindow().getDecorView().findViewById(R.id.confirmText).performClick();
        SchoolServerRule.awaitMain(() -> count("updateSol") == 1 && screen.isFinishing());

        JSONObject sent = body("updateSol");
        assertEquals(35, sent.getInt("solbasid"));
        assertEquals("20240901", sent.getString("sdate"));
        assertEquals("20991231", sent.getString("edate"));
        assertEquals("113", sent.getString("seyear"));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePersonIsDeletedFromTheBar() throws Exception {
        GuardManageRecord screen = open();
        rows(screen, 7);
        ViewGroup bar = screen.findViewById(R.id.modeltopLayout);
        clickLastImage(bar);
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SchoolServerRule.awaitMain(() -> count("deleteSol") == 1 && screen.isFinishing());
        assertEquals(35, body("deleteSol").getInt("solbasid"));
        assertEquals("deleteSol", body("deleteSol").getString("method"));
    }

    /** The record with its rows loaded and the photo's menu open. */
    private GuardManageRecord photoMenu() throws Exception {
        GuardManageRecord screen = open();
        rows(screen, 7);
        screen.findViewById(R.id.pictureImg).performClick();
        return screen;
    }

    @Test
    public void thePhotoIsRemoved() throws Exception {
        GuardManageRecord screen = photoMenu();
        shownDialog().getWindow().getDecorView().findViewById(R.id.tv_delete).performClick();
        SchoolServerRule.awaitMain(() -> count("updateSolHeadshot") == 1);
        assertEquals("", body("updateSolHeadshot").getString("picture"));
        assertEquals(35, body("updateSolHeadshot").getInt("solbasid"));
    }

    @Test
    public void aPickedPhotoBecomesThePersonsHeadshot() throws Exception {
        GuardManageRecord screen = photoMenu();
        shownDialog().getWindow().getDecorView().findViewById(R.id.tv_edit).performClick();
        shadowOf(shownDialog()).clickOnItem(1); // 圖片庫
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        File photo = new File(screen.getCacheDir(), "visitor.png");
        Files.copy(Paths.get("src/main/res/drawable/homepage_mascot.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        SchoolServerRule.awaitMain(() -> count("updateSolHeadshot") == 1);
        assertEquals("visitor.png (" + photo.length() + " bytes)", body("appparser/save").getString("file"));
        assertEquals("/central/webapi/upload/upload/visitor.png", body("updateSolHeadshot").getString("picture"));
    }

    @Test
    public void anOutsideTeacherHasNoPhotoEditorAndNoValidityDialog() throws Exception {
        GuardManageRecord screen = Robolectric.buildActivity(GuardManageRecord.class,
                visitor().putExtra("type", "req").putExtra("solbasid", 0).putExtra("reqoutid", 8)
                        .putExtra("limit_edate", "").putExtra("phone", "")).setup().get();
        rows(screen, 7);
        assertEquals(View.GONE, screen.findViewById(R.id.card_limitText).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.phoneLinear).getVisibility());
        screen.findViewById(R.id.pictureImg).performClick();
        assertEquals(null, shownDialog());
    }

    @Test
    public void addingACardOpensTheAddScreenWithThePerson() throws Exception {
        GuardManageRecord screen = open();
        rows(screen, 7);
        screen.findViewById(R.id.addText).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(GuardManageRecordAddCard.class.getName(), add.getComponent().getClassName());
        assertEquals(35, add.getIntExtra("solbasid", 0));
        GuardManageRecordAddCard page = Robolectric.buildActivity(GuardManageRecordAddCard.class, add).setup().get();
        assertEquals("李大明", text(page, R.id.tv_name));
    }

    @Test
    public void confirmingTheCardDialogBeforeAScanAsksForOneAndSendsNothing() throws Exception {
        GuardManageRecord screen = open();
        java.lang.reflect.Field field = GuardManageRecord.class.getDeclaredField("cardDialog");
        field.setAccessible(true);
        AlertDialog card = (AlertDialog) field.get(screen);
        card.show();
        card.findViewById(R.id.confirmText).performClick();
        TextView message = shownDialog().findViewById(android.R.id.message);
        assertEquals("請感應或掃描數位證", message.getText().toString());
        assertTrue(card.isShowing());
        assertEquals(0, count("getRfidStatus"));
    }

    private static void clickLastImage(ViewGroup group) {
        View last = null;
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(group);
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof android.widget.ImageView && v.hasOnClickListeners()) last = v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        last.performClick();
    }
}
