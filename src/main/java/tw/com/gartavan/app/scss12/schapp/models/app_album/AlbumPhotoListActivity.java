/*
 * Shows the photos of one album, whose kind ("school" or any other value for a class album) and
 * JSON record arrive as intent extras, and lets the user browse, select, delete, download and
 * upload photos. onResume fetches the list from the endpoint for the album kind, onPhotoListLoaded
 * keeps photos with status "1" and hands them to AlbumAdapter, which calls bindPhotoItem for each
 * row in either a one-column list or a two-column staggered grid. selectMode and selectedPhotos
 * are shared by row binding, click handling and the delete and download batches. Uploads run as
 * token request, file upload and album link, with pendingUploads and uploadedFileUuids deciding
 * when the batch is finished. Deletes and downloads count per-photo callbacks in completedCount
 * until onActionDone sees the whole selection done.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.flexbox.FlexboxLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import download.FileDownloader;
import files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import network.FileUploadRequest;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import config.ApiUrls;

import base.BaseActivity;

import codec.ParamEncoder;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

import util.DateUtil;

/**
 * The activity is passed to FileUploadRequest, and onApiSuccess and onApiFailure switch on the
 * "uploadPhoto" name that uploadFile sends, so upload results return here rather than through an
 * inline callback.
 */
public class AlbumPhotoListActivity extends BaseActivity implements ApiCallback2 {
    /**
     * Log tag is the text after the last dot of the class name, so the package is dropped and only
     * AlbumPhotoListActivity remains.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig session;
    private UserProfile userInfo;

    private ImageView backBtn;
    private AlleTextView albumTitleText;
    private ImageView editBtn;
    private AlleTextView albumSubTitleText;
    private AlleTextView selectBtn;
    private RecyclerView albumRecyclerView;
    private LinearLayout addBtn;
    private LinearLayout selectLayout;
    private AlleTextView cancelBtn;
    private AlleTextView selectText;
    private AlleTextView deleteBtn;
    private AlleTextView downloadBtn;
    private AlleTextView nodataLayout;

    /**
     * These constants are compared with viewType both here and inside the adapter's
     * LayoutProvider. The initial value 0 equals viewTypeColumn, which matches the "column" tag
     * that setupNavigationBar puts on columnTypeBtn.
     */
    public final int viewTypeColumn = 0;
    public final int viewTypeWaterfall = 1;
    private int viewType = 0;
    private ImageView columnTypeBtn;
    /**
     * "school" routes list loads and deletes to the album001_02 endpoints. Any other value, null
     * included, routes them to album002_02.
     */
    private String albumType = "";
    /**
     * Holds the album record from the intent or from the edit screen. Its uuid keys every list
     * load and photo link, and albumName, seyear and creUser feed the header and the permission
     * checks.
     */
    private JSONObject albumData = new JSONObject();
    /**
     * Set in bindAlbumInfo by comparing the current user id with the album's creUser. It also
     * gates deletes and is passed on to the detail screen.
     */
    private boolean isAlbumCreator = false;
    private boolean selectMode = false;
    private AlbumAdapter adapter;
    /**
     * Holds the row JSONObjects that bindPhotoItem received. Membership is tested with
     * List.contains, and the list is emptied on entering or leaving select mode.
     */
    private List selectedPhotos = new ArrayList();
    /**
     * One dialog is shared by loads, uploads, deletes and downloads. See showProgress for how
     * overlapping callers behave.
     */
    private ProgressDialog progressDialog;
    private FileUtils photoPicker;
    /**
     * Uuids of files whose upload reported "success" in the current pick. It is cleared at the
     * start of each pick and sent to saveAlbumPhotos once the batch is done.
     */
    private List uploadedFileUuids = new ArrayList();
    /**
     * Caps the selection at 15 photos. This is separate from the picker's own limit of 50 set in
     * registerLaunchers.
     */
    private final int maxSelectCount = 15;
    private ActivityResultLauncher pickPhotoLauncher;
    private ActivityResultLauncher editLauncher;

