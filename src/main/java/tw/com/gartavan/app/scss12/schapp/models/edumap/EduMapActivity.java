/*
 * Runs a map-based search screen for venues ("sights") with four tabs: the map, a navigation
 * history, favourites and an activities web page. Startup flows through onCreate into initData,
 * which binds views, builds the navigation bar and tab bar, and asks for the map asynchronously.
 * It also fetches the category and city data that the category dialog reads back from
 * EduMapHelper's static fields, and loads favourites from the local FavoriteStore for "tourist"
 * users or from the server otherwise. Searches go out through searchSights; the result callbacks
 * fill SightAdapter and place one marker per sight. bindSightItem renders a sight in three modes:
 * 1 for the map card, 2 for a list row and 3 for the detail dialog. State shared across these
 * paths includes currentCity, currentSight, sights and the static favourites array.
 */
package tw.com.gartavan.app.scss12.schapp.models.edumap;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignContent;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback;
import callback.ApiCallback2;

import network.ApiRequest;
import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;

import app.util.ViewStyler;

import feature.FeatureFlags;

import util.DateUtil;

import permission.PermissionHelper;

import account.AccountManager;
import data.FavoriteManager;
import data.FavoriteStore;
import data.TagManager;

import model.FavoriteItem;
import model.HistoryRecord;
import model.TagItem;
import model.UserProfile;

import base.BaseActivity;

/**
 * The activity listens for tab changes, receives results from two request classes through two
 * callback interfaces, and handles map readiness, marker taps, map taps and camera-idle events
 * itself. A getSightList result is handled the same way whichever callback delivers it.
 */
