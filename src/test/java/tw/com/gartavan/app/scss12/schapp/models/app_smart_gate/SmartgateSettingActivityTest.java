package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.SmartGateMainActivityTest.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.viewmodel.SmartgateViewModel;
import tw.com.ischool.ntpc.R;

/** The smart gate's settings as the homepage opens them: cameras, plates, the visitor permit, the display. */
@RunWith(RobolectricTestRunner.class)
public class SmartgateSettingActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static int tests;
    private SmartgateSettingActivity activity;
    private RecyclerView rows;

    @Before
    public void open() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(++tests));
        SmartGateMainActivityTest.signIn("sch");
        activity = Robolectric.buildActivity(SmartgateSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SmartgateSettingActivity.class)).setup().get();
        rows = SmartGateMainActivityTest.list(activity, R.id.recyclerView);
        SmartgateViewModel model = new androidx.lifecycle.ViewModelProvider(activity).get(SmartgateViewModel.class);
        SchoolServerRule.awaitMain(() -> server.requests().size() >= 3 && !activity.isFinishing()
                && Boolean.FALSE.equals(model.getLoading().getValue()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 8000);
        return rows.getLayoutManager().findViewByPosition(position);
    }

    private SchoolServerStub.Request sent(String apiName) throws InterruptedException {
        SchoolServerRule.awaitMain(() -> server.requests().stream().anyMatch(r -> apiName.equals(r.apiName)));
        return server.requests().stream().filter(r -> apiName.equals(r.apiName)).reduce((a, b) -> b).get();
    }

    private void awaitMessage() throws InterruptedException {
        // the view model's message shows over the loading dialog that reading the settings again opens
        SchoolServerRule.awaitMain(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "設定成功".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
    }

    @Test
    public void camerasSectionOpensAndAddsACamera() throws Exception {
        assertEquals(4, rows.getAdapter().getItemCount()); // the four section headers
        assertEquals("車牌辨識主機設定", text(row(0), R.id.tv_section_title));
        row(0).performClick();
        assertEquals(7, rows.getAdapter().getItemCount()); // header, 2 cameras, add button, 3 headers
        assertEquals("正門車道", text(row(1), R.id.tv_camera_name));
        assertEquals("192.168.10.22", text(row(2), R.id.tv_camera_ip));
        assertEquals("＋ 新增主機", text(row(3), R.id.tv_add));

        row(3).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_camera_name)).setText("後門車道");
        ((EditText) dialog.findViewById(R.id.et_camera_ip)).setText("192.168.10.23");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitMessage();

        JSONObject add = new JSONObject(sent("insert").body);
        assertEquals("insert", add.getString("method"));
        assertEquals("後門車道", add.getString("camera_name"));
        assertEquals("192.168.10.23", add.getString("camera_ip"));
    }

    @Test
    public void cameraWithoutAnIpIsNotSent() throws Exception {
        row(0).performClick();
        row(3).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_camera_name)).setText("後門車道");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals("請輸入主機名稱與IP", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(server.requests().stream().noneMatch(r -> "insert".equals(r.apiName)));
    }

    @Test
    public void plateIsRenamedAndDeleted() throws Exception {
        row(1).performClick(); // 永久通行車輛設定
        View plate = row(3);
        assertEquals("RAB-5678", text(plate, R.id.tv_plate_no));
        assertEquals("林主任 115-11-10 14:30", text(plate, R.id.tv_last_edit_time));

        plate.findViewById(R.id.img_edit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("RAB-5678", ((EditText) dialog.findViewById(R.id.et_plate_no)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_plate_name)).setText("午餐廠商貨車");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitMessage();
        JSONObject update = new JSONObject(sent("update").body);
        assertEquals("update", update.getString("method"));
        assertEquals("PL-0002", update.getString("uuid"));
        assertEquals("午餐廠商貨車", update.getString("plate_name"));

        row(3).findViewById(R.id.img_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您確認要刪除 RAB-5678 午餐廠商 的永久通行？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject delete = new JSONObject(sent("delete").body);
        assertEquals("delete", delete.getString("method"));
        assertEquals("PL-0002", delete.getString("uuid"));
    }

    @Test
    public void visitorPermitIsSwitchedOff() throws Exception {
        row(2).performClick(); // 訪客申請設定
        SwitchCompat permit = row(3).findViewById(R.id.switch_permit);
        assertTrue(permit.isChecked());
        permit.performClick();
        JSONObject set = new JSONObject(sent("setPermit").body);
        assertEquals("PM-0001", set.getString("uuid"));
        assertEquals("0", set.getString("permit"));
    }

    @Test
    public void marqueeIsEditedAndSaved() throws Exception {
        row(3).performClick(); // 門禁設定
        View marquee = row(4);
        assertEquals("歡迎蒞臨新北市示範國小，請配戴訪客證", text(marquee, R.id.tv_marquee));
        marquee.findViewById(R.id.img_edit).performClick();
        marquee = row(4);
        EditText edit = marquee.findViewById(R.id.et_marquee);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("  明日校慶，開放家長入校  ");
        marquee.findViewById(R.id.tv_save).performClick();

        JSONObject set = new JSONObject(sent("setMarquee").body);
        assertEquals("MQ-0001", set.getString("uuid"));
        assertEquals("明日校慶，開放家長入校", set.getString("text"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPickedPhotoJoinsTheCarouselByItsFileUuid() throws Exception {
        row(3).performClick(); // 門禁設定
        ViewGroup photos = row(5).findViewById(R.id.grid_photos);
        photos.getChildAt(photos.getChildCount() - 1).performClick(); // 新增輪播相片
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 從相簿選取
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = new File(activity.getCacheDir(), "gate.png");
        Files.copy(new File("src/main/res/drawable/homepage_mascot.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        awaitMessage();

        SchoolServerStub.Request upload = server.requests().stream().filter(r -> r.path.equals("web-root/open/file/u")).findFirst().get();
        assertTrue(upload.body, upload.body.matches(".*\\(\\d+ bytes\\).*"));
        JSONObject add = new JSONObject(sent("addPhoto").body);
        assertEquals("F-U1", add.getString("upload_auth_uuid"));
    }
}
