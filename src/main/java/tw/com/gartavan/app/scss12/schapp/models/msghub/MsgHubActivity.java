/*
 * Shows the signed-in user's messages one page at a time, fetched from the message-hub API and
 * grouped under today, yesterday and earlier headers. loadMessages sends each request, and the
 * reply comes back to onApiSuccess or onApiError under the name given to request(). A successful
 * page load rebuilds the shared items list that MessageAdapter renders. The click handlers, the
 * page dialog and the adapter share the paging fields (currentPage, totalPage) and the selection
 * set (selectedIds). Marking all read or deleting the checked messages clears the stored unread
 * count, cancels notifications and reloads. The first load happens in onResume, after init has
 * bound the views.
 */
package tw.com.gartavan.app.scss12.schapp.models.msghub;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback2;

import request.ApiRequest2;

import app.core.AppLog;
import app.core.GlobalConfig;
import feature.FeatureFlags;
import account.AccountManager;
import manager.ContactManager;
import app.util.AlertDialogBuilder;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import model.ContactInfo;
import model.UserProfile;

import base.BaseActivity;

/**
 * ApiRequest2 is built with this activity, and replies are routed by the names passed to
 * request(): getAppmessage, deleteAppmessage and setAllReaded.
 */
public class MsgHubActivity
        extends BaseActivity
        implements ApiCallback2 {
    /**
     * Simple class name used as the log tag: the text after the last dot of the full name, e.g.
     * MsgHubActivity.
     */
    private final String         logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private       GlobalConfig   session;
    private       UserProfile    userInfo;
    /**
     * Rows in display order: message objects from the API mixed with header objects that carry an
     * isHeader key and a title. onMessagesLoaded replaces the whole list on each load, and the
     * adapter reads this field directly.
     */
    private List items = new ArrayList();
    private AlleTextView noDataText;
    private ListView     listView;
    private MessageAdapter  adapter;
    /**
     * Created with the loading text; dismissed after a mark-all-read or delete succeeds.
     */
    private ProgressDialog progressDialog;
    private LinearLayout pageLayout;
    private AlleTextView pageText;
    private ImageView    leftPageButton;
    private ImageView    rightPageButton;
    /**
     * Both prefixes are computed once, when the activity object is built, and are not recomputed
     * while it stays alive. Each message's sms_schsnd is matched against them with startsWith,
     * both to place headers and to choose a time format.
     */
    String todayPrefix     = DateUtil.today(8);
    String yesterdayPrefix = DateUtil.addDays(todayPrefix, -1);
    /**
     * Set from the launching intent's messageid extra ("0" when absent), and reset to "0" whenever
     * a launched screen returns.
     */
    private String messageId = "0";
    /**
     * Sent as page_size; the server's page_control.total_page decides how many pages exist.
     */
    private final int pageSize = 50;
    /**
     * 1-based page number, kept within 1..totalPage by the arrow handlers and the page dialog.
     */
    private int currentPage = 1;
    private int totalPage   = 1;
    /**
     * When true, the paging bar hides, the cancel/delete bar shows, each message row shows a
     * checkbox, and tapping a row no longer opens it.
     */
    private boolean editMode = false;
    private LinearLayout buttonBackgroundView;
    private CardView     cancelButton;
    private CardView     deleteButton;
    /**
     * Integer ids of the messages checked in edit mode; the adapter reads this set to restore
     * checkbox state on recycled rows.
     */
    private Set selectedIds = new HashSet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_msghub_index);
        // Registers this activity with the shared GlobalConfig instance.
        GlobalConfig.getInstance()
                    .addActivity(this);

        init();
    }

    /**
     * Order matters: the adapter must exist before bindViews attaches it to the list. bindViews
     * must also run before bindListeners and setEditMode, because both touch the page and button
     * views it looks up.
     */
    private void init() {
        this.session = GlobalConfig.getInstance();
        // The current account; its user id, role and student id feed the query in loadMessages and
        // the role check in openSendScreen.
        this.userInfo = AccountManager.getInstance(this)
                                      .getCurrentUser();
        this.adapter = new MessageAdapter(this);
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(this.getString(R.string.loading));
        this.bindViews();
        this.readMessageId();
        this.setupNavigationBar();
        this.bindListeners();
        // Applies the initial false state, so the paging bar shows and the edit buttons stay
        // hidden from the start.
        this.setEditMode(this.editMode);
    }

    /**
     * Acts on the chosen menu item by its tag. setAllReaded asks for confirmation and reaches
     * markAllRead through MarkAllReadListener. deleteMessage enters edit mode. Any other tag does
     * nothing.
     */
    private void onActionSelected(DialogInterface dialog, int which, JSONObject item) {
        String type = item.optString("tag");
        AppLog.debug(logTag, type);
        switch (type) {
            case "setAllReaded": {
                new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("是否全部已讀？")
                                             .setPositiveButton(R.string.confirm, new MarkAllReadListener(this))
                                             .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).show();
                break;
            }
            case "deleteMessage": {
                this.setEditMode(true);
                break;
            }
        }
    }

    private void onBackClicked(View v) {
        this.finishWithResult();
    }

    private void onMoreClicked(View v) {
        this.showActionMenu();
    }

    private void onAddClicked(View v) {
        this.openSendScreen();
    }

    /**
     * Shows either the paging bar or the cancel/delete bar, never both. It then refreshes the list
     * so every row rebinds its checkbox visibility.
     */
    private void setEditMode(boolean enabled) {
        this.editMode = enabled;
        this.pageLayout.setVisibility((this.editMode) ? View.GONE : View.VISIBLE);
        this.buttonBackgroundView.setVisibility((!this.editMode) ? View.GONE : View.VISIBLE);
        this.adapter.notifyDataSetChanged();
    }

    private void bindViews() {
        this.noDataText = this.findViewById(R.id.noData);
        this.listView = this.findViewById(R.id.listView);
        this.listView.setAdapter(adapter);
        this.pageLayout = findViewById(R.id.pageLayout);
        this.pageText = findViewById(R.id.pageText);
        this.leftPageButton = findViewById(R.id.leftPageBtn);
        this.rightPageButton = findViewById(R.id.rightPageBtn);
        this.buttonBackgroundView = findViewById(R.id.buttonBGView);
        this.cancelButton = findViewById(R.id.cancelButton);
        this.deleteButton = findViewById(R.id.deleteButton);
    }

    private void bindListeners() {
        // Next page runs only when a later page exists: with totalPage 3, page 2 loads page 3,
        // while page 3 does nothing. The label updates at once, before the reply arrives.
        this.rightPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MsgHubActivity.this.totalPage > MsgHubActivity.this.currentPage) {
                    MsgHubActivity.this.currentPage++;
                    MsgHubActivity.this.loadMessages();
                    String nowPage = String.format("第 %d 頁", MsgHubActivity.this.currentPage);
                    MsgHubActivity.this.pageText.setText(nowPage);
                }
            }
        });
        // Previous page stops at page 1 and updates the label the same way.
        this.leftPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MsgHubActivity.this.currentPage > 1) {
                    MsgHubActivity.this.currentPage--;
                    MsgHubActivity.this.loadMessages();
                    String nowPage = String.format("第 %d 頁", MsgHubActivity.this.currentPage);
                    MsgHubActivity.this.pageText.setText(nowPage);
                }
            }
        });
        // Tapping the page label opens the jump-to-page dialog.
        this.pageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgHubActivity.this.showPageDialog();
            }
        });
        // Cancel leaves edit mode and drops every selection, so no checkbox is still ticked when
        // edit mode is entered again.
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgHubActivity.this.selectedIds.clear();
                MsgHubActivity.this.setEditMode(false);
            }
        });
        // Delete does nothing when nothing is selected. Otherwise the ids are joined with commas
        // in the set's iteration order, so {12, 15} gives "12,15" or "15,12".
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MsgHubActivity.this.selectedIds.size() == 0)
                    return;
                String ids = TextUtils.join(",", MsgHubActivity.this.selectedIds);
                MsgHubActivity.this.deleteMessages(ids);
            }
        });
    }

    /**
     * Builds the top bar: a back chevron on the left, and on the right a more icon followed by an
     * add button, each wired to one of the handlers above.
     */
    private void setupNavigationBar() {
        NavigationBar bar = NavigationBar.newInstance();

        View.OnClickListener backListener = v -> this.onBackClicked(v);
        View.OnClickListener moreListener = v -> this.onMoreClicked(v);
        View.OnClickListener addListener  = v -> this.onAddClicked(v);

        // Sizes come from dimension resources in pixels. The back icon passes null for both sizes,
        // unlike the two right-hand buttons.
        float iconSize = this.getResources()
                             .getDimension(R.dimen.pic_size);
        float textSize = this.getResources()
                             .getDimension(R.dimen.text_size_title);
        float margin = this.getResources()
                           .getDimension(R.dimen.margin_plus_half);

        // 左側按鈕
        ImageView leftIcon = NavigationBar.createIconButton(this,
                                              R.drawable.icon_chevron_left,
                                              null,
                                              null,
                                              Color.WHITE,
                                              backListener);
        bar.setLeftView(leftIcon);

        // 右側：更多
        ImageView moreIcon = NavigationBar.createIconButton(this,
                                              R.drawable.icon_more_24,
                                              iconSize,
                                              iconSize,
                                              Color.WHITE,
                                              moreListener);
        bar.addRightView(moreIcon, margin);

        // 右側其他：新增
        bar.addRightView(NavigationBar.createIconTextButton(this,
                           R.drawable.icon_plus,
                           iconSize,
                           iconSize,
                           Color.WHITE,
                           "新增",
                           textSize,
                           Color.WHITE,
                           addListener), margin);

        bar.setTitle(this.getString(R.string.msghub_title));

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();

        // Adds the bar when the container is empty and replaces the existing fragment otherwise,
        // so calling this again still leaves one bar.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            t.add(R.id.modeltopLayout, bar);
            t.commit();
        } else {
            t.replace(R.id.modeltopLayout, bar);
            t.commit();
        }
    }

    /**
     * Jump-to-page dialog, prefilled with the current page; its title shows the valid range 1 to
     * totalPage.
     */
    private void showPageDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edupmp_change_page, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(dialogView);

        AlleTextView titleText = dialogView.findViewById(R.id.titleText);
        final EditText pageEdit = dialogView.findViewById(R.id.pageEdit);
        AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

        String title = String.format("請輸入您要前往的頁數(1 ~ %d)", this.totalPage);
        titleText.setText(title);
        pageEdit.setText(String.valueOf(this.currentPage));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = pageEdit.getText()
                                       .toString();
                // Empty input only shows a toast and keeps the dialog open.
                if (input.isEmpty()) {
                    Toast.makeText(MsgHubActivity.this, "請輸入頁數", Toast.LENGTH_LONG)
                         .show();
                    return;
                }
                String page = String.valueOf(MsgHubActivity.this.currentPage);
                // Entering the current page closes the dialog without reloading.
                if (page.equals(input)) {
                    alertDialog.dismiss();
                    return;
                }
                // Out-of-range input is clamped after parsing: with totalPage 4, entering 9 loads
                // page 4 and entering 0 loads page 1.
                MsgHubActivity.this.currentPage = Integer.parseInt(input);

                if (MsgHubActivity.this.currentPage > MsgHubActivity.this.totalPage) {
                    MsgHubActivity.this.currentPage = MsgHubActivity.this.totalPage;
                }
                if (MsgHubActivity.this.currentPage < 1) {
                    MsgHubActivity.this.currentPage = 1;
                }
                loadMessages();
                String nowPage = String.format("第 %d 頁", MsgHubActivity.this.currentPage);
                MsgHubActivity.this.pageText.setText(nowPage);
                alertDialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Reports RESULT_OK to the caller before closing; both the back icon and the hardware back key
     * use it.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Builds the menu as JSON items, each with a tag that onActionSelected switches on and a text
     * to display.
     */
    private void showActionMenu() {
        JSONObject action1 = new JSONObject();
        JSONObject action2 = new JSONObject();
        try {
            action1.put("tag", "setAllReaded");
            action1.put("text", "全部設為已讀取");
            action2.put("tag", "deleteMessage");
            action2.put("text", "複選刪除訊息");
        } catch (JSONException e) {
        }
        JSONArray actions = new JSONArray();
        actions.put(action1);
        // Mark-all-read is always listed; multi-select delete is offered only when feature flag 14
        // is enabled.
        if (FeatureFlags.isEnabled(14))
            actions.put(action2);
        AlertDialogBuilder.with(this)
                          .setTitle("請選擇動作")
                          .setItems(actions, (dialog, which, item) -> this.onActionSelected(dialog, which, item))
                          .show();
    }

    private void openSendScreen() {
        // Only the "sch" role opens the compose screen; for any other role the add button does
        // nothing.
        if (!this.userInfo.getRole()
                          .equals("sch"))
            return;
        Intent intent = new Intent(this, MsgHubSendActivity.class);
        this.startActivity(intent);
    }

    /**
     * Stores the messageid extra, or "0" when the intent carries none.
     */
    private void readMessageId() {
        Intent receiveIntent = this.getIntent();
        String messageid = receiveIntent.getStringExtra("messageid") == null ? "0" : receiveIntent.getStringExtra("messageid");
        this.messageId = messageid;
        AppLog.debug(logTag, "messageid = " + this.messageId);
    }

    /**
     * Opens the detail screen for a message row, with request code 111. The id is put in twice
     * under messageid: first as an int, then as a string through the bundle. putExtras copies the
     * bundle over existing extras, so the string value is what remains.
     */
    private void openDetail(int position) {
        Intent intent = new Intent(this, MsgHubDetailActivity.class);
        intent.putExtra("messageid", ((JSONObject) ((Object) this.items.get(position))).optInt("id"));
        Bundle bundle = new Bundle();
        bundle.putString("messageid", ((JSONObject) ((Object) this.items.get(position))).optInt("id") + "");
        intent.putExtras(bundle);
        this.startActivityForResult(intent, 111);
    }

    /**
     * Requests one page of messages for the current user; the reply arrives under the name
     * getAppmessage.
     */
    protected void loadMessages() {
        try {
            JSONObject para = new JSONObject();
            para.put("appid", this.session.getAppId());
            para.put("recipient", this.userInfo.getUserId());
            para.put("revrole", this.userInfo.getRole());
            // Parent accounts also send revstdid, taken from the profile's student id.
            if (this.userInfo.getRole()
                             .equals("par")) {
                para.put("revstdid", this.userInfo.getStudentId());
            }
            para.put("page_size", this.pageSize);
            para.put("get_page", this.currentPage);
            // With feature flag 14 on, the query also sends a date window from 30 days before now
            // through now. Both ends are yyyyMMdd strings in the device's default time zone.
            if (FeatureFlags.isEnabled(14)) {
                SimpleDateFormat format  = new SimpleDateFormat("yyyyMMdd");
                Date             nowDate = new Date();
                Calendar         c       = Calendar.getInstance();
                c.setTime(nowDate);
                c.add(Calendar.DATE, -30);
                Date date2 = c.getTime();
                para.put("sdate", format.format(date2));
                para.put("edate", format.format(nowDate));
            }
            ApiRequest2 api = new ApiRequest2(this);
            api.request("getAppmessage", this.session.getApiHost(), "web-msg_hub/service/oauth_data/appmessage/select", para, this.session.getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the comma-joined ids with method delete; the reply is handled under deleteAppmessage.
     */
    protected void deleteMessages(String ids) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "delete");
            para.put("ids", ids);
            new ApiRequest2(this).request("deleteAppmessage", this.session.getApiHost(), "web-msg_hub/service/oauth_data/appmessage/update", para, this.session.getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to mark this app id's messages as read. It is reached only from the confirm
     * button of the dialog built in onActionSelected.
     */
    protected void markAllRead() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "setMessageAllReaded");
            para.put("appid", this.session.getAppId());

            new ApiRequest2(this).request("setAllReaded", this.session.getApiHost(), "web-msg_hub/service/oauth_data/appmessage/update", para, this.session.getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed page load shows a toast. Any other failure shows a dialog with the server message
     * after its first colon: "E01:No right" becomes "No right". Text with no colon is kept whole,
     * because indexOf returns -1 and +1 gives 0. Without a message key, the unknown-error string
     * is shown.
     */
    @Override
    public void onApiError(String apiName, final String returnCode, JSONObject para) {
        AppLog.debug(this.logTag, (String) ("ApiName = " + apiName + " returnCode = " + (String) returnCode + " para = " + (Object) para));
        switch (apiName) {
            case "getAppmessage": {
                this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(MsgHubActivity.this, "查詢訊息失敗", Toast.LENGTH_LONG)
                             .show();
                    }
                });
                break;
            }
            default: {
                try {
                    String erroMessage;
                    if (para.has("message")) {
                        erroMessage = para.getString("message");
                    } else {
                        erroMessage = this.getString(R.string.unkoown_error);
                    }
                    erroMessage = erroMessage.substring(erroMessage.indexOf(":") + 1);
                    new AlertDialog.Builder(this).setTitle(R.string.notice)
                                                 .setMessage(erroMessage)
                                                 .setPositiveButton(R.string.confirm, null)
                                                 .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * After mark-all-read or delete, the stored unread count is set to 0, the progress dialog
     * closes, the current page reloads and the app's notifications are cancelled. A page load goes
     * on to onMessagesLoaded.
     */
    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject para, JSONArray data) {
        AppLog.debug(this.logTag,
                 "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + (Object) data + " extra = " + (Object) para);
        switch (apiName) {
            case "setAllReaded":
            case "deleteAppmessage": {
                SharedPreferences        sharedPref = PreferenceManager.getDefaultSharedPreferences((Context) this);
                SharedPreferences.Editor editor     = sharedPref.edit();
                editor.putInt("apps_unread_count", 0);
                editor.apply();
                this.progressDialog.dismiss();
                this.loadMessages();
                NotificationManager nMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancelAll();
                break;
            }
            case "getAppmessage": {
                this.onMessagesLoaded(data, para);
            }
        }
    }

    /**
     * Rebuilds the list from one reply page. totalPage comes from para.page_control.total_page, or
     * 1 if missing. apps_unread_count is overwritten with role_unread_count, or 0 if absent.
     */
    private void onMessagesLoaded(JSONArray data, JSONObject para) {
        try {
            JSONObject extra = para.has("page_control") ? para.optJSONObject("page_control") : new JSONObject();
            this.totalPage = extra.has("total_page") ? extra.getInt("total_page") : 1;
            // Zero or below counts as one page and hides both arrows. Otherwise each arrow hides
            // at its own end: with totalPage 5, page 1 shows only the right arrow and page 5 only
            // the left.
            if (this.totalPage <= 1) {
                this.totalPage = 1;
                this.rightPageButton.setVisibility(View.INVISIBLE);
                this.leftPageButton.setVisibility(View.INVISIBLE);
            } else {
                if (this.currentPage == this.totalPage) {
                    this.rightPageButton.setVisibility(View.INVISIBLE);
                } else {
                    this.rightPageButton.setVisibility(View.VISIBLE);
                }
                if (this.currentPage == 1) {
                    this.leftPageButton.setVisibility(View.INVISIBLE);
                } else {
                    this.leftPageButton.setVisibility(View.VISIBLE);
                }
            }
            int unreadCount = para.optInt("role_unread_count");
            SharedPreferences editor = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor2 = editor.edit();
            editor2.putInt("apps_unread_count", unreadCount);
            editor2.apply();
            // A new list object is assigned before filling. The adapter reads the field on every
            // call, so it sees the new rows once notifyDataSetChanged runs.
            this.items = new ArrayList();
            String smsSchsnd = "";
            String lastDate = "";
            boolean isFirst = true;
            for (int i = 0; i < data.length(); ++i) {
                JSONObject dataItem = data.getJSONObject(i);
                smsSchsnd = dataItem.has("sms_schsnd") ? dataItem.getString("sms_schsnd") : "";

                // Messages without sms_schsnd are skipped entirely. Today and yesterday headers
                // are added whenever the bucket changes from the previous row: today, today,
                // yesterday gives [today header, msg, msg, yesterday header, msg]. The earlier
                // header is added at most once per load.
                if (!smsSchsnd.equals("")) {
                    if (smsSchsnd.startsWith(todayPrefix)) {
                        if (!lastDate.equals(todayPrefix)) {
                            lastDate = todayPrefix;
                            JSONObject header = new JSONObject();
                            header.put("isHeader", "");
                            header.put("title", "今天");
                            this.items.add(header);
                        }
                    } else if (smsSchsnd.startsWith(yesterdayPrefix)) {
                        if (!lastDate.equals(yesterdayPrefix)) {
                            lastDate = yesterdayPrefix;
                            JSONObject header = new JSONObject();
                            header.put("isHeader", "");
                            header.put("title", "昨天");
                            this.items.add(header);
                        }
                    } else {
                        if (isFirst) {
                            JSONObject header = new JSONObject();
                            header.put("isHeader", "");
                            header.put("title", "更早");
                            this.items.add(header);
                            isFirst = false;
                        }
                    }
                    this.items.add(dataItem);
                }
            }
            adapter.notifyDataSetChanged();

            // The no-data text shows when no row passed the filter, even if the server returned
            // rows.
            if (this.items.size() < 1) {
                this.noDataText.setVisibility(View.VISIBLE);
            } else {
                this.noDataText.setVisibility(View.GONE);
            }
            // Scrolls back to the top so a new page starts at its first row.
            this.listView.scrollTo(0, 0);
        } catch (Throwable throwable) {
            // Any throwable, including a JSONException from getInt or getJSONObject, leaves this
            // method unchanged through sneakyThrow rather than wrapped.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Any return from a launched screen resets messageId to "0", whatever the request or result
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.messageId = "0";
    }

    /**
     * A first press of the back key finishes with RESULT_OK; repeated presses and other keys get
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reloads on every resume. This is where the first load after onCreate happens, and how the
     * list refreshes after returning from the detail or send screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            this.loadMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is. The
        // declared RuntimeException return is never produced; it only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }


    /**
     * Renders items as two row types: headers (objects with an isHeader key) and messages.
     * Declaring two view types makes ListView reuse a view only for a row of the same type, so a
     * recycled view's ViewHolder matches its layout.
     */
    public class MessageAdapter
            extends BaseAdapter {
        private final LayoutInflater inflater;

        public MessageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return MsgHubActivity.this.items.size();
        }

        public int getViewTypeCount() {
            return 2;
        }

        public int getItemViewType(int position) {
            return ((JSONObject) MsgHubActivity.this.items.get(position)).has("isHeader") ? 1 : 0;
        }

        /**
         * Rows are looked up in items directly by position, not through getItem or getItemId.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Binds one row, inflating a layout and a ViewHolder only when no recycled view is passed
         * in.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            View       convertView = view;
            ViewHolder holder      = null;
            JSONObject dataRow     = (JSONObject) MsgHubActivity.this.items.get(position);
            switch (this.getItemViewType(position)) {
                case 0: {
                    if (view == null) {
                        holder = new ViewHolder();
                        convertView = this.inflater.inflate(R.layout.models_msghub_list_item, parent, false);
                        holder.checkBox = convertView.findViewById(R.id.checkBox);
                        holder.nameText = convertView.findViewById(R.id.nameText);
                        holder.timeText = convertView.findViewById(R.id.timeText);
                        holder.titleText = convertView.findViewById(R.id.titleText);
                        holder.msgIcon = convertView.findViewById(R.id.msgIcon);
                        holder.attachIcon = convertView.findViewById(R.id.attachIcon);
                        holder.linkIcon = convertView.findViewById(R.id.linkIcon);
                        holder.layout = convertView.findViewById(R.id.layout);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    try {
                        // The id is boxed as Integer so it matches the Integer values that
                        // selectedIds uses for contains, add and remove.
                        Integer id = dataRow.getInt("id");
                        String vleOwen;
                        vleOwen = dataRow.has("vle_owen") ? dataRow.getString("vle_owen") : "";
                        String smsTitle;
                        smsTitle = dataRow.has("sms_title") ? dataRow.getString("sms_title") : "";
                        String smsSchsnd;
                        smsSchsnd = dataRow.has("sms_schsnd") ? dataRow.getString("sms_schsnd") : "";
                        // Today's and yesterday's messages use format code 41; all others use code
                        // 31.
                        String strSmsSchsnd = !smsSchsnd.startsWith(MsgHubActivity.this.todayPrefix) && !smsSchsnd.startsWith(
                                MsgHubActivity.this.yesterdayPrefix) ? DateUtil.format(smsSchsnd, false, "31") : DateUtil.format(smsSchsnd, false, "41");
                        String rawData;
                        rawData = dataRow.has("rawdata") ? dataRow.getString("rawdata") : "";
                        holder.titleText.setText((CharSequence) smsTitle);
                        holder.timeText.setText((CharSequence) strSmsSchsnd);
                        // A read_time key selects the read icon; without it the new-message icon
                        // shows.
                        if (dataRow.has("read_time")) {
                            holder.msgIcon.setImageResource(R.drawable.icon_read_msg);
                        } else {
                            holder.msgIcon.setImageResource(R.drawable.icon_new_msg);
                        }
                        // With rawdata, the sender name is chosen as follows. For sys_admin it is
                        // the module's prog_name from the global program map, with stdhealth and
                        // web-health both looked up as health_custom_entrance. Anyone else gets
                        // the contact's name. Either case falls back to the system-message label.
                        if (!rawData.equals("")) {
                            JSONObject rawJo = new JSONObject(rawData);
                            if (vleOwen.equals("sys_admin")) {
                                String module;
                                module =
                                        rawJo.has("module") ? rawJo.getString("module") : "";
                                if ("stdhealth".equals(module) || "web-health".equals(module)) {
                                    module = "health_custom_entrance";
                                }
                                HashMap progMap = GlobalConfig.getInstance()
                                                              .getProgramMap();
                                if (progMap.containsKey(module)) {
                                    JSONObject modelInfo = (JSONObject) progMap.get(module);
                                    String progName = modelInfo.optString("prog_name");
                                    progName = progName.equals("") ? "系統訊息" : progName;
                                    holder.nameText.setText((CharSequence) progName);
                                } else {
                                    holder.nameText.setText((CharSequence) "系統訊息");
                                }
                            } else {
                                ContactInfo contactInfo = ContactManager.getInstance(MsgHubActivity.this)
                                                                        .findContact(vleOwen);
                                if (contactInfo != null) {
                                    holder.nameText.setText((CharSequence) contactInfo.getName());
                                } else {
                                    holder.nameText.setText((CharSequence) "系統訊息");
                                }
                            }
                            // The attachment and link icons follow the file and link keys;
                            // INVISIBLE keeps their space in the row.
                            if (rawJo.has("file")) {
                                holder.attachIcon.setVisibility(View.VISIBLE);
                            } else {
                                holder.attachIcon.setVisibility(View.INVISIBLE);
                            }
                            if (rawJo.has("link")) {
                                holder.linkIcon.setVisibility(View.VISIBLE);
                            } else {
                                holder.linkIcon.setVisibility(View.INVISIBLE);
                            }
                            // par_attention equal to "1" tints the row pink (#FFD2D2). Otherwise
                            // the background is set to -1, which as an ARGB int is opaque white,
                            // resetting a recycled row.
                            if (rawJo.has("par_attention") && rawJo.optString("par_attention")
                                                                   .equals("1")) {
                                holder.layout.setBackgroundColor(Color.parseColor((String) "#FFD2D2"));
                            } else {
                                holder.layout.setBackgroundColor(-1);
                            }
                        } else {
                            // Without rawdata both icons hide. The name is the system-message
                            // label for sys_admin, otherwise the contact's name, or empty when the
                            // contact is unknown.
                            holder.linkIcon.setVisibility(View.INVISIBLE);
                            holder.attachIcon.setVisibility(View.INVISIBLE);
                            if (vleOwen.equals("sys_admin")) {
                                holder.nameText.setText((CharSequence) "系統訊息");
                            } else {
                                ContactInfo contactInfo = ContactManager.getInstance(MsgHubActivity.this)
                                                                        .findContact(vleOwen);
                                if (contactInfo != null) {
                                    holder.nameText.setText((CharSequence) contactInfo.getName());
                                } else {
                                    holder.nameText.setText((CharSequence) "");
                                }
                            }
                        }
                        final ViewHolder current = holder;

                        // Checkbox visibility, state and listener are reapplied on every bind
                        // because the view may have shown another message. The checked state comes
                        // from selectedIds, not from the view.
                        holder.checkBox.setVisibility((MsgHubActivity.this.editMode) ? View.VISIBLE : View.GONE);
                        holder.checkBox.setChecked(MsgHubActivity.this.selectedIds.contains(id));
                        holder.checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (current.checkBox.isChecked()) {
                                    MsgHubActivity.this.selectedIds.add(id);
                                } else {
                                    MsgHubActivity.this.selectedIds.remove(id);
                                }
                                Log.d(MsgHubActivity.this.logTag, "deleteIds=" + MsgHubActivity.this.selectedIds);
                            }
                        });
                        // In edit mode a row tap only logs, and the checkbox alone changes the
                        // selection; otherwise the tap opens this position's detail screen.
                        holder.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (MsgHubActivity.this.editMode) {
                                    AppLog.debug(MsgHubActivity.this.logTag, "切換選中狀態");
                                } else {
                                    MsgHubActivity.this.openDetail(position);
                                }
                            }
                        });
                        break;
                    } catch (JSONException e) {
                        // A row without an int id, or whose rawdata is not a JSON object, stops
                        // binding at that point and is returned as bound so far.
                        e.printStackTrace();
                    }
                    break;
                }
                // Header row: shows the title and hides the divider on the first row, so the top
                // header has no line above it.
                case 1: {
                    if (view == null) {
                        holder = new ViewHolder();
                        convertView = this.inflater.inflate(R.layout.models_msghub_list_date_item, parent, false);
                        holder.dateText = convertView.findViewById(R.id.dateText);
                        holder.divider = convertView.findViewById(R.id.divider);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    try {
                        String title = dataRow.getString("title");

                        holder.dateText.setText((CharSequence) title);
                        if (position == 0) {
                            holder.divider.setVisibility(View.GONE);
                            break;
                        }
                        holder.divider.setVisibility(View.VISIBLE);
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return convertView;
        }

        /**
         * One holder type serves both layouts: message rows fill the first eight fields, header
         * rows only dateText and divider.
         */
        class ViewHolder {
            CheckBox    checkBox;
            AlleTextView nameText;
            AlleTextView timeText;
            AlleTextView titleText;
            ImageView   msgIcon;
            ImageView   attachIcon;
            ImageView   linkIcon;
            LinearLayout    layout;
            AlleTextView dateText;
            AlleTextView divider;

            ViewHolder() {
            }
        }
    }

}
