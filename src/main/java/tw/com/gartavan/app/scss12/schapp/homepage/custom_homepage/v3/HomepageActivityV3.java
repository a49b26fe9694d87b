/*
 * Runs a home screen. It builds a top navigation bar whose buttons and title depend on the session
 * role, and a tab list whose order and labels depend on the plan id. When a tab is chosen, it
 * swaps fragments into the content container. Profile data fills a header with name, role,
 * position and photo. Drawer menu actions go through onMenuAction, which closes the drawer after
 * each action. The role picker and the module picker are started for a result, and
 * onActivityResult tells their replies apart by separate request codes. Each resume reapplies the
 * fixed font scale and requests a sync time, which onApiResult appends to updateTimeText for the
 * settings tab's version line.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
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

import api.ApiResultListener;

import java.util.ArrayList;
import java.util.List;

import photo.PhotoLoader;
import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import service.CustomerServiceDialog;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.BaseHomepageActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2.CustomServiceActivityV2;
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
import core.Logger;
import app.core.GlobalConfig;

import data.StudentRepository;

import model.StudentInfo;

import app.util.ViewStyler;
import app.util.AlertDialogBuilder;

import feature.FeatureFlags;

import util.DateUtil;

public class HomepageActivityV3 extends BaseHomepageActivity implements ActionHandler, ApiCallback2, ApiResultListener {
    /**
     * Simple class name used as the log tag, taken after the last dot; for example
     * "a.b.HomepageActivityV3" becomes "HomepageActivityV3".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    LinearLayout contentLayout;
    private View modelTopLayout;
    private ImageView backgroundPic;
    private ConstraintLayout informationLayout;
    private LinearLayout userDataLayout;
    private AlleTextView roleText;
    private AlleTextView posNameText;
    private RoundedImageView picView;
    private AlleTextView nameText;
    private ViewStyler sizeHelper;
    /**
     * Spacing values read once in onCreate through sizeHelper; marginHalf sets the role badge's
     * corner radius in applyColors.
     */
    private float marginQuarter;
    private float marginHalf;
    private float marginNormal;
    private float marginPlusHalf;
    private float marginDouble;
    private HomepageSettingFragmentV3 settingFragment;
    private LinearLayout settingLayout;
    private AlleTextView versionText;
    private LinearLayout contactLayout;
    private AlleTextView telText;
    private AlleTextView telSubText;
    /**
     * The system font scale captured in onCreate before anything changes it, so onPause and
     * onDestroy can put it back.
     */
    private float originalFontScale;
    /**
     * Starts empty and is rebuilt on each resume as a label prefix plus, once the server answers,
     * a formatted time; setVersionInfo shows it only when it is not blank.
     */
    private String updateTimeText = "";
    /**
     * The two request codes must differ, because onActivityResult uses them alone to tell a
     * role-picker reply from a module-picker reply.
     */
    private int roleRequestCode = 111;
    /**
     * Index into roles of the last chosen role; -1 until the role picker first returns a position,
     * and kept as the fallback when a reply has no "selectPosition" extra.
     */
    private int selectedPosition = -1;
    /**
     * Fixed scale applied in onCreate and onResume, so text is sized with sp equal to dp whatever
     * the system setting is.
     */
    private float fontScale = 1f;
    private int moduleRequestCode = 222;

    /**
     * Fills the header from the profile JSON; optString returns an empty string for a missing key,
     * so absent fields show as blank text rather than failing.
     */
    private void bindUserInfo(JSONObject profile) {
        try {
            String role = this.session.getRole();
            String classname = profile.optString("classname");
            // The default account icon goes in first, so the view shows something while the real
            // photo below loads in its place.
            Glide.with(this.picView).load(R.drawable.icon_account_default).into(this.picView);
            this.nameText.setText(profile.optString("username"));
            this.roleText.setText(profile.optString("rolename"));
            this.posNameText.setText(profile.optString("posname"));
            // For a parent session, the photo is that of the student whose id the session holds,
            // and tapping the header can open that student's record; other roles get their own
            // user photo and no tap handler here.
            if (role.equals("par")) {
                String studentId = this.session.getStudentId();
                StudentInfo studentInfo = StudentRepository.getInstance(this).findById(studentId);
                PhotoLoader.loadStudentPhoto(this.picView, null, studentInfo.getPhoto());
                // classname is captured from the profile now and passed along on the tap, because
                // the StudentInfo record is not used for it here.
                this.userDataLayout.setOnClickListener(view -> openStudentInfo(studentInfo, classname, view));
            } else {
                PhotoLoader.loadUserPhoto(picView);
            }
        } catch (Exception e) {
            // Failures are only printed, so a bad profile leaves the header partly filled instead
            // of stopping the screen.
            e.printStackTrace();
        }
    }

    private void setupEmpty() {
    }

    /**
     * Called on every resume; resetting the text to the label prefix first keeps answers from
     * earlier resumes from piling up.
     */
    private void requestUpdateTime() {
        try {
            this.updateTimeText = "\n最後更新時間 ";
            JSONObject jo = new JSONObject();
            String webApiUrl = "b/xdata/u/xdataGetUpdateTime/xcode_data_sync";
            // The request is asynchronous; its answer arrives in onApiResult under the name
            // "getUpdateTime", which must match the case label there.
            new ApiRequest2(this).post("getUpdateTime", util.getApiHost(), webApiUrl, jo, util.getToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLogoutConfirm(View v) {
        logout(true);
    }

    /**
     * Each module JSONObject is turned into a string because an Intent extra cannot hold a
     * JSONObject; the picker's choice comes back in onActivityResult under moduleRequestCode.
     */
    private void openModuleList(View view) {
        Intent intent = new Intent();
        intent.setClass(this, SelectModuleActivityV3.class);
        // The cast requires appsFragment to be a HomepageAppsFragmentV3, which onCreate sets up.
        HomepageAppsFragmentV3 currentFragment = (HomepageAppsFragmentV3) appsFragment;
        List<JSONObject> menuList = currentFragment.getModuleList();
        ArrayList<String> json = new ArrayList<>();
        for (JSONObject jo : menuList) {
            json.add(jo.toString());
        }
        intent.putStringArrayListExtra("module_list", json);
        startActivityForResult(intent, this.moduleRequestCode);
    }

    private void openDrawer(View view) {
        // 8388611 = Gravity.START
        this.drawerLayout.openDrawer(8388611);
    }

    private void onSwitchRoleClick(View view) {
        openChangeRole();
    }

    private void onQrcodeClick(View view) {
        // Only opens the scanner when the permission check returns true; otherwise nothing starts
        // from this tap.
        if (PermissionUtil.checkCameraPermission(this)) {
            Intent intent = new Intent(this, QrcodeCheckActivity.class);
            startActivity(intent);
        }
    }

    private void onServiceClick(View view) {
        // The same flag that picks this service screen also decides in initTopBar whether the
        // service button is shown at all.
        if (FeatureFlags.isEnabled(17)) {
            new CustomServiceActivityV2().showInDialog(this);
        } else {
            CustomerServiceDialog csd = new CustomerServiceDialog();
            csd.showCustomerService(this);
        }
    }

    private void openStudentInfo(StudentInfo student, String classname, View v) {
        // Opening the student record is gated on the "stdbasicmgt_direct" key in the permission
        // map; without it the header tap does nothing.
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("stdbasicmgt_direct")) {
            Intent intent = new Intent(this, StdInfoActivity.class);
            intent.putExtra("idno", student.getIdno());
            intent.putExtra("classname", classname);
            intent.putExtra("no", student.getNo());
            intent.putExtra("name", student.getName());
            startActivity(intent);
        }
    }

    /**
     * Changes the configuration and the display metrics together, because sp sizes come from
     * scaledDensity: with density 2.0 and scale 1.0, scaledDensity becomes 2.0, so 10sp draws as
     * 20 pixels.
     */
    private void applyFontScale(float fontScale) {
        Configuration cfg = getResources().getConfiguration();
        cfg.fontScale = fontScale;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = cfg.fontScale * metrics.density;
        // Updates the base context's resources, so views inflated afterwards pick up the new
        // scale.
        getBaseContext().getResources().updateConfiguration(cfg, metrics);
    }

    /**
     * Needs bindViews to have run first, since it styles contentLayout, roleText and versionText.
     */
    private void applyColors() {
        contentLayout.setBackgroundColor(Color.parseColor(ThemeColorsV3.getBackgroundColor()));

        // Gives the role badge a one-pixel outline in the primary color, the same when pressed,
        // with only two of its four corners rounded by marginHalf.
        sizeHelper.newStyle().radius(marginHalf).stroke(1.0f, ThemeColorsV3.getPrimaryColor()).pressedStroke(1.0f, ThemeColorsV3.getPrimaryColor()).cornerRadii(0f, 0f, marginHalf, marginHalf).applyTo(roleText);
        roleText.setTextColor(Color.parseColor(ThemeColorsV3.getPrimaryColor()));
        versionText.setTextColor(Color.parseColor(ThemeColorsV3.getVersionTextColor()));
    }

    /**
     * drawerLayout, backgroundLayout and contentFrame are fields inherited from the base class and
     * are assigned here alongside this class's own views.
     */
    private void bindViews() {
        this.contentLayout = findViewById(R.id.layout);
        this.modelTopLayout = findViewById(R.id.modeltopLayout);
        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.backgroundLayout = findViewById(R.id.bg);
        this.contentFrame = findViewById(R.id.container);
        this.backgroundPic = findViewById(R.id.bgPic);
        this.informationLayout = findViewById(R.id.informationLayout);
        this.picView = findViewById(R.id.picView1);
        this.userDataLayout = findViewById(R.id.userdataLayout1);
        this.nameText = findViewById(R.id.nameText1);
        this.roleText = findViewById(R.id.roleText1);
        this.posNameText = findViewById(R.id.posenameText1);
        this.settingLayout = findViewById(R.id.settingLayout);
        this.versionText = findViewById(R.id.versionText);
        this.contactLayout = findViewById(R.id.linear_contact);
        this.telText = findViewById(R.id.tv_tel);
        this.telSubText = findViewById(R.id.tv_tel_sub);
    }

    /**
     * Builds the settings footer: the version name falls back to util.getAppVersion() when blank,
     * the update-time text is appended only when not blank, and the recommended minimum Android
     * version follows the feature flag.
     */
    private void setVersionInfo() {
        String androidVersion = "Android 13";
        if (!FeatureFlags.isEnabled(17)) {
            androidVersion = "Android 7";
        }
        this.versionText.setText("目前版本 " + (StringUtil.isBlank(this.versionName) ? this.util.getAppVersion() : this.versionName) + (StringUtil.isBlank(this.updateTimeText) ? "" : this.updateTimeText) + "\n為提供順暢的使用體驗，敬請使用" + androidVersion +"以上版本");
        this.telText.setText("客服電話 04-12345678");
        this.telSubText.setText("#60");
    }

    @Override
    public void onJsonArrayReceived(JSONArray response, String apiName, JSONObject params) {
        super.onJsonArrayReceived(response, apiName, params);
    }

    /**
     * The picker returns the role list and a chosen index, which onActivityResult applies through
     * switchRole.
     */
    protected void openChangeRole() {
        Intent intent = new Intent();
        intent.setClass(this, SelectChangeRoleActivityV3.class);
        startActivityForResult(intent, this.roleRequestCode);
    }

    @Override
    protected void initTopBar() {
        // A separate default bar styles the status bar; the bar kept in navigationBar is a new
        // instance with a transparent background, colour value 0.
        NavigationBar.createDefault().applyStatusBarStyle(this, true);
        this.navigationBar = NavigationBar.createDefault();
        float pad = getResources().getDimension(R.dimen.margin);
        this.navigationBar.setContentMargins(pad, pad);
        this.navigationBar.setBarColor(0);

        // The listeners call back through self so each button runs the matching private handler of
        // this activity.
        HomepageActivityV3 self = this;
        View.OnClickListener threeBarClick = (v) -> {
            self.openDrawer(v);
        };
        View.OnClickListener changeRoleClick = (v) -> {
            self.onSwitchRoleClick(v);
        };
        View.OnClickListener qrcode = (v) -> {
            self.onQrcodeClick(v);
        };
        View.OnClickListener serviceClick = (v) -> {
            self.onServiceClick(v);
        };
        float size = getResources().getDimension(R.dimen.pic_size);
        int color = Color.parseColor(ThemeColorsV3.getIconColor());

        ImageView threeBar = NavigationBar.createImageView(this, R.drawable.icon_3bar, size, size, color, threeBarClick);
        ImageView role = NavigationBar.createImageView(this, R.drawable.icon_switch_role2, size, size, color, changeRoleClick);
        ImageView qrCode = NavigationBar.createImageView(this, R.drawable.icon_qrcode_w2, size, size, color, qrcode);
        ImageView service = NavigationBar.createImageView(this, R.drawable.icon_switch_earphone, size, size, color, serviceClick);

        String role_name = this.session.getRole();
        String title = "";

        // Each role that gets the drawer button gets it on the left; the service and QR buttons
        // are added only when flag 17 is on, and the role switch always goes right after them.
        if (role_name.equals("sch") || role_name.equals("sol") || role_name.equals("std")) {
            this.navigationBar.addLeftViewWithMargin(threeBar, getResources().getDimension(R.dimen.margin));

            if (FeatureFlags.isEnabled(17)) {
                this.navigationBar.addRightView(service);
                this.navigationBar.addRightViewWithMargin(qrCode, getResources().getDimension(R.dimen.margin));
            }
            this.navigationBar.addRightViewWithMargin(role, getResources().getDimension(R.dimen.margin));

            title = this.session.getSchoolName();
            // School roles and parents see the school name as the title, the "crd" role sees the
            // app name, and any unlisted role keeps an empty title.
            this.titleBar.setTitle(title);
        } else if (role_name.equals("par")) {
            this.navigationBar.addLeftViewWithMargin(threeBar, getResources().getDimension(R.dimen.margin));
            if (FeatureFlags.isEnabled(17)) {
                this.navigationBar.addRightView(service);
                this.navigationBar.addRightViewWithMargin(qrCode, getResources().getDimension(R.dimen.margin));
            }
            this.navigationBar.addRightViewWithMargin(role, getResources().getDimension(R.dimen.margin));
            title = this.session.getSchoolName();
            this.titleBar.setTitle(title);
        } else if (role_name.equals("crd")) {
            this.navigationBar.addLeftViewWithMargin(threeBar, getResources().getDimension(R.dimen.margin));
            if (FeatureFlags.isEnabled(17)) {
                this.navigationBar.addRightView(service);
                this.navigationBar.addRightViewWithMargin(qrCode, getResources().getDimension(R.dimen.margin));
            }
            this.navigationBar.addRightViewWithMargin(role, getResources().getDimension(R.dimen.margin));
            title = getString(R.string.app_name);
            this.titleBar.setTitle(getString(R.string.app_name));
        } else if (role_name.equals("tourist")) {
            title = getString(R.string.app_name);
            this.titleBar.setTitle("訪客身分僅能查看部分功能");
        }
        TextView titleText = NavigationBar.createTextView(this, title,
                getResources().getDimension(R.dimen.text_size_title),
                Color.parseColor(ThemeColorsV3.getPrimaryColor()), null);

        // The title text is added after the drawer button, so it sits to its right when that
        // button is present.
        this.navigationBar.addLeftViewWithMargin(titleText, getResources().getDimension(R.dimen.margin));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment nowFragment = fm.findFragmentById(R.id.modeltopLayout);

        // Adds the bar the first time and replaces it on later calls, so repeated calls never
        // stack two bars in the same slot.
        if (nowFragment == null) {
            ft.add(R.id.modeltopLayout, this.navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, this.navigationBar);
            ft.commit();
        }
    }

    /**
     * Tab order matters, because onTabSelected reads the tag at the chosen position from
     * menuItems, and the "setting" tag is always last.
     */
    @Override
    protected List createTabs() {
        this.menuItems = new ArrayList<>();
        try {
            int planId = FeatureFlags.getPlanId();
            // With plan 17 the cards tab comes first and is labelled as home; otherwise the apps
            // tab is first and labelled as home, and the cards tab comes second.
            if (planId == 17) {
                JSONObject cards = createMenuEntry("cards", "首頁", R.drawable.icon_homepage_v3, R.drawable.icon_homepage_selected_v3, R.drawable.icon_homepage_drawer_v3);
                menuItems.add(cards);
                JSONObject apps = createMenuEntry("apps", "應用", R.drawable.icon_models_v3, R.drawable.icon_models_selected_v3, R.drawable.icon_models_drawer_v3);
                menuItems.add(apps);
                // The broadcast tab exists only when the program config has the "app-annpush" key,
                // so the list holds three or four entries.
                if (GlobalConfig.getInstance().getProgramConfigMap().containsKey("app-annpush")) {
                    JSONObject edu = createThemedMenuEntry("eduannpush", "教育放送臺", R.drawable.icon_station_v3, R.drawable.icon_station_selected_v3, R.drawable.icon_station_drawer_v3, this.themeColors);
                    menuItems.add(edu);
                }
                JSONObject setting = createMenuEntry("setting", "設定", R.drawable.icon_setting_v3, R.drawable.icon_setting_selected_v3, R.drawable.icon_setting_drawer_v3);
                menuItems.add(setting);
            } else {
                JSONObject apps = createMenuEntry("apps", "首頁", R.drawable.icon_homepage_v3, R.drawable.icon_homepage_selected_v3, R.drawable.icon_homepage_drawer_v3);
                menuItems.add(apps);
                JSONObject cards = createMenuEntry("cards", "校務大小事", R.drawable.icon_models_v3, R.drawable.icon_models_selected_v3, R.drawable.icon_models_drawer_v3);
                menuItems.add(cards);
                if (GlobalConfig.getInstance().getProgramConfigMap().containsKey("app-annpush")) {
                    JSONObject edu = createThemedMenuEntry("eduannpush", "教育放送臺", R.drawable.icon_station_v3, R.drawable.icon_station_selected_v3, R.drawable.icon_station_drawer_v3, this.themeColors);
                    menuItems.add(edu);
                }
                JSONObject setting = createMenuEntry("setting", "設定", R.drawable.icon_setting_v3, R.drawable.icon_setting_selected_v3, R.drawable.icon_setting_drawer_v3);
                menuItems.add(setting);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same list is also handed to util, so other code sees the tabs in this order.
        this.util.setMenuItems(this.menuItems);
        return menuItems;
    }

    @Override
    protected void loadUserProfile() {
        try {
            JSONObject profile = profileManager.getProfile();
            // The position name appears twice: as the title bar subtitle here and in the header
            // through bindUserInfo.
            this.titleBar.setSubtitle(profile.optString("posname"));
            bindUserInfo(profile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setAvatarVisibility(int visibility) {
        // Visitors never see the avatar or header, whatever visibility the caller asks for.
        if (this.session.getRole().equals("tourist")) {
            this.picView.setVisibility(View.GONE);
            this.userDataLayout.setVisibility(View.GONE);
        } else {
            this.picView.setVisibility(visibility);
            this.userDataLayout.setVisibility(visibility);
        }
    }

    @Override
    public void onMenuAction(String action, JSONObject payload, int position) {
        switch (action) {
            case "customer_service":
                CustomerServiceDialog csd = new CustomerServiceDialog();
                csd.showCustomerService(this);
                break;
            case "guide":
                Intent intent = new Intent(this, GuideActivity.class);
                startActivity(intent);
                break;
            case "logout":
                HomepageActivityV3 self = this;
                // The dialog cannot be dismissed by tapping outside; cancel just closes it, and
                // only confirm reaches logout(true).
                AlertDialogBuilder.with(this)
                        .setCancelable(Boolean.FALSE)
                        .setMessage("確認登出?")
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.confirm), v -> {self.onLogoutConfirm(v);})
                        .show();
                break;
            case "about":
                // Shows the version name, falling back to util.getAppVersion(), with the version
                // detail or a no-information notice when it is blank.
                AlertDialogBuilder.with(this)
                        .setCancelable(Boolean.FALSE)
                        .setTitle(StringUtil.isBlank(this.versionName) ? util.getAppVersion() : this.versionName)
                        .setMessage(StringUtil.isBlank(this.versionDetail) ? "尚無此版本資訊" : this.versionDetail)
                        .setPositiveButton(getString(R.string.confirm), null)
                        .show();
                break;
            case "tab":
                // Moves the tab indicator first, then runs the same selection path a direct tab
                // tap would.
                this.tabFragment.setTabIndex(position);
                onTabSelected(position);
                break;
            case "card":
                String url = "https://portal.example/module/card-apply/module/card-apply/ap/home";
                Uri uri = Uri.parse(url);
                Intent intentet = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intentet);
                break;
            case "prog":
                // payload is expected to describe a program in the format openProgram accepts, the
                // same format the module picker sends back.
                appsFragment.openProgram(payload, this.lastFragment);
                break;
            case "switch_role":
                openChangeRole();
                break;
            default:
                break;
        }
        // Runs after every action, including unknown ones, so choosing any drawer item leaves the
        // drawer closed.
        if (drawerLayout.isDrawerOpen(8388611)) {
            drawerLayout.closeDrawer(8388611);
        }
    }

    @Override
    public View.OnClickListener getMenuClickListener() {
        HomepageActivityV3 self = this;
        // Used as the menu button's handler; it opens the module picker with the apps fragment's
        // current list.
        return (v) -> {
            self.openModuleList(v);
        };
    }

    @Override
    protected MenuList createCustomMenu(Context context, GlobalConfig config) {
        // Both arguments are ignored; the same menu type is returned in every case.
        return new CustomMenuListFragmentV3();
    }

    @Override
    protected TabFragment createTabFragment(String[] tabTitles, int selectedIndex, int tabCount) {
        // tabCount is not passed on; the tab fragment works from the titles and the selected index
        // alone.
        return HomepageTabFragmentV3.newInstance(tabTitles, selectedIndex);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void onTabSelected(int position) {
        // The tag is read before the base class handles the selection, and position must be a
        // valid index into menuItems.
        String tag = ((JSONObject) this.menuItems.get(position)).optString("tag");
        super.onTabSelected(position);

        this.tabFragment.setTabIndex(position);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment nowFragment = fm.findFragmentById(R.id.container);

        // Each selection first undoes what the setting and broadcast tabs change, so moving away
        // from them restores the normal header and background.
        this.settingLayout.setVisibility(View.GONE);
        this.navigationBar.setBarVisibility(View.VISIBLE);
        this.backgroundLayout.setBackgroundColor(Color.TRANSPARENT);

        switch (tag) {
            case "setting":
                this.settingLayout.setVisibility(View.VISIBLE);
                int planId = FeatureFlags.getPlanId();
                // The contact block is shown only for plan 14; this method never hides it again.
                if (planId == 14)
                    this.contactLayout.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the header's space, so the layout does not jump
                // on the settings tab.
                this.userDataLayout.setVisibility(View.INVISIBLE);
                this.navigationBar.setBarVisibility(View.INVISIBLE);
                setVersionInfo();
                this.contentFrame.setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                bundle.putString("versionTitle", this.versionName);
                bundle.putString("versionContent", this.versionDetail);
                Logger.debug(this.className, "Bundle = " + bundle);
                // The version data is posted under the key "result" before the fragment is
                // attached; FragmentManager keeps a result until a listener for that key
                // registers.
                fm.setFragmentResult("result", bundle);
                // Adds the settings fragment into an empty container or replaces whatever fragment
                // is there.
                if (nowFragment == null) {
                    ft.add(R.id.container, this.settingFragment);
                    ft.commit();
                } else {
                    ft.replace(R.id.container, this.settingFragment);
                    ft.commit();
                }
                break;
            case "eduannpush":
                // The broadcast tab gets a white background and extra top padding on its fragment;
                // any other tag needs nothing beyond the reset above.
                this.backgroundLayout.setBackgroundColor(Color.WHITE);
                this.channelFragment.setPaddingTop(getResources().getDimensionPixelOffset(R.dimen.margin_double));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment nowFragment = fm.findFragmentById(R.id.container);
        if (nowFragment instanceof HomepageAppsFragmentV3) {
            HomepageAppsFragmentV3 appsFragment = (HomepageAppsFragmentV3) nowFragment;
            appsFragment.handleTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onApiMessage(String error, String apiName, JSONObject params) {
        super.onApiMessage(error, apiName, params);
    }

    @Override
    public void onApiResult(String apiName, String message, JSONObject headers, JSONArray response) throws JSONException {
        // The base class handles each reply first; this method then adds handling for the
        // update-time request only.
        super.onApiResult(apiName, message, headers, response);

        switch (apiName){
            case "getUpdateTime":
                // An empty array leaves updateTimeText as the bare label; otherwise the first
                // element's "textContent" is formatted and appended.
                if (response.length() > 0){
                    String getUpdateTime = response.getJSONObject(0).optString("textContent");
                    this.updateTimeText += DateUtil.format(getUpdateTime, true, "61");
                }
                break;
        }
    }

    @Override
    public void onRoleData(JSONObject roleData, String unitId) {
        super.onRoleData(roleData, unitId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any parse or reflection error below is printed and the reply is ignored, leaving roles
        // and the apps screen unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if ((requestCode == this.roleRequestCode) && (resultCode == Activity.RESULT_OK)) {
                if (data != null) {
                    // Each role arrives as a JSON string, because Intent extras cannot hold
                    // JSONObjects; the parsed list replaces roles entirely.
                    ArrayList<String> json = data.getStringArrayListExtra("roleList");
                    if (json != null) {
                        List<JSONObject> selectedRoleList = new ArrayList<>();
                        for (String body : json) {
                            JSONObject jo = new JSONObject(body);
                            selectedRoleList.add(jo);
                        }
                        this.roles = selectedRoleList;
                        // Falls back to the last chosen position when the reply has no
                        // "selectPosition" extra.
                        this.selectedPosition = data.getIntExtra("selectPosition", this.selectedPosition);
                        switchRole((JSONObject) this.roles.get(this.selectedPosition));
                    }
                }
            } else if (requestCode == this.moduleRequestCode && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra("select_module")) {
                        JSONObject jo = new JSONObject(data.getStringExtra("select_module"));
                        // The picker sends the class as its toString() text, such as "class
                        // a.b.C"; removing "class " leaves "a.b.C", which Class.forName turns back
                        // into a Class for openProgram.
                        jo.put("model_class", Class.forName(jo.opt("model_class").toString().replace("class ", "")));
                        appsFragment.openProgram(jo, this.lastFragment);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen uses a fixed font scale; the system one is restored on pause and destroy.
        this.originalFontScale = getResources().getConfiguration().fontScale;
        // The scale is applied before super.onCreate and setContentView, so every view inflated
        // for this screen is sized with it.
        applyFontScale(this.fontScale);
        super.onCreate(savedInstanceState);
        activeInstance = this;
        setContentView(R.layout.homepage_main_v3);

        // sizeHelper has to exist before applyColors, which uses it to style the role badge.
        this.sizeHelper = ViewStyler.with(this);
        this.marginQuarter = this.sizeHelper.getDimension(R.dimen.margin_quarter);
        this.marginHalf = this.sizeHelper.getDimension(R.dimen.margin_half);
        this.marginNormal = this.sizeHelper.getDimension(R.dimen.margin);
        this.marginPlusHalf = this.sizeHelper.getDimension(R.dimen.margin_plus_half);
        this.marginDouble = this.sizeHelper.getDimension(R.dimen.margin_double);

        // Views are bound before the fragments are created and before applyColors, which touches
        // these views.
        bindViews();
        // Each fragment is created once here and reused by every later tab selection or menu
        // action.
        this.appsFragment = HomepageAppsFragmentV3.newInstance();
        this.cardsFragment = HomepageCardsFragmentV3.newInstance();
        this.channelFragment = AppChannelFragment.newInstance();
        this.searchFragment = SchoolSearchFragment.newInstance();
        this.statFragment = StatFragment.newInstance();
        this.bigDataFragment = BigDataFragment.newInstance();
        this.settingFragment = HomepageSettingFragmentV3.newInstance();

        applyColors();
        setupEmpty();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restoring after super.onDestroy puts the saved system scale back on the resources once
        // the screen is gone.
        applyFontScale(this.originalFontScale);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restored on pause so other screens shown on top use the system text size; onResume
        // reapplies the fixed one.
        applyFontScale(this.originalFontScale);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyFontScale(this.fontScale);
        // Asked on every resume, so the settings footer shows a fresh sync time once the reply
        // arrives.
        requestUpdateTime();
    }
}
