/*
 * Runs a keyword search over albums and photos and shows the results on a preview page and a
 * full-list page inside one screen. A search starts two requests at once: albums through api7 and
 * photos through api8. Each response becomes a full cached list plus a short preview, and each
 * preview feeds its own adapter. The 'more' links swap the preview page for a full list of one
 * type, and currentType tells the shared item binder which row layout to fill. Back, from the
 * system or the navigation bar, first closes the full list and only finishes the screen when the
 * preview page is showing.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.flexbox.FlexboxLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import config.ApiUrls;

import base.BaseActivity;

import app.util.ViewStyler;
import app.util.AlertDialogBuilder;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import network.ApiRequest;

import model.UserProfile;

import account.AccountManager;

import util.DateUtil;

/**
 * 相簿搜尋頁面
 *  - API7: 搜尋相簿
 *  - API8: 搜尋相片
 */
public class AlbumSearchActivity extends BaseActivity {

    /**
     * Keeps the part of the class name after the last dot, for example AlbumSearchActivity. It
     * holds the whole name when there is no dot, because lastIndexOf then gives -1 and the
     * substring starts at 0.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig settings;
    /**
     * Created lazily by showLoading and shared by both searches, so it is shown once even when
     * api7 and api8 are running at the same time.
     */
    private ProgressDialog progressDialog;
    /**
     * Set once in initialize. Both album binders check its user type to decide whether the
     * cover-request block is shown.
     */
    private UserProfile userProfile;

    // 間距
    private float marginHalf, margin, marginPlusHalf, marginDouble;

    // 搜尋區
    private LinearLayout searchLayout;
    private LinearLayout searchInputLayout;
    private LinearLayout albumListLayout;
    private LinearLayout photoListLayout;
    /**
     * Full-list page for one result type. It and searchLayout are toggled so that one of them is
     * visible, and goBack reads its visibility to decide what Back does.
     */
    private LinearLayout moreLayout;

    private EditText searchEditText;
    private ImageView searchInputBtn;
    /**
     * Header of the album preview. It shows the full match count and also acts as the 'more' link
     * that opens every album.
     */
    private AlleTextView albumSearchText;
    private AlleTextView photoSearchText;
    // 更多頁
    private AlleTextView moreSearchText;
    /**
     * Subtitle of the full-list page, holding the match count and the type word, set by
     * showMoreResults.
     */
    private AlleTextView moreSearchSubText;

    // RecyclerView
    private RecyclerView albumListRecyclerView;
    private RecyclerView photoListRecyclerView;
    private RecyclerView moreListRecyclerView;
    /**
     * Adapters are rebuilt on every response or page change rather than reused. The preview
     * adapters get at most four albums or three photos; the full-list adapter gets a whole cached
     * list.
     */
    private AlbumAdapter albumAdapter;
    private AlbumAdapter photoAdapter;
    /**
     * Its data is what openSearchPhotoDetail hands to the detail screen, so it must hold the photo
     * list whenever photo rows on the full-list page are clickable.
     */
    private AlbumAdapter moreAdapter;


    // 搜尋關鍵字
    private String keywordText = "";
    /**
     * Set to "album" or "photo" by showMoreResults before its adapter is attached. bindMoreItem
     * switches on it, so it must match the data in moreAdapter; it stays empty until a full list
     * is first opened.
     */
    private String currentType = "";

    // 搜尋結果快取
    private List albumResults = new ArrayList();
    /**
     * Raw lists of JSONObject holding every album, and every photo with photoStatus "1", from the
     * last responses. The 'more' links and the preview photo click read them. They are cleared and
     * refilled on each response, never replaced.
     */
    private List photoResults = new ArrayList();

