/*
 * Hosts the screen that creates or configures an activity. It has a four-tab strip (參數, 權限, 事由,
 * 獎勵), a side menu fragment and a content area. In the content area, IpointReasonFragment and
 * IpointCreateFragment are shown and hidden rather than recreated. readIntentData picks the mode
 * from the "function" extra: "create", which may copy from "copy_activity_uuid", or "setting". In
 * copy mode, initData first requests getClearActivity, and its success or failure callback builds
 * the tabs, so tabs appear only after the reply. The title-bar button delegates saving to
 * createFragment. Upload results with request code 1111 are pushed to every fragment.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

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

import app.util.ViewStyler;

import base.BaseActivity;

public class IpointCreateActivity extends BaseActivity implements TabSelectListener, ApiCallback2 {

    private TabFragment tabFragment;
    private LayoutInflater inflater;
    /**
     * Log tag: the class name after its last dot.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private IpointCreateFragment createFragment;
    private IpointReasonFragment reasonFragment;
    private IpointMenuFragment menuFragment;

    private ProgressDialog progressDialog;
    private GlobalConfig session;
    private UserProfile userProfile;
    /**
     * JSON descriptions of the tabs, filled by buildTabItems. onTabSelected reads each "name" and
     * matches it in its switch, so the two lists must agree.
     */
    private ArrayList tabItems; //Tab 選單
    private ViewStyler viewConfig;
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginDouble;
    /**
     * Mode flags reset and set by readIntentData. isSettingMode also picks the title, the button
     * label and the drawer lock.
     */
    private boolean isCreateMode = false;
    private boolean hasCopySource = false;
    private String copyActivityUuid = "";
    /**
     * Becomes the first row returned by getClearActivity. In copy mode, "source_uuid" is added to
     * it before it is passed to the fragments.
     */
    private JSONObject settingData = new JSONObject();
    private boolean isSettingMode = false;
    /**
     * Index of the shown tab. It starts at 0, so 參數 appears first.
     */
    private int selectedTab = 0;
    /**
     * Placeholder that the first onTabSelected replaces with reasonFragment before any hide uses
     * it.
     */
    private Fragment currentFragment = new Fragment();
    private View topContainer;


    private void onNavButtonClick(View v) {
        saveActivity();
    }


    // get intent
    private void readIntentData() {
        Intent it = getIntent();
        isCreateMode = false;
        hasCopySource = false;
        isSettingMode = false;
        String function = it.getStringExtra("function");
        copyActivityUuid = it.getStringExtra("copy_activity_uuid");
        if (!StringUtil.isBlank(function)) {
            switch (function) {
                case "create" -> {
                    isCreateMode = true;
                    if(!StringUtil.isBlank(copyActivityUuid)){
                        hasCopySource = true;
                    }
                }
                case "setting" -> {
                    isSettingMode = true;
                }
            }
        }
    }

    /**
     * Both content fragments are created before setupTabFragment and onTabSelected, because
     * onTabSelected uses them.
     */
    private void initData() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getUserProfile();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        viewConfig = ViewStyler.getInstance(this);
        marginQuarter = viewConfig.getDimenPx(R.dimen.margin_quarter);
        marginHalf = viewConfig.getDimenPx(R.dimen.margin_half);
        margin = viewConfig.getDimenPx(R.dimen.margin);
        marginDouble = viewConfig.getDimenPx(R.dimen.margin_double);
        readIntentData();
        setupViews();
        bindViews();
        setupDialogListener();
        setupMenuFragment();
        createFragment = IpointCreateFragment.newInstance();
        reasonFragment = IpointReasonFragment.newInstance();
        RoleHelper.init();
        // With a copy source, building the tabs waits for the getClearActivity reply in
        // onApiSuccess or onApiFailure.
        if(isCreateMode && hasCopySource){
            loadClearActivity(copyActivityUuid);
        }
        else{
            setupTabFragment(selectedTab);
            onTabSelected(selectedTab);
        }
    }


    private void bindViews() {
        topContainer = findViewById(R.id.ipoint_pub_top);
    }

    private void setupViews() {

    }


    private void setupDialogListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressDialog.isShowing())
                    return;
                switch (v.getId()) {
                }
            }
        };
    }

    /**
     * Adds the menu fragment when the drawer slot is empty and replaces it otherwise, so only one
     * menu fragment sits there.
     */
    private void setupMenuFragment() {
        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction ft = fmgr.beginTransaction();
        if (fmgr.findFragmentById(R.id.menulist) == null) {
            menuFragment = new IpointMenuFragment(this, session);
            ft.add(R.id.menulist, menuFragment);
            ft.commit();
        } else {
            menuFragment = new IpointMenuFragment(this, session);
            ft.replace(R.id.menulist, menuFragment);
            ft.commit();
        }
    }

    /**
     * Rebuilds tabItems on each call. Each tab gets its name plus selected and unselected text and
     * underbar colours; the unselected underbar is fully transparent.
     */
    private List buildTabItems() {
        tabItems = new ArrayList();
        String[] tabArray = {"參數", "權限", "事由", "獎勵"};
        for (String tabName : tabArray) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", tabName);
                jsonObject.put("isDivideLine", true);
                jsonObject.put("select_text_color", "#05b2ab");
                jsonObject.put("select_underbar_color", "#05b2ab");
                jsonObject.put("unselect_text_color", "#959595");
                jsonObject.put("unselect_underbar_color", "#00000000");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tabItems.add(jsonObject);
        }
        return tabItems;
    }

    /**
     * Shows the loading dialog and posts method getClearActivity with the source uuid and the
     * user's auth info. The reply comes back to onApiSuccess or onApiFailure under the API name
     * "getClearActivity".
     */
    private void loadClearActivity(String activityUuid){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            final JSONObject para_obj = new JSONObject();
            para_obj.put("method", "getClearActivity");
            para_obj.put("activity_uuid", activityUuid);

            ApiRequest2 request2 = new ApiRequest2(this);
            request2.sendRequest(
                    "getClearActivity",
                    GlobalConfig.getInstance().getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/ipoint/select",
                    para_obj,
                    userProfile.getAuthInfo());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arguments start from the Intent extras. The reason fragment is added once and kept, the
     * target fragment is shown or added, and the previous fragment is hidden, all in one
     * transaction.
     */
    @Override
    public void onTabSelected(int position) {
        selectedTab = position;
        String selectedTabName = ((JSONObject) tabItems.get(position)).optString("name");
        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction ft = fmgr.beginTransaction();
        Fragment lastFragment = fmgr.findFragmentById(R.id.container_view);
        Fragment targetFragment = new Fragment();
        Bundle b = new Bundle();
        if (getIntent().getExtras() != null) {
            b = getIntent().getExtras();
        }
        // In copy mode, the copied settings (with "source_uuid") are passed to the fragments as
        // the JSON string "copy_activity_data".
        if(isCreateMode && hasCopySource){
            try {
                settingData.put("source_uuid",copyActivityUuid);
                b.putString("copy_activity_data",settingData.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

// 事由Fragment要一直在背後運作
        if (!reasonFragment.isAdded()) {
            currentFragment = reasonFragment;
            currentFragment.setArguments(b); //代表初次進入事由
            ft.add(R.id.container_view, currentFragment);
        }
        // 參數, 權限 and 獎勵 all reuse the single createFragment and differ only in the "page"
        // argument. 事由 gets no "page". An unknown name leaves an empty new Fragment as the target.
        switch (selectedTabName) {
            case "參數":
                b.putString("page", "parameter");
                targetFragment = createFragment;
                break;
            case "權限":
                b.putString("page", "permission");
                targetFragment = createFragment;
                break;
            case "事由":
                targetFragment = reasonFragment;
                break;
            case "獎勵":
                b.putString("page", "award");
                targetFragment = createFragment;
                break;
        }
        AppLog.log(className, "Bundle = " + b);
        targetFragment.setArguments(b);
        // When the target equals the current fragment, the same transaction hides it and then
        // shows it, so it stays visible.
        ft.hide(currentFragment); // hide last fargment

        // A target seen for the first time is added. An already added one has onResume called
        // directly and is then shown.
        if (!targetFragment.isAdded()) {
            AppLog.log(className, "addFragment = " + targetFragment.getClass().getSimpleName());
            ft.add(R.id.container_view, targetFragment);
        } else {
            targetFragment.onResume();
            ft.show(targetFragment);
        }
        // Remembered so the next tab switch knows what to hide.
        currentFragment = targetFragment;
        ft.commit();
    }


    @Override
    public void onApiFailure(String apiName, String returnCode, JSONObject resObj) {
        AppLog.log(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + resObj);
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        // The request kind is the API name up to its first underscore, e.g. "uploadData_2" gives
        // "uploadData". A failed upload reaches the fragments as result code 0 with null data. A
        // failed getClearActivity still builds the tabs, without copied data.
        String busReq = apiName.split("_")[0];
        switch (busReq) {
            case "uploadData":
                onActivityResult(1111, 0, null);
                break;
            case "getClearActivity":
                setupTabFragment(selectedTab);
                onTabSelected(selectedTab);
                break;
        }

        try {
            String errMsg;
            if (resObj.has("message")) {
                errMsg = resObj.getString("message");
            } else {
                errMsg = getString(R.string.unkoown_error);
            }
            // Only the text after the first colon is shown. With no colon, the whole message is
            // shown.
            String integrationErr = errMsg.substring(errMsg.indexOf(":") + 1);
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(integrationErr)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupTitleBar() {
        // Uses the parent's titleBar and drawerLayout. Setting mode shows "儲存", unlocks the drawer
        // and shows the top area. Otherwise it shows "建立", locks the drawer closed and hides the
        // top area. topContainer must already be bound here.
        super.setupTitleBar();

        float textsize = getResources().getDimension(R.dimen.text_size_title);
        float dimRightnear = getResources().getDimension(R.dimen.margin_plus_half);
        TextView btnNext = NavigationBar.createTextView(
                this,
                (isSettingMode ? "儲存" : "建立"),
                textsize,
                Color.WHITE,
                v -> onNavButtonClick(v)
        );

        String title;
        if(isSettingMode){
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            topContainer.setVisibility(View.VISIBLE);
            titleBar.addRightView(btnNext,dimRightnear);
            title = "活動設定";
        }else{
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            topContainer.setVisibility(View.GONE);
            titleBar.addRightView(btnNext,dimRightnear);
            title = "建立活動";
        }
        titleBar.setTitleText(title);
    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject extraData, JSONArray result) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + result + " extra = " + extraData);
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        String busReq = apiName.split("_")[0];
        // The getClearActivity case matches the full API name, while the upload check below uses
        // the prefix busReq.
        switch (apiName) {
            case "getClearActivity":
                // Only the first row is used, and its reason_type_list is handed to RoleHelper. An
                // empty result keeps the previous settingData, but the tabs are still built.
                if (result.length() > 0) {
                    settingData = result.optJSONObject(0);
                    JSONObject data = new JSONObject();
                    data.put("reason_type_list",settingData.optJSONArray("reason_type_list"));
                    RoleHelper.setReasonTypes(data);
                }
                setupTabFragment(selectedTab);
                onTabSelected(selectedTab);
                break;
        }

        try {
            if (busReq.equals("uploadData")) {
                if (result.length() > 0) {
                    JSONObject br = result.getJSONObject(0);
                    //取出附件路徑
                    if (!br.isNull("file_list")) {
                        JSONArray fList = br.getJSONArray("file_list");
                        if (fList.length() > 0) {
                            JSONObject fObj = fList.getJSONObject(0);
                            if (!fObj.isNull("filefullpath")) {
                                String fullpath = fObj.getString("filefullpath");
                                // The path is cut to start at "/central", e.g.
                                // "/x/y/central/a.pdf" becomes "/central/a.pdf". A path without
                                // "/central" makes substring throw, and that is caught and printed
                                // below.
                                fullpath = fullpath.substring(fullpath.indexOf("/central"));

                                //將fullpath轉成Intent帶回上層
                                Intent resultIntent = Intent.getIntent(fullpath);
                                // The trimmed path is wrapped in an Intent and delivered to every
                                // fragment with request code 1111 and result code 1.
                                onActivityResult(1111, 1, resultIntent);
                            }
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saving needs createFragment to have been added, which happens once one of the 參數, 權限 or 獎勵
     * tabs has been opened. Otherwise a toast asks the user to set up the activity.
     */
    public void saveActivity(){
        if(!createFragment.isAdded()){
            Toast.makeText(this,"請設定活動",Toast.LENGTH_SHORT).show();
            return;
        }
        createFragment.save();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
//      選取檔案回傳results
        if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_create);
        initData();
    }

    /**
     * Other keys return false at once. Back closes the end drawer when it is open and finishes the
     * activity otherwise. Every path returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //overwrite Baseactivity
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        try {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else { //抽屜關閉時, 才允許按返回鍵回上一頁
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Rebuilds tabItems and passes each tab's JSON string to TabFragment with the selected
     * position and the tab count. This must run before onTabSelected, which reads tabItems. The
     * strip is added to an empty container and replaced otherwise.
     */
    public void setupTabFragment(int position) {

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction ft = fmgr.beginTransaction();
        Fragment tbF = fmgr.findFragmentById(R.id.switchTabLayout);

        buildTabItems();

        String[] titles = new String[tabItems.size()];
        for (int idx = 0; idx < tabItems.size(); idx++) {
            String tabJson = ((JSONObject) tabItems.get(idx)).toString();
            titles[idx] = tabJson;
        }
        tabFragment = TabFragment.newInstance(titles, position, titles.length, 22);
        if (tbF == null) {
            ft.add(R.id.switchTabLayout, tabFragment);
            ft.commit();
        } else {
            ft.replace(R.id.switchTabLayout, tabFragment);
            ft.commit();
        }
    }
}