public class EduMapActivity extends BaseActivity implements TabSelectListener, ApiCallback2, ApiCallback
        , OnMapReadyCallback
        , GoogleMap.OnMapClickListener
        , GoogleMap.OnCameraIdleListener
        , GoogleMap.OnMarkerClickListener {

    /**
     * Log tag built from the simple class name: everything after the last dot of the fully
     * qualified name, so a class whose name ends in ".EduMapActivity" logs as "EduMapActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    /**
     * Shared singleton that supplies the base URL and access token for every API request built
     * below.
     */
    private GlobalConfig session;
    /**
     * Holds the navigation history that tab 1 lists and that the clear button wipes.
     */
    private FavoriteManager favoriteManager;
    /**
     * Stores the category tags the user picked in the category dialog; onResume turns each one
     * into a quick-search chip.
     */
    private TagManager tagManager;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;
    private TabFragment tabFragment;
    /**
     * Pixel values of the margin and half-margin dimensions, read once in initData and reused by
     * the dynamically built dialog rows.
     */
    private int sideMargin;
    private int halfMargin;
    private RelativeLayout relativeMap;
    private SupportMapFragment mapFragment;
    private CardView cardView;
    private LinearLayout linearKey;
    private LinearLayout linearClassify;
    private EditText editKeyword;
    private RecyclerView recyclerView;
    private LinearLayout linearFavoriteKey;
    private AlleTextView tagVacation;
    private AlleTextView tvNoData;
    private ImageView imgInstruct;
    private WebView webView;

    //地圖 Map params
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Last fix returned by the fused location provider; it stays null until onLocationResult
     * receives a non-null location.
     */
    private Location lastKnownLocation;
    /**
     * Null until onMapReady runs, so every path that calls map methods (searchSights, the result
     * callbacks, addMarker) assumes the map is already ready.
     */
    private GoogleMap map;
    /**
     * Set to true by requestLocationPermission when permission is already held, or later by
     * onPermissionResult; moveToCurrentLocation and updateMyLocationLayer branch on it.
     */
    private boolean locationPermissionGranted;

    private SightAdapter sightAdapter;

    /**
     * City filter for searches. An empty object means no city is chosen, so searchSights sends no
     * usable city_ids; it is replaced by the city chooser and by reverse geocoding of the current
     * position.
     */
    private JSONObject currentCity = new JSONObject();
    /**
     * Sight whose card is shown over the map. onTabSelected(0) redraws its card from here, and
     * searchSights resets it so a tab switch after a new search does not restore a card from older
     * results.
     */
    private JSONObject currentSight = new JSONObject();
    /**
     * false selects googlemap_style with navigation-bar mode "2"; true selects googlemap_style2
     * with mode "1". toggleMapStyle and onTabSelected both follow this pairing.
     */
    private boolean isMapStyle1 = false;
    /**
     * Last non-empty search result. onMarkerClick matches a tapped marker back to an entry here by
     * exact coordinates.
     */
    private JSONArray sights = new JSONArray();

    /**
     * Backing data for ActivityAdapter in the detail dialog. activityList holds the activity
     * objects in order; classMap maps each activity name to its list of class objects. Both are
     * cleared each time a camp detail dialog opens.
     */
    private ArrayList activityList = new ArrayList<>();
    private HashMap classMap = new HashMap<>();

    // ================================ Life cycle ================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initData, because initData looks up views and the map
        // fragment in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edu_map);

        //Global
        GlobalConfig.getInstance().addActivity(this);

        initData();
    }
    @Override
    protected void onResume() {
        // The tag bar is rebuilt on every resume, so tags saved from the category dialog since the
        // last resume show up. removeAllViews first keeps chips from piling up across resumes.
        super.onResume();

        //Clean tag
        linearKey.removeAllViews();

        //Custom tag
        ArrayList tags = new ArrayList();
        // Feature flag 3 gates the camp chip and both clinic chips; without it only saved tags
        // appear.
        if(FeatureFlags.isEnabled(3)){
            if(EduMapHelper.canUseCamp()){
                //Camp Tag
                tagVacation = EduMapHelper.createTag(this, "寒暑假育樂營", "#5c5c5c");
                tagVacation.setOnClickListener(view-> onVacationClick(view));
                linearKey.addView(tagVacation);
                tags.add("寒暑假育樂營");
            }
            //Clinic Tag - 眼科
            AlleTextView tag_ophthalmology = EduMapHelper.createTag(this, "眼科", "#5c5c5c");
            tag_ophthalmology.setOnClickListener(view-> onOphthalmologyClick(view));
            linearKey.addView(tag_ophthalmology);
            tags.add("眼科");
            //Clinic Tag - 牙科
            AlleTextView tag_dentistry = EduMapHelper.createTag(this, "牙科", "#5c5c5c");
            tag_dentistry.setOnClickListener(view-> onDentistryClick(view));
            linearKey.addView(tag_dentistry);
            tags.add("牙科");

            //醫療單位看診紀錄
            if(getIntent().hasExtra("clinicLibList")){
                try{
                    JSONArray clinicLibList = new JSONArray(getIntent().getStringExtra("clinicLibList"));
                    getIntent().removeExtra("clinicLibList");
                    JSONObject clinicLib = clinicLibList.optJSONObject(0);
                    if(clinicLib.optString("v").equals("眼科")) {
                        // post() defers the click until the UI thread finishes its current work,
                        // so the freshly added chip is attached before performClick fires its
                        // listener and starts the search.
                        tag_ophthalmology.post(() -> {
                            clickOphthalmology(tag_ophthalmology);
                        });
                    }else if(clinicLib.optString("v").equals("牙科")) {
                        tag_dentistry.post(() -> {
                            clickDentistry(tag_dentistry);
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        //Saved search tags
        for(TagItem tagItem : (List<TagItem>) tagManager.getTags()) {
            String tagName = tagItem.getName();
            if(!tags.contains(tagName)) {
                tags.add(tagName);
                AlleTextView tag_favorite = EduMapHelper.createTag(this, tagName, "#5c5c5c");
                tag_favorite.setOnClickListener(view-> onTagClick(tagItem, view));
                linearKey.addView(tag_favorite);
            }
        }
    }

    /**
     * Order matters: profile and managers come first because later steps read them, bindViews runs
     * before bindListeners and the adapter setup, and the two network loads go last because their
     * callbacks fill shared helper state.
     */
    private void initData() {
        int size = (int) getResources().getDimension(R.dimen.margin);
        sideMargin = size;

        int size2 = (int) getResources().getDimension(R.dimen.margin_half);
        halfMargin = size2;

        //Data
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getCurrentUser();
        favoriteManager = FavoriteManager.getInstance(this);
        tagManager = TagManager.getInstance(this);

        progressDialog = new ProgressDialog(this);
        //UI
        bindViews();
        bindListeners();
        setupNavigationBar("0");
        setupTabs();

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // A local variable is cast first, then copied into the field. getMapAsync later calls
        // onMapReady on this activity, and only then is the map field set.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        this.mapFragment = mapFragment;
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        //SightRecyclerView
        sightAdapter = new SightAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(sightAdapter);

        loadPortalLibs();
        // "tourist" users keep favourites only on the device. Everyone else waits for the
        // getFavorite response, which replaces EduMapHelper.favorites in onApiSuccess.
        if(userProfile.getUserType().equals("tourist")){
            //遊客取本機檔
            EduMapHelper.favorites = loadLocalFavorites();
        }else {
            loadFavoritesFromServer();
        }
    }
    /**
     * Looks up only the activity-level views; dialog and list-row views are looked up where they
     * are inflated.
     */
    private void bindViews() {
        //Layout
        relativeMap = findViewById(R.id.relative_map);
        cardView = findViewById(R.id.cardview);
        linearKey = findViewById(R.id.linear_key);
        linearClassify = findViewById(R.id.linear_classify);
        linearFavoriteKey = findViewById(R.id.linear_favorite_key);
        editKeyword = findViewById(R.id.edit_keyword);
        recyclerView = findViewById(R.id.recyclerView);

        imgInstruct = findViewById(R.id.img_instruct);
        webView = findViewById(R.id.webview);

        //No data message
        tvNoData = findViewById(R.id.nodata);
    }
    private void bindListeners() {
        //搜尋框處理事件
        editKeyword.setOnEditorActionListener((view, id, event) -> onSearchEditorAction(view, id, event));
        //分類按鈕點擊事件
        linearClassify.setOnClickListener(view-> onClassifyClick(view));
    }

    //Presentation
    private void setupNavigationBar(String mode) {
        NavigationBar navigationBar = NavigationBar.newInstance();

        View.OnClickListener onBackClick                    = view-> onBackClick(view);
        View.OnClickListener showInfoDialog                 = view-> onInfoClick(view);
        View.OnClickListener onToggleClick                  = view-> onToggleStyleClick(view);
        View.OnClickListener onClearNavigation              = view-> onClearClick(view);

        float size = getResources().getDimension(R.dimen.pic_size);
        float textSize = getResources().getDimension(R.dimen.text_size_title);
        float margin = getResources().getDimension(R.dimen.margin_plus_half);

        // The back button takes no explicit size, while the toggle uses the pic_size dimension for
        // both width and height.
        ImageView GoBack = NavigationBar.createImageButton(this, R.drawable.icon_chevron_left, null, null, -1, onBackClick);
        TextView tvUseNote = NavigationBar.createTextButton(this, "說明", textSize, -1, showInfoDialog);
        ImageView ivToggle = NavigationBar.createImageButton(this, R.drawable.icon_eye_w2, size, size, -1, onToggleClick);
        TextView tvClear = NavigationBar.createTextButton(this, "清除", textSize, -1, onClearNavigation);

        navigationBar.addLeftView(GoBack);
        switch (mode){
            case "1" :
                navigationBar.addRightView(ivToggle, margin);
                navigationBar.addRightView(tvUseNote, margin);
                break;
            case "2" :
                ivToggle.setImageResource(R.drawable.icon_eye_w3);
                navigationBar.addRightView(ivToggle, margin);
                navigationBar.addRightView(tvUseNote, margin);
                break;
            case "3" :
                navigationBar.addRightView(tvClear, margin);
                break;
        }
        navigationBar.setTitle("教育在地通");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        // The first call adds the bar. Later calls replace it, which is how every tab switch and
        // style toggle swaps in a bar with different buttons.
        if(fragment == null){
            transaction.add(R.id.modeltopLayout,navigationBar);
            transaction.commit();
        }else{
            transaction.replace(R.id.modeltopLayout,navigationBar);
            transaction.commit();
        }
    }
    /**
     * Creates the four-tab bar. Each tab is passed to TabFragment as a JSON string holding its
     * label and its grey and green icon resource IDs, and array order gives the positions 0 to 3
     * that onTabSelected switches on.
     */
    private void setupTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltabLayout);

        JSONArray tabArray = new JSONArray();
        String[] tabs = {"教育地圖", "導航紀錄", "我的最愛", "教育活動"};
        for (String tabName : tabs) {
            try {
                JSONObject tabObj = new JSONObject();
                tabObj.put("tagName", tabName);
                tabArray.put(tabObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //教育地圖/導航紀錄/我的最愛/教育活動
        JSONObject obj;
        // Index order here is the tab order: map, navigation history, favourites, activities.
        String[] _tabs = new String[4];
        try {
            obj = new JSONObject();
            obj.put("name",   "教育地圖");
            obj.put("tagName",   "教育地圖");
            obj.put("icon",   R.drawable.icon_map_grey);
            obj.put("icon_select",   R.drawable.icon_map_green);
            _tabs[0] = obj.toString();

            obj = new JSONObject();
            obj.put("name",   "導航紀錄");
            obj.put("tagName",   "導航紀錄");
            obj.put("icon",   R.drawable.icon_navigate_grey);
            obj.put("icon_select",   R.drawable.icon_navigate_green);
            _tabs[1] = obj.toString();

            obj = new JSONObject();
            obj.put("name",   "我的最愛");
            obj.put("tagName",   "我的最愛");
            obj.put("icon",   R.drawable.icon_heart_grey);
            obj.put("icon_select",   R.drawable.icon_heart_green);
            _tabs[2] = obj.toString();

            obj = new JSONObject();
            obj.put("name",   "教育活動");
            obj.put("tagName",   "教育活動");
            obj.put("icon",   R.drawable.icon_fire_grey);
            obj.put("icon_select",   R.drawable.icon_fire_green);
            _tabs[3] = obj.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // As with the navigation bar, the tab fragment is added the first time and replaced
        // afterwards; a new TabFragment is created in both cases.
        if(fragment == null){
            tabFragment = TabFragment.newInstance( _tabs, 0, 4);
            transaction.add(R.id.modeltabLayout, tabFragment);
            transaction.commit();
        }else{
            tabFragment = TabFragment.newInstance( _tabs, 0, 4);
            transaction.replace(R.id.modeltabLayout, tabFragment);
            transaction.commit();
        }
    }

    /**
     * Only the keyboard's search action triggers a text search; any other editor action just falls
     * through to the default handling.
     */
    private boolean onSearchEditorAction(TextView view, int id, KeyEvent event) {
        if (id == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = editKeyword.getText().toString();
            // A text search passes null as the subtype code, so the request carries only
            // search_text.
            searchSights(null, keyword);
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return false;
    }
    //分類按鈕
    private void onClassifyClick(View view){
        showCategoryDialog();
    }
    //回上一頁
    private void onBackClick(View view) {
        closeScreen();
    }
    //清除導航紀錄
    private void onClearClick(View view) {
        showClearConfirm();
    }
    //說明
    private void onInfoClick(View view) {
        showInfoDialog();
    }
    //顯示風格切換
    private void onToggleStyleClick(View view){
        toggleMapStyle();
    }

    /**
     * Public wrappers let other code close the screen or open the info panel without going through
     * a view click.
     */
    public void closeScreen() {
        finish();
    }
    public void showInfoDialog() {
        showInfoPanel();
    }

    //View onClick Methods
    //-- 教育地圖 --
    //分類選擇對話框
    private void showCategoryDialog() {
        View scene1 = LayoutInflater.from(this).inflate(R.layout.dialog_edumap, null);
        AlertDialog.Builder scene1Builder = new AlertDialog.Builder(this);
        scene1Builder.setCancelable(true);
        scene1Builder.setView(scene1);

        AlertDialog scene1Dialog  = scene1Builder.create();
        ImageView cancelImage = scene1.findViewById(R.id.img_cancel);
        AlleTextView tvLocal = scene1.findViewById(R.id.tv_local);
        AlleTextView tvVerify = scene1.findViewById(R.id.tv_verify);
        LinearLayout linearType = scene1.findViewById(R.id.linear_type);
        LinearLayout.LayoutParams tagParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tagParam.setMargins(halfMargin, halfMargin, halfMargin, halfMargin);

        // Location line joins the helper's country name with the selected city's "city", which is
        // blank when no city is chosen.
        tvLocal.setText(String.format("您目前在：%s%s", EduMapHelper.countryName, currentCity.optString("city")));

        for(int i = 0; i < EduMapHelper.categories.size(); i++) {
            JSONObject category = (JSONObject) EduMapHelper.categories.get(i);
            String categoryName = category.optString("name");
            String categoryCode = category.optString("no");
            JSONArray subtypes = category.optJSONArray("sub_list");
            // A category without "sub_list" gets an empty array, so its header reports zero types
            // and no chips are added.
            if(subtypes == null) subtypes = new JSONArray();

            LinearLayout linearCategory = new LinearLayout(this);
            LinearLayout.LayoutParams categoryParam = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linearCategory.setLayoutParams(categoryParam);
            linearCategory.setOrientation(LinearLayout.HORIZONTAL);
            linearCategory.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            linearCategory.setPadding(sideMargin,sideMargin,sideMargin,sideMargin);

            ImageView imgIcon = new ImageView(this);
            LinearLayout.LayoutParams iconParam = new  LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.pic_size_half),
                    (int) getResources().getDimension(R.dimen.pic_size_half));
            imgIcon.setLayoutParams(iconParam);
            String iconName = category.optString("marker_imgname");
            // Maps the category's marker image name to the size-"3" icon drawable; any unknown
            // name hides the icon, and the header text then starts at the row's left padding.
            switch (iconName) {
                case "edumap_marker_icon_library":
                    //圖書館
                    imgIcon.setImageResource(R.drawable.icon_marker_lib3);
                    break;
                case "edumap_marker_icon_culture":
                    //文化展館
                    imgIcon.setImageResource(R.drawable.icon_marker_cultural3);
                    break;
                case "edumap_marker_icon_after_school":
                    //安親安托
                    imgIcon.setImageResource(R.drawable.icon_marker_after_school3);
                    break;
                case "edumap_marker_icon_exercise":
                    //體能遊樂
                    imgIcon.setImageResource(R.drawable.icon_marker_exercise3);
                    break;
                case "edumap_marker_icon_after_tutoring":
                    //課後補教
                    imgIcon.setImageResource(R.drawable.icon_marker_cram3);
                    break;
                case "edumap_marker_icon_camp":
                    //寒暑假育樂營
                    imgIcon.setImageResource(R.drawable.icon_marker_camp3);
                    break;
                case "edumap_marker_icon_school":
                    //學校
                    imgIcon.setImageResource(R.drawable.icon_marker_school3);
                    break;
                case "edumap_marker_icon_clinic":
                    //醫療單位
                    imgIcon.setImageResource(R.drawable.icon_marker_clinic3);
                    break;
                default:
                    imgIcon.setVisibility(View.GONE);
                    break;
            }

            AlleTextView tvCategory = new AlleTextView(this);
            LinearLayout.LayoutParams categorytextParam = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            categorytextParam.setMargins(sideMargin,0,0,0);
            tvCategory.setLayoutParams(categorytextParam);
            tvCategory.setTextSize(12);
            tvCategory.setTypeface(null, Typeface.BOLD);
            tvCategory.setBackgroundColor(Color.parseColor("#F8F8F8"));

            linearCategory.addView(imgIcon);
            linearCategory.addView(tvCategory);
            linearType.addView(linearCategory);

            FlexboxLayout yellowFlexboxL = new FlexboxLayout(this);
            LinearLayout.LayoutParams flexboxLayoutParam = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            yellowFlexboxL.setLayoutParams(flexboxLayoutParam);
            yellowFlexboxL.setAlignContent(AlignContent.CENTER);
            yellowFlexboxL.setFlexWrap(FlexWrap.WRAP);

            //各個類型
            for (int j = 0; j < subtypes.length() ; j++){
                JSONObject subtype = subtypes.optJSONObject(j);
                String subtypeName = subtype.optString("name");
                String subtypeCode = subtype.optString("no");

                String tagColor = "#2f5384";
                AlleTextView tagAlleTextView = EduMapHelper.createTag(this, subtypeName, tagColor);
                tagAlleTextView.setOnClickListener(view-> onCampClassSelected(subtype, subtypeCode, scene1Dialog, view));
                yellowFlexboxL.addView(tagAlleTextView);
            }
            // Camp categories show only the type count, for example "name(共3類)". Other categories
            // also show the "quantity" field, defaulting to 0, so three subtypes with quantity 120
            // read "name(共3類, 120筆資料)".
            if(EduMapHelper.isCampLibrary(categoryCode)){
                //顯示共~類
                tvCategory.setText(String.format("%s(共%s類)", categoryName, subtypes.length()));
            }else {
                //顯示共~類, ~筆資料
                tvCategory.setText(String.format("%s(共%s類, %d筆資料)", categoryName, subtypes.length(), category.optInt("quantity", 0)));
            }

            linearType.addView(yellowFlexboxL);
        }
        // The verify text opens the city chooser; the choice updates tvLocal in this same dialog
        // and currentCity for the next search.
        tvVerify.setOnClickListener(view-> onClassifyDialogVerify(tvLocal, view));
        cancelImage.setOnClickListener(view-> onCategoryDialogClose(scene1Dialog, view));
        scene1Dialog.show();
    }
    //縣市選擇對話框
    private void showCityChooser(AlleTextView tvLocal, JSONArray cityList) {
        String[] cities = new String[cityList.length() + 1];
        cities[0] = "全部"; // add "All" option

        for (int i = 0; i < cityList.length(); i++) {
            JSONObject cityObj = cityList.optJSONObject(i);
            cities[i + 1] = cityObj.optString("city");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("請選擇");
        // -1 means no item is preselected; the dialog closes as soon as an item is picked, because
        // onCitySelected dismisses it.
        builder.setSingleChoiceItems(cities, -1, (dialog, which) -> onCitySelected(cityList, tvLocal, dialog, which));
        builder.setNegativeButton("取消", null);
        builder.show();
    }
    //類別選擇後儲存標籤並進行分類搜尋
    private void onCampClassSelected(JSONObject subtype, String subtypeCode, AlertDialog scene1Dialog, View view) {
        tagManager.save(subtype, DateUtil.getTimestamp(14));
        searchSights(subtypeCode, null);
        scene1Dialog.dismiss();
    }
    //資料詳細彈跳視窗
    private void showSightDialog(JSONObject datajson) {
        View scene3 = LayoutInflater.from(this).inflate(R.layout.dialog_edumap2, null);
        AlertDialog.Builder scene3Builder = new AlertDialog.Builder(this);
        scene3Builder.setCancelable(true);
        scene3Builder.setView(scene3);

        AlertDialog scene3Dialog  = scene3Builder.create();
        ImageView cancelImage = scene3.findViewById(R.id.img_cancel);
        ImageView picImage = scene3.findViewById(R.id.img_pic);
        LinearLayout linearItem = scene3.findViewById(R.id.linear_item_edumap); //原框架佈局
        LinearLayout linearOther = scene3.findViewById(R.id.linear_other); //放置開放時間、商家資訊、商家介紹、其他資料
        RecyclerView recyclerView_other = scene3.findViewById(R.id.recyclerView_other); //放置寒暑假育樂營的活動與班級。
        recyclerView_other.setVisibility(View.GONE);

        String libNo = datajson.optString("libno");
        //活動與班級資料
        if(EduMapHelper.isCampLibrary(libNo)) {
            activityList.clear();
            classMap.clear();
            recyclerView_other.setVisibility(View.VISIBLE);
            ActivityAdapter activityAdapter = new ActivityAdapter(this);
            recyclerView_other.setLayoutManager(new LinearLayoutManager(this));
            recyclerView_other.setAdapter(activityAdapter);
            JSONArray actlibs = datajson.optJSONArray("camp_datalist");
            if(actlibs.length() > 0) {
                for(int i = 0; i < actlibs.length(); i++) {
                    JSONObject actlib = actlibs.optJSONObject(i);
                    String actname = actlib.optString("actname");
                    JSONArray classList = actlib.optJSONArray("cls_datalist");
                    // Only activities that have classes get a classMap entry; the adapter falls
                    // back to an empty class list for the others, but every activity still gets a
                    // row.
                    if (classList.length() > 0) {
                        ArrayList _classList = new ArrayList();
                        for (int n = 0; n < classList.length(); n++) {
                            JSONObject clazz = classList.optJSONObject(n);
                            _classList.add(clazz);
                        }
                        classMap.put(actname, _classList);
                    }
                    activityList.add(actlib);
                }
                activityAdapter.notifyDataSetChanged();
            }
        }
        picImage.setVisibility(View.GONE);

        //原框架佈局
        View item = LayoutInflater.from(this).inflate(R.layout.item_edumap, null);
        item = bindSightItem(this, item, datajson, 3);
        linearItem.addView(item);

        //其他資訊
        String[] sightKeys = {"open_memo", "cost", "staff_list", "description", "memo"};
        String[] sightName;
        if(EduMapHelper.isClinicLibrary(libNo)){
            sightName = new String[]{"看診時間", "掛號費用", "診所人員", "診所介紹", "其他資料"};
        }else {
            sightName = new String[]{"開放時間", "門票", "商家人員", "商家介紹", "其他資料"};
        }
        boolean first = true;
        for(int i = 0; i < sightKeys.length; i++){
            String text = "";
            // Staff are listed only when staff_auth is "4", joined with "、"; staff A(4), B(2) and
            // C(4) give "A、C". A missing key leaves an empty array, so the section is skipped.
            if("staff_list".equals(sightKeys[i])){
                JSONArray staffs = new JSONArray();
                if(datajson.has(sightKeys[i])){
                    staffs = datajson.optJSONArray(sightKeys[i]);
                }
                for(int j = 0; j < staffs.length(); j++){
                    JSONObject staff = staffs.optJSONObject(j);
                    String staff_name = staff.optString("staff_name");
                    String staff_auth = staff.optString("staff_auth");
                    if("4".equals(staff_auth)){
                        if(text.isEmpty())
                            text = staff_name;
                        else
                            text += String.format("、%s", staff_name);
                    }
                }
            }else {
                text = datajson.optString(sightKeys[i]);
            }
            // Sections with no text are left out entirely, including their title and divider.
            if(text.isEmpty()) continue;

            LinearLayout.LayoutParams lineParam = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            lineParam.setMargins(0,sideMargin,0,sideMargin);
            View view = new View(this);
            view.setLayoutParams(lineParam);
            view.setBackgroundColor(Color.parseColor("#E0E0E0"));
            //第一筆之後才加分隔線
            if(!first) {
                linearOther.addView(view);
            }else {
                first = false;
            }

            AlleTextView tv_title = new AlleTextView(this);
            String titleName = sightName[i];
            tv_title.setText(titleName);
            tv_title.setTextColor(Color.parseColor("#414141"));
            tv_title.setTextSize(14);
            linearOther.addView(tv_title);

            AlleTextView tv_content = new AlleTextView(this);
            tv_content.setText(text);
            tv_content.setTextColor(Color.parseColor("#898989"));
            tv_content.setTextSize(12);
            linearOther.addView(tv_content);
        }
        cancelImage.setOnClickListener(view-> onSightDialogClose(scene3Dialog, view));
        scene3Dialog.show();
    }
    //說明對話框
    private void showInfoPanel() {
        View scene4 = LayoutInflater.from(this).inflate(R.layout.dialog_edumap4, null);
        AlertDialog.Builder scene4Builder = new AlertDialog.Builder(this);
        scene4Builder.setCancelable(true);
        scene4Builder.setView(scene4);

        AlertDialog scene4Dialog  = scene4Builder.create();

        AlleTextView tv_cancel = scene4.findViewById(R.id.tv_cancel);
        tv_cancel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_cancel.setOnClickListener(view-> onCampDialogClose(scene4Dialog, view));
        scene4Dialog.show();
    }
    //回報
    private void showReportDialog(String jsonString) {
        View scene5 = LayoutInflater.from(this).inflate(R.layout.dialog_edumap3, null);
        AlertDialog.Builder scene5Builder = new AlertDialog.Builder(this);
        scene5Builder.setCancelable(true);
        scene5Builder.setView(scene5);

        AlertDialog scene5Dialog  = scene5Builder.create();
        ImageView cancelImage = scene5.findViewById(R.id.img_cancel);

        //放置回報項目
        EditText etReport = scene5.findViewById(R.id.edit_report);

        CardView cardviewConfirm = scene5.findViewById(R.id.cardview_confirm);
        cardviewConfirm.setOnClickListener(view-> submitReport(etReport, jsonString, scene5Dialog, view));

        cancelImage.setOnClickListener(view-> onReportDialogClose(scene5Dialog, view));
        scene5Dialog.show();
    }
    /**
     * An empty report is ignored and the dialog stays open; otherwise the report is sent and the
     * dialog closes without waiting for the response.
     */
    private void submitReport(EditText etReport, String uuid, AlertDialog scene5Dialog, View view) {
        String content = etReport.getText().toString();
        if(!content.isEmpty()) {
            sendReport(uuid, content);
            scene5Dialog.dismiss();
        }
    }
    private static void onReportDialogClose(AlertDialog scene5Dialog, View view) {
        scene5Dialog.dismiss();
    }
    /**
     * Non-cancelable error alert, so the user must press confirm to dismiss it.
     */
    private void showErrorAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    //-- callbacks --
    @Override
    public void onApiSuccess(JSONArray resultFavorite, String ApiName, JSONObject para) {
        // Every response dismisses the progress dialog first, whichever API it belongs to.
        AppLog.debug(tag, "ApiName = " + ApiName + ", para = " + resultFavorite + ", extra = " + para );
        progressDialog.dismiss();
        // Despite its name, resultFavorite carries the result array for whichever API is named in
        // ApiName.
        switch (ApiName) {
            case "getSightList":
                //清除地圖標示
                map.clear();

                //設定Recyclerview
                if(resultFavorite.length() > 0){
                    recyclerView.setVisibility(View.VISIBLE);
                    // Mode 0 tells the adapter these are search results, which hides the favourite
                    // icon on each row.
                    sightAdapter.showSights(resultFavorite, 0);
                    this.sights = resultFavorite;
                    //Set map marker, move map
                    for(int i = 0; i < resultFavorite.length(); i++){
                        JSONObject sight = resultFavorite.optJSONObject(i);
                        // One marker per sight; only the first (i == 0) moves the camera, to that
                        // sight at zoom 15.
                        addMarker(sight.optDouble("latitude"), sight.optDouble("longitude"), i==0, sight.optString("libno"), sight.optString("name"));
                    }
                }else {
                    recyclerView.setVisibility(View.GONE);
                    Toast.makeText(EduMapActivity.this, "查無資料！", Toast.LENGTH_SHORT).show();
                }

                break;
            case "setFavorite":
                resultFavorite.optJSONObject(0).optInt("value");
                break;
            case "getFavorite":
                // Replaces the shared favourites array that the heart icons and the favourites tab
                // read.
                EduMapHelper.favorites = resultFavorite;
                break;
            case "getPortalLib":
                //拆解寫入全域變數
                JSONObject json = resultFavorite.optJSONObject(0);
                // A missing first element becomes an empty object, so both lists below fall back
                // to empty arrays instead of null.
                if(json == null) json = new JSONObject();
                EduMapHelper.genCityList = json.optJSONArray("addr_gencity_list");
                JSONArray apiLibList = json.optJSONArray("lib_list");
                if (EduMapHelper.genCityList == null) EduMapHelper.genCityList = new JSONArray();
                if (apiLibList == null) apiLibList = new JSONArray();

                //根據使用者預設縣市
                JSONObject city = new JSONObject();

                String cityId = userProfile.getCityId();
                // A blank user city ID falls back to "01".
                if(StringUtil.isBlank(cityId)) cityId = "01";

                // Picks the city group whose "countryid" matches; the loop does not stop early, so
                // if several match the last one wins, and with no match city stays empty.
                for (int i = 0; i < EduMapHelper.genCityList.length(); i++) {
                    JSONObject _city = EduMapHelper.genCityList.optJSONObject(i);
                    if(_city.optString("countryid").equals(cityId)){
                        city = _city;
                    }
                }
                //lib_index排序
                List<JSONObject> jsonObject = new ArrayList<>();
                for(int i = 0; i < apiLibList.length(); i++) {
                    JSONObject libObject = apiLibList.optJSONObject(i);
                    jsonObject.add(libObject);
                }
                // Orders categories by "lib_index" as strings, not numbers, so "10" sorts before
                // "2".
                Collections.sort(jsonObject, (lib1, lib2)-> {
                    String libIndex1 = lib1.optString("lib_index");
                    String libIndex2 = lib2.optString("lib_index");
                    return libIndex1.compareTo(libIndex2);
                });
                // With no matching city group, countryName becomes optString's empty default and
                // cityList becomes null, which onClassifyDialogVerify swaps for an empty array.
                EduMapHelper.countryName = city.optString("country");
                EduMapHelper.cityList = city.optJSONArray("city_list");
                EduMapHelper.categories = jsonObject;
                break;
            case "newReport":
                // Success is shown only when "value" is above 0; any other value gives no
                // feedback.
                int r = resultFavorite.optJSONObject(0).optInt("value");
                if(r > 0){
                    Toast.makeText(this, "送出成功", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    @Override
    public void onApiFailure(String ApiName, String returnCode, JSONObject para) {
        AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para );
        try{
            progressDialog.dismiss();
            String error = para.has("message")?para.getString("message"):getString(R.string.unkoown_error);
            error = error.substring(error.indexOf(":")+1);
            String errorTitle = getString(R.string.error);
            showErrorAlert(errorTitle, error);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //api: getSightList, qrcode_sso/insert
    @Override
    public void onApiResult(String ApiName, String returnCode, JSONObject para, JSONArray result) {
        AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + result + " extra = " + para );
        progressDialog.dismiss();
        switch (ApiName) {
            case "getSightList":
                map.clear();

                if(result.length() > 0){
                    recyclerView.setVisibility(View.VISIBLE);
                    sightAdapter.showSights(result, 0);
                    this.sights = result;
                    //Set map marker, move map
                    for(int i = 0; i < result.length(); i++){
                        JSONObject sight = result.optJSONObject(i);
                        addMarker(sight.optDouble("latitude"), sight.optDouble("longitude"), i==0, sight.optString("libno"), sight.optString("name"));
                    }
                }else {
                    recyclerView.setVisibility(View.GONE);
                    Toast.makeText(EduMapActivity.this, "查無資料！", Toast.LENGTH_SHORT).show();
                }
                break;
            case "ntpc_camp":
                progressDialog.dismiss();
                String url = para.optString("url");
                //跳轉至SSO網址
                if(!url.isEmpty()){
                    loadWebPage(url);
                }
                break;
        }
    }
    @Override
    public void onApiError(JSONObject extra, String apiName) {
        try{
            progressDialog.dismiss();
            String error = extra.has("message")?extra.getString("message"):getString(R.string.unkoown_error);
            error = error.substring(error.indexOf(":")+1);
            String errorTitle = getString(R.string.error);
            showErrorAlert(errorTitle, error);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //-- APIs --
    //api: getFavorite
    protected void loadFavoritesFromServer() {
        // The favourite list request sends no parameters; the response replaces
        // EduMapHelper.favorites in onApiSuccess.
        JSONObject para = new JSONObject();
        ApiRequest api = new ApiRequest(this);
        api.requestFavorite("getFavorite",session.getTargetUrlBase(),para,session.getAccessToken());
    }
    //api: setFavorite
    protected void sendFavoriteStatus(String sight_uuid, String status) {
        JSONObject para = new JSONObject();
        try {
            para.put("sight_uuid", sight_uuid);
            para.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest api = new ApiRequest(this);
        api.requestSetFavorite("setFavorite",session.getTargetUrlBase(),para,session.getAccessToken());
    }
    //api: getPortalLib
    protected void loadPortalLibs() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getPortalLib");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest api = new ApiRequest(this);
        api.requestPortalLib("getPortalLib",session.getTargetUrlBase(),para,session.getAccessToken());
    }
    //api: newReport
    protected void sendReport(String sight_uuid, String content) {
        JSONObject para = new JSONObject();
        try {
            para.put("sight_uuid", sight_uuid);
            para.put("content", content);
            // User identity fields are added only when a profile exists; the report still goes out
            // without them.
            if(userProfile != null) {
                para.put("idno", userProfile.getIdNo());
                para.put("name", userProfile.getName());
                para.put("schno", userProfile.getSchoolNo());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest api = new ApiRequest(this);
        api.requestNewReport("newReport",session.getTargetUrlBase(),para,session.getAccessToken());
    }
    //api: getSightList
    protected void searchSights(String subtype, String searchText) {
        progressDialog.setMessage("系統為您搜尋中");
        progressDialog.show();

        //清空舊的標示
        map.clear();

        //清除地圖卡片
        cardView.removeAllViews();

        currentSight = new JSONObject();

        JSONObject para = new JSONObject();
        try {
            para.put("method", "getSightList");
            para.put("city_ids", currentCity.optString("city_ids"));
            para.put("search_nos", subtype);
            para.put("search_text", searchText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest api = new ApiRequest(this);
        api.requestSightList("getSightList",session.getTargetUrlBase(),para,session.getAccessToken());
    }
    //api: qrcode_sso/insert
    protected void loadCampSso(String appname) {
        JSONObject para = new JSONObject();
        try {
            para.put("method", appname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest2 api = new ApiRequest2(this);
        api.sendRequest(appname, session.getTargetUrlBase(),"web-app_program/service/oauth_data/qrcode_sso/insert", para,session.getAccessToken());
    }

    //-- methods --
    //地圖Callback
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        map.setOnMapClickListener(this);
        map.setOnCameraIdleListener(this);
        map.setOnMarkerClickListener(this);

        map.setMinZoomPreference(12);
        //Get permission
        requestLocationPermission();
        //Enable Layer
        updateMyLocationLayer();
        //Navigate to current position
        moveToCurrentLocation();

        //Initial Map Style
        this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.googlemap_style));
    }
    /**
     * Map taps and camera-idle events are received but do nothing.
     */
    @Override
    public void onMapClick(LatLng latLng) {
    }
    @Override
    public void onCameraIdle() {
    }
    //點擊標示時顯示該地點卡片
    @Override
    public boolean onMarkerClick(Marker marker) {
        LatLng position = marker.getPosition();
        for(int i = 0; i < sights.length(); i++){
            JSONObject sight = sights.optJSONObject(i);
            if(sight.optDouble("latitude") != position.latitude || sight.optDouble("longitude") != position.longitude) continue;

            recyclerView.setVisibility(View.GONE);
            cardView.removeAllViews();
            View item = LayoutInflater.from(this).inflate(R.layout.item_edumap, null);
            item = bindSightItem(this, item, sight, 1);
            cardView.addView(item);
            currentSight = sight;
            break;
        }
        return false;
    }

    @Override
    public void onTabSelected(int position) {
        tvNoData.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        imgInstruct.setVisibility(View.GONE);
        switch (position) {
            case 0: {
                //教育地圖
                if(isMapStyle1) {
                    setupNavigationBar("1");
                }else {
                    setupNavigationBar("2");
                }
                relativeMap.setVisibility(View.VISIBLE);
                linearFavoriteKey.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                // Returning to the map redraws the remembered sight's card, or leaves the card
                // area empty when none is set.
                if(currentSight.length() > 0) {
                    cardView.removeAllViews();
                    View item = LayoutInflater.from(this).inflate(R.layout.item_edumap, null);
                    item = bindSightItem(this, item, currentSight, 1);
                    cardView.addView(item);
                }else {
                    cardView.removeAllViews();
                }
                break;
            }
            case 1: {
                //導航紀錄，依日期分組
                setupNavigationBar("3");
                relativeMap.setVisibility(View.GONE);
                linearFavoriteKey.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                JSONArray records = new JSONArray();
                String lastDate = "";
                // Builds a list with date headers. The first 8 characters of each record's time
                // form its date, and a header is inserted whenever that changes from the previous
                // record. Two records sharing those 8 characters followed by one that differs give
                // header, record, record, header, record; the same date appearing again later gets
                // a second header.
                for(HistoryRecord record : (List<HistoryRecord>) favoriteManager.getAll()) {
                    String date = record.getTime().substring(0, 8);
                    if(!lastDate.equals(date)) {
                        JSONObject header = new JSONObject();
                        try {
                            header.put("show", "date");
                            header.put("date", date);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        records.put(header);
                        lastDate = date;
                    }
                    records.put(favoriteManager.toJson(record));
                }
                sightAdapter.showSights(records, position);
                break;
            }
            case 2: {
                //我的最愛，依類別建立篩選標籤
                setupNavigationBar("0");
                relativeMap.setVisibility(View.GONE);
                linearFavoriteKey.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                linearFavoriteKey.removeAllViews();
                List<JSONObject> filters = new ArrayList<>();
                // The "All" filter (no "-1") is added only when there are favourites, so an empty
                // favourites list produces no chips.
                if(EduMapHelper.favorites.length() > 0) {
                    JSONObject all = new JSONObject();
                    try {
                        all.put("name", "全部");
                        all.put("no", "-1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    filters.add(all);
                }
                for(int i = 0; i < EduMapHelper.favorites.length(); i++) {
                    JSONObject favorite = EduMapHelper.favorites.optJSONObject(i);
                    String libno = favorite.optString("libno");
                    // A favourite can belong to several subtypes, listed comma-separated in
                    // "libno_sub"; each one gets its own filter chip.
                    String[] libnoSubs = favorite.optString("libno_sub").split(",");
                    for(String libnoSub : libnoSubs) {
                        JSONObject detail = EduMapHelper.getLibDetail(libno, libnoSub);
                        // contains relies on JSONObject equality, which org.json does not
                        // override, so a detail is skipped only when getLibDetail returns the very
                        // same object already in the list.
                        if(detail.length() > 0 && !filters.contains(detail)) {
                            filters.add(detail);
                        }
                    }
                }
                List<AlleTextView> filterTags = new ArrayList<>();
                for(JSONObject filter : filters) {
                    String no = filter.optString("no");
                    AlleTextView filterTag = EduMapHelper.createTag(this, filter.optString("name"), "#52331f");
                    filterTag.setElevation(0);
                    filterTag.setBackgroundResource(R.drawable.pub_stroke_yellow2);
                    filterTag.setTypeface(null, Typeface.BOLD);
                    // Each chip captures its code and the shared chip list, so one click can reset
                    // every chip's background and highlight itself.
                    filterTag.setOnClickListener(view-> onFavoriteFilterClick(no, filterTags, filterTag, position, view));
                    linearFavoriteKey.addView(filterTag);
                    filterTags.add(filterTag);
                }
                // Clicking the first chip ("All" when present) fills the list right away; with no
                // chips the adapter gets an empty array and shows the mode-2 empty message.
                if(filterTags.size() > 0) {
                    filterTags.get(0).callOnClick();
                }else {
                    sightAdapter.showSights(new JSONArray(), position);
                }
                break;
            }
            case 3: {
                //教育活動
                setupNavigationBar("0");
                relativeMap.setVisibility(View.GONE);
                linearFavoriteKey.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                // The activities page needs feature flag 3 and the camp check; otherwise only the
                // instruction image is shown.
                if(FeatureFlags.isEnabled(3) && EduMapHelper.canUseCamp()) {
                    webView.setVisibility(View.VISIBLE);
                    // User types other than "par" and "std" load a fixed page directly. Those two
                    // types first request an SSO URL, and the page loads when onApiResult receives
                    // it.
                    if(!"par".equals(userProfile.getUserType()) && !"std".equals(userProfile.getUserType())) {
                        loadWebPage("https://camp.example/");
                    }else {
                        progressDialog.setMessage(getString(R.string.loading));
                        progressDialog.show();
                        loadCampSso("ntpc_camp");
                    }
                }else {
                    imgInstruct.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }
    //我的最愛篩選
    private void onFavoriteFilterClick(String no, List<AlleTextView> filterTags, AlleTextView selectedTag, int mode, View view) {
        JSONArray filtered = new JSONArray();
        for(int i = 0; i < EduMapHelper.favorites.length(); i++) {
            JSONObject favorite = EduMapHelper.favorites.optJSONObject(i);
            if(Arrays.asList(favorite.optString("libno_sub").split(",")).contains(no) || no.equals("-1")) {
                filtered.put(favorite);
            }
        }
        for(AlleTextView filterTag : filterTags) {
            filterTag.setBackgroundResource(R.drawable.pub_stroke_yellow2);
        }
        selectedTag.setBackgroundResource(R.drawable.pub_stroke_white4);
        sightAdapter.showSights(filtered, mode);
    }

    //callback to [教育地圖]
    private void onVacationClick(View view) {
        //搜尋寒暑假育樂營
        searchSights("02999", null);
    }
    private void onOphthalmologyClick(View view) {
        //搜尋眼科
        searchSights("02006_001", null);
    }
    private void onDentistryClick(View view) {
        //搜尋牙科
        searchSights("02006_002", null);
    }
    /**
     * performClick runs the listener set in onResume, which starts the matching clinic search.
     */
    private static void clickOphthalmology(AlleTextView tag_ophthalmology) { tag_ophthalmology.performClick(); }
    private static void clickDentistry(AlleTextView tag_dentistry) { tag_dentistry.performClick(); }
    private void onTagClick(TagItem tagItem,View view) {
        searchSights(tagItem.getNo(), null);
    }
    private static void onCategoryDialogClose(AlertDialog dialog, View view) {
        dialog.dismiss();
    }
    /**
     * Item 0 ("All") clears the city; item n selects cityList[n-1]. The null guard covers
     * optJSONObject returning null for a non-object entry. Only currentCity and the label change;
     * the new city applies to the next search.
     */
    private void onCitySelected(JSONArray cityList, AlleTextView tvLocal, DialogInterface dialog, int which) {
        dialog.dismiss();
        if(which > 0){
            currentCity = cityList.optJSONObject(which - 1);
        }else {
            currentCity = new JSONObject();
        }
        if (currentCity == null) currentCity = new JSONObject();
        tvLocal.setText(String.format("您目前在：%s%s", EduMapHelper.countryName, currentCity.optString("city")));
    }
    private void onClassifyDialogVerify(AlleTextView tvLocal,View view2) {
        // A null cityList is replaced by an empty array, so the chooser then offers only "All".
        showCityChooser(tvLocal, EduMapHelper.cityList != null ? EduMapHelper.cityList : new JSONArray());
    }
    //callback to [地圖]
    private static void onSightDialogClose(AlertDialog scene3Dialog,View view) {
        scene3Dialog.dismiss();
    }
    private static void onCampDialogClose(AlertDialog scene4Dialog, View view) {
        scene4Dialog.dismiss();
    }
    /**
     * Toggles a favourite in the shared array first, so the icon and list update at once. It then
     * stores the change on the device for tourists or sends it to the server for other users,
     * without waiting for any result. refresh() rebinds all rows so other rows showing the same
     * sight update their heart icons too.
     */
    private void onFavoriteClick(String uuid, ImageView ivFavorite, JSONObject datajson, View view) {
        //parameter setting
        int index = EduMapHelper.getFavoriteIndex(uuid);
        String status;
        if(index >= 0){
            EduMapHelper.favorites.remove(index);
            ivFavorite.setImageResource(R.drawable.icon_heart);
            status = "0";
        }else {
            EduMapHelper.favorites.put(datajson);
            ivFavorite.setImageResource(R.drawable.icon_heart2);
            status = "1";
        }
        if(userProfile.getUserType().equals("tourist")){
            //遊客用本機存檔功能
            saveFavoriteLocal(datajson, status);
        }else{
            //call api
            sendFavoriteStatus(uuid, status);
        }
        sightAdapter.refresh();
    }
    /**
     * An empty datajson is not written, but the favourites array is still reloaded from the store,
     * replacing the in-memory change made in onFavoriteClick with the stored state.
     */
    private void saveFavoriteLocal(JSONObject datajson, String status) {
        if(datajson.length() > 0) {
            FavoriteStore.getInstance(this).save(datajson, DateUtil.getTimestamp(14), Integer.parseInt(status));
        }
        EduMapHelper.favorites = loadLocalFavorites();
    }
    /**
     * Converts each stored item to JSON and keeps only those whose "status" is "1", so entries
     * stored with status 0 are left out.
     */
    private JSONArray loadLocalFavorites() {
        FavoriteStore favoriteStore = FavoriteStore.getInstance(this);
        JSONArray favorites = new JSONArray();
        for(FavoriteItem favoriteItem : (List<FavoriteItem>) favoriteStore.getAll()) {
            JSONObject favorite = favoriteStore.toJson(favoriteItem);
            if("1".equals(favorite.optString("status"))) {
                favorites.put(favorite);
            }
        }
        return favorites;
    }
    private static void onNavigateClick(Context context,JSONObject datajson, View view) {
        //開啟導航
        EduMapHelper.openNavigation(context, datajson);
    }
    private static void onCallClick(Context context,String contact_tel, View view) {
        //開啟撥號
        EduMapHelper.dialPhone(context, contact_tel);
    }
    /**
     * Opens "main_url" with a VIEW intent; bindSightItem hides this button when the URL is missing
     * or blank.
     */
    private void onWebsiteClick(JSONObject datajson,View view) {
        //開啟官方網站
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(datajson.optString("main_url")));
        startActivity(viewIntent);
    }
    /**
     * Share text has three lines: name, phone, and a maps place link with the address appended as
     * is. A sight named "X" with phone "123" at "Road 1" shares "X", "123" and a link ending in
     * "Road 1".
     */
    private static void onShareClick(String name,String contact_tel, String croad, Context context,View view) {
        //開啟分享介面
        String gmapsURL = "https://www.google.com/maps/place/"+croad+"";
        String shareText = String.format("%s\n%s\n%s", name, contact_tel, gmapsURL);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, name);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        context.startActivity(Intent.createChooser(sendIntent, "Share via"));
    }
    private void onMoreClick(JSONObject datajson,View view) {
        //開啟詳細資料彈跳視窗
        showSightDialog(datajson);
    }
    private void onReportClick(String uuid,View view) {
        //開啟回報彈跳視窗
        showReportDialog(uuid);
    }
    //地圖 Method
    //移動至預設縣市，再嘗試移動至當前位置
    private void moveToCurrentLocation() {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(EduMapHelper.getCityLatLng(userProfile.getCityId()), 15));

        try {
            if (locationPermissionGranted) {
                Task<Location> locationTask = fusedLocationProviderClient.getLastLocation();
                locationTask.addOnCompleteListener(this, task-> onLocationResult(task));
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage(), e);
        }
    }
    /**
     * A successful task with a null location leaves the camera on the city. A real fix is stored
     * as the helper's current position and re-centred on, and its reverse-geocoded locality
     * becomes currentCity. A failed task re-centres on the city and hides the my-location button.
     */
    private void onLocationResult(Task task) {
        if (task.isSuccessful()) {
            lastKnownLocation = (Location) task.getResult();
            if (lastKnownLocation != null) {
                //移動到用戶當前位置
                double latitude = lastKnownLocation.getLatitude();
                double longitude = lastKnownLocation.getLongitude();
                LatLng gps = new LatLng(latitude, longitude);
                EduMapHelper.currentLatLng = gps;
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(gps, 15));

                //找到當前定位縣市
                Address reverseAddress = EduMapHelper.reverseGeocode(this, latitude, longitude);
                if(reverseAddress != null) {
                    currentCity = EduMapHelper.findCityByName(reverseAddress.getLocality());
                }
            }
        } else {
            AppLog.debug(tag, "Current location is null. Using defaults.");
            AppLog.error(tag, "Exception: %s", task.getException());
            //Navigate to cityId location
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(EduMapHelper.getCityLatLng(userProfile.getCityId()), 15));
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }
    //切換顯示風格
    public void toggleMapStyle() {
        isMapStyle1 = !isMapStyle1;
        if(!isMapStyle1){
            setupNavigationBar("2");
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.googlemap_style));
        }else{
            setupNavigationBar("1");
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.googlemap_style2));
        }
    }
    //從列表選擇地點後回到地圖
    private void onMapSightSelected(double latitude,double longitude,String libno,String name,Context context,JSONObject datajson,View view) {
        addMarker(latitude, longitude, true, libno, name);
        sightAdapter.sights = new JSONArray();
        tabFragment.setCurrentTab(0);
        onTabSelected(0);

        cardView.removeAllViews();
        View item = LayoutInflater.from(context).inflate(R.layout.item_edumap, null);
        item = bindSightItem(context, item, datajson, 1);
        cardView.addView(item);

        currentSight = datajson;
    }
    //Helper Method
    private void addMarker(double latitude, double longitude, boolean isMove, String libno, String name) {
        LatLng trackingMarker = new LatLng(latitude, longitude);
        map.addMarker(
                new MarkerOptions()
                        .position(trackingMarker)
                        .icon(EduMapHelper.createMarkerIcon(this, libno, name))
        );
        if(isMove) map.moveCamera(CameraUpdateFactory.newLatLngZoom(trackingMarker, 15));
    }
    /**
     * Fills an item_edumap view for one sight in mode 1 (map card), 2 (list row) or 3 (detail
     * dialog). Visibility rules are applied in order, so later checks override earlier ones: the
     * website row is first shown by URL, then hidden by mode 3 or camp. Any exception is printed
     * and the partly filled view is still returned.
     */
    private View bindSightItem(Context context, View itemView, JSONObject datajson, int position) {
        try{
            MarginLayoutParams layoutParam = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(layoutParam);
            //Layout Binding
            LinearLayout layout = itemView.findViewById(R.id.layout);
            LinearLayout linearData = itemView.findViewById(R.id.linear_data);

            ImageView imgTag = itemView.findViewById(R.id.img_tag);
            ImageView imgEstablish = itemView.findViewById(R.id.img_establish);
            ImageView imgLibno = itemView.findViewById(R.id.img_libno);
            AlleTextView tvName = itemView.findViewById(R.id.tv_name);
            ImageView imgShare = itemView.findViewById(R.id.img_share);
            ImageView imgFavorite = itemView.findViewById(R.id.img_favorite);

            AlleTextView tvEstablish = itemView.findViewById(R.id.tv_establish);

            LinearLayout linearInfo = itemView.findViewById(R.id.linear_info);
            LinearLayout linearNavigate = itemView.findViewById(R.id.linear_navigate);
            LinearLayout linearCall = itemView.findViewById(R.id.linear_call);
            LinearLayout linearWebsite = itemView.findViewById(R.id.linear_website);

            LinearLayout linearMore = itemView.findViewById(R.id.linear_more);
            LinearLayout linearReport = itemView.findViewById(R.id.linear_report);
            LinearLayout linearContent = itemView.findViewById(R.id.linear_content);

            AlleTextView tvReport = itemView.findViewById(R.id.tv_report);
            View vBar = itemView.findViewById(R.id.view_bar);
            LinearLayout linearDate = itemView.findViewById(R.id.linear_date);
            AlleTextView tvDate = itemView.findViewById(R.id.tv_date);

            float radius = ViewStyler.with(this).dimen(R.dimen.margin);
            ViewStyler.with(this).backgroundColor("#FFFFFF").elevation(50).stroke(1, "#E0E0E0").pressedStroke(1, "#E0E0E0").cornerRadius(radius).applyTo(new View[]{linearWebsite, linearMore});

            // Detail mode writes the info rows into linear_info2 instead of linear_info.
            if(position == 3) linearInfo = itemView.findViewById(R.id.linear_info2);
            tvReport.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            String city_ids = datajson.optString("ccity_id");
            String country_ids = datajson.optString("ccountry_id");
            String contact_tel = datajson.optString("contact_tel");
            String croad = datajson.optString("croad");
            String libno = datajson.optString("libno");
            String name = datajson.optString("name");
            String rec_no = datajson.optString("rec_no");
            String uuid = datajson.optString("uuid");
            double latitude = datajson.optDouble("latitude");
            double longitude = datajson.optDouble("longitude");
            String[] libno_subs = datajson.optString("libno_sub").split(",");

            JSONObject lib = EduMapHelper.getLibDetail(libno, null);
            JSONObject country = EduMapHelper.getCountry(country_ids);
            JSONObject city = EduMapHelper.getCity(city_ids);

            //Data Binding
            String countryname = country.optString("country");
            String contryCity = city.optString("city");
            // The prefix check compares against the helper's country name, but the prefix added is
            // the sight's own country and city names. Address "Road 1" with country "C" and city
            // "D" becomes "CDRoad 1"; an address already starting with the country name is kept as
            // is.
            if(!croad.startsWith(EduMapHelper.countryName)) {
                croad = String.format("%s%s%s", countryname, contryCity, croad);
            }

            Resources r = context.getResources();
            int imgsize = (int) r.getDimension(R.dimen.pic_size_half);
            int marginHalf = (int) context.getResources().getDimension(R.dimen.margin_half);
            tvName.setText(name);
            //立案字號
            if(rec_no.isEmpty()) {
                imgEstablish.setVisibility(View.GONE);
                tvEstablish.setVisibility(View.GONE);
            }else {
                tvEstablish.setVisibility(View.VISIBLE);
                tvEstablish.setText(rec_no);
            }

            //Libno image
            imgLibno.setVisibility(View.VISIBLE);
            switch(lib.optString("marker_imgname")){
                case "edumap_marker_icon_library":
                    //圖書館
                    imgLibno.setImageResource(R.drawable.icon_marker_lib2);
                    break;
                case "edumap_marker_icon_culture":
                    //文化展館
                    imgLibno.setImageResource(R.drawable.icon_marker_cultural2);
                    break;
                case "edumap_marker_icon_after_school":
                    //安親安托
                    imgLibno.setImageResource(R.drawable.icon_marker_after_school2);
                    break;
                case "edumap_marker_icon_exercise":
                    //體能遊樂
                    imgLibno.setImageResource(R.drawable.icon_marker_exercise2);
                    break;
                case "edumap_marker_icon_after_tutoring":
                    //課後補教
                    imgLibno.setImageResource(R.drawable.icon_marker_cram2);
                    break;
                case "edumap_marker_icon_camp":
                    //寒暑假育樂營
                    imgLibno.setImageResource(R.drawable.icon_marker_camp2);
                    break;
                case "edumap_marker_icon_school":
                    //學校
                    imgLibno.setImageResource(R.drawable.icon_marker_school2);
                    break;
                case "edumap_marker_icon_clinic":
                    //醫療單位
                    imgLibno.setImageResource(R.drawable.icon_marker_clinic2);
                    break;
                default:
                    imgLibno.setVisibility(View.GONE);
                    break;
            }
            // The heart icon reflects whether the uuid is in the shared favourites array at bind
            // time.
            if(EduMapHelper.getFavoriteIndex(uuid) >= 0){
                imgFavorite.setImageResource(R.drawable.icon_heart2);
            }else {
                imgFavorite.setImageResource(R.drawable.icon_heart);
            }
            //Info
            linearInfo.removeAllViews();

            if(position == 3){
                View line = new View(context);
                MarginLayoutParams layoutParam2 = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                layoutParam2.setMargins(0,marginHalf,0,0);
                line.setLayoutParams(layoutParam2);
                line.setBackgroundColor(Color.parseColor("#c3c3c3"));
                linearInfo.addView(line);
            }

            // detailKeys and detailIcons are parallel arrays: the key at index j is shown with the
            // icon at index j.
            for(int j = 0; j < EduMapHelper.detailKeys.length ; j++) {
                String detailData = datajson.optString(EduMapHelper.detailKeys[j]);
                if("croad".equals(EduMapHelper.detailKeys[j])) {
                    //地址未含縣市時補上縣市
                    if(!detailData.startsWith(EduMapHelper.countryName))
                        detailData = String.format("%s%s%s", countryname, contryCity, detailData);
                }
                // && binds tighter than ||, so "main_url" is skipped for camp libraries in every
                // mode and for clinic libraries in every mode except 3. A clinic in detail mode
                // shows its URL; a camp in detail mode does not.
                if("main_url".equals(EduMapHelper.detailKeys[j]) && (EduMapHelper.isCampLibrary(libno) || EduMapHelper.isClinicLibrary(libno) && position != 3)) continue;

                if(detailData.isEmpty()) continue;
                //Child
                LinearLayout subLayout = new LinearLayout(context);
                MarginLayoutParams subLayoutParam = new LinearLayout.LayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
                subLayoutParam.setMargins(0,marginHalf,0,0);
                subLayout.setLayoutParams(subLayoutParam);
                subLayout.setOrientation(LinearLayout.HORIZONTAL);
                subLayout.setGravity(Gravity.CENTER);

                ImageView infoIcon = new ImageView(context);
                infoIcon.setLayoutParams(new LinearLayout.LayoutParams(imgsize, imgsize));
                infoIcon.setImageResource(EduMapHelper.detailIcons[j]);

                AlleTextView infoTV = new AlleTextView(context);
                MarginLayoutParams infoTVParam = new LinearLayout.LayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
                infoTVParam.setMargins(marginHalf,0,0,0);
                infoTV.setLayoutParams(infoTVParam);
                infoTV.setTextSize(12);
                infoTV.setTextColor(Color.parseColor("#414141"));
                infoTV.setText(detailData);
                infoTV.setAutoLinkMask(Linkify.WEB_URLS);
                infoTV.setMovementMethod(LinkMovementMethod.getInstance());

                //Append Child
                subLayout.addView(infoIcon);
                subLayout.addView(infoTV);
                linearInfo.addView(subLayout);
            }

            //詳細資料時列出所屬類別
            if(position == 3 && !EduMapHelper.isCampLibrary(libno)){
                String actname = "";
                for(String libno_sub2 : libno_subs){
                    JSONObject lib2 = EduMapHelper.getLibDetail(libno, libno_sub2);
                    actname = actname.concat(String.format("# %s ", lib2.optString("name")));
                }
                AlleTextView activities = new AlleTextView(context);
                MarginLayoutParams subLayoutParam2 = new LinearLayout.LayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
                subLayoutParam2.setMargins(0,marginHalf,0,0);
                activities.setLayoutParams(subLayoutParam2);
                activities.setTextSize(12);
                activities.setTextColor(Color.parseColor("#db9f16"));
                activities.setText(actname);
                activities.setTypeface(null, Typeface.BOLD);
                linearInfo.addView(activities);
            }

            if(position == 1 || position == 3) {
                View line = new View(context);
                MarginLayoutParams layoutParam2 = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                layoutParam2.setMargins(0,marginHalf,0,0);
                line.setLayoutParams(layoutParam2);
                line.setBackgroundColor(Color.parseColor("#c3c3c3"));
                linearInfo.addView(line);
            }

            //** 【監聽】 **//
            //收藏
            String finalUuid = uuid;
            ImageView finalImgFavorite = imgFavorite;
            imgFavorite.setOnClickListener(view-> onFavoriteClick(finalUuid, finalImgFavorite,datajson, view));

            //導航
            String finalCroad = croad;
            linearNavigate.setOnClickListener(view-> onNavigateClick(context,datajson, view));

            //撥號
            String finalContact_tel = contact_tel;
            linearCall.setOnClickListener(view-> onCallClick(context,finalContact_tel, view));

            //網站
            linearWebsite.setOnClickListener(view-> onWebsiteClick(datajson, view));

            //分享
            String finalContact_tel1 = contact_tel;
            String finalName = name;
            imgShare.setOnClickListener(view->onShareClick(finalName, finalContact_tel1, finalCroad, context ,view));

            //更多資訊
            linearMore.setOnClickListener(view-> onMoreClick(datajson, view));

            //回報
            linearReport.setOnClickListener(view-> onReportClick(uuid,view));

            //列表項目點擊後在地圖上標記
            if(position == 2) {
                layout.setOnClickListener(view-> onMapSightSelected(latitude, longitude,libno,name, context ,datajson ,view));
            }else {
                layout.setOnClickListener(null);
            }

            //檢查網站是否有效
            if(!datajson.has("main_url") || StringUtil.isBlank(datajson.optString("main_url"))){
                linearWebsite.setVisibility(View.GONE);
            }else {
                linearWebsite.setVisibility(View.VISIBLE);
            }
            //檢查是否支援數位
            if(!datajson.has("is_support_digital") || !datajson.optBoolean("is_support_digital")){
                imgTag.setVisibility(View.GONE);
            }else {
                imgTag.setVisibility(View.VISIBLE);
            }

            //position = 1 地圖cardview
            //position = 2 列表
            //position = 3 詳細資料
            switch (position) {
                case 1:
                    //地圖cardview
                    linearReport.setVisibility(View.GONE);
                    vBar.setVisibility(View.GONE);
                    imgShare.setVisibility(View.VISIBLE);
                    imgFavorite.setVisibility(View.GONE);
                    linearMore.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    //列表
                    linearReport.setVisibility(View.GONE);
                    vBar.setVisibility(View.VISIBLE);
                    imgShare.setVisibility(View.VISIBLE);
                    imgFavorite.setVisibility(View.VISIBLE);
                    linearMore.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    //詳細資料
                    linearReport.setVisibility(View.VISIBLE);
                    vBar.setVisibility(View.GONE);
                    linearWebsite.setVisibility(View.GONE);
                    imgShare.setVisibility(View.GONE);
                    imgFavorite.setVisibility(View.VISIBLE);
                    imgTag.setVisibility(View.GONE);
                    linearMore.setVisibility(View.GONE);
                    break;
            }

            //沒有電話時隱藏撥號
            if(contact_tel.isEmpty()){
                linearCall.setVisibility(View.GONE);
            }else {
                linearCall.setVisibility(View.VISIBLE);
            }

            //寒暑假育樂營
            if(EduMapHelper.isCampLibrary(libno)) {
                linearWebsite.setVisibility(View.GONE);
                imgFavorite.setVisibility(View.GONE);
                linearReport.setVisibility(View.GONE);
                //詳細資料時移除下方間距
                if(position == 3) {
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) linearContent.getLayoutParams();
                    param.bottomMargin = 0;
                    linearContent.setLayoutParams(param);
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
        return itemView;
    }
    //定位權限
    private void requestLocationPermission() {
        PermissionHelper.PermissionResultCallback callback = this::onPermissionResult;
        if (PermissionHelper.requestPermissions(this, null, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, callback)){
            return;
        }
        locationPermissionGranted = true;
    }
    /**
     * The flag is reset and becomes true only if permission was granted and the map exists, in
     * which case the camera moves to the current location. The location layer is updated in every
     * case.
     */
    private void onPermissionResult(boolean granted) {
        locationPermissionGranted = false;
        if (granted && map != null) {
            locationPermissionGranted = true;
            moveToCurrentLocation();
        }
        updateMyLocationLayer();
    }
    /**
     * Turns the my-location layer on or off to match the flag; the built-in my-location button
     * stays hidden in both branches. Does nothing before the map is ready.
     */
    private void updateMyLocationLayer() {
        if (map == null) {
            return;
        }
        try {
            if (locationPermissionGranted) {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(false);
            } else {
                map.setMyLocationEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    //教育活動
    public class ActivityAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        Context context;

        public ActivityAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return activityList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ActivityViewHolder holder2 = (ActivityViewHolder) holder;

            JSONObject data = (JSONObject) activityList.get(position);

            String actname = data.optString("actname");
            holder2.tvActivityName.setText(actname);
            // Every bind starts collapsed, because holders are reused and would otherwise keep
            // another row's expanded state.
            holder2.classRecycler.setVisibility(View.GONE);
            holder2.expanded = false;
            holder2.imgStack.setImageResource(R.drawable.icon_chevron_right);

            // Classes are looked up by activity name, so two activities with the same name share
            // whichever class list was stored last; a missing entry gives an empty list.
            ArrayList classList = (ArrayList) classMap.get(actname);
            if(classList == null) classList = new ArrayList();
            holder2.classAdapter.setClassList(classList);

            // Tapping the row flips the holder's expanded flag and switches the chevron icon and
            // the class list's visibility together.
            holder2.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder2.expanded) {
                        holder2.expanded = false;
                        holder2.imgStack.setImageResource(R.drawable.icon_chevron_right);
                        holder2.classRecycler.setVisibility(View.GONE);
                    }else {
                        holder2.expanded = true;
                        holder2.imgStack.setImageResource(R.drawable.icon_chevron_down);
                        holder2.classRecycler.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.item_edumap_activity, parent, false);

            // Return a new holder instance
            ActivityViewHolder holder = new ActivityViewHolder(view);
            return holder;
        }

        /**
         * Each holder owns a nested ClassAdapter and RecyclerView built once here; binding only
         * swaps in a new class list.
         */
        class ActivityViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout layout;
            private LinearLayout linearActivityData;
            private ImageView imgActivity;
            private AlleTextView tvActivityName;
            private ImageView imgStack;
            private boolean expanded = false;
            private RecyclerView classRecycler;
            private ClassAdapter classAdapter;

            ActivityViewHolder(@NonNull View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                linearActivityData = itemView.findViewById(R.id.linear_activity_data);
                imgActivity = itemView.findViewById(R.id.img_activity);
                tvActivityName = itemView.findViewById(R.id.tv_activity_name);
                imgStack = itemView.findViewById(R.id.img_stack);
                classRecycler = itemView.findViewById(R.id.recyclerView_class);
                classAdapter = new EduMapActivity.ClassAdapter(EduMapActivity.this);
                classRecycler.setLayoutManager(new LinearLayoutManager(EduMapActivity.this));
                classRecycler.setAdapter(classAdapter);
            }
        }
    }

    /**
     * Lists one activity's classes; setClassList keeps the list it is given and redraws.
     */
    public class ClassAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private ArrayList classes = new ArrayList();
        Context context;

        public ClassAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public void setClassList(ArrayList classes) {
            this.classes = classes;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return classes.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ClassViewHolder classViewHolder = (ClassViewHolder) holder;

            JSONObject data = (JSONObject) classes.get(position);

            String clsname = data.optString("clsname");
            String actlibsub_no_desc = data.optString("actlibsub_no_desc");
            //時間(上課日期與上課時間)
            String clsbgndate_desc = data.optString("clsbgndate_desc");
            String clsenddate_desc = data.optString("clsenddate_desc");
            JSONArray dates = data.optJSONArray("clstimes_period_desc");
            // Time text starts with "begin 至 end" and adds one "week time" line per entry in
            // "clstimes_period_desc", so two periods give three lines.
            String time = String.format("%s 至 %s", clsbgndate_desc, clsenddate_desc);
            for(int i = 0; i < dates.length(); i++) {
                JSONObject date = dates.optJSONObject(i);
                time = String.format("%s\n%s %s", time, date.optString("week_desc"), date.optString("time_desc"));
            }

            String pay_total = data.optString("pay_total");
            String stdjoin_desc = data.optString("stdjoin_desc");
            String payway_desc = data.optString("getway_desc");
            String joinway_desc = data.optString("joinway_desc");

            String bgndate_desc = data.optString("bgndate_desc");
            String bgntime = data.optString("bgntime");
            String enddate_desc = data.optString("enddate_desc");
            String endtime = data.optString("endtime");
            // Registration window: each date is followed by its time formatted by
            // DateUtil.formatTime, with "至" between start and end.
            String applytime = String.format("%s %s 至 %s %s", bgndate_desc, DateUtil.formatTime(bgntime), enddate_desc, DateUtil.formatTime(endtime));

            classViewHolder.tvClassName.setText(clsname);
            // A blank class type hides the label and clears its text so a reused view does not
            // show an old value; otherwise it is prefixed with "#".
            if(!StringUtil.isBlank(actlibsub_no_desc)) {
                classViewHolder.tvClassType.setVisibility(View.VISIBLE);
                classViewHolder.tvClassType.setText("#" + actlibsub_no_desc);
            }else {
                classViewHolder.tvClassType.setVisibility(View.GONE);
                classViewHolder.tvClassType.setText("");
            }
            classViewHolder.tvClassOpenDatetime.setText(time);
            classViewHolder.tvClassCost.setText(pay_total);
            classViewHolder.tvClassRequire.setText(stdjoin_desc);
            classViewHolder.tvClassGetway.setText(payway_desc);
            classViewHolder.tvClassRegistWays.setText(joinway_desc);
            classViewHolder.tvClassRegistDatetime.setText(applytime);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_edumap_class, parent, false);

            // Return a new holder instance
            ClassViewHolder holder = new ClassViewHolder(view);
            return holder;
        }
        class ClassViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout linearClassData;
            ImageView imgActivity;
            AlleTextView tvClassName;
            AlleTextView tvClassType;
            AlleTextView tvClassOpenDatetime;
            AlleTextView tvClassCost;
            AlleTextView tvClassRequire;
            AlleTextView tvClassGetway;
            AlleTextView tvClassRegistWays;
            AlleTextView tvClassRegistDatetime;

            ClassViewHolder(@NonNull View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                linearClassData = itemView.findViewById(R.id.linear_class_data);
                imgActivity = itemView.findViewById(R.id.img_activity);
                tvClassName = itemView.findViewById(R.id.tv_class_name);
                tvClassType = itemView.findViewById(R.id.tv_class_type);
                tvClassOpenDatetime = itemView.findViewById(R.id.tv_class_open_datetime);
                tvClassCost = itemView.findViewById(R.id.tv_class_cost);
                tvClassRequire = itemView.findViewById(R.id.tv_class_require);
                tvClassGetway = itemView.findViewById(R.id.tv_class_getway);
                tvClassRegistWays = itemView.findViewById(R.id.tv_class_regist_ways);
                tvClassRegistDatetime = itemView.findViewById(R.id.tv_class_regist_datetime);
            }
        }
    }

    //搜尋結果/導航紀錄/我的最愛列表
    public class SightAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final Context context;
        private JSONArray sights = new JSONArray();
        int mode = 0;

        public SightAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getItemCount() {
            return sights.length();
        }
        /**
         * Rebinds every row with the same data, for example after a favourite toggle changes heart
         * icons.
         */
        public void refresh() {
            notifyDataSetChanged();
        }
        /**
         * An empty array hides the list and shows a mode-specific empty message: mode 1 for
         * history, mode 2 for favourites, anything else a generic message. A non-empty array shows
         * the list.
         */
        public void showSights(JSONArray sights, int mode) {
            this.sights = sights;
            notifyDataSetChanged();
            this.mode = mode;
            if(sights.length() == 0) {
                recyclerView.setVisibility(View.GONE);
                tvNoData.setVisibility(View.VISIBLE);

                if(mode == 1) {
                    tvNoData.setText("目前尚無導航歷史紀錄，快來試用吧~");
                }else if(mode == 2) {
                    tvNoData.setText("目前尚無我的最愛紀錄，快來試用吧~");
                }else {
                    tvNoData.setText("暫無資料");
                }
            }else {
                recyclerView.setVisibility(View.VISIBLE);
                tvNoData.setVisibility(View.GONE);
            }
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SightViewHolder holder2 = (SightViewHolder) holder;

            JSONObject item = sights.optJSONObject(position);

            String show = item.optString("show");
            String libNo = item.optString("libno");
            String libno_sub = item.optString("libno_sub");
            EduMapHelper.getLibDetail(libNo, libno_sub);

            // Date headers show only the date row, formatted "MM/dd(E)" from the stored date
            // string.
            if("date".equals(show)) {
                holder2.linearDate.setVisibility(View.VISIBLE);
                holder2.linearData.setVisibility(View.GONE);

                String date = item.optString("date");
                holder2.tvDate.setText(DateUtil.formatDate(date, "MM/dd(E)"));
            }else {
                holder2.linearDate.setVisibility(View.GONE);
                holder2.linearData.setVisibility(View.VISIBLE);
                // Sight rows are bound in list mode; the heart icon that mode 2 shows is hidden
                // again for search results.
                bindSightItem(this.context, holder2.itemView, item, 2);
                //搜尋結果時隱藏收藏
                if(mode == 0) {
                    holder2.imgFavorite.setVisibility(View.GONE);
                }
            }
        }
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_edumap, parent, false);

            // Return a new holder instance
            SightViewHolder holder = new SightViewHolder(view);
            return holder;
        }

        /**
         * bindSightItem finds its views on the item itself, so these holder fields are used here
         * only for the date row, data container and favourite icon.
         */
        class SightViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout linearData;

            ImageView imgEstablish;
            AlleTextView tvName;
            ImageView imgTag;
            ImageView imgShare;
            ImageView imgFavorite;

            AlleTextView tvEstablish;

            LinearLayout linearInfo;
            LinearLayout linearNavigate;
            LinearLayout linearCall;
            LinearLayout linearWebsite;
            LinearLayout linearMore;
            LinearLayout linearReport;
            View viewBar;

            LinearLayout linearDate;
            AlleTextView tvDate;

            SightViewHolder(@NonNull View itemView) {
                super(itemView);

                //Layout Binding
                layout = itemView.findViewById(R.id.layout);
                linearData = itemView.findViewById(R.id.linear_data);

                imgEstablish = itemView.findViewById(R.id.img_establish);
                tvName = itemView.findViewById(R.id.tv_name);
                imgTag = itemView.findViewById(R.id.img_tag);
                imgShare = itemView.findViewById(R.id.img_share);
                imgFavorite = itemView.findViewById(R.id.img_favorite);

                tvEstablish = itemView.findViewById(R.id.tv_establish);

                linearInfo = itemView.findViewById(R.id.linear_info);
                linearNavigate = itemView.findViewById(R.id.linear_navigate);
                linearCall = itemView.findViewById(R.id.linear_call);
                linearWebsite = itemView.findViewById(R.id.linear_website);
                linearMore = itemView.findViewById(R.id.linear_more);
                linearReport = itemView.findViewById(R.id.linear_report);
                viewBar = itemView.findViewById(R.id.view_bar);

                linearDate = itemView.findViewById(R.id.linear_date);
                tvDate = itemView.findViewById(R.id.tv_date);
            }
        }
    }

    //導航紀錄
    public void showClearConfirm() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setCancelable(true)
                .setMessage("是否清除所有導航紀錄")
                .setPositiveButton(R.string.confirm, (dialog, which) -> onClearConfirm(dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
    /**
     * After clearing, the history tab is redrawn so the empty-history message appears.
     */
    private void onClearConfirm(DialogInterface dialog, int which) {
        favoriteManager.clearAll();
        onTabSelected(1);
    }
    //載入網頁
    protected void loadWebPage(String url) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 启用JavaScript执行
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 启用JavaScript打开窗口
        webSettings.setDomStorageEnabled(true); // 启用DOM Storage API
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 设置缓存模式
        webSettings.setSupportMultipleWindows(true); // 开启WebView多窗口支持
        // 设置页面显示比例
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 獲取當前URL
                String url = request.getUrl().toString();

                AppLog.debug(tag, "網頁URL變更：" + url);

                // Only logs the new URL; the default return lets the web view load the link
                // itself.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg){
                AppLog.debug(tag, "===========開啟新分頁===========");
                AppLog.debug(tag, "resultMsg = " + resultMsg);
                //新分頁改以外部瀏覽器開啟
                view.requestFocusNodeHref(resultMsg);
                String url = resultMsg.getData().getString("url");
                AppLog.debug(tag, "url = " + url);
                if(url == null) return false;

                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                startActivity(viewIntent);

                return true;
            }
        });

        webView.loadUrl(url);
    }


}
