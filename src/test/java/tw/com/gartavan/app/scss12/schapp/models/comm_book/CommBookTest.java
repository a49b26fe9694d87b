package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

@RunWith(RobolectricTestRunner.class)
public class CommBookTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        AccountManager.getInstance().setUser(new JSONObject(answer).getJSONObject("user"));
    }

    private SchoolServerStub.Request find(String apiName) {
        for (SchoolServerStub.Request request : server.requests()) {
            if (apiName.equals(request.apiName) || request.path.endsWith("/" + apiName)) {
                return request;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible view showing text under root, or null. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void clickText(View root, String text) {
        View view = withText(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theMainScreenListsTheFunctionsAndOpensTheSignaturesOfTheTeachersClass() {
        Activity main = Robolectric.buildActivity(CommMainActivity.class, new Intent()).setup().get();
        View root = main.findViewById(R.id.sideBarLayout);
        assertTrue(withText(root, "新增貼文") != null);

        clickText(root, "家長簽名");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CommSignActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("三年五班", next.getStringExtra("duty_clsname"));
    }

    @Test
    public void theSignaturesOfADateAreListedAndItsUnsignedParentsAreNotified() throws Exception {
        Activity sign = Robolectric.buildActivity(CommSignActivity.class,
                new Intent().putExtra("duty_clsname", "三年五班")).setup().get();
        RecyclerView list = sign.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("三年五班", ((TextView) sign.findViewById(R.id.tv_clsname)).getText().toString());
        assertTrue(find("list").query.contains("sign_date=" + DateUtil.now(8)));
        list.measure(0, 0);
        list.layout(0, 0, 480, 1000);
        assertEquals("王媽媽已簽名", ((TextView) list.getChildAt(0).findViewById(R.id.tv_sign)).getText().toString());
        assertEquals("12/16 07:35", ((TextView) list.getChildAt(0).findViewById(R.id.tv_time)).getText().toString());
        assertEquals("未簽名", ((TextView) list.getChildAt(1).findViewById(R.id.tv_sign)).getText().toString());

        // the notice of the day first shown names that day
        sign.findViewById(R.id.cardview_noti).performClick();
        SchoolServerRule.awaitMain(() -> find("notiSign") != null);
        assertEquals(DateUtil.now(8), new JSONObject(find("notiSign").body).getString("sign_date"));

        // the date bar's previous day: the list of that day, and the notice names it
        sign.findViewById(R.id.datebarPrev).performClick();
        String yesterday = DateUtil.addDays(DateUtil.now(8), -1);
        SchoolServerRule.awaitMain(() -> server.requests().size() == 3);
        assertTrue(server.requests().get(2).query.contains("sign_date=" + yesterday));

        sign.findViewById(R.id.cardview_noti).performClick();
        SchoolServerRule.awaitMain(() -> server.requests().size() == 4);
        SchoolServerStub.Request notice = server.requests().get(3);
        assertEquals("POST", notice.method);
        assertEquals(yesterday, new JSONObject(notice.body).getString("sign_date"));
    }

    private Activity openNewPost() throws Exception {
        Activity add = Robolectric.buildActivity(CommAnnAddActivity.class, new Intent()).setup().get();
        SchoolServerRule.awaitMain(() -> find("getStc") != null);
        idle();
        return add;
    }

    private static void pickClasses(Activity add, String grade) throws InterruptedException {
        // the classes come with getStc's answer: until then the picker opens without them
        SchoolServerRule.awaitMain(() -> {
            add.findViewById(R.id.card_clsno).performClick();
            idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            boolean loaded = withText(shown.getWindow().getDecorView(), grade) != null;
            if (!loaded) {
                shown.dismiss();
            }
            return loaded;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        clickText(root, grade);
        root.findViewById(R.id.card_confirm).performClick();
        idle();
    }

    private static void pickTime(Activity add, int layout, int day, int hour) {
        add.findViewById(layout).performClick();
        idle();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 11, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aPostWithClassesTimesAndAPhotoUploadsThePhotoAndIsSent() throws Exception {
        Activity add = openNewPost();
        pickClasses(add, "三年級");
        ViewGroup chips = add.findViewById(R.id.flex_clsno);
        assertEquals(2, chips.getChildCount());
        pickTime(add, R.id.linear_stime, 17, 8);
        pickTime(add, R.id.linear_etime, 18, 17);
        assertEquals("115/12/17 08:30", ((TextView) add.findViewById(R.id.tv_stime)).getText().toString());
        ((EditText) add.findViewById(R.id.edit_title)).setText("校外教學通知");
        ((EditText) add.findViewById(R.id.edit_cnt)).setText("請攜帶水壺");
        assertEquals("內容(5/300)", ((TextView) add.findViewById(R.id.tv_title_cnt)).getText().toString());

        // an attachment from the camera
        add.findViewById(R.id.card_add_file).performClick();
        idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(choices).performItemClick(0);
        idle();
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        // the camera app writes the photo where it was asked to
        try (OutputStream out = add.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        View resource = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) resource.findViewById(R.id.edit_title)).setText("集合地點");
        positive();
        assertEquals(1, ((ViewGroup) add.findViewById(R.id.linear_file)).getChildCount());

        add.findViewById(R.id.tv_right).performClick();
        idle();
        positive();
        SchoolServerRule.awaitMain(() -> add.isFinishing());

        assertTrue(find("appparser/save") != null);
        JSONObject sent = new JSONObject(find("newAnn").body);
        assertEquals("20261217", sent.getString("sdate"));
        assertEquals("0830", sent.getString("stime"));
        assertEquals("20261218", sent.getString("edate"));
        assertEquals("1730", sent.getString("etime"));
        assertEquals("校外教學通知", sent.getString("title"));
        assertEquals("請攜帶水壺", sent.getString("cnt"));
        assertEquals("014601", sent.getString("schno"));
        JSONArray classes = sent.getJSONArray("cls_list");
        assertEquals(2, classes.length());
        assertEquals("三年一班", classes.getJSONObject(0).getString("clsname"));
        JSONObject file = sent.getJSONArray("res_list").getJSONObject(0);
        assertEquals("02", file.getString("sou_type"));
        assertEquals("集合地點", file.getString("title"));
        assertTrue(file.getString("sou_cnt").matches("/central/webapi/upload/upload/IMG_\\d+\\.jpg"));
        assertEquals("新增貼文成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPostWithoutItsTimesIsStoppedWithTheCodesMessage() throws Exception {
        Activity add = openNewPost();
        add.findViewById(R.id.tv_right).performClick();
        idle();
        assertEquals("請選擇發佈對象", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        pickClasses(add, "四年級");
        add.findViewById(R.id.tv_right).performClick();
        idle();
        assertEquals("請選擇起迄時間", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(find("newAnn"));
    }

    /** A new post for 四年級 from the 20th 07:30 to the 21st 18:30, titled 閱讀週 with this content. */
    private Activity readingWeek(String content) throws Exception {
        Activity add = openNewPost();
        pickClasses(add, "四年級");
        pickTime(add, R.id.linear_stime, 20, 7);
        pickTime(add, R.id.linear_etime, 21, 18);
        ((EditText) add.findViewById(R.id.edit_title)).setText("閱讀週");
        ((EditText) add.findViewById(R.id.edit_cnt)).setText(content);
        return add;
    }

    @Test
    public void aPickedDocumentIsUploadedAndItsAnsweredPathPosted() throws Exception {
        Activity add = readingWeek("請看附件");
        java.io.File picked = new java.io.File(add.getCacheDir(), "books.pdf");
        Files.write(picked.toPath(), new byte[]{1, 2, 3, 4, 5});
        add.findViewById(R.id.card_add_file).performClick();
        idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        idle();
        Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        idle();
        ((EditText) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.edit_title)).setText("書單");
        positive();

        add.findViewById(R.id.tv_right).performClick();
        idle();
        positive();
        SchoolServerRule.awaitMain(() -> find("newAnn") != null);
        assertEquals("books.pdf (5 bytes)", new JSONObject(find("appparser/save").body).getString("file"));
        JSONObject file = new JSONObject(find("newAnn").body).getJSONArray("res_list").getJSONObject(0);
        assertEquals("02", file.getString("sou_type"));
        assertEquals("/central/webapi/upload/upload/books.pdf", file.getString("sou_cnt"));
    }

    @Test
    public void aLinkIsSentAsItIsWithoutAnUpload() throws Exception {
        Activity add = readingWeek("請看連結");
        add.findViewById(R.id.card_add_file).performClick();
        idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
        idle();
        View resource = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) resource.findViewById(R.id.edit_title)).setText("書單");
        ((EditText) resource.findViewById(R.id.edit_link)).setText("https://demo-es.ntpc.example/books");
        positive();

        add.findViewById(R.id.tv_right).performClick();
        idle();
        positive();
        SchoolServerRule.awaitMain(() -> find("newAnn") != null);
        assertNull(find("appparser/save"));
        JSONObject link = new JSONObject(find("newAnn").body).getJSONArray("res_list").getJSONObject(0);
        assertEquals("01", link.getString("sou_type"));
        assertEquals("https://demo-es.ntpc.example/books", link.getString("sou_cnt"));
    }
}
