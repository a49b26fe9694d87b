/*
 * Shows one points-record list in a container beside a drawer menu, picked from boolean intent
 * flags. readIntentExtras reads the flags and the optional data and permit_idno extras.
 * setupRecordFragment then picks an exchange-record, management-record or giver-record fragment
 * and gives it the intent's whole extras bundle. setupTitleBar derives the title from the same
 * flags by fixed priority, and for OPENPOINT management it also locks the drawer and hides the
 * menu button.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppLog;
import core.AppSettings;

import app.util.ViewStyler;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import base.BaseActivity;

import tw.com.ischool.ntpc.R;

import account.AccountManager;

import model.UserProfile;

public class IpointRecordActivity extends BaseActivity {
    private final String tag = "IpointRecordActivity";
    private ViewStyler dimens;
    private AppSettings session;
    private UserProfile userInfo;
    private ProgressDialog progressDialog;
    private float marginQuarter, marginHalf, marginNormal, marginDouble;

    //選單
    private IpointMenuFragment menuFragment;

    private JSONObject recordData;
    private String permitIdno;
    //接收參數
    private boolean awdRecord = false;
    private boolean giverRecord = false;
    private boolean otherTeaRecord = false;
    /**
     * Unlike the other flags it is package-private; in this class it only affects the title.
     */
    boolean permitView = false;
    private boolean mgtRecord = false;
    private boolean openPointMgtRecord = false;
    private boolean statisticRecord = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_record_new);

        AppSettings.getInstance().attach(this);

        initComponents();
    }

    /**
     * 宣告 元件 變數
     */
    private void initComponents() {
        session = AppSettings.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        dimens = ViewStyler.getInstance(this);
        marginQuarter = dimens.getDimension(R.dimen.margin_quarter);
        marginHalf = dimens.getDimension(R.dimen.margin_half);
        marginNormal = dimens.getDimension(R.dimen.margin);
        marginDouble = dimens.getDimension(R.dimen.margin_double);

        //read intent extras
        readIntentExtras();

        // initAdapters,listener,viewComponents
        initListeners();

        // Setup Fragment
        setupMenuFragment();
        setupRecordFragment();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        //兌換紀錄
        awdRecord = intent.getBooleanExtra("isAwdRecord", false);
        //確認是否開啟的是檢視頁面的給點
        giverRecord = intent.getBooleanExtra("isGiverRecord", false);
        otherTeaRecord = intent.getBooleanExtra("isOtherTea", false);
        permitView = intent.getBooleanExtra("isPermitView", false);
        //確認是否是管理功能
        mgtRecord = intent.getBooleanExtra("isMgtRecord", false);
        openPointMgtRecord = intent.getBooleanExtra("isOpenPointMgtRecord", false);
        statisticRecord = intent.getBooleanExtra("isStatisticRecord", false);

        //確認資料
        String data = intent.getStringExtra("data");
        String permit_idno = intent.getStringExtra("permit_idno");

        // If data is malformed, the exception is printed, recordData stays null and permitIdno is
        // not set, because that assignment comes after the parse.
        try {
            // jsoup's isBlank treats null, empty and whitespace-only text alike, giving an empty
            // object instead of a parse attempt.
            if (StringUtil.isBlank(data)) {
                recordData = new JSONObject();
            } else {
                recordData = new JSONObject(data);
            }

            this.permitIdno = permit_idno;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 設置Listeners 方法
     */
    private void initListeners() {

    }

    private void setupRecordFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();

        Fragment container_view = fm.findFragmentById(R.id.container_view);

        //兌換紀錄
        Fragment awdRecord = IpointExchRecordFragment.newInstance();
        Fragment giverRecord = IpointRecordFragment.newInstance();
        Fragment mgtRecord = IpointMgtRecordFragment.newInstance();

        // The giver record is the fallback, so the isGiverRecord, isOtherTea, isPermitView and
        // isStatisticRecord flags, or no flag at all, all show it.
        Fragment nowOpenFragment = giverRecord;

        // The exchange flag is checked first, so if both it and a management flag are set, the
        // exchange record is shown.
        if (this.awdRecord) {
            nowOpenFragment = awdRecord;
        } else if (this.mgtRecord || this.openPointMgtRecord) {
            nowOpenFragment = mgtRecord;
        }

        AppLog.debug(tag, "NowOpenFragment = " + nowOpenFragment.getClass().getSimpleName());

        // The fragment receives the caller's raw extras, not the parsed recordData or permitIdno
        // fields.
        Bundle args = getIntent().getExtras();
        AppLog.debug(tag, "Bundle = " + args);
        nowOpenFragment.setArguments(args);

        if (container_view == null) {
            tx.add(R.id.container_view, nowOpenFragment);
            tx.commit();
        } else {
            tx.replace(R.id.container_view, nowOpenFragment);
            tx.commit();
        }
    }

    private void setupMenuFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();

        Fragment fmMenulist = fm.findFragmentById(R.id.menulist);
        if (fmMenulist == null) {
            menuFragment = new IpointMenuFragment(this, session);
            tx.add(R.id.menulist, menuFragment);
            tx.commit();
        } else {
            // Reuses the fragment already in the slot and replaces it with itself, keeping the
            // existing instance.
            menuFragment = (IpointMenuFragment) fmMenulist;
            tx.replace(R.id.menulist, menuFragment);
            tx.commit();
        }
    }


    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();

        String title = "";

        // The order sets priority; for example, with both isStatisticRecord and isAwdRecord set
        // the title is "點數管理", not "兌換紀錄".
        if (otherTeaRecord || statisticRecord) {
            title = "點數管理";
        } else if (awdRecord) {
            title = "兌換紀錄";
        } else if (permitView) {
            title = "班級列表";
        } else if (mgtRecord) {
            title = "配發歷程";
        } else if (openPointMgtRecord) {
            title = "OPENPOINT配發歷程";
        } else {
            title = "我的點數";
        }

        titleFragment.setTitleText(title);

        if(openPointMgtRecord){
            // With the drawer locked closed and the menu button gone, the menu cannot be opened in
            // OPENPOINT management mode.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            menuButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the open end drawer or otherwise finishes the activity.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Unlike the give-points screen, held-key repeats are handled too; any exception from the
        // drawer is printed, and the key is still consumed.
        try {
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Returning true consumes the back key event.
        return true;
    }
}