    // ==================== 生命週期方法 ====================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_search);
        // Runs after setContentView, because every findViewById in initialize needs the inflated
        // layout.
        initialize();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the press itself is checked, so a drag that starts on the field does not hide the
        // keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw coordinates are screen positions, matching the global rect of the focused
                // field. A tap inside that rect leaves focus and the keyboard alone.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    // 點到 EditText 外面時收鍵盤
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap that closed the keyboard still reaches the
        // view under it.
        return super.dispatchTouchEvent(event);
    }

    /**
     * 初始化方法
     */
    private void initialize() {
        // Steps run in order. Settings and user come first because later binders read them; views
        // come before dimensions because initDimens styles bound views; views come before
        // listeners. An exception stops the remaining steps and is only printed, leaving the
        // screen partly set up.
        try {
            // 初始化設定和使用者資訊
            settings = GlobalConfig.getInstance();
            userProfile = AccountManager.getInstance().getCurrentUser();
            // 初始視圖
            bindViews();
            // 初始化尺寸
            initDimens();
            // 綁定點擊監聽器
            bindClickListeners();
            // 設置頂部導航
            setupNavigationBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 初始化尺寸設置
     */
    private void initDimens() {
        // 獲取尺寸
        marginHalf = ViewStyler.with(this).getDimension(R.dimen.margin_half);
        // Each margin is read through ViewStyler. marginPlusHalf is the one the album row binders
        // use for the outer margins of each grid cell. The two styling calls that follow need
        // searchInputLayout and the list layouts, which is why bindViews runs first.
        margin = ViewStyler.with(this).getDimension(R.dimen.margin);
        marginPlusHalf = ViewStyler.with(this).getDimension(R.dimen.margin_plus_half);
        marginDouble = ViewStyler.with(this).getDimension(R.dimen.margin_double);
        // 設置搜尋輸入框背景
        ViewStyler.with(this)
                .setBackgroundColor("#FFFFFF")
                .setCornerRadius(30.0F).setPadding(8.0F, 8.0F, 12.0F, 12.0F)
                .applyTo(searchInputLayout);
        // 設置列表背景
        ViewStyler.with(this)
                .setBackgroundColor("#FFFFFF")
                .setCornerRadius(12.0F)
                .applyToAll(new View[]{albumListLayout, photoListLayout});
    }

    /**
     * 綁定視圖
     */
    private void bindViews() {
        // Every view the class touches is looked up here once. An id missing from
        // activity_album_search would leave a field null and fail later in initDimens or
        // bindClickListeners.
        searchLayout = findViewById(R.id.searchLayout);
        searchInputLayout = findViewById(R.id.searchInputLayout);
        searchEditText = findViewById(R.id.searchEditText);
        searchInputBtn = findViewById(R.id.searchInputBtn);

        albumListLayout = findViewById(R.id.albumListLayout);
        albumSearchText = findViewById(R.id.albumSearchText);
        albumListRecyclerView = findViewById(R.id.albumListRecyclerView);

        photoListLayout = findViewById(R.id.photoListLayout);
        photoSearchText = findViewById(R.id.photoSearchText);
        photoListRecyclerView = findViewById(R.id.photoListRecyclerView);

        moreLayout = findViewById(R.id.moreLayout);
        moreSearchText = findViewById(R.id.moreSearchText);
        moreSearchSubText = findViewById(R.id.moreSearchSubText);
        moreListRecyclerView = findViewById(R.id.moreListRecyclerView);
    }


    /**
     * 綁定點擊監聽器
     */
    private void bindClickListeners() {
        // 返回鍵處理
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // System Back goes through goBack, the same path as the navigation bar arrow, so an
            // open full list closes before the screen does.
            @Override public void handleOnBackPressed() { goBack(); }
        });

        // 搜尋輸入框enter鍵監聽
        searchEditText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        // 搜尋按鈕監聽
        searchInputBtn.setOnClickListener(this::onSearchIconClick);

        // 相簿資料更多按鈕
        albumSearchText.setOnClickListener(this::onAlbumMoreClick);

        // 照片資料更多按鈕
        photoSearchText.setOnClickListener(this::onPhotoMoreClick);
        // 文字改變監聽
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, including clearing the field in onSearchIconClick, puts the button
                // back into search mode (tag "0", search icon, blue tint). The next press then
                // searches the new text instead of clearing it.
                searchInputBtn.setTag("0");
                searchInputBtn.setImageResource(R.drawable.icon_search1);
                searchInputBtn.setImageTintList(ColorStateList.valueOf(Color.parseColor("#007BA1")));
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }


    /**
     * 搜尋輸入框 enter 鍵按下時的處理方法
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action is handled. Returning false for other actions lets the
        // field apply its default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Goes through the button so the rapid-click guard and the search-or-clear choice stay
            // in one place. Pressing search again without editing finds tag "1" and clears
            // instead.
            searchInputBtn.performClick(); // 模擬點擊搜尋按鈕
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
            return true;
        }
        return false;
    }

    /**
     * 搜尋輸入框右邊 icon 點擊的處理方法
     */
    private void onSearchIconClick(View v) {
        // Returns early when the shared settings report a rapid click. The same guard protects the
        // 'more' links and every open action.
        if (settings.isRapidClick()) return;
        // Tag "1" means results for the current text are shown and the icon is the red X, so this
        // press clears. Any other tag, including one never set, searches.
        if ("1".equals(searchInputBtn.getTag())) {
            // 清空輸入框
            searchInputBtn.setTag("0");
            searchInputBtn.setImageResource(R.drawable.icon_search1);
            searchInputBtn.setImageTintList(ColorStateList.valueOf(Color.parseColor("#007BA1")));
            // Setting empty text also fires onTextChanged, which writes the same search-mode state
            // again.
            searchEditText.setText("");
            // Empty arrays make both show methods clear their caches and hide both result blocks,
            // since a count of zero sets them to GONE.
            showAlbumResults(new JSONArray());
            showPhotoResults(new JSONArray());
        } else {
            // 搜尋
            if (StringUtil.isBlank(searchEditText.getText().toString())) return;
            searchInputBtn.setTag("1");
            searchInputBtn.setImageResource(R.drawable.icon_x_grey);
            searchInputBtn.setImageTintList(ColorStateList.valueOf(Color.parseColor("#FF3B3B")));
            // The keyword is kept for the title of the full-list page, where it is shown in
            // quotes. Both requests start here without waiting for each other.
            keywordText = searchEditText.getText().toString();
            searchAlbums(keywordText);
            // 搜尋相片
            searchPhotos(keywordText);
        }
    }

    /**
     * 相簿更多點擊事件處理方法
     */
    private void onAlbumMoreClick(View v) {
        if (settings.isRapidClick()) return;

        // Passes the cache holding every album, not just the preview's first four.
        showMoreResults("album", albumResults);
    }

    /**
     * 相片更多點擊事件處理方法
     */
    private void onPhotoMoreClick(View v) {
        if (settings.isRapidClick()) return;

        showMoreResults("photo", photoResults);
    }

    /**
     * 顯示更多結果（相簿或相片）
     * @param type 類型 "album" 或 "photo"
     * @param results 結果列表（JSONObject）
     */
    private void showMoreResults(String type, List results) {
        try {
            // Swaps pages before filling the list, so goBack sees the full list as open.
            searchLayout.setVisibility(View.GONE);
            moreLayout.setVisibility(View.VISIBLE);
            // Must be set before the adapter binds rows, since bindMoreItem picks the row type
            // from it.
            currentType = type;

            // 設定標題
            moreSearchText.setText(String.format("\"%s\"", keywordText));
            // For example, 7 albums give "共7筆相簿符合" and 12 photos give "共12張相片符合". Any type other
            // than "album" takes the photo wording.
            moreSearchSubText.setText(String.format("共%s%s符合",  results.size(), currentType.equals("album") ? "筆相簿" : "張相片"));

            // A type other than "album" or "photo" matches no case, so the pages switch but the
            // previous adapter stays attached.
            switch (currentType) {
                case "album":
                    // Albums use a two-column grid with the album card layout, and photos use a
                    // single column with the photo row layout. These are the same pairs the
                    // preview lists use.
                    moreListRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                    // A fresh adapter is built each time the page opens. Its row binder is
                    // bindMoreItem, which reads currentType on every bind.
                    moreAdapter = new AlbumAdapter(this, R.layout.item_album_main, (holder, object, position) -> bindMoreItem(holder, object, position));
                    moreListRecyclerView.setAdapter(moreAdapter);
                    moreAdapter.setData(results);
                    break;
                case "photo":
                    moreListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                    moreAdapter = new AlbumAdapter(this,R.layout.item_album_photo_column,  (holder, object, position) -> bindMoreItem(holder, object, position));
                    moreListRecyclerView.setAdapter(moreAdapter);
                    moreAdapter.setData(results);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 綁定更多結果項目（相簿或相片）
     * @param holder ViewHolder
     * @param object 項目資料
     * @param position 位置
     */
    private void bindMoreItem(ItemViewHolder holder, JSONObject object, int position) {
        try {
            switch (currentType) {
                case "album": {
                    LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
                    ImageView albumTitleImage = (ImageView) holder.getView(R.id.albumTitleImage);
                    ImageView albumTypePic = (ImageView) holder.getView(R.id.albumTypePic);
                    AlleTextView albumTitleText = (AlleTextView) holder.getView(R.id.albumTitleText);
                    AlleTextView semesterText = (AlleTextView) holder.getView(R.id.semesterText);
                    LinearLayout coverApplyLayout = (LinearLayout) holder.getView(R.id.coverApplyLayout);
                    AlleTextView coverApplyCountText = (AlleTextView) holder.getView(R.id.coverApplyCountText);
                    AlleTextView countText = (AlleTextView) holder.getView(R.id.countText);
                    AlleTextView albumInfoText = (AlleTextView) holder.getView(R.id.albumInfoText);

                    // 設定間距
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) layout.getLayoutParams();
                    // Rounded to whole pixels because setMargins takes ints; for example, a
                    // 9.6-pixel dimension becomes 10 on every side.
                    params.setMargins(Math.round(marginPlusHalf), Math.round(marginPlusHalf), Math.round(marginPlusHalf), Math.round(marginPlusHalf));

                    // 顯示資料
                    String seYear = object.optString("seyear");
                    String clsno = object.optString("clsno");
                    String clsname = object.optString("clsname");
                    String albumName = object.optString("albumName");
                    int photoCount = object.optInt("photoCount");
                    int blockCount = object.optInt("blockCount");
                    String creUserName = object.optString("creUserName");
                    String creTime = object.optString("creTime");
                    // A missing fileUploadAuth gives an empty array, so the cover id falls back to
                    // an empty string. Only the first entry is read.
                    JSONArray fileUploadAuth = object.has("fileUploadAuth") ? object.optJSONArray("fileUploadAuth") : new JSONArray();
                    String fileUploadAuthUuid = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthUuid") : "";

                    // A blank class number marks a school album and any non-blank one a class
                    // album. This flag picks the icon, the tint, the semester text and the
                    // albumType extra sent on click.
                    boolean isSchoolAlbum = StringUtil.isBlank(clsno);
                    if (isSchoolAlbum) {
                        // 校相簿，有校相簿圖示
                        albumTypePic.setImageResource(R.drawable.icon_album_school);
                        albumTypePic.setImageTintList(ColorStateList.valueOf(Color.parseColor("#1F93C1")));
                    } else {
                        // 班相簿，有班相簿圖示
                        albumTypePic.setImageResource(R.drawable.icon_album_class);
                        albumTypePic.setImageTintList(ColorStateList.valueOf(Color.parseColor("#E0315A")));
                    }

                    // 使用者類型為 sch 且該相簿有封面申請次數時顯示
                    if ("sch".equals(userProfile.getUserType()) && blockCount > 0) {
                        coverApplyLayout.setVisibility(View.VISIBLE);
                    } else {
                        coverApplyLayout.setVisibility(View.GONE);
                    }
                    // The count is written even when its layout is hidden, so a recycled row shows
                    // this album's number once the layout is visible.
                    coverApplyCountText.setText(String.valueOf(blockCount));
                    albumTitleText.setText(albumName);
                    // School albums show only the year, and class albums add the class name; for
                    // example, year 112 and class 301 give "112學年" or "112學年-301".
                    semesterText.setText(String.format("%s學年%s", seYear, isSchoolAlbum ? "" : "-" + clsname));
                    countText.setText(String.format("%s張", photoCount));
                    String newDate = DateUtil.formatDate(creTime, "YYY-MM-dd");
                    albumInfoText.setText(String.format("%s %s", creUserName, newDate));

                    // 有上傳封面圖就直接載入系統的縮圖的圖片，沒有就直接顯示預設圖像
                    if (!StringUtil.isBlank(fileUploadAuthUuid)) {
                        // The cover thumbnail URL is the server base plus the file id. In this
                        // list it loads without a cache signature, unlike bindAlbumItem.
                        String url = settings.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + fileUploadAuthUuid);
                        Glide.with(this)
                                .load(url)
                                .placeholder(R.drawable.icon_album_photo_default)
                                .into(albumTitleImage);
                    } else {
                        // 沒有封面圖就顯示預設圖片
                        Glide.with(this).load(R.drawable.icon_album_photo_default).into(albumTitleImage);
                    }
                    // 相簿點擊事件
                    layout.setOnClickListener((view) -> openAlbumFromMore(isSchoolAlbum, object, view));
                    break;
                }
                case "photo": {
                    ConstraintLayout constraintLayout = (ConstraintLayout) holder.getView(R.id.layout);
                    RoundedImageView image = (RoundedImageView) holder.getView(R.id.image);
                    ImageView selectedTag = (ImageView) holder.getView(R.id.selectedTag);
                    ImageView favoriteBtn = (ImageView) holder.getView(R.id.favoriteBtn);
                    AlleTextView titleText = (AlleTextView) holder.getView(R.id.titleText);
                    FlexboxLayout statisticsLayout = (FlexboxLayout) holder.getView(R.id.statisticsLayout);
                    LinearLayout viewCountLayout = (LinearLayout) holder.getView(R.id.viewCountLayout);
                    AlleTextView viewCountText = (AlleTextView) holder.getView(R.id.viewCountText);
                    LinearLayout favoriteCountLayout = (LinearLayout) holder.getView(R.id.favoriteCountLayout);
                    AlleTextView favoriteCountText = (AlleTextView) holder.getView(R.id.favoriteCountText);
                    LinearLayout downloadCountLayout = (LinearLayout) holder.getView(R.id.downloadCountLayout);
                    AlleTextView downloadCountText = (AlleTextView) holder.getView(R.id.downloadCountText);
                    LinearLayout tagLayout = (LinearLayout) holder.getView(R.id.tagLayout);
                    AlleTextView tagCountText = (AlleTextView) holder.getView(R.id.tagCountText);

                    // 顯示資料
                    String uuid = object.optString("uuid");
                    // The fallback applies only when picName is absent; an empty string is kept as
                    // is. The fallback text is also what switches the title to the lighter colour
                    // below.
                    String picName = object.optString("picName", "尚無標題");
                    String photoStatus = object.optString("photoStatus");
                    String stds = object.optString("stds");
                    String like = object.optString("like");
                    String personIdTemp = object.optString("personId");
                    // An empty personId splits into one empty element, which is why the tag count
                    // below checks for blank text first: "" shows 0 and "a,b,c" shows 3.
                    String[] personId = personIdTemp.split(",");
                    int viewCount = object.optInt("viewCount");
                    int likeCount = object.optInt("likeCount");
                    int downloadCount = object.optInt("downloadCount");
                    JSONArray fileUploadAuth = object.has("fileUploadAuth") ? object.optJSONArray("fileUploadAuth") : new JSONArray();
                    String fileUploadAuthUuid = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthUuid") : "";
                    String fileUploadAuthName = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthName") : "";

                    titleText.setTextColor(Color.parseColor("尚無標題".equals(picName) ? "#E1E1E1" : "#596B7E"));
                    titleText.setText(picName);
                    tagCountText.setText(String.format("標註%s人", StringUtil.isBlank(personIdTemp) ? "0" : personId.length));
                    // The favourite marker shows only when like is exactly "1".
                    favoriteBtn.setVisibility("1".equals(like) ? View.VISIBLE : View.GONE);
                    if (!StringUtil.isBlank(fileUploadAuthUuid)) {
                        String url = settings.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + fileUploadAuthUuid);
                        Glide.with(this).load(url).placeholder(R.drawable.icon_picture).into(image);
                    } else {
                        Glide.with(this).load(R.drawable.icon_picture).into(image);
                    }

                    // %d needs integers, which optInt guarantees, giving 0 for any missing or
                    // non-numeric count.
                    viewCountText.setText(String.format("%d", viewCount));
                    favoriteCountText.setText(String.format("%d", likeCount));
                    downloadCountText.setText(String.format("%d", downloadCount));

                    // 綁定項目點擊事件，從更多結果打開相片詳情
                    constraintLayout.setOnClickListener((view) -> openSearchPhotoDetail(position, view));
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 導航列返回按鈕的點擊事件
     * @param v View
     */
    private void onNavBackClicked(View v) {
        goBack();
    }

    /**
     * 設置頂部導航欄
     */
    private void setupNavigationBar() {
        // Builds a bar with a left chevron that calls goBack and a title made of the module name
        // plus "-搜尋".
        NavigationBar navView = NavigationBar.createDefault(); //創建預設NavigationBar
        View.OnClickListener onClickListener = this::onNavBackClicked;
        navView.addLeftView(
                NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, onClickListener)
        );
        navView.setTitleText(ApiUrls.moduleName + "-搜尋");
        // 加入 NavigationBar
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces the existing one otherwise, so
        // repeated setup does not stack two bars.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navView);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navView);
            ft.commit();
        }
    }

    /**
     * 在主頁的列表打開相片詳情
     * @param idx 當前點擊的相片索引
     * @param view click 的 view
     */
    private void openResultPhotoDetail(int idx, View view) {
        // Opens the detail screen on the whole cached photo list. The preview holds the first
        // matching photos in the same order as photoResults, so a preview position is also the
        // right index into the full list.
        if (settings.isRapidClick()) return;
        Intent intent = new Intent(this, AlbumPhotoDetailActivity.class);
        intent.putExtra("titleStr", "搜尋相片");
        // List.toString joins each JSONObject's own JSON text with commas inside brackets, which
        // yields JSON array text such as [{...}, {...}].
        intent.putExtra("photosList", photoResults.toString());
        intent.putExtra("showPhotoIndex", idx);
        startActivity(intent);
    }

    /**
     * 在更多結果的列表打開相片詳情
     * @param idx 當前點擊的相片索引
     * @param view click 的 view
     */
    private void openSearchPhotoDetail(int idx, View view) {
        if (settings.isRapidClick()) return;

        Intent intent = new Intent(this, AlbumPhotoDetailActivity.class);
        intent.putExtra("titleStr", "搜尋相片");
        // Sends the full list from the page adapter, so the index given by bindMoreItem lines up
        // with it.
        intent.putExtra("photosList", moreAdapter.getData().toString());
        intent.putExtra("showPhotoIndex", idx);
        startActivity(intent);
    }

    /**
     * 打開相簿詳情頁面
     * @param v View
     */
    private void openAlbum(boolean isSchoolAlbum, JSONObject object, View v) {
        if (settings.isRapidClick()) return;
        Intent intent = new Intent(this, AlbumPhotoListActivity.class);
        // albumType is "school" or "class" from the blank-class-number test. albumData is the
        // album's JSON text, passed to AlbumPhotoListActivity.
        intent.putExtra("albumType", isSchoolAlbum ? "school" : "class");
        intent.putExtra("albumData", object.toString());
        startActivity(intent);
    }

    /**
     * 打開更多結果相簿詳情
     * @param v View
     */
    private void openAlbumFromMore(boolean isSchoolAlbum, JSONObject object, View v) {
        if (settings.isRapidClick()) return;
        Intent intent = new Intent(this, AlbumPhotoListActivity.class);
        intent.putExtra("albumType", isSchoolAlbum ? "school" : "class");
        intent.putExtra("albumData", object.toString());
        startActivity(intent);
    }

    /**
     * 返回上一頁，如果有打開更多頁，那就要關閉更多頁
     */
    public void goBack(){
        // With the full list open, Back only returns to the preview page. The cached results stay,
        // so reopening the list needs no new request.
        if (moreLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.VISIBLE);
            moreLayout.setVisibility(View.GONE);
        } else {
            this.finish();
        }
    }

    /**
     * API7 呼叫，搜尋相簿，並將回應的資料放到 showAlbumResults() 顯示
     * @param keyword 搜尋的關鍵字
     */
    private void searchAlbums(String keyword) {
        try {
            // Both searches call showLoading; the second call finds the dialog already showing and
            // leaves it as is.
            showLoading(getString(R.string.loading));

            JSONObject postData = new JSONObject();
            postData.put("keyword", keyword);

            // The request targets api7 under ApiUrls.getApiBase(), with the keyword as its only
            // parameter and creTime,desc as the sort string. api8 below is built the same way.
            String api7Url = String.format("%s/album901/r/api7", ApiUrls.getApiBase());

            ApiRequest request = new ApiRequest(settings.getTargetUrlBase(), api7Url)
                    .setParams(postData)
                    .setPaging(0, 0, "creTime,desc");

            request.setToken(settings.getAccessToken())
                    .execute("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject json) {
                            AppLog.log("API_SUCCESS", "api7 = " + data.toString());
                            try {
                                // Any error while building the list is printed, and finally still
                                // closes the dialog so it does not stay up.
                                showAlbumResults(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }finally {
                                dismissProgress();
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            AppLog.log("API_FAIL", "api7 = " + error);
                            // Closes the loading dialog, then shows the returned error text in an
                            // alert. Cached results and lists are left unchanged.
                            dismissProgress();

                            // 顯示錯誤訊息給使用者
                            AlertDialogBuilder.with(AlbumSearchActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(error)
                                    .show();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 顯示相簿搜尋結果到 Adapter，讓 RecyclerView 渲染
     * @param albumsArray 相簿資料陣列（JSONArray）
     */
    private void showAlbumResults(JSONArray albumsArray) {
        try {
            // Any response brings the preview page back into view, even if the full list was
            // opened while the request ran.
            searchLayout.setVisibility(View.VISIBLE);
            moreLayout.setVisibility(View.GONE);
            // The cache is cleared in place rather than replaced, then refilled in response order.
            albumResults.clear();
            List<JSONObject> albumResultsTemp = new ArrayList<>();

            for (int i = 0; i < albumsArray.length(); i++) {
                JSONObject albumObj = albumsArray.getJSONObject(i);
                // Indexes 0 to 3 go into the preview, so it shows at most four albums; for
                // example, 10 results give four cards while the header still reports 10.
                if (i <= 3) {
                    albumResultsTemp.add(albumObj);
                }
                albumResults.add(albumObj);
            }

            // Zero albums hide the whole block, header and 'more' link included.
            albumListLayout.setVisibility(albumResults.size() <= 0 ? View.GONE : View.VISIBLE);
            // The header always shows the full count, as text ending in the 'more' prompt that
            // opens the whole list.
            albumSearchText.setText(String.format("相簿資訊搜尋共%s筆符合。更多", albumResults.size()));
            albumListRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            // A new adapter is built each time, bound to bindAlbumItem, whose rows open albums
            // through openAlbum.
            albumAdapter = new AlbumAdapter(this, R.layout.item_album_main, (holder, object, position) -> bindAlbumItem(holder, object, position));
            // RecyclerView 綁定 Adapter，實際渲染由 AlbumAdapter 負責
            albumListRecyclerView.setAdapter(albumAdapter);
            // Only the preview slice goes to the adapter; the full list stays in albumResults for
            // the 'more' page.
            albumAdapter.setData(albumResultsTemp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 綁定相簿搜尋結果項目
     * @param holder ViewHolder
     * @param object 項目資料
     * @param position 位置
     */
    private void bindAlbumItem(ItemViewHolder holder, JSONObject object, int position) {
        try {
            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            ImageView albumTitleImage = (ImageView) holder.getView(R.id.albumTitleImage);
            ImageView albumTypePic = (ImageView) holder.getView(R.id.albumTypePic);
            AlleTextView albumTitleText = (AlleTextView) holder.getView(R.id.albumTitleText);
            AlleTextView semesterText = (AlleTextView) holder.getView(R.id.semesterText);
            LinearLayout coverApplyLayout = (LinearLayout) holder.getView(R.id.coverApplyLayout);
            AlleTextView coverApplyCountText = (AlleTextView) holder.getView(R.id.coverApplyCountText);
            AlleTextView countText = (AlleTextView) holder.getView(R.id.countText);
            AlleTextView albumInfoText = (AlleTextView) holder.getView(R.id.albumInfoText);

            // 設定間距
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) layout.getLayoutParams();
            params.setMargins(Math.round(marginPlusHalf), Math.round(marginPlusHalf), Math.round(marginPlusHalf), Math.round(marginPlusHalf));

            // 顯示資料
            String seYear = object.optString("seyear");
            String clsno = object.optString("clsno");
            String clsname = object.optString("clsname");
            String albumName = object.optString("albumName");
            int photoCount = object.optInt("photoCount");
            int blockCount = object.optInt("blockCount");
            String creUserName = object.optString("creUserName");
            String creTime = object.optString("creTime");
            JSONArray fileUploadAuth = object.has("fileUploadAuth") ? object.optJSONArray("fileUploadAuth") : new JSONArray();
            String fileUploadAuthUuid = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthUuid") : "";
            String fileUploadAuthName = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthName") : "";
            String lastModified = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("lastModified") : "";

            // Uses the same school/class test as bindMoreItem. The cover-request block needs user
            // type "sch" and a positive blockCount; otherwise it is GONE.
            boolean isSchoolAlbum = StringUtil.isBlank(clsno);
            if (isSchoolAlbum) {
                // 校相簿，有校相簿圖示
                albumTypePic.setImageResource(R.drawable.icon_album_school);
                albumTypePic.setImageTintList(ColorStateList.valueOf(Color.parseColor("#1F93C1")));
            } else {
                // 班相簿，有班相簿圖示
                albumTypePic.setImageResource(R.drawable.icon_album_class);
                albumTypePic.setImageTintList(ColorStateList.valueOf(Color.parseColor("#E0315A")));
            }

            // 使用者類型為 sch 且該相簿有封面申請次數時顯示
            if ("sch".equals(userProfile.getUserType()) && blockCount > 0) {
                coverApplyLayout.setVisibility(View.VISIBLE);
            } else {
                coverApplyLayout.setVisibility(View.GONE);
            }
            coverApplyCountText.setText(String.valueOf(blockCount));
            albumTitleText.setText(albumName);
            semesterText.setText(String.format("%s學年%s", seYear, isSchoolAlbum ? "" : "-" + clsname));
            countText.setText(String.format("%s張", photoCount));
            String newDate = DateUtil.formatDate(creTime, "YYY-MM-dd");
            albumInfoText.setText(String.format("%s %s", creUserName, newDate));

            // 有上傳封面圖就直接載入系統的縮圖的圖片，沒有就直接顯示預設圖像
            if (!StringUtil.isBlank(fileUploadAuthUuid)) {
                String url = settings.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + fileUploadAuthUuid);
                // The signature comes from the URL and from the file name and lastModified of the
                // first upload entry, each empty when there is no entry.
                String signature = PermissionUtil.getImageSignature(url, fileUploadAuthName, lastModified);
                // Glide includes a signature in its cache key, so a changed signature loads a
                // fresh image instead of a cached one. With a blank signature the load is keyed by
                // the URL alone.
                if (StringUtil.isBlank(signature)) {
                    Glide.with(this)
                            .load(url)
                            .placeholder(R.drawable.icon_album_photo_default)
                            .into(albumTitleImage);
                } else {
                    Glide.with(this)
                            .load(url)
                            .signature(new ObjectKey(signature))
                            .placeholder(R.drawable.icon_album_photo_default)
                            .into(albumTitleImage);
                }
            } else {
                // 沒有封面圖就顯示預設圖片
                Glide.with(this).load(R.drawable.icon_album_photo_default).into(albumTitleImage);
            }
            // 相簿點擊事件
            layout.setOnClickListener((view) -> openAlbum(isSchoolAlbum, object, view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * API8 呼叫，搜尋相片，並將回應的資料放到 showPhotoResults() 顯示
     * @param keyword 搜尋的關鍵字
     */
    private void searchPhotos(String keyword) {
        try {
            // Runs alongside searchAlbums. Whichever response arrives first closes the shared
            // dialog in its finally or failure path.
            showLoading(getString(R.string.loading));

            JSONObject postData = new JSONObject();
            postData.put("keyword", keyword);

            String api8Url = String.format("%s/album901/r/api8", ApiUrls.getApiBase());

            ApiRequest request = new ApiRequest(settings.getTargetUrlBase(), api8Url)
                    .setParams(postData)
                    .setPaging(0, 0, "creTime,desc");

            request.setToken(settings.getAccessToken())
                    .execute("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject json) {
                            AppLog.log("API_SUCCESS", "api8 = " + data.toString());
                            try {
                                // Builds the photo preview and cache; the dialog is closed in
                                // finally whether or not this throws.
                                showPhotoResults(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissProgress();
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            AppLog.log("API_FAIL", "api8 = " + error);
                            dismissProgress();
                            // 顯示錯誤訊息給使用者
                            AlertDialogBuilder.with(AlbumSearchActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(error)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 顯示相片搜尋結果到 Adapter，讓 RecyclerView 渲染
     * @param photosArray 相片資料陣列（JSONArray）
     */
    private void showPhotoResults(JSONArray photosArray) {
        try {
            // As in the album version, a response shows the preview page and closes any open full
            // list.
            searchLayout.setVisibility(View.VISIBLE);
            moreLayout.setVisibility(View.GONE);
            photoResults.clear();
            List<JSONObject> photoResultsTemp = new ArrayList<>();

            for (int i = 0; i < photosArray.length(); i++) {
                // getJSONObject throws for an entry that is not an object. The catch then skips
                // the rest, so the header and adapter keep their earlier state while the cache
                // holds only the entries read so far.
                JSONObject photoObj = photosArray.getJSONObject(i);
                // 只保留 photoStatus 為 1 的相片
                if ("1".equals(photoObj.optString("photoStatus"))) {
                    // Only photos with photoStatus "1" are kept. The preview test uses the
                    // position in the raw array, so it keeps the matching photos among the first
                    // three raw entries; with statuses 1,0,1,1 the preview gets entries 0 and 2
                    // while the cache gets three photos.
                    if (i <= 2) {
                        photoResultsTemp.add(photoObj);
                    }
                    photoResults.add(photoObj);
                }
            }

            // Hidden when no photo passed the status filter, even if the response had entries.
            photoListLayout.setVisibility(photoResults.size() <= 0 ? View.GONE : View.VISIBLE);
            // The header counts filtered photos, for example 3 in the case above.
            photoSearchText.setText(String.format("相片資訊搜尋共%s張符合。更多", photoResults.size()));
            photoListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            photoAdapter = new AlbumAdapter(this, R.layout.item_album_photo_column, (holder, object, position) -> bindPhotoItem(holder, object, position));
            photoListRecyclerView.setAdapter(photoAdapter);
            // Only the preview slice goes to the adapter; openResultPhotoDetail reads the full
            // photoResults instead.
            photoAdapter.setData(photoResultsTemp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 綁定相片搜尋結果項目
     * @param holder ViewHolder
     * @param object 項目資料
     * @param position 位置
     */
    private void bindPhotoItem(ItemViewHolder holder, JSONObject object, int position) {
        try {
            ConstraintLayout constraintLayout = (ConstraintLayout) holder.getView(R.id.layout);
            RoundedImageView image = (RoundedImageView) holder.getView(R.id.image);
            ImageView selectedTag = (ImageView) holder.getView(R.id.selectedTag);
            ImageView favoriteBtn = (ImageView) holder.getView(R.id.favoriteBtn);
            AlleTextView titleText = (AlleTextView) holder.getView(R.id.titleText);
            FlexboxLayout statisticsLayout = (FlexboxLayout) holder.getView(R.id.statisticsLayout);
            LinearLayout viewCountLayout = (LinearLayout) holder.getView(R.id.viewCountLayout);
            AlleTextView viewCountText = (AlleTextView) holder.getView(R.id.viewCountText);
            LinearLayout favoriteCountLayout = (LinearLayout) holder.getView(R.id.favoriteCountLayout);
            AlleTextView favoriteCountText = (AlleTextView) holder.getView(R.id.favoriteCountText);
            LinearLayout downloadCountLayout = (LinearLayout) holder.getView(R.id.downloadCountLayout);
            AlleTextView downloadCountText = (AlleTextView) holder.getView(R.id.downloadCountText);
            LinearLayout tagLayout = (LinearLayout) holder.getView(R.id.tagLayout);
            AlleTextView tagCountText = (AlleTextView) holder.getView(R.id.tagCountText);

            // 顯示資料
            String uuid = object.optString("uuid");
            String picName = object.optString("picName", "尚無標題");
            String photoStatus = object.optString("photoStatus");
            String stds = object.optString("stds");
            String like = object.optString("like");
            String personIdTemp = object.optString("personId");
            String[] personId = personIdTemp.split(",");
            int viewCount = object.optInt("viewCount");
            int likeCount = object.optInt("likeCount");
            int downloadCount = object.optInt("downloadCount");
            JSONArray fileUploadAuth = object.has("fileUploadAuth") ? object.optJSONArray("fileUploadAuth") : new JSONArray();
            String fileUploadAuthUuid = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthUuid") : "";
            String fileUploadAuthName = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthName") : "";
            String lastModified = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("lastModified") : "";

            titleText.setTextColor(Color.parseColor("尚無標題".equals(picName) ? "#E1E1E1" : "#596B7E"));
            titleText.setText(picName);
            tagCountText.setText(String.format("標註%s人", StringUtil.isBlank(personIdTemp) ? "0" : personId.length));
            favoriteBtn.setVisibility("1".equals(like) ? View.VISIBLE : View.GONE);
            if (!StringUtil.isBlank(fileUploadAuthUuid)) {
                String url = settings.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + fileUploadAuthUuid);
                // Follows the same signature rule as bindAlbumItem, with the picture icon as
                // placeholder and fallback.
                String signature = PermissionUtil.getImageSignature(url, fileUploadAuthName, lastModified);
                if (StringUtil.isBlank(signature)) {
                    Glide.with(this).load(url).placeholder(R.drawable.icon_picture).into(image);
                } else {
                    Glide.with(this)
                            .load(url)
                            .signature(new ObjectKey(signature))
                            .placeholder(R.drawable.icon_picture)
                            .into(image);
                }
            } else {
                Glide.with(this).load(R.drawable.icon_picture).into(image);
            }

            viewCountText.setText(String.format("%d", viewCount));
            favoriteCountText.setText(String.format("%d", likeCount));
            downloadCountText.setText(String.format("%d", downloadCount));

            // 綁定項目點擊事件，從主頁打開相片詳情
            constraintLayout.setOnClickListener((view) -> openResultPhotoDetail(position, view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 顯示進度對話框
     */
    private void showLoading(String msg) {
        // Created on first use and kept for the life of the screen.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            // Not cancelable, so Back does not close the dialog while a request runs. The message
            // is only set when the dialog was hidden.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    /**
     * 關閉進度對話框
     */
    private void dismissProgress() {
        // Does nothing when no dialog was created yet or it is already hidden, so both callbacks
        // of a search can call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
