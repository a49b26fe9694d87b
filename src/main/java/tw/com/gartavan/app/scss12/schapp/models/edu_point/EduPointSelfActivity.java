/*
 * Shows the signed-in user's points page: current and today's totals, recent point records,
 * products that can be exchanged, and active point events. onCreate calls initData, which creates
 * the lists and adapters, builds the views and then sends three requests: select_bonus,
 * select_product and select_event. onApiSuccess routes each reply by its function name to a
 * handler that replaces a shared list and notifies its adapter; loadCount counts finished
 * handlers, and the progress dialog is dismissed once it reaches three. The selected tab sets
 * currentType, which picks both the bonus request method and the way RecordAdapter binds each row.
 * Tapping a month row sends assign_month, and its reply opens a dialog listed by
 * BonusRecordAdapter.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

import photo.PhotoLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.RefreshListener;
import core.AppSettings;

import account.AccountManager;
import data.StudentRepository;

import app.util.ViewStyler;
import app.util.ViewUtils;

import base.BaseActivity;
import app.drawer.DrawerMenuAdapter;
import common.SchoolTitleProvider;
import feature.FeatureFlags;
import model.BaseStudentProfile;
import model.UserProfile;
import util.DateUtil;

/**
 * API replies arrive through onApiSuccess and onApiError; the adapters are inner classes so that
 * they can read the activity's lists, currentType and session directly.
 */
public class EduPointSelfActivity extends BaseActivity implements ApiCallback2, RefreshListener {
    /**
     * Keeps only the simple class name: for a name of the form "a.b.EduPointSelfActivity", the
     * text after the last dot is "EduPointSelfActivity". It is used as the log tag in
     * onApiSuccess.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private FunctionTag functionTag;
    private AppSettings session;
    /**
     * Holds at most three event objects from the latest select_event reply. The list is replaced,
     * not cleared, and EventAdapter reads this field at bind time, so assigning a new list and
     * then notifying is enough.
     */
    private ArrayList eventList;
    /**
     * Holds every product from the latest select_product reply. ProductAdapter only lists it when
     * there are two or more products.
     */
    private ArrayList productList;
    /**
     * Shared by all requests, but onTabSelected and requestAssignMonth replace it with a new
     * instance. Later dismiss calls therefore act on the newest dialog only.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds at most five rows from the latest select_bonus reply, in whichever of the three modes
     * currentType names.
     */
    private ArrayList bonusList;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView navCloseBtn;
    /**
     * Rows for the month-detail dialog; it is filled by showMonthBonusDialog and read by
     * BonusRecordAdapter.
     */
    private ArrayList monthList;
    private RecyclerView navRecyclerView;
    private UserProfile currentUser;
    private RecordAdapter recordAdapter;
    private RecyclerView productRecyclerView;
    private ProductAdapter productAdapter;
    private RecyclerView recordRecyclerView;
    private RecyclerView eventRecyclerView;
    private EventAdapter eventAdapter;
    private TextView recordMoreBtn;
    private RoundedImageView picView;
    private AlleTextView clsText;
    private AlleTextView nameText;
    private AlleTextView callText;
    private AlleTextView nowPointText;
    private AlleTextView todayPointText;
    private CardView changeBtn;
    private CardView diffLayout;
    private TextView diffPointText;
    private TextView diffProductText;
    private TextView eventCountText;
    private TextView eventMoreBtn;
    private CardView exchangeSingleView;
    private CardView exchangeMultipleView;
    private ImageView productPhoto;
    private AlleTextView productName;
    private AlleTextView productPoints;
    private CardView changeBtn2;
    private AlleTextView nodata;
    private AlleTextView eventNodata;
    private DrawerMenuAdapter navAdapter;
    /**
     * Comes from the intent extra "index" (default 0) and is passed to the drawer adapter on every
     * resume.
     */
    private int selectedIndex = 0;
    /**
     * One quarter of the screen width in pixels, for example 1080 / 4 = 270. It is applied as the
     * width of each product card.
     */
    int itemWidth = 0;
    private BonusRecordAdapter bonusAdapter;
    /**
     * The month_list row the user last tapped. It must be set before requestAssignMonth so that
     * the dialog header shows that row's year_month.
     */
    private JSONObject monthData;
    /**
     * One of "this_month", "month_list" or "exchange". It chooses the branch in
     * RecordAdapter.onBindViewHolder, and onResume re-requests bonus data with it.
     */
    private String currentType = "this_month";
    /**
     * Counts completed product, event and bonus handlers; the progress dialog is dismissed once it
     * reaches 3. It is only ever incremented, so bonus reloads after the first three keep it at 3
     * or above.
     */
    private int loadCount = 0;
    /**
     * Skips the bonus reload on the first onResume, because initData has already requested this
     * month's data.
     */
    private boolean firstResume = true;

    /**
     * Left nav-bar button; it closes the page.
     */
    private void onBackClick(View v) {
        finishActivity();
    }

    private void onMenuClick(View v) {
        openDrawer();
    }

    /**
     * Right nav-bar help button; it opens the animation dialog.
     */
    private void onHelpClick(View v) {
        onAnimationClick();
    }

    /**
     * A null, empty or whitespace-only URL sets the default icon at once. Otherwise Glide loads
     * the URL and shows the same icon until the image arrives.
     */
    private void loadTeacherPhoto(String url) {
        if (StringUtil.isBlank(url)) {
            picView.setImageResource(R.drawable.icon_edu_point_default_man);
        } else {
            Glide.with(picView).load(url).placeholder(R.drawable.icon_edu_point_default_man).into(picView);
        }
    }

    /**
     * Same loading rule as the teacher photo; it is used for the parent role with the child's
     * photo URL.
     */
    private void loadParentPhoto(String url) {
        if (StringUtil.isBlank(url)) {
            picView.setImageResource(R.drawable.icon_edu_point_default_man);
        } else {
            Glide.with(picView).load(url).placeholder(R.drawable.icon_edu_point_default_man).into(picView);
        }
    }

