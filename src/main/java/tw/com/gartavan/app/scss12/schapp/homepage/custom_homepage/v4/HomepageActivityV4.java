/*
 * Runs the version 4 home screen. onCreate pins the font scale to 1.0, inflates the layout, binds
 * views, creates the tab fragments and applies theme colours; binding has to come before theming
 * because theming styles the bound views. setupNavigationBar builds the top bar for the session's
 * role, createTabList defines the tabs, and selectTab swaps chrome and the setting fragment by tab
 * tag. The role selector and module selector return through onActivityResult, which uses the two
 * request codes to tell them apart and then switches role or opens a module in the apps fragment.
 * onPause, onResume and onDestroy keep toggling the font scale between 1.0 and the value captured
 * at creation.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import listener.TabClickProvider;

import photo.PhotoLoader;
import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import service.CustomerServiceDialog;

import callback.ApiCallback2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.BaseHomepageActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.schoolsearch.SchoolSearchFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic.BigDataFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic.StatFragment;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.pub.MenuList;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionHandler;
import app.core.AppLog;
import app.core.GlobalConfig;

import data.StudentRepository;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

import model.StudentInfo;

import util.DateUtil;

public class HomepageActivityV4 extends BaseHomepageActivity implements ActionHandler, ApiCallback2, TabClickProvider {

    /**
     * Keeps only the text after the last dot of the class name, e.g. "a.b.HomepageActivityV4"
     * becomes "HomepageActivityV4"; selectTab uses it as the log tag.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    LinearLayout rootLayout;
    private View modelTopLayout;
    private LinearLayout contentLayout;
    private ConstraintLayout informationLayout;
    private View dividerView;

    private AlleTextView posNameText;

    private ViewStyler viewStyler;
    /**
     * Read once in onCreate from dimension resources; marginDouble spaces the role-switch icon and
     * marginHalf rounds roleText's bottom corners.
     */
    private float marginQuarter,marginHalf,margin,marginPlusHalf,marginDouble;

    private HomepageSettingFragmentV4 settingFragment;
    /**
     * onUpdateTimeReceived appends each formatted time to this string rather than replacing it.
     */
    private String updateTimeText = "";

    private LinearLayout settingLayout;
    private AlleTextView versionText;

    /**
     * onActivityResult compares against this code to spot the role selector's result, so it must
     * stay different from moduleRequestCode.
     */
    private int roleRequestCode = 111;
    /**
     * Starts at -1 and serves as the fallback when a role result has no "selectPosition" extra, so
     * a later result without it reuses the previous index.
     */
    private int selectedPosition = -1;

    /**
     * Captured before onCreate overrides the scale, so onPause and onDestroy can put the user's
     * own setting back.
     */
    private float originalFontScale;
    private float defaultFontScale = 1.0f;

    private int moduleRequestCode = 222;

    private AlleTextView roleText;
    private RoundedImageView picView;
    private LinearLayout userDataLayout;
    private AlleTextView nameText;


    @Override
    protected TabFragment createTabFragment(String[] titles, int selectedIndex, int leftImgResId) {

        HomepageTabFragmentV4  tabFragmentV4 = HomepageTabFragmentV4.newInstance(titles, selectedIndex);

        return tabFragmentV4;
    }

    @Override
    protected MenuList createMenuList(Context context, GlobalConfig settings) {

        CustomMenuListFragmentV4 menuList = new CustomMenuListFragmentV4();

        return menuList;
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The scale is captured and forced to 1.0 before super.onCreate and setContentView, so
        // views inflated by them already use it; with a system scale of 1.3, this screen shows 1.0
        // and 1.3 returns on pause.
        originalFontScale = getResources().getConfiguration().fontScale;
        setFontScale(defaultFontScale);

        super.onCreate(savedInstanceState);
        // Stores this activity in the inherited instance field.
        instance = this;
        setContentView(R.layout.homepage_main_v4);

        // The styler has to exist before the margins are read and before applyThemeColors runs.
        viewStyler = ViewStyler.from(this);
        marginQuarter = viewStyler.getDimension(R.dimen.margin_quarter);
        marginHalf = viewStyler.getDimension(R.dimen.margin_half);
        margin = viewStyler.getDimension(R.dimen.margin);
        marginPlusHalf = viewStyler.getDimension(R.dimen.margin_plus_half);
        marginDouble = viewStyler.getDimension(R.dimen.margin_double);

        // Must run before applyThemeColors, which styles rootLayout, contentLayout and roleText
        // and would find them unset otherwise.
        bindViews();

        // Each onCreate builds a fresh set of fragments; selectTab later places settingFragment
        // into the container.
        appsFragment = HomepageAppsFragmentV4.newInstance();
        cardsFragment = HomepageCardsFragmentV4.newInstance();
        channelFragment = AppChannelFragment.newInstance();
        schoolSearchFragment = SchoolSearchFragment.newInstance();
        statFragment = StatFragment.newInstance();
        bigDataFragment = BigDataFragment.newInstance();
        settingFragment = HomepageSettingFragmentV4.newInstance();

        applyThemeColors();
        initExtras();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the captured scale through setFontScale, which updates the base context's
        // resources.
        setFontScale(originalFontScale);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Puts the user's scale back while another screen is in front; onResume reapplies 1.0.
        setFontScale(originalFontScale);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setFontScale(defaultFontScale);
    }

    /**
     * These result callbacks forward unchanged to the base class.
     */
    @Override
    public void onDataLoaded(JSONArray result, String apiName, JSONObject apiData) {
        super.onDataLoaded(result, apiName, apiData);
    }

    @Override
    public void onDataResult(String code, String apiName, JSONObject apiData) {
       super.onDataResult(code, apiName, apiData);
    }

    @Override
    public void onItemResult(JSONObject result, String apiName) {
        super.onItemResult(result, apiName);
    }

    @Override
    public void onUpdateTimeReceived(String apiName,String code,JSONObject response, JSONArray result) throws JSONException {
        super.onUpdateTimeReceived(apiName, code, response, result);
        // Only the getUpdateTime response is handled; an empty result leaves updateTimeText as it
        // is, and a first element that is not an object throws JSONException to the caller.
        if (apiName.equals("getUpdateTime")){
            if (result.length() > 0){
                String timeStr = result.getJSONObject(0).optString("textContent");
                updateTimeText += DateUtil.formatDate(timeStr,true,"61");
            }
        }
    }

    @Override
    protected void setupNavigationBar() {
        // This default instance only applies the status bar style; the bar actually shown is the
        // second instance built below.
        NavigationBar.createDefault()
                .applyStatusBarStyle(this, false);

        navigationBar = NavigationBar.createDefault();
        navigationBar.setContentMargins(getResources().getDimension(R.dimen.margin), getResources().getDimension(R.dimen.margin));
        navigationBar.setBarColor(Color.TRANSPARENT);
        int color =  Color.parseColor("#FFFFFF");

        // Lambdas route each icon's click to the matching private handler below.
        View.OnClickListener onMenu1Click = v -> onDrawerMenuClick(v);
        View.OnClickListener onMenu2Click = v -> onSwitchRoleClick(v);
        View.OnClickListener onMenu3Click = v -> onQrcodeClick(v);
        View.OnClickListener onMenu4Click = v -> onEarphoneClick(v);

        float iconSize = getResources().getDimension(R.dimen.pic_size);
        // Left icon
        ImageView menu1Iv = NavigationBar.createImageView(this, R.drawable.icon_3bar, iconSize, iconSize, null, onMenu1Click);

        ImageView menu2Iv = NavigationBar.createImageView(this, R.drawable.icon_switch_role2, iconSize, iconSize, null, onMenu2Click);
        NavigationBar.createImageView(this, R.drawable.icon_qrcode_w2, iconSize, iconSize, null, onMenu3Click);
        NavigationBar.createImageView(this, R.drawable.icon_switch_earphone, iconSize, iconSize, null, onMenu4Click);

        // Roles "sch", "sol", "std" and "par" get the drawer icon on the left, the role-switch
        // icon on the right and the session title; "crd" gets the same icons with the app name;
        // "tourist" gets no icons, the app name, and a notice in the drawer header; any other role
        // leaves the title empty and the menu list untouched.
        String role = userSession.getRoleType();
        String title = "";
        if(role.equals("sch") || role.equals("sol") || role.equals("std")) {
            navigationBar.addLeftViewWithMargin(menu1Iv, getResources().getDimension(R.dimen.margin));
            navigationBar.addRightViewWithMargin(menu2Iv, marginDouble);
            title = userSession.getTitleText();
            menuList.setTitleText(title);
        }else if(role.equals("par")) {
            navigationBar.addLeftViewWithMargin(menu1Iv, getResources().getDimension(R.dimen.margin));
            navigationBar.addRightViewWithMargin(menu2Iv, marginDouble);
            title = userSession.getTitleText();
            menuList.setTitleText(title);
        }else if(role.equals("crd")) {
            navigationBar.addLeftViewWithMargin(menu1Iv, getResources().getDimension(R.dimen.margin));
            navigationBar.addRightViewWithMargin(menu2Iv, marginDouble);
            title = getString(R.string.app_name);
            menuList.setTitleText(getString(R.string.app_name));
        }else if(role.equals("tourist")) {
            title = getString(R.string.app_name);
            menuList.setTitleText("訪客身分僅能查看部分功能");
        }

        // The title is white, bold and sized by text_size_title, and is added as a left view after
        // any drawer icon.
        TextView titleTv = NavigationBar.createTextView(
                this, title, getResources().getDimension(R.dimen.text_size_title), color, null);
        titleTv.setTypeface(null, Typeface.BOLD);

        navigationBar.addLeftViewWithMargin(titleTv, getResources().getDimension(R.dimen.margin));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar when the top slot is empty and replaces the existing one otherwise, so
        // calling this again swaps in a new bar instead of stacking another.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    private void onDrawerMenuClick(View menu1Iv) {
        // Opens the drawer on the same edge constant that onMenuAction checks and closes.
        drawerLayout.openDrawer(8388611);
    }

    private void onSwitchRoleClick(View menu2Iv) {
        openRoleSelector();
    }

    private void onQrcodeClick(View menu3Iv) {
        // The scanner activity starts only when the camera check returns true; otherwise the click
        // does nothing here.
        if(PermissionUtil.checkCameraPermission(this))
            startActivity(new Intent(this, QrcodeCheckActivity.class));
    }

    private void onEarphoneClick(View menu4Iv) {
        new CustomerServiceDialog().showCustomerService(this);
    }

    private void initExtras() {
        // initial extras
    }

    @Override
    protected List createTabList() {
        // Tabs are built in order apps, cards, an optional eduannpush and setting, so setting sits
        // at index 3 with the push tab and at 2 without; selectTab acts on each tab's tag, not its
        // index.
        tabList = new ArrayList<>();
        try {
            tabList.add(createTabItem("apps",
                    "首頁",
                    R.drawable.icon_homepage_v4, R.drawable.icon_homepage_selected_v4, R.drawable.icon_homepage_v4
            ));

            tabList.add(createTabItem("cards",
                    "校務大小事",
                    R.drawable.icon_models_v4, R.drawable.icon_models_selected_v4, R.drawable.icon_models_v4
            ));

            // The broadcast tab appears only when the program config has the key "app-annpush"; it
            // carries eduAnnPushParam.
            if(GlobalConfig.getInstance().getProgramConfigMap().containsKey("app-annpush")) {
                tabList.add(createTabItemWithParam("eduannpush",
                        "教育放送臺",
                        R.drawable.icon_station_v4, R.drawable.icon_station_selected_v4, R.drawable.icon_station_v4, eduAnnPushParam
                ));
            }

            tabList.add(createTabItem("setting",
                    "設定",
                    R.drawable.icon_setting_v4, R.drawable.icon_setting_selected_v4, R.drawable.icon_setting_v4
            ));

        } catch (JSONException e) {
            // If createTabItem throws, the remaining tabs are skipped, but the partial list is
            // still saved and returned.
            e.printStackTrace();
        }
        // The tab list is stored in appInfo before it is returned.
        appInfo.saveTabList(tabList);
        return tabList;
    }

    private void applyThemeColors() {

        // The root takes the panel colour, contentLayout gets 20dp rounded top corners on a fixed
        // ARGB background, and roleText gets rounded bottom corners of marginHalf pixels.
        rootLayout.setBackgroundColor(Color.parseColor(HomepageResources.getPanelColor()));

        viewStyler.newStyle()
                .backgroundColor("#E5FFFFFF")
                .cornerRadiusDp(20, 20, 0, 0)
                .applyTo(contentLayout);

        viewStyler.newStyle()
                .backgroundColor(HomepageResources.getCardBackgroundColor())
                .cornerRadiusPx(0, 0, marginHalf, marginHalf)
                .applyTo(roleText);

        roleText.setTextColor(Color.parseColor(HomepageResources.getCardTextColor()));
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.layout);
        modelTopLayout = findViewById(R.id.modeltopLayout);
        drawerLayout = findViewById(R.id.drawer_layout);
        backgroundLayout = findViewById(R.id.bg);
        containerLayout = findViewById(R.id.container);
        contentLayout = findViewById(R.id.linear_content);
        informationLayout = findViewById(R.id.informationLayout);
        dividerView = findViewById(R.id.view_divide);

        picView = findViewById(R.id.picView1);
        userDataLayout = findViewById(R.id.userdataLayout1);
        nameText = findViewById(R.id.nameText1);
        roleText = findViewById(R.id.roleText1);
        posNameText = findViewById(R.id.posenameText1);

        settingLayout = findViewById(R.id.settingLayout);
        versionText = findViewById(R.id.versionText);

    }

    @Override
    public View.OnClickListener getModuleClickListener() {
        return v -> {
            openModuleSelector(v);
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The selector returns roles as JSON strings because intent extras carry strings; each
            // one is parsed back, replaces roleItems, and the role at the returned index is passed
            // to switchRole.
            if (requestCode == roleRequestCode && resultCode == RESULT_OK) {
                if (data != null) {
                    ArrayList<String> roleStrList = data.getStringArrayListExtra("roleList");
                    // A result without the list returns early and leaves roleItems unchanged.
                    if (roleStrList == null) {
                        return;
                    }

                    List<JSONObject> roleList = new ArrayList<>();
                    for (String roleStr : roleStrList) {
                        JSONObject roleObj = new JSONObject(roleStr);
                        roleList.add(roleObj);
                    }
                    roleItems = roleList;
                    selectedPosition = data.getIntExtra("selectPosition", selectedPosition);
                    JSONObject selectedRole = (JSONObject) roleItems.get(selectedPosition);
                    switchRole(selectedRole);
                }
            }else if (requestCode == moduleRequestCode && resultCode == RESULT_OK) {
                if(data != null) {
                    if(data.hasExtra("select_module")) {
                        // Converting a JSONObject that holds a Class to a string writes the class
                        // as "class x.y.Foo"; removing the "class " prefix gives "x.y.Foo" for
                        // Class.forName, and the Class object is put back so openModule receives a
                        // class again.
                        JSONObject selectResult = new JSONObject(data.getStringExtra("select_module"));
                        Class<?> ModuleClass = Class.forName(selectResult.opt("model_class").toString().replace("class ", ""));
                        selectResult.put("model_class", ModuleClass);
                        appsFragment.openModule(selectResult, moduleHost);
                    }
                }
            }
        } catch (Exception e) {
            // Bad JSON, an out-of-range index or an unknown class name all end here; the stack
            // trace is printed and the result is dropped.
            e.printStackTrace();
        }
    }

    @Override
    protected void updateUserHeader() {
        JSONObject roleObj = null;
        try {
            // The current role's posname goes to the drawer header, and the full role object fills
            // the user header through loadUserInfo.
            roleObj = roleStore.getCurrentRole();
            menuList.setPositionText(roleObj.optString("posname"));
            loadUserInfo(roleObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setUserInfoVisibility(int v) {
        //因應訪客身分將相關頭像區塊隱藏
        if (userSession.getRoleType().equals("tourist")) {
            picView.setVisibility(View.GONE);
            userDataLayout.setVisibility(View.GONE);
        } else {
            picView.setVisibility(v);
            userDataLayout.setVisibility(v);
        }
    }

    @Override
    public void onMenuAction(String id, JSONObject item, int position) {
        // Every action, including an id no case matches, ends by closing the drawer if it is open.
        switch (id) {
            case "logout":
                // Logout runs only after the user confirms in a dialog that cannot be dismissed
                // without choosing.
                AlertDialogBuilder.create(this)
                        .setCancelable(false)
                        .setMessage("確認登出?")
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.confirm), v -> onLogoutClick(v))
                        .show();
                break;
            case "tab":
                // Moves the tab strip and then runs selectTab, which sets the current tab again
                // and swaps the content.
                tabFragment.setCurrentTab(position);
                selectTab(position);
                break;
            case "prog":
                appsFragment.openModule(item, moduleHost);
                break;
            case "guide":
                startActivity(new Intent(this, GuideActivity.class));
                break;
            case "switch_role":
                openRoleSelector();
                break;
            case "about":
                // A blank versionTitle falls back to the app's version name, and blank
                // versionContent shows a fixed notice instead.
                AlertDialogBuilder.create(this)
                        .setCancelable(false)
                        .setTitle(StringUtil.isBlank(versionTitle) ? appInfo.getVersionName() : versionTitle)
                        .setMessage(StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent)
                        .setPositiveButton(getString(R.string.confirm), null)
                        .show();
                break;
        }

        if (drawerLayout.isDrawerOpen(8388611)) {
            drawerLayout.closeDrawer(8388611);
        }
    }

    private void onLogoutClick(View v) {
        logout(true);
    }

    private void openModuleSelector(View moduleLayout) {
        Intent intent = new Intent();
        intent.setClass(this, SelectModuleActivityV4.class);

        // The cast relies on appsFragment being the HomepageAppsFragmentV4 created in onCreate;
        // each module is sent as a JSON string, and onActivityResult turns the chosen one back
        // into an object.
        List<JSONObject> moduleList = ((HomepageAppsFragmentV4)appsFragment).getModuleList();
        ArrayList<String> moduleListStr = new ArrayList<>();
        for (JSONObject module : moduleList) {
            moduleListStr.add(module.toString());
        }
        intent.putStringArrayListExtra("module_list", moduleListStr);

        startActivityForResult(intent, moduleRequestCode);
    }

    /**
     * The result comes back to onActivityResult under roleRequestCode.
     */
    protected void openRoleSelector() {
        Intent intent = new Intent();
        intent.setClass(this, SelectChangeRoleActivityV4.class);
        startActivityForResult(intent, roleRequestCode);
    }

    @Override
    public void selectTab(int position) {
        // The tag of the tab at this position decides the layout below; a position outside tabList
        // throws.
        String tag = ((JSONObject) tabList.get(position)).optString("tag");
        Fragment newFragment = null;
        FragmentManager fm;
        FragmentTransaction ft;
        // The base class handles the switch first; the chrome below is reset and adjusted only
        // after that.
        super.selectTab(position);

        tabFragment.setCurrentTab(position);
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        // Records what the container currently holds so the setting case knows whether to add or
        // replace.
        newFragment = fm.findFragmentById(R.id.container);

        // Each call first resets the chrome (setting panel hidden, bar shown, clear background,
        // divider hidden) so leftovers from the setting tab are cleared before the tag's own
        // changes.
        settingLayout.setVisibility(View.GONE);
        navigationBar.setBarVisibility(0);
        backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
        dividerView.setVisibility(View.GONE);

        switch (tag) {
            case "eduannpush":
                backgroundLayout.setBackgroundColor(Color.WHITE);
                break;
            case "apps":
                dividerView.setVisibility(View.VISIBLE);
                break;
            case "setting":
                settingLayout.setVisibility(View.VISIBLE);
                userDataLayout.setVisibility(View.INVISIBLE);
                navigationBar.setBarVisibility(View.INVISIBLE);
                // Refreshes the version text every time the setting tab opens.
                updateVersionText();

                containerLayout.setVisibility(FrameLayout.VISIBLE);
                Bundle versionResult = new Bundle();
                versionResult.putString("versionTitle", versionTitle);
                versionResult.putString("versionContent", versionContent);
                AppLog.debug(logTag, "Bundle = " + versionResult);
                // The fragment manager keeps this result under key "result" until a listener for
                // that key receives it, so the setting fragment can read the version strings after
                // it is attached.
                fm.setFragmentResult("result", versionResult);

                // Only the setting tag commits a transaction here; the other tags change chrome
                // only.
                if (newFragment == null ) {
                    ft.add(R.id.container, settingFragment);
                    ft.commit();
                } else {
                    ft.replace(R.id.container, settingFragment);
                    ft.commit();
                }

                break;
        }
    }

    private void onStudentInfoClick(StudentInfo student, String classroom, View view) {
        // Opens the student page only when the permission map has "stdbasicmgt_direct"; otherwise
        // the tap does nothing.
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("stdbasicmgt_direct")) {
            Intent intent = new Intent(this, StdInfoActivity.class);
            intent.putExtra("idno", student.getIdno());
            intent.putExtra("classname", classroom);
            intent.putExtra("no", student.getNo());
            intent.putExtra("name", student.getName());
            startActivity(intent);
        }
    }

    private void updateVersionText() {
        // Uses the same fallback as the about dialog: the app's version name when versionTitle is
        // blank.
        versionText.setText(
                "目前版本 " + (StringUtil.isBlank(versionTitle) ? appInfo.getVersionName() : versionTitle) +
                        "\n為提供順暢的使用體驗，敬請使用Android 7以上版本" +
                        "\n\n客服電話：(00)1234567"
        );
    }


    private void loadUserInfo(JSONObject item) {
        try {

            String userRole = userSession.getRoleType();
            String classname = item.optString("classname");
            // The default avatar loads first; role "par" then swaps in the photo of the session's
            // student from the repository, and any other role loads the user's own photo.
            Glide.with(picView).load(R.drawable.icon_account_default).into(picView);

            nameText.setText(item.optString("username"));
            roleText.setText(item.optString("rolename"));
            posNameText.setText(item.optString("posname"));

            if (userRole.equals("par")) {
                String stdid = userSession.getStudentId();
                StudentRepository repository = StudentRepository.getInstance(this);
                StudentInfo studentInfo = repository.getStudent(stdid);
                PhotoLoader.loadPhoto(picView, null, studentInfo.getPhoto());
                // Only "par" makes the user data block clickable, opening the student page with
                // the classname from the role object.
                userDataLayout.setOnClickListener(v -> onStudentInfoClick(studentInfo, classname, v));
            } else {
                PhotoLoader.loadOwnPhoto(picView);
            }
        } catch (Exception e) {
            // A missing student record or another failure is printed, and the header keeps
            // whatever was set before it.
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the apps fragment fills the container, each touch goes to it first; the result
        // still comes from normal dispatch.
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fr instanceof HomepageAppsFragmentV4) {
            HomepageAppsFragmentV4 homepageAppsFragmentV4 = (HomepageAppsFragmentV4) fr;
            homepageAppsFragmentV4.handleTouchEvent(event);
        }

        return super.dispatchTouchEvent(event);
    }

    private void setFontScale(float fontScale) {
        Configuration configuration = getResources().getConfiguration();
        // Changes the fontScale of the shared resources configuration, then derives scaledDensity
        // from it; with density 2.0 and scale 1.0, scaledDensity becomes 2.0.
        configuration.fontScale = fontScale;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        // Applies the changed configuration and metrics to the base context's resources, which
        // later inflated text and dimensions use.
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }
}
