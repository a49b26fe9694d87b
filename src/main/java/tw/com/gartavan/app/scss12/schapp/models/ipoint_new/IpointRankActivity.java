/*
 * Runs a ranking screen made of a side menu fragment, a tab strip and one content page picked by
 * the selected tab. onCreate calls initialize, which reads the current user and the intent extras,
 * finds the tab container and attaches the menu fragment. Each onResume rebuilds the tab list from
 * the user's role and any incoming class id, redraws the tab strip and reselects the remembered
 * tab. onTabSelected puts a "show_type" value into a copy of the intent extras and shows either
 * the rank page or the class list page in the content container, hiding the page shown before.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;

import app.core.AppLog;
import core.AppSettings;
import app.core.TabSelectListener;

import account.AccountManager;

import model.UserProfile;

public class IpointRankActivity extends BaseActivity implements TabSelectListener {

    private LayoutInflater layoutInflater;
    private UserProfile userProfile;
    private AppSettings session;
    private JSONObject userInfo = new JSONObject();

    private ProgressDialog progressDialog;

    /**
     * JSONObject tab descriptors from buildTabs, in display order, so a position passed to
     * onTabSelected indexes straight into this list.
     */
    private ArrayList tabItems;
    private TabFragment tabFragment;
    private IpointMenuFragment menuFragment;
    private FrameLayout tabLayout;

    /**
     * 子頁面
     */
    IpointRankFragment rankFragment;
    IpointClassListFragment classListFragment;
    /* 暫存 */
    private int currentTabIndex = 0;
    /**
     * Holds the page shown last so the next tab selection can hide it; it starts as a bare
     * Fragment that was never added.
     */
    Fragment currentFragment = new Fragment();
    private String classId = "";
    private boolean fromChooseClass = false;

    private final String logTag = "IpointRankActivity";

    /**
     * A "classid" extra means the screen was opened for one chosen class, and the flag set here
     * forces the single class tab and is forwarded to the rank page.
     */
    private void loadIntentExtras() {
        Intent i = getIntent();

        userInfo = RoleHelper.getUserInfo();

        if (i.hasExtra("classid")) {
            this.fromChooseClass = true;
            this.classId = i.getStringExtra("classid");
        }
    }

    /**
     * Must run from onCreate, because onResume reads tabLayout, userProfile and fromChooseClass.
     */
    private void initialize() {
        this.session = AppSettings.getInstance();
        this.userProfile = AccountManager.getInstance(this).getCurrentUser();
        this.progressDialog = new ProgressDialog(this);
        this.layoutInflater = LayoutInflater.from(this);

        loadIntentExtras();

        findViews();

        addMenuFragment();
    }

    private void findViews() {
        tabLayout = findViewById(tw.com.ischool.ntpc.R.id.switchTabLayout);
    }

    /**
     * On first creation the container is empty, so a new menu fragment is added; if the container
     * already holds a fragment, it is replaced with this instance's menu fragment, creating one
     * first if none exists yet.
     */
    private void addMenuFragment() {

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();

        Fragment f = manager.findFragmentById(tw.com.ischool.ntpc.R.id.menulist);

        if (f == null) {
            menuFragment = new IpointMenuFragment(this,this.session);
            tx.add(tw.com.ischool.ntpc.R.id.menulist, menuFragment);
            tx.commit();
        }
        else {
            if (menuFragment == null) {
                menuFragment = new IpointMenuFragment(this,this.session);
            }
            tx.replace(tw.com.ischool.ntpc.R.id.menulist, menuFragment);
            tx.commit();
        }
    }

    /**
     * A new rank page is created on each call, and a new class list page only in the three-tab
     * case.
     */
    private List buildTabs() {
        tabItems = new ArrayList<>();

        rankFragment = IpointRankFragment.newInstance();
        String[] tabNames;
        if (RoleHelper.isClassScopedRole()) {
            tabNames = new String[]{"班級排名"};
        } else if (!RoleHelper.isSchoolScopedRole() && RoleHelper.isTeacherRole() && RoleHelper.hasHomeroomClass(this, this.userProfile) || fromChooseClass) {
            tabNames = new String[]{"班級排名"};
        } else {
            /** 班級列表子頁面 */
            tabNames = new String[]{"全校排名", "年級排名", "班級排名"};
            classListFragment = IpointClassListFragment.newInstance();
        }

        // With a single tab there is nothing to switch between, so the tab strip is hidden.
        if (tabNames.length == 1) {
            tabLayout.setVisibility(View.GONE);
        }


        // Each tab name is also the key that onTabSelected switches on, so a changed name needs
        // the matching case changed too.
        for (int i=0; i<tabNames.length; i++) {
            JSONObject tabItem = new JSONObject();
            try {
                tabItem.put("name", tabNames[i]);
                tabItem.put("isDivideLine", true);
                tabItem.put("select_text_color", "#05b2ab");
                tabItem.put("select_underbar_color", "#05b2ab");
                tabItem.put("unselect_text_color", "#959595");
                tabItem.put("unselect_underbar_color", "#00000000");
            } catch (JSONException je) {
                je.printStackTrace();
            }
            tabItems.add(tabItem);
        }
        return tabItems;
    }

    @Override
    public void onTabSelected(int position) {
        currentTabIndex = position;
        String tabName = ((JSONObject) tabItems.get(position)).optString("name");

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();

        manager.findFragmentById(tw.com.ischool.ntpc.R.id.container_view);
        Fragment fragment = new Fragment();
        Bundle bundle = getIntent().getExtras();

        switch (tabName) {

            case "全校排名":
                bundle.putString("show_type", "school");

                AppLog.debug(logTag, "Bundle = " + bundle);
                rankFragment.setArguments(bundle);
                fragment = rankFragment;
                break;

            case "年級排名":
                bundle.putString("show_type", "grade");

                AppLog.debug(logTag, "Bundle = " + bundle);
                rankFragment.setArguments(bundle);
                fragment = rankFragment;
                break;

            case "班級排名":
                bundle.putString("show_type", "class");

                // Uses the same role test as the single-tab branch in buildTabs, so single-tab
                // users get the rank page filtered to a class. Users with school-scoped, staff or
                // manager roles get the class list with isRank set. If neither branch matches, an
                // empty Fragment is shown.
                if (RoleHelper.isClassScopedRole() || !RoleHelper.isSchoolScopedRole() && RoleHelper.isTeacherRole() && RoleHelper.hasHomeroomClass(this, this.userProfile) || fromChooseClass) {
                    /** 是否為班級列表頁面跳轉 */
                    if (fromChooseClass) {
                        bundle.putBoolean("isFromChooseCls", true);
                        bundle.putString("classid", classId);
                    }
                    rankFragment.setArguments(bundle);
                    fragment = rankFragment;
                } else if (RoleHelper.isSchoolScopedRole() || RoleHelper.isStaffRole() || RoleHelper.isManagerRole()) {
                    bundle.putBoolean("isRank", true);

                    classListFragment.setArguments(bundle);
                    fragment = classListFragment;
                }

                AppLog.debug(logTag, "Bundle = " + bundle);
                break;
        }


        tx.hide(currentFragment);

        // Drops any other page left in the content container but keeps the two reusable pages, so
        // they can later be shown again instead of re-added.
        for (Fragment old : manager.getFragments()) {
            if (old.getId() == tw.com.ischool.ntpc.R.id.container_view && old != rankFragment && old != classListFragment) {
                tx.remove(old);
            }
        }

        // The first time, a page is added. After that it is shown again and its onResume is called
        // directly so it can react to the new arguments.
        if (!fragment.isAdded()) {
            AppLog.debug(logTag, "addFragment = " + fragment.getClass().getSimpleName());
            tx.add(tw.com.ischool.ntpc.R.id.container_view, fragment);
        }
        else {
            fragment.onResume();
            tx.show(fragment);
        }

        currentFragment = fragment;

        tx.commit();
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitle("查看排名");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain the menulist, switchTabLayout and container_view containers used
        // by the fragment transactions below.
        setContentView(tw.com.ischool.ntpc.R.layout.activity_ipoint_rank_new);
        AppSettings.getInstance().addActivity(this);

        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the back key here, and then always returns false.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        try {
            /** 選單開啟中，關閉選單；反之，結束頁面 */
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // buildTabs replaces rankFragment and classListFragment with new instances, so the pages
        // from the previous pass no longer match the check in onTabSelected and are removed.
        buildTabs();

        // currentTabIndex survives between resumes, so returning to the screen reopens the tab
        // that was last selected.
        if (tabItems.size() > 0) {
            showTabs(currentTabIndex);
            onTabSelected(currentTabIndex);
        }
    }

    /**
     * Turns each tab descriptor into a JSON string for TabFragment and always builds a new
     * TabFragment with index as the selected tab. It is added when the container is empty and
     * replaces the old one otherwise.
     */
    public void showTabs(int index) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();

        Fragment selectTabFrag = manager.findFragmentById(tw.com.ischool.ntpc.R.id.switchTabLayout);

        String[] tabItemArray = new String[tabItems.size()];
        for(int i = 0; i < tabItems.size(); i++)
        {
            tabItemArray[i] = ((JSONObject) tabItems.get(i)).toString();
        }

        tabFragment = TabFragment.newInstance(tabItemArray, index, tabItems.size(), 22);


        if (null == selectTabFrag) {
            tx.add(tw.com.ischool.ntpc.R.id.switchTabLayout, tabFragment);
            tx.commit();
        }
        else {
            tx.replace(tw.com.ischool.ntpc.R.id.switchTabLayout, tabFragment);
            tx.commit();
        }
    }
}
