/*
 * Hosts the give-points screen: a drawer menu, a tab bar and one content container that switches
 * between a reason fragment and a record fragment. At creation it reads the intent's function
 * extra to pick the starting tab. setupFragments then builds both content fragments, rebuilds the
 * tab bar through selectTab and shows the matching fragment through onTabSelected. selectTab must
 * run before onTabSelected, because only it fills tabItems. The tab list depends on
 * RoleHelper.isViewOnly: view-only roles get just the record tab, so the record tab's index is 0
 * for them and 1 otherwise. A returned result code of 300 shows the record tab again.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppLog;
import core.AppSettings;
import app.core.TabSelectListener;

import app.util.ViewStyler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

import callback.ApiCallback2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;

import account.AccountManager;

import model.UserProfile;

public class IpointReasonActivity extends BaseActivity implements ApiCallback2, TabSelectListener {
    /**
     * Keeps only the simple class name for log output, the text after the last dot of the full
     * name.
     */
    private final String tag = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);

    private ViewStyler dimens;
    private AppSettings session;
    private UserProfile userInfo;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private float marginQuarter, marginHalf, marginNormal, marginDouble;
    private String holdSumStr;
    private JSONObject giveData;

    private IpointReasonFragment reasonFragment;
    private IpointRecordFragment recordFragment;
    //頁籤選擇bar
    private TabFragment tabFragment;
    private IpointMenuFragment menuFragment;
    /**
     * Index into tabItems rather than a fixed tab identity, so its meaning depends on the role; it
     * stays 0 unless an intent function changes it.
     */
    private int selectedTab = 0;
    /**
     * Holds one JSONObject per tab, replaced on every buildTabItems call; onTabSelected reads it
     * by position, so it is null until selectTab has run.
     */
    private ArrayList tabItems;

    /**
     * Result code that onActivityResult compares against to redisplay the record tab.
     */
    private final Integer REFRESH_RESULT_CODE = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_reason_new);

        // session
        AppSettings.getInstance().attach(this);
        // Inside, readIntentExtras runs before setupFragments, because it sets selectedTab, which
        // setupFragments uses for the first tab.
        initComponents();
    }

    /**
     * 宣告 元件 變數
     */
    private void initComponents() {
        session = AppSettings.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        inflater = LayoutInflater.from(this);
        dimens = ViewStyler.getInstance(this);
        marginQuarter = dimens.getDimension(R.dimen.margin_quarter);
        marginHalf = dimens.getDimension(R.dimen.margin_half);
        marginNormal = dimens.getDimension(R.dimen.margin);
        marginDouble = dimens.getDimension(R.dimen.margin_double);

        // read intent extras
        readIntentExtras();

        // initAdapter,listener,viewComponent
        initAdapters();
        initListeners();
        initViews();

        //setupfragment
        setupMenuFragment();
        setupFragments();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Shared data from RoleHelper, later passed as a JSON string in each content fragment's
        // arguments.
        giveData = RoleHelper.getData();
        //取出參數
        String function = intent.getStringExtra("function");
        holdSumStr = intent.getStringExtra("hold_sum_str");
        //判斷功能
        if ("give".equals(function)) {
            selectedTab = 0;
        } else if ("give_record".equals(function)) {
            //有檢視權限無給點權限的角色 會少一個給點的tab 所以確認是否只有檢視權限
            if (RoleHelper.isViewOnly()) {
                selectedTab = 0;
            } else {
                selectedTab = 1;
            }
        }
    }

    /**
     * 設置Adapters
     */
    private void initAdapters() {

    }

    /**
     * 設置Listeners 方法
     */
    private void initListeners() {
    }


    private void setupFragments() {

        // Both fragments are built once here and reused; every tab switch calls setArguments again
        // on the same instance.
        reasonFragment = IpointReasonFragment.newInstance();
        recordFragment = IpointRecordFragment.newInstance();
        selectTab(selectedTab); // 設置頁籤狀態
        onTabSelected(selectedTab); // 設置對View
    }
    /**
     * 設置Views 方法
     */
    private void initViews() {

    }

    /**
     * Both branches create a new menu fragment; add is used while the slot is empty, and replace
     * is used when the manager already holds one, as after activity recreation.
     */
    private void setupMenuFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();

        Fragment fmMenulist = fm.findFragmentById(R.id.menulist);
        if (fmMenulist == null) {
            menuFragment = new IpointMenuFragment(this, session);
            tx.add(R.id.menulist, menuFragment);
            tx.commit();
        } else {
            menuFragment = new IpointMenuFragment(this, session);
            tx.replace(R.id.menulist, menuFragment);
            tx.commit();
        }
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleFragment.setTitleText("我要給點");
    }

    @Override
    public void onTabSelected(int position) {
        selectedTab = position;
        // The fragment is chosen by the tab's name rather than its position, so the shifted
        // indexes of view-only roles still map to the right content.
        JSONObject tabItem = (JSONObject) tabItems.get(position);
        String tabLabel = tabItem.optString("name");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        Fragment container_view = fm.findFragmentById(R.id.container_view);

        // If the label matches neither case, this empty Fragment is what goes into the container.
        Fragment newFragment = new Fragment();
        Bundle args = new Bundle();
        switch (tabLabel) {
            case "我要給點":
                args.putString("function", "give");
                args.putString("data", giveData.toString());
                AppLog.debug(tag, "Bundle = " + args);
                newFragment = reasonFragment;
                newFragment.setArguments(args);
                break;
            case "給點歷程":
                args.putString("data", giveData.toString());
                // Passes the idno from RoleHelper's permit data along with the record-mode flag.
                args.putString("permit_idno", RoleHelper.permitData.optString("idno"));
                args.putBoolean("isGiverRecord", true);
                args.putString("hold_sum_str", holdSumStr);//把點數記錄也帶過去
                AppLog.debug(tag, "Bundle = " + args);
                newFragment = recordFragment;
                newFragment.setArguments(args);
                break;
        }
        // Adds on the first display and replaces the current content on later switches.
        if (container_view == null) {
            tx.add(R.id.container_view, newFragment);
            tx.commit();
        } else {
            tx.replace(R.id.container_view, newFragment);
            tx.commit();
        }
    }

    @Override
    public void onApiError(String s, String s1, JSONObject jsonObject) {
        // Closes the progress dialog before showing an error dialog with the server message or a
        // fallback string.
        AppLog.debug(tag, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonObject);
        progressDialog.dismiss();
        try {
            String errorMessage = "";
            if (jsonObject.has("message")) {
                errorMessage = jsonObject.getString("message");
            } else {
                errorMessage = getString(R.string.unkoown_error);
            }
            // Drops everything up to the first colon, so "E01:No quota" becomes "No quota";
            // without a colon, indexOf gives -1 and the whole text stays.
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            // Any failure, such as a null jsonObject or a JSON read error, is only printed and no
            // dialog appears.
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String s, String s1, JSONObject jsonObject, JSONArray result) {
        AppLog.debug(tag, "ApiName = " + s + " returnCode = " + s1 + " para = " + result + " extra = " + jsonObject);
        progressDialog.dismiss();
        // The switch has no cases, so a success only logs and closes the progress dialog.
        switch (s) {
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(tag, "requestCode = " + requestCode + "/resultCode = " + resultCode);
        //收到刷新結果碼時 重新顯示給點歷程頁
        if (resultCode == REFRESH_RESULT_CODE) {
            // Uses the same role-based index as readIntentExtras, so the tab bar and the content
            // both land on the record tab.
            selectTab(RoleHelper.isViewOnly() ? 0 : 1);
            onTabSelected(RoleHelper.isViewOnly() ? 0 : 1);
        }
    }

    public void selectTab(int tabIndex) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        Fragment switchTabLayout = fm.findFragmentById(R.id.switchTabLayout);
        // Rebuilds the tab list and reevaluates the role on every call.
        buildTabItems();
        int TAB_CNT = tabItems.size();
        String[] tab_item_resource = new String[TAB_CNT];
        for (int i = 0; i < tabItems.size(); i++) {
            // Each tab is handed to TabFragment as the string form of its JSON object.
            tab_item_resource[i] = tabItems.get(i).toString();
        }
        //content 當前頁
        tabFragment = TabFragment.newInstance(tab_item_resource, tabIndex, TAB_CNT, 22);
        if (switchTabLayout == null) {
            tx.add(R.id.switchTabLayout, tabFragment);
            tx.commit();
        } else {
            tx.replace(R.id.switchTabLayout, tabFragment);
            tx.commit();
        }

    }

    /**
     * Builds one item per title, with selected and unselected text and underbar colours, in
     * display order.
     */
    private List buildTabItems() {
        String[] tabTitle;

        tabItems = new ArrayList();

        //判斷角色
        if (RoleHelper.isViewOnly()) {
            //有檢視無給點的老師 只有給點record
            tabTitle = new String[]{"給點歷程"};
        } else {
            //其他角色 可以正常給點
            tabTitle = new String[]{"我要給點", "給點歷程"};
        }

        //建立元件
        for (int i = 0; i < tabTitle.length; i++) {
            JSONObject tabItem = new JSONObject();
            try {
                tabItem.put("name", tabTitle[i]);
                tabItem.put("select_text_color", "#05b2ab");
                tabItem.put("select_underbar_color", "#05b2ab");
                tabItem.put("unselect_text_color", "#959595");
                tabItem.put("unselect_underbar_color", "#00000000");
            } catch (JSONException e) {
                // A failed put is only printed, and the partly filled item is still added, so the
                // tab count stays the same.
                e.printStackTrace();

            }
            tabItems.add(tabItem);
        }

        return tabItems;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Handles only the first back press; key repeats from a held key fall through to the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else {
                finish();
            }

            // Returning true consumes the event so the base class does not handle back again.
            return true;
        }


        return super.onKeyDown(keyCode, event);
    }

}
