/*
 * Shows the home-contact-book message threads for one date, grouped per "subname", and lets a
 * parent expand a group, read its replies, open attachments and start a reply. onCreate runs
 * initData, which reads the session, current user and intent extras, then builds the navigation
 * bar, date bar and list, and calls loadReplies. loadReplies posts to the select endpoint and
 * hands each returned group to the adapter, whose binder is bindGroupItem. Tapping a group's count
 * row calls toggleGroup, which flips expandedStates and sends unread ids to markAsRead, which
 * reloads on success. A date change or a return from the editor also reloads.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountManager;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import base.BaseActivity;

import com.bumptech.glide.Glide;

import app.core.AppLog;
import core.DateChangeListener;
import app.core.GlobalConfig;

import util.DateUtil;

import dialogs.PreviewDialog;

import download.FileDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import network.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.UserProfile;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;
import app.util.ViewUtils;

/**
 * Implements DateChangeListener so that a date chosen in the date bar arrives in onDateChanged.
 */
public class HMBookParReplyListActivity extends BaseActivity implements DateChangeListener {

    /**
     * For "a.b.HMBookParReplyListActivity", lastIndexOf(".") + 1 points just past the last dot,
     * giving "HMBookParReplyListActivity"; with no dot it is 0 and the full name is kept.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);// 取得Class名稱用來debug
    private LayoutInflater inflater;
    /**
     * This default is overwritten in initData by the "nowDate" extra, which is null when the
     * intent lacks it.
     */
    private String date = DateUtil.getDate(8);
    /**
     * Replaced with a new list on every successful load rather than cleared in place.
     */
    private List<JSONObject> replyList = new ArrayList<>();
    private String classId;
    private AlbumAdapter adapter;
    /**
     * Maps a group's subname to whether its reply list is shown; a missing key counts as
     * collapsed. Groups sharing a subname share one state.
     */
    private HashMap expandedStates = new HashMap<String, Boolean>();
    private UserProfile studentData;
    private GlobalConfig session;
    private AlleTextView emptyText;
    private RecyclerView recyclerView;

