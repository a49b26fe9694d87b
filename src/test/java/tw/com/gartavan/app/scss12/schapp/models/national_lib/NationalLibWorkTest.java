package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import db.NationalLibDb;
import tw.com.gartavan.app.scss12.schapp.tools.barcode.ZXingScannerView;
import tw.com.ischool.ntpc.R;

/**
 * The library inventory (盤點) screen. Its books are the device's copy of the inventory
 * (NationalLibDb), which the inventory's download leaves there: the tests put them there the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class NationalLibWorkTest {

    @Before
    public void anInventoryOnTheDevice() {
        SQLiteDatabase db = NationalLibDb.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.delete(NationalLibDb.TABLE, null, null);
        String insert = "INSERT INTO " + NationalLibDb.TABLE
                + " (checkno, no_book, name, bk_grp, bk_place, boxid, shelf, status, check_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        db.execSQL(insert, new Object[]{"C001", "00012345", "小王子", "文學", "書箱一", "BOX001", "A-01", "", ""});
        db.execSQL(insert, new Object[]{"C001", "00012346", "夏洛的網", "文學", "書箱一", "BOX001", "A-02", "", ""});
        db.execSQL(insert, new Object[]{"C001", "00012347", "小熊維尼", "繪本", "書箱二", "BOX002", "B-01", "1", "20241001093000"});
        db.execSQL(insert, new Object[]{"C002", "00099999", "別的盤點單", "文學", "書箱九", "BOX009", "", "", ""});
    }

    private static Intent inventory(boolean invAllow) {
        return new Intent().putExtra("dateRange", "2024/10/01~2024/10/31").putExtra("Accitem", "國資圖書箱")
                .putExtra("Checkno", "C001").putExtra("invAllow", invAllow).putExtra("OrderName", "書箱盤點");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(National_lib_WorkActivity work, int id) {
        return text(work.getWindow().getDecorView(), id);
    }

    private static ListView list(National_lib_WorkActivity work) {
        return ((PullToRefreshListView) work.findViewById(R.id.BookList)).getRefreshableView();
    }

    private static void type(National_lib_WorkActivity work, String code) {
        ((EditText) work.findViewById(R.id.booknoEdit)).setText(code);
        work.findViewById(R.id.sendBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theInventoryListsItsBooksByTab() {
        National_lib_WorkActivity work = Robolectric.buildActivity(National_lib_WorkActivity.class, inventory(true)).setup().get();
        assertEquals("國資圖書箱", text(work, R.id.Accitem));
        assertEquals("3", text(work, R.id.totle));
        assertEquals("1", text(work, R.id.Inventoried));
        assertEquals("2", text(work, R.id.Yet));
        // the list's first row is the pull-to-refresh header
        assertEquals(4, list(work).getAdapter().getCount());

        work.findViewById(R.id.YetBtn).performClick();
        assertEquals(3, list(work).getAdapter().getCount());
        work.findViewById(R.id.InventoriedBtn).performClick();
        assertEquals(2, list(work).getAdapter().getCount());
        assertEquals("小熊維尼", ((model.InventoryBook) list(work).getAdapter().getItem(1)).getName());
    }

    @Test
    public void aTypedCodeIsInventoriedAndItsStatusChanges() {
        National_lib_WorkActivity work = Robolectric.buildActivity(National_lib_WorkActivity.class, inventory(true)).setup().get();
        work.findViewById(R.id.Worklayout).performClick();
        assertEquals(View.VISIBLE, work.findViewById(R.id.InventoriedView).getVisibility());

        type(work, "12345");
        assertEquals("小王子", text(work, R.id.In_Name));
        assertEquals("00012345", text(work, R.id.In_No_book));
        assertEquals("2", text(work, R.id.Inventoried));
        assertEquals("1", text(work, R.id.Yet));

        work.findViewById(R.id.repairsBtn).performClick();
        work.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        work.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, work.findViewById(R.id.BookList).getVisibility());
        work.findViewById(R.id.InventoriedBtn).performClick();
        ListView rows = list(work);
        View first = rows.getAdapter().getView(1, null, rows);
        assertEquals("小王子", text(first, R.id.tv_book_name));
        assertEquals("待修", text(first, R.id.tv_book_status));
    }

    @Test
    public void aCameraCodeIsInventoried() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        National_lib_WorkActivity work = Robolectric.buildActivity(National_lib_WorkActivity.class, inventory(true)).setup().get();
        work.findViewById(R.id.Worklayout).performClick();
        work.findViewById(R.id.switchLayout).performClick();
        ZXingScannerView scanner = work.findViewById(R.id.scannerView);
        assertEquals(View.VISIBLE, scanner.getVisibility());

        Field field = ZXingScannerView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(frameShowing("00012346", camera.getParameters().getPreviewSize()));
        assertEquals("夏洛的網", text(work, R.id.In_Name));
        assertEquals("2", text(work, R.id.Inventoried));
    }

    @Test
    public void theCameraOpensAgainWhenTheScanScreenComesBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<National_lib_WorkActivity> controller = Robolectric.buildActivity(National_lib_WorkActivity.class, inventory(true)).setup();
        National_lib_WorkActivity work = controller.get();
        work.findViewById(R.id.Worklayout).performClick();
        work.findViewById(R.id.switchLayout).performClick();
        controller.pause().resume();

        Field field = ZXingScannerView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(work.findViewById(R.id.scannerView));
        assertNotNull("the scanner's camera after resume", camera);
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void aSecondPageIsNotAddedAgainAfterTheScanScreen() throws Exception {
        SQLiteDatabase db = NationalLibDb.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int i = 0; i < 50; i++) {
            db.execSQL("INSERT INTO " + NationalLibDb.TABLE + " (checkno, no_book, name, bk_grp, bk_place, boxid, shelf, status, check_time)"
                    + " VALUES ('C001', ?, '書', '文學', '書箱三', 'BOX003', '', '', '')", new Object[]{String.format("0010%04d", i)});
        }
        National_lib_WorkActivity work = Robolectric.buildActivity(National_lib_WorkActivity.class, inventory(true)).setup().get();
        Method pull = PullToRefreshBase.class.getDeclaredMethod("onPulled", boolean.class);
        pull.setAccessible(true);
        pull.invoke(work.findViewById(R.id.BookList), true);
        assertEquals(54, list(work).getAdapter().getCount());

        work.findViewById(R.id.Worklayout).performClick();
        work.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        work.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // the first page again, each book once
        assertEquals(51, list(work).getAdapter().getCount());
    }

    @Test
    public void theShelfNumberIsAskedForBeforeAnyBookIsScanned() {
        National_lib_WorkActivity work = Robolectric.buildActivity(National_lib_WorkActivity.class, inventory(true)).setup().get();
        work.findViewById(R.id.Worklayout).performClick();
        work.findViewById(R.id.shelfBtn).performClick();
        assertEquals("請輸入排架號", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** A camera frame (NV21) showing a QR code of text on white. */
    private static byte[] frameShowing(String text, Camera.Size size) throws Exception {
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        int left = (size.width - side) / 2, top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        return frame;
    }

    @Test
    public void aBoxCodeInventoriesTheBooksInTheBox() {
        National_lib_WorkActivity work = Robolectric.buildActivity(National_lib_WorkActivity.class, inventory(true)).setup().get();
        work.findViewById(R.id.Worklayout).performClick();
        type(work, "BOX001");
        assertEquals("BOX001", text(work, R.id.In_Name));
        assertEquals("2", text(work, R.id.BoxBookNum));
        assertEquals("3", text(work, R.id.Inventoried));
        assertEquals("0", text(work, R.id.Yet));
    }

    @Test
    public void aBoxOfAnotherInventoryLeavesTheStatusButtonsOnTheBookShown() {
        National_lib_WorkActivity work = Robolectric.buildActivity(National_lib_WorkActivity.class, inventory(true)).setup().get();
        work.findViewById(R.id.Worklayout).performClick();
        type(work, "12345");
        type(work, "BOX009");
        work.findViewById(R.id.repairsBtn).performClick();
        assertEquals("小王子", text(work, R.id.In_Name));
        assertEquals("3", NationalLibDb.getInstance(work).findByCode("00012345", "C001").get(0).getStatus());
    }

    @Test
    public void anUnknownCodeSaysSoAndRecordsNothing() {
        National_lib_WorkActivity work = Robolectric.buildActivity(National_lib_WorkActivity.class, inventory(true)).setup().get();
        work.findViewById(R.id.Worklayout).performClick();
        type(work, "99999");
        assertEquals("查無此書籍資料", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(work, R.id.Inventoried));
    }

    @Test
    public void withoutTheRightToInventoryTheListOnlyShows() {
        National_lib_WorkActivity work = Robolectric.buildActivity(National_lib_WorkActivity.class, inventory(false)).setup().get();
        assertEquals(View.GONE, work.findViewById(R.id.WorkBtn).getVisibility());
        work.findViewById(R.id.Worklayout).performClick();
        assertEquals(View.GONE, work.findViewById(R.id.InventoriedView).getVisibility());
    }

    @Test
    public void theHelpShowsOnceAndBackClosesItFirst() {
        National_lib_WorkActivity work = Robolectric.buildActivity(National_lib_WorkActivity.class, inventory(true)).setup().get();
        assertEquals(View.VISIBLE, work.findViewById(R.id.explainLayout).getVisibility());
        work.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, work.findViewById(R.id.explainLayout).getVisibility());
        assertTrue(!work.isFinishing());
        work.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(work.isFinishing());

        National_lib_WorkActivity again = Robolectric.buildActivity(National_lib_WorkActivity.class, inventory(true)).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.explainLayout).getVisibility());
    }
}
