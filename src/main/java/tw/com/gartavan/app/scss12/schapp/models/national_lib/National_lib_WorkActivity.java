/*
 * Runs a stocktake screen for one inventory check, named by the "Checkno" extra. It shows a paged
 * book list filtered by all, inventoried or not-yet books, and a scan screen where a camera or
 * typed barcode marks one book, or every book in a box, with a shelf status and an optional shelf
 * number. listMode holds "ShowList" or "Inventoried": selectBook enters the scan screen and
 * handleBack leaves it. Codes run from handleResult or the send button through handleScanCode and
 * scanCode to NationalLibDb.updateRecord. showBookStatus or showBoxInfo then redraw the detail
 * panel, and loadBooks and updateCounts redraw the list and totals. The status buttons set
 * shelfStatus, and boxScanned decides whether a press writes one book or the whole box.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.Result;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import ui.BookListAdapter;
import ui.ChatSettingType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.barcode.ZXingScannerView;

import base.BaseActivity;

import app.core.AppLog;
import app.core.GlobalConfig;

import util.DateUtil;

import db.NationalLibDb;

import model.InventoryBook;

import permission.PermissionHelper;

import app.util.ViewStyler;
import app.util.ViewUtils;

public class National_lib_WorkActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    /**
     * Keeps only the text after the last dot of the runtime class name, so "a.b.C" gives "C"; it
     * is used as the log tag.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * The rows the list shows. loadBooks replaces it on the first page (offset 0) and appends to
     * it on later pages, so it grows by up to pageSize per pull.
     */
    private List books = new ArrayList();
    /**
     * One reusable ImageView per explanation page, filled in bindViews and handed to
     * BookPageAdapter, which reuses the same instances every time a page is shown.
     */
    private final ArrayList pageImages = new ArrayList();
    /**
     * Explanation images, one per page. Its length sets how many pages and page-indicator dots
     * bindViews creates, and instantiateItem indexes it by page position.
     */
    private final int[] pageDrawables = {
            tw.com.ischool.ntpc.R.drawable.explain_work1,
            tw.com.ischool.ntpc.R.drawable.explain_work2,
            tw.com.ischool.ntpc.R.drawable.explain_work3,
            tw.com.ischool.ntpc.R.drawable.explain_work4};
    private AlleTextView switchButton;
    private AlleTextView switchText;
    private ImageView switchIcon;
    private LinearLayout switchLayout;
    private RelativeLayout inputLayout;
    private EditText booknoEdit;
    private AlleTextView sendButton;
    private RelativeLayout booknoEditLayout;
    private FrameLayout functionBarLayout;
    private RelativeLayout orderBar;
    private LinearLayout coverLayout;
    private PullToRefreshListView bookListView;
    private RelativeLayout inventoriedLayout;
    private AlleTextView dateRangeText;
    private AlleTextView accitemText;
    private RelativeLayout workLayout;
    private AlleTextView workBtn;
    private Button normalBtn;
    private Button repairsBtn;
    private Button scrappedBtn;
    private RelativeLayout totleBtnLayout;
    private RelativeLayout inventoriedBtnLayout;
    private RelativeLayout yetBtnLayout;
    private LinearLayout bookDataLayout;
    private AlleTextView totleText;
    private AlleTextView inventoriedText;
    private AlleTextView yetText;
    private AlleTextView noDataText;
    private ZXingScannerView scannerView;
    private CheckBox checkBoxShelf;
    private LinearLayout statusBarLayout;
    private ImageView shelfBtn;
    private FrameLayout bookLayout;
    private AlleTextView bookNoDataText;
    private AlleTextView inNameText;
    private AlleTextView inBkGrpText;
    private AlleTextView inNoBookText;
    private AlleTextView inBkPlaceText;
    private AlleTextView inWorkDateText;
    private AlleTextView inWorkTimeText;
    private EditText inputShelf;
    private LinearLayout invActionLayout;
    private LinearLayout grpPlaceLayout;
    private LinearLayout boxBookLayout;
    private LinearLayout shelfLayout;
    private AlleTextView inShelfText;
    private LinearLayout boxDataLayout;
    private AlleTextView boxNameText;
    private AlleTextView boxBookNumText;
    private AlleTextView boxWorkDateText;
    private AlleTextView boxWorkTimeText;
    private AlleTextView boxStatusText;
    private LinearLayout pointsLayout;
    private LinearLayout dataLayout;
    private LinearLayout explainLayout;
    private LinearLayout closeLayout;
    private ViewPager viewPager;
    private AlleTextView ft1Text;
    private AlleTextView ft2Text;
    private AlleTextView ft3Text;
    private AlleTextView st1Text;
    private AlleTextView st2Text;
    private AlleTextView st3Text;
    private GlobalConfig session;
    private BookListAdapter bookListAdapter;
    /**
     * Inventory check number taken from the intent. Every database query and update in this screen
     * is limited to it.
     */
    private String checkNo;
    /**
     * Book number whose detail panel is showing. selectBook sets it from the list, and scanCode
     * sets it from a matched record.
     */
    private String bookNo;
    /**
     * Status code written by every update: "1", "3" or "4" from the status buttons, or the status
     * read from the current book. It starts as "1", so early scans are written as "1".
     */
    private String shelfStatus;
    /**
     * List filter last loaded: 0 all, 1 inventoried, 2 not yet. Paging and refreshes reload with
     * it.
     */
    private int statusMode;
    /**
     * Rows fetched per page. It is set to 50 in onCreate, the same step the pull-up listener adds
     * to offset.
     */
    private int pageSize;
    /**
     * Row offset of the next page. The tab buttons and selectBook reset it to 0, which makes
     * loadBooks replace rather than append.
     */
    private int offset;
    /**
     * True after a "BOX" code matched books. While true, a status button press rewrites every book
     * in that box through recordBox instead of the single current book.
     */
    private boolean boxScanned;
    /**
     * Intent flag that decides whether the work entry, the status buttons and the shelf input are
     * shown at all.
     */
    private boolean invAllowed;
    private ChatSettingType bookHelper;
    /**
     * Last result of queryBooks. showBookStatus and handleShelf only use its first element.
     */
    private List queryResult;
    /**
     * Record whose details fill the panel. showBookStatus sets it, and showShelfDialog reads its
     * shelf for the default text.
     */
    private InventoryBook currentItem;
    private BookPageAdapter imageAdapter;
    /**
     * Screen state, "ShowList" or "Inventoried". It stays null until showBookList runs in
     * onCreate, so showExplain and handleBack depend on that call coming first.
     */
    private String listMode;

    /**
     * Pager adapter over a fixed list of ImageViews. It reuses each view instead of inflating new
     * ones, so a page view can still be attached when it is needed again.
     */
    private class BookPageAdapter extends PagerAdapter {

        private final List pageImages;

        private BookPageAdapter(List pageImages) {
            this.pageImages = pageImages;
        }

        @Override
        public int getCount() {
            return this.pageImages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = (ImageView) this.pageImages.get(position);
            if (imageView.getParent() != null) {
                BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                drawable.getBitmap().recycle();
                ((ViewPager) imageView.getParent()).removeView(imageView);
            }
            imageView.setImageResource(pageDrawables[position]);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) this.pageImages.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(tw.com.ischool.ntpc.R.layout.models_national_lib_booklist2);
        GlobalConfig.getInstance().addActivity(this);
        
        // Initialize fields
        this.session = GlobalConfig.getInstance();
        this.bookListAdapter = new BookListAdapter(this, books);
        
        // Bind views
        bindViews();
        styleButtons();
        
        // Initialize logic
        bookHelper = new ChatSettingType(this);
        
        statusMode = 0;
        shelfStatus = "1";
        pageSize = 50;
        offset = 0;
        
        Bundle bundle = getIntent().getExtras();
        // Only pulling up from the end triggers a refresh, which the listener in setListeners
        // turns into loading the next page.
        this.bookListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        
        // Init UI state
        coverLayout.setBackgroundColor(session.getCoverColor());
        dateRangeText.setText(bundle.getString("dateRange"));
        accitemText.setText(bundle.getString("Accitem"));
        
        checkNo = bundle.getString("Checkno");
        invAllowed = bundle.getBoolean("invAllow");
        if (invAllowed) {
            this.workBtn.setVisibility(View.VISIBLE);
            this.normalBtn.setVisibility(View.VISIBLE);
            this.repairsBtn.setVisibility(View.VISIBLE);
            this.scrappedBtn.setVisibility(View.VISIBLE);
        } else {
            this.workBtn.setVisibility(View.GONE);
            this.normalBtn.setVisibility(View.GONE);
            this.repairsBtn.setVisibility(View.GONE);
            this.scrappedBtn.setVisibility(View.GONE);
        }
        
        setupNavigation(bundle.getString("OrderName"));
        setListeners();
        
        // showBookList sets listMode to "ShowList" before checkSecondLaunch runs, so the first-run
        // help opens without the image pager. reloadBooks then clears the list, fills the totals
        // and loads the first page again.
        showBookList();
        reloadBooks();
        checkSecondLaunch();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, event);
        }
        handleBack();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the camera that onPause released when the scanning screen shows it. Permission
        // is not asked again here: without it startCamera opens nothing.
        if ("Inventoried".equals(listMode) && inputLayout.getVisibility() != View.VISIBLE) {
            this.scannerView.setResultHandler(this);
            this.scannerView.startCamera();
        }
    }

    public void startScanner() {
        // When request returns true this method returns early. handlePermission, passed as the
        // callback, calls startScanner again once it receives granted, so the camera starts after
        // the grant.
        PermissionHelper.Callback callback = this::handlePermission;
        if (PermissionHelper.request(this, null,
                new String[]{"android.permission.CAMERA"}, callback)) {
            return;
        }
        this.scannerView.setResultHandler(this);
        this.scannerView.startCamera();
    }

    public void stopScanner() {
        this.scannerView.stopCamera();
    }

    private void handlePermission(boolean granted) {
        if (granted) {
            startScanner();
        }
    }

    /**
     * ZXing 條碼回呼：委派給 handleScanCode 處理
     */
    @Override
    public void handleResult(Result result) {
        String barCode = result.getText();
        AppLog.debug(this.className, "code = " + barCode);
        if (barCode.length() < 1) {
            return;
        }
        handleScanCode(barCode);
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.scannerView.resumeCameraPreview(this);
    }

    // ===================== Data / Query =====================

    /**
     * 依 checkNo 與 bookNo 查詢書籍
     */
    public List queryBooks(String checkNo, String no_book) {
        // Returns the matching records of findBook for this check as a list. Callers use only the
        // first element.
        return NationalLibDb.getInstance(this).findBook(checkNo, no_book).list();
    }

    /**
     * 重新載入書籍資料
     */
    private void reloadBooks() {
        AppLog.debug("info", "Checkno = " + checkNo);
        books = new ArrayList();
        updateCounts();
        loadBooks(statusMode);
    }

    /**
     * 顯示目前盤點書籍的資料
     */
    private void showBookDetail() {
        // 隱藏區塊
        grpPlaceLayout.setVisibility(View.VISIBLE);
        shelfLayout.setVisibility(View.VISIBLE);
        boxBookLayout.setVisibility(View.GONE);
        // 資料區塊
        bookDataLayout.setVisibility(View.VISIBLE);
        inNameText.setText(currentItem.getName());
        inShelfText.setText(currentItem.getShelf());
        String tempShelfStatus = currentItem.getStatus();
        // The buttons are drawn from the raw status, so an empty status leaves all three grey,
        // while shelfStatus falls back to "1" for the next write.
        setButtonState(tempShelfStatus);
        shelfStatus = tempShelfStatus;
        if (tempShelfStatus.equals("")) {
            shelfStatus = "1";
        }
        inBkGrpText.setText(currentItem.getGroup());
        inNoBookText.setText(currentItem.getBookNo());
        inBkPlaceText.setText(currentItem.getPlace());
        String checkDateTime = currentItem.getCheckTime();
        // A check time shorter than 14 characters shows "-". Otherwise characters 4–5 and 6–7 form
        // "xx-xx" and 8–13 form "xx:xx:xx", so "00001122334455" shows "11-22" and "33:44:55".
        if (checkDateTime == null || "".equals(checkDateTime) || checkDateTime.length() < 14) {
            inWorkDateText.setText("-");
            inWorkTimeText.setText("-");
        } else {
            String checkDate = String.format("%s-%s", checkDateTime.substring(4, 6), checkDateTime.substring(6, 8));
            String checkTime = String.format("%s:%s:%s", checkDateTime.substring(8, 10), checkDateTime.substring(10, 12),
                    checkDateTime.substring(12, 14));
            inWorkDateText.setText(checkDate);
            inWorkTimeText.setText(checkTime);
        }
    }

    private void showShelfDialog() {
        // Asks for a shelf number, prefilled from the current record, and on confirm rescans the
        // book number shown in the panel with that shelf. The dialog stays silent with a toast if
        // either value is empty.
        AlertDialog.Builder shelfDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View shelfView = inflater.inflate(tw.com.ischool.ntpc.R.layout.national_lib_shelf_alert, null);
        final EditText inputShelfData = shelfView
                .findViewById(tw.com.ischool.ntpc.R.id.shelf);
        inputShelfData.setText(currentItem == null ? "" : currentItem.getShelf());
        shelfDialog
                .setView(shelfView)
                .setTitle("請輸入排架號")
                .setPositiveButton(tw.com.ischool.ntpc.R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String inputShelf = inputShelfData.getText().toString();
                                final String toScanCode = inNoBookText.getText().toString();
                                if (inputShelf.length() < 1) {
                                    // Duration 1 is the value of Toast.LENGTH_LONG.
                                    Toast.makeText(National_lib_WorkActivity.this, tw.com.ischool.ntpc.R.string.national_lib_input_shelf_no, 1)
                                            .show();
                                    return;
                                }
                                if (toScanCode.length() < 1) {
                                    Toast.makeText(National_lib_WorkActivity.this, tw.com.ischool.ntpc.R.string.national_lib_scan_book, 1)
                                            .show();
                                    return;
                                }
                                // Runs the shown number through the full scan path, so the record
                                // gets a new check time, the current shelfStatus and the typed
                                // shelf.
                                scanCode(toScanCode, inputShelf, true);
                            }
                        }).setNeutralButton("取消", null).show();
    }

    private void showBookStatus() {
        // Swaps the box panel out for the book panel and looks up bookNo within this check. With
        // no match the panel is hidden and a hint to scan a book is shown.
        AppLog.debug(this.className, "檢查資料");
        boxDataLayout.setVisibility(View.GONE);
        bookDataLayout.setVisibility(View.VISIBLE);
        queryResult = queryBooks(checkNo, bookNo);
        if (queryResult.size() > 0) {
            bookNoDataText.setVisibility(View.GONE);
            currentItem = (InventoryBook) queryResult.get(0);
            AppLog.debug(this.className, "InventoriedItem = " + currentItem);
            showBookDetail();
        } else {
            bookNoDataText.setText(tw.com.ischool.ntpc.R.string.national_lib_scan_book_inventory);
            bookNoDataText.setVisibility(View.VISIBLE);
            bookDataLayout.setVisibility(View.GONE);
        }
    }

    private void checkSecondLaunch() {
        // 首次進入時顯示說明
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        boolean secondLaunch = prefs.getBoolean("second", true);
        AppLog.debug(this.className, "second flag = " + secondLaunch);
        if (secondLaunch) {
            showExplain();
            editor.putBoolean("second", false);
            editor.apply();
        }
    }

    /**
     * Same one-time pattern as checkSecondLaunch under the "third" key. It is called from
     * selectBook after listMode becomes "Inventoried", so this help includes the image pager.
     */
    private void checkThirdLaunch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        boolean isThirdLaunch = prefs.getBoolean("third", true);
        AppLog.debug(this.className, "third flag = " + isThirdLaunch);
        if (isThirdLaunch) {
            showExplain();
            editor.putBoolean("third", false);
            editor.apply();
        }
    }

    /**
     * Back closes an open help overlay first. From the scan screen it stops the camera and returns
     * to the list. From the list it finishes with RESULT_OK and an empty bundle, and asks
     * GlobalConfig to finish activities matching this class name.
     */
    private void handleBack() {
        if (explainLayout.getVisibility() == View.VISIBLE) {
            closeLayout.performClick();
            return;
        }
        // Clears the shelf field so a shelf number typed for one book is not reused after leaving
        // the scan screen.
        inputShelf.setText("");
        if ("Inventoried".equals(listMode)) {
            stopScanner();
            showBookList();
        } else if ("ShowList".equals(listMode)) {
            Intent intent = new Intent();
            intent.putExtras(new Bundle());
            setResult(RESULT_OK, intent);
            finish();
            GlobalConfig.getInstance().finishActivitiesContaining("National_lib_WorkActivity");
        }
    }

    private void onBackClicked(View v) {
        handleBack();
    }

    private void onHelpClicked(View v) {
        showExplain();
    }

    /**
     * Updates the buttons and shelfStatus first, because recordBox and updateRecord both write the
     * new value. For a single book the typed shelf is written only when the shelf checkbox is
     * ticked and the field is non-empty; otherwise an empty shelf is passed.
     */
    private void handleShelf(String statusCode) {
        setButtonState(statusCode);
        shelfStatus = statusCode;
        if (boxScanned) {
            recordBox();
        } else {
            queryResult = queryBooks(checkNo, bookNo);
            if (queryResult.size() > 0) {
                if (checkBoxShelf.isChecked() && inputShelf.getText().length() > 0) {
                    String inputShelfData = inputShelf.getText().toString();
                    NationalLibDb.getInstance(this).updateRecord(((InventoryBook) queryResult.get(0)).getId(),
                            DateUtil.formatNow(14), shelfStatus, inputShelfData);
                } else {
                    NationalLibDb.getInstance(this).updateRecord(((InventoryBook) queryResult.get(0)).getId(),
                            DateUtil.formatNow(14), shelfStatus, "");
                }
            }
            // The panel, totals and list are refreshed even when no record matched, so they always
            // match the database after a press.
            showBookStatus();
            updateCounts();
            loadBooks(statusMode);
        }
    }

    /**
     * Gives a 100 ms pulse as feedback for a scan, skipped when the system returns no vibrator
     * service.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) this.getApplication()
                .getSystemService(
                        Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(100);
        }
    }

    /**
     * 處理相機或手動輸入的條碼
     *
     * @param barCode raw 掃描或輸入條碼
     */
    private void handleScanCode(String barCode) {
        // The shelf field counts only while its checkbox is ticked, so an unticked box sends an
        // empty shelf with the scan.
        String inputShelfText = "";
        if (checkBoxShelf.isChecked()) {
            inputShelfText = String.valueOf(inputShelf.getText());
        }
        vibrate();
        // true asks scanCode to try the normalized code first and fall back to the raw code. The
        // totals are refreshed afterwards because the box branch of scanCode does not reload
        // anything.
        scanCode(barCode, inputShelfText, true);
        updateCounts();
    }

    private void showExplain() {
        // The image pager and its dots appear only on the scan screen. There the pager is reset to
        // the first page and its dot is enabled before the overlay is shown.
        if (listMode.equals("ShowList")) {
            viewPager.setVisibility(View.GONE);
            pointsLayout.setVisibility(View.GONE);
        } else if (listMode.equals("Inventoried")) {
            viewPager.setVisibility(View.VISIBLE);
            pointsLayout.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(0);
            pointsLayout.getChildAt(0).setEnabled(true);
        }
        explainLayout.setVisibility(View.VISIBLE);
    }

    // ===================== Helper Methods =====================

    /**
     * 重設 tab 文字顏色與粗細
     */
    private void updateTabColors() {
        // Every tab label and counter goes back to the normal color and weight, so loadBooks can
        // then mark just the selected trio in bold and the other color.
        int color_white = this.session.getNtextColor();
        // 上方 tab
        ft1Text.setTextColor(color_white);
        ft2Text.setTextColor(color_white);
        ft3Text.setTextColor(color_white);
        // 下方 tab
        st1Text.setTextColor(color_white);
        st2Text.setTextColor(color_white);
        st3Text.setTextColor(color_white);
        // 文字
        totleText.setTextColor(color_white);
        inventoriedText.setTextColor(color_white);
        yetText.setTextColor(color_white);
        // Bold reset
        ft1Text.setTypeface(null, Typeface.NORMAL);
        ft2Text.setTypeface(null, Typeface.NORMAL);
        ft3Text.setTypeface(null, Typeface.NORMAL);
        st1Text.setTypeface(null, Typeface.NORMAL);
        st2Text.setTypeface(null, Typeface.NORMAL);
        st3Text.setTypeface(null, Typeface.NORMAL);
        totleText.setTypeface(null, Typeface.NORMAL);
        inventoriedText.setTypeface(null, Typeface.NORMAL);
        yetText.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * 設定盤點狀態按鈕
     */
    private void setButtonState(String shelfStatus) {
        // All three buttons are first set to the grey unselected look and the status bar to white.
        // Then only the button matching the code is highlighted, so any other code leaves all
        // three grey.
        ViewStyler.with(this)
                .background("#E6E6E6").radius(5)
                .stroke(2, "#B3B3B3").pressedStroke(2,"#B3B3B3")
                .cornerRadii(10, 10, 0, 0)
                .applyAll(new View[]{normalBtn, repairsBtn, scrappedBtn});
        repairsBtn.setTextColor(Color.parseColor("#B4B4B4"));
        scrappedBtn.setTextColor(Color.parseColor("#B4B4B4"));
        normalBtn.setTextColor(Color.parseColor("#B4B4B4"));
        statusBarLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        switch (shelfStatus) {
            case "1":// 存在
                ViewStyler.with(this).background("#8CC63E").radius(5)
                        .stroke(2, "#009345").pressedStroke(2, "#009345")
                        .cornerRadii(10, 10, 0, 0).apply(normalBtn);
                statusBarLayout.setBackgroundColor(Color.parseColor("#F3FBE3"));
                normalBtn.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            case "3":// 待修
                ViewStyler.with(this).background("#E99616").radius(5)
                        .stroke(2, "#DA4412").pressedStroke(2, "#DA4412")
                        .cornerRadii(10, 10, 0, 0).apply(repairsBtn);
                statusBarLayout.setBackgroundColor(Color.parseColor("#FCE5BC"));
                repairsBtn.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            case "4":// 報廢
                // Unlike the other two cases this style sets no stroke.
                ViewStyler.with(this).background("#FF0000").radius(5)
                        .cornerRadii(10, 10, 0, 0).apply(scrappedBtn);
                statusBarLayout.setBackgroundColor(Color.parseColor("#FCDED4"));
                scrappedBtn.setTextColor(Color.parseColor("#FFFFFF"));
                break;
        }
    }

    /**
     * 更新統計數字
     */
    private void updateCounts() {
        // The array is read as [total, inventoried, not yet] for this check, in that order.
        long[] longs = NationalLibDb.getInstance(this).getCounts(checkNo);
        totleText.setText(String.valueOf(longs[0]));
        inventoriedText.setText(String.valueOf(longs[1]));
        yetText.setText(String.valueOf(longs[2]));
    }

    /**
     * 載入盤點清單
     *
     * @param mode 0 全部、1 已盤點、2 未盤點
     */
    private void loadBooks(int mode) {
        this.session.getNtextColor();
        int color_black = this.session.getCtextColor();
        // Storing the mode here makes later refreshes, paging and scans reload the same filter.
        statusMode = mode;
        updateTabColors();
        if (invAllowed) {
            this.workBtn.setVisibility(View.VISIBLE);
        } else {
            this.workBtn.setVisibility(View.GONE);
        }
        // Mode 0 passes a null filter and modes 1 and 2 pass "1" and "2". Each case also marks its
        // own tab label, counter and lower label as selected.
        List newPage = new ArrayList();
        switch (mode) {
            case 0:
                AppLog.debug(this.className, "Totle");
                AppLog.debug(this.className, "getBooklist select ... ");
                new DateUtil();
                newPage = NationalLibDb.getInstance(this).getBooks(checkNo, null, pageSize, offset);
                ft1Text.setTextColor(color_black);
                totleText.setTextColor(color_black);
                st1Text.setTextColor(color_black);
                ft1Text.setTypeface(null, Typeface.BOLD);
                totleText.setTypeface(null, Typeface.BOLD);
                st1Text.setTypeface(null, Typeface.BOLD);
                break;
            case 1:
                AppLog.debug(this.className, "Inventoried");
                ft2Text.setTextColor(color_black);
                inventoriedText.setTextColor(color_black);
                st2Text.setTextColor(color_black);
                ft2Text.setTypeface(null, Typeface.BOLD);
                inventoriedText.setTypeface(null, Typeface.BOLD);
                st2Text.setTypeface(null, Typeface.BOLD);
                newPage = NationalLibDb.getInstance(this).getBooks(checkNo, "1", pageSize, offset);
                break;
            case 2:
                AppLog.debug(this.className, "Yet");
                ft3Text.setTextColor(color_black);
                yetText.setTextColor(color_black);
                st3Text.setTextColor(color_black);
                ft3Text.setTypeface(null, Typeface.BOLD);
                yetText.setTypeface(null, Typeface.BOLD);
                st3Text.setTypeface(null, Typeface.BOLD);
                newPage = NationalLibDb.getInstance(this).getBooks(checkNo, "2", pageSize, offset);
                break;
        }
        // A later page is appended and the first page replaces the list. With pageSize 50, two
        // pulls give offset 100, and the rows from 100 on are added after the first 100.
        if (offset > 0) {
            books.addAll(newPage);
        } else {
            books = newPage;
        }
        AppLog.debug(this.className, "BookList.size() = " + books.size());
        List BookList = books;
        if (BookList != null && BookList.size() > 0) {
            // The work entry is shown only on the list screen. On the scan screen the tab styling
            // is reset so no filter looks selected.
            if ("ShowList".equals(listMode)) {
                workLayout.setVisibility(View.VISIBLE);
            }
            if ("Inventoried".equals(listMode)) {
                updateTabColors();
            }
            noDataText.setVisibility(View.GONE);
            bookListAdapter.setData(books);
            // Ends the pull-to-refresh spinner after 500 ms.
            bookListView.postDelayed(new Runnable() {
                public void run() {
                    bookListView.onRefreshComplete();
                }
            }, 500);
        } else {
            workLayout.setVisibility(View.GONE);
            // The empty message depends on the filter: none inventoried yet for mode 1, all books
            // inventoried for mode 2, and no books for anything else.
            if (mode == 1) {
                noDataText.setText(tw.com.ischool.ntpc.R.string.national_lib_no_inventried_book);
            } else if (mode == 2) {
                noDataText.setText(tw.com.ischool.ntpc.R.string.national_lib_all_book_inventoried);
            } else {
                noDataText.setText(tw.com.ischool.ntpc.R.string.national_lib_no_book);
            }
            noDataText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 顯示書單
     */
    private void showBookList() {
        // Restores the list layout and switches listMode back before reloading, so the work entry
        // is shown again when rows exist.
        this.bookListView.setVisibility(View.VISIBLE);
        this.inventoriedLayout.setVisibility(View.GONE);
        this.workLayout.setVisibility(View.VISIBLE);
        this.orderBar.setVisibility(View.VISIBLE);
        listMode = "ShowList";
        loadBooks(statusMode);
    }

    /**
     * 處理書籍資訊顯示與掃描
     */
    private void scanCode(String barcode, String shelfNo, boolean isRetry) {
        // For a "BOX" code, every book of that box in this check is written with the current
        // shelfStatus and shelfNo, and boxScanned is set so a later status press rewrites the same
        // box. Date and time are cut from the 14-character timestamp the same way as in
        // showBookDetail.
        String timestamp = DateUtil.formatNow(14);
        if (barcode.startsWith("BOX")) {
            List result = NationalLibDb.getInstance(this).getBoxBooks(barcode, checkNo);
            AppLog.debug(this.className, "result = " + result);
            if (result.size() > 0) {
                boxScanned = true;
                Bundle b = new Bundle();
                b.putString("Num", String.valueOf(result.size()));
                b.putString("boxid", barcode);
                b.putString("date", timestamp.substring(4, 6) + "-" + timestamp.substring(6, 8));
                b.putString("time", timestamp.substring(8, 10) + ":" + timestamp.substring(10, 12) + ":" + timestamp.substring(12, 14));
                showBoxInfo(b);
                Iterator it = result.iterator();
                while (it.hasNext()) {
                    InventoryBook tmp = (InventoryBook) it.next();
                    String ts = DateUtil.formatNow(14);
                    NationalLibDb.getInstance(this).updateRecord(tmp.getId(), ts, shelfStatus, shelfNo);
                }
            }
        } else {
            String tempNo;
            // For any other code, a first pass (isRetry true) looks up the code normalized to
            // length 8. If that finds nothing, one more pass with isRetry false tries the raw
            // code, and a toast is shown only after both miss.
            boxScanned = false;
            if (isRetry) {
                tempNo = bookHelper.normalizeCode(barcode, 8);
            } else {
                tempNo = barcode;
            }
            List results = NationalLibDb.getInstance(this).findByCode(tempNo, checkNo);
            if (results.size() > 0) {
                InventoryBook item = (InventoryBook) results.get(0);
                // The record is written with the shelfStatus in effect before showBookStatus reads
                // the book, so the scan stores the last chosen status. The panel then shows this
                // book's stored status.
                NationalLibDb.getInstance(this).updateRecord(item.getId(), timestamp, shelfStatus, shelfNo);
                bookNo = item.getBookNo();
                showBookStatus();
            } else {
                if (isRetry) {
                    scanCode(barcode, shelfNo, false);
                } else {
                    Toast.makeText(this, tw.com.ischool.ntpc.R.string.national_lib_no_book_data, Toast.LENGTH_LONG).show();
                }
            }
            // Reloads with the same filter and offset. At offset 0 this replaces the list; after
            // paging it appends the current page again.
            loadBooks(statusMode);
        }
    }

    /**
     * 選取書籍並進入盤點畫面
     */
    private void selectBook(String selectedNo) {
        AppLog.debug(this.className, "No_book = " + selectedNo);
        bookNo = selectedNo;
        // The list is left here, so its reloads from now on start again at the first page.
        offset = 0;
        inputShelf.setHint(tw.com.ischool.ntpc.R.string.national_lib_input_shelf_no);
        startScanner();
        showBookStatus();
        // Set after showBookStatus, so a status press on the shown book writes that one book
        // rather than a previously scanned box.
        boxScanned = false;
        bookListView.setVisibility(View.GONE);
        inventoriedLayout.setVisibility(View.VISIBLE);
        workLayout.setVisibility(View.GONE);
        orderBar.setVisibility(View.GONE);
        listMode = "Inventoried";
        updateTabColors();
        // Without the inventory flag the scan screen stays read-only, with no shelf field and no
        // status buttons.
        if (invAllowed) {
            inputShelf.setVisibility(View.VISIBLE);
            invActionLayout.setVisibility(View.VISIBLE);
        } else {
            inputShelf.setVisibility(View.GONE);
            invActionLayout.setVisibility(View.GONE);
        }
        checkThirdLaunch();
    }

    // ===================== Box Scan Display =====================

    /**
     * 顯示箱子掃描資訊
     */
    private void showBoxInfo(Bundle bl) {
        String boxid = bl.getString("boxid"), Num = bl.getString("Num");
        String date = bl.getString("date"), time = bl.getString("time");
        bookDataLayout.setVisibility(View.VISIBLE);
        bookNoDataText.setVisibility(View.GONE);
        grpPlaceLayout.setVisibility(View.GONE);
        boxBookLayout.setVisibility(View.VISIBLE);
        shelfLayout.setVisibility(View.GONE);
        inNoBookText.setText(tw.com.ischool.ntpc.R.string.national_lib_box_no);
        inNameText.setText(boxid);
        boxBookNumText.setText(Num);
        inWorkDateText.setText(date);
        inWorkTimeText.setText(time);
        setButtonState(shelfStatus);
    }

    /**
     * 記錄箱子
     */
    private void recordBox() {
        // The box code comes from the panel name text set by showBoxInfo, so this works only while
        // a box is still displayed.
        String bokid = inNameText.getText().toString();
        String timestamp = DateUtil.formatNow(14);
        String date = timestamp.substring(4, 6) + "-" + timestamp.substring(6, 8);
        String time = timestamp.substring(8, 10) + ":" + timestamp.substring(10, 12) + ":" + timestamp.substring(12, 14);
        List result = NationalLibDb.getInstance(this).getBoxBooks(bokid, checkNo);
        Iterator it = result.iterator();
        while (it.hasNext()) {
            InventoryBook tmp = (InventoryBook) it.next();
            String sdetime = DateUtil.formatNow(14);
            // Every book in the box gets a new time and the chosen status, with an empty shelf
            // value, whatever shelf the scan wrote.
            NationalLibDb.getInstance(this).updateRecord(tmp.getId(), sdetime, "" + shelfStatus, "");
        }
        inWorkDateText.setText(date);
        inWorkTimeText.setText(time);
        setButtonState(shelfStatus);
    }

    /**
     * 設定樣式
     */
    private void styleButtons() {
        // Styling
        ViewStyler.with(this)
                .background("#FFFFFF").radius(5)
                .stroke(ViewUtils.dpToPx(4, this), "#CCCCCC")
                .apply(bookLayout);
        ViewStyler.with(this)
                .background("#8CC63E").radius(5)
                .stroke(2, "#009345").pressedStroke(2, "#009345")
                .cornerRadii(10, 10, 0, 0)
                .apply(normalBtn);
        ViewStyler.with(this)
                .background("#E6E6E6").radius(5)
                .stroke(2, "#B3B3B3").pressedStroke(2, "#B3B3B3")
                .cornerRadii(10, 10, 0, 0).applyAll(new View[]{repairsBtn, scrappedBtn});
        ViewStyler.with(this)
                .radius(5)
                .apply(booknoEditLayout);
    }

    // ===================== View Binding / Setup =====================

    private void bindViews() {
        this.switchButton = findViewById(tw.com.ischool.ntpc.R.id.switchBtn);
        this.switchText = findViewById(tw.com.ischool.ntpc.R.id.switchText);
        this.switchIcon = findViewById(tw.com.ischool.ntpc.R.id.switchIcon);
        this.switchLayout = findViewById(tw.com.ischool.ntpc.R.id.switchLayout);
        this.inputLayout = findViewById(tw.com.ischool.ntpc.R.id.inputLayout);
        this.booknoEdit = findViewById(tw.com.ischool.ntpc.R.id.booknoEdit);
        this.sendButton = findViewById(tw.com.ischool.ntpc.R.id.sendBtn);
        this.booknoEditLayout = findViewById(tw.com.ischool.ntpc.R.id.booknoEditLayout);
        this.functionBarLayout = findViewById(tw.com.ischool.ntpc.R.id.FunctionBar);
        this.orderBar = findViewById(tw.com.ischool.ntpc.R.id.orderBar);
        this.coverLayout = findViewById(tw.com.ischool.ntpc.R.id.cover);
        this.bookListView = findViewById(tw.com.ischool.ntpc.R.id.BookList);
        this.bookListView.setAdapter(this.bookListAdapter);
        this.inventoriedLayout = findViewById(tw.com.ischool.ntpc.R.id.InventoriedView);
        this.dateRangeText = findViewById(tw.com.ischool.ntpc.R.id.dateRange);
        this.accitemText = findViewById(tw.com.ischool.ntpc.R.id.Accitem);
        this.workLayout = findViewById(tw.com.ischool.ntpc.R.id.Worklayout);
        this.workBtn = findViewById(tw.com.ischool.ntpc.R.id.WorkBtn);
        this.normalBtn = findViewById(tw.com.ischool.ntpc.R.id.normalBtn);
        this.repairsBtn = findViewById(tw.com.ischool.ntpc.R.id.repairsBtn);
        this.scrappedBtn = findViewById(tw.com.ischool.ntpc.R.id.scrappedBtn);
        this.totleBtnLayout = findViewById(tw.com.ischool.ntpc.R.id.TotleBtn);
        this.inventoriedBtnLayout = findViewById(tw.com.ischool.ntpc.R.id.InventoriedBtn);
        this.yetBtnLayout = findViewById(tw.com.ischool.ntpc.R.id.YetBtn);
        this.bookDataLayout = findViewById(tw.com.ischool.ntpc.R.id.BookData);
        this.totleText = findViewById(tw.com.ischool.ntpc.R.id.totle);
        this.inventoriedText = findViewById(tw.com.ischool.ntpc.R.id.Inventoried);
        this.yetText = findViewById(tw.com.ischool.ntpc.R.id.Yet);
        this.noDataText = findViewById(tw.com.ischool.ntpc.R.id.NoData);
        this.scannerView = findViewById(tw.com.ischool.ntpc.R.id.scannerView);
        this.checkBoxShelf = findViewById(tw.com.ischool.ntpc.R.id.checkBoxShelf);
        this.statusBarLayout = findViewById(tw.com.ischool.ntpc.R.id.statusBarLayout);
        this.shelfBtn = findViewById(tw.com.ischool.ntpc.R.id.shelfBtn);
        this.bookLayout = findViewById(tw.com.ischool.ntpc.R.id.BookLayout);
        this.bookNoDataText = findViewById(tw.com.ischool.ntpc.R.id.BookNoData);
        this.inNameText = findViewById(tw.com.ischool.ntpc.R.id.In_Name);
        this.inBkGrpText = findViewById(tw.com.ischool.ntpc.R.id.In_Bk_grp);
        this.inNoBookText = findViewById(tw.com.ischool.ntpc.R.id.In_No_book);
        this.inBkPlaceText = findViewById(tw.com.ischool.ntpc.R.id.In_Bk_place);
        this.inWorkDateText = findViewById(tw.com.ischool.ntpc.R.id.In_WorkDate);
        this.inWorkTimeText = findViewById(tw.com.ischool.ntpc.R.id.In_WorkTime);
        this.inputShelf = findViewById(tw.com.ischool.ntpc.R.id.InputShelf);
        this.invActionLayout = findViewById(tw.com.ischool.ntpc.R.id.InvActionLayout);
        this.grpPlaceLayout = findViewById(tw.com.ischool.ntpc.R.id.grp_place_layout);
        this.boxBookLayout = findViewById(tw.com.ischool.ntpc.R.id.box_book_layout);
        this.shelfLayout = findViewById(tw.com.ischool.ntpc.R.id.shelf_layout);
        this.inShelfText = findViewById(tw.com.ischool.ntpc.R.id.In_Shelf);
        this.boxDataLayout = findViewById(tw.com.ischool.ntpc.R.id.BoxData);
        this.boxNameText = findViewById(tw.com.ischool.ntpc.R.id.BoxName);
        this.boxBookNumText = findViewById(tw.com.ischool.ntpc.R.id.BoxBookNum);
        this.boxWorkDateText = findViewById(tw.com.ischool.ntpc.R.id.BoxIn_WorkDate);
        this.boxWorkTimeText = findViewById(tw.com.ischool.ntpc.R.id.BoxIn_WorkTime);
        this.boxStatusText = findViewById(tw.com.ischool.ntpc.R.id.BoxStatus);
        this.pointsLayout = findViewById(tw.com.ischool.ntpc.R.id.points);
        this.dataLayout = findViewById(tw.com.ischool.ntpc.R.id.dataLayout);
        this.explainLayout = findViewById(tw.com.ischool.ntpc.R.id.explainLayout);
        this.closeLayout = findViewById(tw.com.ischool.ntpc.R.id.closeLayout);
        this.viewPager = findViewById(tw.com.ischool.ntpc.R.id.container);
        this.ft1Text = findViewById(tw.com.ischool.ntpc.R.id.ft1);
        this.ft2Text = findViewById(tw.com.ischool.ntpc.R.id.ft2);
        this.ft3Text = findViewById(tw.com.ischool.ntpc.R.id.ft3);
        this.st1Text = findViewById(tw.com.ischool.ntpc.R.id.st1);
        this.st2Text = findViewById(tw.com.ischool.ntpc.R.id.st2);
        this.st3Text = findViewById(tw.com.ischool.ntpc.R.id.st3);
        // ViewPager 初始化
        for (int i = 0; i < pageDrawables.length; i++) {
            ImageView page = new ImageView(this);
            page.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            page.setScaleType(ImageView.ScaleType.FIT_XY);
            this.pageImages.add(page);
            View v = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(15, 15);
            lp.leftMargin = 15;
            v.setBackgroundResource(tw.com.ischool.ntpc.R.drawable.circle_background);
            v.setLayoutParams(lp);
            v.setEnabled(false);
            pointsLayout.addView(v);
        }
        this.imageAdapter = new BookPageAdapter(this.pageImages);
        this.viewPager.setAdapter(this.imageAdapter);
    }

    /**
     * Builds a bar with a back chevron, a help icon and the order name. It is added when the top
     * container is empty and replaced otherwise, so a recreated activity does not stack two bars.
     */
    private void setupNavigation(String title) {
        NavigationBar bar = NavigationBar.createDefault();
        bar.addLeftView(NavigationBar.createImageView(this,
                tw.com.ischool.ntpc.R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onBackClicked));
        bar.addRightViewWithMargin(NavigationBar.createImageView(this,
                        tw.com.ischool.ntpc.R.drawable.icon_help_circle, getResources().getDimension(tw.com.ischool.ntpc.R.dimen.pic_size),
                        getResources().getDimension(tw.com.ischool.ntpc.R.dimen.pic_size), Color.WHITE, this::onHelpClicked),
                getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin_plus_half));
        bar.setTitleText(title);
        // Attach to container
        FragmentManager fragManager = this.getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        if (fragManager.findFragmentById(tw.com.ischool.ntpc.R.id.modeltopLayout) == null) {
            fragTransaction.add(tw.com.ischool.ntpc.R.id.modeltopLayout, bar);
            fragTransaction.commit();
        } else {
            fragTransaction.replace(tw.com.ischool.ntpc.R.id.modeltopLayout, bar);
            fragTransaction.commit();
        }
    }

    private void setListeners() {
        this.bookListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            // Moves the offset by one page of 50 and loads with the current filter. loadBooks sees
            // offset > 0 and appends.
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                offset += 50;
                loadBooks(statusMode);
            }

            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            }
        });

        this.bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The clicked position counts one row before the first book, so position 1 maps to
            // books index 0.
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                int toPosition = position - 1;
                selectBook(((InventoryBook) books.get(toPosition)).getBookNo());
                AppLog.debug(National_lib_WorkActivity.this.className,
                        "BookList = " + books.get(toPosition));
            }
        });

        // Opens the scan screen with no book chosen, but only when inventory is allowed.
        this.workLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!invAllowed) {
                    return;
                }
                selectBook("");
            }
        });

        this.shelfBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showShelfDialog();
            }
        });

        // The three filter tabs do nothing on the scan screen. On the list they reset paging and
        // start the chosen filter at the first page.
        this.totleBtnLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ("Inventoried".equals(listMode)) {
                    return;
                }
                offset = 0;
                books = new ArrayList();
                loadBooks(0);
            }
        });

        this.inventoriedBtnLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ("Inventoried".equals(listMode)) {
                    return;
                }
                offset = 0;
                books = new ArrayList();
                loadBooks(1);
            }
        });

        this.yetBtnLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ("Inventoried".equals(listMode)) {
                    return;
                }
                offset = 0;
                books = new ArrayList();
                loadBooks(2);
            }
        });

        this.closeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                explainLayout.setVisibility(View.GONE);
            }
        });

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            // Enables only the dot matching the selected page and disables all the others.
            public void onPageSelected(int position) {
                for (int i = 0; i < pageImages.size(); i++) {
                    pointsLayout.getChildAt(i).setEnabled(i == position);
                }
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        // The three status buttons write codes "1", "3" and "4" through handleShelf.
        this.normalBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleShelf("1");
            }
        });

        this.repairsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleShelf("3");
            }
        });

        this.scrappedBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleShelf("4");
            }
        });

        // Toggles between typed and camera input. Hiding the input row starts the camera and shows
        // the scanner view. Showing it stops the camera and makes the scanner invisible, while
        // keeping its space. The label always names the mode the next tap switches to.
        this.switchLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (inputLayout.getVisibility() == View.VISIBLE) {
                    inputLayout.setVisibility(View.GONE);
                    switchText.setText("手動輸入");
                    switchText.setTextColor(Color.parseColor("#f18c31"));
                    switchButton.setBackgroundResource(tw.com.ischool.ntpc.R.drawable.pub_btn_orange_press5);
                    switchIcon.setImageResource(tw.com.ischool.ntpc.R.drawable.icon_keyboard);
                    startScanner();
                    scannerView.setVisibility(View.VISIBLE);
                } else {
                    inputLayout.setVisibility(View.VISIBLE);
                    switchText.setText("相機輸入");
                    switchText.setTextColor(Color.parseColor("#6e70aa"));
                    switchButton.setBackgroundResource(tw.com.ischool.ntpc.R.drawable.pub_btn_purple_press7);
                    switchIcon.setImageResource(tw.com.ischool.ntpc.R.drawable.icon_camera_2);
                    stopScanner();
                    scannerView.setVisibility(View.INVISIBLE);
                }
            }
        });

        this.sendButton.setOnClickListener(new View.OnClickListener() {
            // A typed code takes the same path as a camera scan, including the vibration and the
            // shelf checkbox. The field is cleared afterwards, and an empty field does nothing.
            public void onClick(View v) {
                String barCode = booknoEdit.getText().toString();
                AppLog.debug(National_lib_WorkActivity.this.className, "code = " + barCode);
                if (barCode.length() < 1) {
                    return;
                }
                handleScanCode(barCode);
                booknoEdit.setText("");
            }
        });
    }
}
