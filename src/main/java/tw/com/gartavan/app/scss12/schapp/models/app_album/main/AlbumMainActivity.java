/*
 * Hosts the album screen: a navigation bar, a three-tab strip and a container that switches
 * between the school, class and favorite album fragments. onCreate runs initialize, which clears
 * restored container fragments, creates the three fragments, builds the bar and tabs and shows tab
 * 0. Later tab taps come back through onTabSelected, which hides the current fragment and adds or
 * shows the chosen one. onTabSelected reads tabList and albumViewToggle, so setupTabs and
 * setupNavigationBar must run before it. On each resume, admins with login type "sch" fetch a
 * pending-review count from the server, and a clickable notice shows it.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumCoverApplyReviewActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumSearchActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;

import account.AccountManager;

import model.UserProfile;

import config.ApiUrls;

import base.BaseActivity;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

public class AlbumMainActivity extends BaseActivity implements TabSelectListener {

    /**
     * Simple class name used as the log tag, e.g. "a.b.AlbumMainActivity" gives
     * "AlbumMainActivity"; with no dot, lastIndexOf returns -1 and the whole name is kept.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);


    private UserProfile userProfile;
    private GlobalConfig globalConfig;
    // UI Components
    private LinearLayout applyNoticeLayout;
    private AlleTextView noticeText;
    // Tab Fragments
    private SchoolAlbumMainFragment schoolAlbumFragment;
    private ClassAlbumMainFragment classAlbumFragment;
    private FavoriteAlbumMainFragment favoriteAlbumFragment;
    private TabFragment tabFragment;
    private ProgressDialog progressDialog;    private ImageView albumViewToggle;
    /**
     * Holds one JSONObject per tab, rebuilt by buildTabs each time setupTabs runs; list positions
     * are the indices onTabSelected receives.
     */
    private ArrayList tabList;
    private int currentTabIndex = 0; // 0 = 校園相簿, 1 = 班級相簿, 2 = 我的最愛
    /**
     * Starts as a blank, unadded Fragment so the first onTabSelected call has a non-null fragment
     * to pass to hide.
     */
    private Fragment currentFragment = new Fragment();
    
    
    

    /**
     * Fetches the pending block count with an empty GET parameter object and hands the JSON array
     * to showApplyNotice. The progress dialog opened here is dismissed in both callbacks.
     */
    private void loadBlockCount() {
        try {
            showProgress(getString(R.string.loading));
            JSONObject parameters = new JSONObject();
            String apiPath = String.format("%s/album001_01/r/form1_body1_blockCount", ApiUrls.getBasePath());
            new ApiRequest(globalConfig.getTargetUrlBase(), apiPath)
                    .setParams(parameters)
                    .setToken(globalConfig.getAccessToken())
                    .send("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject ex) {
                            AppLog.debug("API_SUCCESS", "form1_body1_blockCount = " + response.toString());
                            try {
                                showApplyNotice(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissProgress();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.debug("API_FAIL", "form1_body1_blockCount = " + errorMessage);
                            // On failure the notice is hidden so a stale count from an earlier
                            // resume is not left visible, and the server message is shown in an
                            // alert.
                            dismissProgress();
                            applyNoticeLayout.setVisibility(View.GONE);
                            AlertDialogBuilder.with(AlbumMainActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            // Catches only exceptions raised while building or sending the request; exceptions
            // inside the callbacks are handled there.
            e.printStackTrace();
        }
    }


    /**
     * Safe to call repeatedly: a null or already closed dialog is skipped.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Call order matters: bindViews must precede setupApplyNoticeClick, which sets a listener on
     * the bound layout, and setupNavigationBar and setupTabs must precede onTabSelected, which
     * uses albumViewToggle and tabList.
     */
    private void initialize() {
        try {
            globalConfig = GlobalConfig.getInstance();
            userProfile = AccountManager.getInstance().getCurrentProfile();
            // Album fragments the system restored after a recreation (e.g. rotation) are removed,
            // so the fresh ones below are not added on top of them.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            for (Fragment restored : fragmentManager.getFragments()) {
                if (restored.getId() == R.id.containerLayout) {
                    fragmentTransaction.remove(restored);
                }
            }
            // commitNow applies the removals synchronously, so they complete before onTabSelected
            // adds the new fragments to the same container.
            fragmentTransaction.commitNow();
            // Initialize fragments
            schoolAlbumFragment = SchoolAlbumMainFragment.newInstance();
            classAlbumFragment = ClassAlbumMainFragment.newInstance();
            favoriteAlbumFragment = FavoriteAlbumMainFragment.newInstance();
            bindViews();
            setupListeners();
            setupApplyNoticeClick();
            setupNavigationBar();
            setupTabs(currentTabIndex);
            onTabSelected(currentTabIndex); // Show initial tab

            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isRapidClick lets a quick repeat tap return early instead of opening the review screen
     * twice.
     */
    private void onApplyNoticeClick(View view) {
        if (globalConfig.isRapidClick()) {
            return;
        }
        startActivity(new Intent(this, AlbumCoverApplyReviewActivity.class));
    }

    private void onBackClick(View view) {
        back();
    }

    private void onSearchClick(View view) {
        openSearch();
    }

    private void onToggleClick(View view) {
        toggleLayout();
    }

    
    
    
    private void setupListeners() {
    }

    /**
     * Builds a fresh bar each time: back on the left, then search and the layout toggle on the
     * right with their own margins. The toggle starts hidden with tag "waterfall" and is shown
     * only while the favorites tab is active.
     */
    private void setupNavigationBar() {
        // Calculate sizes
        float iconSize = getResources().getDimension(R.dimen.pic_size);
        float margin1 = ViewStyler.with(this).getScaledDimension(R.dimen.margin_plus_half);
        float margin2 = ViewStyler.with(this).getScaledDimension(R.dimen.margin_triple);

        NavigationBar navigationBar = NavigationBar.newInstance();

        // Create navigation buttons with click listeners
        ImageView backButton = NavigationBar.createIconButton(this,
                R.drawable.icon_chevron_left,
                null, null, Color.WHITE,
                this::onBackClick);  // Back button

        albumViewToggle = NavigationBar.createIconButton(this,
                R.drawable.icon_album_photo_waterfall_type,
                iconSize, iconSize, Color.WHITE,
                this::onToggleClick);  // Toggle layout button
        albumViewToggle.setTag("waterfall");
        albumViewToggle.setVisibility(View.GONE);

        ImageView searchButton = NavigationBar.createIconButton(this,
                R.drawable.icon_search1,
                iconSize, iconSize, Color.WHITE,
                this::onSearchClick);  // Search button
        navigationBar.setLeftView(backButton);
        navigationBar.addRightView(searchButton, margin1);
        navigationBar.addRightView(albumViewToggle, margin2);
        navigationBar.setStyle(ApiUrls.navigationStyle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Check if navigation bar is already added
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    /**
     * Reads blockCount from the first array element. The value is compared as a string against
     * "0", e.g. "3" sorts after "0" and shows the notice with the count, while "0" or a missing
     * key (default "0") hides it. An empty or null array also hides it.
     */
    private void showApplyNotice(JSONArray response) {
        try {
            if (response == null || response.length() <= 0) {
                applyNoticeLayout.setVisibility(View.GONE);
                return;
            }
            JSONObject firstObj = response.optJSONObject(0);
            String blockCount = firstObj.optString("blockCount", "0");
            if (blockCount.compareTo("0") > 0) {
                applyNoticeLayout.setVisibility(View.VISIBLE);
                noticeText.setText("肖像權申請遮蔽，待審核共" + blockCount + "筆");
            } else {
                applyNoticeLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void bindViews() {
        applyNoticeLayout = findViewById(R.id.applyNoticeLayout);
        noticeText = findViewById(R.id.noticeText);
    }

    private void setupApplyNoticeClick() {
        applyNoticeLayout.setOnClickListener(view -> onApplyNoticeClick(view));
    }

    /**
     * i is the tab selected in the new strip. Each tab's JSON is passed as a string, and
     * tabFragment keeps the newest strip.
     */
    public void setupTabs(int i) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment findFragmentById = fragmentManager.findFragmentById(R.id.frameLayout_tab);
        buildTabs();
        String[] strArr = new String[tabList.size()];
        for (int i2 = 0; i2 < tabList.size(); i2++) {
            strArr[i2] = ((JSONObject) tabList.get(i2)).toString();
        }
        TabFragment fragment = TabFragment.newInstance(strArr, i, tabList.size(), 23);
        tabFragment = fragment;
        // Adds the strip when the container is empty, otherwise replaces the existing one.
        if (findFragmentById == null) {
            fragmentTransaction.add(R.id.frameLayout_tab, fragment);
            fragmentTransaction.commit();
            return;
        }
        fragmentTransaction.replace(R.id.frameLayout_tab, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Tab order sets the indices: 0 school, 1 class, 2 favorites. These names are also the keys
     * onTabSelected switches on, so renaming one here means changing the matching case there.
     * Every tab gets the same color set.
     */
    private List buildTabs() {
        tabList = new ArrayList();
        String[] tempTabs = {"校園相簿", "班級相簿", "我的最愛"};
        int[] tempTabsIcon = {R.drawable.icon_album_school, R.drawable.icon_album_class, R.drawable.icon_album_favorite};
        for (int i = 0; i < 3; i++) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("name", tempTabs[i]);
                jsonObj.put("icon", tempTabsIcon[i]);
                jsonObj.put("select_text_color", "#7B7CA6");
                jsonObj.put("select_underbar_color", "#7B7CA6");
                jsonObj.put("select_background_color", "#F6F8F9");
                jsonObj.put("unselect_text_color", "#7E7D7F");
                jsonObj.put("unselect_underbar_color", "#E8EAEB");
                jsonObj.put("unselect_background_color", "#E8EAEB");
            } catch (JSONException e) {
                // A tab whose put fails is still added, so the list always has three entries.
                e.printStackTrace();
            }
            tabList.add(jsonObj);
        }
        return tabList;
    }

    public void back() {
        finish();
    }

    @Override
    public void onTabSelected(int e0) {
        currentTabIndex = e0;
        JSONObject jsonObj = (JSONObject) tabList.get(e0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentManager.findFragmentById(R.id.containerLayout);
        Fragment newfrag = new Fragment();
        Bundle bundle = new Bundle();
        // The same extras Bundle from the launching intent becomes the arguments of whichever
        // fragment is chosen; with no extras an empty Bundle is used.
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        }
        albumViewToggle.setVisibility(View.GONE);
        String name = jsonObj.optString("name");
        switch (name) {
            case "校園相簿":
                newfrag = schoolAlbumFragment;
                break;
            case "班級相簿":
                newfrag = classAlbumFragment;
                break;
            case "我的最愛":
                newfrag = favoriteAlbumFragment;
                albumViewToggle.setVisibility(View.VISIBLE);
                break;
        }
        AppLog.debug(tag, "Bundle = " + bundle);
        newfrag.setArguments(bundle);
        fragmentTransaction.hide(currentFragment);
        // A fragment is added to the container the first time it is chosen. After that it is only
        // shown again, and because hide and show do not move a fragment through its lifecycle,
        // onResume is invoked directly to refresh it.
        if (!newfrag.isAdded()) {
            fragmentTransaction.add(R.id.containerLayout, newfrag);
        } else {
            newfrag.onResume();
            fragmentTransaction.show(newfrag);
        }
        currentFragment = newfrag;
        // commitAllowingStateLoss does not throw when the switch happens after the activity state
        // has been saved; in that case the transaction may not be restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_album_main);
        // ApiUrls.init runs before initialize, whose navigation bar setup reads
        // ApiUrls.navigationStyle.
        ApiUrls.init(this);
        initialize();
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the count is fetched again after returning from the review
        // screen.
        if (ApiUrls.isAdmin() && "sch".equals(userProfile.getLoginType())) {
            loadBlockCount();
        }
    }

    public void openSearch() {
        if (globalConfig.isRapidClick()) {
            return;
        }
        startActivity(new Intent(this, AlbumSearchActivity.class));
    }

    /**
     * The button's tag records the current layout. Each tap flips the tag and icon and passes 0
     * (column) or 1 (waterfall) to the favorites fragment.
     */
    public void toggleLayout() {
        // Check the current tag of the button
        if ("waterfall".equals(albumViewToggle.getTag())) {
            // Switch to column layout
            albumViewToggle.setTag("column");
            // Change the drawable to the column type
            albumViewToggle.setImageResource(R.drawable.icon_album_photo_column_type);
            favoriteAlbumFragment.setViewMode(0);
        } else {
            // Switch to waterfall layout
            albumViewToggle.setTag("waterfall");
            // Change the drawable to the waterfall type
            albumViewToggle.setImageResource(R.drawable.icon_album_photo_waterfall_type);
            favoriteAlbumFragment.setViewMode(1);
        }
    }

    /**
     * Reuses a single non-cancelable dialog. If it is already showing, the new message is not
     * applied.
     */
    private void showProgress(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

}
