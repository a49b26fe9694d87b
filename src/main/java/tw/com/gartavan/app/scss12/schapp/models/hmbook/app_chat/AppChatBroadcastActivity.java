/*
 * Lets the user tick several chat rooms, loaded for one class and subject, and send one message
 * with optional photo and file attachments to all of them at once. onCreate attaches the message,
 * attachments and AI warning bars, reads clsno and subno from the Intent, and loads the room list.
 * Rows and the select-all box share one isSelected flag, stored on each room's JSONObject in
 * selectedChats. A send goes from onMessageSend through an AI conflict check when the text is not
 * blank; uploadFilesAndSend then uploads each new attachment, onResponse counts the replies, and
 * sendBroadcast posts once every upload has answered. If the AI flags the text, the warning bar
 * replaces the message bar, and onSendAiMessage or onRefuseAi resume the same upload-then-send
 * path.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import com.makeramen.roundedimageview.RoundedImageView;

import adapter.ChatListAdapter;
import adapter.ChatViewHolder;

import androidx.activity.result.contract.ActivityResultContracts;

import util.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.ChatManager;

import widget.DialogBuilder;

import picker.PhotoPicker;

import camera.CameraCapture;
import image.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment.AppChatAiWarningBarFragment;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment.AppChatAttachesBarFragment;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment.AppChatMessageBarFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import websocket.ChatEventListener;

import upload.FileUploader;

import network.ApiRequest;

import app.AppContext;

import app.core.AppLog;
import core.AppSession;

/**
 * Implements the listener interfaces of the three bar fragments and ChatEventListener, so bar
 * actions and upload replies all read and change this activity's shared state.
 */