    /**
     * Adds the bar when the container is empty and replaces it otherwise, so a second call or a
     * restored fragment does not leave two bars stacked.
     */
    private void setupNavigationBar() {
        NavigationBar bar = NavigationBar.createDefault();
        View.OnClickListener onBackClick = view -> this.onBackClicked(view);
        bar.addLeftView(
                NavigationBar.createImageView(this, R.drawable.icon_chevron_left
                        , null, null, -1, onBackClick));
        bar.setTitleText("電子聯絡簿");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.frame_navigation_bar) == null) {
            ft.add(R.id.frame_navigation_bar, bar);
            ft.commit();
        } else {
            ft.replace(R.id.frame_navigation_bar, bar);
            ft.commit();
        }
    }

    /**
     * Fills one recycled group row: name, message and unread counts, the reply list when expanded,
     * and the listeners for toggling and replying.
     */
    private void bindGroupItem(ItemViewHolder holder, JSONObject groupData, int position) {
        ImageView picView = (ImageView) holder.findView(R.id.picView);
        ImageView unreadIcon = (ImageView) holder.findView(R.id.unreadIcon);
        AlleTextView noText = (AlleTextView) holder.findView(R.id.noText);
        AlleTextView nameText = (AlleTextView) holder.findView(R.id.nameText);
        AlleTextView countText = (AlleTextView) holder.findView(R.id.countText);
        AlleTextView unRegText = (AlleTextView) holder.findView(R.id.unRegText);
        AlleTextView commentText = (AlleTextView) holder.findView(R.id.commentText);
        CardView cardView = (CardView) holder.findView(R.id.cardview);
        LinearLayout countLayout = (LinearLayout) holder.findView(R.id.countLayout);
        LinearLayout listLayout = (LinearLayout) holder.findView(R.id.listLayout);
        LinearLayout msgLayout = (LinearLayout) holder.findView(R.id.msgLayout);
        LinearLayout commentBtn = (LinearLayout) holder.findView(R.id.commentBtn);

        // optInt yields 0 for a missing key, so a group without "msg_count" hides its count row
        // and never shows the unread icon.
        int msgCount = groupData.optInt("msg_count");
        int unreadCount = groupData.optInt("unread_count");
        String subName = groupData.optString("subname");
        String subNo = groupData.optString("subno");
        JSONArray messages = groupData.optJSONArray("messages");
        noText.setVisibility(View.GONE);
        nameText.setText(subName);
        if (msgCount > 0) {
            // For msg_count 3 and unread_count 1 this reads "共 3 則留言，有 1 則未讀" and the unread icon
            // is shown.
            countText.setText(String.format("共 %d 則留言，有 %d 則未讀", msgCount, unreadCount));
            countLayout.setVisibility(View.VISIBLE);
            if (unreadCount > 0) {
                unreadIcon.setVisibility(View.VISIBLE);
            } else {
                unreadIcon.setVisibility(View.GONE);
            }
        } else {
            countLayout.setVisibility(View.GONE);
        }

        // Rows are recycled, so the previous group's reply views must be removed before
        // rebuilding, or they would stay appended here.
        listLayout.removeAllViews();
        // The reply views are rebuilt from "messages" on every bind while the group is expanded.
        if (expandedStates.containsKey(subName) && (Boolean) expandedStates.get(subName)) {
            listLayout.setVisibility(View.VISIBLE);
            for (int sub = 0; sub < messages.length(); sub++) {
                addReplyView(listLayout, messages.optJSONObject(sub));
            }
        } else {
            listLayout.setVisibility(View.GONE);
        }

        // The lambdas capture this group's values at bind time; a reload rebinds and refreshes
        // them.
        countLayout.setOnClickListener(v -> this.toggleGroup(subName, unreadCount, messages, v));
        commentBtn.setOnClickListener(v -> this.openReplyEditor(groupData, subNo, subName, v));
        unRegText.setVisibility(View.GONE);
        commentText.setText("留言給老師");
    }

    private void setupRecyclerView() {
        // Each item passed to setData is rendered with the group layout through bindGroupItem.
        adapter = new AlbumAdapter(this, R.layout.models_hm_book_reply_list_group_item, (holder, item, index) -> {
            this.bindGroupItem(holder, item, index);
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * The tag argument only labels the log line; the user sees the error text in an alert with a
     * single confirm button.
     */
    private void showError(String tag, String error) {
        AppLog.debug(logTag, String.format("%s: result = %s", tag, error));
        AlertDialogBuilder.with(this)
                .setTitle(getString(R.string.error))
                .setMessage(error)
                .setPositiveButton(getString(R.string.confirm), null)
                .show();
    }

    /**
     * Fetches all reply groups for the current date, class and student; a JSONException while
     * building parameters is printed and the request is still sent.
     */
    private void loadReplies() {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("date", date);
            parameters.put("clsno", classId);
            parameters.put("method", "getSchsignList");
            parameters.put("stdid", studentData.getStudentId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The session's base URL and token authenticate the POST.
        new ApiRequest(session.getBaseUrl(), "web-clm2/service/oauth_data/hmrply/select")
                .setToken(session.getToken())
                .setParams(parameters)
                .execute("POST", new ApiRequest.Callback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.debug(logTag, String.format("%s: extra = %s, results = %s", "getHmrply", extra, results));
                        replyList = new ArrayList<>();
                        // The "no data" view is shown exactly when the server returns zero groups,
                        // and the list is then set to empty.
                        emptyText.setVisibility(results.length() > 0 ? View.GONE : View.VISIBLE);
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject object = results.optJSONObject(i);
                            replyList.add(object);
                        }
                        adapter.setData(replyList);
                    }

                    @Override
                    public void onFailure(String error) {
                        showError("getHmrply", error);
                    }
                });
    }

    /**
     * ids is a comma-separated list such as "5,7"; on success the groups are reloaded so the
     * unread counts and icons reflect the new read state.
     */
    private void markAsRead(String ids) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("method", "setSchMessageRead");
            parameters.put("ids", ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ApiRequest(session.getBaseUrl(), "web-clm2/service/oauth_data/hmrply/update")
                .setToken(session.getToken())
                .setParams(parameters)
                .execute("POST", new ApiRequest.Callback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.debug(logTag, String.format("%s: extra = %s, results = %s", "updateHmrply", extra, results));
                        loadReplies();
                    }

                    @Override
                    public void onFailure(String error) {
                        showError("updateHmrply", error);
                    }
                });
    }

    /**
     * Inflates one view per reply and appends it to target. A role of "par" selects one layout and
     * any other role the other, and the same role test later picks the title format.
     */
    private void addReplyView(LinearLayout target, JSONObject reply) {
        String role = reply.optString("role");
        View view;
        if (role.equals("par")) {
            view = inflater.inflate(R.layout.models_hm_book_reply_list_tea_item, null);
        } else {
            view = inflater.inflate(R.layout.models_hm_book_reply_list_par_item, null);
        }
        LinearLayout replyLayout = view.findViewById(R.id.replyLayout);
        AlleTextView titleText = view.findViewById(R.id.titleText);
        AlleTextView subtitleText = view.findViewById(R.id.subtitleText);
        AlleTextView timeText = view.findViewById(R.id.timeText);
        AlleTextView replyBtn = view.findViewById(R.id.replyBtn);
        LinearLayout fileLayout = view.findViewById(R.id.fileLayout);
        AlleTextView fileNameText = view.findViewById(R.id.fileNameText);
        ImageView pic = view.findViewById(R.id.pic);
        // The margin_half dimension is read in pixels and converted with ViewUtils.pxToDp, and the
        // one value serves as corner radius and all four paddings of the bubble.
        final float margin = ViewUtils.pxToDp(this.getResources().getDimension(R.dimen.margin_half), this);
        ViewStyler.with(this).setBackgroundColor("#f7f7f7").setCornerRadius(margin).setPadding(margin, margin, margin, margin).applyTo(replyLayout);
        ViewStyler.with(this).setBackgroundColor("#ffffff").setCornerRadius(5f).setStroke(1f, "#E0E0E0").setPadding(10f, 10f, 10f, 10f).applyTo(fileLayout);
        String content = reply.optString("content");
        final String time = reply.optString("rplytime");

        if (role.equals("par")) {
            // Relation number "1" or "2" adds the session's relation name, giving
            // "name(relation)"; any other value shows the bare parent name.
            String libNo = reply.optString("parlibno");
            String name = reply.optString("parname");
            switch (libNo) {
                case "1":
                    titleText.setText(String.format("%s(%s)", name, this.session.getRelationName("1")));
                    break;
                case "2":
                    titleText.setText(String.format("%s(%s)", name, this.session.getRelationName("2")));
                    break;
                default:
                    titleText.setText(name);
                    break;
            }
        } else {
            // Replies without the "par" role are titled with the teacher name followed by 老師.
            titleText.setText(String.format("%s老師", reply.optString("teaname")));
        }
        String timeFormatText = DateUtil.formatDate(time, 1);
        String fileName = reply.optString("filename");
        String filePath = reply.optString("filepath");
        // The URL is built even when filepath is empty, but it is only used when a file name is
        // present.
        final String fileUrl = GlobalConfig.getInstance().getBaseUrl().concat(filePath);
        if (!fileName.isEmpty()) {
            subtitleText.setVisibility(View.GONE);
            // The suffix test ignores case, so "Photo.JPG" is shown as an inline picture, while
            // "report.pdf" gets a download row with its file name.
            if (fileName.toLowerCase().endsWith("png") || fileName.toLowerCase().endsWith("jpeg") || fileName.toLowerCase().endsWith("jpg")) {
                pic.setVisibility(View.VISIBLE);
                // If loading fails, Glide shows the camera icon instead; tapping the picture opens
                // a preview of the full URL.
                Glide.with(this).load(fileUrl).error(R.drawable.icon_camera_w).into(pic);
                pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new PreviewDialog(HMBookParReplyListActivity.this, fileUrl).show();
                    }
                });
            } else {
                fileLayout.setVisibility(View.VISIBLE);
                fileNameText.setText(fileName);
                fileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FileDownloader.download(HMBookParReplyListActivity.this, fileUrl, fileName);
                    }
                });
            }
        } else {
            // Without an attachment both file views are hidden and the text body is shown instead.
            fileLayout.setVisibility(View.GONE);
            pic.setVisibility(View.GONE);
            subtitleText.setVisibility(View.VISIBLE);
        }

        // The content is set even when an attachment hides the subtitle, so the hidden view still
        // holds it.
        subtitleText.setText(content);
        timeText.setText(timeFormatText);
        // The per-reply button is hidden here; replies are started from the group's comment button
        // instead.
        replyBtn.setVisibility(View.GONE);
        target.addView(view);
    }

    private void bindViews() {
        this.emptyText = this.findViewById(R.id.tv_nodata);
        this.recyclerView = this.findViewById(R.id.recycler_list);
    }


    /**
     * Order matters: views must be bound before the list is set up, and the adapter must exist
     * before loadReplies, because its success callback calls adapter.setData.
     */
    private void initData() {
        this.session = GlobalConfig.getInstance();
        this.session.setCurrentActivity(this);
        this.studentData = AccountManager.getInstance(this).getCurrentUser();
        this.inflater = LayoutInflater.from(this);
        Intent intent = this.getIntent();
        this.date = intent.getStringExtra("nowDate");
        this.classId = intent.getStringExtra("classid");

        this.bindViews();
        this.setupNavigationBar();
        this.setupDateBar();
        this.setupRecyclerView();
        this.loadReplies();
    }

    private void onBackClicked(View v) {
        this.finish();
    }

    /**
     * Flips the group's expansion and rebinds every row, which rebuilds the reply views in
     * bindGroupItem. The read marking runs on collapse as well as expand, whenever the bound
     * unread count is above zero.
     */
    private void toggleGroup(String key, int unreadCount, JSONArray messages, View v) {
        boolean isExpanded = expandedStates.containsKey(key)
                && (boolean) expandedStates.get(key);
        expandedStates.put(key, !isExpanded);
        adapter.notifyDataSetChanged();

        //set readtime
        if (unreadCount > 0) {
            String ids = "";
            // Only messages with an empty "readtime" are collected: for ids 5 (unread), 6 (read)
            // and 7 (unread) the list becomes "5,7".
            for (int i = 0; i < messages.length(); i++) {
                // An element that is not a JSON object throws here; it is printed and skipped, and
                // the loop continues.
                try {
                    JSONObject object = messages.getJSONObject(i);
                    String readTime = object.optString("readtime");
                    int id = object.optInt("id");
                    if (readTime.isEmpty()) {
                        if (ids.isEmpty()) {
                            ids = String.valueOf(id);
                        } else {
                            ids = String.format("%s,%s", ids, id);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // When every message already has a read time, no update request is sent.
            if (!ids.isEmpty()) {
                markAsRead(ids);
            }
        }
    }

    /**
     * The whole group is handed over through the GlobalConfig singleton, not the intent; request
     * code 1991 is the one onActivityResult checks.
     */
    private void openReplyEditor(JSONObject reply, String subNo, String subName, View v) {
        GlobalConfig.getInstance().setSelectedReplyGroup(reply);
        Intent intent = new Intent(this, HMBookEditActivity.class);
        intent.putExtra("nowDate", date);
        intent.putExtra("method", "replyToTea");
        intent.putExtra("subno", subNo);
        intent.putExtra("subname", subName);
        this.startActivityForResult(intent, 1991);
    }

    /**
     * The date bar is built with the current date and is added or replaced in the same way as the
     * navigation bar.
     */
    private void setupDateBar() {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.frame_date_bar) == null) {
            ft.add(R.id.frame_date_bar, new ModelDatebar(this, this.date));
            ft.commit();
        } else {
            ft.replace(R.id.frame_date_bar, new ModelDatebar(this, this.date));
            ft.commit();
        }
    }

    @Override
    public void onDateChanged(String date) {
        // Clearing expansion keeps groups that share a subname with the previous date from opening
        // unasked.
        this.expandedStates = new HashMap<String, Boolean>();
        this.date = date;
        this.loadReplies();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list reloads after the editor closes whatever its result code, so a cancelled edit
        // also triggers a fetch.
        if (requestCode == 1991) {
            this.loadReplies();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, whose bindViews looks up views in it.
        setContentView(R.layout.activity_hmbook_par_reply_list);
        this.initData();
    }
}
