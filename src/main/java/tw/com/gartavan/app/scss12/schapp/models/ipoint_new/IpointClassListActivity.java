/*
 * Hosts the points class list screen. onCreate registers with GlobalConfig, sets the layout and
 * calls initialize, which reads the Intent extras and then places an IpointMenuFragment in the
 * menulist container and an IpointClassListFragment in container_view. The whole Intent extras
 * bundle is handed to the class-list fragment as its arguments. The isHelpExchange extra only
 * picks the title text, and the back key closes the end-side drawer before it closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;

import app.core.AppLog;
import app.core.GlobalConfig;

import model.UserProfile;

import base.BaseActivity;

import account.AccountManager;

public class IpointClassListActivity
        extends BaseActivity {

    /**
     * Log tag holding the simple class name after the last dot.
     */
    private final String TAG = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private GlobalConfig session;
    private LayoutInflater inflater;
    private UserProfile userProfile;

    private IpointClassListFragment classListFragment;
    private Fragment currentFragment;
    private IpointMenuFragment menuFragment;

    // 從 Intent 接收的資料
    private JSONObject dataJson;
    /**
     * Read in parseIntentData; setupTitleBar uses it to choose 兌換管理 over 班級列表.
     */
    private boolean isHelpExchange = false; // 標記是否為 HelpExchange 流程

    // 解析從 Intent 傳入的資料
    private void parseIntentData() {
        Intent intent = getIntent();
        String strData = intent.getStringExtra("data");
        // 獲取 isHelpExchange 旗標
        isHelpExchange = intent.getBooleanExtra("isHelpExchange", false);

        // A blank or missing data extra gives an empty object; malformed JSON is only printed.
        if (StringUtil.isBlank(strData)) {
            dataJson = new JSONObject();
        }
        else {
            try {
                dataJson = new JSONObject(strData);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initialize() {
        userProfile = AccountManager.getInstance(this).getUserProfile();
        inflater = LayoutInflater.from(this);

        parseIntentData(); // 在這裡解析 Intent 資料

        setupPlaceholder();

        setupMenuFragment();

        setupClassFragment();
    }

    private void setupPlaceholder() {
    }

    private void setupClassFragment() {
        // A new fragment is created on every call; an existing one in container_view is replaced
        // rather than stacked.
        classListFragment = IpointClassListFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment findFragment = fragmentManager.findFragmentById(R.id.container_view);

        currentFragment = classListFragment;
        AppLog.log(TAG, "NowOpenFragment = " + currentFragment.getClass().getSimpleName());

        // 將 Activity Intent 中的 Bundle 傳遞給 Fragment
        Bundle args = getIntent().getExtras();
        AppLog.log(TAG, "Bundle = " + args);
        currentFragment.setArguments(args);

        if (findFragment == null) {
            fragmentTransaction.add(R.id.container_view, currentFragment);
            fragmentTransaction.commit();
        }
        else {
            fragmentTransaction.replace(R.id.container_view, currentFragment);
            fragmentTransaction.commit();
        }
    }

    private void setupMenuFragment() {

        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Both branches build the menu fragment the same way; only add versus replace differs, so
        // repeated calls keep one menu.
        if (fragmentManager.findFragmentById(R.id.menulist) == null) {
            menuFragment = new IpointMenuFragment(this, session);
            fragmentTransaction.add(R.id.menulist, menuFragment);
            fragmentTransaction.commit();
        }
        else {
            menuFragment = new IpointMenuFragment(this, session);
            fragmentTransaction.replace(R.id.menulist, menuFragment);
            fragmentTransaction.commit();
        }
    }

    // =========================================================================
    @Override
    protected void setupTitleBar() {
        // 呼叫基礎類別的設定
        super.setupTitleBar();
        String titleText;
        if (isHelpExchange) {
            titleText = "兌換管理";
        }
        else {
            // 預設狀態：顯示 "班級列表"
            titleText = "班級列表";
        }

        // 設定標題文字
        titleBar.setTitleText(titleText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before initialize because setupMenuFragment passes session to the menu fragment's
        // constructor.
        session = GlobalConfig.getInstance();
        session.addActivity(this);

        setContentView(R.layout.models_ipoint_class_list);

        // 處理 Intent 資料和初始 UI 設置
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first press of a held back key is handled here; repeats and other keys go to
        // the base class, and returning true consumes the press in both branches.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            }
            else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