public class AppChatBroadcastActivity extends BaseActivity implements
        ChatEventListener,
        AppChatMessageBarFragment.OnMessageBarActionListener,
        AppChatAttachesBarFragment.AttachesActionListener,
        AppChatAiWarningBarFragment.AiWarningActionListener {

    // ==============================
    // Fragments
    // ==============================
    private AppChatMessageBarFragment messageBarFragment;
    private AppChatAttachesBarFragment attachesBarFragment;
    private AppChatAiWarningBarFragment aiWarningBarFragment;

    // ==============================
    // Utils & System
    // ==============================
    private AppSession session;
    /**
     * Supplies the school code for row photos and the user id, name and role sent with every
     * broadcast.
     */
    private ChatManager userProfile;
    /**
     * Shown before the room list loads and again before the final send; every API callback and
     * onError dismisses it.
     */
    private ProgressDialog progressDialog;
    private ChatListAdapter chatAdapter;
    private PhotoPicker photoPicker;
    private CameraCapture cameraCapture;

    // ==============================
    // UI Views
    // ==============================
    private ImageView backButton;
    /**
     * Shows how many rooms currently have isSelected true; updateSelectionUi rewrites it after
     * each row change.
     */
    private AlleTextView broadcastCountText;
    private CheckBox selectAllCheckBox;
    private RecyclerView chatRecyclerView;

    /**
     * The message and attaches bars are visible by default; the AI warning bar is visible only
     * while a flagged message waits for the user's choice.
     */
    private FrameLayout messageBarFrame;
    private FrameLayout attachesBarFrame;
    private FrameLayout aiWarningBarFrame;

    // ==============================
    // Data Models
    // ==============================
    private Map selectedChats = new HashMap<>();
    /**
     * Holds the same JSONObject instances as the values of selectedChats (keyed by chat_id, one
     * entry per loaded room, selected or not), sorted by "no", so a flag set through either one is
     * seen by both.
     */
    private List chatList = new ArrayList<>();
    /**
     * Grows and shrinks only through onAttachAction; only entries with isNew true are uploaded on
     * send.
     */
    private List photoList = new ArrayList<>();
    private List fileList = new ArrayList<>();
    /**
     * Collects one {filename, filepath} pair per upload reply and is sent as filelist; each send
     * and clearAttachments reset it.
     */
    private JSONArray uploadedFiles = new JSONArray();
    /**
     * Filled by checkConflictByAi with is_sensitive and the three suggested texts, and by
     * onSendAiMessage with the original and refined text; sendBroadcast reads it with defaults for
     * missing keys.
     */
    private JSONObject aiStyleData = new JSONObject();

    // ==============================
    // State Variables
    // ==============================
    private String messageContent = "";
    private String mediaType = "";
    private String classNo = "";
    private String subjectNo = "";
    /**
     * True only when every room in selectedChats has isSelected true; it drives the select-all
     * box.
     */
    private boolean allSelected = false;
    /**
     * Set only for the moment updateSelectionUi changes the select-all box, so that box's listener
     * can tell a sync from a tap.
     */
    private boolean updatingSelectAll = false;
    /**
     * Number of new attachments in the current send; uploadedCount counts upload replies up to
     * this value before sendBroadcast runs.
     */
    private int totalUploadCount = 0;
    private int uploadedCount = 0;
    private File cameraFile = null;

    // ==============================
    // Activity Result Launchers
    // ==============================
    ActivityResultLauncher pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(5), list -> {
        onPhotosPicked((List) list);
    });

    // ==============================
    // Lifecycle Methods
    // ==============================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat_broadcast);

        // All setup happens here; the order inside initData matters because listeners and the
        // adapter need the views found first.
        initData();
    }

    /**
     * Picked files (request 9973) and the camera's photo (request 9981) join the attaches bar as
     * new attachments; gallery photos come through pickMediaLauncher instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        try {
            if (requestCode == PhotoPicker.REQUEST_PICK_FILES) {
                photoPicker.handleActivityResult(requestCode, resultCode, data);
                File[] files = photoPicker.getFiles();
                if (files == null) return;
                for (File file : files) {
                    attachesBarFragment.addFileView(new JSONObject().put("filename", file.getName())
                            .put("filepath", file.getAbsolutePath()).put("isNew", true));
                }
            } else if (requestCode == CameraCapture.REQUEST_CAMERA && cameraFile != null) {
                cameraCapture.processCapturedFile(cameraFile);
                attachesBarFragment.addPicView(new JSONObject().put("filename", cameraFile.getName())
                        .put("filepath", cameraFile.getAbsolutePath()).put("isNew", true));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ==============================
    // Initialization
    // ==============================
    private void initData() {
        // The progress dialog is created before loadChatList, which shows it, and before any
        // callback dismisses it.
        session = AppSession.getInstance();
        userProfile = AppContext.getInstance().getChatManager();
        progressDialog = new ProgressDialog(AppChatBroadcastActivity.this);
        progressDialog.setMessage(getString(R.string.loading));

        // 初始化 Fragments
        messageBarFragment = AppChatMessageBarFragment.newInstance();
        attachesBarFragment = AppChatAttachesBarFragment.newInstance();
        aiWarningBarFragment = AppChatAiWarningBarFragment.newInstance();
        // Each show call puts its fragment into its container frame, replacing whatever is there.
        showMessageBar();
        showAttachesBar();
        showAiWarningBar();

        // 初始化工具類別
        photoPicker = new PhotoPicker(AppChatBroadcastActivity.this);
        cameraCapture = new CameraCapture(AppChatBroadcastActivity.this);

        // 讀取Intent
        Intent intent = getIntent();
        // clsno and subno are sent to getChatList; subno also filters the returned rooms and goes
        // out with the broadcast.
        classNo = intent.getStringExtra("clsno");
        subjectNo = intent.getStringExtra("subno");

        // 初始化介面
        findViews();
        initNavigationBar();
        initListeners();
        // The adapter must exist before loadChatList, because its success callback calls
        // chatAdapter.setData.
        initChatList();

        // 載入資料
        progressDialog.show();
        loadChatList();
    }

    private void showMessageBar() {
        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        // The transaction is begun before the null check, but with no fragment it returns without
        // committing, so the container is left as it was.
        if (messageBarFragment == null) {
            return;
        }
        fragTrans.replace(R.id.frame_message_bar, messageBarFragment);
        fragTrans.commit();
    }

    private void showAttachesBar() {
        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        if (attachesBarFragment == null) {
            return;
        }
        fragTrans.replace(R.id.frame_attaches_bar, attachesBarFragment);
        fragTrans.commit();
    }

    private void showAiWarningBar() {
        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        if (aiWarningBarFragment == null) {
            return;
        }
        fragTrans.replace(R.id.frame_ai_warning_bar, aiWarningBarFragment);
        fragTrans.commit();
    }

    private void findViews() {
        // FrameBars
        messageBarFrame = findViewById(R.id.frame_message_bar);
        attachesBarFrame = findViewById(R.id.frame_attaches_bar);
        aiWarningBarFrame = findViewById(R.id.frame_ai_warning_bar);

        // 各區域
        backButton = findViewById(R.id.img_back);
        broadcastCountText = findViewById(R.id.tv_broadcast_count);
        selectAllCheckBox = findViewById(R.id.checkbox_all_select);
        chatRecyclerView = findViewById(R.id.recyclerView);

        // 初始化設定
        broadcastCountText.setText(String.format("選擇群發目標(%s)", "0"));
        messageBarFrame.setVisibility(View.VISIBLE);
        attachesBarFrame.setVisibility(View.VISIBLE);
        // Stays hidden until checkConflictByAi reports a conflict.
        aiWarningBarFrame.setVisibility(View.GONE);
    }

    private void initListeners() {
        // 返回按鈕
        backButton.setOnClickListener((view) -> onBackClicked(view));

        // 全選勾選器
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // 由單筆勾選同步狀態時不觸發全選
                if (updatingSelectAll) {
                    return;
                }
                // For example, with three rooms checked, tapping the box off calls
                // selectAllChats(false), which sets all three flags false and rebinds the list.
                selectAllChats(b);
            }
        });
    }

    private void initNavigationBar() {
        NavigationBar fragNavBar = NavigationBar.newInstance();
        View.OnClickListener onBackListener = (view) -> this.onNavBackClicked(view);
        // 取得元件大小
        float iconWidth = getResources().getDimension(R.dimen.pic_size);
        float textsize = getResources().getDimension(R.dimen.text_size_title);
        float iconMargin = getResources().getDimension(R.dimen.margin_plus_half);
        fragNavBar.setLeftButton(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, onBackListener));
        fragNavBar.setStyle(NavigationStyle.DEFAULT);

        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();
        // Adds the navigation bar when the frame is empty and replaces it when one is already
        // there, so the frame never holds two bars.
        if (fragMgr.findFragmentById(R.id.frame_navigation_bar) == null) {
            fragTrans.add(R.id.frame_navigation_bar, fragNavBar);
            fragTrans.commit();
        } else {
            fragTrans.replace(R.id.frame_navigation_bar, fragNavBar);
            fragTrans.commit();
        }
    }

    private void initChatList() {
        // Every row is filled by bindChatItem using the item_app_chat_broadcast_list layout.
        chatAdapter = new ChatListAdapter(
                this,
                R.layout.item_app_chat_broadcast_list,
                (holder, data, position) -> bindChatItem(holder, data, position)
        );

        chatRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        chatRecyclerView.setAdapter(chatAdapter);
    }

    private void bindChatItem(ChatViewHolder holder, JSONObject chat, int position) {
        // 綁定View
        ConstraintLayout constraintBg = holder.getView(R.id.constraint_bg);
        CheckBox checkBox = holder.getView(R.id.checkbox);
        RoundedImageView stdPic = holder.getView(R.id.img_pic);
        AlleTextView stdClass = holder.getView(R.id.tv_std_class);
        AlleTextView stdSeat = holder.getView(R.id.tv_std_seat);
        AlleTextView stdName = holder.getView(R.id.tv_std_name);
        AlleTextView groupCount = holder.getView(R.id.tv_group_count);
        AlleTextView teaName = holder.getView(R.id.tv_tea_name);

        // 填入資料
        ImageLoader.loadStudentPhoto(stdPic, userProfile.getSchoolCode(), chat.optInt("stdid"));
        stdClass.setText(chat.optString("classname"));
        stdSeat.setText(String.format("%s號", chat.optString("no")));
        stdName.setText(chat.optString("stdname"));
        // Shows the teacher as "teaname(lcname)".
        teaName.setText(String.format("%s(%s)", chat.optString("teaname"), chat.optString("lcname")));
        groupCount.setText(String.valueOf(chat.optInt("member_count")));

        // 選擇勾選器（先移除重用View的舊監聽）
        checkBox.setOnCheckedChangeListener(null);
        // Without detaching first, setChecked on a recycled row would fire the listener bound to
        // an earlier chat and change that chat's flag.
        checkBox.setChecked(chat.optBoolean("isSelected"));
        // The new listener holds this row's own chat object, so a tap updates exactly the room
        // shown.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setChatChecked(chat, b);
            }
        });
    }

    // ==============================
    // OnEvent Methods
    // ==============================
    private void onBackClicked(View view) {
        finish();
    }

    private void onNavBackClicked(View view) {
        finish();
    }

    // ==============================
    // Utils Methods
    // ==============================
    private void setChatChecked(JSONObject chat, boolean b) {
        // The flag is written onto the shared JSONObject; the put under chat_id stores the same
        // instance again, so selectedChats and chatList stay in step.
        try {
            String chatId = chat.optString("chat_id");
            chat.put("isSelected", b);
            selectedChats.put(chatId, chat);

            updateSelectionUi();
        } catch (Exception e) {
            AppLog.e(tag, e.toString());
        }
    }

    private void updateSelectionUi() {
        // 更新文字
        int count = 0;
        // Counts flagged rooms; with five loaded and two ticked the label reads "選擇群發目標(2)".
        for (JSONObject data: (Collection<JSONObject>) selectedChats.values()) {
            if (data.optBoolean("isSelected")) {
                count++;
            }
        }
        broadcastCountText.setText(String.format("選擇群發目標(%s)", count));

        // 更新勾選器
        allSelected = true;
        for (JSONObject data: (Collection<JSONObject>) selectedChats.values()) {
            if (!data.optBoolean("isSelected")) {
                allSelected = false;
                break;
            }
        }
        // Without this guard, unticking one of three ticked rooms would make setChecked(false)
        // call selectAllChats(false) and untick the other two as well.
        updatingSelectAll = true;
        selectAllCheckBox.setChecked(allSelected);
        updatingSelectAll = false;
    }

    private void selectAllChats(boolean b) {
        try {
            // Rebuilt from chatList, so afterwards selectedChats holds exactly the listed rooms,
            // all with the same flag.
            selectedChats.clear();
            for (int i = 0; i < chatList.size(); i++) {
                JSONObject data = (JSONObject) chatList.get(i);
                data.put("isSelected", b);

                String chatId = data.optString("chat_id");
                selectedChats.put(chatId, data);
            }
            // Rebinding shows the new flags; bindChatItem detaches each row's listener before
            // setChecked, so the rebind does not re-enter setChatChecked.
            chatAdapter.setData(chatList);
        } catch (Exception e) {
            AppLog.e(tag, e.toString());
        }
    }

    private void uploadFilesAndSend(String message) {
        // This also runs after the AI warning choice, so it puts the message bar back and hides
        // the warning bar.
        messageBarFrame.setVisibility(View.VISIBLE);
        attachesBarFrame.setVisibility(View.VISIBLE);
        aiWarningBarFrame.setVisibility(View.GONE);

        // Counters restart for each send, so replies from an earlier batch do not count toward
        // this one.
        totalUploadCount = 0;
        uploadedCount = 0;
        uploadedFiles = new JSONArray();

        try {
            this.messageContent = message;

            List attachments = new ArrayList<>();
            for (int i = 0; i < fileList.size(); i++) {
                JSONObject data = (JSONObject) fileList.get(i);
                boolean isNew = data.optBoolean("isNew");

                if (isNew) {
                    data.put("type", "file");
                    // fileIndex is the position inside its own list, so the first file and the
                    // first photo both get "0"; type tells them apart.
                    data.put("fileIndex", String.valueOf(i));
                    attachments.add(data);
                }
            }
            for (int i = 0; i < photoList.size(); i++) {
                JSONObject data = (JSONObject) photoList.get(i);
                boolean isNew = data.optBoolean("isNew");

                if (isNew) {
                    data.put("type", "img");
                    data.put("fileIndex", String.valueOf(i));
                    attachments.add(data);
                }
            }
            totalUploadCount = attachments.size();

            // With nothing new to upload, the message is sent at once if the text is not blank;
            // blank text with no attachments sends nothing.
            if (totalUploadCount == 0) {
                if (!StringUtil.isBlank(messageContent)) {
                    sendBroadcast();
                }

            } else {
                // 傳送附件
                for (Object attach: attachments) {
                    JSONObject file = (JSONObject) attach;
                    String filePath = file.optString("filepath");
                    String fileName = file.optString("filename");
                    uploadFile(filePath, fileName);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true at the first room with isSelected true; an empty map or one with no ticked
     * rooms gives false.
     */
    private boolean hasSelectedChat() {
        boolean result = false;
        for (Map.Entry entry: (Set<Map.Entry>) selectedChats.entrySet()) {
            JSONObject data = (JSONObject) entry.getValue();
            if (data.optBoolean("isSelected", false)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * uploadedFiles is reset too, so paths from an earlier upload are not sent again with the next
     * broadcast.
     */
    private void clearAttachments() {
        photoList.clear();
        fileList.clear();

        uploadedFiles = new JSONArray();
    }

    /**
     * Picked URIs are loaded into the picker and the resulting files are read back; a null file
     * array stops here. Each file becomes an isNew entry handed to the attaches bar, and photoList
     * changes only through onAttachAction.
     */
    private void onPhotosPicked(List uriList) {
        if (!uriList.isEmpty()) {
            AppLog.d("PhotoPicker", "Number of items selected: " + uriList.size());

            Uri[] uris = (Uri[]) uriList.toArray(new Uri[0]);
            photoPicker.loadUris(uris);
            File[] scaledFiles = photoPicker.getFiles();
            if (scaledFiles == null) return;

            for (int i = 0; i < scaledFiles.length; i++) {
                File pic = scaledFiles[i];

                JSONObject temp = new JSONObject();
                try {
                    temp.put("filename", pic.getName());
                    temp.put("filepath", pic.getAbsolutePath());
                    temp.put("isNew", true);
                    attachesBarFragment.addPicView(temp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            AppLog.d("PhotoPicker", "No media selected");
        }
    }

    // ==============================
    // ChatEventListener Implements
    // ==============================
    @Override
    public void onError(String url, String status, JSONObject extra) {
        // The error source is the text before the first "_", e.g. "file_upload" gives "file";
        // file, photo and any url starting with "msg" show their dialog through runOnUiThread.
        String method[] = url.split("_");

        if (method[0].equals("file") || method[0].equals("photo") || url.startsWith("msg")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String title = getString(R.string.error);
                        String message = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);

                        // Keeps the text after the first colon, so "E01:Upload failed" becomes
                        // "Upload failed"; with no colon indexOf gives -1 and the whole text is
                        // kept.
                        message = message.substring(message.indexOf(":") + 1);
                        // A server message containing 白名單 becomes a notice listing the accepted
                        // file extensions instead of an error.
                        if (message.contains("白名單")) {
                            title = getString(R.string.notice);
                            message = "只提供副檔名為pdf, xls, xlsx, xlsm, doc, docx, jpg, jpeg, png, bmp, zip, tif, tiff, json, 3gp, mp4的檔案上傳";
                        }

                        // 顯示 AlertDialog
                        new AlertDialog.Builder(AppChatBroadcastActivity.this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            // Any other source shows its dialog directly on the calling thread.
            String message;
            if (extra.has("message")) {
                message = extra.optString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }

            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }

        // Runs for every error, so a failed request never leaves the loading dialog up.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posts one local file to the oauth_upload save path with folder_name clm2 and the session
     * token; with no network it only shows a toast and starts no upload.
     */
    protected void uploadFile(String fullPath, String fileName) {
        if (session.isNetworkAvailable(AppChatBroadcastActivity.this)) {
            JSONObject newData = new JSONObject();
            try {
                newData.put("file", fullPath);
                newData.put("folder_name", "clm2");
                newData.put("db", "false");
                newData.put("file", "true");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            FileUploader fileUpload = new FileUploader(AppChatBroadcastActivity.this);
            fileUpload.upload(
                    fileName,
                    session.getServerUrl(),
                    "oauth_upload/service/web-appparser/appparser/save",
                    newData,
                    session.getToken(),
                    fullPath
            );

        } else {
            Toast.makeText(AppChatBroadcastActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResponse(String url, String status, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.d(tag, String.format("%s: extra = %s, results = %s", url, extra, result));

        String filePath = "";
        String fileName = "";

        // Reads only the first result and the first entry of its file_list; a missing filesavepath
        // or filename is sent as an empty string.
        if (result.length() > 0) {
            JSONObject firstObject = result.getJSONObject(0);

            if (!firstObject.isNull("file_list")) {
                JSONArray fileList = firstObject.getJSONArray("file_list");
                if (fileList.length() > 0) {
                    JSONObject fileObject = fileList.getJSONObject(0);

                    if (fileObject.has("filesavepath")) {
                        filePath = fileObject.getString("filesavepath");
                    }
                    if (fileObject.has("filename")) {
                        fileName = fileObject.getString("filename");
                    }

                    JSONObject data = new JSONObject();
                    data.put("filename", fileName);
                    data.put("filepath", filePath);
                    uploadedFiles.put(data);

                    // With two attachments, the first reply makes uploadedCount 1 and nothing is
                    // sent; the second makes it 2, which reaches totalUploadCount, so the
                    // broadcast goes out. Replies without a file_list entry are not counted.
                    uploadedCount++;
                    if (uploadedCount >= totalUploadCount) {
                        progressDialog.show();
                        sendBroadcast();
                    }
                }
            }
        }
    }

    @Override
    public void onAttachAction(String action, String type, JSONObject file) {
        AppLog.d(tag, String.format("action = %s, type = %s, file = %s", action, type, file));

        // "add" appends to the list for the type; "delete" removes the first element equal to the
        // passed object; any other action or type changes nothing.
        switch (action) {
            case "add":
                switch (type) {
                    case "photo":
                        photoList.add(file);
                        break;

                    case "file":
                        fileList.add(file);
                        break;
                }
                break;

            case "delete":
                switch (type) {
                    case "photo":
                        photoList.remove(file);
                        break;

                    case "file":
                        fileList.remove(file);
                        break;
                }
                break;
        }

        AppLog.d(tag, String.format("imgsList: Count = %s, Data = %s", photoList.size(), photoList));
        AppLog.d(tag, String.format("filesList: Count = %s, Data = %s", fileList.size(), fileList));
    }

    // ==============================
    // AiWarningActionListener Implements
    // ==============================
    @Override
    public void onShareConfirmed() {

    }

    @Override
    public void onShareCancelled() {

    }

    @Override
    public void onRefuseAi() {
        // Sends the text stored by onMessageSend unchanged; is_sensitive from the check stays in
        // aiStyleData, while is_ai_refined falls back to "0".
        uploadFilesAndSend(messageContent);
    }

    // ==============================
    // AttachesActionListener Implements
    // ==============================
    @Override
    public void onPictureAttachRequested() {
        // Index 0 takes a camera picture and keeps the returned file in cameraFile; index 1 opens
        // the gallery picker. The dialog is dismissed before either starts.
        new AlertDialog.Builder(AppChatBroadcastActivity.this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        switch (i) {
                            case 0:
                                // 相機
                                cameraFile = cameraCapture.takePicture();
                                break;

                            case 1:
                                // 從圖片庫
                                mediaType = "image/*";
                                // Gallery results come back through pickMediaLauncher into
                                // onPhotosPicked.
                                photoPicker.pickImages(pickMediaLauncher);
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    @Override
    public void onFileAttachRequested() {
        mediaType = "file/*";
        photoPicker.pickFiles("application/*", true);
    }

    // ==============================
    // MessageBarActionListener Implements
    // ==============================
    @Override
    public void onAttachMenuOpened() {
        // Opening the attach menu expands the bar and discards earlier attachments and uploaded
        // files, so each attach session starts empty.
        messageBarFragment.setAttachesCollapsed(false);
        attachesBarFragment.clearViews();
        clearAttachments();
    }

    @Override
    public void onMessageSend(String message, JSONObject attach) {
        AppLog.d(tag, "onSendMessage = " + message);

        // With no ticked room, a notice is shown and nothing is uploaded or sent.
        if (!hasSelectedChat()) {
            DialogBuilder.with(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("未選取聊天室")
                    .show();
            return;
        }

        aiStyleData = new JSONObject();

        // Blank text skips the AI check, because there is nothing to check; only attachments can
        // go out then.
        if (StringUtil.isBlank(message)) {
            // message is blank, enqueue attachments directly
            uploadFilesAndSend(message);
        } else {
            // check message is conflict by AI model
            this.messageContent = message;
            checkConflictByAi();
        }
    }

    @Override
    public void onSendAiMessage(String sendMessage, String originalMessage, String styleKey) {
        AppLog.e(tag, "sendMessage = " + sendMessage + ", originalMessage = " + originalMessage + ", selectedStyle = " + styleKey);

        if (!hasSelectedChat()) {
            DialogBuilder.with(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("未選取聊天室")
                    .show();
            return;
        }

        try {
            // styleKey selects one of the texts stored by checkConflictByAi under "approachable",
            // "short" or "major"; an unknown key stores an empty refined text. sendMessage is the
            // text actually sent.
            aiStyleData.put("content_original", originalMessage);
            String aiMessage = aiStyleData.optString(styleKey);
            aiStyleData.put("content_ai_refined", aiMessage);
            aiStyleData.put("is_ai_refined", "1");

            uploadFilesAndSend(sendMessage);
        } catch (Exception e) {
            AppLog.e(tag, e.toString());
        }
    }

    // ==============================
    // API Implements
    // ==============================
    private void loadChatList() {
        // Asks the select service for getChatList with this screen's clsno and subno.
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getChatList");
            params.put("clsno", classNo);
            params.put("subno", subjectNo);
        } catch (JSONException e) {
            AppLog.e(tag, e.toString());
        }

        ApiRequest apiRequest = new ApiRequest(AppSession.getInstance().getServerUrl(), "web-clm2/service/oauth_data/hmbook_chat/select");
        apiRequest.setToken(session.getToken()).setParams(params)
                .send("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray response, JSONObject extra) {
                        AppLog.d(tag, String.format("%s: extra = %s, results = %s", "getChatRoomList", extra, response));
                        progressDialog.dismiss();

                        // 存到變數中
                        if (response.length() == 0) {
                            return;
                        }
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject data = response.optJSONObject(i);
                            if (data == null) continue;

                            String chatId = data.optString("chat_id");
                            String tmpSubno = data.optString("subno");
                            // Only rooms whose subno equals subjectNo are kept; a repeated chat_id
                            // replaces the earlier entry.
                            if (subjectNo.equals(tmpSubno)) {
                                // 科目一樣才顯示
                                selectedChats.put(chatId, data);
                            }
                        }
                        // 轉List，排序，放進Adapter
                        chatList = new ArrayList<>(selectedChats.values());
                        // Sorts by "no" ascending, e.g. 12, 3, 7 become 3, 7, 12; a room without
                        // "no" reads as 0 and sorts first.
                        Collections.sort(chatList, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject t1, JSONObject t2) {
                                return Integer.compare(t1.optInt("no"), t2.optInt("no"));
                            }
                        });
                        AppLog.d(tag, "dataList = " + chatList);
                        chatAdapter.setData(chatList);
                    }

                    @Override
                    public void onFailure(String error) {
                        AppLog.d(tag, String.format("%s: result = %s", "getChatRoomList", error));
                        progressDialog.dismiss();
                        DialogBuilder.with(AppChatBroadcastActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(error)
                                .show();
                    }
                });
    }

    /**
     * Sends the stored messageContent as user_text with method isConflictByAi and decides from the
     * reply whether to send or to warn.
     */
    private void checkConflictByAi() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "isConflictByAi");
            params.put("user_text", messageContent);
        } catch (JSONException e) {
            AppLog.e(tag, e.toString());
        }

        ApiRequest apiRequest = new ApiRequest(AppSession.getInstance().getServerUrl(), "web-clm2/service/oauth_data/hmbook_chat/select");
        apiRequest.setToken(session.getToken()).setParams(params)
                .send("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray response, JSONObject extra) {
                        AppLog.d(tag, String.format("%s: extra = %s, results = %s", "conflictByAi", extra, response));
                        progressDialog.dismiss();

                        // 判斷訊息是否衝突
                        if (response.length() == 0) {
                            return;
                        }
                        JSONObject firstObject = response.optJSONObject(0);
                        // A first element that is not an object sends the message as if there were
                        // no conflict.
                        if (firstObject == null) {
                            uploadFilesAndSend(messageContent);
                            return;
                        }

                        int isConflict = firstObject.optInt("is_conflict");
                        if (isConflict == 0) {
                            // 訊息沒有衝突，上傳附件並發送
                            uploadFilesAndSend(messageContent);

                        } else {
                            try {
                                // 訊息衝突，顯示AI建議
                                aiStyleData.put("is_sensitive", String.valueOf(isConflict));
                                aiStyleData.put("approachable", firstObject.optString("style_approachable"));
                                aiStyleData.put("short", firstObject.optString("style_short"));
                                aiStyleData.put("major", firstObject.optString("style_major"));

                                // The warning bar takes the message bar's place; the user's choice
                                // resumes through onSendAiMessage or onRefuseAi.
                                messageBarFrame.setVisibility(View.GONE);
                                aiWarningBarFrame.setVisibility(View.VISIBLE);
                                aiWarningBarFragment.showWarning(messageContent, aiStyleData);

                            } catch (Exception e) {
                                AppLog.e(tag, e.toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        AppLog.d(tag, String.format("%s: result = %s", "conflictByAi", error));
                        progressDialog.dismiss();
                        DialogBuilder.with(AppChatBroadcastActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(error)
                                .show();
                    }
                });
    }

    /**
     * Builds the multiChat insert request from the stored text, the uploaded files, the ticked
     * room ids and the AI fields.
     */
    private void sendBroadcast() {
        JSONObject params = new JSONObject();
        try {
            params.put("get_wslist", "1");
            params.put("method", "multiChat");
            params.put("msglib", "00");
            params.put("libno", "06");
            params.put("date", DateUtil.getDateString(8));
            params.put("parid", Integer.parseInt(userProfile.getUserId()));
            params.put("parname", userProfile.getUserName());
            params.put("role", userProfile.getRole());
            params.put("method", "multiChat");
            params.put("content", messageContent);
            params.put("filelist", uploadedFiles);
            if (!StringUtil.isBlank(subjectNo) || "00".equals(subjectNo)) {
                params.put("subno", subjectNo);
            }
            // Ticked room ids joined by commas in "no" order, from getSelectedChatIds.
            params.put("chat_ids", getSelectedChatIds());
            // Without an AI step, content_original falls back to messageContent,
            // content_ai_refined is empty, and is_sensitive and is_ai_refined are "0".
            params.put("content_original", aiStyleData.optString("content_original", messageContent));
            params.put("content_ai_refined", aiStyleData.optString("content_ai_refined"));
            params.put("is_sensitive", aiStyleData.optString("is_sensitive", "0"));
            params.put("is_ai_refined", aiStyleData.optString("is_ai_refined", "0"));

        } catch (JSONException e) {
            AppLog.e(tag, e.toString());
        }

        ApiRequest apiRequest = new ApiRequest(AppSession.getInstance().getServerUrl(), "web-clm2/service/oauth_data/hmbook_chat/insert");
        apiRequest.setToken(session.getToken()).setParams(params)
                .send("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray response, JSONObject extra) {
                        AppLog.d(tag, String.format("%s: extra = %s, results = %s", "broadcastMessage", extra, response));
                        progressDialog.dismiss();

                        // An empty reply shows no dialog and keeps the current selection.
                        if (response.length() == 0) {
                            return;
                        }
                        DialogBuilder.with(AppChatBroadcastActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage("訊息已發送")
                                .show();
                        // After a send, every room is unticked and the list rebound.
                        selectAllChats(false);
                    }

                    @Override
                    public void onFailure(String error) {
                        AppLog.d(tag, String.format("%s: result = %s", "broadcastMessage", error));
                        progressDialog.dismiss();
                        DialogBuilder.with(AppChatBroadcastActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(error)
                                .show();
                    }
                });
    }

    /**
     * Collects rooms with isSelected true, sorts them by "no" and joins their chat_id keys; e.g.
     * c1 (no 12), c2 (no 3), c3 (no 7) give "c2,c3,c1", and no ticked rooms give an empty string.
     */
    private String getSelectedChatIds() {
        List<Map.Entry<String, JSONObject>> selectedEntries = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : (Set<Map.Entry<String, JSONObject>>) selectedChats.entrySet()) {
            JSONObject data = entry.getValue();
            if (data.optBoolean("isSelected", false)) {
                selectedEntries.add(entry);
            }
        }

        // 作 no 排序（不影響原始 selectedChats）
        Collections.sort(selectedEntries, new Comparator<Map.Entry<String, JSONObject>>() {
            @Override
            public int compare(Map.Entry<String, JSONObject> t1, Map.Entry<String, JSONObject> t2) {
                int no1 = t1.getValue().optInt("no");
                int no2 = t2.getValue().optInt("no");

                return Integer.compare(no1, no2);
            }
        });

        // 串接 chatId（不重複）
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < selectedEntries.size(); i++) {
            String chatId = selectedEntries.get(i).getKey();
            // A comma goes before every id except the first, so there is never a leading or
            // trailing comma.
            if (i > 0) {
                ids.append(",");
            }
            ids.append(chatId);
        }

        return ids.toString();
    }
}
