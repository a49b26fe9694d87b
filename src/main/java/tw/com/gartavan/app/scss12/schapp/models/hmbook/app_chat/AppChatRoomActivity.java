/*
 * Runs a chat room screen. It reads the room description from the launching Intent, picks from the
 * user's role either a read-only mode fed by HTTP page loads or a live mode backed by a WebSocket,
 * and lists messages in a RecyclerView made of date and notice rows, own messages and other
 * people's messages. Rows from HTTP pages and from socket pushes are merged into chatDataMap by
 * key, and chatItems is rebuilt from that map, sorted by rplytime, before it reaches the adapter.
 * Sending first asks the server over the socket for an AI conflict check, then uploads each new
 * attachment, and sends the chat request once the last upload has returned. The socket is dropped
 * in onStop and reopened with a fresh ticket in onResume, except while a picker or share mode is
 * active.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.ChatManager;

import app.AppContext;

import base.BaseActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;

import app.core.AppLog;
import core.AppSession;

import config.AppMode;

import dialog.ActionMenu;
import dialog.ConflictDialog;
import dialog.MemberDialog;

import files.FileOpener;
import picker.PhotoPicker;
import files.UploadResultListener;

import camera.CameraCapture;
import image.ImageLoader;
import dialog.ImagePreviewDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import network.ApiRequest;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import protocol.ChatProtocol;

import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment.AppChatAiWarningBarFragment;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment.AppChatAttachesBarFragment;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment.AppChatMessageBarFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import upload.FileUploader;

import util.DateUtil;

import websocket.ChatEventListener;
import websocket.ReconnectCallback;
import websocket.WsClient;

public class AppChatRoomActivity extends BaseActivity implements ChatEventListener,
                                                                UploadResultListener,
                                                                ChatProtocol.Listener,
                                                                AppChatMessageBarFragment.OnMessageBarActionListener,
                                                                AppChatAttachesBarFragment.AttachesActionListener,
                                                                AppChatAiWarningBarFragment.AiWarningActionListener {

    /**
     * Opens the system photo picker with room for up to five items and hands the chosen Uris to
     * onPhotosPicked. It is registered while the field is initialized because activity-result
     * launchers must be registered before the activity reaches STARTED.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.PickMultipleVisualMedia(5), this::onPhotosPicked);
    private PhotoPicker mediaPicker;
    /**
     * Camera helper. takePicture returns the file the shot will be written to, and that file is
     * kept in cameraFile until onActivityResult gets the camera result.
     */
    private CameraCapture fileManager;
    private AppSession appSession;
    /**
     * Non-cancelable progress dialog that stays up while the AI conflict check runs. It is
     * dismissed when the "ai" socket reply arrives or when onRequestFailed runs.
     */
    private ProgressDialog loadingDialog;
    private ChatManager userData;
    private LinearLayout infoLayout;
    private LinearLayout searchLayout;
    private LinearLayout memberLayout;
    private AlleTextView classText;
    private AlleTextView seatText;
    private AlleTextView nameText;
    private AlleTextView teacherText;
    private AlleTextView memberCountText;
    private AlleTextView searchKeywordText;
    private RoundedImageView avatarImage;
    /**
     * Launches the message search screen. Registered in initSearchLauncher during onCreate, and
     * its result goes to onSearchResult.
     */
    private ActivityResultLauncher<Intent> searchLauncher;
    private ImageView searchIcon;
    private ImageView cancelSearchIcon;
    private RecyclerView messageRecyclerView;
    private adapter.ChatListAdapter chatAdapter;
    private LinearLayout aiAnalyzeLayout;
    private FrameLayout messageBarFrame;
    private FrameLayout attachesBarFrame;
    private FrameLayout aiWarningBarFrame;
    private AppChatMessageBarFragment messageBarFragment;
    private AppChatAttachesBarFragment attachesBarFragment;
    private AppChatAiWarningBarFragment aiWarningBarFragment;
    /**
     * Created on the first successful ticket fetch and reused after that. It stays null until
     * then, and onStop checks for that before it disconnects.
     */
    private WsClient webSocketManager;
    private WebSocketListener webSocketListener;
    private ReconnectCallback reconnectListener;
    /**
     * Created only in live mode, with this activity as its listener. Raw socket text is passed to
     * handleMessage, and outgoing payloads are wrapped with buildRequest before they are sent.
     */
    private ChatProtocol apiClient;
    private boolean isConnected = false;
    private boolean isSocketOpened = false;
    /**
     * Holds the value canSendMessage returned at startup. When it is true, initActivity stops
     * before it creates apiClient, the input fragments and the pickers; messages come from
     * loadManagerMessageList; onResume opens no socket; and reply, recall, copy and share are all
     * refused.
     */
    private boolean isManagerMode = false;
    /**
     * Read from the Intent's selected_subno and compared with the room's subno in canSendMessage.
     */
    private String selectedSubno = "";
    private JSONObject chatRoomData = new JSONObject();
    private String chatId = "";
    /**
     * This user's own member record from ChatHelper.getMemberById. Its uuid, join_time and
     * last_read_uuid go into message loads, read receipts and sends, and the "read" socket command
     * moves last_read_uuid forward.
     */
    private JSONObject memberData = new JSONObject();
    /**
     * True until the first restoreScrollOffset. While it holds, scroll paging is off, the member
     * load starts the first message load, and each ticket fetch also reloads members.
     */
    private boolean isFirstLoad = true;
    /**
     * Set when an older page is requested by scrolling and cleared after that page is placed, so
     * one upward scroll cannot start overlapping loads.
     */
    private boolean isLoadingMore = false;
    /**
     * Cleared when a page comes back empty. After that, scrolling to the top loads nothing more.
     */
    private boolean hasMoreMessages = true;
    /**
     * Paging cursor sent as target_time. It starts at the current time, becomes the rplytime of
     * the first row of each returned page, and is set to a search hit's rplytime before a search
     * jump.
     */
    private String targetTime = "";
    private JSONArray conflictList = new JSONArray();
    /**
     * Every row by key: messages by uuid, date rows by "slogan_" plus hmdate, and the member-join
     * row by "slogan_add_member". Repeated pages and pushes overwrite entries instead of
     * duplicating them. The JSONObjects are changed in place (isSelected, itemType, contentType,
     * read_count), so chatItems and the adapter see the same instances.
     */
    private Map chatDataMap = new HashMap<>();
    /**
     * Rows the adapter shows, in rplytime order. getItemViewType reads from this list, so it must
     * stay in step with the data last given to chatAdapter.
     */
    private List chatItems = new ArrayList<>();
    /**
     * Message being quoted by the next send. Its uuid becomes parent_rply_uuid, and an empty
     * object gives an empty parent.
     */
    private JSONObject replyTarget = new JSONObject();
    /**
     * Text waiting to be sent. It is kept across the AI check and the attachment uploads, read by
     * sendChatMessage, and cleared when the server echoes a "chat" command.
     */
    private String pendingText = "";
    /**
     * True while a file, photo or camera picker is in front. It keeps onStop from closing the
     * socket and onResume from fetching a new ticket, and it is cleared by a socket failure, by an
     * incoming chat message, when the attach menu is reset, or when the screen resumes.
     */
    private boolean isPickerActive = false;
    /**
     * Photos and files currently attached, as kept by onAttachAction. Only entries flagged isNew
     * are uploaded.
     */
    private List photoList = new ArrayList<>();
    private List fileList = new ArrayList<>();
    private File cameraFile = null;
    /**
     * pendingUploadCount is the number of uploads started for the current send, and uploadedCount
     * counts the successes; sendChatMessage runs when the second reaches the first.
     */
    private int pendingUploadCount = 0;
    private int uploadedCount = 0;
    private String pickerMimeType = "";
    /**
     * Server paths of finished uploads, sent as filelist with the message and emptied by
     * clearPendingLists.
     */
    private JSONArray uploadedFiles = new JSONArray();
    /**
     * Share state: shareUris and shareTexts collect what will be shared, shareTotal is the number
     * of selected messages, and shareCounter[0] counts the ones already handled. It is reset in
     * shareSelectedMessages and advanced both there and in onDownloadComplete.
     */
    List shareUris = new ArrayList<>();
    List shareTexts = new ArrayList<>();
    int shareTotal = 0;
    int[] shareCounter = {0};
    /**
     * True while the AI warning bar is up. Reply, copy, recall and share are refused until
     * uploadPendingAndSend clears it.
     */
    private boolean isLocked = false;
    /**
     * Alternative phrasings from the AI check under the keys approachable, short and major, plus
     * is_sensitive. onSendAiMessage adds the original and the chosen text.
     */
    private JSONObject aiStyleData = new JSONObject();
    /**
     * Uuid of the search hit to scroll to after a page loads. Scroll paging and clearSearch clear
     * it so later pages do not jump back.
     */
    private String selectedUuid = "";
    private String searchKeyword = "";
    private boolean isSelectMode = false;
    /**
     * Selected messages by uuid while in share mode. Its size is shown on the message bar, and its
     * values, sorted by rplytime, are what gets shared.
     */
    private Map selectedMap = new HashMap<>();
    /**
     * Row kinds stored in each row's itemType. The adapter maps them to the slogan, sender and
     * receiver layouts and binders.
     */
    private final int viewTypeSlogan = 0;
    private final int viewTypeSender = 1;
    private final int viewTypeReceiver = 2;

    public AppChatRoomActivity() {
    }

    /**
     * Handles the search screen's result. It shows the keyword bar in place of the student info,
     * then jumps to the chosen message: if that message is already in chatDataMap the list is
     * refreshed and scrolled to it; otherwise targetTime is set to the message's rplytime and a
     * page is loaded that includes that time, and handleMessageList scrolls once the page arrives.
     */
    private void onSearchResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data == null) {
                return;
            }

            try {
                searchKeyword = data.getStringExtra("keyword");
                searchKeywordText.setText(String.format("搜尋關鍵字：%s", searchKeyword));
                searchLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.GONE);

                String selectedData = data.getStringExtra("selectedData");
                JSONObject searchObj = new JSONObject(selectedData);
                selectedUuid = searchObj.optString("uuid");

                // A miss means the hit is older than anything loaded so far, so it has to be
                // fetched first.
                JSONObject chatById = (JSONObject) chatDataMap.get(selectedUuid);
                if (chatById == null) {
                    targetTime = searchObj.optString("rplytime");
                    if (isManagerMode) {
                        loadManagerMessageList();
                    } else {
                        loadMessageList(true);
                    }
                } else {
                    // A refresh re-binds the visible rows so the new keyword highlight shows
                    // before the scroll.
                    chatAdapter.refresh();
                    scrollToMessage(selectedUuid, false);
                }
            } catch (Exception e) {
                AppLog.e(tag, e.toString());
            }
        }
    }

    /**
     * Click handler of the admin-only navigation button. It opens the conflict list and does not
     * leave search.
     */
    private void onSearchExitClick(View view) {
        showConflictDialog();
    }

    /**
     * Passed to MemberDialog. When the dialog reports that the user has left the room, this screen
     * is finished.
     */
    private class ChatRoomExitListener implements MemberDialog.OnChatRoomExitListener {
        private ChatRoomExitListener(AppChatRoomActivity outerActivity) {
        }

        @Override
        public void onChatRoomExit() {
            finish();
        }
    }

    private void onCloseClick(View view) {
        finish();
    }

    /** The room's message list adapter (app_chat.ChatRoomExitListener refreshes it). */
    static adapter.ChatListAdapter getChatAdapter(AppChatRoomActivity activity) {
        return activity.chatAdapter;
    }

    /**
     * In share mode a tap flips the row's isSelected flag, keeps the checkbox and selectedMap in
     * step, and leaves the list unchanged. Otherwise the tap scrolls to the quoted message;
     * targetUuid is parent_rply_uuid, so a message that quotes nothing gives a blank uuid and
     * scrollToMessage does nothing.
     */
    private void onReceiverItemClick(JSONObject data, CheckBox checkShare, String targetUuid, View v) {
        try {
            if (isSelectMode) {
                boolean isSelectedItem = !data.optBoolean("isSelected");
                data.put("isSelected", isSelectedItem);
                checkShare.setChecked(isSelectedItem);
                updateSelectedShareData(data, isSelectedItem, false);
            } else {
                scrollToMessage(targetUuid, false);
            }
        } catch (Exception e) {
            AppLog.e(tag, e.toString());
        }
    }

    private void onRecallConfirm(JSONObject data, View view) {
        recallMessage(data.optString("uuid"));
    }

    /**
     * Sort key for rows. rplytime strings are compared as text, which keeps time order only while
     * every value has the same fixed-width digit form.
     */
    private static String replyTimeOf(JSONObject it) {
        return it.optString("rplytime");
    }

    /**
     * Does the same as onReceiverItemClick, for own messages: toggle the selection in share mode,
     * or jump to the quoted message otherwise.
     */
    private void onSenderItemClick(JSONObject data, CheckBox checkShare, String targetUuid, View v) {
        try {
            if (isSelectMode) {
                boolean isSelectedItem = !data.optBoolean("isSelected");
                data.put("isSelected", isSelectedItem);
                checkShare.setChecked(isSelectedItem);
                updateSelectedShareData(data, isSelectedItem, false);
            } else {
                scrollToMessage(targetUuid, false);
            }
        } catch (Exception e) {
            AppLog.e(tag, e.toString());
        }
    }

    private static String replyTimeSortKey(JSONObject it) {
        return it.optString("rplytime");
    }

    /**
     * Reconnects the existing client with the listener pair built in initWebSocket, using the same
     * arguments as the first connect.
     */
    private void connectWebSocket(String websocketUrl) {
        webSocketManager.connect(reconnectListener, websocketUrl, "", webSocketListener,
                100);
    }

    /**
     * The scroll is posted so it runs after the RecyclerView has laid out the data it was just
     * given. An empty list is skipped, because scrollToBottom would ask for position -1.
     */
    private void scrollToBottomIfNeeded() {
        if (chatItems.isEmpty()) {
            return;
        }
        messageRecyclerView.post(this::scrollToBottom);
    }

    /**
     * Shared last step of every send path. It puts back the message and attachment bars, hides the
     * AI warning, unlocks the menus and resets the upload counters, then either sends the text at
     * once or uploads each new attachment. For example, two new photos and one new file set
     * pendingUploadCount to 3, and onUploadSuccess sends the message after the third upload
     * succeeds.
     */
    private void uploadPendingAndSend(String message) {
        messageBarFrame.setVisibility(View.VISIBLE);
        attachesBarFrame.setVisibility(View.VISIBLE);
        aiWarningBarFrame.setVisibility(View.GONE);
        isLocked = false;
        pendingUploadCount = 0;
        uploadedCount = 0;

        try {
            pendingText = message;
            List attachList = new ArrayList();
            for (int i = 0; i < fileList.size(); i++) {
                JSONObject file = (JSONObject) fileList.get(i);
                // Only attachments picked in this session carry isNew; fileIndex records each
                // one's position in its own list.
                if (file.optBoolean("isNew")) {
                    file.put("type", "file");
                    file.put("fileIndex", String.valueOf(i));
                    attachList.add(file);
                }
            }

            for (int i = 0; i < photoList.size(); i++) {
                JSONObject img = (JSONObject) photoList.get(i);
                if (img.optBoolean("isNew")) {
                    img.put("type", "img");
                    img.put("fileIndex", String.valueOf(i));
                    attachList.add(img);
                }
            }

            pendingUploadCount = attachList.size();
            // With no attachments and blank text nothing is sent at all, even though the bars have
            // already been reset.
            if (pendingUploadCount == 0) {
                if (!StringUtil.isBlank(pendingText)) {
                    sendChatMessage();
                }
            } else {
                Iterator it = attachList.iterator();
                while (it.hasNext()) {
                    JSONObject file = (JSONObject) it.next();
                    // Uploads start together, each result comes back through onUploadSuccess, and
                    // completion is detected only by counting.
                    uploadFile(file.optString("filepath"), file.optString("filename"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges one page of server messages into chatDataMap, rebuilds chatItems in rplytime order,
     * and puts the viewport back where it was. It also reports the newest message from others as
     * read and jumps to a pending search hit.
     */
    private void handleMessageList(JSONArray results) {
        JSONObject data;
        try {
            // An empty page means there is nothing older, so paging stops for good and the loading
            // flag is released here because no scroll restore will run.
            if (results.length() == 0) {
                isLoadingMore = false;
                hasMoreMessages = false;
                return;
            }

            // The first row of the page becomes the cursor for the next, older request.
            targetTime = results.optJSONObject(0).optString("rplytime");
            String lastOtherUuid = "";
            for (int i = 0; i < results.length(); i++) {
                JSONObject data2 = results.optJSONObject(i);
                String uuid = data2.optString("uuid");
                String hmdate = data2.optString("hmdate");
                JSONObject lastData = new JSONObject();
                // lastData is taken from chatItems as it was before this page and does not change
                // inside the loop, so every message whose date differs from it asks for a date
                // row. Repeats collapse because the date row is keyed by its hmdate.
                if (chatItems.size() > 0) {
                    lastData = (JSONObject) chatItems.get(chatItems.size() - 1);
                }

                String lastHmdate = lastData.optString("hmdate");
                if (chatItems.isEmpty() || !lastHmdate.equals(hmdate)) {
                    JSONObject sloganData = new JSONObject();
                    sloganData.put("itemType", viewTypeSlogan);
                    sloganData.put("contentType", "dateTime");
                    sloganData.put("content", hmdate);
                    // The date row's rplytime is the hmdate followed by six zeros, so it sorts
                    // ahead of every message from the same day. An hmdate X gives "X000000", which
                    // is below any "X" followed by a later time of day.
                    sloganData.put("rplytime", String.format("%s000000", new Object[]{hmdate}));
                    String sloganUuid = String.format("slogan_%s", new Object[]{hmdate});
                    chatDataMap.put(sloganUuid, sloganData);
                }

                String parentUuid = data2.optString("parent_rply_uuid");
                // A quote is linked only when its parent is already in chatDataMap; otherwise the
                // row shows no quoted content.
                if (!StringUtil.isBlank(parentUuid) && (data = (JSONObject) chatDataMap.get(parentUuid)) != null) {
                    data2.put("replyData", data);
                }

                int parid = data2.optInt("parid");
                // Own messages are the ones whose parid equals the numeric user id. getUserId must
                // hold an integer, or parseInt throws and the whole page is dropped by the catch
                // below.
                boolean isSender = Integer.parseInt(userData.getUserId()) == parid;
                int itemType = isSender ? viewTypeSender : viewTypeReceiver;

                // Recalled messages are shown as slogans; in admin mode every message uses the receiver layout
                int isRecalled = data2.optInt("is_recalled", 0);
                if (isRecalled == 1) {
                    itemType = viewTypeSlogan;
                    data2.put("contentType", "revoke");
                } else if (AppMode.isAdmin()) {
                    itemType = viewTypeReceiver;
                }

                data2.put("itemType", itemType);
                chatDataMap.put(uuid, data2);
                // Pages are walked in the order the server returns them, so this ends as the last
                // message from others in that order.
                if (!isSender) {
                    lastOtherUuid = uuid;
                }
            }

            AppLog.d(tag, "chatDataMapByUUID = " + chatDataMap);
            // chatItems is rebuilt from the whole map, so older pages, date rows and pushed
            // messages all end up in one sorted list.
            chatItems = new ArrayList(chatDataMap.values());
            Collections.sort(chatItems, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByReplyTime((JSONObject) o1, (JSONObject) o2);
                }

                private int compareByReplyTime(JSONObject o1, JSONObject o2) {
                    String v1 = o1.optString("rplytime");
                    String v2 = o2.optString("rplytime");
                    return v1.compareTo(v2);
                }
            });
            // The scroll range is measured before the new rows are laid out; restoreScrollOffset
            // uses it to shift the view by the height that was added above.
            int originalRange = messageRecyclerView.computeVerticalScrollRange();
            chatAdapter.setData(chatItems);
            // The 500 ms delay gives the RecyclerView time to lay out and measure the new rows
            // before the range is measured again.
            messageRecyclerView.postDelayed(() -> {
                restoreScrollOffset(originalRange);
            }, 500L);

            // A read receipt is sent only for the first page in live mode, and only when the newest
            // message from others differs from what this member has already reported as read.
            if (isFirstLoad && !isManagerMode && !StringUtil.isBlank(lastOtherUuid) && !lastOtherUuid.equals(memberData.optString("last_read_uuid"))) {
                markMessageRead(lastOtherUuid);
            }

            if (!StringUtil.isBlank(selectedUuid)) {
                scrollToMessage(selectedUuid, false);
            }
        } catch (Exception e) {
            AppLog.e(tag, e.toString());
        }
    }

    /**
     * Copies the message text to the clipboard as plain text. Nothing happens while the AI warning
     * is up or in read-only mode.
     */
    private void copyMessage(JSONObject data) {
        AppLog.d(tag, "複製訊息：" + data);
        if (!isLocked && !isManagerMode) {
            String content = data.optString("content");
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(ClipData.newPlainText("label", content));
        }
    }

    /**
     * The member list, search, clear-search and AI-analysis controls all live in the header views
     * found by bindViews, so this must run after it.
     */
    private void bindClickListeners() {
        memberLayout.setOnClickListener(this::showMemberDialog);
        searchIcon.setOnClickListener(this::openMessageSearch);
        cancelSearchIcon.setOnClickListener(this::clearSearch);
        aiAnalyzeLayout.setOnClickListener(this::openAiAnalyze);
    }

    /**
     * Called from initActivity during onCreate, so the launcher is registered before the activity
     * starts, as the result API requires.
     */
    private void initSearchLauncher() {
        searchLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onSearchResult
        );
    }

    /**
     * Builds the navigation bar with a back button and the room title. The conflict-list button is
     * added only in admin mode.
     */
    private void setupNavigationBar() {
        NavigationBar nav = NavigationBar.newInstance();

        getResources().getDimension(tw.com.ischool.ntpc.R.dimen.pic_size);
        float textSizeTitle = getResources().getDimension(tw.com.ischool.ntpc.R.dimen.text_size_title);
        getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin_plus_half);

        ImageView leftAction = NavigationBar.createIconButton(
                this, tw.com.ischool.ntpc.R.drawable.icon_chevron_left,
                null, null, -1, this::onCloseClick
        );

        TextView rightAction = NavigationBar.createTextButton(
                this, "衝突清單", textSizeTitle, -1, this::onSearchExitClick
        );
        // The button is always created, but it is attached only for admins.
        if (AppMode.isAdmin()) {
            nav.addRightView(rightAction);
        }

        nav.addLeftView(leftAction);
        nav.setTitle(ChatHelper.title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar the first time and replaces it if the frame already holds one, for example
        // after the activity is recreated.
        Fragment exists = fm.findFragmentById(tw.com.ischool.ntpc.R.id.frame_navigation_bar);
        if (exists == null) {
            ft.add(tw.com.ischool.ntpc.R.id.frame_navigation_bar, nav);
            ft.commit();
        } else {
            ft.replace(tw.com.ischool.ntpc.R.id.frame_navigation_bar, nav);
            ft.commit();
        }
    }

    /**
     * Binds a message from someone else. It sets the bubble colors, the keyword highlight, the
     * quoted-message preview, and either text, an image or a file link, and wires taps, long
     * presses and the share checkbox. Each branch resets the visibility of every content view
     * because the holder may be reused from another row.
     */
    private void bindReceiverMessage(adapter.ChatViewHolder holder, JSONObject data, int position) {
        LinearLayout linearBg = (LinearLayout) holder.findView(tw.com.ischool.ntpc.R.id.linear_bg);
        CheckBox checkShare = (CheckBox) holder.findView(tw.com.ischool.ntpc.R.id.checkbox_share);

        LinearLayout linearMessage = (LinearLayout) holder.findView(tw.com.ischool.ntpc.R.id.linear_message);
        AlleTextView tvName = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_name);
        AlleTextView tvContent = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_content);
        AlleTextView tvDateTime = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_date_time);
        LinearLayout linearReply = (LinearLayout) holder.findView(tw.com.ischool.ntpc.R.id.linear_reply);
        AlleTextView tvReplyName = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_reply_name);
        AlleTextView tvReplyContent = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_reply_content);
        ImageView imgReply = (ImageView) holder.findView(tw.com.ischool.ntpc.R.id.img_reply);
        LinearLayout linearFile = (LinearLayout) holder.findView(tw.com.ischool.ntpc.R.id.linear_file);
        AlleTextView tvFileName = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_file_name);
        ImageView imgPhoto = (ImageView) holder.findView(tw.com.ischool.ntpc.R.id.img_photo);

        String strokeColor = "#E4E4E4";
        String bgColor = "#FFFFFF";
        // Red styling is used only when the room itself is marked sensitive and this message
        // carries is_sensitive "1".
        boolean optBoolean = chatRoomData.optBoolean("is_sensitive");
        if (optBoolean) {
            boolean isSensitive = "1".equals(data.optString("is_sensitive"));
            bgColor = isSensitive ? "#FFDDDD" : "#FFFFFF";
            strokeColor = isSensitive ? "#E49C96" : "#E4E4E4";
        }

        ShapeBuilder.with(this)
                .cornerRadius(10.0f)
                .corners(10.0f, 10.0f, 0.0f, 10.0f)
                .stroke(1.0f, strokeColor)
                .fillColor(bgColor)
                .padding(8.0f)
                .applyTo(linearMessage);

        String replyTime = data.optString("rplytime");
        // The old listener is removed before setChecked so that a reused holder does not report
        // this row's state through the listener of the row it showed before.
        checkShare.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
        checkShare.setOnCheckedChangeListener(null);
        checkShare.setChecked(data.optBoolean("isSelected"));

        String content = data.optString("content");
        String timeText = DateUtil.format(replyTime, "HH:mm");
        String filename = data.optString("filename");
        String relativePath = data.optString("filepath");
        // File links are the base URL with the stored relative path appended.
        String fileUri = AppSession.getInstance().getBaseUrl().concat(relativePath);
        SpannableString highlighted = new SpannableString(content);
        int color = Color.parseColor("#ADFCAD");
        // Every non-overlapping occurrence of the keyword gets a background span. For content
        // "abab" and keyword "ab", the spans cover 0 to 2 and 2 to 4, and the search goes on from
        // index 4, finding nothing.
        if (!TextUtils.isEmpty(searchKeyword)) {
            int start = content.indexOf(searchKeyword);
            while (start >= 0) {
                int end = start + searchKeyword.length();
                highlighted.setSpan(new BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = content.indexOf(searchKeyword, end);
            }
        }

        // Long-press menu for others' messages: quote, copy (only when there is text) and share.
        // Recall is not offered here.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            private void reply(JSONObject jSONObject) {
                setReplyTarget(jSONObject);
            }

            private void copy(JSONObject jSONObject) {
                copyMessage(jSONObject);
            }

            private void share(JSONObject jSONObject) {
                enterShareMode(jSONObject);
            }

            @Override
            public boolean onLongClick(View v) {
                ActionMenu menu = ActionMenu.with(AppChatRoomActivity.this);
                menu.addItem("引用", tw.com.ischool.ntpc.R.drawable.icon_app_chat_reply, () -> reply(data));
                if (!StringUtil.isBlank(content)) {
                    menu.addItem("複製", tw.com.ischool.ntpc.R.drawable.icon_app_chat_copy, () -> copy(data));
                }
                menu.addItem("分享", tw.com.ischool.ntpc.R.drawable.icon_app_chat_share, () -> share(data));
                menu.show();
                return true;
            }
        };

        String name = ChatHelper.getDisplayName(data.optInt("parid"));
        tvName.setText(name);

        String replyUuid = data.optString("parent_rply_uuid");
        // The quote bar is shown only when replyData was attached during merging, since its text
        // is filled in from that data.
        linearReply.setVisibility(data.has("replyData") ? View.VISIBLE : View.GONE);
        // Bubbles and previews are limited to 60% of the screen width; on a 1080-pixel-wide screen
        // that is 648.
        int messageWidth = (int) (appSession.getScreenWidth() * 0.6d);
        if (data.has("replyData")) {
            JSONObject replyData = data.optJSONObject("replyData");
            tvReplyName.setText(ChatHelper.getDisplayName(replyData.optInt("parid")));

            String replyFilename = replyData.optString("filename");
            String replyFilepath = replyData.optString("filepath");
            String replyFileUri = AppSession.getInstance().getBaseUrl().concat(replyFilepath);
            if (StringUtil.isBlank(replyFilename)) {
                tvReplyContent.setText(replyData.optString("content"));
                imgReply.setVisibility(View.GONE);
            } else if (replyFilename.toLowerCase().endsWith("png") || replyFilename.toLowerCase().endsWith("jpeg") || replyFilename.toLowerCase().endsWith("jpg")) {
                tvReplyContent.setText("照片");
                imgReply.setVisibility(View.VISIBLE);
                ((RequestBuilder) Glide.with(this).load(replyFileUri).error(tw.com.ischool.ntpc.R.drawable.icon_camera_w)).into(imgReply);
            } else {
                imgReply.setVisibility(View.GONE);
                tvReplyContent.setText("附件:" + replyFilename);
            }

            tvReplyContent.setMaxWidth(messageWidth);
            tvReplyContent.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        }

        String contentType = "text";
        // A non-empty filename makes this an attachment row and hides the text view, even when
        // content is not empty.
        if (!filename.isEmpty()) {
            tvContent.setVisibility(View.GONE);
            linearFile.setVisibility(View.GONE);
            imgPhoto.setVisibility(View.GONE);
            if (filename.toLowerCase().endsWith("png") || filename.toLowerCase().endsWith("jpeg") || filename.toLowerCase().endsWith("jpg")) {
                contentType = "image";
                imgPhoto.setVisibility(View.VISIBLE);
                linearFile.setVisibility(View.GONE);
                imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(messageWidth, -2));
                ((RequestBuilder) Glide.with(this).load(fileUri).error(tw.com.ischool.ntpc.R.drawable.icon_camera_w)).into(imgPhoto);
                imgPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In share mode taps on images and files do nothing, so selection happens
                        // only through the bubble and the checkbox.
                        if (isSelectMode) {
                            return;
                        }
                        ImagePreviewDialog imagePreviewDialog = new ImagePreviewDialog(AppChatRoomActivity.this, fileUri);
                        imagePreviewDialog.show();
                    }
                });
                imgPhoto.setOnLongClickListener(onLongClickListener);
            } else {
                String str = fileUri;
                contentType = "file";
                linearFile.setVisibility(View.VISIBLE);
                tvFileName.setText(filename);
                linearFile.setLayoutParams(new LinearLayout.LayoutParams(messageWidth, -2));
                linearFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isSelectMode) {
                            return;
                        }
                        // Downloading ends in onDownloadComplete, which opens the file because the
                        // screen is not in share mode.
                        FileOpener.download(AppChatRoomActivity.this, str, filename);
                    }
                });
                linearFile.setOnLongClickListener(onLongClickListener);
            }
        } else {
            contentType = "text";
            linearFile.setVisibility(View.GONE);
            imgPhoto.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(highlighted);
            tvContent.setMaxWidth(messageWidth);
            tvContent.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        }

        tvDateTime.setText(timeText);

        try {
            // The derived kind is written back into the row so shareSelectedMessages can tell
            // attachments to download from text to share.
            data.put("contentType", contentType);
        } catch (Exception e) {
            AppLog.e(tag, e.toString());
        }

        linearMessage.setOnClickListener(v -> onReceiverItemClick(data, checkShare, replyUuid, v));
        linearMessage.setOnLongClickListener(onLongClickListener);
        // The listener is attached only after setChecked so that binding the row does not itself
        // count as a selection change.
        checkShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                updateSelectedShareData(data, isChecked, false);
            }
        });
    }

    /**
     * The adapter asks for layouts and view types through the provider, and the binder sends each
     * row to the slogan, sender or receiver binder by its stored itemType.
     */
    private void setupRecyclerView() {
        chatAdapter = new adapter.ChatListAdapter(this, new adapter.ChatListAdapter.ViewTypeProvider() {
            @Override
            public int getLayoutId(int viewType) {
                if (viewType == viewTypeSlogan) {
                    return tw.com.ischool.ntpc.R.layout.item_app_chat_slogan;
                }
                if (viewType == viewTypeSender) {
                    return tw.com.ischool.ntpc.R.layout.item_app_chat_sender_message;
                }
                return tw.com.ischool.ntpc.R.layout.item_app_chat_receiver_message;
            }

            @Override
            public int getItemViewType(int position) {
                // The view type is read from the current chatItems field and not from the
                // adapter's copy, so chatItems has to be reassigned whenever new data is set.
                JSONObject data2 = (JSONObject) chatItems.get(position);
                return data2.optInt("itemType");
            }
        }, new adapter.ChatListAdapter.ItemBinder() {
            @Override
            public void bind(adapter.ChatViewHolder holder, JSONObject data2, int position) {
                int itemType = data2.optInt("itemType");
                if (itemType == viewTypeSlogan) {
                    bindSloganView(holder, data2, position);
                } else if (itemType == viewTypeSender) {
                    bindSenderMessage(holder, data2, position);
                } else {
                    bindReceiverMessage(holder, data2, position);
                }
            }
        });
        messageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        messageRecyclerView.setAdapter(chatAdapter);
    }

    /**
     * Loads older messages when the user scrolls up and the first row is fully at the top of the
     * list.
     */
    private void setupScrollLoadMore() {
        messageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Downward scrolls, the first load, a page already in flight and the end of
                // history are all ignored.
                if (dy >= 0 || isFirstLoad || isLoadingMore || !hasMoreMessages) {
                    return;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }

                if (layoutManager.findFirstVisibleItemPosition() != 0) {
                    return;
                }

                View topView = layoutManager.findViewByPosition(0);
                // A first row that is only partly visible, with a negative top, does not trigger a
                // load yet.
                if (topView == null || topView.getTop() < 0) {
                    return;
                }

                // The pending search hit is cleared so the new page does not scroll back to it.
                selectedUuid = "";
                isLoadingMore = true;
                if (isManagerMode) {
                    loadManagerMessageList();
                } else {
                    loadMessageList(false);
                }
            }
        });
    }

    /**
     * Hands the message to the message bar as the quote target. Nothing happens while the AI
     * warning is up or in read-only mode.
     */
    private void setReplyTarget(JSONObject data) {
        AppLog.d(tag, "回覆訊息：" + data);
        if (!isLocked && !isManagerMode) {
            messageBarFragment.setReplyData(data);
        }
    }

    /**
     * Asks for confirmation before sending a recall. The row changes only when the server sends
     * back the "recall" command.
     */
    private void showRecallConfirm(JSONObject data) {
        AppLog.d(tag, "收回訊息：" + data);
        if (!isLocked && !isManagerMode) {
            DialogBuilder.with(this)
                    .title(getString(tw.com.ischool.ntpc.R.string.notice))
                    .message("收回後，此訊息將從對話中消失。\n確定收回嗎？")
                    .positiveButton("確定", v -> onRecallConfirm(data, v))
                    .negativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Stores the row under its uuid, re-sorts chatItems, and adds the uuid to or removes it from
     * selectedMap; the message bar then shows the new count. The adapter is reset only when
     * isReload is true, because checkbox taps already show the change on screen.
     */
    private void updateSelectedShareData(JSONObject data, boolean isSelected, boolean isReload) {
        AppLog.d(tag, "setSelectedShareData: data = " + data +
                " isSelected = " + isSelected +
                " isReload = " + isReload);
        String uuid = data.optString("uuid");
        Map map = chatDataMap;
        map.put(uuid, data);
        chatItems = (List) chatDataMap.values().stream()
                .sorted(Comparator.comparing((JSONObject it) -> replyTimeOf(it)))
                .collect(Collectors.toList());
        if (isSelected) {
            selectedMap.put(uuid, data);
        } else {
            selectedMap.remove(uuid);
        }

        int count = selectedMap.size();
        messageBarFragment.setSelectedCount(count);
        if (isReload) {
            chatAdapter.setData(chatItems);
        }
    }

    /**
     * Binds one of the user's own messages, the same way as bindReceiverMessage but with different
     * bubble colors, a read counter and a recall entry in the long-press menu.
     */
    private void bindSenderMessage(adapter.ChatViewHolder holder, JSONObject data, int position) {
        LinearLayout linearBg = (LinearLayout) holder.findView(tw.com.ischool.ntpc.R.id.linear_bg);
        CheckBox checkShare = (CheckBox) holder.findView(tw.com.ischool.ntpc.R.id.checkbox_share);
        LinearLayout linearMessage = (LinearLayout) holder.findView(tw.com.ischool.ntpc.R.id.linear_message);
        AlleTextView tvName = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_name);
        AlleTextView tvContent = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_content);
        AlleTextView tvReadCount = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_read_count);
        AlleTextView tvDateTime = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_date_time);
        LinearLayout linearReply = (LinearLayout) holder.findView(tw.com.ischool.ntpc.R.id.linear_reply);
        AlleTextView tvReplyName = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_reply_name);
        AlleTextView tvReplyContent = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_reply_content);
        ImageView imgReply = (ImageView) holder.findView(tw.com.ischool.ntpc.R.id.img_reply);
        LinearLayout linearFile = (LinearLayout) holder.findView(tw.com.ischool.ntpc.R.id.linear_file);
        AlleTextView tvFileName = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_file_name);
        ImageView imgPhoto = (ImageView) holder.findView(tw.com.ischool.ntpc.R.id.img_photo);

        String strokeColor = "#D1E8E9";
        String bgColor = "#E4FEFF";
        boolean optBoolean = chatRoomData.optBoolean("is_sensitive");
        if (optBoolean) {
            boolean isSensitive = "1".equals(data.optString("is_sensitive"));
            bgColor = isSensitive ? "#FFDDDD" : "#E4FEFF";
            strokeColor = isSensitive ? "#E49C96" : "#D1E8E9";
        }

        ShapeBuilder.with(this)
                .cornerRadius(10.0f)
                .corners(10.0f, 10.0f, 10.0f, 0.0f)
                .stroke(1.0f, strokeColor)
                .fillColor(bgColor)
                .padding(8.0f)
                .applyTo(linearMessage);

        String replyTime = data.optString("rplytime");
        checkShare.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
        checkShare.setOnCheckedChangeListener(null);
        checkShare.setChecked(data.optBoolean("isSelected"));

        String content = data.optString("content");
        String timeText = DateUtil.format(replyTime, "HH:mm");
        String filename = data.optString("filename");
        String relativePath = data.optString("filepath");
        String fileUri = AppSession.getInstance().getBaseUrl().concat(relativePath);
        SpannableString highlighted = new SpannableString(content);
        int color = Color.parseColor("#ADFCAD");
        if (!TextUtils.isEmpty(searchKeyword)) {
            int start = content.indexOf(searchKeyword);
            while (start >= 0) {
                int end = start + searchKeyword.length();
                highlighted.setSpan(new BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = content.indexOf(searchKeyword, end);
            }
        }

        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            private void reply(JSONObject jSONObject) {
                setReplyTarget(jSONObject);
            }

            private void recall(JSONObject jSONObject) {
                showRecallConfirm(jSONObject);
            }

            private void copy(JSONObject jSONObject) {
                copyMessage(jSONObject);
            }

            private void share(JSONObject jSONObject) {
                enterShareMode(jSONObject);
            }

            @Override
            public boolean onLongClick(View v) {
                ActionMenu menu = ActionMenu.with(AppChatRoomActivity.this);
                menu.addItem("引用", tw.com.ischool.ntpc.R.drawable.icon_app_chat_reply, () -> reply(data));
                // Recall is only offered within ten minutes of sending
                if (DateUtil.secondsSince(replyTime) < 600) {
                    // The age is measured from rplytime when the menu opens, so a row bound
                    // earlier still loses the entry once ten minutes have passed.
                    menu.addItem("收回", tw.com.ischool.ntpc.R.drawable.icon_app_chat_revoke, () -> recall(data));
                }
                if (!StringUtil.isBlank(content)) {
                    menu.addItem("複製", tw.com.ischool.ntpc.R.drawable.icon_app_chat_copy, () -> copy(data));
                }
                menu.addItem("分享", tw.com.ischool.ntpc.R.drawable.icon_app_chat_share, () -> share(data));
                menu.show();
                return true;
            }
        };

        String name = ChatHelper.getDisplayName(data.optInt("parid"));
        tvName.setText(name);

        String replyUuid = data.optString("parent_rply_uuid");
        linearReply.setVisibility(data.has("replyData") ? View.VISIBLE : View.GONE);
        int messageWidth = (int) (appSession.getScreenWidth() * 0.6d);
        if (data.has("replyData")) {
            JSONObject replyData = data.optJSONObject("replyData");
            tvReplyName.setText(ChatHelper.getDisplayName(replyData.optInt("parid")));

            String replyFilename = replyData.optString("filename");
            String replyFilepath = replyData.optString("filepath");
            String replyFileUri = AppSession.getInstance().getBaseUrl().concat(replyFilepath);
            if (StringUtil.isBlank(replyFilename)) {
                tvReplyContent.setText(replyData.optString("content"));
                imgReply.setVisibility(View.GONE);
            } else if (replyFilename.toLowerCase().endsWith("png") || replyFilename.toLowerCase().endsWith("jpeg") || replyFilename.toLowerCase().endsWith("jpg")) {
                tvReplyContent.setText("照片");
                imgReply.setVisibility(View.VISIBLE);
                ((RequestBuilder) Glide.with(this).load(replyFileUri).error(tw.com.ischool.ntpc.R.drawable.icon_camera_w)).into(imgReply);
            } else {
                imgReply.setVisibility(View.GONE);
                tvReplyContent.setText("附件:" + replyFilename);
            }

            tvReplyContent.setMaxWidth(messageWidth);
            tvReplyContent.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        }

        String contentType = "text";
        if (!filename.isEmpty()) {
            tvContent.setVisibility(View.GONE);
            linearFile.setVisibility(View.GONE);
            imgPhoto.setVisibility(View.GONE);
            if (filename.toLowerCase().endsWith("png") || filename.toLowerCase().endsWith("jpeg") || filename.toLowerCase().endsWith("jpg")) {
                contentType = "image";
                imgPhoto.setVisibility(View.VISIBLE);
                imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(messageWidth, -2));
                ((RequestBuilder) Glide.with(this).load(fileUri).error(tw.com.ischool.ntpc.R.drawable.icon_camera_w)).into(imgPhoto);
                imgPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isSelectMode) {
                            return;
                        }
                        ImagePreviewDialog imagePreviewDialog = new ImagePreviewDialog(AppChatRoomActivity.this, fileUri);
                        imagePreviewDialog.show();
                    }
                });
                imgPhoto.setOnLongClickListener(onLongClickListener);
            } else {
                String str = fileUri;
                contentType = "file";
                linearFile.setVisibility(View.VISIBLE);
                tvFileName.setText(filename);
                linearFile.setLayoutParams(new LinearLayout.LayoutParams(messageWidth, -2));
                linearFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isSelectMode) {
                            return;
                        }
                        FileOpener.download(AppChatRoomActivity.this, str, filename);
                    }
                });
                linearFile.setOnLongClickListener(onLongClickListener);
            }
        } else {
            contentType = "text";
            linearFile.setVisibility(View.GONE);
            imgPhoto.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(highlighted);
            tvContent.setMaxWidth(messageWidth);
            tvContent.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        }

        tvDateTime.setText(timeText);

        // Hidden at zero; otherwise shows the count that "read" socket commands have added up.
        int readCount = data.optInt("read_count");
        tvReadCount.setVisibility(readCount == 0 ? View.GONE : View.VISIBLE);
        tvReadCount.setText(String.format("已讀%s", readCount));

        try {
            data.put("contentType", contentType);
        } catch (Exception e) {
            AppLog.e(tag, e.toString());
        }

        linearMessage.setOnClickListener(v -> onSenderItemClick(data, checkShare, replyUuid, v));
        linearMessage.setOnLongClickListener(onLongClickListener);
        checkShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                updateSelectedShareData(data, isChecked, false);
            }
        });
    }

    /**
     * Switches to share mode with the long-pressed message already selected. The adapter is reset
     * so every row shows its checkbox. Refused while the AI warning is up or in read-only mode.
     */
    private void enterShareMode(JSONObject data) {
        AppLog.d(tag, "分享訊息：" + data);
        if (isLocked || isManagerMode) {
            return;
        }

        isSelectMode = true;
        messageBarFragment.setShareMode(true);
        try {
            data.put("isSelected", true);
            updateSelectedShareData(data, true, true);
        } catch (Exception e) {
            AppLog.e(tag, e.toString());
        }
    }

    /**
     * Binds the centered notice row: a date, "today", a member-join notice, or a recall notice
     * naming who recalled the message. Any other contentType leaves the text empty.
     */
    private void bindSloganView(adapter.ChatViewHolder holder, JSONObject data, int position) {
        ConstraintLayout constraintBg = (ConstraintLayout) holder.findView(tw.com.ischool.ntpc.R.id.constraint_bg);
        AlleTextView tvContent = (AlleTextView) holder.findView(tw.com.ischool.ntpc.R.id.tv_content);
        ShapeBuilder.with(this)
                .paddingEach(4.0f, 4.0f, 12.0f, 12.0f)
                .fillColor("#A7A7A7")
                .cornerRadius(20.0f)
                .applyTo(tvContent);

        String str = "";
        String contentType = data.optString("contentType");
        switch (contentType) {
            case "dateTime":
                String at = data.optString("content");
                String serverDate = DateUtil.now(8);
                // Dates that DateUtil.daysBetween reports as a positive number of days from the
                // current date are shown in full with the weekday; any other value shows as today.
                if (DateUtil.daysBetween(serverDate, at) > 0) {
                    str = DateUtil.format(at, "yyyy/MM/dd(E)");
                } else {
                    str = "今日";
                }
                break;
            case "addMember":
                String name = data.optString("content");
                String content = String.format("%s已加入聊天", name);
                str = content;
                break;
            case "revoke":
                int parid = data.optInt("parid");
                // A recall of one's own message says "you recalled"; otherwise the display name of
                // the sender is shown.
                boolean isSender = Integer.parseInt(userData.getUserId()) == parid;
                str = isSender ? "您已收回訊息" :
                        String.format("%s已收回訊息", ChatHelper.getDisplayName(parid));
                break;
        }

        tvContent.setText(str);
    }

    /**
     * The three bar helpers put the prepared fragment into its frame. The fragments exist only in
     * live mode, so in read-only mode they return without committing.
     */
    private void showAiWarningBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (aiWarningBarFragment == null) {
            return;
        }
        ft.replace(tw.com.ischool.ntpc.R.id.frame_ai_warning_bar, aiWarningBarFragment);
        ft.commit();
    }

    private void showAttachesBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (attachesBarFragment == null) {
            return;
        }
        ft.replace(tw.com.ischool.ntpc.R.id.frame_attaches_bar, attachesBarFragment);
        ft.commit();
    }

    private void showMessageBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (messageBarFragment == null) {
            return;
        }
        ft.replace(tw.com.ischool.ntpc.R.id.frame_message_bar, messageBarFragment);
        ft.commit();
    }

    /**
     * Builds the socket listener and the reconnect callback, creates the client and connects. Text
     * frames go to apiClient; closes and failed reconnects are turned into dialogs or a new ticket
     * request.
     */
    private void initWebSocket(String url) {
        webSocketListener = new WebSocketListener() {
            private void closeActivity(View view) {
                AppChatRoomActivity.this.finish();
            }

            private void showClosingDialog(String reason) {
                DialogBuilder.with(AppChatRoomActivity.this)
                        .title(getString(tw.com.ischool.ntpc.R.string.notice))
                        .message(reason)
                        .positiveButton(getString(tw.com.ischool.ntpc.R.string.confirm), v -> closeActivity(v))
                        .show();
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                AppLog.d(tag, "webSocket.onClosing, code = " + code + " reason = " + reason);
                // Codes that ChatProtocol treats as fatal show the server's reason and then close
                // the screen. Any other close except 1000, the normal-closure code, fetches a new
                // ticket and reconnects.
                if (ChatProtocol.isFatalCloseCode(code)) {
                    runOnUiThread(() -> showClosingDialog(reason));
                } else if (code != 1000) {
                    fetchWebSocketTicket();
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                AppLog.d(tag, "webSocket.onFailure:response = " + response);
                // A failing socket ends the picker guard, so the next onResume fetches a ticket
                // again.
                if (isPickerActive) {
                    isPickerActive = false;
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                AppLog.d(tag, "webSocket.onMessage.text = " + text);
                // Each text frame is parsed by apiClient and comes back as onCommandResult or
                // onCommandError.
                apiClient.handleMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                AppLog.d(tag, "webSocket.onMessage.bytes = " + bytes);
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                AppLog.d(tag, "webSocket.onOpen");
                // Only onOpen sets these flags, and no shown code reads them.
                isConnected = true;
                isSocketOpened = false;
            }
        };

        // Called once the client gives up reconnecting. A dialog is shown on the UI thread, and
        // confirming it closes the screen.
        reconnectListener = new ReconnectCallback() {
            private void closeOnReconnectFail(View view) {
                AppChatRoomActivity.this.finish();
            }

            private void showReconnectError() {
                DialogBuilder.with(AppChatRoomActivity.this)
                        .title(getString(tw.com.ischool.ntpc.R.string.notice))
                        .message("聊天室連線異常，請稍後再試")
                        .positiveButton(getString(tw.com.ischool.ntpc.R.string.confirm), v -> closeOnReconnectFail(v))
                        .show();
            }

            @Override
            public void onReconnectFail() {
                AppLog.d(tag, "webSocket.onReconnectFail");
                runOnUiThread(() -> showReconnectError());
            }
        };

        webSocketManager = new WsClient();
        webSocketManager.connect(
                reconnectListener, url, "", webSocketListener, 100
        );
    }

    /**
     * Decides the startup mode that initActivity stores in isManagerMode. Role "par" gets false.
     * Role "sch" gets true in admin mode, and otherwise true only when selectedSubno differs from
     * the room's subno. Every other role gets true.
     */
    private boolean canSendMessage() {
        String role = userData.getRole();
        if ("par".equals(role)) {
            return false;
        }

        if ("sch".equals(role)) {
            if (AppMode.isAdmin()) {
                return true;
            }
            String navSubno = chatRoomData.optString("subno");
            return !selectedSubno.equals(navSubno);
        }
        return true;
    }

    /**
     * Shares the selected messages in rplytime order through the system chooser. Text is collected
     * at once and attachments are downloaded first, and shareContent opens the chooser only once
     * shareCounter reaches shareTotal. For selections of text, image and text, the two texts bring
     * the counter to 2 of 3, and the image's onDownloadComplete brings it to 3 and opens the
     * chooser.
     */
    private void shareSelectedMessages() {
        if (selectedMap.isEmpty()) {
            return;
        }

        List selectedList = new ArrayList(selectedMap.values());
        selectedList.sort(Comparator.comparing((JSONObject it) -> replyTimeSortKey(it)));
        shareUris = new ArrayList();
        shareTexts = new ArrayList();
        shareTotal = selectedList.size();
        // The counter and the lists are replaced for each share so a download left over from an
        // earlier share cannot be counted twice.
        shareCounter = new int[]{0};

        Iterator it = selectedList.iterator();
        while (it.hasNext()) {
            JSONObject obj = (JSONObject) it.next();
            String contentType = obj.optString("contentType");
            switch (contentType) {
                case "file":
                case "image":
                    // Attachments are downloaded first; the share is completed in onDownloadComplete
                    String fileUri = appSession.getBaseUrl().concat(obj.optString("filepath"));
                    FileOpener.download(this, fileUri, obj.optString("filename"));
                    break;
                case "text":
                    String content = obj.optString("content");
                    if (!TextUtils.isEmpty(content)) {
                        shareTexts.add(content);
                    }
                    // A text item counts as handled even when its content is empty, so the total
                    // can still be reached.
                    shareContent(shareUris, shareTexts, ++shareCounter[0], shareTotal);
                    break;
                default:
                    shareContent(shareUris, shareTexts, ++shareCounter[0], shareTotal);
                    break;
            }
        }
    }

    /**
     * Does nothing until every selected item is handled. With any Uri it sends
     * ACTION_SEND_MULTIPLE with read permission and all texts joined by newlines; with no Uri it
     * sends plain text. The message bar input is reset afterwards.
     */
    private void shareContent(List uris, List texts, int counter, int total) {
        if (counter < total) {
            return;
        }

        Intent intent;
        if (!uris.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList(uris));
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
        }

        if (!texts.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", texts));
        }

        startActivity(Intent.createChooser(intent, "分享"));
        messageBarFragment.resetInput();
    }

    /**
     * Lists the conflicts from the last manager page load and scrolls to the message picked in the
     * list.
     */
    private void showConflictDialog() {
        ConflictDialog dialog = new ConflictDialog(this, conflictList, new ConflictDialog.OnConflictSelected() {
            @Override
            public void onSelected(JSONObject item) {
                String uuid = item.optString("uuid");
                scrollToMessage(uuid, false);
            }
        });
        dialog.show();
    }

    /**
     * Clears the attachment lists and the uploaded paths so the next send starts empty.
     */
    private void clearPendingLists() {
        photoList.clear();
        fileList.clear();
        uploadedFiles = new JSONArray();
    }

    /**
     * Asks the server over the socket whether pendingText conflicts. The answer arrives as the
     * "ai" command in handleSocketCommand.
     */
    private void requestAiConflictCheck() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("method", "isConflictByAi");
            payload.put("user_text", pendingText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject request = apiClient.buildRequest("ai", payload);
        webSocketManager.send(request.toString());
    }

    /**
     * Leaves share mode. Every row's isSelected flag is cleared, chatItems is rebuilt in rplytime
     * order, the selection map is emptied and the adapter is reset.
     */
    private void exitSelectMode() {
        messageBarFragment.setShareMode(false);
        isSelectMode = false;
        chatItems.clear();
        List sorted = new ArrayList(chatDataMap.values());
        sorted.sort(Comparator.comparing((JSONObject it) -> replyTimeSortKeyLocal(it)));
        List selected = new ArrayList(selectedMap.values());
        selected.sort(Comparator.comparing((JSONObject it) -> replyTimeSortKeySelected(it)));
        for (JSONObject msg : (List<JSONObject>) sorted) {
            if (msg == null) {
                continue;
            }
            try {
                msg.put("isSelected", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            chatItems.add(msg);
        }
        selectedMap.clear();
        chatAdapter.setData(chatItems);
    }

    /**
     * Sends a read receipt for readUuid along with the member's previous last_read_uuid. The
     * member record changes only when the server echoes a "read" command for this member.
     */
    private void markMessageRead(String readUuid) {
        JSONObject payload = new JSONObject();
        AppLog.d(tag, "memberData.uuid = " + memberData.optString("uuid"));
        try {
            payload.put("method", "setChatMessageReaded");
            payload.put("chat_id", chatId);
            payload.put("clsno", chatRoomData.optString("clsno"));
            payload.put("stdid", chatRoomData.optString("stdid"));
            payload.put("subno", chatRoomData.optString("subno"));
            payload.put("member_id", memberData.optString("uuid"));
            payload.put("join_time", memberData.optString("join_time"));
            payload.put("last_read_uuid", memberData.optString("last_read_uuid"));
            payload.put("new_read_uuid", readUuid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject request = apiClient.buildRequest("read", payload);
        webSocketManager.send(request.toString());
    }

    /**
     * Reads the room JSON from the "chatRoomData" extra. If the extra is missing or invalid, the
     * exception is logged and chatRoomData keeps its empty default.
     */
    private void readIntentData() {
        try {
            String payload = getIntent().getStringExtra("chatRoomData");
            chatRoomData = new JSONObject(payload);
            chatId = chatRoomData.optString("chat_id");
            selectedSubno = chatRoomData.optString("selected_subno");
        } catch (Exception e) {
            AppLog.e(tag, e.toString());
        }
    }

    /**
     * Asks the server to recall a message. The row is turned into a recall notice only when the
     * "recall" command comes back.
     */
    private void recallMessage(String messageUuid) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("message_uuid", messageUuid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject request = apiClient.buildRequest("recall", payload);
        webSocketManager.send(request.toString());
    }

    /**
     * Finds the header and list views and fills the student and teacher info from chatRoomData, so
     * readIntentData and userData must already be set. Admin mode gets a different header color
     * and the AI analysis button.
     */
    private void bindViews() {
        infoLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_info);
        searchLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_search);
        memberLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_member);
        aiAnalyzeLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_ai_analyze);

        classText = findViewById(tw.com.ischool.ntpc.R.id.tv_std_class);
        seatText = findViewById(tw.com.ischool.ntpc.R.id.tv_std_seat);
        nameText = findViewById(tw.com.ischool.ntpc.R.id.tv_std_name);
        teacherText = findViewById(tw.com.ischool.ntpc.R.id.tv_tea_name);
        memberCountText = findViewById(tw.com.ischool.ntpc.R.id.tv_member_count);
        searchKeywordText = findViewById(tw.com.ischool.ntpc.R.id.tv_search_keyword);

        avatarImage = findViewById(tw.com.ischool.ntpc.R.id.img_pic);
        searchIcon = findViewById(tw.com.ischool.ntpc.R.id.img_search);
        cancelSearchIcon = findViewById(tw.com.ischool.ntpc.R.id.img_cancel_search);

        messageRecyclerView = findViewById(tw.com.ischool.ntpc.R.id.recyclerView);
        messageBarFrame = findViewById(tw.com.ischool.ntpc.R.id.frame_message_bar);
        attachesBarFrame = findViewById(tw.com.ischool.ntpc.R.id.frame_attaches_bar);
        aiWarningBarFrame = findViewById(tw.com.ischool.ntpc.R.id.frame_ai_warning_bar);
        aiWarningBarFrame.setVisibility(View.GONE);

        String styleName = chatRoomData.optString("classname");
        String seatNo = chatRoomData.optString("no");
        String stdName = chatRoomData.optString("stdname");
        classText.setText(styleName);
        seatText.setText(String.format("%s號", seatNo));
        nameText.setText(stdName);

        int stdid = chatRoomData.optInt("stdid");
        ImageLoader.loadStudentPhoto(avatarImage, userData.getSchoolNo(), stdid);

        String leader = chatRoomData.optString("teaname");
        String lcname = chatRoomData.optString("lcname");
        teacherText.setText(String.format("%s(%s)", leader, lcname));

        String bgColor = AppMode.isAdmin() ? "#FFF8E4" : "#FFFFFF";
        infoLayout.setBackgroundColor(Color.parseColor(bgColor));
        aiAnalyzeLayout.setVisibility(AppMode.isAdmin() ? View.VISIBLE : View.GONE);
        ShapeBuilder.with(this)
                .fillColor("#E6953D")
                .cornerRadius(72.0f)
                .applyTo(aiAnalyzeLayout);
    }

    /**
     * Sends the chat request with pendingText, the uploaded file paths, the quote target and this
     * member's uuid, then clears the input bar. The message appears in the list only when the
     * server pushes it back as a "chat" command.
     */
    private void sendChatMessage() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("date", DateUtil.now(8));
            payload.put("msglib", "00");
            payload.put("libno", "06");
            payload.put("parid", Integer.parseInt(userData.getUserId()));
            payload.put("parname", userData.getUserName());
            payload.put("role", userData.getRole());
            payload.put("sendto", chatRoomData.optString("clsno"));
            payload.put("stdid", chatRoomData.optString("stdid"));
            payload.put("stdname", chatRoomData.optString("stdname"));
            payload.put("content", pendingText);
            payload.put("filelist", uploadedFiles);
            payload.put("chat_id", chatId);
            payload.put("member_id", memberData.optString("uuid"));

            String currentSubNo = chatRoomData.optString("subno");
            // subno is sent only when it is not blank.
            if (!StringUtil.isBlank(currentSubNo) || "00".equals(currentSubNo)) {
                payload.put("subno", currentSubNo);
            }

            payload.put("parent_rply_uuid", replyTarget.optString("uuid"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject request = apiClient.buildRequest("chat", payload);
        webSocketManager.send(request.toString());
        messageBarFragment.resetInput();
    }

    /**
     * Runs during onCreate. readIntentData must come before canSendMessage and bindViews because
     * both read chatRoomData. Read-only mode stops after starting the member load. Live mode
     * creates the protocol, the bars and the pickers, and the socket is opened later from
     * onResume.
     */
    private void initActivity() {
        appSession = AppSession.getInstance();
        userData = AppContext.getInstance().getChatManager();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("AI分析訊息中");

        readIntentData();
        isManagerMode = canSendMessage();
        initSearchLauncher();
        bindViews();
        setupNavigationBar();
        bindClickListeners();
        setupRecyclerView();
        setupScrollLoadMore();
        if (isManagerMode) {
            loadMemberList("");
            return;
        }

        apiClient = new ChatProtocol(this);
        messageBarFragment = AppChatMessageBarFragment.newInstance();
        attachesBarFragment = AppChatAttachesBarFragment.newInstance();
        aiWarningBarFragment = AppChatAiWarningBarFragment.newInstance();
        showMessageBar();
        showAttachesBar();
        showAiWarningBar();

        mediaPicker = new PhotoPicker(this);
        fileManager = new CameraCapture(this);
    }

    /**
     * Loads the room members, records this user's member entry and updates the member count. On
     * the first load it also starts the first message page. When uuid names a newly added member,
     * a join notice is appended.
     */
    private void loadMemberList(String uuid) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("method", "getMemberList");
            payload.put("chat_id", chatId);
        } catch (JSONException e) {
            AppLog.e(tag, e.toString());
        }

        ApiRequest req = new ApiRequest(AppSession.getInstance().getBaseUrl(), "web-clm2/service/oauth_data/hmbook_chat/select");
        req.setToken(appSession.getToken())
                .setParams(payload)
                .execute("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.d(tag, String.format("%s: extra = %s, results = %s",
                                "getChatRoomMember", extra, results));
                        // An empty member list stops here, so the first message load never starts.
                        if (results.length() == 0) {
                            return;
                        }
                        ChatHelper.setMembers(results, chatRoomData);
                        memberCountText.setText(String.valueOf(results.length()));

                        int schno = Integer.parseInt(userData.getUserId());
                        memberData = ChatHelper.getMemberById(schno);
                        AppLog.d(tag, "memberData = " + memberData);
                        // The first page is requested from the current time, DateUtil.now(14),
                        // going backwards.
                        if (isFirstLoad) {
                            targetTime = DateUtil.now(14);
                            if (isManagerMode) {
                                loadManagerMessageList();
                            } else {
                                loadMessageList(false);
                            }
                        }

                        if (StringUtil.isBlank(uuid)) {
                            return;
                        }
                        JSONObject addedMemberData = ChatHelper.getMemberByUuid(uuid);
                        if (addedMemberData.isNull("uuid")) {
                            return;
                        }

                        String joinTime = addedMemberData.optString("join_time");
                        try {
                            JSONObject sloganData = new JSONObject();
                            sloganData.put("itemType", viewTypeSlogan);
                            sloganData.put("contentType", "addMember");
                            sloganData.put("content", addedMemberData.optString("displayName"));
                            sloganData.put("rplytime", DateUtil.format(joinTime, "yyyyMMddHHmmss"));
                            // The join notice uses one fixed key, so chatDataMap keeps only the
                            // newest such notice, although each one is appended to chatItems.
                            chatDataMap.put("slogan_add_member", sloganData);
                            chatItems.add(sloganData);
                            chatAdapter.setData(chatItems);
                        } catch (Exception e) {
                            AppLog.e(tag, e.toString());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        AppLog.d(tag, String.format("%s: result = %s",
                                "getChatRoomMember", error));
                        DialogBuilder.with(AppChatRoomActivity.this)
                                .title(getString(tw.com.ischool.ntpc.R.string.error))
                                .message(error)
                                .show();
                    }
                });
    }

    private static String replyTimeSortKeyLocal(JSONObject it) {
        return it.optString("rplytime");
    }

    /**
     * Requests a page of messages for this member before targetTime; containsTargetTime includes
     * messages at that exact time, which the search jump relies on. The page goes to
     * handleMessageList.
     */
    private void loadMessageList(boolean containsTargetTime) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("method", "getMsgList");
            payload.put("member_id", memberData.optString("uuid"));
            payload.put("chat_id", chatId);
            payload.put("join_time", memberData.optString("join_time"));
            payload.put("last_read_uuid", memberData.optString("last_read_uuid"));
            payload.put("target_time", targetTime);
            payload.put("is_contain_target_time", containsTargetTime);
        } catch (JSONException e) {
            AppLog.e(tag, e.toString());
        }

        ApiRequest req = new ApiRequest(AppSession.getInstance().getBaseUrl(), "web-clm2/service/oauth_data/hmbook_chat/select");
        req.setToken(appSession.getToken())
                .setParams(payload)
                .execute("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.d(tag, String.format("%s: extra = %s, results = %s",
                                "getChatRoomMessageList", extra, results));
                        handleMessageList(results);
                    }

                    @Override
                    public void onFailure(String error) {
                        AppLog.d(tag, String.format("%s: result = %s",
                                "getChatRoomMessageList", error));
                        isLoadingMore = false;
                        DialogBuilder.with(AppChatRoomActivity.this)
                                .title(getString(tw.com.ischool.ntpc.R.string.error))
                                .message(error)
                                .show();
                    }
                });
    }

    private static String replyTimeSortKeySelected(JSONObject it) {
        return it.optString("rplytime");
    }

    /**
     * Read-only page load. It sends only the room and the cursor, and for sensitive rooms it asks
     * for a conflict check, whose list comes back in extra.
     */
    private void loadManagerMessageList() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("method", "getMsgListForManager");
            payload.put("chat_id", chatId);
            payload.put("target_time", targetTime);
            if (chatRoomData.optBoolean("is_sensitive")) {
                payload.put("is_check_conflict", true);
            }
        } catch (JSONException e) {
            AppLog.e(tag, e.toString());
        }

        ApiRequest req = new ApiRequest(AppSession.getInstance().getBaseUrl(), "web-clm2/service/oauth_data/hmbook_chat/select");
        req.setToken(appSession.getToken())
                .setParams(payload)
                .execute("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.d(tag, String.format("%s: extra = %s, results = %s",
                                "getChatRoomMessageListForManager", extra, results));
                        handleMessageList(results);
                        // The conflict list is replaced by each page's, after the page has been
                        // merged.
                        conflictList = extra.optJSONArray("conflict_list");
                    }

                    @Override
                    public void onFailure(String error) {
                        AppLog.d(tag, String.format("%s: result = %s",
                                "getChatRoomMessageListForManager", error));
                        isLoadingMore = false;
                        DialogBuilder.with(AppChatRoomActivity.this)
                                .title(getString(tw.com.ischool.ntpc.R.string.error))
                                .message(error)
                                .show();
                    }
                });
    }

    /**
     * Copies the picked media through mediaPicker and adds each resulting file to the attachment
     * bar as a new photo. The bar reports additions back through onAttachAction.
     */
    private void onPhotosPicked(List uris) {
        if (!uris.isEmpty()) {
            AppLog.d("PhotoPicker", "Number of items selected: " + uris.size());
            mediaPicker.loadUris((Uri[]) uris.toArray(new Uri[0]));

            File[] files = mediaPicker.getFiles();
            if (files == null) {
                return;
            }

            int i = 0;
            while (i < files.length) {
                File file = files[i];
                JSONObject photoItem = new JSONObject();
                try {
                    photoItem.put("filename", file.getName());
                    photoItem.put("filepath", file.getAbsolutePath());
                    photoItem.put("isNew", true);
                    attachesBarFragment.addPhoto(photoItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i++;
            }
        } else {
            AppLog.d("PhotoPicker", "No media selected");
        }
    }

    /**
     * Requests a one-time ticket and opens or reopens the socket with it. A blank ticket stops
     * here without an error message.
     */
    private void fetchWebSocketTicket() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("clsno", chatRoomData.optString("clsno"));
            payload.put("stdid", chatRoomData.optString("stdid"));
            payload.put("subno", chatRoomData.optString("subno"));
            payload.put("deviceid", appSession.getDeviceId());
        } catch (JSONException e) {
            AppLog.e(tag, e.toString());
        }

        ApiRequest req = new ApiRequest(appSession.getBaseUrl(), "web-clm2/service/oauth_data/chat_secret/select");
        req.setToken(appSession.getToken())
                .setParams(payload)
                .execute("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.d(tag, String.format("%s: results = %s",
                                "getWebSocketTicket", results));
                        String ticket = extra.optString("ticket");
                        if (StringUtil.isBlank(ticket)) {
                            return;
                        }

                        String schno = appSession.getBaseUrl().replace("https://", "");
                        String wsUrl = String.format("wss://%sweb-clm2/websocket/chat?ticket=%s", schno, ticket);
                        // The first ticket builds the client and its listeners; later tickets
                        // reconnect the same client.
                        if (webSocketManager == null) {
                            initWebSocket(wsUrl);
                        } else {
                            connectWebSocket(wsUrl);
                        }
                        // Until the first page has been placed, each ticket also reloads members,
                        // which starts the first message load.
                        if (isFirstLoad) {
                            loadMemberList("");
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        AppLog.d(tag, String.format("%s: result = %s",
                                "getWebSocketTicket", error));
                        DialogBuilder.with(AppChatRoomActivity.this)
                                .title(getString(tw.com.ischool.ntpc.R.string.error))
                                .message(error)
                                .show();
                    }
                });
    }

    private void showError(String message) {
        DialogBuilder.with(this)
                .title(getString(tw.com.ischool.ntpc.R.string.error))
                .message(message)
                .show();
    }

    /**
     * Uploads one attachment. The result comes back through onUploadSuccess, and failures through
     * onRequestFailed. Without a network a toast is shown and the file is not counted, so the
     * message waits for an upload that never returns.
     */
    protected void uploadFile(String filePath, String fileName) {
        if (appSession.isNetworkAvailable(this)) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("file", filePath);
                payload.put("folder_name", "clm2");
                payload.put("db", "false");
                payload.put("file", "true");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            FileUploader task = new FileUploader(this);
            task.upload(
                    fileName, appSession.getBaseUrl(),
                    "oauth_upload/service/web-appparser/appparser/save",
                    payload, appSession.getToken(), filePath
            );
        } else {
            Toast.makeText(this, tw.com.ischool.ntpc.R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    private static String replyTimeSortKeyAll(JSONObject it) {
        return it.optString("rplytime");
    }

    /**
     * Re-binds one row after its read count changed.
     */
    private void refreshItemAt(int index) {
        JSONObject updated = (JSONObject) chatItems.get(index);
        chatAdapter.updateItem(index, updated);
    }

    private void dismissLoading() {
        loadingDialog.dismiss();
    }

    /**
     * Runs on the UI thread through onCommandResult and applies one server push: recall, read
     * receipt, member added, AI check result or new chat message.
     */
    private void handleSocketCommand(String command, JSONObject result) {
        switch (command) {
            case "recall": {
                String messageUuid = result.optString("message_uuid");
                // Recalls of messages that are not loaded are ignored; a loaded message becomes a
                // recall notice in place and the list is re-sorted.
                JSONObject recallMsg = (JSONObject) chatDataMap.get(messageUuid);
                if (recallMsg == null) {
                    return;
                }
                try {
                    recallMsg.put("is_recalled", "1");
                    recallMsg.put("itemType", viewTypeSlogan);
                    recallMsg.put("contentType", "revoke");
                    chatDataMap.put(messageUuid, recallMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                List sortedRecall = (List) chatDataMap.values().stream()
                        .sorted(Comparator.comparing((JSONObject it) -> replyTimeSortKeyAll(it)))
                        .collect(Collectors.toList());
                chatItems = sortedRecall;
                chatAdapter.setData(sortedRecall);
                break;
            }
            case "read":
                try {
                    if (!result.has("member_id")) {
                        return;
                    }
                    String readUuid = result.optString("member_id");
                    String targetUuid = result.optString("last_read_uuid");
                    // A receipt for this member only moves the member's last_read_uuid forward;
                    // receipts from other members add one to the target message's read count.
                    if (readUuid.equals(memberData.optString("uuid"))) {
                        int uuidInt = Integer.parseInt(userData.getUserId());
                        memberData.put("last_read_uuid", targetUuid);
                        ChatHelper.updateMember(uuidInt, memberData);
                        AppLog.d(tag, "memberData = " + memberData);
                        return;
                    }
                    JSONObject targetMsg = (JSONObject) chatDataMap.get(targetUuid);
                    if (targetMsg == null) {
                        return;
                    }
                    int readCount = targetMsg.optInt("read_count") + 1;
                    targetMsg.put("read_count", readCount);
                    chatDataMap.put(targetUuid, targetMsg);

                    // The row is looked up by uuid in chatItems so that only that row is re-bound
                    // and not the whole list.
                    Integer targetIndex = null;
                    for (int j = 0; j < chatItems.size(); j++) {
                        JSONObject item = (JSONObject) chatItems.get(j);
                        if (targetUuid.equals(item.optString("uuid"))) {
                            chatItems.set(j, targetMsg);
                            targetIndex = j;
                            break;
                        }
                    }

                    if (targetIndex != null) {
                        int index = targetIndex;
                        runOnUiThread(() -> refreshItemAt(index));
                    }
                } catch (Exception e) {
                    AppLog.e(tag, e.toString());
                }
                break;
            case "addMember":
                // A new member triggers a full member reload, which then appends the join notice.
                loadMemberList(result.optString("uuid"));
                break;
            case "ai":
                runOnUiThread(() -> dismissLoading());
                JSONArray results = result.optJSONArray("data");
                // A missing result, an empty result or is_conflict 0 sends the pending message
                // unchanged.
                if (results == null) {
                    uploadPendingAndSend(pendingText);
                    return;
                }

                JSONObject first = results.optJSONObject(0);
                if (first == null) {
                    uploadPendingAndSend(pendingText);
                    return;
                }

                int isConflict = first.optInt("is_conflict");
                if (isConflict == 0) {
                    uploadPendingAndSend(pendingText);
                    return;
                }

                try {
                    aiStyleData.put("is_sensitive", String.valueOf(isConflict));
                    aiStyleData.put("approachable", first.optString("style_approachable"));
                    aiStyleData.put("short", first.optString("style_short"));
                    aiStyleData.put("major", first.optString("style_major"));
                    messageBarFrame.setVisibility(View.GONE);
                    aiWarningBarFrame.setVisibility(View.VISIBLE);
                    // A conflict hides the message bar, shows the warning with the suggested
                    // rewrites and locks the long-press actions until a choice is made.
                    isLocked = true;
                    aiWarningBarFragment.showWarning(pendingText, aiStyleData);
                } catch (Exception e) {
                    AppLog.e(tag, e.toString());
                }
                break;
            case "chat":
                try {
                    // The pending text is cleared when this user's own message is pushed back.
                    if (Integer.parseInt(userData.getUserId()) == result.optInt("parid")) {
                        pendingText = "";
                    }
                    String messageUuid = result.optString("uuid");
                    String messageDateText = result.optString("hmdate");
                    String lastDateText = "";
                    if (!chatItems.isEmpty()) {
                        JSONObject lastItem = (JSONObject) chatItems.get(chatItems.size() - 1);
                        lastDateText = lastItem.optString("hmdate");
                    }
                    // A date notice is added when the new message starts a new day compared with
                    // the last row shown.
                    if (chatItems.isEmpty() || !messageDateText.equals(lastDateText)) {
                        try {
                            JSONObject sloganItem = new JSONObject();
                            sloganItem.put("itemType", viewTypeSlogan);
                            sloganItem.put("contentType", "dateTime");
                            sloganItem.put("content", messageDateText);
                            sloganItem.put("rplytime", messageDateText + "000000");
                            chatDataMap.put("slogan_" + messageDateText, sloganItem);
                            chatItems.add(sloganItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    String parentMessageUuid = result.optString("parent_rply_uuid");
                    if (!StringUtil.isBlank(parentMessageUuid)) {
                        JSONObject replyData = (JSONObject) chatDataMap.get(parentMessageUuid);
                        // When the quoted parent is not loaded, the message is stored and shown
                        // without quoted content.
                        try {
                            if (replyData != null) {
                                result.put("replyData", replyData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    int nextSignInId = result.optInt("parid");
                    int itemType = Integer.parseInt(userData.getUserId()) == nextSignInId ? viewTypeSender : viewTypeReceiver;
                    result.put("itemType", itemType);
                    chatDataMap.put(messageUuid, result);
                    chatItems.add(result);
                    isPickerActive = false;
                    chatAdapter.setData(chatItems);
                    scrollToBottomIfNeeded();
                    String uuid = result.optString("uuid");
                    // Every pushed message, own or not, is reported as read right away.
                    markMessageRead(uuid);
                } catch (Exception e) {
                    AppLog.e(tag, e.toString());
                }
                break;
        }
    }

    /**
     * Jumps without animation to the last row.
     */
    private void scrollToBottom() {
        messageRecyclerView.scrollToPosition(chatItems.size() - 1);
    }

    private void scrollToPosition(boolean isAnimated, int position) {
        if (isAnimated) {
            messageRecyclerView.smoothScrollToPosition(position);
        } else {
            messageRecyclerView.scrollToPosition(position);
        }
    }

    // Keeps the visible messages in place after older messages were prepended
    private void restoreScrollOffset(int i) {
        if (isFirstLoad) {
            isFirstLoad = false;
            scrollToBottomIfNeeded();
        } else {
            int currentRange = messageRecyclerView.computeVerticalScrollRange();
            // The view is moved by the height added above it. A range of 3000 before the page and
            // 4200 after gives a scrollBy of 1200 pixels, which keeps the same message under the
            // user's finger.
            Object difference = Integer.valueOf(currentRange - i);
            messageRecyclerView.scrollBy(0, (int) difference);
        }
        // The flag is released only here, after the restore, so a new page cannot start while the
        // old one is still being placed.
        isLoadingMore = false;
    }

    /**
     * Shows the member dialog for this member. If the user leaves the room from it, the screen is
     * closed.
     */
    private void showMemberDialog(View v) {
        MemberDialog dialog = new MemberDialog(
                this,
                memberData,
                new ChatRoomExitListener(this)
        );
        dialog.show();
    }

    /**
     * Opens message search for this room; the result returns to onSearchResult.
     */
    private void openMessageSearch(View v) {
        Intent intent = new Intent(this, AppChatMessageSearchActivity.class);
        intent.putExtra("chat_id", chatId);
        searchLauncher.launch(intent);
    }

    /**
     * Hides the keyword bar, clears the highlight by re-binding and drops any pending jump.
     */
    private void clearSearch(View v) {
        infoLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        searchKeyword = "";
        searchKeywordText.setText("搜尋關鍵字：");
        chatAdapter.refresh();
        selectedUuid = "";
    }

    /**
     * Opens the AI analysis screen for this room.
     */
    private void openAiAnalyze(View v) {
        Intent intent = new Intent();
        intent.setClass(this, AppChatAiAnalyzeSheetActivity.class);
        intent.putExtra("chat_id", chatId);
        startActivity(intent);
    }

    /**
     * Runs when an attachment download finishes. Outside share mode it opens the file. In share
     * mode it adds the file's Uri to the share and advances the counter, which may open the
     * chooser.
     */
    @Override
    public void onDownloadComplete(JSONObject extra, String path) {
        final String rootPath = path;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppChatRoomActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.d(tag, "path = " + rootPath);
                Uri uri = null;
                // From Android 10 (API 29) the path is used as a Uri directly; on older versions
                // it is first turned into a File.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = Uri.parse(rootPath);
                    if (!isSelectMode) {
                        PhotoPicker.openUri(AppChatRoomActivity.this, uri);
                        return;
                    }
                } else {
                    try {
                        File file = PhotoPicker.toFile(rootPath);
                        if (!isSelectMode) {
                            PhotoPicker.openFile(AppChatRoomActivity.this, file);
                            return;
                        } else {
                            uri = Uri.parse(file.getAbsolutePath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (!isSelectMode) {
                    return;
                }
                // In share mode every finished download counts toward the total, even when the Uri
                // could not be built.
                shareUris.add(uri);
                shareContent(shareUris, shareTexts, ++shareCounter[0], shareTotal);
            }
        });
    }

    /**
     * The message bar's share button shares everything selected.
     */
    @Override
    public void onShareConfirmed() {
        shareSelectedMessages();
    }

    /**
     * Socket command errors are shown as an error dialog on the UI thread.
     */
    @Override
    public void onCommandError(String command, String errorMessage) {
        AppLog.d(tag, "command = " + command + "errorMessage = " + errorMessage);
        runOnUiThread(() -> showError(errorMessage));
    }

    /**
     * Scrolls to the row with the given uuid, with or without animation. Blank or unknown uuids do
     * nothing, and the scroll is posted so it runs after any pending layout.
     */
    public void scrollToMessage(String targetUuid, boolean isAnimated) {
        String uuid = targetUuid;
        if (uuid == null || uuid.isEmpty()) {
            return;
        }

        Integer index = null;
        for (int i = 0; i < chatItems.size(); i++) {
            JSONObject item = (JSONObject) chatItems.get(i);
            if (uuid.equals(item.optString("uuid"))) {
                index = i;
                break;
            }
        }
        if (index == null) {
            return;
        }

        int targetIndex = index;
        messageRecyclerView.post(() -> scrollToPosition(isAnimated, targetIndex));
    }

    /**
     * Opens the file picker for document types. isPickerActive keeps the socket open while the
     * picker is in front.
     */
    @Override
    public void onFileAttachRequested() {
        isPickerActive = true;
        pickerMimeType = "file/*";
        mediaPicker.pickFile("application/*", true);
    }

    /**
     * Protocol callbacks are moved to the UI thread because handleSocketCommand changes views and
     * the adapter.
     */
    @Override
    public void onCommandResult(String commandType, JSONObject result) {
        AppLog.d(tag, "command = " + commandType + ", resultJson = " + result);
        runOnUiThread(() -> handleSocketCommand(commandType, result));
    }

    /**
     * Cancelling share on the message bar leaves select mode and clears every selection.
     */
    @Override
    public void onShareCancelled() {
        exitSelectMode();
    }

    /**
     * Keeps photoList and fileList in step with the attachment bar. Removal relies on List.remove,
     * and JSONObject does not override equals, so it removes the same instance the bar added.
     */
    @Override
    public void onAttachAction(String action, String type, JSONObject file) {
        AppLog.d(tag, String.format("action = %s, type = %s, file = %s", action, type, file));
        switch (action) {
            case "add":
                switch (type) {
                    case "file":
                        fileList.add(file);
                        break;
                    case "photo":
                        photoList.add(file);
                        break;
                }
                break;
            case "delete":
                switch (type) {
                    case "file":
                        fileList.remove(file);
                        break;
                    case "photo":
                        photoList.remove(file);
                        break;
                }
                break;
        }

        AppLog.d(tag, String.format("imgsList: Count = %s, Data = %s", photoList.size(), photoList));
        AppLog.d(tag, String.format("filesList: Count = %s, Data = %s", fileList.size(), fileList));
    }

    /**
     * Records the first saved file of one upload result and counts it. The chat request is sent
     * once the count reaches pendingUploadCount. A result without file_list is not counted.
     */
    @Override
    public void onUploadSuccess(String command, String resultType, JSONObject extra, JSONArray results) throws JSONException {
        AppLog.d(tag, String.format("%s: extra = %s, results = %s", command, extra, results));
        if (results.length() > 0) {
            JSONObject item = results.getJSONObject(0);
            if (!item.isNull("file_list")) {
                JSONArray file_list = item.getJSONArray("file_list");
                if (file_list.length() > 0) {
                    JSONObject jSONObject = file_list.getJSONObject(0);
                    String filepath = "";
                    if (jSONObject.has("filesavepath")) {
                        filepath = jSONObject.getString("filesavepath");
                    }

                    String filename = "";
                    if (jSONObject.has("filename")) {
                        filename = jSONObject.getString("filename");
                    }

                    JSONObject fileData = new JSONObject();
                    fileData.put("filename", filename);
                    fileData.put("filepath", filepath);
                    uploadedFiles.put(fileData);
                    ++uploadedCount;
                    // Because uploads return in any order, only the count decides when to send;
                    // uploadedFiles keeps paths in the order the uploads finished.
                    if (uploadedCount >= pendingUploadCount) {
                        sendChatMessage();
                    }
                }
            }
        }
    }

    /**
     * Lets the user choose the camera or the photo library. The camera file is kept in cameraFile
     * until onActivityResult, and library picks go through photoPickerLauncher.
     */
    @Override
    public void onPictureAttachRequested() {
        String[] sources = {"相機", "圖片庫"};
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(sources, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        isPickerActive = true;
                        switch (which) {
                            case 0:
                                cameraFile = fileManager.takePicture();
                                break;
                            case 1:
                                pickerMimeType = "image/*";
                                mediaPicker.launchPicker(photoPickerLauncher);
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * Blank text skips the AI check and goes straight to the attachment step. Any other text is
     * kept in pendingText while the loading dialog shows and the AI check runs.
     */
    @Override
    public void onMessageSend(String text, JSONObject replyData) {
        AppLog.d(tag, "onSendMessage = " + text);
        replyTarget = replyData;
        if (StringUtil.isBlank(text)) {
            uploadPendingAndSend(text);
        } else {
            pendingText = text;
            loadingDialog.show();
            requestAiConflictCheck();
        }
    }

    /**
     * Resets the attachment state: it hides the menu, clears the bar and both lists, and ends the
     * picker guard.
     */
    @Override
    public void onAttachMenuOpened() {
        isPickerActive = false;
        messageBarFragment.setAttachMenuVisible(false);
        attachesBarFragment.clearAll();
        clearPendingLists();
    }

    /**
     * Sends the rewrite the user picked from the AI warning. It records the original text, the
     * text stored under the chosen style key and an is_ai_refined flag in aiStyleData before
     * sending message.
     */
    @Override
    public void onSendAiMessage(String message, String selectedContent, String selectedTag) {
        AppLog.d(tag, String.format("message = %s, originalMessage = %s, selectedStyle = %s",
                message, selectedContent, selectedTag));

        try {
            aiStyleData.put("content_original", selectedContent);
            String selectedText = aiStyleData.optString(selectedTag);
            aiStyleData.put("content_ai_refined", selectedText);
            aiStyleData.put("is_ai_refined", "1");
            uploadPendingAndSend(message);
        } catch (Exception e) {
            AppLog.e(tag, e.toString());
        }
    }

    /**
     * Shows upload and message failures as dialogs. Types starting with "file" or "photo" before
     * the first underscore, or starting with "msg", are shown on the UI thread, and any other type
     * is shown from the calling thread. The loading dialog is dismissed in every case.
     */
    @Override
    public void onRequestFailed(String requestType, String callbackType, JSONObject extraResult) {
        String[] typeParts = requestType.split("_");
        if (typeParts[0].equals("file") || typeParts[0].equals("photo") || requestType.startsWith("msg")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String title = getString(tw.com.ischool.ntpc.R.string.error);
                        String errorMessage;
                        if (extraResult.has("message")) {
                            errorMessage = extraResult.getString("message");
                        } else {
                            errorMessage = getString(tw.com.ischool.ntpc.R.string.unkoown_error);
                        }
                        // Only the text after the first colon is kept: "E1:bad file" becomes "bad
                        // file", and text with no colon is kept whole because indexOf returns -1.
                        errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
                        // A server message mentioning the whitelist is replaced by the list of
                        // allowed file extensions.
                        if (errorMessage.contains("白名單")) {
                            title = getString(tw.com.ischool.ntpc.R.string.notice);
                            errorMessage = "只提供副檔名為pdf, xls, xlsx, xlsm, doc, docx, jpg, jpeg, png, bmp, zip, tif, tiff, json, 3gp, mp4的檔案上傳";
                        }
                        new AlertDialog.Builder(AppChatRoomActivity.this)
                                .setTitle(title)
                                .setMessage(errorMessage)
                                .setPositiveButton(tw.com.ischool.ntpc.R.string.confirm, null)
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            String errorMessage;
            if (extraResult.has("message")) {
                errorMessage = extraResult.optString("message");
            } else {
                errorMessage = getString(tw.com.ischool.ntpc.R.string.unkoown_error);
            }
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(tw.com.ischool.ntpc.R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(tw.com.ischool.ntpc.R.string.confirm, null)
                    .show();
        }

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Receives results from pickers started with startActivityForResult. Only results with
     * RESULT_OK are handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == 9973) {
                    mediaPicker.handleActivityResult(requestCode, resultCode, data);
                    File[] files = mediaPicker.getFiles();
                    if (files == null) {
                        return;
                    }

                    int index = 0;
                    while (index < files.length) {
                        File file = files[index];
                        if (pickerMimeType.equals("image/*")) {
                            JSONObject object1 = new JSONObject();
                            object1.put("filename", file.getName());
                            object1.put("filepath", file.getAbsolutePath());
                            object1.put("isNew", true);
                            attachesBarFragment.addPhoto(object1);
                        } else {
                            JSONObject object1 = new JSONObject();
                            object1.put("filename", file.getName());
                            object1.put("filepath", file.getAbsolutePath());
                            object1.put("isNew", true);
                            attachesBarFragment.addFile(object1);
                        }
                        index++;
                    }
                } else if (requestCode == 9981 && resultCode == RESULT_OK) {
                    File imageFile = cameraFile;
                    if (imageFile != null) {
                        fileManager.processCapturedFile(imageFile);
                        JSONObject object = new JSONObject();
                        object.put("filename", cameraFile.getName());
                        object.put("filepath", cameraFile.getAbsolutePath());
                        object.put("isNew", true);
                        attachesBarFragment.addPhoto(object);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The layout must be set before initActivity because initActivity finds its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(tw.com.ischool.ntpc.R.layout.activity_app_chat_room);
        initActivity();
    }

    /**
     * In live mode every return to the screen fetches a new ticket and reconnects. Returning from a
     * picker only ends the picker guard, and returning in share mode only leaves select mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String str = "onResume";
        AppLog.d(tag, str);
        if (isManagerMode) {
            return;
        }
        if (isPickerActive) {
            isPickerActive = false;
            return;
        }
        if (isSelectMode) {
            exitSelectMode();
            return;
        }

        fetchWebSocketTicket();
    }

    /**
     * Closes the socket when the screen is hidden, except during share mode or while a picker is
     * open.
     */
    @Override
    protected void onStop() {
        super.onStop();
        String str = "onStop";
        AppLog.d(tag, str);
        if (webSocketManager == null) {
            return;
        }
        if (!isSelectMode) {
            if (!isPickerActive) {
                str = "webSocketManager.disconnect";
                AppLog.d(tag, str);
                webSocketManager.disconnect();
            }
        }
    }

    /**
     * Dismissing the AI warning sends the original pending text unchanged.
     */
    @Override
    public void onAiWarningDismissed() {
        AppLog.d(tag, "hideAiWarningBar.content = " + pendingText);
        uploadPendingAndSend(pendingText);
    }
}
