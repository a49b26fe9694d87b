/*
 * Runs a settings screen that loads pickup settings from the server, shows them under two tabs,
 * and posts them back on save. onCreate calls setupScreen, which builds the loading dialog, both
 * tab fragments and the navigation bar, then requests the settings. When that request succeeds,
 * the first element of the response becomes pickupSettings, the tab bar is built, and the selected
 * tab's fragment is shown. The getSettings override hands out that same object. Saving asks for
 * confirmation, calls each fragment's apply method, then posts pickupSettings; a positive result
 * value closes the screen with RESULT_OK.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security.settings;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

import api.ApiResultListener;

public class SchoolSecuritySettingActivity extends BaseActivity implements TabSelectListener, ApiCallback2, ApiResultListener {
    /**
     * Keeps only the text after the last dot of the class name, so the package is dropped:
     * "a.b.SchoolSecuritySettingActivity" gives "SchoolSecuritySettingActivity".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig session;
    private UserProfile userProfile;
    private ProgressDialog loadingDialog;     //Progress Window
    /**
     * Starts empty and is replaced by the server's object once getPickupSettings succeeds;
     * getSettings returns whichever instance is current.
     */
    private JSONObject pickupSettings = new JSONObject();
    private FrameLayout containerLayout;
    private float marginHalf, margin, marginPlusHalf, marginDouble;
    private TabFragment tabFragment;
    private final String pickupTabName = "接送設定", permissionTabName = "權限設定";
    private SchoolSecurityAccessControlFragment AccessControlFragment;
    private SchoolSecurityPermissionFragment PermissionFragment;
    /**
     * Index into tabItems, where 0 is the pickup tab and 1 the permission tab, matching the order
     * in buildTabList.
     */
    private int selectedTab = 0;
    /**
     * Placeholder that onTabSelected hides and then replaces with the fragment it shows, so it
     * always refers to the last fragment made visible.
     */
    private Fragment currentFragment = new Fragment();

    private void closeActivity() {
        finish();
    }

    /**
     * Both fragments' apply methods run before the request is built, and submitPickupSettings then
     * posts pickupSettings as it stands after those calls.
     */
    private void commitSettings(){
        AccessControlFragment.applyAccessControlSettings();
        PermissionFragment.applyPermissionSettings();
        submitPickupSettings();
    }

    /**
     * Order matters here: loadingDialog must exist before requestPickupSettings shows it, and both
     * fragments must exist before a response can reach onTabSelected.
     */
    private void setupScreen() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getUserProfile();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));

        marginHalf = ViewStyler.getInstance(this).getDimension(R.dimen.margin_half);
        margin = ViewStyler.getInstance(this).getDimension(R.dimen.margin);
        marginPlusHalf = ViewStyler.getInstance(this).getDimension(R.dimen.margin_plus_half);
        marginDouble = ViewStyler.getInstance(this).getDimension(R.dimen.margin_double);

        // Each fragment is created once and reused; tab switches hide and show these instances
        // rather than recreating them.
        AccessControlFragment = tw.com.gartavan.app.scss12.schapp.models.app_school_security.settings.SchoolSecurityAccessControlFragment.newInstance();
        PermissionFragment = SchoolSecurityPermissionFragment.newInstance();
        bindViews();
        setupNavigationBar();
        requestPickupSettings();
    }

    private void onBackClicked(View v) {
        closeActivity();
    }


    /**
     * Only the positive button leads on to commitSettings; the negative button is given no
     * listener.
     */
    private void onSaveClicked(View v) {
        AlertDialogBuilder.create(this)
                .setCancelable(false)
                .setMessage("是否儲存設定？")
                .setPositiveButton("是", (btn) -> onSaveConfirmed(btn))
                .setNegativeButton("否", null)
                .show();
    }

    private void onSaveConfirmed(View v){
        commitSettings();
    }
    private void bindViews() {
        containerLayout = findViewById(R.id.containerLayout);
    }

    private void setupNavigationBar() {
        //Create Navi Bar
        NavigationBar navigationBar = NavigationBar.newInstance();
        View.OnClickListener mLeftListener = (btn) -> onBackClicked(btn);
        View.OnClickListener mRightListener = (btn) -> onSaveClicked(btn);

        float btnSize = getResources().getDimension(R.dimen.text_size_title);
        float rightMargin = ViewStyler.getInstance(this).getDimension(R.dimen.margin_plus_half);
        ImageView leftBtn = NavigationBar.createImageButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, mLeftListener);
        TextView rightBtn = NavigationBar.createTextButton(this, "儲存", btnSize, Color.WHITE, mRightListener);

        navigationBar.setLeftView(leftBtn);
        navigationBar.setRightView(rightBtn, rightMargin);
        navigationBar.setTitle("幼兒園安防系統");

        //Navi Bar to Fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar the first time and replaces it when modeltopLayout already holds a
        // fragment, so repeated calls never stack two bars; commitAllowingStateLoss lets the
        // commit run even after state has been saved.
        boolean isBarActived = (fm.findFragmentById(R.id.modeltopLayout) == null) ? false : true;
        if (!isBarActived) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        }
    }

    private ArrayList tabItems;
    /**
     * Builds one JSON descriptor per tab with its name and colours, and the array order fixes the
     * tab indexes. If a put throws, the partly filled object is still added.
     */
    private List buildTabList() {
        tabItems = new ArrayList<>();
        String[] buttonName = {pickupTabName, permissionTabName};
        int i;
        for (i = 0; i < buttonName.length; i++) {
            JSONObject tabInfo = new JSONObject();
            try {
                tabInfo.put("name", buttonName[i]);
                tabInfo.put("isDivideLine", false);
                tabInfo.put("select_text_color", "#05B2AB");
                tabInfo.put("select_underbar_color", "#05B2AB");
                tabInfo.put("unselect_text_color", "#7E7D7F");
                tabInfo.put("unselect_underbar_color", "#E0E0E0");
            } catch (JSONException err) {
                err.printStackTrace();
            }
            tabItems.add(tabInfo);
        }
        return tabItems;
    }

    @Override
    public JSONObject getSettings(){
        return pickupSettings;
    }

    /**
     * Sends an empty body; the name "getPickupSettings" is the tag that onApiSuccess and
     * onApiError switch on, and both of them dismiss the dialog shown here.
     */
    private void requestPickupSettings(){
        try {
            JSONObject para = new JSONObject();
            loadingDialog.show();
            new ApiRequest2(this).request("getPickupSettings", session.getApiUrl(), "web-pickup/res/pickup_v2/get_pickup_settings", para, session.getToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the whole pickupSettings object as the request body under the tag "setPickupSettings".
     */
    private void submitPickupSettings(){
        try {
            loadingDialog.show();
            new ApiRequest2(this).request("setPickupSettings", session.getApiUrl(), "web-pickup/res/pickup_v2/set_pickup_settings", pickupSettings, session.getToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTabSelected(int tabIndex) {
        selectedTab = tabIndex;
        String tabName = ((JSONObject) tabItems.get(tabIndex)).optString("name");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        fm.findFragmentById(R.id.containerLayout);
        Fragment nextTab = new Fragment();
        Bundle bundle = new Bundle();
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        }
        // check active tab

        if(PermissionFragment.isAdded()==false){
            currentFragment = PermissionFragment;
            currentFragment.setArguments(bundle);
            ft.add(R.id.containerLayout, currentFragment);
        }

        // check tab name
        switch (tabName) {
            case pickupTabName:
                nextTab = AccessControlFragment;
                break;
            case permissionTabName:
                nextTab = PermissionFragment;
                break;
        }

        AppLog.d(logTag, "Bundle = " + bundle);

        // setArguments throws IllegalStateException once the fragment's state is saved, so
        // arguments are only set before that point.
        if (!nextTab.isStateSaved()) {
            nextTab.setArguments(bundle);
        }
        ft.hide(currentFragment);

        if (nextTab.isAdded()==false) {
            AppLog.d(logTag, "addFragment = " + nextTab.getClass().getSimpleName());
            ft.add(R.id.containerLayout, nextTab);
        } else {
            // hide and show do not run lifecycle callbacks, so onResume is called directly on an
            // already-added fragment before it is shown again.
            nextTab.onResume();
            ft.show(nextTab);
        }
        currentFragment = nextTab;
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onApiError(String apiName, String returnCode, JSONObject para) {
        AppLog.d(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        try {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            String errMsg = (para.has("message")) ? para.getString("message") : getString(R.string.unkoown_error);
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            AlertDialogBuilder.create(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(errMsg)
                    .show();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject para, JSONArray extra) throws JSONException {
        AppLog.d(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extra.toString(4) + " extra = " + para);
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        switch (apiName) {
            case "getPickupSettings":
                if (extra.length() > 0) { // check extra.length()
                    JSONObject settings = extra.optJSONObject(0);
                    pickupSettings = settings;
                    // showTabs must run first because it fills tabItems, which onTabSelected
                    // reads.
                    showTabs(selectedTab); //顯示 Tab
                    onTabSelected(selectedTab);
                }
                break;
            case "setPickupSettings":
                if (extra.length() > 0) { // check extra.length()
                    JSONObject result = extra.optJSONObject(0);
                    // A value above zero is success; zero, a negative number or a missing key
                    // (optInt gives 0) shows the failure toast.
                    if(result.optInt("value") > 0){
                        Toast.makeText(this,"設定成功。",Toast.LENGTH_SHORT).show();
                        // The result is set before finish so the calling screen receives
                        // RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }else{
                        Toast.makeText(this,"設定失敗。",Toast.LENGTH_SHORT).show();
                    }

                }else{
                    Toast.makeText(this,"設定失敗。",Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupScreen, because bindViews looks up containerLayout in
        // it.
        setContentView(R.layout.activity_school_security_setting);
        setupScreen();
    }

    /**
     * Rebuilds tabItems and passes each descriptor to TabFragment as a JSON string, together with
     * the start index and tab count. A new TabFragment is made on every call, added the first time
     * and replaced after that.
     */
    public void showTabs(int tabIndex) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        boolean isTabInit = (fm.findFragmentById(R.id.tabLayout) != null);

        // build tab
        buildTabList();

        int size = tabItems.size();
        String[] buttons = new String[size];
        for (int i = 0; i < tabItems.size(); i++) {
            JSONObject tabInfo = (JSONObject) tabItems.get(i);
            buttons[i] = tabInfo.toString();
        }

        tabFragment = TabFragment.newInstance(buttons, tabIndex, size, 22);

        if (!isTabInit) {
            ft.add(R.id.tabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.tabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        }
    }
}