    /**
     * Same loading rule again; it is used for the student role with the user's own photo URL.
     */
    private void loadStudentPhoto(String url) {
        if (StringUtil.isBlank(url)) {
            picView.setImageResource(R.drawable.icon_edu_point_default_man);
        } else {
            Glide.with(picView).load(url).placeholder(R.drawable.icon_edu_point_default_man).into(picView);
        }
    }

    /**
     * Runs on every resume, so the drawer's highlighted entry follows whatever index the current
     * intent carries. A missing extra selects 0.
     */
    private void loadIndexFromIntent() {
        int index = getIntent().getIntExtra("index", 0);
        selectedIndex = index;
        navAdapter.setSelectedIndex(selectedIndex);
    }

    /**
     * Builds the help dialog with a Lottie animation and a single go button.
     */
    private void showAnimationDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_point_animation, null);
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);

        TextView goBtn = dialogView.findViewById(R.id.goBtn);
        LottieAnimationView animationView = dialogView.findViewById(R.id.animation_view);  // Lottie 動畫視圖


        // Orange left-to-right gradient with rounded corners for the go button.
        ViewStyler.of(this).gradient(new String[]{"#ff7600", "#ffae14"}, GradientDrawable.Orientation.LEFT_RIGHT).radius(20).padding(4, 4, 8, 8).applyTo(goBtn);

        AlertDialog dialog = dialog_builder.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 24dp, converted to pixels, is used as spacing on all four sides of the dialog view.
        int p = (int) ViewUtils.dpToPx(24f, this);
        dialog.setView(dialogView, p, p, p, p);

        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-shows the progress dialog while fewer than three initial loads have finished,
                // so loading stays visible after the help dialog closes. Once three handlers have
                // run, it stays hidden.
                if (loadCount < 3) {
                    progressDialog.show();
                }
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Handles select_bonus replies for every tab mode, because requestBonus always tags its reply
     * "select_bonus". Totals come from the reply object and default to 0 when missing; rows come
     * from the data array.
     */
    private void handleBonusResult(JSONArray organized, JSONObject paras) throws JSONException {
        loadCount++;
        if (loadCount >= 3) {
            progressDialog.dismiss();
        }

        int bonus_total = paras.optInt("bonus_total");
        int bonus_today = paras.optInt("bonus_today");

        nowPointText.setText(String.valueOf(bonus_total));
        todayPointText.setText(String.valueOf(bonus_today));

        // Keeps the first five rows only: 8 rows become 5, and 2 rows stay 2.
        bonusList = new ArrayList();
        int count = 5;
        if (count > organized.length())
            count = organized.length();
        for (int i = 0; i < count; i++) {
            JSONObject bonusObj = organized
                    .getJSONObject(i);
            bonusList.add(bonusObj);
        }
        recordAdapter.notifyDataSetChanged();
        // The "no data" label shows only when the reply had no rows.
        nodata.setVisibility(bonusList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The heading shows the full event count, but only the first three are listed. For example, 10
     * events give "積點活動(10)" with three rows.
     */
    private void handleEventResult(JSONArray organized) throws JSONException {
        loadCount++;
        if (loadCount >= 3) {
            progressDialog.dismiss();
        }

        String txt = String.format("積點活動(%d)", organized.length());
        eventCountText.setText(txt);

        eventList = new ArrayList();
        int count = 3;
        if (count > organized.length())
            count = organized.length();
        for (int i = 0; i < count; i++) {
            JSONObject obj = organized
                    .getJSONObject(i);

            eventList.add(obj);
        }
        eventAdapter.notifyDataSetChanged();
        eventNodata.setVisibility(eventList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Needs session and the adapters already created, because it reads the screen width and
     * attaches the adapters. initData calls it after creating them.
     */
    private void initViews() {
        // ---drawer layout---
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigationView);
        // The drawer width is two fifths of the screen width with integer division; for example,
        // 1080 gives 432.
        navigationView.getLayoutParams().width = (session.getScreenWidth() * 2 / 5);
        navCloseBtn = findViewById(R.id.nav_closeBtn);

        navRecyclerView = findViewById(R.id.nav_RecyclerView);
        navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // navAdapter must exist here; it is created in initData before this method runs.
        navRecyclerView.setAdapter(navAdapter);

        // ---初始---
        // --產品---
        productRecyclerView = findViewById(R.id.productRecyclerView);
        // Products scroll horizontally; each card is sized by itemWidth in ProductAdapter.
        productRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        productRecyclerView.setAdapter(productAdapter);
        // ---目前點數---
        recordRecyclerView = findViewById(R.id.recyclerView);
        recordRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        recordRecyclerView.setAdapter(recordAdapter);
        // ---事件---
        eventRecyclerView = findViewById(R.id.eventRecyclerView);
        eventRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        eventRecyclerView.setAdapter(eventAdapter);
        picView = findViewById(R.id.picView);
        clsText = findViewById(R.id.clsText);
        nameText = findViewById(R.id.nameText);
        callText = findViewById(R.id.callText);
        nowPointText = findViewById(R.id.nowPointText);
        todayPointText = findViewById(R.id.todayPointText);
        changeBtn = findViewById(R.id.changeBtn);
        diffLayout = findViewById(R.id.diffLayout);
        diffPointText = findViewById(R.id.diffPointText);
        diffProductText = findViewById(R.id.diffProductText);
        eventCountText = findViewById(R.id.eventCountText);
        recordMoreBtn = findViewById(R.id.recordMoreBtn);
        eventMoreBtn = findViewById(R.id.eventMoreBtn);
        exchangeSingleView = findViewById(R.id.exchangeSingleView);
        exchangeMultipleView = findViewById(R.id.exchangeMultipleView);
        productPhoto = findViewById(R.id.productPhoto);
        productName = findViewById(R.id.productName);
        productPoints = findViewById(R.id.productPoints);
        changeBtn2 = findViewById(R.id.changeBtn2);
        nodata = findViewById(R.id.nodata);
        eventNodata = findViewById(R.id.eventNodata);
    }

    /**
     * Wires the drawer close button and five buttons. Three of them (change, single product and
     * multi-product) open the same product page.
     */
    private void setClickListeners() {
        navCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only when the end-side drawer is open, so onPause can call this safely
                // when it is already closed.
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                }
            }
        });
        changeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EduPointSelfActivity.this, EduPointProductActivity.class);
                startActivity(i);
            }
        });
        // --就換單一商品---
        exchangeSingleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EduPointSelfActivity.this, EduPointProductActivity.class);
                startActivity(i);
            }
        });
        // --就換多個商品---
        changeBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EduPointSelfActivity.this, EduPointProductActivity.class);
                startActivity(i);
            }
        });
        // ---開啟點數明細---
        recordMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EduPointSelfActivity.this, EduPointRecordMoreActivity.class);
                startActivity(i);
            }
        });
        // ---開啟事件More---
        eventMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EduPointSelfActivity.this, EduPointEventMoreActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Builds the top bar fragment: back on the left, then the menu and an optional help button on
     * the right, each drawn in white.
     */
    private void setupTopBar() {
        NavigationBar mNavBar = NavigationBar.createDefault();
        View.OnClickListener leftBtnListener = this::onBackClick;
        View.OnClickListener centerBtnListener = this::onMenuClick;
        View.OnClickListener rightBtnListener = this::onHelpClick;
        float size = getResources().getDimension(R.dimen.pic_size);
        float margin = getResources().getDimension(R.dimen.margin_plus_half);

        // Null sizes leave the back icon at its default size, while the other two use the pic_size
        // dimension.
        ImageView leftBtn = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, 0xFFFFFFFF, leftBtnListener);
        ImageView centerBtn = NavigationBar.createImageView(this, R.drawable.icon_3bar, size, size, 0xFFFFFFFF, centerBtnListener);
        ImageView rightBtn = NavigationBar.createImageView(this, R.drawable.icon_question_w, size, size, 0xFFFFFFFF, rightBtnListener);

        mNavBar.addLeftView(leftBtn);
        mNavBar.addRightViewWithMargin(centerBtn, margin);
        // The help button is added only when FeatureFlags.isEnabled(3) returns true.
        if (FeatureFlags.isEnabled(3)) mNavBar.addRightViewWithMargin(rightBtn, margin);
        // The title is "我的" ("My") followed by the title from SchoolTitleProvider.
        mNavBar.setTitleText("我的" + SchoolTitleProvider.getTitle());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Adds the fragment when the container is empty and replaces it otherwise, so a repeated
        // call does not stack a second bar.
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);
        if (f == null) {
            transaction.add(R.id.modeltopLayout, mNavBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, mNavBar);
            transaction.commit();
        }
    }

    /**
     * Chooses one of three layouts by product count: 0 hides both exchange views; 1 fills the
     * single card directly; 2 or more shows the horizontal list.
     */
    private void handleProductResult(JSONArray organized) throws JSONException {
        loadCount++;
        if (loadCount >= 3) {
            progressDialog.dismiss();
        }

        productList = new ArrayList();
        for (int i = 0; i < organized.length(); i++) {
            JSONObject listObj = organized
                    .getJSONObject(i);

            productList.add(listObj);
        }

        if (productList.size() == 0) {
            exchangeSingleView.setVisibility(View.GONE);  // 隱藏單一商品兌換視圖
            exchangeMultipleView.setVisibility(View.GONE); // 隱藏兩個以上商品兌換視圖
        } else if (productList.size() == 1) {
            // 如果只有一個商品，直接顯示單一商品兌換視圖
            exchangeSingleView.setVisibility(View.VISIBLE);  // 顯示單一商品兌換視圖
            exchangeMultipleView.setVisibility(View.GONE); // 隱藏兩個以上商品兌換視圖
            // With exactly one product, ProductAdapter is not notified; the card fields are set
            // here instead.
            JSONObject c = (JSONObject) productList.get(0);
            String name = c.optString("name");
            String p = c.optString("photo");
            int points = c.optInt("points");
            // The photo URL is the target base with the relative path appended directly, with no
            // separator added, so the two parts must join cleanly as they come.
            String photoUrl = session.getTargetUrlBase().concat(p);
            productName.setText(name);
            productPoints.setText(String.valueOf(points));
            Glide.with(this)
                    .load(photoUrl)
                    .placeholder(R.drawable.icon_camera_grey)
                    .into(productPhoto);
        } else {
            // 如果有兩個以上商品，顯示兩個以上商品兌換視圖
            exchangeSingleView.setVisibility(View.GONE);  // 隱藏單一商品兌換視圖
            exchangeMultipleView.setVisibility(View.VISIBLE); // 顯示兩個以上商品兌換視圖
            // The adapter is refreshed only in the two-or-more case, because only that view is
            // visible.
            productAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Attaches the tab fragment with the three tags from buildTabTags and index 0 selected. It
     * uses the same add-or-replace rule as the top bar.
     */
    private void setupTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.switchTabLayout);
        functionTag = FunctionTag.newInstance(buildTabTags(), 0, 5);
        if (f == null) {
            transaction.add(R.id.switchTabLayout, functionTag);
            transaction.commit();
        } else {
            transaction.replace(R.id.switchTabLayout, functionTag);
            transaction.commit();
        }
    }

    /**
     * Fills the header name, photo, class and form of address by role. Role strings are compared
     * exactly, and a role other than sch, sol, par, std or crd leaves those views as the layout
     * sets them.
     */
    private void setupUserInfo() {
        //--設定抬頭--
        if (FeatureFlags.isEnabled(6) && currentUser.getRole().equals("par")) {
            BaseStudentProfile stu = StudentRepository.getInstance().findById(currentUser.getStudentId());
            if (stu != null) {
                nameText.setText(stu.getName());
            }
        } else {
            nameText.setText(currentUser.getName());
        }

        // "sch" and "sol" both get the self photo, the class name and "老師" (teacher).
        if (currentUser.getRole().equals("sch") || currentUser.getRole().equals("sol")) {
            //--學校人員、解決方案端--
            PhotoLoader loader1 = new PhotoLoader();
            loader1.loadSelfPhoto(photoUrl -> loadTeacherPhoto(photoUrl));
            String t = String.format("%s", currentUser.getClassName());
            clsText.setText(t);
            callText.setText("老師");
        } else if (currentUser.getRole().equals("par")) {
            PhotoLoader loader2 = new PhotoLoader();
            // The student id is parsed with Integer.parseInt, which throws NumberFormatException
            // for a non-numeric id.
            loader2.loadPhoto(currentUser.getSchoolCode(), Integer.parseInt(currentUser.getStudentId()), url -> loadParentPhoto(url));
            String t = currentUser.getClassName();
            clsText.setText(t);
            callText.setText("家長");

        } else if (currentUser.getRole().equals("std")) {
            //--學生端--
            PhotoLoader loader3 = new PhotoLoader();
            // For a student, the user's own id is parsed the same way to fetch that student's
            // photo.
            loader3.loadPhoto(currentUser.getSchoolCode(), Integer.parseInt(currentUser.getUserId()), url -> loadStudentPhoto(url));
            String t = currentUser.getClassName();
            clsText.setText(t);
            callText.setText("同學");
        } else if (currentUser.getRole().equals("crd")) {
            //--卡片--
            clsText.setVisibility(View.GONE);
            callText.setText("你好");
        }
    }

    /**
     * Builds one {"tagName": name} object per tab. Array order sets the indices that onTabSelected
     * switches on: 0 this month, 1 points history, 2 exchange records.
     */
    private JSONArray buildTabTags() {
        JSONArray tags = new JSONArray();

        String[] tagNames = {"當月紀錄", "積點歷程", "兌換紀錄"};

        for (String name : tagNames) {
            JSONObject tag = new JSONObject();
            try {
                tag.put("tagName", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tags.put(tag);
        }
        return tags;
    }

    /**
     * Opens the month-detail dialog for the row saved in monthData, listing the assign_month rows
     * through the shared bonusAdapter.
     */
    private void showMonthBonusDialog(JSONArray paras) throws JSONException {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_point_self_month_bonus, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);

        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        TextView monthText = dialogView.findViewById(R.id.monthText);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(bonusAdapter);

        // The header date comes from monthData, not from this reply, so the row listener must set
        // monthData first.
        monthText.setText(DateUtil.format(monthData.optString("year_month"), true, "21"));

        // A fresh list replaces the old one; bonusAdapter reads the field, so notifying afterwards
        // shows the new rows.
        monthList = new ArrayList();
        for (int i = 0; i < paras.length(); i++) {
            JSONObject listObj = paras
                    .getJSONObject(i);

            monthList.add(listObj);
        }
        bonusAdapter.notifyDataSetChanged();

        AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int padding = (int) ViewUtils.dpToPx(24, this);
        int padding2 = 0;
        // 24dp of horizontal spacing and none vertically.
        dialog.setView(dialogView, padding, padding2, padding, padding2);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows one exchange record's details. A call during a rapid double tap returns at once, so
     * only one dialog opens.
     */
    private void showTradeRecordDialog(JSONObject item) {
        if (AppSettings.getInstance().isRapidClick()) return;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_point_self_trade_record, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);

        AlleTextView nameText = dialogView.findViewById(R.id.nameText);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        TextView dateText = dialogView.findViewById(R.id.dateText);
        TextView productText = dialogView.findViewById(R.id.productText);
        TextView countText = dialogView.findViewById(R.id.countText);
        TextView pointText = dialogView.findViewById(R.id.pointText);
        TextView placeTitleText = dialogView.findViewById(R.id.placeTitleText);
        TextView placeText = dialogView.findViewById(R.id.placeText);
        TextView memberMobileTitleText = dialogView.findViewById(R.id.memberMobileTitleText);
        TextView memberMobileText = dialogView.findViewById(R.id.memberMobileText);
        TextView snTitleText = dialogView.findViewById(R.id.SNTitleText);
        TextView SNText = dialogView.findViewById(R.id.SNText);
        RelativeLayout SNLayout = dialogView.findViewById(R.id.SNLayout);
        CardView copyBtn = dialogView.findViewById(R.id.copyBtn);
        TextView goBtn = dialogView.findViewById(R.id.goBtn);

        ViewStyler.of(this).gradient(new String[]{"#ff7600", "#ffae14"}, GradientDrawable.Orientation.LEFT_RIGHT).radius(20).padding(4, 4, 8, 8).applyTo(goBtn);

        String dateStr = item.optString("con_time");
        dateStr = DateUtil.format(dateStr, true, "8");
        int points = item.optInt("points");
        // bonus_key is read as text and parsed as JSON. optString turns a nested object back into
        // its text, so both a string and an object value parse here.
        String bonusKey = item.optString("bonus_key");
        String productAmount = item.optString("product_amount");

        JSONObject j = new JSONObject();
        // If parsing fails, j stays an empty object, so every optString below returns "" and the
        // dialog shows blank product fields.
        try {
            j = new JSONObject(bonusKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        nameText.setText(currentUser.getName());
        dateText.setText(dateStr);
        productText.setText(j.optString("product_name"));
        // The amount is shown with the unit "個", so "2" becomes "2個".
        countText.setText(productAmount.concat("個"));
        pointText.setText(String.valueOf(points));

        String mobile = j.optString("mobile");
        // The mobile row is shown only for a non-blank number.
        if (!StringUtil.isBlank(mobile)) {
            memberMobileTitleText.setVisibility(View.VISIBLE);
            memberMobileText.setVisibility(View.VISIBLE);
            memberMobileText.setText(mobile);
        } else {
            memberMobileTitleText.setVisibility(View.GONE);
            memberMobileText.setVisibility(View.GONE);
        }

        String productKey = j.optString("product_key");
        // No product key shows the pickup-place row. A key shows the serial row with a copy
        // button, and the place row is hidden.
        if (productKey.equals("")) {
            snTitleText.setVisibility(View.GONE);
            SNLayout.setVisibility(View.GONE);
            placeTitleText.setVisibility(View.VISIBLE);
            placeText.setVisibility(View.VISIBLE);
            placeText.setText(j.optString("product_place"));
        } else {
            snTitleText.setVisibility(View.VISIBLE);
            SNLayout.setVisibility(View.VISIBLE);
            placeTitleText.setVisibility(View.GONE);
            placeText.setVisibility(View.GONE);
            SNText.setText(productKey);
            copyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the serial shown in SNText as plain text, then confirms with "複製成功"
                    // (copied).
                    ClipData clipData = ClipData.newPlainText("alle", SNText.getText().toString());
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(EduPointSelfActivity.this, "複製成功", Toast.LENGTH_LONG).show();
                }
            });
        }

        AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int padding = (int) ViewUtils.dpToPx(24, this);
        int padding2 = 0;
        dialog.setView(dialogView, padding, padding2, padding, padding2);

        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Order matters: session, user, lists and adapters first, because the view and adapter setup
     * reads them and getItemCount needs non-null lists. The views and listeners come next, and the
     * header and the three requests come last.
     */
    private void initData() {
        session = AppSettings.getInstance();
        currentUser = AccountManager.getInstance(this).getCurrentUser();
        productList = new ArrayList();
        bonusList = new ArrayList();
        eventList = new ArrayList();
        monthList = new ArrayList();
        recordAdapter = new RecordAdapter(this);
        productAdapter = new ProductAdapter(this);
        eventAdapter = new EventAdapter(this);
        navAdapter = new DrawerMenuAdapter(this);  // drawer menu
        bonusAdapter = new BonusRecordAdapter(this);

        // Dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        // The message means "processing data". Touching outside does not close it, but the back
        // key can.
        progressDialog.setMessage("資料處理中");

        // view size
        itemWidth = AppSettings.getInstance().getScreenWidth() / 4;

        // The two fragments are attached before initViews, and both need the content view that
        // onCreate set.
        setupTopBar();
        setupTabs();
        initViews();
        setClickListeners();

        // ---執行---
        setupUserInfo();
        // The first load is always this month's records, matching tab index 0 and the initial
        // currentType.
        requestBonus("this_month");
        requestProducts();
        requestEvents();
    }

    public void finishActivity() {
        finish();
    }

    /**
     * Sends the bonus query with the given method. The reply is always tagged "select_bonus", so
     * handleBonusResult serves all three tabs.
     */
    protected void requestBonus(String paraStr) {
        try {
            // 製作參數 parameters
            JSONObject parameter = new JSONObject();
            parameter.put("method", paraStr);

            // 執行 WebService
            new ApiRequest2(this).send(
                    "select_bonus",
                    session.getTargetUrlBase(),
                    "web-edu-point/service/oauth_data/bonus/select",
                    parameter,
                    session.getAccessToken(),
                    1);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a new progress dialog, which onApiSuccess dismisses directly, and asks for one month's
     * records, keyed by the row's year_month.
     */
    protected void requestAssignMonth(JSONObject j) {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("資料處理中");
        this.progressDialog.show();

        try {
            // 製作參數 parameters
            JSONObject parameter = new JSONObject();
            parameter.put("method", "assign_month");
            parameter.put("year_month", j.optString("year_month"));

            // 執行 WebService
            new ApiRequest2(this).send(
                    "assign_month",
                    session.getTargetUrlBase(),
                    "web-edu-point/service/oauth_data/bonus/select",
                    parameter,
                    session.getAccessToken(),
                    1);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for events with status "1". Any exception while building the request is printed, and no
     * request is sent.
     */
    protected void requestEvents() {
        try {
            // 製作參數 parameters
            JSONObject parameter = new JSONObject();
            parameter.put("status", "1");

            new ApiRequest2(this).send(
                    "select_event",
                    session.getTargetUrlBase(),
                    "web-edu-point/service/oauth_data/event/select",
                    parameter,
                    session.getAccessToken(),
                    1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the shared progress dialog if it is not already up, then requests all products with
     * empty parameters.
     */
    protected void requestProducts() {
        if (!this.progressDialog.isShowing())
            this.progressDialog.show();

        JSONObject parameter = new JSONObject();

        new ApiRequest2(this).send("select_product",
                session.getTargetUrlBase(),
                "web-edu-point/service/oauth_data/product/select",
                parameter,
                session.getAccessToken(),
                1);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.END);
    }

    /**
     * Each tab change shows a new progress dialog and reloads bonus data in the matching mode. An
     * index outside 0 to 2 shows the dialog but sends no request.
     */
    @Override
    public void onTabSelected(int index) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        switch (index) {
            case 0: // 當月紀錄
                requestBonus("this_month");
                // currentType decides how RecordAdapter binds rows, so it has to match the method
                // requested here.
                currentType = "this_month";
                break;
            case 1: // 積點歷程
                requestBonus("month_list");
                currentType = "month_list";
                break;
            case 2: // 兌換紀錄
                requestBonus("exchange");
                currentType = "exchange";
                break;
        }
    }

    /**
     * On failure, the progress dialog is hidden and a simple error alert is shown. Any exception
     * while building it is printed and ignored.
     */
    @Override
    public void onApiError(String function_name, String mesg,
                           JSONObject resp) {
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            String msg = resp.has("message") ? resp
                    .getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon: "E01:Not found" becomes "Not found". With no
            // colon, indexOf returns -1, so substring(0) keeps the whole message.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logs the reply pretty-printed with four-space indents, then routes by function name. Names
     * with no case are ignored.
     */
    @Override
    public void onApiSuccess(String function_name, String mesg,
                             JSONObject resp, JSONArray paras) throws JSONException {
        AppLog.debug(tag, String.format("%s: extra=%s, para=%s",
                function_name, resp.toString(4), paras.toString(4)));

        switch (function_name) {
            case "select_product":
                // Products also dismiss the dialog directly, besides the count check in
                // handleProductResult.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                handleProductResult(paras);
                break;

            case "select_event":
                handleEventResult(paras);
                break;

            case "select_bonus":
                handleBonusResult(paras, resp);
                break;

            case "assign_month":
                // The month dialog's progress dialog is dismissed unconditionally before the
                // detail dialog opens.
                progressDialog.dismiss();
                showMonthBonusDialog(paras);
                break;
        }
    }

    /**
     * The content view is set before initData, because initData looks views up in this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.getInstance().addActivity(this);
        this.setContentView(R.layout.models_edu_point_self);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key press, with repeat count 0, finishes the page; held-key repeats
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clicking the close button programmatically leaves the drawer shut when the user returns.
        navCloseBtn.performClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadIndexFromIntent();
        // The first resume follows onCreate's own load. Every later resume reloads bonus data for
        // the current tab.
        if (firstResume) {
            firstResume = false;
        } else {
            requestBonus(currentType);
        }
    }

    public void onAnimationClick() {
        showAnimationDialog();
    }

    /**
     * Binds bonusList rows into one item layout with three sections, showing only the section for
     * currentType.
     */
    class RecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return bonusList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecordViewHolder viewHolder = (RecordViewHolder) holder;
            JSONObject item = (JSONObject) bonusList.get(position);

            // All three sections are hidden first, because a recycled view may still show the
            // section from an earlier mode.
            viewHolder.recordLayout.setVisibility(View.GONE);
            viewHolder.bonusLayout.setVisibility(View.GONE);
            viewHolder.productLayout.setVisibility(View.GONE);

            // The more-button style is reset on every bind; the exchange branch may recolour it
            // below.
            ViewStyler.of(EduPointSelfActivity.this).gradient(new String[]{"#0d9a43", "#64cc88"}, GradientDrawable.Orientation.LEFT_RIGHT).radius(20).padding(4, 4, 8, 8).applyTo(viewHolder.productMoreBtn);

            String eventName;
            String bonusDate;
            String bonusMode;
            int points;
            String eventColor;

            switch (currentType) {
                case "this_month":
                    eventName = item.optString("event_name");
                    bonusDate = DateUtil.format(item.optString("bonus_date"), true, "7");
                    bonusMode = item.optString("bonus_mode");
                    points = item.optInt("points");
                    eventColor = item.optString("event_color");

                    // An empty colour falls back to "ff0000".
                    if (eventColor.equals("")) {
                        eventColor = "ff0000";
                    }

                    viewHolder.recordLayout.setVisibility(View.VISIBLE);
                    viewHolder.recordEventText.setText(eventName);
                    viewHolder.recordDateText.setText(bonusDate);

                    // bonus_mode "0" shows a red minus, so 5 points read "-5"; any other mode
                    // shows a green "+5".
                    if (bonusMode.equals("0")) {
                        viewHolder.recordPointText.setTextColor(Color.parseColor("#ff0000"));
                        String a = String.format("-%d", points);
                        viewHolder.recordPointText.setText(a);
                    } else {
                        viewHolder.recordPointText.setTextColor(Color.parseColor("#41a582"));
                        String j = String.format("+%d", points);
                        viewHolder.recordPointText.setText(j);
                    }

                    // The colour must be six or eight hex digits after "#", or Color.parseColor
                    // throws IllegalArgumentException.
                    viewHolder.colorText.setTextColor(Color.parseColor("#".concat(eventColor)));
                    break;
                case "month_list":
                    String dateStr = DateUtil.format(item.optString("year_month"), true, "21");
                    int total = item.optInt("total_add");

                    viewHolder.bonusLayout.setVisibility(View.VISIBLE);
                    viewHolder.bonusDateText.setText(dateStr);

                    String b = String.format("%d", total);
                    viewHolder.bonusPointText.setText(b);

                    // Saves the tapped row as monthData before requesting that month, because
                    // showMonthBonusDialog reads monthData for its header.
                    viewHolder.bonusMoreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            monthData = item;
                            requestAssignMonth(item);
                        }
                    });
                    break;
                case "exchange":
                    String date = DateUtil.format(item.optString("bonus_date"), true, "7");
                    String name = item.optString("event_name");
                    points = item.optInt("points");

                    viewHolder.productLayout.setVisibility(View.VISIBLE);
                    viewHolder.productDateText.setText(date);
                    viewHolder.productTextView.setText(name);
                    viewHolder.productPointText.setTextColor(Color.parseColor("#ff0000"));
                    String p = String.format("-%d", points);
                    viewHolder.productPointText.setText(p);

                    // In org.json, optJSONObject returns null when bonus_key is a string. In that
                    // case the button keeps the green style set above.
                    JSONObject bonusKey = item.optJSONObject("bonus_key");
                    if (bonusKey != null) {
                        // Green when the record has a product key (a serial to copy), grey when it
                        // does not.
                        if (!StringUtil.isBlank(bonusKey.optString("product_key"))) {
                            ViewStyler.of(EduPointSelfActivity.this).gradient(new String[]{"#0d9a43", "#64cc88"}, GradientDrawable.Orientation.LEFT_RIGHT).radius(20).padding(4, 4, 8, 8).applyTo(viewHolder.productMoreBtn);
                        } else {
                            ViewStyler.of(EduPointSelfActivity.this).gradient(new String[]{"#898989", "#b2b2b2"}, GradientDrawable.Orientation.LEFT_RIGHT).radius(20).padding(4, 4, 8, 8).applyTo(viewHolder.productMoreBtn);
                        }
                    }

                    viewHolder.productMoreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showTradeRecordDialog(item);
                        }
                    });
                    break;
            }
        }

        /**
         * Every row uses the same item layout; the mode sections are toggled at bind time.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_record_item, parent, false);
            return new RecordViewHolder(view);
        }

        /**
         * Holds the views of all three sections of the record item layout; some ids, such as
         * bonusTextView, are looked up but not written here.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout recordLayout;
            LinearLayout bonusLayout;
            LinearLayout productLayout;
            TextView recordEventText;
            TextView recordDateText;
            TextView recordPointText;
            TextView bonusDateText;
            TextView bonusTextView;
            TextView bonusPointText;
            TextView productDateText;
            TextView productTextView;
            TextView productPointText;
            TextView productMoreBtn;
            TextView bonusMoreBtn;
            TextView colorText;

            RecordViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                recordLayout = itemView.findViewById(R.id.recordLayout);
                bonusLayout = itemView.findViewById(R.id.bonusLayout);
                productLayout = itemView.findViewById(R.id.productLayout);
                recordEventText = itemView.findViewById(R.id.recordEventText);
                recordDateText = itemView.findViewById(R.id.recordDateText);
                recordPointText = itemView.findViewById(R.id.recordPointText);
                bonusDateText = itemView.findViewById(R.id.bonusDateText);
                bonusTextView = itemView.findViewById(R.id.bonusTextView);
                bonusPointText = itemView.findViewById(R.id.bonusPointText);
                productDateText = itemView.findViewById(R.id.productDateText);
                productTextView = itemView.findViewById(R.id.productTextView);
                productPointText = itemView.findViewById(R.id.productPointText);
                productMoreBtn = itemView.findViewById(R.id.productMoreBtn);
                bonusMoreBtn = itemView.findViewById(R.id.bonusMoreBtn);
                colorText = itemView.findViewById(R.id.colorText);
            }
        }
    }

    /**
     * Lists products as fixed-width cards; a tap on any card opens the product page.
     */
    public class ProductAdapter extends RecyclerView.Adapter {
        private final Context context;

        ProductAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return productList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProductViewHolder viewHolder = (ProductViewHolder) holder;
            JSONObject obj = (JSONObject) productList.get(position);
            String name = obj.optString("name");
            String p = obj.optString("photo");
            int points = obj.optInt("points");
            // Built the same way as the single-card photo URL: target base plus the relative photo
            // path.
            String photoUrl = session.getTargetUrlBase().concat(p);

            // Sets the card width to a quarter of the screen, so about four cards fit across.
            viewHolder.layout.getLayoutParams().width = itemWidth;
            viewHolder.text.setText(name);
            Glide.with(context)
                    .load(photoUrl)
                    .placeholder(R.drawable.icon_camera_grey)
                    .into(viewHolder.pic);
            viewHolder.pointText.setText(String.valueOf(points));
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(EduPointSelfActivity.this, EduPointProductActivity.class);
                    startActivity(i);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.models_edu_point_self_product_item, parent, false);
            return new ProductViewHolder(v);
        }

        class ProductViewHolder extends RecyclerView.ViewHolder {
            CardView layout;
            ImageView pic;
            TextView text;
            TextView pointText;

            ProductViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                pic = itemView.findViewById(R.id.pic);
                // This id is looked up in com.youth.banner.R, not the app's own R class.
                text = itemView.findViewById(com.youth.banner.R.id.text);
                pointText = itemView.findViewById(R.id.pointText);
            }
        }
    }

    /**
     * Lists up to three events with date range, role tags, a "new" tag and remaining points.
     */
    class EventAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public EventAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return eventList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EventViewHolder viewHolder = (EventViewHolder) holder;
            JSONObject obj = (JSONObject) eventList.get(position);
            String name = obj.optString("name");
            String sd = obj.optString("sdate");
            String ed = obj.optString("edate");
            // An end date starting with "9999" is shown as "無期限" (no time limit); otherwise both
            // dates are formatted the same way.
            String f = String.format("%s~%s",
                    DateUtil.format(sd, true, "72"),
                    ed.startsWith("9999") ? "無期限" : DateUtil.format(ed, true, "72"));
            int points = obj.optInt("points");
            String content = obj.optString("memo");
            String pointRole = obj.optString("point_role");
            int totalRemainPoints = obj.optInt("total_remain_points");

            // Each role tag gets its own outline colour on a transparent fill; the
            // remaining-points label gets a solid fill.
            ViewStyler.of(EduPointSelfActivity.this).solidColor("#00000000").radius(20).stroke(1, "#3fa362").padding(0, 0, 8, 8).applyTo(viewHolder.stdTagText);
            ViewStyler.of(EduPointSelfActivity.this).solidColor("#00000000").radius(20).stroke(1, "#dd7f00").padding(0, 0, 8, 8).applyTo(viewHolder.parTagText);
            ViewStyler.of(EduPointSelfActivity.this).solidColor("#00000000").radius(20).stroke(1, "#3283bd").padding(0, 0, 8, 8).applyTo(viewHolder.teaTagText);
            ViewStyler.of(EduPointSelfActivity.this).solidColor("#00000000").radius(20).stroke(1, "#707070").padding(0, 0, 8, 8).applyTo(viewHolder.crdTagText);
            ViewStyler.of(EduPointSelfActivity.this).solidColor("#F26876").radius(4).padding(2, 2, 8, 8).applyTo(viewHolder.eventRemainPointText);

            viewHolder.titleText.setText(name);

            String sdateStr = obj.optString("sdate");
            // Takes the first eight characters of sdate; a shorter sdate makes substring throw
            // StringIndexOutOfBoundsException.
            String newStr = sdateStr.substring(0, 8);

            // The "new" tag shows when daysBetween returns 7 or less: 3 shows it, 10 hides it.
            if (DateUtil.daysBetween(newStr, DateUtil.today(8)) > 7) {
                viewHolder.newTagText.setVisibility(View.GONE);
            } else {
                viewHolder.newTagText.setVisibility(View.VISIBLE);
            }

            // An empty point_role shows all four role tags. Otherwise each tag is matched by
            // substring, so "std,par" shows only the student and parent tags, and "sch" maps to
            // the teacher tag.
            if (pointRole.equals("")) {
                viewHolder.parTagText.setVisibility(View.VISIBLE);
                viewHolder.stdTagText.setVisibility(View.VISIBLE);
                viewHolder.teaTagText.setVisibility(View.VISIBLE);
                viewHolder.crdTagText.setVisibility(View.VISIBLE);
            } else {
                if (pointRole.contains("par")) {
                    viewHolder.parTagText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.parTagText.setVisibility(View.GONE);
                }
                if (pointRole.contains("std")) {
                    viewHolder.stdTagText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.stdTagText.setVisibility(View.GONE);
                }
                if (pointRole.contains("sch")) {
                    viewHolder.teaTagText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.teaTagText.setVisibility(View.GONE);
                }
                if (pointRole.contains("crd")) {
                    viewHolder.crdTagText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.crdTagText.setVisibility(View.GONE);
                }
            }

            viewHolder.dateText.setText(f);
            viewHolder.pointText.setText(String.valueOf(points));
            viewHolder.contentText.setText(content);
            // Shown only when the key exists. If it is missing, optInt yields 0, and the hidden
            // label still receives that text.
            viewHolder.eventRemainPointText.setVisibility(obj.has("total_remain_points") ? View.VISIBLE : View.GONE);
            viewHolder.eventRemainPointText.setText(String.format("活動尚剩餘 %s點", SchoolTitleProvider.formatNumber(totalRemainPoints)));
            // The go button is hidden on this page for every event.
            viewHolder.goBtn.setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_event_item, parent, false);
            return new EventViewHolder(view);
        }

        class EventViewHolder extends RecyclerView.ViewHolder {
            CardView layout;
            TextView titleText;
            TextView newTagText;
            TextView dateText;
            TextView pointText;
            TextView contentText;
            TextView stdTagText;
            TextView parTagText;
            TextView teaTagText;
            TextView crdTagText;
            CardView goBtn;
            AlleTextView eventRemainPointText;

            EventViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                newTagText = itemView.findViewById(R.id.newTagText);
                dateText = itemView.findViewById(R.id.dateText);
                pointText = itemView.findViewById(R.id.pointText);
                contentText = itemView.findViewById(R.id.contentText);
                stdTagText = itemView.findViewById(R.id.stdTagText);
                parTagText = itemView.findViewById(R.id.parTagText);
                teaTagText = itemView.findViewById(R.id.teaTagText);
                crdTagText = itemView.findViewById(R.id.crdTagText);
                goBtn = itemView.findViewById(R.id.goBtn);
                eventRemainPointText = itemView.findViewById(R.id.eventRemainPointText);
            }
        }
    }

    /**
     * Binds monthList rows for the month dialog, using only the record section of the shared
     * record item layout.
     */
    class BonusRecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public BonusRecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return monthList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BonusRecordViewHolder viewHolder = (BonusRecordViewHolder) holder;
            JSONObject item = (JSONObject) monthList.get(position);

            // Styles the more button even though its section stays hidden, as RecordAdapter does.
            ViewStyler.of(EduPointSelfActivity.this).gradient(new String[]{"#0d9a43", "#64cc88"}, GradientDrawable.Orientation.LEFT_RIGHT).radius(20).padding(4, 4, 8, 8).applyTo(viewHolder.productMoreBtn);

            // Only the record section is shown; the same colour fallback and sign rules as
            // RecordAdapter's this_month branch apply.
            viewHolder.bonusLayout.setVisibility(View.GONE);
            viewHolder.productLayout.setVisibility(View.GONE);

            String eventName = item.optString("event_name");
            String bonusDate = DateUtil.format(item.optString("bonus_date"), true, "7");
            String bonusMode = item.optString("bonus_mode");
            int points = item.optInt("points");
            String eventColor = item.optString("event_color");

            if (eventColor.equals("")) {
                eventColor = "ff0000";
            }

            viewHolder.recordLayout.setVisibility(View.VISIBLE);
            viewHolder.recordEventText.setText(eventName);
            viewHolder.recordDateText.setText(bonusDate);

            if (bonusMode.equals("0")) {
                viewHolder.recordPointText.setTextColor(Color.parseColor("#ff0000"));
                String m = String.format("-%d", points);
                viewHolder.recordPointText.setText(m);
            } else {
                viewHolder.recordPointText.setTextColor(Color.parseColor("#41a582"));
                String y = String.format("+%d", points);
                viewHolder.recordPointText.setText(y);
            }

            viewHolder.colorText.setTextColor(Color.parseColor("#".concat(eventColor)));

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_record_item, parent, false);
            return new BonusRecordViewHolder(view);
        }

        /**
         * Same view lookups as RecordViewHolder, because both inflate the same record item layout.
         */
        class BonusRecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout recordLayout;
            LinearLayout bonusLayout;
            LinearLayout productLayout;
            TextView recordEventText;
            TextView recordDateText;
            TextView recordPointText;
            TextView bonusDateText;
            TextView bonusTextView;
            TextView bonusPointText;
            TextView productDateText;
            TextView productTextView;
            TextView productPointText;
            TextView productMoreBtn;
            TextView bonusMoreBtn;
            TextView colorText;

            BonusRecordViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                recordLayout = itemView.findViewById(R.id.recordLayout);
                bonusLayout = itemView.findViewById(R.id.bonusLayout);
                productLayout = itemView.findViewById(R.id.productLayout);
                recordEventText = itemView.findViewById(R.id.recordEventText);
                recordDateText = itemView.findViewById(R.id.recordDateText);
                recordPointText = itemView.findViewById(R.id.recordPointText);
                bonusDateText = itemView.findViewById(R.id.bonusDateText);
                bonusTextView = itemView.findViewById(R.id.bonusTextView);
                bonusPointText = itemView.findViewById(R.id.bonusPointText);
                productDateText = itemView.findViewById(R.id.productDateText);
                productTextView = itemView.findViewById(R.id.productTextView);
                productPointText = itemView.findViewById(R.id.productPointText);
                productMoreBtn = itemView.findViewById(R.id.productMoreBtn);
                bonusMoreBtn = itemView.findViewById(R.id.bonusMoreBtn);
                colorText = itemView.findViewById(R.id.colorText);
            }
        }

    }

}
