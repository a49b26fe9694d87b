/*
 * Shows the signed-in user's favorite album photos in a RecyclerView, as a one-column list or a
 * two-column staggered grid. The list is fetched again on every onResume. The server result is
 * filtered to entries whose photoStatus is "1", and populateList hands them to a single lazily
 * created AlbumAdapter. Each row is filled by bindPhotoItem. From a row, the user can toggle a
 * like (addLike or removeLike), download the photo (onDownloadClick, then notifyDownloadComplete,
 * then onDownloadComplete, then loadDownloadCount), or open AlbumPhotoDetailActivity. The like and
 * download callbacks write the new counts straight into the JSONObject the adapter already holds,
 * then call notifyDataSetChanged to redraw. Every request shares one ProgressDialog. onAttach must
 * supply context and appSettings before any view or network work runs.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import account.AccountManager;
import adapter.AlbumAdapter;
import adapter.ItemViewHolder;
import config.ApiUrls;
import app.core.AppLog;
import core.AppSettings;
import download.FileDownloader;
import files.FileUtils;
import network.ApiRequest;
import permission.PermissionUtil;
import model.UserProfile;
import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.flexbox.FlexboxLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoDetailActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class FavoriteAlbumMainFragment extends Fragment {

    /**
     * Keeps only the text after the last dot of the class name, e.g.
     * "a.b.FavoriteAlbumMainFragment" gives "FavoriteAlbumMainFragment", and uses it as the log
     * tag.
     */
    private final String logTag = this.getClass().getName()
            .substring(this.getClass().getName()
                    .lastIndexOf(".") + 1);
    /**
     * The value 0 is also the view type that getLayoutRes maps to the column layout, and
     * getItemViewType returns viewMode directly, so the two mode values must stay in line with
     * those view types.
     */
    public final int columnMode = 0;
    public final int waterfallMode = 1;
    /**
     * Created once, on the first refreshLayout call, and reused afterwards. Its items are the same
     * JSONObjects that the like and download callbacks update in place.
     */
    private AlbumAdapter albumAdapter;
    /**
     * Set in onAttach. It is used for dialogs, Toasts and layout managers, and it is cast to
     * Activity for downloads and for runOnUiThread.
     */
    private Context context;

    /**
     * View
     */
    private RecyclerView recyclerView;
    private AlleTextView noDataText;

    private UserProfile userProfile;
    private ViewStyler viewStyler;
    /**
     * One dialog shared by every request. showProgress creates it the first time it is needed;
     * hideProgress dismisses it.
     */
    private ProgressDialog progressDialog;
    private AppSettings appSettings;

    /**
     * Starts in the staggered grid. Only setViewMode changes it, and both binding and view types
     * read it at bind time.
     */
    private int viewMode = waterfallMode;
    /**
     * Read from dimension resources in onViewCreated.
     */
    private float margin, halfMargin, quarterMargin, doubleMargin, plusHalfMargin, tripleMargin;

    /**
     * Sends the photo uuid to api1 by POST. On success, the likeCount of the first result element
     * replaces the photo's count. A blank uuid returns before the progress dialog opens, so no
     * dialog is left showing.
     */
    private void addLike(String uuid, JSONObject photo) {
        try {
            if (StringUtil.isBlank(uuid)) {
                return;
            }

            showProgress(getString(R.string.loading));

            JSONObject body = new JSONObject();
            body.put("uuid", uuid);

            String apiPath = "/album901/u/api1";
            // The full URL is the ApiUrls base with the endpoint path appended.
            // appSettings.getTargetUrlBase() goes to ApiRequest separately.
            String targetUrl = String.format("%s%s", ApiUrls.getBaseUrl(), apiPath);
            new ApiRequest(appSettings.getTargetUrlBase(), targetUrl)
                    .setBody(body)
                    .setAccessToken(appSettings.getAccessToken())
                    .execute("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject response) {
                            AppLog.log("API_SUCCESS", "api1 = " + result.toString());
                            try {
                                // An empty result leaves the photo as it is, but the finally block
                                // still closes the progress dialog.
                                if (result.length() > 0) {
                                    JSONObject jsonObject = result.optJSONObject(0);
                                    int likeCount = jsonObject.optInt("likeCount");
                                    // photo is the object the adapter holds, so the
                                    // notifyDataSetChanged call below redraws the new count
                                    // without replacing any items.
                                    photo.put("likeCount", likeCount);

                                    albumAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                hideProgress();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.log("API_FAIL", "api1 = " + errorMessage);
                            // The dialog is hidden before the isAdded check, so it closes even
                            // when the fragment has already been detached.
                            hideProgress();
                            if (!isAdded()) {
                                return;
                            }
                            AlertDialogBuilder.create(context)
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
     * Issues a GET to api3 with empty parameters, paging arguments (0, 0) and sorting by creTime
     * descending, then passes the array to populateList. Because onResume calls this, the list is
     * fetched again each time the screen comes back, e.g. after returning from the detail
     * activity.
     */
    private void loadFavoriteList() {
        try {
            showProgress(getString(R.string.loading));

            JSONObject params = new JSONObject();

            String apiPath = "/album901/r/api3";
            String targetUrl = String.format("%s%s", ApiUrls.getBaseUrl(), apiPath);
            new ApiRequest(appSettings.getTargetUrlBase(), targetUrl)
                    .setParams(params)
                    .setPaging(0, 0, "creTime,desc")
                    .setAccessToken(appSettings.getAccessToken())
                    .execute("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject response) {
                            AppLog.log("API_SUCCESS", "api3 = " + result.toString());
                            try {
                                // Any exception from populateList is logged, and the finally block
                                // still closes the dialog.
                                populateList(result);

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                hideProgress();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.log("API_FAIL", "api3 = " + errorMessage);
                            hideProgress();
                            // A fragment detached meanwhile (the screen was left) shows no error: its
                            // getString would throw.
                            if (!isAdded()) {
                                return;
                            }
                            AlertDialogBuilder.create(context)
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
     * Opens no dialog of its own, yet both callbacks call hideProgress. This is what closes the
     * dialog that onDownloadClick opened, once the new download count has arrived.
     */
    private void loadDownloadCount(String uuid, JSONObject photo) {
        try {
            if (StringUtil.isBlank(uuid) || photo == null) {
                return;
            }

            JSONObject body = new JSONObject();
            body.put("uuid", uuid);

            String apiPath = "/album901/r/api4";
            String targetUrl = String.format("%s%s", ApiUrls.getBaseUrl(), apiPath);
            // Unlike the POST like calls, the uuid travels through setParams on a GET request.
            new ApiRequest(appSettings.getTargetUrlBase(), targetUrl)
                    .setParams(body)
                    .setAccessToken(appSettings.getAccessToken())
                    .execute("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject response) {
                            AppLog.log("API_SUCCESS", "api4 = " + result.toString());
                            try {
                                if (result.length() > 0) {
                                    JSONObject jsonObject = result.optJSONObject(0);
                                    int downloadCount = jsonObject.optInt("downloadCount");
                                    photo.put("downloadCount", downloadCount);

                                    // The adapter holds the same photo object, so the refreshed
                                    // downloadCount shows on the next bind.
                                    albumAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                hideProgress();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.log("API_FAIL", "api4 = " + errorMessage);
                            hideProgress();
                            if (!isAdded()) {
                                return;
                            }
                            AlertDialogBuilder.create(context)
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
     * Mirrors addLike but posts to api2. The likeCount the server returns replaces the local
     * count, so the shown number follows the server, not a local decrement.
     */
    private void removeLike(String uuid, JSONObject photo) {
        try {
            if (StringUtil.isBlank(uuid)) {
                return;
            }

            showProgress(getString(R.string.loading));

            JSONObject body = new JSONObject();
            body.put("uuid", uuid);

            String apiPath = "/album901/u/api2";
            String targetUrl = String.format("%s%s", ApiUrls.getBaseUrl(), apiPath);
            new ApiRequest(appSettings.getTargetUrlBase(), targetUrl)
                    .setBody(body)
                    .setAccessToken(appSettings.getAccessToken())
                    .execute("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject response) {
                            AppLog.log("API_SUCCESS", "api2 = " + result.toString());
                            try {
                                if (result.length() > 0) {
                                    JSONObject jsonObject = result.optJSONObject(0);
                                    int likeCount = jsonObject.optInt("likeCount");
                                    photo.put("likeCount", likeCount);

                                    albumAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                hideProgress();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.log("API_FAIL", "api2 = " + errorMessage);
                            hideProgress();
                            if (!isAdded()) {
                                return;
                            }
                            AlertDialogBuilder.create(context)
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
     * Does nothing when no dialog exists yet or the dialog is already hidden, so several callbacks
     * can call it in any order.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only a StaggeredGridLayoutManager keeps span assignments, so items are reassigned to columns
     * only in waterfall mode. The linear list has nothing to invalidate.
     */
    private void invalidateSpans() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) lm).invalidateSpanAssignments();
        }
    }

    /**
     * Runs on the UI thread. From Android Q onward, the returned path is parsed as a Uri and
     * passed to insertMediaUri. Older versions turn it into a File and scan it. An IOException
     * there is only logged, and the download count is still refreshed.
     */
    private void onDownloadComplete(String path, String photoUuid, JSONObject photo) {
        Toast.makeText(context, "下載完成", Toast.LENGTH_SHORT).show();
        AppLog.log(logTag, "path = " + path);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = Uri.parse(path);
            FileUtils.insertMediaUri(context, uri);
        } else {
            try {
                File file = FileUtils.getFileFromPath(path);
                FileUtils.scanMediaFile(context, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        loadDownloadCount(photoUuid, photo);
    }

    /**
     * FileDownloader's callback may not arrive on the main thread, so the Toast and the adapter
     * refresh are posted through the Activity's runOnUiThread.
     */
    private void notifyDownloadComplete(String photoUuid,
                                        JSONObject photo,
                                        JSONObject result, String path) {
        ((Activity) context).runOnUiThread(() -> {
            onDownloadComplete(path, photoUuid, photo);
        });
    }

    /**
     * Returns without doing anything when the file uuid or name is blank, or when
     * appSettings.isRapidClick() reports true. Otherwise it opens the progress dialog, which stays
     * up until loadDownloadCount answers, and starts the download.
     */
    private void onDownloadClick(String fileUuid,
                                 String fileName,
                                 String photoUuid,
                                 JSONObject photo,
                                 View view) {
        if (StringUtil.isBlank(fileUuid) || StringUtil.isBlank(fileName)) {
            return;
        }

        if (appSettings.isRapidClick()) {
            return;
        }

        showProgress("相片下載中...");
        FileDownloader.download((Activity) context,
                (result, path) -> notifyDownloadComplete(photoUuid, photo, result, path),
                fileUuid,
                fileName);
    }

    /**
     * Returns a fragment with no arguments bundle. Everything it needs is loaded after it
     * attaches.
     */
    public static FavoriteAlbumMainFragment newInstance() {
        return new FavoriteAlbumMainFragment();
    }

    private void setupViews() {
    }

    /**
     * Passes the whole adapter list, serialized with toString, together with the tapped index. The
     * detail screen can therefore page through all favorites, starting at position.
     */
    private void openPhotoDetail(int position, View view) {
        if (appSettings.isRapidClick()) {
            return;
        }

        Intent intent = new Intent(context, AlbumPhotoDetailActivity.class);
        intent.putExtra("titleStr", "我的最愛相片");
        intent.putExtra("photosList", albumAdapter.getItems().toString());
        intent.putExtra("showPhotoIndex", position);
        startActivity(intent);
    }

    /**
     * A like value of "1" becomes "0" and calls removeLike. Any other value, including an empty
     * one, becomes "1" and calls addLike. The icon changes at once, before the server answers. The
     * like argument is the string captured at bind time, and the rebind after a successful request
     * refreshes it.
     */
    private void onFavoriteClick(String like, JSONObject photo, ImageView favoriteBtn, String photoUuid, View view) {
            try {
                if ("1".equals(like)) {
                    photo.put("like", "0");
                    favoriteBtn.setImageResource(R.drawable.icon_album_unselect_favorite);
                    removeLike(photoUuid, photo);
                } else {
                    photo.put("like", "1");
                    favoriteBtn.setImageResource(R.drawable.icon_album_select_favorite);
                    addLike(photoUuid, photo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    /**
     * Returns whatever the detector reports. Because onDown returns true, the detector claims the
     * touch sequence for the row.
     */
    private static boolean handleTouch(GestureDetector gestureDetector, View view, MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Keeps only entries whose photoStatus is "1", e.g. statuses "1", "0", "1" yield two photos.
     * An empty list makes noDataText visible. refreshLayout runs before setItems because the
     * adapter is first created inside refreshLayout.
     */
    private void populateList(JSONArray result) {
        try {
            List<JSONObject> favoritePhotos = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                JSONObject json = result.optJSONObject(i);
                String photoStatus = json.optString("photoStatus");
                if (!"1".equals(photoStatus)) {
                    continue;
                }

                favoritePhotos.add(json);
            }

            noDataText.setVisibility(favoritePhotos.size() == 0 ? View.VISIBLE : View.GONE);
            refreshLayout();
            albumAdapter.setItems(favoritePhotos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new layout manager on every call: a LinearLayoutManager in column mode, or a
     * two-column vertical staggered grid for any other value. setGapStrategy(0) is
     * GAP_HANDLING_NONE. The adapter is built only once, and its LayoutProvider reads viewMode
     * live, so a later mode change switches view types on the next notifyDataSetChanged.
     */
    private void refreshLayout() {
        try {
            if (viewMode == columnMode) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));

            } else {
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                layoutManager.setGapStrategy(0);
                recyclerView.setLayoutManager(layoutManager);
            }

            if (albumAdapter == null) {
                albumAdapter = new AlbumAdapter(context, new AlbumAdapter.LayoutProvider() {
                    @Override
                    public int getLayoutRes(int viewType) {
                        // A view type of 0, which equals columnMode, selects the column item
                        // layout. Every other value selects the waterfall item layout.
                        return viewType == 0 ?
                                R.layout.item_album_photo_column :
                                R.layout.item_album_photo_waterfall;
                    }

                    @Override
                    public int getItemViewType(int position) {
                        return viewMode;
                    }
                }, (holder, photo, position) -> {
                    bindPhotoItem(holder, photo, position);
                });
                recyclerView.setAdapter(albumAdapter);
            }

            albumAdapter.notifyDataSetChanged();
            // Posted so that the spans are invalidated after the RecyclerView has taken the new
            // layout manager and the data change.
            recyclerView.post(() -> {
                invalidateSpans();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the photo's fields. The file uuid, file name and lastModified come from the first
     * fileUploadAuth entry, and stay empty strings when there is none. Column mode fills in the
     * title, the tag count, the three statistics and the click listeners. Waterfall mode sets only
     * the image and a gesture detector. Both modes wire the favorite button.
     */
    private void bindPhotoItem(ItemViewHolder holder, JSONObject photo, int position) {
        try {
            ConstraintLayout layout = holder.findViewById(R.id.layout);
            RoundedImageView image = holder.findViewById(R.id.image);
            ImageView selectedTag = holder.findViewById(R.id.selectedTag);
            ImageView favoriteBtn = holder.findViewById(R.id.favoriteBtn);

            String photoUuid = photo.optString("uuid");
            String picName = photo.optString("picName", "尚無標題");
            String photoStatus = photo.optString("photoStatus");
            String stds = photo.optString("stds");
            String like = photo.optString("like");
            String personIds = photo.optString("personId");
            // Splitting "a,b,c" gives 3 ids. Splitting an empty string still gives one element,
            // which is why the tag text checks isBlank(personIds) and prints 0 in that case.
            String[] personId = personIds.split(",");
            int viewCount = photo.optInt("viewCount");
            int likeCount = photo.optInt("likeCount");
            int downloadCount = photo.optInt("downloadCount");

            // Starts as an empty array so that the length checks below work when the key is
            // absent.
            JSONArray fileUploadAuth = new JSONArray();
            if (photo.has("fileUploadAuth")) {
                fileUploadAuth = photo.optJSONArray("fileUploadAuth");
            }

            String fileUuid = "";
            if (fileUploadAuth.length() > 0) {
                JSONObject obj = fileUploadAuth.optJSONObject(0);
                fileUuid = obj.optString("fileUploadAuthUuid");
            }
            String fileName = "";
            if (fileUploadAuth.length() > 0) {
                JSONObject obj = fileUploadAuth.optJSONObject(0);
                fileName = obj.optString("fileUploadAuthName");
            }
            String lastModified = "";
            if (fileUploadAuth.length() > 0) {
                JSONObject obj = fileUploadAuth.optJSONObject(0);
                lastModified = obj.optString("lastModified");
            }

            if (viewMode == columnMode) {
                AlleTextView titleText = holder.findViewById(R.id.titleText);
                FlexboxLayout statisticsLayout = holder.findViewById(R.id.statisticsLayout);

                LinearLayout viewCountLayout = holder.findViewById(R.id.viewCountLayout);
                TextView viewCountText = holder.findViewById(R.id.viewCountText);

                LinearLayout favoriteCountLayout = holder.findViewById(R.id.favoriteCountLayout);
                TextView favoriteCountText = holder.findViewById(R.id.favoriteCountText);

                LinearLayout downloadCountLayout = holder.findViewById(R.id.downloadCountLayout);
                TextView downloadCountText = holder.findViewById(R.id.downloadCountText);

                LinearLayout tagLayout = holder.findViewById(R.id.tagLayout);
                TextView tagCountText = holder.findViewById(R.id.tagCountText);

                // titleText
                titleText.setTextColor(Color.parseColor("尚無標題".equals(picName) ? "#E1E1E1" : "#596B7E"));
                titleText.setText(picName);

                // tagCountText
                tagCountText.setText(
                        String.format("標註%s人", StringUtil.isBlank(personIds) ? "0" : personId.length)
                );

                // favoriteBtn
                favoriteBtn.setImageResource("1".equals(like) ? R.drawable.icon_album_select_favorite : R.drawable.icon_album_unselect_favorite);

                // image
                String targetUrl = appSettings.getTargetUrlBase()
                        .concat("/web-root/open/file/d/thumbnail1/" + fileUuid);
                // When the key from buildCacheKey is not blank, it becomes Glide's ObjectKey
                // signature, so a different key means a separate cache entry. A blank key falls
                // back to Glide's default, keyed by URL only.
                String signature = PermissionUtil.buildCacheKey(targetUrl, fileName, lastModified);

                if (StringUtil.isBlank(signature)) {
                    Glide.with(this)
                            .load(targetUrl)
                            .placeholder(R.drawable.icon_picture)
                            .into(image);
                } else {
                    Glide.with(this)
                            .load(targetUrl)
                            .signature(new ObjectKey(signature))
                            .placeholder(R.drawable.icon_picture)
                            .into(image);
                }

                // viewCountText
                viewCountText.setText(String.format("%d", viewCount));

                // favoriteCountText
                favoriteCountText.setText(String.format("%d", likeCount));

                // downloadCountText
                downloadCountText.setText(String.format("%d", downloadCount));

                // downloadCountLayout
                String _fileUuid = fileUuid;
                String _fileName = fileName;
                String _photoUuid = photoUuid;
                // The download statistics area doubles as the download button, and it carries the
                // photo so that its count can be updated afterwards.
                downloadCountLayout.setOnClickListener((v) -> onDownloadClick(_fileUuid, _fileName, _photoUuid, photo, v));

                // itemView
                layout.setOnClickListener((v) -> openPhotoDetail(position, v));

            } else {
                favoriteBtn.setImageResource("1".equals(like) ? R.drawable.icon_album_select_favorite : R.drawable.icon_album_unselect_favorite);

                // Waterfall mode skips the network and loads the placeholder drawable directly
                // when there is no file uuid.
                if (!StringUtil.isBlank(fileUuid)) {
                    String targetUrl = appSettings.getTargetUrlBase()
                            .concat("/web-root/open/file/d/thumbnail1/" + fileUuid);
                    String signature = PermissionUtil.buildCacheKey(targetUrl, fileName, lastModified);

                    if (StringUtil.isBlank(signature)) {
                        Glide.with(this)
                                .load(targetUrl)
                                .placeholder(R.drawable.icon_picture)
                                .into(image);
                    } else {
                        Glide.with(this)
                                .load(targetUrl)
                                .signature(new ObjectKey(signature))
                                .placeholder(R.drawable.icon_picture)
                                .into(image);
                    }

                } else {
                    Glide.with(this)
                            .load(R.drawable.icon_picture)
                            .into(image);
                }

                // A new detector is built on every bind. onDown must return true, otherwise the
                // detector never receives the later events it needs to recognize taps.
                // onSingleTapConfirmed waits until a double tap has been ruled out, then opens the
                // detail screen just as openPhotoDetail does. onDoubleTap toggles the like in the
                // same way onFavoriteClick does.
                GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(@NonNull MotionEvent motionEvent) {
                        AppLog.log("Gesture", "onDown");
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(@NonNull MotionEvent motionEvent) {
                        if (appSettings.isRapidClick()) {
                            return true;
                        }
                        Intent intent = new Intent(context, AlbumPhotoDetailActivity.class);
                        intent.putExtra("titleStr", "我的最愛相片");
                        intent.putExtra("photosList", albumAdapter.getItems().toString());
                        intent.putExtra("showPhotoIndex", position);
                        startActivity(intent);
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(@NonNull MotionEvent motionEvent) {
                        try {
                            if ("1".equals(like)) {
                                photo.put("like", "0");
                                favoriteBtn.setImageResource(R.drawable.icon_album_unselect_favorite);
                                removeLike(photoUuid, photo);
                            } else {
                                photo.put("like", "1");
                                favoriteBtn.setImageResource(R.drawable.icon_album_select_favorite);
                                addLike(photoUuid, photo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });

                // A touch listener is used here instead of a click listener, so that single taps
                // and double taps on the same row lead to different actions.
                layout.setOnTouchListener((v, event) -> handleTouch(gestureDetector, v, event));
            }

            // favoriteBtn
            String _photoUuid = photoUuid;
            // Set in both modes. like and favoriteBtn are those captured during this bind.
            favoriteBtn.setOnClickListener((v) -> onFavoriteClick(like, photo, favoriteBtn, _photoUuid, v));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the list and the empty-state text in the inflated fragment layout. Both are needed
     * before populateList or refreshLayout runs.
     */
    private void bindViews(View v) {
        recyclerView = v.findViewById(R.id.favoriteAlbumRecyclerView);
        noDataText = v.findViewById(R.id.nodataLayout);
    }

    private void setupListeners() {

    }

    /**
     * The dialog cannot be cancelled. When it is already showing, the message is not replaced: a
     * like request started during a download keeps the download text.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * Reloads the favorites every time the fragment resumes, so the list reflects changes made on
     * other screens.
     */
    @Override
    public void onResume() {
        AppLog.log(logTag, "onResume");
        super.onResume();

        loadFavoriteList();
    }


    /**
     * Runs after onAttach, so context is already set for ViewStyler. The margins are read here and
     * the views are bound.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userProfile = AccountManager.getInstance().getUserProfile();
        viewStyler = ViewStyler.from(context);
        quarterMargin = viewStyler.getDimension(R.dimen.margin_quarter);
        halfMargin = viewStyler.getDimension(R.dimen.margin_half);
        margin = viewStyler.getDimension(R.dimen.margin);
        plusHalfMargin = viewStyler.getDimension(R.dimen.margin_plus_half);
        doubleMargin = viewStyler.getDimension(R.dimen.margin_double);
        tripleMargin = viewStyler.getDimension(R.dimen.margin_triple);

        bindViews(view);
        setupViews();
        setupListeners();
    }

    /**
     * Keeps the Context and the AppSettings instance that every other method relies on. This runs
     * before the view is created and before onResume starts the first load.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        AppLog.log(logTag, "onAttach");

        appSettings = AppSettings.getInstance();
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is inflated without being attached to container, because the fragment manager
        // adds it itself.
        return inflater.inflate(R.layout.fragment_favorite_album_main, container, false);
    }

    /**
     * Public way to switch modes. Any value other than columnMode behaves as waterfall, e.g. 5
     * gives the staggered grid, the waterfall item layout and the waterfall binding. The layout is
     * rebuilt and every row is rebound.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        refreshLayout();
    }
}
