/*
 * Shows one channel announcement and lets the user like, share, subscribe, edit or review it.
 * onCreate stores the GlobalConfig session and sets the layout, then setupPage reads the item JSON
 * from the intent, builds the navigation bar, looks up views and wires listeners before any
 * request is sent. Every server call goes through ApiClient3, and each response returns to
 * onApiResponse, which dispatches on the API name. A getEduAnnpush response flows into bindDetail,
 * which fills the views and stores the record in detailObject for later handlers. Like, approve,
 * subscribe and edit results all end in reloadDetail, and several also set RESULT_OK for the
 * calling screen.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.flexbox.FlexboxLayout;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.util.AnalyticsTracker;

import util.DateUtil;

import download.DownloadListener;
import download.FileDownloader;
import files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import dialogs.PreviewDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;

import api.ApiClient3;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

/**
 * Implementing ApiCallback routes ApiClient3 results to onApiResponse and onRequestError;
 * implementing DownloadListener lets FileDownloader report finished attachment downloads to
 * onDownloadComplete.
 */
public class AppChannelDetailActivity
        extends BaseActivity
        implements ApiCallback, DownloadListener {

    /**
     * Read from the "tg_chat_uuid" extra and only forwarded to the edit screen.
     */
    private String tgChatUuid;
    /**
     * The simple class name, the text after the last dot, used as the log tag. For example
     * "a.b.AppChannelDetailActivity" gives "AppChannelDetailActivity", and a name with no dot is
     * kept whole because lastIndexOf returns -1 and 1 is added.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    /**
     * Assigned in onCreate before setupPage runs, because listeners and every request read the
     * base URL, access token, screen size and rapid-click guard from it.
     */
    private GlobalConfig session;
    /**
     * Filled by loadRoles from the getOption response; roleMap keys each role object by its
     * "value" string, so a later role with the same value replaces the earlier one.
     */
    private JSONArray roleList = new JSONArray();
    private final HashMap roleMap = new HashMap();

    private ImageView photoView;
    private ImageView likeIcon;
    private AlleTextView titleText;
    private AlleTextView dateText;
    private AlleTextView contentText;
    private AlleTextView readCountText;
    private AlleTextView likeCountText;
    private AlleTextView likeText;
    private AlleTextView issueText;
    private LinearLayout fileLayout;
    private LinearLayout picLayout;
    private LinearLayout urlLayout;
    private RelativeLayout calcLayout;
    private LinearLayout likeButton;
    private LinearLayout shareButton;
    /**
     * Holds at most one dialog at a time; reloadDetail dismisses the old one before creating the
     * next.
     */
    private ProgressDialog progressDialog;

    private LinearLayout readAuthLayout;
    private UserProfile userProfile;
    private LayoutInflater inflater;
    /**
     * The item handed in by the caller through the "data" extra; its "uuid" identifies the
     * announcement in reload, like, read, approve and share. If parsing fails it stays the empty
     * object set here.
     */
    private JSONObject dataObject     = new JSONObject();
    /**
     * The first record of the latest getEduAnnpush response, set in bindDetail. Subscribe, edit,
     * settings and tracking read it, so before the first response optString returns "" and
     * optBoolean returns false.
     */
    private JSONObject detailObject   = new JSONObject();

    /**
     * Used for photos flagged isNew, whose filepath is loaded as-is rather than prefixed with the
     * base URL.
     */
    private void showPreviewDialog(String url) {
        PreviewDialog previewDialog = new PreviewDialog(this, url);
        previewDialog.show();
    }



    private void loadIntentData() {

        // When the caller asks for it, RESULT_OK is set at once, so the caller receives OK even if
        // the user leaves without changing anything.
        if (getIntent().hasExtra("setResult_OK") &&
            getIntent().getBooleanExtra("setResult_OK", false)) {
            setResult(RESULT_OK, getIntent());
        }
        // unpack extra key-value
        String strJSON         = getIntent().getStringExtra("data");
        // These flags are read before parsing, so they keep their values even when the JSON is
        // bad.
        isFromList             = getIntent().getBooleanExtra("isFromList", false);
        showManageView         = getIntent().getBooleanExtra("showManageView", false);
        tgChatUuid             = getIntent().getStringExtra("tg_chat_uuid");

        // Logs the raw extra before parsing, so a malformed payload is still visible in the log.
        AppLog.debug(className, "getDataFromIntent="+strJSON);

        try {
            // On a JSONException the stack trace is printed and dataObject keeps its previous
            // value, so later lookups return empty strings.
            dataObject = new JSONObject(strJSON);

            // list_type is only read when the page was opened from a list.
            if(isFromList)
                list_type  = getIntent().getStringExtra("list_type");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the profile and inflater must exist before views are built, loadIntentData
     * must run before the navigation title is read, and findViews must run before
     * setClickListeners and before any response can reach bindDetail.
     */
    private void setupPage() {

        userProfile = AccountManager.getInstance(this).getUserProfile();

        inflater = LayoutInflater.from(this);

        loadIntentData();

        // An error dialog whose button closes the page; returning here skips view lookup and every
        // request.
        if (dataObject == null) {
            new AlertDialog
                    .Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("資料異常")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closePage();
                        }
                    })
                    .show();
            return ;
        }
        // The title comes from the intent data, not from the server record, so it shows before the
        // detail loads.
        setupNavigationBar(dataObject.optString("channel_name"));

        findViews();
        setClickListeners();

        // The detail is requested for every user type, but only non-tourists load role options and
        // mark the item as read.
        reloadDetail();
        if(!userProfile.getUserType().equals("tourist")) {
            loadOptions();
            markRead();
        } else {
            // Tourists get the like, share, subscribe, position and subscription views hidden,
            // which leaves them no control that sends a user action.
            likeButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
            positionText.setVisibility(View.GONE);
            subLayout.setVisibility(View.GONE);
        }

    }

    /* control mechanisms */
    private boolean isFromList = false;
    /**
     * When set from the intent, bindDetail shows the settings button.
     */
    private boolean showManageView = false;
    /**
     * The single exit used by the back button, the back key, error dialogs and the settings
     * action.
     */
    public void closePage() {
        finish();
    }

    private void onBackClicked(View view) {
        closePage();
    }

    /**
     * Clears the container and adds one row per attachment entry. A JSONException in one entry
     * skips only that entry, and missing filename or filepath keys become "".
     */
    private void addAttachmentViews(JSONArray files,
                                    LinearLayout parentLayout,
                                    boolean      isReaded) {
        parentLayout.removeAllViews();
        for (int i=0; i<files.length(); i++) {
            try {
                JSONObject file = files.getJSONObject(i);
                String filename = file.has("filename") ? file.getString("filename") : "";
                String filepath = file.has("filepath") ? file.getString("filepath") : "";
                boolean isNew   = file.has("isNew") && file.getBoolean("isNew");

                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout fileLayout = view.findViewById(R.id.layout);
                AlleTextView filenameText = view.findViewById(R.id.nameText);
                ImageView delBtn = view.findViewById(R.id.delBtn);
                ImageView iconImage = view.findViewById(R.id.iconImage);

                iconImage.setImageResource(R.drawable.icon_file_blue2);

                // The top margin spaces the rows vertically within the parent LinearLayout.
                ViewGroup.MarginLayoutParams fileLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                fileLayoutParams.setMargins(0, (int)getResources().getDimension(R.dimen.margin_half), 0, 0);
                view.setLayoutParams(fileLayoutParams);

                filenameText.setText(filename);

                // Tapping a row downloads the file; the result comes back through
                // onDownloadComplete, which opens it.
                fileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The relative filepath is appended to the base URL by plain
                        // concatenation, so no separator is inserted between them.
                        String url = session.getTargetUrlBase().concat(filepath);
                        FileDownloader.download(AppChannelDetailActivity.this, url, filename);
                    }
                });

				/* 在清單不顯示刪除檔案 */
                delBtn.setVisibility(View.GONE);

                // Rows are added in array order, so attachments appear in the order the server
                // sent them.
                parentLayout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /* data loading mechanisms */
    private void bindDetail(JSONArray dataArray, JSONObject ticket) throws JSONException {

        // Reached only from the getEduAnnpush response. An empty array shows an error dialog that
        // closes the page, and no view is filled.
        if (dataArray.length() < 1) {
            new AlertDialog
                    .Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("資料回傳異常")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closePage();
                        }
                    })
                    .show();
            return ;
        }

        // Only the first record is used; any further elements are ignored.
        JSONObject data = dataArray.getJSONObject(0);

        // Stored before trackView and before the listeners read it, so both see the record being
        // bound now.
        detailObject = data;
        AppLog.debug(className, "setData: " + detailObject.toString(4));

        // Runs on every bind, so each reload after a like, subscribe, approve or edit logs another
        // view event.
        trackView();

        String title        = data.optString("title");
        String content      = data.optString("content");
        String coverImg     = data.optString("cover");
        // The cover URL is built even when cover is empty, but it is only loaded when cover is
        // non-empty.
        String coverUrl     = GlobalConfig.getInstance().getTargetUrlBase().concat(coverImg);
        String sdate        = data.optString("sdate");
        String dateStr        = DateUtil.formatDisplayDate(sdate, 3);
        int viewCount       = data.optInt("view_count");
        int likeCount       = data.optInt("like_count");
        boolean isLiked     = data.optBoolean("is_like");
        String status       = data.optString("status");
        JSONArray managerNo = data.optJSONArray("manager");
        String isPublic     = data.optString("is_public");
        String allIssueName = data.optString("issue_name");
        // Comma-separated issue names are joined into hashtags: "a,b" becomes "#a #b". The first
        // name gets "#" alone, and each later one is appended after a space.
        String[] issueName = allIssueName.split(",");
        String IssueName = "";
        for(String str : issueName) {
            if(IssueName.isEmpty())
                IssueName = "#".concat(str);
            else
                IssueName = String.format("%s #%s", IssueName, str);
        }

        // An empty cover hides the photo view; otherwise Glide loads it with a placeholder,
        // resized to the screen dimensions.
        if (coverImg.isEmpty()) {
            photoView.setVisibility(View.GONE);
        }
        else
            Glide.with(this)
                    .load(coverUrl)
                    .apply(new RequestOptions().placeholder(R.drawable.icon_camera_white).override(session.getScreenWidth(), session.getScreenHeight()))
                    .into(photoView);


        /* data binding */
        titleText.setText(title);

        contentText.setText(content);
        dateText.setText(dateStr);
        readCountText.setText(String.valueOf(viewCount));
        likeCountText.setText(String.valueOf(likeCount));
        issueText.setText(IssueName);
        // A liked item gets the blue icon and blue label and count; a record that is not liked
        // leaves these views as they are.
        if(isLiked) {
            likeIcon.setImageResource(R.drawable.icon_thumbs_up_blue);

            likeText.setTextColor(Color.parseColor("#1e3b9d"));
            likeCountText.setTextColor(Color.parseColor("#1e3b9d"));
        }

        //calc status layout
        calcLayout.setVisibility(View.VISIBLE);

        /* load files */
        fileLayout.removeAllViews();
        picLayout.removeAllViews();
        urlLayout.removeAllViews();
        // The link list comes from "url", while attachments and photos come from
        // attfile.attachment and attfile.photo. Missing keys become empty arrays, so each
        // container is simply cleared. An exception here stops the remaining lists from being
        // built.
        try {
            JSONArray urlList = data.has("url") ?
                                data.getJSONArray("url") : new JSONArray();
            JSONObject attfile = data.has("attfile") ?
                                 data.getJSONObject("attfile") : new JSONObject();
            JSONArray attachFileList = attfile.has("attachment") ?
                                       attfile.getJSONArray("attachment") : new JSONArray();
            JSONArray pictureList = attfile.has("photo") ?
                                    attfile.getJSONArray("photo") : new JSONArray();
            addAttachmentViews(attachFileList, fileLayout, true);
            addPhotoViews(pictureList, picLayout, true);
            addUrlViews(urlList, urlLayout, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The period reads "start 至 end", with both dates formatted by DateUtil.formatDate.
        String con_name = data.optString("con_name");
        String edate = data.optString("edate");
        String timePeriod = String.format("%s 至 %s",
                DateUtil.formatDate(sdate, true, "8"),
                DateUtil.formatDate(edate, true, "8"));
        JSONArray sendto_name = data.optJSONArray("sendto_name");


        // The recipient chips are rebuilt on every bind, one inflated item per name in
        // sendto_name.
        notiLayout.removeAllViews();
        for (int i = 0; i < sendto_name.length(); i++) {
            String tmp_notiName = sendto_name.getString(i);
            View view = inflater.inflate(R.layout.models_app_channel_detail_noti_item, null, false);

            AlleTextView notiText     = view.findViewById(R.id.notiText);
            notiText.setText(tmp_notiName);
            notiLayout.addView(view);
        }
        teamNameText.setText(con_name);
        duringText.setText(timePeriod);
        // An is_public value of "1" selects the open-reading text. Any other value hides the share
        // button and aligns the like button to the right of its RelativeLayout parent.
        if(isPublic.equals("1")) {
            readText.setText("公開閱覽不限對象");
        } else {
            readText.setText("限發送對象可瀏覽閱讀");
            shareButton.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) likeButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        // Every management control is reset before permissions are applied, so a rebind after a
        // status change leaves no buttons from the previous state. The delete button uses
        // INVISIBLE and keeps its space, while the others use GONE.
        deleteButton.setVisibility(View.INVISIBLE);
        editButton.setVisibility(View.GONE);
        rejectButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);

        reviewLayout.setVisibility(View.GONE);
        settingButton.setVisibility(View.GONE);

        // Managers of the item's schno see the review area and the edit button. Reviewers also get
        // delete when status is "1", and reject and confirm when status is "2".
        if(ChannelPermission.canManage(data.optString("schno"))) {
            reviewLayout.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);

            if( ChannelPermission.isReviewer ) {

                if("1".equals(status)) {
                    deleteButton.setVisibility(View.VISIBLE);
                }
                if("2".equals(status)) {
                    rejectButton.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // The channel name and logo are taken from the server record; the logo loads only when
        // channel_logo is non-empty.
        channelText.setText(data.optString("channel_name"));

        String headshotUrl = data.optString("channel_logo");
        if(!headshotUrl.isEmpty()) {
            String url = GlobalConfig.getInstance().getTargetUrlBase().concat(headshotUrl);
            Glide.with(this)
                    .load(url)
                    .placeholder(R.drawable.icon_camera_white)
                    .into(headshotPic);
        }

        //SET MEMBER
        countText.setText(String.format("%d人", data.optInt("subscribe_count")));

        // The settings button depends only on the intent flag, checked after the reset above.
        if(showManageView) {
            settingButton.setVisibility(View.VISIBLE);
        }
        // A forced subscription takes priority: it shows the crown icon as subscribed whatever
        // "subscribe" holds, and the subscribe button ignores taps. Otherwise "subscribe" picks
        // between the filled star and the hollow star.
        if(data.optBoolean("subscribe_force")) {
            subscribeIcon.setImageResource(R.drawable.icon_crown_yellow);
            subscribeText.setText("已訂閱");
            subscribeText.setTextColor(Color.parseColor("#2d528d"));
        } else {
            if(detailObject.optBoolean("subscribe")) {
                subscribeIcon.setImageResource(R.drawable.icon_star_yellow2);
                subscribeText.setText("已訂閱");
                subscribeText.setTextColor(Color.parseColor("#2d528d"));
            } else {
                subscribeIcon.setImageResource(R.drawable.icon_star_hollow_yellow);
                subscribeText.setText("關注訂閱");
                subscribeText.setTextColor(Color.parseColor("#a2a2a2"));
            }
        }

    }

    /**
     * These are the channel header, recipient and review-area views; findViews assigns them and
     * bindDetail drives their visibility.
     */
    private ImageView headshotPic;
    private AlleTextView channelText;
    private AlleTextView countText;
    private AlleTextView positionText;
    private AlleTextView subscribeText;
    private LinearLayout settingButton;
    private LinearLayout subscribeButton;
    private ImageView subscribeIcon;
    private RelativeLayout manageLayout;
    private RelativeLayout reviewLayout;
    private FlexboxLayout notiLayout;
    private LinearLayout subLayout;
    private AlleTextView teamNameText;
    private AlleTextView duringText;
    private CardView confirmButton;
    private CardView rejectButton;
    private CardView deleteButton;
    private CardView editButton;
    private AlleTextView readText;

    /**
     * Must run after setContentView and before anything touches a view. setupPage calls it before
     * the first request and before the tourist branch hides controls.
     */
    @SuppressLint("WrongViewCast")
    private void findViews() {
        photoView       = findViewById(R.id.photoView);
        likeIcon        = findViewById(R.id.likeBtnPic);
        calcLayout      = findViewById(R.id.calcLayout);
        likeButton      = findViewById(R.id.likeBtn);
        shareButton     = findViewById(R.id.shareBtn);
        fileLayout      = findViewById(R.id.fileLayout);
        picLayout       = findViewById(R.id.picLayout);
        urlLayout       = findViewById(R.id.urlLayout);

        titleText       = findViewById(R.id.titleText);
        dateText        = findViewById(R.id.dateText);
        contentText     = findViewById(R.id.contentText);
        readCountText   = findViewById(R.id.readCountText);
        likeText        = findViewById(R.id.likeBtnText);
        likeCountText   = findViewById(R.id.likeBtnCountText);
        issueText       = findViewById(R.id.issueText);

        manageLayout    = findViewById(R.id.manageLayout);
        headshotPic     = findViewById(R.id.headshotPic);
        channelText     = findViewById(R.id.channelText);
        countText       = findViewById(R.id.countText);
        positionText    = findViewById(R.id.positionText);
        settingButton   = findViewById(R.id.settingBtn);
        subscribeButton = findViewById(R.id.subscribeBtn);
        subscribeIcon   = findViewById(R.id.subscribePic);
        subscribeText   = findViewById(R.id.subscribeText);

        reviewLayout    = findViewById(R.id.reviewLayout);
        teamNameText    = findViewById(R.id.teanameText);
        duringText      = findViewById(R.id.duringText);

        confirmButton   = findViewById(R.id.confirmBtn);
        rejectButton    = findViewById(R.id.rejectBtn);
        deleteButton    = findViewById(R.id.delBtn);
        editButton      = findViewById(R.id.editBtn);

        readAuthLayout  = findViewById(R.id.readAuth);
        readText        = findViewById(R.id.readText);
        notiLayout      = findViewById(R.id.notiLayout);
        subLayout       = findViewById(R.id.subLayout);

    }

    /**
     * Must run after findViews, since every listener here is attached to a view it assigns.
     */
    private void setClickListeners() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared link is the base URL, a fixed path and the item uuid from the intent
                // data, sent as plain text through the system chooser.
                final String articleUrl = session.getTargetUrlBase().concat("module/annpush/module/annpush/ap/view/").concat(dataObject.optString("uuid"));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,	"Sharing URL");
                shareIntent.putExtra(Intent.EXTRA_TEXT, articleUrl);
                startActivity(Intent.createChooser(shareIntent, "Share URL"));
            }
        });
        // The like response triggers reloadDetail, so the count and colour are refreshed from the
        // server.
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeDetail();
            }
        });

        // Confirm sends status "1", reject sends "3" and the confirmed delete sends "0". Each
        // response reloads the detail and sets RESULT_OK.
        confirmButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                sendApproval("1");
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendApproval("3");
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Delete asks first; the neutral button has no listener, so cancelling only closes
                // the dialog.
                new AlertDialog
                        .Builder(AppChannelDetailActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("是否下架公告？")
                        .setPositiveButton("下架", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendApproval("0");
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)  {
                // Taps that the session marks as rapid are dropped, so repeated taps cannot open
                // several editors.
                if(session.isRapidClick()) {
                    return;
                }
                // The whole current record goes to the editor as JSON under "ann", together with
                // the channel ids and tgChatUuid.
                Intent intent = new Intent(AppChannelDetailActivity.this, AppChannelEditActivity.class);

                intent.putExtra("ann", detailObject.toString());
                intent.putExtra("is_edit", true);
                intent.putExtra("channel_name", detailObject.optString("channel_name"));
                intent.putExtra("channel_uuid", detailObject.optString("channel_uuid"));
                intent.putExtra("tg_chat_uuid", tgChatUuid);

                // Request code 234 is handled in onActivityResult, which reloads the detail.
                startActivityForResult(intent, 234);
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(session.isRapidClick()) {
                    return;
                }
                // Builds a channel descriptor from the bound record, opens the channel list with
                // SINGLE_TOP and then finishes this page.
                JSONObject channelObject = new JSONObject();
                try {
                    channelObject.put("uuid", detailObject.optString("channel_uuid"));
                    channelObject.put("channel_name", detailObject.optString("channel_name"));
                    channelObject.put("channel_logo", detailObject.optString("channel_logo"));
                    channelObject.put("schno", detailObject.optString("schno"));
                    channelObject.put("type", "channel");
                    Intent intent = new Intent(AppChannelDetailActivity.this, AppChannelListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("data", channelObject.toString());
                    startActivity(intent);
                    closePage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Toggles the subscription from the last bound record; the response reloads the detail,
        // which updates the icon and text.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(detailObject.optBoolean("subscribe_force"))
                    return;

                if(detailObject.optBoolean("subscribe")) {
                    unsubscribeChannel();
                }
                else
                    subscribeChannel();
            }
        });
    }

    /**
     * Same shape as addAttachmentViews, but adds square thumbnails. Photos flagged isNew load
     * their filepath directly, while the rest are prefixed with the base URL; tapping either kind
     * opens a preview of the same URL.
     */
    private void addPhotoViews(JSONArray files,
                               LinearLayout parentLayout,
                               boolean      isReaded) {
        parentLayout.removeAllViews();
        for (int i=0; i<files.length(); i++) {
            try {
                JSONObject file = files.getJSONObject(i);
                String filename = file.has("filename") ? file.getString("filename") : "";
                String filepath = file.has("filepath") ? file.getString("filepath") : "";
                boolean isNew   = file.has("isNew") && file.getBoolean("isNew");

                View view = inflater.inflate(R.layout.models_hm_book_pic_item, null);
                RelativeLayout picItemLayout = view.findViewById(R.id.layout);
                ImageView pic = view.findViewById(R.id.picView);
                ImageView delBtn = view.findViewById(R.id.delBtn);

                ViewGroup.MarginLayoutParams fileLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The right margin spaces the thumbnails horizontally.
                fileLayoutParams.setMargins(0, 0, (int)getResources().getDimension(R.dimen.margin_half), 0);
                view.setLayoutParams(fileLayoutParams);
                ViewGroup.LayoutParams layoutParams = pic.getLayoutParams();

                // Thumbnails are square, one fifth of the screen width in pixels, using
                // integer division: 1004 gives 200.
                layoutParams.height= session.getScreenWidth() / 5;
                layoutParams.width = session.getScreenWidth() / 5;

                if (isNew) {
                    Glide.with(this)
                            .load(filepath)
                            .into(pic);

                    pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showPreviewDialog(filepath);
                        }
                    });

                }
                else {
                    String url = session.getTargetUrlBase().concat(filepath);
                    Glide.with(this)
                            .load(url)
                            .into(pic);

                    pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new PreviewDialog(AppChannelDetailActivity.this, url).show();
                        }
                    });
                }


				/* 在清單不顯示刪除檔案 */
                delBtn.setVisibility(View.GONE);

                parentLayout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads role_list from the getOption response object, or uses an empty array when the key is
     * absent, then indexes the roles by "value".
     */
    private void loadRoles(JSONObject options) throws JSONException {
        roleList = options.has("role_list") ?
                options.optJSONArray("role_list") : new JSONArray();

        int i;
        for(i = 0; i < roleList.length(); i++) {
            JSONObject thisRole = roleList.getJSONObject(i);
            String value = thisRole.optString("value");
            roleMap.put(value, thisRole);
        }
    }

    /* Navigation correlation */
    private String list_type;
    /**
     * Builds a NavigationBar fragment with a back chevron wired to onBackClicked. It adds the
     * fragment when the container is empty and replaces it otherwise, so calling this again does
     * not stack bars.
     */
    private void setupNavigationBar(String articleTitle) {
        // Create fragment
        FragmentManager fm            = getSupportFragmentManager();
        FragmentTransaction fragmentTx= fm.beginTransaction();
        NavigationBar navigationbar   = NavigationBar.newInstance();

        View.OnClickListener receiver;

        receiver = this::onBackClicked;

        ImageView leftButtonView= NavigationBar.createIconButton(
                AppChannelDetailActivity.this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                receiver);

        navigationbar.setTitle(articleTitle);
        navigationbar.setLeftView(leftButtonView);

        // Attach fragment
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTx.add(R.id.modeltopLayout, navigationbar);
            fragmentTx.commit();
        } else {
            fragmentTx.replace(R.id.modeltopLayout, navigationbar);
            fragmentTx.commit();
        }
    }

    /**
     * Builds link rows with the same row layout as attachments but a link icon. Tapping a row
     * opens the link in an external ACTION_VIEW activity instead of downloading it.
     */
    private void addUrlViews(JSONArray files,
                             LinearLayout parentLayout,
                             boolean      isReaded) {
        parentLayout.removeAllViews();
        for (int i=0; i<files.length(); i++) {
            try {
                JSONObject file = files.getJSONObject(i);
                String filename = file.has("filename") ? file.getString("filename") : "";
                String filepath = file.has("filepath") ? file.getString("filepath") : "";
                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout fileLayout = view.findViewById(R.id.layout);
                AlleTextView filenameText = view.findViewById(R.id.nameText);
                ImageView delBtn = view.findViewById(R.id.delBtn);
                ImageView iconImage = view.findViewById(R.id.iconImage);

                iconImage.setImageResource(R.drawable.icon_url);

                ViewGroup.MarginLayoutParams fileLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                fileLayoutParams.setMargins(0, (int)getResources().getDimension(R.dimen.margin_half), 0, 0);
                view.setLayoutParams(fileLayoutParams);

                filenameText.setText(filename);

                fileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stored links may hold HTML-escaped ampersands: "x?a=1&amp;b=2" opens as
                        // "x?a=1&b=2".
                        String url = filepath.replaceAll("&amp;", "&");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                });

                delBtn.setVisibility(View.GONE);
                parentLayout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** ApiClient3: callback mechanics
     *
     */


    @Override
    public void onApiResponse(JSONArray para, String apiName, JSONObject ticket) throws JSONException {
        // Every ApiClient3 response arrives here; the apiName chooses the handler, and both the
        // payload array and the ticket are logged.
        AppLog.debug(className, "ApiName = " + apiName + " para = " + para);
        AppLog.debug(className, "ApiName = " + apiName + " extra = " + ticket);

        // Subscription and approval responses set RESULT_OK and reload. A like only reloads, a
        // read only sets RESULT_OK, and getOption passes the ticket, not the array, to loadRoles.
        // Names not listed are ignored.
        switch (apiName) {
            case "insertSubscribe":
            case "updateSubscribe":
                setResult(RESULT_OK, getIntent());
                reloadDetail();
                break;

            case "approve":
                setResult(RESULT_OK, getIntent());
                reloadDetail();
                break;
            case "getEduAnnpush":
                // reloadDetail creates and shows the dialog before sending getEduAnnpush, so it
                // exists when this response arrives.
                progressDialog.dismiss();
                bindDetail(para, ticket);
                break;

            case "like":
                reloadDetail();
                break;

            case "read":
                setResult(RESULT_OK, getIntent());
                break;

            case "getOption":
                loadRoles(ticket);
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestError(JSONObject ticket, String apiName) {
        // The progress dialog is dismissed whichever request failed, so a failed reload does not
        // leave it on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            String errorMsg = "";

            // The server message is used when present; otherwise the localized unknown-error text.
            errorMsg = ticket.has("message") ?
                    ticket.getString("message") :
                    getString(R.string.unkoown_error);
            // Keeps only the text after the first colon: "E1:Not found" becomes "Not found". With
            // no colon, indexOf returns -1, so the whole message is kept.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":")+1);
            new AlertDialog
                    .Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The status comes from the review buttons ("1" confirm, "3" reject, "0" delete) and applies
     * to the item uuid from the intent data.
     */
    protected void sendApproval(String status) {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "approve");
            para.put("detail_uuid", dataObject.optString("uuid"));
            para.put("status", status);

            new ApiClient3(this).request("approve",
                    session.getTargetUrlBase(), para, session.getAccessToken());

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void reloadDetail() {
        try {
            // A new ProgressDialog is made on every reload, replacing any still showing. It is
            // dismissed when the getEduAnnpush response arrives in onApiResponse or a request fails.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
            JSONObject para = new JSONObject();
            // The detail is always fetched by the intent item's uuid, so every reload returns the
            // same announcement.
            para.put("detail_uuid", dataObject.optString("uuid"));
            para.put("return_type", "webapi");

            new ApiClient3(this).getEduAnnpush(session.getTargetUrlBase(), para, session.getAccessToken());

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every option category is flagged "1". If a put fails, the request still goes out with
     * whatever was added, and the response reaches loadRoles.
     */
    protected void loadOptions() {
        JSONObject para = new JSONObject();
        try {
            para.put("area", "1");
            para.put("city", "1");
            para.put("role", "1");
            para.put("relation", "1");
            para.put("schtype", "1");
            para.put("school", "1");
            para.put("grade", "1");
            para.put("schpos", "1");
            para.put("return_type", "webapi");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient3(this).getOption(GlobalConfig.getInstance().getTargetUrlBase(),
                para,
                GlobalConfig.getInstance().getAccessToken());
    }

    protected void subscribeChannel() {
        JSONObject para = new JSONObject();
        try {
            // Subscribes to the channel of the bound record; before the first bind, channel_uuid
            // is "".
            para.put("sub_type", "0");
            para.put("sub_uuid", detailObject.optString("channel_uuid"));
            para.put("clsno", "");

            new ApiClient3(this).subscribe(session.getTargetUrlBase(), para, session.getAccessToken());

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always sends is_like "1", whatever the current is_like state; the response reloads the
     * detail.
     */
    protected void likeDetail() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "setLiked");
            para.put("detail_uuid", dataObject.optString("uuid"));
            para.put("is_like", "1");

            new ApiClient3(this).request("like", session.getTargetUrlBase(), para, session.getAccessToken());

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once from setupPage for non-tourist users; its response sets RESULT_OK.
     */
    protected void markRead() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "setReaded");
            para.put("detail_uuid", dataObject.optString("uuid"));
            para.put("clsno", "");
            para.put("relation", "");

            new ApiClient3(this).request("read", session.getTargetUrlBase(), para, session.getAccessToken());

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void unsubscribeChannel() {
        JSONObject para = new JSONObject();
        try {
            // Unsubscribes by the subscription record's own uuid, not by the channel uuid.
            para.put("uuid", detailObject.optString("subscribe_uuid"));

            new ApiClient3(this).unsubscribe(session.getTargetUrlBase(), para, session.getAccessToken());

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** event mechanics
     *
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back-key event closes the page through closePage; auto-repeated events
        // and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            closePage();
            return true;
        }
        // Propagate
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Code 234 comes from the edit screen. An OK result is passed on to this page's caller, and
     * the detail is reloaded whatever the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 234:
                if(resultCode == RESULT_OK) {
                    setResult(RESULT_OK, getIntent());
                }
                reloadDetail();
                break;
        }
    }

    @Override
    public void onDownloadComplete(JSONObject ticket, String path) {
        // The toast and the file opening are posted to the UI thread, so the listener may be
        // called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(AppChannelDetailActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(className, "path = " + path);
                // On Android Q and later the path is parsed as a URI; on earlier versions it is
                // resolved as a File, and an IOException is only printed.
                if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FileUtils.openUri(AppChannelDetailActivity.this, uri);
                } else {
                    try {
                        File file = FileUtils.getFile(path);
                        FileUtils.openFile(AppChannelDetailActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The session is set before setupPage because setupPage and its listeners read it, and the
        // layout is set before setupPage because findViews needs it.
        super.onCreate(savedInstanceState);


        session = GlobalConfig.getInstance();
        session.addActivity(this);

        setContentView(R.layout.models_app_channel_detail);


        setupPage();
    }

    /**
     * Logs a view event with the item, issue and channel ids taken from the record just bound.
     */
    protected void trackView() throws JSONException {
        final JSONObject trackingData = new JSONObject();
        trackingData.put("detail_uuid", detailObject.optString("uuid"));
        trackingData.put("issue_uuid", detailObject.optString("issue_uuid"));
        trackingData.put("channel_uuid", detailObject.optString("channel_uuid"));

        AnalyticsTracker.getInstance().logEvent("annpush_viewann", trackingData);
    }
}
