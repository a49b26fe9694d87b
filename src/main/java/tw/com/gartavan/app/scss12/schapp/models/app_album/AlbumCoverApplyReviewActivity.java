/*
 * Shows a reviewer the album photo applications returned by the album003 table1 endpoint, with
 * statusTab "1", and lets them approve or reject each one. onResume starts loadApplyList; on
 * success bindList builds a new AlbumAdapter, and bindItem fills each card. Each card's buttons
 * open a confirm dialog, and a confirmed choice posts the entry's uuid through agree or disagree.
 * On success that request calls loadApplyList again, so the list refreshes. One lazily created
 * progress dialog covers both the action request and the reload that follows it.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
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
import core.AppSettings;

import config.ApiUrls;

import base.BaseActivity;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

import network.ApiRequest;

import util.DateUtil;

import account.AccountManager;

import model.UserProfile;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

public class AlbumCoverApplyReviewActivity extends BaseActivity {

    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Set in initViews and read by every request for the base URL and access token, and by the
     * click handlers for the rapid-click check.
     */
    private AppSettings settings;
    private UserProfile userProfile;
    /**
     * Created on the first showProgress call and reused after that, so only one loading dialog
     * ever exists for this activity.
     */
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    /**
     * Replaced with a new instance on every successful load, never updated in place.
     */
    private AlbumAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_cover_apply_review);
        // Runs before the first onResume, so settings and recyclerView are ready when
        // loadApplyList runs.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, not in onCreate, also refreshes the list each time the user returns to
        // this screen.
        loadApplyList();
    }

    private void initData() {
    }

    /**
     * One try covers every step, so an exception in an early step skips the later ones, such as
     * listeners and the navigation bar, without any message.
     */
    private void initViews() {
        try {
            settings = AppSettings.getInstance();
            userProfile = AccountManager.getInstance().getCurrentUser();
            findViews();
            initData();
            initListeners();
            setupNavigationBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        recyclerView = findViewById(R.id.applyRecyclerView);
    }

    private void initListeners() {
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                v -> goBack()
        ));
        navigationBar.setTitleText("肖像權遮蔽申請");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces it otherwise, so a restored
        // fragment is swapped out rather than stacked under a second bar.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    /**
     * Sends GET with the query statusTab=1. On success the rows are bound and the dialog is
     * closed. On failure the dialog is closed and the error text is shown in an alert.
     */
    private void loadApplyList() {
        try {
            // If an agree or disagree request already opened the dialog, showProgress does nothing
            // here, and this request's callback closes that same dialog.
            showProgress(getString(R.string.loading));
            String url = String.format("%s/album003/r/table1", ApiUrls.getServerUrl());
            JSONObject query = new JSONObject();
            query.put("statusTab", "1");
            new ApiRequest(settings.getTargetUrlBase(), url)
                    .setQuery(query)
                    .setToken(settings.getAccessToken())
                    .send("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray array, JSONObject response) {
                            AppLog.log("API_SUCCESS", "table1 = " + array.toString());
                            try {
                                bindList(array);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs in finally, so a binding exception still closes the loading
                                // dialog.
                                dismissProgress();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.log("API_FAIL", "table1 = " + errorMessage);
                            dismissProgress();
                            AlertDialogBuilder.with(AlbumCoverApplyReviewActivity.this)
                                    .setTitle(getString(R.string.error)).setMessage(errorMessage).show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the JSONArray into a List, then attaches a fresh LinearLayoutManager and adapter, so
     * the previous rows are dropped. An empty array gives an empty list.
     */
    private void bindList(JSONArray data) {
        try {
            List<JSONObject> dataList = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                dataList.add(data.getJSONObject(i));
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // Each row is inflated from item_album_cover_apply, and the adapter calls bindItem
            // back to fill it.
            adapter = new AlbumAdapter(this, R.layout.item_album_cover_apply, (holder, item, position) -> {
                bindItem(holder, item, position);
            });
            recyclerView.setAdapter(adapter);
            adapter.setItems(dataList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the row's JSON fields, styles the two buttons, picks the album icon, builds the
     * applicant text, loads the thumbnail and wires the buttons to this row's uuid. Any exception
     * leaves the row partly filled.
     */
    private void bindItem(ItemViewHolder holder, JSONObject item, int position) {
        try {
            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            RoundedImageView image = (RoundedImageView) holder.getView(R.id.image);
            ImageView albumTypePic = (ImageView) holder.getView(R.id.albumTypePic);
            AlleTextView albumNameText = (AlleTextView) holder.getView(R.id.albumNameText);
            AlleTextView photoNameText = (AlleTextView) holder.getView(R.id.photoNameText);
            AlleTextView applyReasonText = (AlleTextView) holder.getView(R.id.applyReasonText);
            AlleTextView disagreeBtn = (AlleTextView) holder.getView(R.id.disagreeBtn);
            AlleTextView agreeBtn = (AlleTextView) holder.getView(R.id.agreeBtn);
            ViewStyler.with(this).setColors("#FF6B6B", "#DF4B4B").setCornerRadius(50f).setElevation(6f).applyTo(disagreeBtn);
            ViewStyler.with(this).setColors("#007BA1", "#005B81").setCornerRadius(50f).setElevation(6f).applyTo(agreeBtn);
            String uuid = item.optString("uuid");
            String type = item.optString("type");

            String albumName = item.optString("albumName");
            // A missing picName falls back to this literal, which also sets the grey color below.
            // A picName that equals it gets the same grey.
            String picName = item.optString("picName", "尚無標題");
            String stds = item.optString("stds");
            String applyReason = item.optString("applyReason");
            String applyUserPos = item.optString("applyUserPos");
            String applyUserName = item.optString("applyUserName");
            // A blank applyTime becomes an empty string, so the applicant line then starts
            // directly with the position.
            String applyTime = StringUtil.isBlank(item.optString("applyTime")) ? "" : DateUtil.formatDate(item.optString("applyTime"), "YYY-MM-dd ");

            // A missing or non-array fileUploadAuth becomes an empty array, so the three reads
            // below give empty strings.
            JSONArray fileUploadAuth = item.optJSONArray("fileUploadAuth") != null ? item.optJSONArray("fileUploadAuth") : new JSONArray();

            // Only the first upload entry supplies the thumbnail's uuid, name and modification
            // time.
            String uploadUuid = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthUuid") : "";
            String uploadName = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthName") : "";
            String uploadModTime = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthModTime") : "";

            // Only type "1" gets the icon_album_school drawable with a blue tint. Any other value,
            // including a missing one read as "", gets icon_album_class with a red tint.
            if ("1".equals(type)) {
                albumTypePic.setImageResource(R.drawable.icon_album_school);
                albumTypePic.setImageTintList(ColorStateList.valueOf(Color.parseColor("#005FAD")));
            } else {
                albumTypePic.setImageResource(R.drawable.icon_album_class);
                albumTypePic.setImageTintList(ColorStateList.valueOf(Color.parseColor("#E0315A")));
            }
            albumNameText.setText(albumName);
            photoNameText.setTextColor(Color.parseColor("尚無標題".equals(picName) ? "#E1E1E1" : "#596B7E"));
            photoNameText.setText(picName);
            // The four parts are joined with no separators. For example, an empty time, position
            // "P", name "N", stds "S" and reason "R" give "PNS提出", a newline, then "理由 R".
            applyReasonText.setText(String.format("%s%s%s%s提出\n理由 %s", applyTime, applyUserPos, applyUserName, stds, applyReason));

            // Without an upload uuid, the placeholder drawable itself is loaded, so a recycled row
            // doesn't keep another row's image.
            if (!StringUtil.isBlank(uploadUuid)) {
                String thumbnailUrl = settings.getTargetUrlBase().concat("/web-root/open/file/d/" + uploadUuid);
                // Used as the Glide signature, which is part of Glide's cache key, so a new key
                // stops an older cached image for the same URL from being reused.
                String cacheKey = PermissionUtil.getCacheKey(thumbnailUrl, uploadName, uploadModTime);
                // A blank key skips the signature, and Glide then caches by URL alone.
                if (!StringUtil.isBlank(cacheKey)) {
                    Glide.with(this)
                            .load(thumbnailUrl)
                            .signature(new ObjectKey(cacheKey))
                            .placeholder(R.drawable.icon_picture)
                            .into(image);
                } else {
                    Glide.with(this)
                            .load(thumbnailUrl)
                            .placeholder(R.drawable.icon_picture)
                            .into(image);
                }
            } else {
                Glide.with(this)
                        .load(R.drawable.icon_picture)
                        .into(image);
            }

            String uuidFinal = uuid;
            disagreeBtn.setOnClickListener(v -> onDisagreeClick(uuidFinal, v));
            agreeBtn.setOnClickListener(v -> onAgreeClick(uuidFinal, v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts {"uuid": uuid} as the body. On success it reloads the list, which closes the dialog.
     * On failure it closes the dialog and shows the error.
     */
    private void agree(String uuid) {
        try {
            showProgress(getString(R.string.loading));
            String url = String.format("%s/album003/u/table1_body8_agree", ApiUrls.getServerUrl());
            JSONObject query = new JSONObject();
            query.put("uuid", uuid);
            new ApiRequest(settings.getTargetUrlBase(), url)
                    .setBody(query)
                    .setToken(settings.getAccessToken())
                    .send("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray jsonArray, JSONObject response) {
                            AppLog.log("API_SUCCESS", "table1_body8_agree = " + jsonArray.toString());
                            try {
                                // The progress dialog is still open. loadApplyList keeps it open
                                // and closes it once the reload finishes.
                                loadApplyList();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Closes the dialog here, since a throw means the reload never got
                                // as far as closing it.
                                dismissProgress();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.log("API_FAIL", "table1_body8_agree = " + errorMessage);
                            dismissProgress();
                            AlertDialogBuilder.with(AlbumCoverApplyReviewActivity.this)
                                    .setTitle(getString(R.string.error)).setMessage(errorMessage).show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like agree, but posts the uuid to the disagree endpoint, then reloads the list or
     * shows the error in the same way.
     */
    private void disagree(String uuid) {
        try {
            showProgress(getString(R.string.loading));
            String url = String.format("%s/album003/u/table1_body8_disagree", ApiUrls.getServerUrl());
            JSONObject query = new JSONObject();
            query.put("uuid", uuid);
            new ApiRequest(settings.getTargetUrlBase(), url)
                    .setBody(query)
                    .setToken(settings.getAccessToken())
                    .send("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray jsonArray, JSONObject response) {
                            AppLog.log("API_SUCCESS", "table1_body8_disagree = " + jsonArray.toString());
                            try {
                                loadApplyList();
                            } catch (Exception e) {
                                e.printStackTrace();
                                dismissProgress();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AppLog.log("API_FAIL", "table1_body8_disagree = " + errorMessage);
                            dismissProgress();
                            AlertDialogBuilder.with(AlbumCoverApplyReviewActivity.this)
                                    .setTitle(getString(R.string.error)).setMessage(errorMessage).show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void goBack() {
        finish();
    }

    private void onAgreeClick(String uuid, View v) {
        // When settings reports a rapid click, the tap is ignored, so a double tap can't open two
        // confirm dialogs.
        if (settings.isRapidClick()) {
            return;
        }
        // The dialog can't be cancelled by tapping outside it. Only the positive button sends the
        // request, and the negative button just closes the dialog.
        AlertDialogBuilder.with(this).setCancelable(false).setMessage("確定同意該相片申請？")
                .setPositiveButton("是", view -> onAgreeConfirmed(uuid, view))
                .setNegativeButton("否", null).show();
    }

    private void onAgreeConfirmed(String uuid, View v) {
        agree(uuid);
    }

    private void onDisagreeClick(String uuid, View v) {
        if (settings.isRapidClick()) {
            return;
        }
        AlertDialogBuilder.with(this).setCancelable(false).setMessage("確定不同意該相片申請？")
                .setPositiveButton("是", view -> onDisagreeConfirmed(uuid, view))
                .setNegativeButton("否", null).show();
    }

    private void onDisagreeConfirmed(String uuid, View v) {
        disagree(uuid);
    }

    /**
     * If the dialog is already showing, the new message is not applied.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * Safe to call when no dialog was created or it is already closed.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
