/*
 * Home screen activity: onCreate sets the layout, creates the fragments kept in inherited fields,
 * binds the header views and wires the register link. Its overrides of BaseHomepageActivity hooks
 * build the top navigation bar and the tab list from the current user's role, module config and
 * feature flags, fill the header from the profile JSON, and switch the header between guest and
 * signed-in views. onAction routes drawer and menu actions by a string key and then closes the
 * drawer. showRoleDialog turns every stored RoleInfo into a JSONObject in roleList, which the
 * inner RoleAdapter reads; tapping a row passes that object to switchRole and dismisses
 * roleDialog.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import feature.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

import permission.PermissionUtil;
import photo.PhotoLoader;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import service.CustomerServiceDialog;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountLoginActivity;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.BaseHomepageActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.HomepageAppsFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.cards.HomepageCardsFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.schoolsearch.SchoolSearchFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic.BigDataFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic.StatFragment;
import tw.com.gartavan.app.scss12.schapp.models.ai_robot.AIChatActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.pub.MenuList;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionHandler;
import app.core.GlobalConfig;

import data.ClassNameLookup;
import data.RoleRepository;
import data.StudentRepository;

import model.RoleInfo;
import model.StudentInfo;

public class HomePageNewActivity extends BaseHomepageActivity implements ActionHandler {

    /**
     * Simple class name, made by keeping the text after the last dot of the runtime class name;
     * "a.b.HomePageNewActivity" gives "HomePageNewActivity", and a name with no dot is kept whole
     * because lastIndexOf returns -1 and substring(0) is used.
     */
    private final String TAG = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Header views assigned in bindViews and read later by updateUserInfo and
     * setUserInfoVisibility.
     */
    private RelativeLayout topBg;
    private LinearLayout userdataLayout, guestLayout;
    private AlleTextView roleText, dayText, posenameText, gotoRegister;
    private RoundedImageView picView;
    private AlleTextView nameText;

    /**
     * Reached only from the earphone icon, which setupNavigation adds only when
     * FeatureFlags.isEnabled(12) is true.
     */
    private void onEarphoneClick(View view) {
        new CustomerServiceDialog().showCustomerService(this);
    }

    /**
     * Assigns the inherited layout fields (drawerLayout, bgLayout, container) as well as this
     * class's header views; it must run after setContentView so that these ids resolve in the
     * inflated layout.
     */
    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        bgLayout = findViewById(R.id.bg);
        container = findViewById(R.id.container);
        topBg = findViewById(R.id.topBg);
        picView = findViewById(R.id.picView);
        userdataLayout = findViewById(R.id.userdataLayout);
        guestLayout = findViewById(R.id.guestLayout);
        nameText = findViewById(R.id.nameText);
        roleText = findViewById(R.id.roleText);
        dayText = findViewById(R.id.dayText);
        posenameText = findViewById(R.id.posenameText);
        gotoRegister = findViewById(R.id.gotoRegister);
    }

    /**
     * Depends on bindViews having run first, because gotoRegister is dereferenced here.
     */
    private void setListeners() {
        gotoRegister.setOnClickListener(v -> {
            // Ignores the tap whenever GlobalConfig.isRapidClick() returns true.
            if(GlobalConfig.getInstance().isRapidClick()) return;

            Intent intent = new Intent(this, AccountLoginActivity.class);
            // Extra that marks the homepage as the place the login screen was opened from.
            intent.putExtra("from_homepage", true);
            startActivity(intent);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this activity in the inherited instance field before the layout is set.
        instance = this;
        setContentView(R.layout.homepage_main_new);

        // The fragments are only created and kept in inherited fields here; appsFragment is used
        // later by the "prog" action in onAction.
        appChannelFragment = AppChannelFragment.newInstance();
        appsFragment = HomepageAppsFragment.newInstance();
        cardsFragment = HomepageCardsFragment.newInstance();
        schoolSearchFragment = SchoolSearchFragment.newInstance();
        statFragment = StatFragment.newInstance();
        bigDataFragment = BigDataFragment.newInstance();

        // Order matters: views are bound after setContentView, and listeners are attached only
        // after the views exist.
        bindViews();
        setListeners();
    }

    /**
     * These lifecycle overrides only delegate to the base class.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void onMenuClick(View view) {
        // Opens the drawer from the start edge, the same edge that onAction checks and closes.
        drawerLayout.openDrawer(GravityCompat.START);
    }

    private void onSwitchRoleClick(View view) {
        showRoleDialog();
    }

    private void onQrcodeClick(View view) {
        // The scanner screen starts only when checkCameraPermission returns true; on false this
        // method itself does nothing more.
        if (PermissionUtil.checkCameraPermission(this)) {
            Intent intent = new Intent(this, QrcodeCheckActivity.class);
            startActivity(intent);
        }
    }

    private void onMicClick(View view) {
        Intent intent = new Intent(this, AIChatActivity.class);
        startActivity(intent);
    }

    /**
     * Rebuilds roleList from scratch on every call, so the dialog always shows the roles
     * RoleRepository currently holds. A new roleDialog is also created each time, and RoleAdapter
     * reads both fields directly.
     */
    protected void showRoleDialog() {
        roleList = new ArrayList<JSONObject>();

        // Used to mark the active role; it must be non-null because equals is called on it for
        // each role.
        String loginCode = currentUser.getCaIndex();
        JSONObject item;

        RoleInfo roleInfo;

        for (RoleInfo info : (List<RoleInfo>) RoleRepository.getInstance(this).getAllRoles()) {
            roleInfo = (RoleInfo) info;
            item = new JSONObject();
            // If any put throws, the remaining keys of that role are skipped, yet the partly
            // filled item is still added to roleList below.
            try {
                // idno comes from the signed-in user, not from the role, so every entry carries
                // the same value.
                item.put("idno", currentUser.getIdno());
                item.put("posid", roleInfo.getPosid());
                item.put("posname", roleInfo.getPosname());
                item.put("ca_index", roleInfo.getCaIndex());
                item.put("name", roleInfo.getName());
                item.put("schno", roleInfo.getSchno());
                item.put("schname", roleInfo.getSchname());
                item.put("seyear", roleInfo.getSeyear());
                item.put("sesem", roleInfo.getSesem());
                item.put("school_type", roleInfo.getSchoolType());
                item.put("role", roleInfo.getRole());
                item.put("stdname", roleInfo.getStdname());
                // True only for the role whose ca_index matches the current user's; with current
                // "X" and role "X" the row is drawn selected with its check icon visible.
                item.put("loginChk", loginCode.equals(roleInfo.getCaIndex()));
                // Every entry gets isHeader false and type "role"; the RoleAdapter in this class
                // reads neither key.
                item.put("isHeader", false);
                item.put("type", "role");

                item.put("stdid", roleInfo.getStdid());
                item.put("stdclsname", roleInfo.getStdclsname());
                item.put("stdseatno", roleInfo.getStdseatno());

                item.put("domain", roleInfo.getDomain());
                item.put("domain_prefix", roleInfo.getDomainPrefix());
                item.put("pic", roleInfo.getPic());
                item.put("pro_classname", roleInfo.getProClassname());
                item.put("pro_classid", roleInfo.getProClassid());
                item.put("userid", roleInfo.getUserid());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            roleList.add(item);
        }

        LayoutInflater li = LayoutInflater.from(HomePageNewActivity.this);
        // Inflated without a parent because the dialog supplies the container through setView.
        View dialogView = li.inflate(R.layout.dialog_role_manager, null);

        // Kept in the inherited roleDialog field so that both the close button and a row click in
        // RoleViewHolder can dismiss it.
        roleDialog = new AlertDialog.Builder(HomePageNewActivity.this).create();
        roleDialog.setView(dialogView);

        View closeBtn = dialogView.findViewById(R.id.closeBtn);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);

        // The adapter takes no data of its own; it reads the roleList that was filled just above.
        HomePageNewActivity.RoleAdapter roleAdapter = new HomePageNewActivity.RoleAdapter(HomePageNewActivity.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(HomePageNewActivity.this));
        recyclerView.setAdapter(roleAdapter);

        closeBtn.setOnClickListener( v -> roleDialog.dismiss() );

        roleDialog.show();
    }

    @Override
    protected void setupNavigation() {
        // A new bar is built on each call and then either added or swapped in at the end of this
        // method.
        navigationBar = NavigationBar.newInstance();

        float margin = getResources().getDimension(R.dimen.margin);
        navigationBar.setMargins(margin, margin);

        View.OnClickListener menuOnClick = view -> onMenuClick(view);
        View.OnClickListener roleOnClick = view -> onSwitchRoleClick(view);
        View.OnClickListener qrcodeOnClick = view -> onQrcodeClick(view);
        View.OnClickListener micOnClick = view -> onMicClick(view);
        View.OnClickListener earphoneOnClick = view -> onEarphoneClick(view);

        // All five icon buttons use the same square pic_size dimension.
        float nBarBtnSize = getResources().getDimension(R.dimen.pic_size);

        ImageView i1 = NavigationBar.createIconButton(this, R.drawable.icon_3bar, nBarBtnSize, nBarBtnSize, null, menuOnClick);
        ImageView i2 = NavigationBar.createIconButton(this, R.drawable.icon_switch_role2, nBarBtnSize, nBarBtnSize, null, roleOnClick);
        ImageView i3 = NavigationBar.createIconButton(this, R.drawable.icon_qrcode_w2, nBarBtnSize, nBarBtnSize, null, qrcodeOnClick);
        ImageView i4 = NavigationBar.createIconButton(this, R.drawable.icon_microphone, nBarBtnSize, nBarBtnSize, -1, micOnClick);
        ImageView i5 = NavigationBar.createIconButton(this, R.drawable.icon_switch_earphone, nBarBtnSize, nBarBtnSize, null, earphoneOnClick);

        String role = currentUser.getRole();
        String title;

        // When flag 12 is on, the earphone icon is added first on the right, before any
        // role-specific right-side icon.
        if (FeatureFlags.isEnabled(12)) {
            navigationBar.addRightViewWithMargin(i5, getResources().getDimension(R.dimen.margin));
        }

        // This branch and the "par" branch do the same work: the user's title text in both the bar
        // and the menu header, plus the menu icon and the switch-role icon.
        if (role.equals("admin") || role.equals("sch") || role.equals("sol") || role.equals("std")) {
            title = currentUser.getTitleText();
            menuList.setHeaderTitle(title);

            // When this flag check passes, the QR icon is added as well as the switch-role icon;
            // otherwise only the switch-role icon is added.
            if (FeatureFlags.isEnabled(3, 11, 1, 0)) {
                navigationBar.addLeftView(i1);
                navigationBar.addRightView(i3);
                navigationBar.addRightViewWithMargin(i2, getResources().getDimension(R.dimen.margin));
            }
            else {
                navigationBar.addLeftView(i1);
                // The margin is R.dimen.margin only when flag 12 has already added the earphone
                // icon, and 0f otherwise.
                navigationBar.addRightViewWithMargin(i2, FeatureFlags.isEnabled(12) ? getResources().getDimension(R.dimen.margin) : 0f);
            }
        }
        else if (role.equals("par")) {
            title = currentUser.getTitleText();
            menuList.setHeaderTitle(title);

            if (FeatureFlags.isEnabled(3, 11, 1, 0)) {
                navigationBar.addLeftView(i1);
                navigationBar.addRightView(i3);
                navigationBar.addRightViewWithMargin(i2, getResources().getDimension(R.dimen.margin));
            }
            else {
                navigationBar.addLeftView(i1);
                navigationBar.addRightViewWithMargin(i2, FeatureFlags.isEnabled(12) ? getResources().getDimension(R.dimen.margin) : 0f);
            }
        }
        else if (role.equals("crd")) {
            // The "crd" role gets the app name as title and menu header, and a QR icon but no
            // switch-role icon.
            title = getString(R.string.app_name);
            menuList.setHeaderTitle(getString(R.string.app_name));

            navigationBar.addLeftView(i1);
            navigationBar.addRightViewWithMargin(i3, getResources().getDimension(R.dimen.margin));
        }
        else if (role.equals("tourist")) {
            title = getString(R.string.app_name);
            // Guests get a fixed notice as the menu header, saying that a guest can see only some
            // functions, and only the menu icon.
            menuList.setHeaderTitle("訪客身分僅能查看部分功能");
            navigationBar.addLeftView(i1);
        }
        else {
            // Any other role gets an empty title and only the menu icon.
            title = "";

            navigationBar.addLeftView(i1);
        }

        // The title view is always added, even when title is empty.
        TextView t1 = NavigationBar.createTitleText(this, title, getResources().getDimension(R.dimen.text_size_title), null, null);
        navigationBar.addCenterView(t1, getResources().getDimension(R.dimen.margin));

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment f = fragmentManager.findFragmentById(R.id.modeltopLayout);

        // add is used when the container is empty and replace is used when an earlier bar is
        // already there; both paths commit the transaction.
        if (f == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected List buildMenuItems() {
        // Tabs are appended in display order, so a tab's list index is the position that
        // onAction's "tab" case passes to selectTab and switchTab.
        tabList = new ArrayList<JSONObject>();

        // True only for the "sch" role when the config also reports isSchBasic.
        boolean isSchBasic = (currentUser.getRole().equals("sch") && config.isSchBasic());

        try {
            String role = currentUser.getRole();
            
            // The cards tab is the only one controlled by the inherited hideCardsTab flag, while
            // the apps tab is always present.
            if (!hideCardsTab) {
                tabList.add(createTab("cards", "首頁", R.drawable.icon_homepage_grey, R.drawable.icon_homepage_blue, R.drawable.icon_homepage_white));
            }
            tabList.add(createTab("apps", "應用", R.drawable.icon_models_grey, R.drawable.icon_models_blue, R.drawable.icon_models_white));

            // allEnabled bypasses every module check below, so it turns on all optional tabs.
            if(config.allEnabled || config.hasModule("app-annpush")) {
                tabList.add(createBadgeTab("eduannpush", "教育放送臺", R.drawable.icon_station_grey, R.drawable.icon_station_blue, R.drawable.icon_station_white, annpushBadge));
            }

            // Needs the module key, isSchBasic and an idno that differs from the given literal; a
            // "par" user with allEnabled false never gets either statistic tab.
            if(config.allEnabled || (config.getModules().containsKey("app-statistic") && isSchBasic && (currentUser.getIdno().equals("A1234567") == false))) {
                tabList.add(createTab("statistic", "統計", R.drawable.icon_stat_grey, R.drawable.icon_stat_blue, R.drawable.icon_stat_white));
            }
            if(config.allEnabled || (config.getModules().containsKey("app-statistic-new") && isSchBasic)) {
                tabList.add(createTab("statistic_new", "大數據", R.drawable.icon_stat_grey, R.drawable.icon_stat_blue, R.drawable.icon_stat_white));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same list object is both stored in the config and returned.
        config.setTabList(tabList);
        return tabList;
    }

    @Override
    protected void updateUserInfo(){
        try {
            // Any exception in this block is caught at the end, so a missing profile key such as
            // "classname" leaves every later header field and listener unset.
            roleText.setVisibility(View.VISIBLE);

            // topBg is given the color value that NavigationBar.getStatusBarColor returns.
            int statusBarHeight = NavigationBar.getStatusBarColor();
            topBg.setBackgroundColor(statusBarHeight);

            JSONObject data = userProfile.getJson();
            nameText.setText(data.getString("username"));
            roleText.setText(data.getString("rolename"));
            posenameText.setText(data.getString("posname"));
            menuList.setPosName(data.getString("posname"));
            // Read before the role check so that the click lambda below can capture it as an
            // effectively final value.
            String className = data.getString("classname");

            // For a parent, the header photo is the child's, looked up by currentUser.getStdId().
            if (currentUser.getRole().equals("par")) {
                String idno = currentUser.getStdId();
                StudentInfo si = StudentRepository.getInstance(this).getStudent(idno);

                PhotoLoader.loadPhoto(picView, null, si.getPic());

                picView.setOnClickListener( v -> {
                    // The module is checked at click time against GlobalConfig.getInstance(), not
                    // the inherited config, so a tap does nothing unless "stdbasicmgt_direct" is
                    // present.
                    if (GlobalConfig.getInstance().getModules().containsKey("stdbasicmgt_direct")) {
                        Intent intent = new Intent(HomePageNewActivity.this, StdInfoActivity.class);

                        intent.putExtra("idno", si.getIdno());
                        intent.putExtra("classname", className);
                        intent.putExtra("no", si.getNo());
                        intent.putExtra("name", si.getName());
                        startActivity(intent);
                    }
                });

                userdataLayout.setOnClickListener( v -> {
                    // Forwards the tap to picView, so the whole user-data area follows the same
                    // module check.
                    picView.performClick();
                });
            }
            else {
                // For other roles only the user's own photo is loaded, and no click listener is
                // set here.
                PhotoLoader.loadOwnPhoto(picView);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setUserInfoVisibility(int visibility) {
        // Guests see guestLayout, which holds the register link, while the photo and user data are
        // GONE; other roles get the reverse, with guestLayout INVISIBLE so it still takes up its
        // space. topBg follows the given visibility in both cases.
        if(currentUser.getRole().equals("tourist")) {
            topBg.setVisibility(visibility);
            picView.setVisibility(View.GONE);
            guestLayout.setVisibility(visibility);
            userdataLayout.setVisibility(View.GONE);
        }
        else {
            topBg.setVisibility(visibility);
            picView.setVisibility(visibility);
            guestLayout.setVisibility(View.INVISIBLE);
            userdataLayout.setVisibility(visibility);
        }
    }

    @Override
    public void onAction(String action, JSONObject o, int position) {
        // An unknown action matches no case, but the drawer is still closed below; position is
        // used only by the "tab" case.
        switch (action) {
            case "prog":
                appsFragment.openProg(o, progExtra);
                break;

            case "setting":
                Intent settingActivity = new Intent(this, SettingActivity.class);
                settingActivity.putExtra("versionTitle", versionTitle);
                settingActivity.putExtra("versionContent", versionContent);
                this.startActivity(settingActivity);
                break;

            case "about":
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The title falls back to the config's version name and the message to a fixed "no
                // info for this version" text whenever the stored value is null, empty or
                // whitespace, as decided by jsoup's StringUtil.isBlank.
                builder.setTitle(StringUtil.isBlank(versionTitle) ? config.getVersionName() : versionTitle);
                builder.setMessage( StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent);
                builder.setPositiveButton("確定", null);
                builder.create().show();
                break;

            case "guide":
                this.startActivity(new Intent(this, GuideActivity.class));
                break;

            case "switch_role":
                showRoleDialog();
                break;

            case "logout":
                // doLogout(true) runs only from the confirm button; the cancel button has a null
                // listener, so it just closes the dialog.
                new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("確認登出?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                doLogout(true);
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
                break;

            case "tab":
                // The same position drives both the tab strip selection and the content switch, so
                // the two stay in step.
                tabFragment.selectTab(position);
                switchTab(position);
                break;

            case "card":
                // The two flags are checked independently: with both on, two browser intents start
                // one after the other, and with neither on this case opens nothing.
                if(FeatureFlags.isEnabled(10)) {
                    Intent mlcIntent = new Intent(Intent.ACTION_VIEW);
                    mlcIntent.setData(Uri.parse("https://portal.county-one.example/module/card-apply/module/card-apply/ap/home"));
                    startActivity(mlcIntent);
                }

                if(FeatureFlags.isEnabled(7)) {
                    Intent chcIntent = new Intent(Intent.ACTION_VIEW);
                    chcIntent.setData(Uri.parse("https://portal.county-two.example/web-card_fill/"));
                    startActivity(chcIntent);
                }
                break;
        }

        // Runs after every action, including those that have just opened a dialog or another
        // activity.
        if(drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    protected MenuList createMenuList(Context context, GlobalConfig config) {
        // Factory override that supplies the default menu list for this homepage.
        return new MenuList(context, config);
    }

    @Override
    protected TabFragment createTabFragment(String[] tabText, int normalIcon, int selectIcon) {
        return TabFragment.newInstance(tabText, normalIcon, selectIcon);
    }

    /**
     * Inner class rather than static, because it reads the activity's roleList, currentUser and
     * roleDialog directly.
     */
    public class RoleAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        public RoleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * 回傳 RecyclerView 裡的item 數是 roleList 的資料長度
         */
        @Override
        public int getItemCount() {
            // Counts whatever roleList holds at call time; showRoleDialog fills it before this
            // adapter is created.
            return roleList.size();
        }

        /**
         * 綁定資料方法
         * position : 用來判斷是目前的第幾個item
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject o = roleList.get(position);

            RoleViewHolder vh = (RoleViewHolder) holder;

            // 角色資料
            try {
                // has-checks and optString both give "" for missing keys, so the string work below
                // never sees null.
                String role = o.has("role") ? o.getString("role") : "";
                String schoolname = o.has("schname") ? o.getString("schname") : "";
                String prefix = o.optString("domain_prefix");
                String domain = o.optString("domain");

                // Both branches set the selected state and the icon, because recycled holders
                // would otherwise keep the previous row's look.
                if (o.has("loginChk") && o.getBoolean("loginChk")) {
                    vh.layout.setSelected(true);
                    vh.icon.setVisibility(View.VISIBLE);
                } else {
                    vh.layout.setSelected(false);
                    vh.icon.setVisibility(View.GONE);
                }

                // Defaults to the signed-in user's name; the "par" branch below replaces it with
                // the child's name plus a parent suffix.
                vh.nameText.setText(currentUser.getName());

                // The prefix is shown only when it is non-empty; prefix "abc" and school "X" give
                // "(abc) X".
                if(prefix.length() > 0) {
                    schoolname = String.format("(%s) %s", prefix, schoolname);
                }
                vh.schText.setText(schoolname);

                if (role.equals("par")) {
                    // 學生資料
                    String stdname = o.has("stdname") ? o.getString("stdname") : "";
                    String stdid = o.has("stdid") ? o.getString("stdid") : "";

                    // With class "301" and seat "5" this gives "301 5號"; when both keys are
                    // missing it gives " 號".
                    String clstext = String.format("%s %s號", o.optString("stdclsname"), o.optString("stdseatno"));
                    String schno = o.optString("schno");

                    stdname = String.format("%s家長", stdname);

                    vh.nameText.setText(stdname);
                    vh.clsText.setText(clstext);

                    // Stays null when stdid is empty or not numeric, for example "" or "S01", and
                    // that null is then passed to the photo loader.
                    Integer stdInt = null;
                    try {
                        stdInt = Integer.parseInt(stdid);
                    } catch (NumberFormatException ex) { }

                    // A parent's row shows the child's photo keyed by stdid, while a student's row
                    // keys the photo by userid.
                    PhotoLoader.loadStudentPhoto(vh.picView, domain, schno, stdInt);

                } else if (role.equals("std")) {
                    String schno = o.optString("schno");

                    String classname = o.optString("stdclsname");
                    String stdno = o.optString("stdseatno");
                    String userid = o.optString("userid");

                    Integer userInt = null;
                    try {
                        userInt = Integer.parseInt(userid);
                    } catch (NumberFormatException ex) { }

                    String clsText = String.format("%s %s號", classname, stdno);

                    vh.clsText.setText(clsText);

                    PhotoLoader.loadStudentPhoto(vh.picView, domain, schno, userInt);
                } else {
                    // 老師標題
                    String schoolid = o.optString("schno");
                    // In the teacher branch, posname gets a parenthesised class: pro_classname if
                    // present, else the looked-up name of pro_classid, else the raw id; posname
                    // "T" with id "12" and a blank lookup gives "T(12)".
                    String posname = o.has("posname") ? o.getString("posname") : "";
                    String proname = o.optString("pro_classname");
                    String proid = o.optString("pro_classid");

                    if (!proname.isEmpty()) {
                        posname = String.format("%s(%s)", posname, proname);
                    } else if(!proid.isEmpty()) {
                        String pname = ClassNameLookup.getInstance().getClassName(proid);
                        // A blank lookup result falls back to the raw class id, so the parentheses
                        // are never empty once proid is non-empty.
                        if(StringUtil.isBlank(pname)) pname = proid;

                        posname = String.format("%s(%s)", posname, pname);
                    }

                    Integer userInt = null;
                    try {
                        // Like the other roles, the id stays null when userid is missing or not
                        // numeric.
                        userInt = Integer.parseInt(o.optString("userid"));
                    } catch (NumberFormatException ex) { }

                    vh.clsText.setText(posname);

                    PhotoLoader.loadTeacherPhoto(vh.picView, domain, schoolid, userInt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 取得ViewHolder物件
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view itself; the parent is
            // passed only for layout params.
            View v = inflater.inflate(R.layout.activity_role_manager_item, parent, false);
            return new HomePageNewActivity.RoleAdapter.RoleViewHolder(v);
        }

        /**
         * Holds the item views, so onBindViewHolder does no lookups by id.
         */
        class RoleViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView nameText;
            AlleTextView clsText;
            AlleTextView schText;
            RoundedImageView picView;
            ImageView icon;


            /**
             * 依據頁面資源來設定
             * itemView : RecyclerView 內的 item 畫面UI修改
             */
            RoleViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                nameText = itemView.findViewById(R.id.nameText);
                clsText = itemView.findViewById(R.id.clsText);
                schText = itemView.findViewById(R.id.schText);
                picView = itemView.findViewById(R.id.picView);
                icon = itemView.findViewById(com.youth.banner.R.id.icon);

                // The listener is set once per holder and reads the position at click time, so a
                // recycled holder still acts on the role it currently shows.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject o = roleList.get(getBindingAdapterPosition());
                        switchRole(o);
                        // The dialog is dismissed after switchRole receives the selected role's
                        // JSON object.
                        roleDialog.dismiss();
                    }
                });
            }
        }
    }
}
