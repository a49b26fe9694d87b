/*
 * Shows one photo at a time from a JSON list passed in the launching intent, and lets the user
 * step through the list in a loop, expand a details panel, like or unlike the photo, download it,
 * open an editor or open a cover dialog. onCreate sets the layout and calls initUi, which loads
 * the list, binds and styles the views, registers the edit launcher, installs the navigation bar
 * and renders the starting photo through showPhotoAt. showPhotoAt is the single render path: it
 * reads the current photo's JSONObject, fills every view, loads the image and rebinds the action
 * buttons to that photo. Server callbacks and the edit result write new values into the same
 * JSONObject held in photoList and then call showPhotoAt(currentIndex) again, so photoList and
 * currentIndex are the shared state that ties the screen together. A single lazily created
 * ProgressDialog is shown around the like, unlike and download requests.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import download.FileDownloader;
import files.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import config.ApiUrls;
import common.CoverDialog;

import base.BaseActivity;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

import util.DateUtil;

import network.ApiRequest;

public class AlbumPhotoDetailActivity extends BaseActivity {

    /**
     * Keeps only the text after the last dot of the full class name, so
     * "a.b.AlbumPhotoDetailActivity" becomes "AlbumPhotoDetailActivity"; with no dot, lastIndexOf
     * gives -1, the +1 makes it 0 and the whole name is kept. Used as the log tag in
     * onDownloadComplete.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig session;
    private UserProfile user;

    // UI 元件
    private ImageView photoImage;
    private ConstraintLayout infoLayout;
    private AlleTextView photoNameText;
    private AlleTextView viewCountText;
    private AlleTextView favoriteCountText;
    private AlleTextView downloadCountText;
    private AlleTextView typeTagText;
    private AlleTextView classTagText;
    private AlleTextView readAuthContentText;
    private AlleTextView uploaderContentText;
    private AlleTextView photoInfoContentText;
    private LinearLayout applyCoverBtn;
    private LinearLayout editBtn;
    private LinearLayout favoriteCountBtn;
    private LinearLayout downloadCountBtn;
    private ConstraintLayout photoDetailContentLayout;
    private ImageView favoriteCountPic;
    private ImageView moreBtn;
    private ImageView previousBtn;
    private ImageView nextBtn;

    /**
     * Registered in initEditLauncher and launched by openPhotoEdit; the editor's answer is
     * delivered to onEditResult.
     */
    private ActivityResultLauncher photoEditLauncher;

    /**
     * Read from the intent in loadPhotoList; it is one of the conditions under which showPhotoAt
     * shows the edit button.
     */
    private boolean albumCreator = false;
    private String titleText = "";
    /**
     * Index in photoList of the photo on screen, or -1 before the first render. Starting at -1
     * guarantees that the first showPhotoAt call sees a different index and requests a view count.
     * Prev/next navigation, onEditResult and every server callback read it.
     */
    private int currentIndex = -1;

    /**
     * Created on first use by showLoading and reused afterwards, so at most one loading dialog
     * exists.
     */
    private ProgressDialog loadingDialog;

    /**
     * Photo objects parsed from the intent. Callbacks and onEditResult change these objects in
     * place, so the next render shows the new values without reparsing anything.
     */
    private final List<JSONObject> photoList = new ArrayList<>();

    /**
     * Clears the list first, so calling this again does not duplicate photos. A missing
     * "photosList" extra falls back to "[]" and gives an empty list. If parsing fails partway, the
     * exception is only printed and the photos added before the failure stay in the list.
     */
    private void loadPhotoList() {
        try {
            photoList.clear();

            albumCreator = getIntent().getBooleanExtra("isAlbumCreator", false);
            titleText = getIntent().hasExtra("titleStr") ? getIntent().getStringExtra("titleStr") : "相片詳情";

            String photosListString = getIntent().hasExtra("photosList") ? getIntent().getStringExtra("photosList") : "[]";
            JSONArray photosList = new JSONArray(photosListString);
            for (int i = 0; i < photosList.length(); i++) {
                JSONObject photoItem = photosList.getJSONObject(i);
                photoList.add(photoItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order of steps matters. loadPhotoList must run before the prev/next visibility check,
     * which reads the list size, and before setupNavigationBar, which uses titleText. bindViews
     * must run before styling and listener binding, because those touch the view fields. Any
     * exception is printed and leaves a partly built screen rather than closing the activity.
     */
    private void initUi() {
        try {
            session = GlobalConfig.getInstance();
            user = AccountManager.getInstance().getUserProfile();

            loadPhotoList();

            bindViews();
            styleButtons();
            bindClickListeners();
            initEditLauncher();
            setupNavigationBar();

            // With zero or one photo, cycling would only land on the same photo, so both arrows
            // are hidden.
            previousBtn.setVisibility(photoList.size() <= 1 ? View.GONE : View.VISIBLE);
            nextBtn.setVisibility(photoList.size() <= 1 ? View.GONE : View.VISIBLE);

            // Defaults to the first photo. An index outside the list makes photoList.get throw
            // inside showPhotoAt, where it is caught and the action buttons are left without
            // listeners.
            int showPhotoIndex = getIntent().getIntExtra("showPhotoIndex", 0);
            showPhotoAt(showPhotoIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from initUi during onCreate. AndroidX requires registerForActivityResult to be called
     * before the activity reaches STARTED, so this call cannot be moved to a later click handler.
     */
    private void initEditLauncher() {
        photoEditLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onEditResult
        );
    }

    /**
     * Adds the bar when the container is empty and replaces the existing fragment otherwise, for
     * example one restored by the fragment manager, so two bars never stack in
     * R.id.modeltopLayout.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();

        View.OnClickListener onBackClickListener = this::onNavBackClicked;
        navigationBar.addLeftView(NavigationBar.createImageView(
                this, R.drawable.icon_chevron_left, null, null, -1, onBackClickListener));

        navigationBar.setTitleText(titleText);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    private void onNavBackClicked(View view) {
        finishActivity();
    }

    /**
     * Acts only on RESULT_OK with data. It copies four fields from the returned "photoData" JSON
     * into the photo at currentIndex and then re-renders it. The returned "personName" is stored
     * under "stds", the key showPhotoAt shows in classTagText. With no "photoData" extra, an empty
     * object is used and optString writes "" into all four fields.
     */
    private void onEditResult(ActivityResult result) {
        try {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                Intent data = result.getData();

                JSONObject photoData = data.hasExtra("photoData") ? new JSONObject(data.getStringExtra("photoData")) : new JSONObject();
                photoList.get(currentIndex).put("picName", photoData.optString("picName"));
                photoList.get(currentIndex).put("tag", photoData.optString("tag"));
                photoList.get(currentIndex).put("personId", photoData.optString("personId"));
                photoList.get(currentIndex).put("stds", photoData.optString("personName"));

                showPhotoAt(currentIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the four action buttons one dark rounded gradient style and the two navigation arrows
     * a translucent gradient with a 1-unit stroke.
     */
    private void styleButtons() {
        ViewStyler.of(this).gradient("#5B5B5B", "#3B3B3B").radius(50).padding(4, 4, 8, 8).apply(new View[]{applyCoverBtn, editBtn, favoriteCountBtn, downloadCountBtn});
        ViewStyler.of(this).gradient("#52000000", "#92000000").stroke(1).padding(4, 4, 8, 8).apply(new View[]{previousBtn, nextBtn});
    }

    /**
     * Must run before any method that reads these fields; until then they are null.
     */
    private void bindViews() {
        photoImage = findViewById(R.id.photoImage);
        infoLayout = findViewById(R.id.infoLayout);
        photoNameText = findViewById(R.id.photoNameText);
        viewCountText = findViewById(R.id.viewCountText);
        applyCoverBtn = findViewById(R.id.applyCoverBtn);
        editBtn = findViewById(R.id.editBtn);
        favoriteCountBtn = findViewById(R.id.favoriteCountBtn);
        downloadCountBtn = findViewById(R.id.downloadCountBtn);
        favoriteCountText = findViewById(R.id.favoriteCountText);
        downloadCountText = findViewById(R.id.downloadCountText);
        typeTagText = findViewById(R.id.typeTagText);
        classTagText = findViewById(R.id.classTagText);
        photoDetailContentLayout = findViewById(R.id.photoDetailContentLayout);
        readAuthContentText = findViewById(R.id.readAuthContentText);
        uploaderContentText = findViewById(R.id.uploaderContentText);
        photoInfoContentText = findViewById(R.id.photoInfoContentText);
        moreBtn = findViewById(R.id.moreBtn);
        previousBtn = findViewById(R.id.previousBtn);
        nextBtn = findViewById(R.id.nextBtn);
        favoriteCountPic = findViewById(R.id.favoriteCountPic);
    }

    /**
     * Only the listeners that do not depend on a photo are set here. The four action buttons are
     * bound in showPhotoAt, because each of their lambdas captures that photo's data.
     */
    private void bindClickListeners() {
        moreBtn.setOnClickListener(this::toggleInfoLayout);
        previousBtn.setOnClickListener(this::showPreviousPhoto);
        nextBtn.setOnClickListener(this::showNextPhoto);
    }

    /**
     * Renders photoList[index]. It reads every field with opt getters, so missing keys become ""
     * or 0, then fills the texts and icons, loads the image and rebinds the action buttons. The
     * view-count request only starts when the index changes. Re-renders triggered by callbacks
     * pass the same currentIndex, so they do not start another request and the update cannot loop.
     */
    private void showPhotoAt(int index) {
        try {
            JSONObject photoData = photoList.get(index);
            String albumUuid = photoData.optString("uuid");
            String picName = photoData.optString("picName");
            String photoStatus = photoData.optString("photoStatus");
            String stds = photoData.optString("stds");
            String tag = photoData.optString("tag");
            // Wrapped in an AtomicReference so that the favorite lambda bound below can flip the
            // like state across repeated taps on the same render. toggleFavorite changes it and
            // writes it back into the JSON.
            AtomicReference likeState = new AtomicReference<>(photoData.optString("like"));
            String readAuth = photoData.optString("type");
            String creUser = photoData.optString("creUser");
            String creUserPos = photoData.optString("creUserPos");
            String creUserName = photoData.optString("creUserName");
            String creTime = photoData.optString("creTime");
            // A blank creation time leaves that part of the uploader line empty instead of passing
            // it to the date formatter.
            String creTimeValue = StringUtil.isBlank(creTime) ? "" : DateUtil.format(creTime, "yyyy/MM/dd HH:mm");
            String seyear = photoData.optString("seyear"); // 學年度
            int viewCount = photoData.optInt("viewCount");
            int downloadCount = photoData.optInt("downloadCount");
            int likeCount = photoData.optInt("likeCount");

            // Only the first entry of "fileUploadAuth" is used. A missing or empty array gives ""
            // and 0 for every file field, so the placeholder image is shown and the size reads
            // "0.00KB".
            JSONArray fileUploadAuthList = photoData.has("fileUploadAuth") ? photoData.optJSONArray("fileUploadAuth") : new JSONArray();
            String imgId = fileUploadAuthList.length() > 0 ? fileUploadAuthList.optJSONObject(0).optString("fileUploadAuthUuid") : "";
            String contentName = fileUploadAuthList.length() > 0 ? fileUploadAuthList.optJSONObject(0).optString("fileUploadAuthName") : "";
            int picWidth = fileUploadAuthList.length() > 0 ? fileUploadAuthList.optJSONObject(0).optInt("fileUploadAuthImgWidth") : 0;
            int picHeight = fileUploadAuthList.length() > 0 ? fileUploadAuthList.optJSONObject(0).optInt("fileUploadAuthImgHeight") : 0;
            int contentSize = fileUploadAuthList.length() > 0 ? fileUploadAuthList.optJSONObject(0).optInt("fileUploadAuthSize") : 0;
            String lastModified = fileUploadAuthList.length() > 0 ? fileUploadAuthList.optJSONObject(0).optString("lastModified") : "";

            if (currentIndex != index) { // 當前位置與目標位置不同
                // The index is updated before the request is started, so the callback's
                // showPhotoAt(currentIndex) re-renders this photo unless the user has moved on.
                currentIndex = index;
                refreshViewCount(albumUuid, photoData);
            }

            final String formatContentSize;
            // 1048576 is 1024 × 1024. Example: 2,621,440 bytes is at least that, giving 2.50MB;
            // 512,000 bytes is below it, giving 512000 / 1024 = "500.00KB".
            if (contentSize >= 1048576) {
                double contentSizeMB = contentSize / 1048576.0;
                formatContentSize = String.format("%.2fMB", contentSizeMB);
            } else {
                double contentSizeKB = contentSize / 1024.0;
                formatContentSize = String.format("%.2fKB", contentSizeKB);
            }

            // Edit is offered only when the user type is "sch", the photo's "seyear" equals the
            // user's school year, and the user either created the album or uploaded this photo
            // (user id equals "creUser"). If any one of these fails, the button is hidden.
            if ("sch".equals(user.getUserType()) && seyear.equals(user.getSchoolYear()) && (albumCreator || user.getUserId().equals(creUser))) {
                editBtn.setVisibility(View.VISIBLE);
            } else {
                editBtn.setVisibility(View.GONE);
            }
            // Depends only on the user type being "par", independent of the edit rule above.
            applyCoverBtn.setVisibility("par".equals(user.getUserType()) ? View.VISIBLE : View.GONE);
            photoNameText.setText(picName);
            viewCountText.setText(String.format("瀏覽次數 %s", viewCount));
            // Only the exact value "1" selects the highlighted icon; anything else, including "",
            // shows the plain one.
            favoriteCountPic.setImageResource("1".equals(likeState.get()) ? R.drawable.icon_album_favorite_count_select : R.drawable.icon_album_favorite_count);
            favoriteCountText.setText(String.valueOf(likeCount));
            downloadCountText.setText(String.valueOf(downloadCount));
            typeTagText.setText(tag);
            classTagText.setText(stds);
            // Type "1" maps to 全校閱覽, and every other value, including a missing one, maps to 班級閱覽.
            String readAuthStr = "1".equals(readAuth) ? "全校閱覽" : "班級閱覽";
            readAuthContentText.setText(readAuthStr);
            uploaderContentText.setText(String.format("%s %s %s", creUserPos, creUserName, creTimeValue));
            photoInfoContentText.setText(String.format("%s %sx%s %s", contentName, picWidth, picHeight, formatContentSize));
            // With a file id, the image URL is the session's target base followed by
            // "/web-root/open/file/d/" and the id. When PermissionUtil returns a non-blank key
            // built from the URL, file name and lastModified, it is used as the Glide signature,
            // so a change in those values gives a new cache key. A blank key leaves Glide's
            // default caching by URL. Without a file id, only the placeholder drawable is loaded.
            if (!StringUtil.isBlank(imgId)) {
                String fullUrl = session.getTargetUrlBase().concat("/web-root/open/file/d/" + imgId);
                String cacheKey = PermissionUtil.getCacheKey(fullUrl, contentName, lastModified);
                if (StringUtil.isBlank(cacheKey)) {
                    Glide.with(this)
                            .load(fullUrl)
                            .placeholder(R.drawable.icon_picture)
                            .into(photoImage);
                } else {
                    Glide.with(this)
                            .load(fullUrl)
                            .signature(new ObjectKey(cacheKey))
                            .placeholder(R.drawable.icon_picture)
                            .into(photoImage);
                }
            } else {
                Glide.with(this)
                        .load(R.drawable.icon_picture)
                        .into(photoImage);
            }

            // Rebinding on every render replaces the previous photo's lambdas, so each button acts
            // on the photo now on screen.
            applyCoverBtn.setOnClickListener(v -> showCoverDialog(photoData, v));
            editBtn.setOnClickListener(v -> openPhotoEdit(photoData, v));
            favoriteCountBtn.setOnClickListener(v -> toggleFavorite(likeState, albumUuid, photoData, v));

            String finalImgId = imgId;
            downloadCountBtn.setOnClickListener(v -> downloadPhoto(finalImgId, contentName, albumUuid, photoData, v));
        } catch (Exception e) {
            e.printStackTrace();
            applyCoverBtn.setOnClickListener(null);
            editBtn.setOnClickListener(null);
            favoriteCountBtn.setOnClickListener(null);
            downloadCountBtn.setOnClickListener(null);
        }
    }

    private void showPreviousPhoto(View v) {
        // Wraps backwards. With 5 photos, index 0 (or the initial -1) goes to 4; otherwise it goes
        // to the index one lower.
        int previousIndex = currentIndex <= 0 ? (photoList.size() - 1) : (currentIndex - 1);
        showPhotoAt(previousIndex);
    }

    private void showNextPhoto(View v) {
        // Wraps forwards. With 5 photos, index 4 goes to 0; otherwise it goes to the index one
        // higher.
        int nextIndex = currentIndex >= (photoList.size() - 1) ? 0 : (currentIndex + 1);
        showPhotoAt(nextIndex);
    }

    /**
     * When the dialog is already showing, the call does nothing, so the message is not replaced
     * and no second dialog opens. Because it is not cancelable, the user cannot dismiss it; only
     * hideLoading closes it.
     */
    private void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(message);
            loadingDialog.show();
        }
    }

    /**
     * Safe to call before any dialog exists or after it has closed; it dismisses only a dialog
     * that is showing.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * POSTs the album uuid to api6. On success, the returned viewCount is written into the photo
     * object the request was made for, and the screen is re-rendered at currentIndex. The loading
     * dialog is not used here. A failure shows an error alert with the server message.
     */
    private void refreshViewCount(String albumUuid, JSONObject originalData) {
        try {
            JSONObject request = new JSONObject();
            request.put("uuid", albumUuid);

            String apiUrl = String.format("%s/album901/u/api6", ApiUrls.getBaseUrl());
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setJsonBody(request)
                    .setAccessToken(session.getAccessToken())
                    .execute("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject extra) {
                            AppLog.log("API_SUCCESS", "api6 = " + data.toString());

                            try {
                                // An empty result array leaves the stored count unchanged and
                                // skips the re-render.
                                if (data.length() > 0) {
                                    JSONObject result = data.optJSONObject(0);
                                    int viewCount = result.optInt("viewCount");

                                    originalData.put("viewCount", viewCount);
                                    showPhotoAt(currentIndex);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.log("API_FAIL", "api6 = " + errorMessage);
                            AlertDialogBuilder.create(AlbumPhotoDetailActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the request for a blank uuid before the loader is shown. It POSTs to api1, stores the
     * returned likeCount in the photo and re-renders. The finally block closes the loader even
     * when reading the result throws. The failure path closes the loader before showing the error
     * alert.
     */
    private void addLikeCount(String albumUuid, JSONObject originalData) {
        try {
            if (StringUtil.isBlank(albumUuid)) return;

            showLoading(getString(R.string.loading));
            JSONObject request = new JSONObject();
            request.put("uuid", albumUuid);

            String apiUrl = String.format("%s/album901/u/api1", ApiUrls.getBaseUrl());
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setJsonBody(request)
                    .setAccessToken(session.getAccessToken())
                    .execute("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject extra) {
                            AppLog.log("API_SUCCESS", "api1 = " + data.toString());

                            try {
                                if (data.length() > 0) {
                                    JSONObject result = data.optJSONObject(0);
                                    int likeCount = result.optInt("likeCount");

                                    originalData.put("likeCount", likeCount);
                                    showPhotoAt(currentIndex);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                hideLoading();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.log("API_FAIL", "api1 = " + errorMessage);
                            hideLoading();
                            AlertDialogBuilder.create(AlbumPhotoDetailActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as addLikeCount, but against api2. The stored likeCount is replaced by whatever
     * value the server returns.
     */
    private void removeLikeCount(String albumUuid, JSONObject originalData) {
        try {
            if (StringUtil.isBlank(albumUuid)) return;

            showLoading(getString(R.string.loading));
            JSONObject request = new JSONObject();
            request.put("uuid", albumUuid);

            String apiUrl = String.format("%s/album901/u/api2", ApiUrls.getBaseUrl());
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setJsonBody(request)
                    .setAccessToken(session.getAccessToken())
                    .execute("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject extra) {
                            AppLog.log("API_SUCCESS", "api2 = " + data.toString());

                            try {
                                if (data.length() > 0) {
                                    JSONObject result = data.optJSONObject(0);
                                    int likeCount = result.optInt("likeCount");

                                    originalData.put("likeCount", likeCount);
                                    showPhotoAt(currentIndex);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                hideLoading();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.log("API_FAIL", "api2 = " + errorMessage);
                            hideLoading();
                            AlertDialogBuilder.create(AlbumPhotoDetailActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the uuid as query parameters in a GET to api4, stores the returned downloadCount and
     * re-renders. Both callbacks close the loader that downloadPhoto opened, which makes this
     * request the normal end of a successful download.
     */
    private void refreshDownloadCount(String albumUuid, JSONObject originalData) {
        try {
            if (StringUtil.isBlank(albumUuid) || originalData == null) return;

            JSONObject request = new JSONObject();
            request.put("uuid", albumUuid);

            String apiUrl = String.format("%s/album901/r/api4", ApiUrls.getBaseUrl());
            new ApiRequest(session.getTargetUrlBase(), apiUrl)
                    .setQueryParams(request)
                    .setAccessToken(session.getAccessToken())
                    .execute("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject extra) {
                            AppLog.log("API_SUCCESS", "api4 = " + data.toString());

                            try {
                                if (data.length() > 0) {
                                    JSONObject result = data.optJSONObject(0);
                                    int downloadCount = result.optInt("downloadCount");

                                    originalData.put("downloadCount", downloadCount);
                                    showPhotoAt(currentIndex);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                hideLoading();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.log("API_FAIL", "api4 = " + errorMessage);
                            hideLoading();
                            AlertDialogBuilder.create(AlbumPhotoDetailActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 切換相片詳細資訊的顯示與隱藏
    private void toggleInfoLayout(View v) {
        // When collapsed, the class tag is kept to one line ending in an ellipsis. When expanded,
        // it may wrap to show every name. The chevron icon flips to match the panel state.
        if (photoDetailContentLayout.getVisibility() == View.VISIBLE) {
            photoDetailContentLayout.setVisibility(View.GONE);
            classTagText.setSingleLine(true);
            classTagText.setEllipsize(TextUtils.TruncateAt.END);
            moreBtn.setImageResource(R.drawable.icon_album_chevron_down);
        } else {
            photoDetailContentLayout.setVisibility(View.VISIBLE);
            classTagText.setSingleLine(false);
            classTagText.setEllipsize(null);
            moreBtn.setImageResource(R.drawable.icon_album_chevron_up);
        }
    }

    /**
     * Flips the like state and the icon at once, before the server answers, then sends the
     * matching add or remove request, which later replaces likeCount. Writing "like" back into the
     * JSON lets the callback's re-render, which builds a fresh likeState from the JSON, keep the
     * new icon.
     */
    private void toggleFavorite(AtomicReference likeState, String albumUuid, JSONObject originalData, View v) {
        try {
            if ("1".equals(likeState.get())) {
                likeState.set("0");
                favoriteCountPic.setImageResource(R.drawable.icon_album_favorite_count);
                removeLikeCount(albumUuid, originalData);
            } else {
                likeState.set("1");
                favoriteCountPic.setImageResource(R.drawable.icon_album_favorite_count_select);
                addLikeCount(albumUuid, originalData);
            }

            originalData.put("like", likeState.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCoverDialog(JSONObject photoData, View v) {
        // Returns at once when session.isRapidClick() reports true, so repeated taps do not open
        // several dialogs.
        if (session.isRapidClick()) return;

        Dialog coverDialog = new CoverDialog(this, photoData);
        // Not cancelable, so a back press or outside tap does not close the dialog; it must close
        // itself.
        coverDialog.setCancelable(false);
        coverDialog.show();
    }

    /**
     * Passes the whole photo JSON as a string. The updated fields come back through onEditResult,
     * which writes them into the photo at currentIndex.
     */
    private void openPhotoEdit(JSONObject photoData, View v) {
        if (session.isRapidClick()) return;

        Intent intent = new Intent(AlbumPhotoDetailActivity.this, AlbumPhotoEditActivity.class);
        intent.putExtra("photoData", photoData.toString());
        photoEditLauncher.launch(intent);
    }

    private void downloadPhoto(String imgId, String contentName, String albumUuid, JSONObject originalData, View v) {
        // A blank file id or file name returns before the rapid-click check and before the loader
        // opens, so nothing is shown to the user.
        if (StringUtil.isBlank(imgId) || StringUtil.isBlank(contentName)) return;

        if (session.isRapidClick()) return;

        showLoading("相片下載中...");
        // Only the file name from the downloader callback is passed on; the downloadResult JSON is
        // not read. The loader stays open until onDownloadComplete ends it, either on copy failure
        // or through refreshDownloadCount.
        FileDownloader.download(this, (downloadResult, fileName) -> onDownloadResult(albumUuid, originalData, downloadResult, fileName), imgId, contentName);
    }

    private void onDownloadResult(String albumUuid, JSONObject originalData, JSONObject downloadResult, String fileName) {
        // Moves the rest of the work to the main thread, because it shows toasts and re-renders
        // views.
        runOnUiThread(() -> onDownloadComplete(fileName, albumUuid, originalData));
    }

    /**
     * On Android Q and later, the file name is parsed as a Uri and handed to
     * FileUtils.saveToMediaStore. On older versions, it is turned into a File and copied to
     * Downloads. Only the older branch catches an IOException. After a successful save, a toast
     * confirms the download and the download count is refreshed.
     */
    private void onDownloadComplete(String fileName, String albumUuid, JSONObject originalData) {

        String filePath = fileName;
        AppLog.log(simpleClassName, "path = " + filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = Uri.parse(filePath);
            FileUtils.saveToMediaStore(this, uri);
        } else {
            try {
                FileUtils.copyToDownloads(this, FileUtils.toFile(filePath));
            } catch (IOException e) {
                // A copy failure ends the loader and reports the failure, without refreshing the count.
                e.printStackTrace();
                hideLoading();
                Toast.makeText(this, "下載失敗", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Toast.makeText(this, "下載完成", Toast.LENGTH_SHORT).show();
        refreshDownloadCount(albumUuid, originalData);
    }

    /**
     * Public wrapper around finish(), used by the navigation bar's back button.
     */
    public void finishActivity() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUi, because bindViews looks up every view by id in it.
        setContentView(R.layout.activity_album_photo_detail);

        initUi();
    }
}
