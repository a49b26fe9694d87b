/*
 * Shows the school albums of one semester as a two-column grid. Once the view exists it requests
 * the semester list; the entry matching the user's current semester is selected and its albums
 * requested. Picking another semester in the dialog reloads, and onResume repeats the last
 * requested semester. Album results are filtered by visibility, sorted by creation time in the
 * direction the sort button toggles, and bound to cards that open the photo list. The add button
 * opens the editor in create mode and shows only for sch users. All requests share one progress
 * dialog and the fields selectedSemester, semesterList, albumList and sortOrder.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemViewHolder;
import adapter.AlbumAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumEditActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.GlobalConfig;
import app.core.AppLog;

import account.AccountManager;

import config.ApiUrls;

import app.util.ViewStyler;
import app.util.AlertDialogBuilder;

import util.DateUtil;

import model.UserProfile;

public class SchoolAlbumMainFragment extends Fragment {
    /**
     * Simple class name used as the log tag, the text after the last dot of the full name; for
     * example a.b.SchoolAlbumMainFragment gives SchoolAlbumMainFragment.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private Context context;
    private GlobalConfig appSession;
    private ProgressDialog loadingDialog;
    private UserProfile userInfo;

    private LinearLayout selectSemesterLayout, sortDateLayout;
    private ImageView sortDateIcon, addButton;
    private AlleTextView semesterText, noDataView;
    private RecyclerView albumRecyclerView;
    private AlbumAdapter albumAdapter;

    /**
     * Key of the semester last requested. It is empty until the semester list or the picker sets
     * it, and loadAlbums ignores a blank key, so no album request goes out before then.
     */
    private String selectedSemester = "";
    /**
     * Holds either desc or asc. The view starts with desc, which pairs with the sort icon at
     * rotation 0.
     */
    private String sortOrder = "desc";
    /**
     * Entries the semester picker offers. It stays an empty array until showSemesters replaces it,
     * so a picker opened before that has no items.
     */
    private JSONArray semesterList = new JSONArray();
    /**
     * Album JSONObjects kept after visibility filtering. The list is cleared and refilled for each
     * result, sorted in place, and handed to the adapter as the same list object.
     */
    private List albumList = new ArrayList<>();

    private ViewStyler styleHelper;
    private float marginQuarter, marginHalf, marginNormal, marginPlusHalf, marginDouble, marginTriple;


    public static SchoolAlbumMainFragment newInstance() {
        SchoolAlbumMainFragment fragment = new SchoolAlbumMainFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.d(logTag, "onAttach");

        appSession = GlobalConfig.getInstance();
        // Kept for the dialogs, intents, view styling and image loading used after attachment.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_school_album_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The user type, current semester and user id of this profile decide the add button, the
        // default semester, the blocked count and album filtering.
        userInfo = AccountManager.getInstance().getUserProfile();
        styleHelper = ViewStyler.of(context);

        this.marginQuarter = styleHelper.dp(R.dimen.margin_quarter);
        this.marginHalf = styleHelper.dp(R.dimen.margin_half);
        this.marginNormal = styleHelper.dp(R.dimen.margin);
        this.marginPlusHalf = styleHelper.dp(R.dimen.margin_plus_half);
        this.marginDouble = styleHelper.dp(R.dimen.margin_double);
        this.marginTriple = styleHelper.dp(R.dimen.margin_triple);

        // bindViews must run first, because styling, listeners and the add button check all use
        // the views it looks up.
        bindViews(view);
        styleViews();
        setListeners();
        updateAddButtonVisibility();

        // 一開始先查詢可用的所有學年期, 再查詢目前選到的學年期的相簿
        loadSemesters();
    }

    @Override
    public void onResume() {
        AppLog.d(logTag, "onResume");
        super.onResume();
        // Reloads the last requested semester, so an album created or edited in another activity
        // shows on return. While selectedSemester is still blank, this call does nothing.
        loadAlbums(selectedSemester);
    }

    private void bindViews(View view) {
        selectSemesterLayout = view.findViewById(R.id.selectSemesterBtn);
        sortDateIcon = view.findViewById(R.id.sortDatePic);
        sortDateLayout = view.findViewById(R.id.sortDateBtn);
        semesterText = view.findViewById(R.id.semesterText);
        albumRecyclerView = view.findViewById(R.id.schoolAlbumRecyclerView);
        addButton = view.findViewById(R.id.addBtn);
        noDataView = view.findViewById(R.id.nodataLayout);
    }

    private void styleViews() {
        // 選學年期
        styleHelper.of(context)
                .pressedColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(6f)
                .stroke(1f, "#0DAFD7")
                .pressedStroke(1f, "#0DAFD7")
                .paddingAll(10f)
                .applyTo(selectSemesterLayout);

        // 依時間新舊排序
        styleHelper.of(context)
                .pressedColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(6f)
                .paddingAll(10f)
                .applyTo(sortDateLayout);

        // 添加相簿
        styleHelper.of(context)
                .shape(1)
                .pressedColors("#007BA1", "#005B81")
                .paddingAll(16f)
                .applyTo(addButton);
    }

    private void setListeners() {
        // 選學年期
        selectSemesterLayout.setOnClickListener(this::onSelectSemesterClick);

        // 依時間新舊排序
        sortDateLayout.setOnClickListener(this::onSortDateClick);

        // 添加相簿
        addButton.setOnClickListener(this::onAddAlbumClick);
    }

    private void onSelectSemesterClick(View v) {
        // 防止手速過快
        if (appSession.isRapidClick()) {
            return;
        }

        // The picked entry reaches onSemesterPicked, which reads the text field that showSemesters
        // added to each entry.
        AlertDialogBuilder.with(context)
                .setTitle("請選擇學年期")
                .setCancelable(false)
                .setItems(semesterList, this::onSemesterPicked)
                .showList();
    }

    private void onSortDateClick(View v) {
        // The icon's rotation holds the sort state: 0 means newest first and 180 means oldest
        // first. Each tap flips both the icon and sortOrder.
        if (sortDateIcon.getRotation() == 0) {
            sortDateIcon.setRotation(180);
            sortOrder = "asc";
        } else {
            sortDateIcon.setRotation(0);
            sortOrder = "desc";
        }

        // Only re-sorts the albums already loaded, with no new request. refresh redraws the
        // adapter, which holds this same list.
        sortAlbums();
        if (albumAdapter != null) {
            albumAdapter.refresh();
        }
    }

    private void onAddAlbumClick(View view) {
        // 防止手速過快
        if (appSession.isRapidClick()) {
            return;
        }

        Intent intent = new Intent(context, AlbumEditActivity.class);
        // After the editor closes, onResume reloads the current semester, so a new album appears.
        intent.putExtra("editType", "create");
        intent.putExtra("albumType", "school");
        startActivity(intent);
    }

    private void onAlbumClick(JSONObject data, View v) {
        // 防止手速過快
        if (appSession.isRapidClick()) {
            return;
        }

        Intent intent = new Intent(context, AlbumPhotoListActivity.class);
        intent.putExtra("albumType", "school");
        // The whole album object travels as a JSON string, because an Intent extra cannot carry a
        // JSONObject itself.
        intent.putExtra("albumData", data.toString());
        startActivity(intent);
    }

    private void onSemesterPicked(DialogInterface dialog, int which, JSONObject data) {
        // An entry without k yields an empty string, and loadAlbums then returns without loading
        // anything.
        String semester = data.optString("k");
        String text = data.optString("text");

        semesterText.setText(text);
        loadAlbums(semester);
    }


    private void updateAddButtonVisibility() {
        // 只有 sch 身分顯示新增相簿按鈕
        if ("sch".equals(userInfo.getUserType())) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * API 請求相關
     */
    private void loadSemesters() {
        try {
            showLoading(getString(R.string.loading));
            JSONObject data = new JSONObject();

            String targetUrl = String.format("%s/album001_01/r/form1_body1_seyear", ApiUrls.getBasePath());
            ApiRequest api = new ApiRequest(appSession.getTargetUrlBase(), targetUrl);
            api.setParams(data).setToken(appSession.getAccessToken()).send("GET", new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(JSONArray resultList, JSONObject pageResult) {
                    AppLog.d("API_SUCCESS", "form1_body1_seyear = " + resultList.toString());

                    try {
                        // Errors from building the picker list are printed, and finally closes the
                        // progress dialog either way.
                        showSemesters(resultList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dismissLoading();
                    }
                }

                @Override
                public void onError(String error) {
                    AppLog.d("API_FAIL", "form1_body1_seyear = " + error);
                    dismissLoading();
                    // A fragment detached meanwhile (the screen was left) shows no error: its
                    // getString would throw.
                    if (!isAdded()) {
                        return;
                    }
                    AlertDialogBuilder.with(context)
                            .setTitle(getString(R.string.error))
                            .setMessage(error)
                            .show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAlbums(String semester) {
        try {
            if (StringUtil.isBlank(semester)) {
                return;
            }

            // Stored before the request is sent, so onResume repeats this semester even if the
            // request fails.
            selectedSemester = semester;
            showLoading(getString(R.string.loading));
            JSONObject data = new JSONObject();
            data.put("seyear", semester);

            String targetUrl = String.format("%s/album001_01/r/table1", ApiUrls.getBasePath());
            ApiRequest api = new ApiRequest(appSession.getTargetUrlBase(), targetUrl);
            // The server is asked for creTime,desc order, but showAlbums re-sorts locally by
            // sortOrder anyway.
            api.setParams(data).setPaging(0, 0, "creTime,desc").setToken(appSession.getAccessToken()).send("GET", new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(JSONArray resultList, JSONObject pageResult) {
                    AppLog.d("API_SUCCESS", "table1 = " + resultList.toString());

                    try {
                        showAlbums(resultList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dismissLoading();
                    }
                }

                @Override
                public void onError(String error) {
                    AppLog.d("API_FAIL", "table1 = "+error);
                    dismissLoading();
                    if (!isAdded()) {
                        return;
                    }
                    AlertDialogBuilder.with(context)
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
     * UI相關
     */
    private void showLoading(String message) {
        // One dialog is created lazily and then reused. While it shows, a further call neither
        // opens a second dialog nor changes the message. A single dismissLoading closes it for
        // every request that called showLoading.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(message);
            loadingDialog.show();
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showSemesters(JSONArray resultList) {
        try {
            // 沒資料就不用往下執行
            if (resultList == null || resultList.length() <= 0) {
                return;
            }

            // Each entry gets a text copy of its v value, the field that onSemesterPicked reads
            // back.
            for (int i = 0; i < resultList.length(); i++) {
                JSONObject item = resultList.optJSONObject(i);
                String k = item.optString("k");
                String text = item.optString("v");
                item.put("text", text);

                // 與 userInfo.getCurrentSemester() 相同的學年期設為目前選取
                if (userInfo.getCurrentSemester().equals(k)) {
                    selectedSemester = k;
                    semesterText.setText(text);

                    // 拿到 selectedSemester, 再去載入該學年期的資料
                    loadAlbums(selectedSemester);
                }
            }

            // The received array itself becomes the picker list, including the added text fields.
            // A null or empty result returns earlier and leaves the previous list in place.
            semesterList = resultList;
            AppLog.d(logTag, "semesterList = " + semesterList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAlbums(JSONArray resultList) {
        try {
            albumList.clear();

            for (int i = 0; i < resultList.length(); i++) {
                JSONObject item = resultList.optJSONObject(i);
                String viewStatus = item.optString("viewStatus");
                String creUser = item.optString("creUser");

                // viewStatus = 1 時，只有 ApiUrls.l() 成立或自己建立的相簿才列出
                if (!"1".equals(viewStatus) || ApiUrls.isAdmin() || userInfo.getUserId().equals(creUser)) {
                    albumList.add(item);
                }
            }
            sortAlbums();

            // 設置 RecyclerView 的 LayoutManager 為 GridLayoutManager，每行兩個項目
            albumRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));

            albumAdapter = new AlbumAdapter(context, R.layout.item_album_main, this::bindAlbumItem);
            albumRecyclerView.setAdapter(albumAdapter);
            albumAdapter.setData(albumList);

            // 如果沒有資料，就顯示 noDataLayout
            noDataView.setVisibility(albumList.size() == 0 ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sortAlbums() {
        // Sorts albumList in place. compareAlbumsByTime reads sortOrder at the moment of sorting,
        // so the current toggle state always applies.
        Collections.sort(albumList, this::compareAlbumsByTime);
    }

    private void bindAlbumItem(ItemViewHolder holder, JSONObject item, int position) {
        try {
            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            ImageView albumImage = (ImageView) holder.getView(R.id.albumTitleImage);
            AlleTextView albumNameText = (AlleTextView) holder.getView(R.id.albumTitleText);
            AlleTextView semesterTitleText = (AlleTextView) holder.getView(R.id.semesterText);
            LinearLayout countLayout = (LinearLayout) holder.getView(R.id.coverApplyLayout);
            AlleTextView countLabel = (AlleTextView) holder.getView(R.id.coverApplyCountText);
            AlleTextView photoCount = (AlleTextView) holder.getView(R.id.countText);
            AlleTextView more = (AlleTextView) holder.getView(R.id.albumInfoText);

            // 設定左右 margin
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) layout.getLayoutParams();
            // In the two-wide grid, even positions form the left column and get a right margin,
            // and odd positions get a left margin. For example, positions 0 and 1 share the first
            // row, with two marginPlusHalf gaps between them.
            if (position % 2 == 0) {
                params.rightMargin = Math.round(marginPlusHalf);
            } else {
                params.leftMargin = Math.round(marginPlusHalf);
            }

            String seyear = item.optString("seyear");
            String albumName = item.optString("albumName");
            int photoTotal = item.optInt("photoCount");
            int blockedPhoto = item.optInt("blockCount");
            String creUserName = item.optString("creUserName");
            String creTime = item.optString("creTime");

            JSONArray arrayAttachments;
            // Only the first fileUploadAuth entry serves as the cover. If the key is absent or the
            // array is empty, the uuid, name and lastModified all become empty strings.
            if (item.has("fileUploadAuth")) {
                arrayAttachments = item.optJSONArray("fileUploadAuth");
            } else {
                arrayAttachments = new JSONArray();
            }
            String fileUuid = arrayAttachments.length() > 0 ? arrayAttachments.optJSONObject(0).optString("fileUploadAuthUuid") : "";
            String fileName = arrayAttachments.length() > 0 ? arrayAttachments.optJSONObject(0).optString("fileUploadAuthName") : "";
            String lastModified = arrayAttachments.length() > 0 ? arrayAttachments.optJSONObject(0).optString("lastModified") : "";

            // 名稱
            albumNameText.setText(albumName);

            // 學年 (ex : 113學年)
            semesterTitleText.setText(seyear + "學年");

            // sch 身分且有 blockCount 時顯示數量
            if ("sch".equals(userInfo.getUserType()) && blockedPhoto > 0) {
                countLayout.setVisibility(View.VISIBLE);
                countLabel.setText(String.valueOf(blockedPhoto));
            } else {
                countLayout.setVisibility(View.GONE);
            }

            // 張數
            photoCount.setText(String.format("%s張", photoTotal));

            // 建立者, 建立時間
            more.setText(String.format("%s %s", creUserName, DateUtil.format(creTime, "YYY-MM-dd")));

            if (!StringUtil.isBlank(fileUuid)) {
                // The thumbnail URL is the session's target base, then a fixed path, then the
                // cover uuid.
                String fileUrl = appSession.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + fileUuid);
                String decryptedFileUrl = PermissionUtil.getCacheKey(fileUrl, fileName, lastModified);

                // With a blank key, Glide caches by URL alone. Otherwise the ObjectKey signature
                // becomes part of the cache key, so a new key value for the same URL fetches the
                // image again instead of reusing the cached one.
                if (StringUtil.isBlank(decryptedFileUrl)) {
                    Glide.with(this)
                            .load(fileUrl)
                            .placeholder(R.drawable.icon_album_photo_default)
                            .into(albumImage);

                } else {
                    // 以 PermissionUtil.r 的結果作為 ObjectKey
                    Glide.with(this)
                            .load(fileUrl)
                            .signature(new ObjectKey(decryptedFileUrl))
                            .placeholder(R.drawable.icon_album_photo_default)
                            .into(albumImage);
                }

            } else {
                // 沒有封面檔案，使用預設 icon
                Glide.with(this)
                        .load(R.drawable.icon_album_photo_default)
                        .into(albumImage);
            }

            // OnClickListener 設定在 layout
            layout.setOnClickListener(v -> onAlbumClick(item, v));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares creTime values as plain strings, and desc swaps the operands so the greater string
     * comes first. For example, with a = "15" and b = "20", desc returns "20".compareTo("15") > 0,
     * placing b first. A missing creTime becomes an empty string, which sorts last in desc and
     * first in asc.
     */
    private int compareAlbumsByTime(JSONObject a, JSONObject b) {
        if ("desc".equals(sortOrder)) {
            return b.optString("creTime").compareTo(a.optString("creTime"));
        } else {
            return a.optString("creTime").compareTo(b.optString("creTime"));
        }
    }
}