    /**
     * Number of files in the current pick that are still expected to yield a uuid. It starts at
     * the file count and drops once for each file that fails at any step, and the batch counts as
     * finished when it equals uploadedFileUuids.size().
     */
    private int pendingUploads = 0;
    /**
     * Per-photo callbacks finished in the current delete or download batch. Each confirm handler
     * resets it to 0 before sending requests.
     */
    private int completedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_photo_list);

        initialize();
    }

    /**
     * onCreate fetches nothing, so this is also the first load; it runs again whenever the screen
     * returns from the detail, edit or search screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // performClick runs onCancelSelectClick synchronously, so every return leaves select mode
        // and empties the selection before the list is fetched again.
        cancelBtn.performClick();
        if ("school".equals(albumType)) {
            loadSchoolPhotos(albumData.optString("uuid"));
        } else {
            loadClassPhotos(albumData.optString("uuid"));
        }
    }

    /**
     * Any exception is printed and stops the remaining steps, so a failure in an early step leaves
     * later views without listeners or the list without an adapter.
     */
    private void initialize() {
        try {
            session = GlobalConfig.getInstance();
            userInfo = AccountManager.getInstance().getCurrentUser();
            photoPicker = new FileUtils(this);

            // Must run before bindAlbumInfo and before onResume's load, since both read albumType
            // and albumData.
            readIntentData();
            // Views are looked up before styling and listeners, which dereference them.
            findViews();
            applyButtonStyles();
            setClickListeners();

            // registerForActivityResult has to be called before the activity reaches STARTED, and
            // calling it from onCreate satisfies that.
            registerLaunchers();

            setupNavigationBar();
            bindAlbumInfo();

            setupRecyclerView();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void registerLaunchers() {
        // The system picker accepts up to 50 images or videos per pick. The chosen URIs reach
        // onPhotosPicked as a list, which is empty when the user picks nothing.
        pickPhotoLauncher = registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(50),
                this::onPhotosPicked
        );

        // Results from the album edit screen go to onEditResult.
        editLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onEditResult
        );
    }

    private void readIntentData() {
        try {
            // getStringExtra returns null when the extra is absent. "school".equals(null) is
            // false, so such an album is treated as a class album.
            albumType = getIntent().getStringExtra("albumType");
            // If this constructor throws, the assignment never happens and albumData keeps the
            // empty object from its declaration, so later optString reads return "".
            albumData = new JSONObject(getIntent().getStringExtra("albumData"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void findViews() {
        backBtn = findViewById(R.id.backBtn);
        albumTitleText = findViewById(R.id.albumTitleText);
        editBtn = findViewById(R.id.editBtn);
        albumSubTitleText = findViewById(R.id.albumSubTitleText);
        selectBtn = findViewById(R.id.selectBtn);
        albumRecyclerView = findViewById(R.id.albumRecyclerView);
        addBtn = findViewById(R.id.addBtn);

        selectLayout = findViewById(R.id.selectLayout);
        cancelBtn = findViewById(R.id.cancelBtn);
        selectText = findViewById(R.id.selectText);
        deleteBtn = findViewById(R.id.deleteBtn);
        downloadBtn = findViewById(R.id.downloadBtn);

        nodataLayout = findViewById(R.id.nodataLayout);
    }

    private void applyButtonStyles() {
        ViewStyler.with(this).setColors("#D1EAF1", "#B1CAD1").setRadius(8).setPadding(2, 2, 12, 12).applyTo(selectBtn);
        ViewStyler.with(this).setColors("#007BA1", "#005B81").setShapeType(1).applyTo(addBtn);

        ViewStyler.with(this).setColors("#AFAFAF", "#8F8F8F").setRadius(50).setPadding(6, 6, 25, 25).applyTo(cancelBtn);
        ViewStyler.with(this).setColors("#EF3D3D", "#CF1D1D").setRadius(50).setPadding(6, 6, 16, 16).applyTo(deleteBtn);
        ViewStyler.with(this).setColors("#0DAFD7", "#0D8FB7").setRadius(50).setPadding(6, 6, 16, 16).applyTo(downloadBtn);
    }

    private void setClickListeners() {
        backBtn.setOnClickListener(this::onBackClick);
        editBtn.setOnClickListener(this::onEditClick);
        selectBtn.setOnClickListener(this::onSelectClick);
        addBtn.setOnClickListener(this::onAddClick);
        cancelBtn.setOnClickListener(this::onCancelSelectClick);
        deleteBtn.setOnClickListener(this::onDeleteClick);
        downloadBtn.setOnClickListener(this::onDownloadClick);
    }

    /**
     * Builds the top bar fragment with back on the left and search plus the view-type toggle on
     * the right. columnTypeBtn is kept in a field because toggleViewType later swaps its tag and
     * icon.
     */
    private void setupNavigationBar() {
        float iconSize = getResources().getDimension(R.dimen.pic_size);
        float searchMargin = ViewStyler.with(this).getDimension(R.dimen.margin_plus_half);
        float columnTypeMargin = ViewStyler.with(this).getDimension(R.dimen.margin_triple);
        NavigationBar navBar = NavigationBar.newInstance();

        View.OnClickListener backListener = this::onNavBackClick;
        View.OnClickListener columnTypeListener = this::onColumnToggleClick;
        View.OnClickListener searchListener = this::onSearchClick;
        Integer iconColor = -1;

        ImageView backIcon = NavigationBar.createIconButton(this, R.drawable.icon_chevron_left, null, null, iconColor,
                backListener);
        columnTypeBtn = NavigationBar.createIconButton(this, R.drawable.icon_album_photo_column_type, iconSize, iconSize,
                iconColor, columnTypeListener);
        // The tag, not viewType, is the state toggleViewType reads, so it must start as "column"
        // to match viewType 0.
        columnTypeBtn.setTag("column");
        ImageView searchIcon = NavigationBar.createIconButton(this, R.drawable.icon_search1, iconSize, iconSize,
                iconColor, searchListener);

        navBar.setLeftView(backIcon);
        navBar.addRightView(searchIcon, searchMargin);
        navBar.addRightView(columnTypeBtn, columnTypeMargin);
        navBar.setBarTheme(ApiUrls.navBarTheme);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // add is used when the container is empty; replace swaps out a fragment that is already
        // there, such as one the FragmentManager restored after the activity was recreated.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navBar);
            transaction.commit();
        }
    }

    /**
     * Fills the header and the role-based controls. It runs from initialize and again from
     * onEditResult after the album was edited.
     */
    private void bindAlbumInfo() {
        String seyear = albumData.optString("seyear");
        String albumName = albumData.optString("albumName");
        String creUser = albumData.optString("creUser");
        String creUserName = albumData.optString("creUserName");
        String creTime = DateUtil.formatDate(albumData.optString("creTime"), "YYY-MM-dd");

        isAlbumCreator = userInfo.getUserId().equals(creUser);

        albumTitleText.setText(albumName);
        // For school albums any user of type "sch" gets the upload and delete buttons and the
        // upload prompt. For class albums the same user must also be the album's creator.
        if ("school".equals(albumType)) {
            albumSubTitleText.setText(String.format("%s %s %s", seyear, creUserName, creTime));
            if ("sch".equals(userInfo.getUserType())) {
                nodataLayout.setText("暫無相片\n從下方+上傳新相片");
                addBtn.setVisibility(View.VISIBLE);
                deleteBtn.setVisibility(View.VISIBLE);
            }
        } else {
            // Class subtitles put clsname after the year with a dash, in the form seyear-clsname
            // creUserName creTime.
            albumSubTitleText.setText(String.format("%s-%s %s %s", seyear, albumData.optString("clsname"), creUserName, creTime));
            if ("sch".equals(userInfo.getUserType()) && isAlbumCreator) {
                nodataLayout.setText("暫無相片\n從下方+上傳新相片");
                addBtn.setVisibility(View.VISIBLE);
                deleteBtn.setVisibility(View.VISIBLE);
            }
        }

        // 學年度相簿編輯按鈕管控
        if ("sch".equals(userInfo.getUserType()) && seyear.equals(userInfo.getSchoolYear()) && isAlbumCreator) {
            // All three conditions are needed: a "sch" user, an album seyear equal to the user's
            // current school year, and the album creator.
            editBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs at start, after every list load and on each view-type switch. It installs a new layout
     * manager each time but builds the adapter only once, then refreshes and queues a span
     * reassignment.
     */
    private void setupRecyclerView() {
        try {
            if (viewType == viewTypeColumn) {
                albumRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            } else {
                // Waterfall mode is a two-column vertical staggered grid. Gap strategy 0 is
                // GAP_HANDLING_NONE, so spans are reassigned explicitly by refreshStaggeredLayout.
                StaggeredGridLayoutManager gridLayout = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                gridLayout.setGapStrategy(0);
                albumRecyclerView.setLayoutManager(gridLayout);
            }

            if (adapter == null) {
                adapter = new AlbumAdapter(
                        this,
                        new AlbumAdapter.LayoutProvider() {
                            @Override
                            public int getLayoutId(int viewType) {
                                if (viewType == viewTypeColumn) {
                                    return R.layout.item_album_photo_column;
                                } else {
                                    return R.layout.item_album_photo_waterfall;
                                }
                            }

                            // Every position returns the activity's current viewType, so all rows
                            // share one layout, and getLayoutId maps that value to the column or
                            // waterfall item layout.
                            @Override
                            public int getItemViewType(int position) {
                                return AlbumPhotoListActivity.this.viewType;
                            }
                        },
                        this::bindPhotoItem
                );
                albumRecyclerView.setAdapter(adapter);
            }
            // refresh rebinds the rows with the current viewType. The post defers span
            // reassignment until the RecyclerView has processed the new layout manager.
            adapter.refresh();
            albumRecyclerView.post(this::refreshStaggeredLayout);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by the adapter for each row. Views present in both layouts are fetched first, and the
     * title, statistics and tag views are fetched only in the column branch.
     */
    private void bindPhotoItem(ItemViewHolder holder, JSONObject data, int position) {
        try {
            ConstraintLayout layout = holder.getView(R.id.layout);
            RoundedImageView image = holder.getView(R.id.image);
            ImageView selectedTag = holder.getView(R.id.selectedTag);
            ImageView favoriteBtn = holder.getView(R.id.favoriteBtn);

            String uuid = data.optString("uuid");
            // The fallback title is used only when picName is absent, and the comparison below
            // greys out exactly that text.
            String picName = data.optString("picName", "尚無標題");
            String photoStatus = data.optString("photoStatus");
            String stds = data.optString("stds");
            String like = data.optString("like");
            String personId = data.optString("personId");
            // Example: personId "a,b,c" gives 3 ids. "".split(",") yields one empty element, which
            // is why the tag count checks for a blank personId first and shows 0.
            String[] personIds = personId.split(",");
            int viewCount = data.optInt("viewCount");
            int likeCount = data.optInt("likeCount");
            int downloadCount = data.optInt("downloadCount");
            JSONArray fileUploadAuthList = (data.has("fileUploadAuth")) ? data.optJSONArray("fileUploadAuth") : new JSONArray();
            // Only the first fileUploadAuth entry is used. With no array or an empty one,
            // fileUuid, filename and lastModified are all "", which leads to the placeholder icon.
            String fileUuid = (fileUploadAuthList.length() > 0) ? fileUploadAuthList.optJSONObject(0).optString("fileUploadAuthUuid") : "";
            String filename = (fileUploadAuthList.length() > 0) ? fileUploadAuthList.optJSONObject(0).optString("fileUploadAuthName") : "";
            String lastModified = (fileUploadAuthList.length() > 0) ? fileUploadAuthList.optJSONObject(0).optString("lastModified") : "";

            // 預設欄式佈局
            if (viewType == viewTypeColumn) {
                AlleTextView titleText = holder.getView(R.id.titleText);
                FlexboxLayout statisticsLayout = holder.getView(R.id.statisticsLayout);
                LinearLayout viewCountLayout = holder.getView(R.id.viewCountLayout);
                AlleTextView viewCountText = holder.getView(R.id.viewCountText);
                LinearLayout favoriteCountLayout = holder.getView(R.id.favoriteCountLayout);
                AlleTextView favoriteCountText = holder.getView(R.id.favoriteCountText);
                LinearLayout downloadCountLayout = holder.getView(R.id.downloadCountLayout);
                AlleTextView downloadCountText = holder.getView(R.id.downloadCountText);
                LinearLayout tagLayout = holder.getView(R.id.tagLayout);
                AlleTextView tagCountText = holder.getView(R.id.tagCountText);

                titleText.setTextColor(Color.parseColor("尚無標題".equals(picName) ? "#E1E1E1" : "#596B7E"));
                titleText.setText(picName);
                tagCountText.setText(String.format("標註%s人", StringUtil.isBlank(personId) ? "0" : personIds.length));

                favoriteBtn.setVisibility("1".equals(like) ? View.VISIBLE : View.GONE);

                if (!StringUtil.isBlank(fileUuid)) {
                    // Thumbnail URL is the session's target base, then
                    // "/web-root/open/file/d/thumbnail1/", then the file uuid.
                    String fileUrl = session.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + fileUuid);
                    // The signature is built from the URL, file name and lastModified, and serves
                    // as Glide's cache key, so a changed file fetches a fresh thumbnail. A blank
                    // signature falls back to Glide's default key.
                    String fileSignature = PermissionUtil.getSignature(fileUrl, filename, lastModified);
                    if (StringUtil.isBlank(fileSignature)) {
                        Glide.with(this).load(fileUrl)
                                .placeholder(R.drawable.icon_picture)
                                .into(image);
                    } else {
                        Glide.with(this).load(fileUrl)
                                .signature(new ObjectKey(fileSignature))
                                .placeholder(R.drawable.icon_picture)
                                .into(image);
                    }
                } else {
                    Glide.with(this).load(R.drawable.icon_picture).into(image);
                }

                viewCountText.setText(String.format("%d", viewCount));
                favoriteCountText.setText(String.format("%d", likeCount));
                downloadCountText.setText(String.format("%d", downloadCount));
            }
            // 瀑布流式佈局
            else {
                // Waterfall rows show only the image and the favourite flag. No signature is set
                // here, so the cached thumbnail is keyed by URL alone.
                favoriteBtn.setVisibility("1".equals(like) ? View.VISIBLE : View.GONE);

                if (!StringUtil.isBlank(fileUuid)) {
                    String fileUrl = session.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + fileUuid);
                    Glide.with(this).load(fileUrl)
                            .placeholder(R.drawable.icon_picture)
                            .into(image);
                } else {
                    Glide.with(this).load(R.drawable.icon_picture).into(image);
                }
            }

            // The tick shows only in select mode for rows whose JSONObject is in selectedPhotos.
            // adapter.refresh after each toggle reruns this check.
            if (selectMode && selectedPhotos.contains(data)) {
                selectedTag.setVisibility(View.VISIBLE);
            } else {
                selectedTag.setVisibility(View.GONE);
            }

            // The listener captures this bind's data and position. position is the index passed to
            // the detail screen as showPhotoIndex.
            layout.setOnClickListener((View v) -> onPhotoClicked(data, position, v));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onPhotoClicked(JSONObject data, int position, View v) {
        // In select mode a tap toggles the photo. Otherwise it opens the detail screen.
        if (selectMode) {
            // Toggle
            if (selectedPhotos.contains(data)) {
                selectedPhotos.remove(data);
            } else {
                // At 15 of 15 a tap on an unselected photo is ignored without feedback, while a
                // tap on a selected one still removes it, giving 14 of 15.
                if (selectedPhotos.size() >= maxSelectCount) {
                    return;
                }
                selectedPhotos.add(data);
            }

            selectText.setText(String.format("已選%s/%s張照片", selectedPhotos.size(), maxSelectCount));
            adapter.refresh();
        } else {
            // The fast-click guard drops rapid repeat taps so the detail screen is not opened
            // twice.
            if (session.isFastClick()) {
                return;
            }

            Intent it = new Intent(this, AlbumPhotoDetailActivity.class);
            it.putExtra("isAlbumCreator", isAlbumCreator);
            it.putExtra("titleStr", albumData.optString("albumName"));
            // The whole adapter list is passed as one JSON string with the tapped index, so the
            // detail screen can page through every loaded photo.
            it.putExtra("photosList", adapter.getData().toString());
            it.putExtra("showPhotoIndex", position);
            startActivity(it);
        }
    }

    /**
     * Makes the staggered grid recompute which column each item occupies after data or layout
     * changes. For the linear layout manager it does nothing.
     */
    private void refreshStaggeredLayout() {
        RecyclerView.LayoutManager layoutManager = albumRecyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).invalidateSpanAssignments();
        }
    }

    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        // While the dialog is showing, later calls change nothing, including its message. For
        // example, three uploads call this three times but only the first call shows the dialog.
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        // The null check covers a dismiss before any showProgress has created the dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Fetches the class album's photos from album002_02 with the album uuid, sorted by creTime
     * descending. On success the dialog is dismissed in finally even if onPhotoListLoaded throws,
     * and on failure it is dismissed before the error dialog opens.
     */
    private void loadClassPhotos(String albumUuid) {
        try {
            showProgress(getString(R.string.loading));

            JSONObject para = new JSONObject();
            para.put("uuid", albumUuid);

            String apiUrl = String.format("%s/album002_02/r/table1", ApiUrls.getApiRoot());
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setParams(para)
                    .setPaging(0, 0, "creTime,desc")
                    .setToken(session.getToken())
                    .send("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "table1 = " + response.toString());

                            try {
                                onPhotoListLoaded(response);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                dismissProgress();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.debug("API_FAIL", "table1 = " + errorMessage);
                            dismissProgress();

                            AlertDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as loadClassPhotos, but against album001_02 for school albums.
     */
    private void loadSchoolPhotos(String uuid) {
        try {
            showProgress(getString(R.string.loading));

            JSONObject para = new JSONObject();
            para.put("uuid", uuid);

            String apiUrl = String.format("%s/album001_02/r/table1", ApiUrls.getApiRoot());
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setParams(para)
                    .setPaging(0, 0, "creTime,desc")
                    .setToken(session.getToken())
                    .send("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "table1 = " + response.toString());

                            try {
                                onPhotoListLoaded(response);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                dismissProgress();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.debug("API_FAIL", "table1 = " + errorMessage);
                            dismissProgress();

                            AlertDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onPhotoListLoaded(JSONArray data) {
        try {
            // 只保留 photoStatus 為 1 的相片
            List photoList = new ArrayList();
            // Example: five photos returned, three with photoStatus "1", set the title to the
            // album name followed by (3), show the select button and hide the no-data text.
            for (int i = 0; i < data.length(); i++) {
                JSONObject photo = data.optJSONObject(i);
                if ("1".equals(photo.optString("photoStatus"))) {
                    photoList.add(photo);
                }
            }

            albumTitleText.setText(String.format("%s(%s)", albumData.optString("albumName"), photoList.size()));
            selectBtn.setVisibility(photoList.size() > 0 ? View.VISIBLE : View.GONE);
            nodataLayout.setVisibility(photoList.size() == 0 ? View.VISIBLE : View.GONE);

            // Runs before setData so the layout manager and adapter exist when the filtered list
            // arrives.
            setupRecyclerView();

            adapter.setData(photoList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onBackClick(View v) {
        if (session.isFastClick()) {
            return;
        }

        goBack();
    }

    /**
     * Opens the edit screen with editType "edit", the album kind and the album as a JSON string.
     * The result returns through editLauncher to onEditResult.
     */
    private void onEditClick(View v) {
        if (session.isFastClick()) {
            return;
        }

        Intent it = new Intent(this, AlbumEditActivity.class);
        it.putExtra("editType", "edit");
        it.putExtra("albumType", albumType);
        it.putExtra("albumData", albumData.toString());
        editLauncher.launch(it);
    }

    /**
     * Swaps the select button for the selection bar and starts from an empty selection with the
     * counter at 0 of 15.
     */
    private void onSelectClick(View v) {
        if (session.isFastClick()) {
            return;
        }

        selectBtn.setVisibility(View.GONE);
        selectLayout.setVisibility(View.VISIBLE);
        selectMode = true;
        selectedPhotos.clear();
        selectText.setText(String.format("已選0/%s張照片", maxSelectCount));
    }

    private void onAddClick(View v) {
        if (session.isFastClick()) {
            return;
        }
        // The picker result arrives in onPhotosPicked through pickPhotoLauncher.
        photoPicker.pickPhotos(pickPhotoLauncher);
    }

    /**
     * Copies the picked URIs into files, counts them into pendingUploads and starts one upload
     * chain per existing file. For example, four picked with one missing copy gives pendingUploads
     * 3 and three uploads.
     */
    private void onPhotosPicked(List uris) {
        if (!uris.isEmpty()) {
            AppLog.debug("PhotoPicker", "Number of items selected: " + uris.size());

            photoPicker.copyFromUris(
                    (Uri[]) uris.toArray(new Uri[0])
            );

            // A null array ends the pick with no upload and no dialog.
            File[] selectedFiles = photoPicker.getFiles();
            if (selectedFiles == null) {
                return;
            }

            pendingUploads = selectedFiles.length;
            // Clearing here makes the completion check compare only against files from this pick.
            uploadedFileUuids.clear();

            for (int i = 0; i < selectedFiles.length; i++) {
                File file = selectedFiles[i];
                if (file.exists()) {
                    String filePath = file.getAbsolutePath();
                    AppLog.debug("PhotoPicker", "filePath = " + filePath);

                    uploadPickedPhoto(filePath);
                } else {
                    pendingUploads--;
                }
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    /**
     * Each file is uploaded in two steps: a GET to album901/r/api5 for a token, then uploadFile
     * with that token. A blank path returns before any counter changes.
     */
    private void uploadPickedPhoto(String filePath) {
        try {
            if (StringUtil.isBlank(filePath)) {
                return;
            }

            // Only the first file's call shows the dialog, and it stays up until the batch ends in
            // a dismiss or in saveAlbumPhotos.
            showProgress("相片上傳中...");

            JSONObject para = new JSONObject();
            String apiUrl = String.format("%s/album901/r/api5", ApiUrls.getApiRoot());
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setParams(para)
                    .setToken(session.getToken())
                    .send("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "api5 token received");

                            try {
                                // Reads the token from the first element. An empty response throws
                                // and is counted as a failed file by the catch below.
                                String token = response.optJSONObject(0).optString("token");
                                uploadFile(token, filePath);
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                // A file that fails here never reaches onApiSuccess, so it is
                                // removed from the expected count. The same end-of-batch check
                                // then runs as in the upload callbacks.
                                pendingUploads--;

                                // 已無待上傳檔案
                                if (pendingUploads <= 0) {
                                    dismissProgress();
                                } else {
                                    // 表示所有檔案已上傳完畢
                                    if (pendingUploads == uploadedFileUuids.size()) {
                                        saveAlbumPhotos(albumData.optString("uuid"),uploadedFileUuids);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.debug("API_FAIL", "api5 = " + errorMessage);

                            AlertDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();

                            // A failed token request also removes its file from the expected
                            // count. For example, with 2 files and one already uploaded,
                            // pendingUploads drops to 1, matches one collected uuid, and the album
                            // link is saved.
                            pendingUploads--;

                            // 已無待上傳檔案
                            if (pendingUploads <= 0) {
                                dismissProgress();
                            } else if (pendingUploads == uploadedFileUuids.size()) {
                                // 表示所有檔案已上傳完畢
                                saveAlbumPhotos(albumData.optString("uuid"),uploadedFileUuids);
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The token goes both into the upload path "/web-root/open/file/u/" and into the last
     * argument. The outcome comes back under "uploadPhoto" to onApiSuccess or onApiFailure.
     */
    private void uploadFile(String key, String filepath) {
        JSONObject headerObj = new JSONObject();
        String subUrl = "/web-root/open/file/u/" + key;
        new FileUploadRequest(this).upload(
                "uploadPhoto",
                session.getTargetUrlBase(),
                subUrl,
                headerObj,
                session.getToken(),
                filepath,
                key
        );
    }

    // 將已上傳相片和相簿做關聯儲存
    private void saveAlbumPhotos(String albumUuid, List photoUuids) {
        // POSTs the album uuid with the uploaded file uuids to link them to the album, then
        // reloads the list for the current album kind. It does nothing if the album uuid is blank
        // or no file succeeded.
        try {
            if (StringUtil.isBlank(albumUuid) || photoUuids.isEmpty()) {
                return;
            }

            JSONObject para = new JSONObject();
            para.put("albumUuid", albumUuid);
            para.put("fileUuids", new JSONArray(photoUuids));

            AppLog.debug("API_SUCCESS", "para = " + para);

            String apiUrl = String.format("%s/album002_02_m3/c/form2_body1_save", ApiUrls.getApiRoot());
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setBody(para)
                    .setToken(session.getToken())
                    .send("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "form2_body1_save = " + response.toString());

                            // The upload dialog closes here, and the reload that follows opens its
                            // own loading dialog.
                            dismissProgress();

                            if ("school".equals(albumType)) {
                                loadSchoolPhotos(albumData.optString("uuid"));
                            } else {
                                loadClassPhotos(albumData.optString("uuid"));
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.debug("API_FAIL", "form2_body1_save = " + errorMessage);
                            dismissProgress();

                            AlertDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onApiFailure(String apiName, String returnCode, JSONObject para) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        try {
            String message;

            // For "uploadPhoto" the message is fixed. Other names take the server message when
            // para has one, or a generic error text.
            switch (apiName) {
                case "uploadPhoto":
                    message = "檔案上傳失敗";

                    // A failed upload removes its file from the expected count. The batch then
                    // either ends with no files left or links the files that did succeed.
                    pendingUploads--;

                    // 已無待上傳檔案
                    if (pendingUploads <= 0) {
                        dismissProgress();
                    } else if (pendingUploads == uploadedFileUuids.size()) {
                        // 表示所有檔案已上傳完畢
                        saveAlbumPhotos(albumData.optString("uuid"),uploadedFileUuids);
                    }
                    break;

                default:
                    String content = (para.has("message")) ? para.getString("message") : getString(R.string.unkoown_error);
                    // Keeps the text after the first colon, so "E01:Timeout" becomes "Timeout".
                    // Without a colon indexOf gives -1, the substring starts at 0 and the whole
                    // text is shown.
                    message = content.substring(content.indexOf(":") + 1);
                    break;
            }

            // Both cases show a dialog that can only be closed through its own buttons.
            AlertDialogBuilder.with(this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.error))
                    .setMessage(message)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

        // Only "uploadPhoto" is handled. Any other name is only logged.
        switch (apiName) {
            case "uploadPhoto": {
                // An upload counts as successful only when the first element's message is
                // "success", and then returnCode is recorded as the new file's uuid.
                if ("success".equals(para.optJSONObject(0).optString("message"))) {
                    uploadedFileUuids.add(returnCode);
                } else {
                    pendingUploads--;
                }

                // 已無待上傳檔案
                if (pendingUploads <= 0) {
                    dismissProgress();
                } else {
                    // 表示所有檔案已上傳完畢
                    if (pendingUploads == uploadedFileUuids.size()) {
                        saveAlbumPhotos(albumData.optString("uuid"), uploadedFileUuids);
                    }
                }
                break;
            }
        }
    }

    /**
     * Leaves select mode. It also runs through performClick from onResume and from onActionDone,
     * and the refresh hides every tick.
     */
    private void onCancelSelectClick(View v) {
        selectBtn.setVisibility(View.VISIBLE);
        selectLayout.setVisibility(View.GONE);
        selectMode = false;
        selectedPhotos.clear();
        adapter.refresh();
    }

    private void onDeleteClick(View v) {
        // The empty-selection check comes before the fast-click guard, so the hint appears on
        // every tap.
        if (selectedPhotos.size() == 0) {
            Toast.makeText(this, "請選擇相片！", Toast.LENGTH_SHORT).show();
            return;
        }

        if (session.isFastClick()) {
            return;
        }

        AlertDialogBuilder.with(this)
                .setCancelable(false)
                .setMessage("確定刪除相片？")
                .setPositiveButton("是", this::onDeleteConfirm)
                .setNegativeButton("否", null)
                .show();
    }

    /**
     * Checks every selected photo before sending any request, so one photo the user may not delete
     * cancels the whole batch.
     */
    private void onDeleteConfirm(View v) {
        try {
            for (Object c : selectedPhotos) {
                JSONObject photo = (JSONObject) c;
                String creUser = photo.optString("creUser");

                // 相簿建立者能刪除相片外，非相片上傳者無法刪除
                if (!isAlbumCreator && userInfo.getUserId().equals(creUser) == false) {
                    AlertDialogBuilder.with(this)
                            .setCancelable(false)
                            .setMessage("不可刪除，選取照片包含非使用者創建的照片！")
                            .show();
                    return;
                }
            }

            // Reset before the loop so onActionDone counts only this batch's callbacks, one per
            // selected photo.
            completedCount = 0;
            for (Object value : selectedPhotos) {
                JSONObject photo = (JSONObject) value;
                String uuid = photo.optString("uuid");

                if ("school".equals(albumType)) {
                    deleteSchoolPhoto(uuid);
                } else {
                    deleteClassPhoto(uuid);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes one class photo by POST, sending the uuid both encoded into the "o" query parameter
     * and as the JSON body. Success and failure both report to onActionDone, so the count still
     * reaches the selection size when some deletes fail.
     */
    private void deleteClassPhoto(String photoUuid) {
        try {
            // Only the first delete shows the dialog. It closes when the reload after the last
            // delete completes.
            showProgress(getString(R.string.loading));

            JSONObject para = new JSONObject();
            para.put("uuid", photoUuid);

            String apiUrl = String.format("%s/album002_02/d/table1_body7_del?o=_b_%s", ApiUrls.getApiRoot(), ParamEncoder.encode(para.toString()));
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setBody(para)
                    .setToken(session.getToken())
                    .send("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "table1_body7_del = " + response.toString());

                            onActionDone("delete");
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.debug("API_FAIL", "table1_body7_del = " + errorMessage);

                            AlertDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();

                            onActionDone("delete");;
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as deleteClassPhoto, but against the album001_02 endpoint used for school albums.
     */
    private void deleteSchoolPhoto(String photoUuid) {
        try {
            showProgress(getString(R.string.loading));

            JSONObject para = new JSONObject();
            para.put("uuid", photoUuid);

            String apiUrl = String.format("%s/album001_02/d/table1_body7_del?o=_b_%s", ApiUrls.getApiRoot(), ParamEncoder.encode(para.toString()));
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setBody(para)
                    .setToken(session.getToken())
                    .send("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "table1_body7_del = " + response.toString());

                            onActionDone("delete");
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.debug("API_FAIL", "table1_body7_del = " + errorMessage);

                            AlertDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();

                            onActionDone("delete");
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 此方法會在刪除和下載動作都執行完才會往下執行
    private void onActionDone(String actionType) {
        // Called once per finished photo. When the count equals the selection size the batch is
        // done, for example the third callback after selecting three photos.
        if ("delete".equals(actionType)) {
            completedCount++;

            if (completedCount == selectedPhotos.size()) {
                // The selection size is compared before this click empties selectedPhotos.
                // Cancelling first leaves select mode before the list is reloaded.
                cancelBtn.performClick();
                Toast.makeText(this, "刪除完成", Toast.LENGTH_SHORT).show();

                if ("school".equals(albumType)) {
                    loadSchoolPhotos(albumData.optString("uuid"));
                } else {
                    loadClassPhotos(albumData.optString("uuid"));
                }
            }
        } else if ("download".equals(actionType)) {
            completedCount++;

            if (completedCount == selectedPhotos.size()) {
                cancelBtn.performClick();
                Toast.makeText(this,"下載完成", Toast.LENGTH_SHORT).show();

                // Downloads trigger no reload, so the dialog is closed here. The refresh redraws
                // the download counts that fetchDownloadCount wrote into the photo objects.
                dismissProgress();

                // 下載次數有更新，強制更新畫面
                adapter.refresh();
            }
        }
    }

    /**
     * Same order as delete: the empty-selection hint first, then the fast-click guard, then a
     * confirmation dialog.
     */
    private void onDownloadClick(View v) {
        if (selectedPhotos.size() == 0) {
            Toast.makeText(this, "請選擇相片！", Toast.LENGTH_SHORT).show();
            return;
        }

        if (session.isFastClick()) {
            return;
        }

        AlertDialogBuilder.with(this)
                .setCancelable(false)
                .setMessage("確定下載相片？")
                .setPositiveButton("是", this::onDownloadConfirm)
                .setNegativeButton("否", null)
                .show();
    }

    /**
     * Downloads each selected photo's first fileUploadAuth file. Each download callback saves the
     * file to the gallery and then fetches the photo's new download count, which reports to
     * onActionDone.
     */
    private void onDownloadConfirm(View v) {
        try {
            showProgress("相片下載中...");

            completedCount = 0;

            for (Object o : selectedPhotos) {
                JSONObject photoObj = (JSONObject) o;
                String photoUuid = photoObj.optString("uuid");

                JSONArray fileUploadAuthList = (photoObj.has("fileUploadAuth")) ? photoObj.optJSONArray("fileUploadAuth"): new JSONArray();
                String fileUuid = (fileUploadAuthList.length() > 0) ? fileUploadAuthList.optJSONObject(0).optString("fileUploadAuthUuid"):"";
                String filename = (fileUploadAuthList.length() > 0) ? fileUploadAuthList.optJSONObject(0).optString("fileUploadAuthName"):"";

                FileDownloader.download(this, (JSONObject fileObject, String path) -> {
                    AppLog.debug(tag, "path = " + path);

                    // On Android 10 (Q) and later the returned path is parsed as a Uri. On earlier
                    // versions it is opened as a File.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        FileUtils.saveUriToGallery(this, Uri.parse(path));
                    } else {
                        try {
                            // A save failure shows an error, but the count is still fetched so the
                            // batch can complete.
                            FileUtils.saveFileToGallery(this, FileUtils.openFile(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            AlertDialogBuilder.with(this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage("相片儲存失敗")
                                    .show();
                        }
                    }

                    fetchDownloadCount(photoUuid, photoObj);
                }, fileUuid, filename);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * GETs album901/r/api4 for the photo's current downloadCount and writes it into photoData, the
     * JSONObject held in the selection. The finally block reports completion even if reading the
     * response throws.
     */
    private void fetchDownloadCount(String photoUuid, JSONObject photoData) {
        try {
            if (StringUtil.isBlank(photoUuid) || photoData == null) {
                return;
            }

            JSONObject para = new JSONObject();
            para.put("uuid", photoUuid);

            String apiUrl = String.format("%s/album901/r/api4", ApiUrls.getApiRoot());
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setParams(para)
                    .setToken(session.getToken())
                    .send("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "api4 = " + response.toString());

                            try {
                                if (response.length() > 0) {
                                    int downloadCount = response.optJSONObject(0).optInt("downloadCount");
                                    photoData.put("downloadCount", downloadCount);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                onActionDone("download");
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.debug("API_FAIL", "api4 = " + errorMessage);

                            AlertDialogBuilder.with(AlbumPhotoListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();

                            onActionDone("download");
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only RESULT_OK with data is applied. albumType is always replaced from the result, while
     * albumData is replaced only when the extra is present. The header is rebound here, and the
     * list reloads in onResume, which follows.
     */
    private void onEditResult(ActivityResult result) {
        try {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                Intent it = result.getData();
                albumType = it.getStringExtra("albumType");
                albumData = it.hasExtra("albumData") ? new JSONObject(it.getStringExtra("albumData")) : albumData;
                bindAlbumInfo();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the album search screen, guarded against rapid repeat taps.
     */
    public void openSearch() {
        if (session.isFastClick()) {
            return;
        }

        Intent it = new Intent(this, AlbumSearchActivity.class);
        startActivity(it);
    }

    /**
     * The button's tag holds the current mode: "waterfall" switches to column, and any other tag
     * switches to waterfall. The icon is changed to match the new mode.
     */
    public void toggleViewType() {
        if ("waterfall".equals(columnTypeBtn.getTag())) {
            columnTypeBtn.setTag("column");
            columnTypeBtn.setImageResource(R.drawable.icon_album_photo_column_type);
            setViewType(viewTypeColumn);
        } else {
            columnTypeBtn.setTag("waterfall");
            columnTypeBtn.setImageResource(R.drawable.icon_album_photo_waterfall_type);
            setViewType(viewTypeWaterfall);
        }
    }

    /**
     * Stores the mode and rebuilds the layout manager. The existing adapter is kept and refreshed,
     * and it reads the new viewType through its LayoutProvider.
     */
    public void setViewType(int type) {
        viewType = type;
        setupRecyclerView();
    }

    /**
     * Finishes the activity, returning to the previous screen.
     */
    public void goBack() {
        finish();
    }

    private void onNavBackClick(View v) {
        goBack();
    }

    private void onColumnToggleClick(View v) {
        toggleViewType();
    }

    private void onSearchClick(View v) {
        openSearch();
    }
}
