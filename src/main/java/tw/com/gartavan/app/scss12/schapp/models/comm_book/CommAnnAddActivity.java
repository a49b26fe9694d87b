/*
 * Screen for composing a new communication-book post: the user picks target classes, a start and
 * end date-time, a title, body text and attachments, then publishes. On creation it requests the
 * class list ("getStc"), and the reply fills classList and gradeList, which the class picker
 * dialog reads. Each attachment passes through a small dialog into resourceList and gets a
 * removable row. On submit, every type "02" resource still holding a local path is uploaded first;
 * each upload reply rewrites that resource's sou_cnt, and the post ("newAnn") is sent only when
 * the count of successful uploads matches the count started. Server replies come back through
 * onApiResponse and onApiError, keyed by the method string.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;

import datetime.DatePickerDialog;
import util.DateUtil;
import datetime.TimePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import request.ApiRequest3;
import api.FileUploadTask;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar.TopBarFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import topbar.TopBarListener;

import app.core.AppLog;
import core.AppSettings;

import base.BaseActivity;

import callback.ApiCallback;

import common.MenuConfig;

import files.FileUtils;

/**
 * Acts as its own ApiCallback, so the requests made here report back to onApiResponse and
 * onApiError, and is handed to the top bar fragment as its TopBarListener.
 */
public class CommAnnAddActivity
    extends BaseActivity
    implements ApiCallback, TopBarListener
{
    // Constants
    final private String pageTitle = "新增貼文";

    // UI Components
    private LinearLayout startTimeLayout, endTimeLayout, fileLayout;
    private CardView clsnoCard, addFileCard;
    private FlexboxLayout clsnoFlexLayout;
    private AlleTextView startTimeText, endTimeText;
    AlleTextView contentTitleText;
    private EditText titleEdit, contentEdit;

    // Utilities
    private model.UserProfile userProfile;
    private LayoutInflater inflater;
    private FileUtils filePicker;
    private PermissionUtil fileManager;
    private ProgressDialog progressDialog;

    // Debug and Camera
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Set when the camera option is chosen and read back in onActivityResult; if it is null there,
     * the capture cannot be attached.
     */
    private File cameraFile = null; // Camera image file
    /**
     * uploadCount counts uploads started by the last confirmed submit, and uploadedCount counts
     * successful replies. The post goes out only when the two are equal, so both are reset to zero
     * at each confirm.
     */
    private int uploadCount = 0;
    private int uploadedCount = 0;

    // JSONObjects
    private final JSONObject announcement = new JSONObject(); // Stores sdate, stime, edate, etime

    // API buffers

    private final List resourceList = new ArrayList();
    /**
     * Snapshot of resourceList taken at confirm. Upload callbacks index into it, so a row removed
     * while uploads are running does not shift which entry a reply updates. The copied list shares
     * the same JSONObject instances, so writing sou_cnt here also changes the object held in
     * resourceList that postAnnouncement sends.
     */
    private List uploadingResources = new ArrayList();
    /**
     * Distinct first characters of clsno values, in first-seen order; the class dialog shows one
     * grade section per entry. The list is final and never cleared, so a repeated class-list reply
     * only appends grades not already present.
     */
    private final List gradeList = new ArrayList();

    /**
     * Flat list of class JSONObjects read for clsno and clsname, filled from the "getStc" reply
     * and replaced rather than appended on each reply.
     */
    private List classList = new ArrayList();
    /**
     * Working selection inside the class dialog. It is refilled from selectedClsnos each time the
     * dialog opens, so Cancel discards the edits.
     */
    private final List tempSelectedClsnos = new ArrayList();
    /**
     * Committed selection. It becomes a fresh copy of the working list on Confirm, is shown as
     * chips and is sent as cls_list.
     */
    private List selectedClsnos = new ArrayList();

    // settings
    private AppSettings session;

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the activity is started. The gallery option launches it, and the picked Uri, or null when
     * nothing was chosen, goes to onPhotoPicked.
     */
    ActivityResultLauncher pickerLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(), uri ->
        onPhotoPicked((Uri) uri)
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_ann_add);

        // Initialize settings singleton
        AppSettings.getInstance().addActivity(this);

        // Initialize UI components
        initComponents();
    }

    /**
     * Helpers are created before bindViews and setListeners because the listeners and dialogs use
     * inflater, filePicker and fileManager. The class-list request goes last, so its reply finds
     * the views and session ready.
     */
    private void initComponents() {
        // Initialize
        session = AppSettings.getInstance();
        userProfile = account.AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        filePicker = new FileUtils(this);
        fileManager = new PermissionUtil(this);

        // Initialize components
        bindViews();
        // Must follow bindViews, since it attaches listeners to the views found there.
        setListeners();
        setupTopBar();

        // Initialize API calls
        fetchClassList();
    }

    private void bindViews() {
        clsnoCard = findViewById(R.id.card_clsno);
        clsnoFlexLayout = findViewById(R.id.flex_clsno);

        startTimeLayout = findViewById(R.id.linear_stime);
        startTimeText = findViewById(R.id.tv_stime);

        endTimeLayout = findViewById(R.id.linear_etime);
        endTimeText = findViewById(R.id.tv_etime);

        titleEdit = findViewById(R.id.edit_title);
        contentEdit = findViewById(R.id.edit_cnt);
        addFileCard = findViewById(R.id.card_add_file);

        fileLayout = findViewById(R.id.linear_file);

        contentTitleText = findViewById(R.id.tv_title_cnt);
    }

    private void setListeners() {

        // Set click listeners
        clsnoCard.setOnClickListener(view -> onClsnoClick(view));

        startTimeLayout.setOnClickListener(view -> onStartTimeClick(view));

        endTimeLayout.setOnClickListener(view -> onEndTimeClick(view));

        addFileCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAttachmentDialog();
            }
        });

        // Links the content field to its heading label through MenuConfig, passing "內容" as the
        // label text and 300 as the count argument.
        MenuConfig.setTextCounter(
            contentTitleText,
            contentEdit,
            "內容",
            300
        );
    }

    /**
     * Adds the top bar fragment into modeltopLayout, or replaces whatever fragment already sits
     * there, so only one bar is present. The fragment receives this activity as its listener, and
     * its icon, title and right-hand "發佈" text are set on the new instance after the commit. Any
     * exception is only printed, which leaves the page without a configured bar.
     */
    private void setupTopBar() {
        try {
            // Get FragmentManager
            androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();

            // Begin FragmentTransaction
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Check if fragment already exists
            Fragment existingFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

            // Create new fragment instance
            TopBarFragment topBarFragment = new TopBarFragment(this);

            // Replace or add fragment based on existence
            if (existingFragment == null) {
                transaction.add(R.id.modeltopLayout, topBarFragment);
                transaction.commit();
            } else {
                transaction.replace(R.id.modeltopLayout, topBarFragment);
                transaction.commit();
            }

            // Configure TopBar
            topBarFragment
                .setLeftIcon(R.drawable.icon_chevron_left)
                .setTitle(pageTitle)
                .setRightText("發佈");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Display alert dialog with message
     * @param title Dialog title
     * @param message Dialog message
     */
    private void showAlert(String title, String message)
    {
        // Not cancelable, so the user must press the confirm button, which has no listener and
        // only dismisses.
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.confirm, null)
            .show();
    }

    /**
     * Top bar callback from TopBarListener. Publishing always passes through confirmSubmit's
     * checks and its confirmation dialog before anything is sent.
     */
    @Override
    public void onSubmitClick() {
        confirmSubmit();
    }

    // Handle photo picked from gallery
    private void onPhotoPicked(Uri uri) {
        // Serves both the gallery launcher and the 9982 document result. The Uri is turned into a
        // filesystem path by FileUtils.getPath, and only an existing file becomes a type "02"
        // resource carrying that path. A null Uri means nothing was picked and is only logged.
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            String filePath = FileUtils.getPath(this, uri);

            File file = new File(filePath);
            if (file.exists()) {
                addResource("02", filePath);
            } else {
                showAlert(getString(R.string.error), "找不到檔案");
            }
        } else { // Handle the case where no media was selected
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    // Handle class selection click
    private void onClsnoClick(View view) {
        showClassSelectDialog();
    }

    // Handle start date/time selected
    private void onStartDateTimePicked(String date, String time) {
        // The label shows date plus time reformatted by DateUtil, while announcement keeps the raw
        // strings under sdate and stime, which postAnnouncement sends unchanged.
        startTimeText.setText(DateUtil.format(date + time, "YYY/MM/dd HH:mm"));
        try {
            announcement.put("sdate", date);
            announcement.put("stime", time);
        } catch (Exception e) {
        }
    }

    // Show start time picker dialog
    private void showStartTimePicker(String date) {
        // Second step of the start chain: the time picker opens with "0800" as its initial value.
        // The stored start changes only when this time callback runs, so a chosen date alone is
        // not saved.
        new TimePickerDialog(this, "0800", time -> {
            onStartDateTimePicked(date, time);
        }).show();
    }

    // Handle start date/time click
    private void onStartTimeClick(View view) {
        // The date picker opens first and passes its date to showStartTimePicker, so the start is
        // picked as date, then time. DateUtil.getDateString(8) supplies the date argument given to
        // the picker.
        new DatePickerDialog(this, DateUtil.getDateString(8), "", date -> {
            showStartTimePicker(date);
        }).show();
    }

    // Handle end date/time selected
    private void onEndDateTimePicked(String date, String time) {
        // Mirrors the start handler but writes edate and etime; confirmSubmit needs all four keys
        // present before it proceeds.
        endTimeText.setText(DateUtil.format(date + time, "YYY/MM/dd HH:mm"));
        try {
            announcement.put("edate", date);
            announcement.put("etime", time);
        } catch (Exception e) {
        }
    }

    // Show end time picker dialog
    private void showEndTimePicker(String date) {
        // Same chain for the end, with "1700" as the time picker's initial value.
        new TimePickerDialog(this, "1700", time -> {
            onEndDateTimePicked(date, time);
        }).show();
    }

    // Handle end date/time click
    private void onEndTimeClick(View view) {
        new DatePickerDialog(this, DateUtil.getDateString(8), "", date -> {
            showEndTimePicker(date);
        }).show();
    }

    /**
     * The grade is the first character of clsno; for example, clsno "301" gives grade "3". The
     * contains check keeps each grade once, in the order the classes first appear.
     */
    private void buildGradeList() {
        String grade;
        for (int i = 0; i < classList.size(); i++) {
            JSONObject classObj = (JSONObject)classList.get(i);
            String clsno = classObj.optString("clsno");
            grade = clsno.substring(0, 1);
            if (!gradeList.contains(grade)) {
                gradeList.add(grade);
            }
        }
    }

    /**
     * Builds one section per grade, each holding a grade checkbox and one checkbox per class of
     * that grade. Edits go to tempSelectedClsnos, which is copied from selectedClsnos when the
     * dialog opens. Only Confirm commits them, so Cancel or closing the dialog keeps the earlier
     * selection.
     */
    private void showClassSelectDialog() {
        View dialogView = inflater.inflate(R.layout.dialog_comm_ann_clsno, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        // Clearing before addAll is needed because the working list persists across dialog
        // openings.
        tempSelectedClsnos.clear();
        tempSelectedClsnos.addAll(selectedClsnos);

        LinearLayout gradeLayout = dialogView.findViewById(R.id.linear);
        CardView cancelBtn = dialogView.findViewById(R.id.card_cancel);
        CardView confirmBtn = dialogView.findViewById(R.id.card_confirm);

        // Iterate through grades
        for (String grade : (List<String>)gradeList) {
            View gradeItemView = inflater.inflate(R.layout.item_comm_cls_checkbox, null);
            CheckBox categoryCheckbox = gradeItemView.findViewById(R.id.chk_grade);
            FlexboxLayout flexboxLayout = gradeItemView.findViewById(R.id.flexbox);

            // gradeBoxes holds this grade's class checkboxes and is captured by both listeners.
            // addedClsnos tracks the clsno values already shown in this section.
            final List gradeBoxes = new ArrayList();
            final List addedClsnos = new ArrayList();

            // Iterate through classList and filter by grade
            for (int i = 0; i < classList.size(); i++) {
                JSONObject classObj = (JSONObject)classList.get(i);
                final String clsno = classObj.optString("clsno");
                final String clsname = classObj.optString("clsname");

                // The same first-character rule as buildGradeList decides which section a class
                // lands in.
                if (grade.equals(clsno.substring(0, 1))) {

                    // Check for duplicates
                    if (addedClsnos.contains(clsno)) {
                        // If classList holds the same clsno twice, only the first entry gets a
                        // checkbox.
                        continue; // Skip duplicate classes
                    }

                    final CheckBox checkBox = new CheckBox(this);
                    checkBox.setText(clsname);
                    // The checked state is set before the change listener is attached, so this
                    // initial setChecked does not touch tempSelectedClsnos; the working list
                    // already holds the value from the copy above.
                    checkBox.setChecked(selectedClsnos.contains(clsno));
                    checkBox.setOnClickListener(new View.OnClickListener () {
                        @Override
                        public void onClick(View v) {
                            // A tap on a class box runs after its state has toggled and then syncs
                            // the grade box, which becomes checked only when every class box of
                            // the grade is checked. For example, unchecking one of three boxes
                            // clears it.
                            boolean allChecked = true;
                            for (CheckBox box : (List<CheckBox>)gradeBoxes) {
                                if (!box.isChecked()) {
                                    allChecked = false;
                                }
                            }
                            categoryCheckbox.setChecked(allChecked);
                        }
                    });

                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Fires on any state change, including the setChecked calls made from
                            // the grade box, so both tapping a class and toggling its grade keep
                            // the working list in step. The contains check prevents duplicates.
                            if (isChecked) {
                                if (!tempSelectedClsnos.contains(clsno)) {
                                    tempSelectedClsnos.add(clsno);
                                }
                            } else {
                                // Passing a String selects List.remove(Object), which deletes the
                                // value rather than an index.
                                tempSelectedClsnos.remove(clsno); // Remove by value
                            }
                        }
                    });

                    // Store checkbox and add to view
                    gradeBoxes.add(checkBox);
                    addedClsnos.add(clsno);
                    flexboxLayout.addView(checkBox);
                }
            }

            // Set category checkbox text and toggle child checkboxes
            categoryCheckbox.setText(MenuConfig.toChineseNumber(grade) + "年級");
            // Tapping the grade box copies its new state to every class box of that grade. Those
            // setChecked calls go through the change listeners above and update the working list,
            // but they do not trigger the class boxes' click listeners.
            categoryCheckbox.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    for (CheckBox gradeBox : (List<CheckBox>)gradeBoxes) {
                        gradeBox.setChecked(categoryCheckbox.isChecked());
                    }
                }
            });

            // Add grade item to layout
            gradeLayout.addView(gradeItemView);
        }

        // Handle confirm and cancel button clicks
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new list is made so that clearing tempSelectedClsnos on the next opening does
                // not empty the committed selection.
                selectedClsnos = new ArrayList(tempSelectedClsnos);
                renderSelectedClasses();
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Upload progress from ApiCallback is ignored here.
     */
    @Override
    public void onUploadProgress(String method, int progress) {
    }

    // Show dialog to select attachment type
    private void showAttachmentDialog() {
        new AlertDialog.Builder(this)
            .setTitle("請選擇附件")
            .setSingleChoiceItems(new String[]{"相機", "圖片庫", "上傳附件", "一般連結", "Youtube 連結"}, -1, (dialog, option) -> {
                // The chooser is dismissed first, so the camera, picker or resource dialog does
                // not open on top of it.
                dialog.dismiss();

                switch (option) {
                    case 0: // Camera
                        // The returned file is the capture target, kept for onActivityResult.
                        cameraFile = fileManager.openCamera();
                        break;
                    case 1: // Gallery
                        filePicker.pickImage(pickerLauncher);
                        break;
                    case 2: // Upload file
                        filePicker.pickFile("application/*");
                        break;
                    case 3: // Normal link
                        addResource("01", null);
                        break;
                    case 4: // YouTube link
                        addResource("03", null);
                        break;
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    // Add a new resource to the resource layout
    private void addResource(String type, String content) {
        // Shows a title field and, for links, a link field. For type "02" the link field is hidden
        // and the given content, a local path, becomes sou_cnt. For "01" and "03" the content is
        // null and the typed link is used instead. An empty title or link is stored as entered.
        View dialogView = inflater.inflate(R.layout.item_lsn_add_res, null);
        final EditText titleEditText = dialogView.findViewById(R.id.edit_title);
        final EditText linkEditText = dialogView.findViewById(R.id.edit_link);
        AlleTextView linkLabelText = dialogView.findViewById(R.id.tv_link);

        // Handle file resources
        if (type.equals("02")) {
            linkLabelText.setVisibility(View.GONE);
            linkEditText.setVisibility(View.GONE);
        }

        new AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try {
                        String title = titleEditText.getText().toString();
                        String link = linkEditText.getText().toString();
                        JSONObject resource = new JSONObject();
                        resource.put("title", title);
                        resource.put("sou_type", type);

                        // Save file path for file resources, save link for other resources
                        if (type.equals("02")) {
                            resource.put("sou_cnt", content);
                        } else {
                            resource.put("sou_cnt", link);
                        }

                        // Only the confirm button adds the resource; Cancel or back drops it,
                        // including a file that was already picked.
                        addResourceView(resource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .show();
    }

    // Render selected classes in the flexbox layout
    private void renderSelectedClasses() {
        // Rebuilds the chip row from selectedClsnos each time, so views never accumulate. All
        // chips share one LayoutParams object with margin_half on every side.
        clsnoFlexLayout.removeAllViews();
        int margin = (int)this.getResources().getDimension(R.dimen.margin_half);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);

        for (String clsno : (List<String>)selectedClsnos) {
            final View itemView = inflater.inflate(R.layout.item_type4, null);
            CardView cardView = itemView.findViewById(R.id.cardview);
            AlleTextView tagText = itemView.findViewById(R.id.tv_cnt);
            ImageView deleteIcon = itemView.findViewById(R.id.img_right);

            cardView.setLayoutParams(layoutParams);
            cardView.setCardBackgroundColor(Color.parseColor("#7a98f9"));
            cardView.setRadius(this.getResources().getDimension(R.dimen.margin));
            // getClassName returns "" for a clsno that is not in classList, which leaves the chip
            // label empty.
            tagText.setText(getClassName(clsno));

            deleteIcon.setVisibility(View.VISIBLE);
            deleteIcon.setImageResource(R.drawable.icon_x_white);
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes both the view and the clsno from the committed list, so the next
                    // opening of the class dialog starts without that class.
                    clsnoFlexLayout.removeView(itemView);
                    selectedClsnos.remove(clsno);
                }
            });

            clsnoFlexLayout.addView(itemView);
        }
    }

    // Add resource view to the layout
    private void addResourceView(final JSONObject resource) {
        try {
            // Resources are appended in the order they were added, and postAnnouncement sends them
            // in that order.
            resourceList.add(resource);

            final View itemView = inflater.inflate(R.layout.item_lsn_res, null);
            CardView resourceCard = itemView.findViewById(R.id.cardview);
            AlleTextView resourceTitle = itemView.findViewById(R.id.tv_title);
            ImageView removeIcon = itemView.findViewById(R.id.img_del);

            // Set resource title
            resourceTitle.setText(resource.optString("title"));

            // Handle remove button
            removeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // JSONObject does not override equals, so this removes this exact object from
                    // resourceList, not another one with the same content.
                    resourceList.remove(resource);
                    fileLayout.removeView(itemView);
                }
            });

            // Handle resource click
            resourceCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens sou_cnt as a Uri: a typed link for types "01" and "03", a local path
                    // for a file not yet sent, or the server path once an upload reply has
                    // rewritten it.
                    FileUtils.openUri(CommAnnAddActivity.this, Uri.parse(resource.optString("sou_cnt")));
                }
            });

            fileLayout.addView(itemView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches class list
     */
    private void fetchClassList()
    {
        // Requests the class list; the reply is handled under the "getStc" case of onApiResponse,
        // which fills classList and gradeList.
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("method", "getStc");
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ApiRequest3(this).query(
            "getStc",
            session.getTargetUrlBase(),
            requestData,
            session.getAccessToken());
    }

    @Override
    public void onApiError(JSONObject response, String method) {
        // An error for any request closes the progress dialog. Only upload methods, named
        // "uploadData_<index>", also alert the user, and because uploadedCount is not advanced,
        // the post is not sent for that submit.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (method != null && method.startsWith("uploadData")) {
            showAlert(getString(R.string.error), "附件上傳失敗");
        }
    }

    @Override
    public void onApiResponse(JSONArray value, String method, JSONObject info) throws JSONException {
        AppLog.debug(tag, "ApiName = " + method + ", para = " + value + ", extra = " + info);
        progressDialog.dismiss();
        String[] methodParts;
        JSONObject valueJSONObject;
        JSONArray list;
        String str;
        switch (method) {
            // Each element of the reply may carry a "list" array of classes. All lists are
            // flattened into one classList, and an element without "list" contributes nothing.
            case "getStc":
                classList = new ArrayList();

                for (int i = 0; i < value.length(); i++) {
                    valueJSONObject = value.optJSONObject(i);
                    list = valueJSONObject.has("list") ? valueJSONObject.optJSONArray("list") : new JSONArray();

                    for (int j = 0; j < Objects.requireNonNull(list).length(); j++) {
                        classList.add(list.optJSONObject(j));
                    }
                }

                // The grade sections depend on classList, so they are built only after the whole
                // reply has been flattened.
                buildGradeList();
                readIntent();
                break;

            case "newAnn":
                // Success means the first element has a positive "value"; a missing element or a
                // value of 0 counts as failure.
                valueJSONObject = value.optJSONObject(0);

                if (valueJSONObject != null && valueJSONObject.optInt("value") > 0) {
                    Toast.makeText(CommAnnAddActivity.this, "新增貼文成功", Toast.LENGTH_SHORT).show();
                    closePage();
                } else {
                    showAlert(getString(R.string.error), "新增貼文失敗");
                }
                break;

            default:
                // Upload callbacks arrive as "uploadData_<index>", where index is the resource's
                // position in the copy of resourceList taken when confirmSubmit ran. The result is
                // written back into that entry.
                methodParts = method.split("_");
                int i = Integer.parseInt(methodParts[1]);
                if (methodParts[0].equals("uploadData")) {
                    valueJSONObject = value.optJSONObject(0);
                    // For example, "uploadData_2" splits into "uploadData" and "2", so this reply
                    // updates entry 2 of uploadingResources.
                    list = valueJSONObject.has("file_list") ? valueJSONObject.optJSONArray("file_list") : new JSONArray();
                    if (list.length() > 0) {
                        String filefullpath = list.optJSONObject(0).optString("filefullpath");
                        // Keeps the path from the first "/central" onward; for example,
                        // "d:/web/central/files/a.png" becomes "/central/files/a.png".
                        str = filefullpath.substring(filefullpath.indexOf("/central"));
                        ((JSONObject)uploadingResources.get(i)).put("sou_cnt", str);
                        // Only successful replies are counted. After an empty file_list the two
                        // counts never match, so postAnnouncement is not called for this submit.
                        uploadedCount++;
                    } else {
                        showAlert(getString(R.string.error), "附件上傳失敗");
                    }
                    // Whichever reply brings the counts level sends the post, in any arrival
                    // order. For example, with three files, the third success triggers it.
                    if (uploadedCount == uploadCount) {
                        postAnnouncement();
                    }
                }

                break;
        }
    }

    /**
     * Gets class name from clsno
     * @param clsno Class number
     * @return Class name
     */
    private String getClassName(String clsno)
    {
        // Linear search in which the first match wins; it returns "" when the clsno is absent.
        JSONObject tempClass;
        for (int i = 0; i < classList.size(); i++) {
            tempClass = (JSONObject)classList.get(i);

            if (tempClass.optString("clsno").equals(clsno)) {
                return tempClass.optString("clsname");
            }
        }

        return "";
    }

    private void readIntent() {
        getIntent();
    }

    /**
     * Confirm submission of the post
     */
    private void confirmSubmit() {
        // The checks run in order: classes, all four time fields, a non-blank title, then
        // non-blank content. The first failure shows its notice and stops. Whitespace-only text
        // counts as blank.
        if (selectedClsnos.size() == 0) {
            showAlert(
                getString(R.string.notice),
                "請選擇發佈對象");
            return;
        }
        if (!announcement.has("sdate") || !announcement.has("stime") || !announcement.has("edate") || !announcement.has("etime")) {
            showAlert(
                getString(R.string.notice),
                "請選擇起迄時間");
            return;
        }
        if (StringUtil.isBlank(titleEdit.getText().toString())) {
            showAlert(
                getString(R.string.notice),
                "請輸入標題");
            return;
        }
        if (StringUtil.isBlank(contentEdit.getText().toString())) {
            showAlert(
                getString(R.string.notice),
                "請輸入內容");
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.notice))
            .setMessage("確定要" + pageTitle)
            .setCancelable(false)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The counters are reset on every confirm, so a later submit starts again from
                    // zero.
                    uploadCount = 0;
                    uploadedCount = 0;
                    // Snapshot whose indices the upload callbacks use; the index i below is the
                    // same position in both lists at this moment.
                    uploadingResources = new ArrayList(resourceList);

                    for (int i = 0; i < resourceList.size(); i++) {
                        JSONObject resource = (JSONObject)resourceList.get(i);
                        String sou_cnt = resource.optString("sou_cnt");
                        // Only type "02" resources are considered, and one whose sou_cnt already
                        // starts with "/central/webapi/" is left as is and not uploaded again.
                        if (resource.optString("sou_type").equals("02") && !sou_cnt.startsWith("/central/webapi/")) {
                            uploadAttachment(resource.optString("sou_cnt"), i);
                            uploadCount++;
                        }
                    }

                    // Directly post if no files need uploading
                    if (uploadCount == 0) {
                        postAnnouncement();
                    }
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /**
     * Submit the post to the server
     */
    private void postAnnouncement()
    {
        // All fields are read at send time, so edits made while uploads are running are included.
        // Resources are sent from resourceList, whose shared objects carry the server paths
        // written by the upload replies. A JSONException while building is printed, and the
        // request still goes out with the fields put so far.
        JSONObject requestData = new JSONObject();

        try {
            requestData.put("sdate", announcement.optString("sdate"));
            requestData.put("stime", announcement.optString("stime"));
            requestData.put("edate", announcement.optString("edate"));
            requestData.put("etime", announcement.optString("etime"));
            requestData.put("title", titleEdit.getText().toString());
            requestData.put("cnt", contentEdit.getText().toString());
            requestData.put("schno", MenuConfig.getSchoolNo(this));

            // Each class is sent as clsno plus clsname, with the name looked up in classList.
            JSONArray classArray = new JSONArray();
            for (String clsno : (List<String>)selectedClsnos) {
                JSONObject classObj = new JSONObject();
                classObj.put("clsno", clsno);
                classObj.put("clsname", getClassName(clsno));
                classArray.put(classObj);
            }
            requestData.put("cls_list", classArray);

            JSONArray resourceArray = new JSONArray();
            for (JSONObject resource : (List<JSONObject>)resourceList) {
                resourceArray.put(resource);
            }
            requestData.put("res_list", resourceArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ApiRequest3(this).submit(
            "newAnn",
            session.getTargetUrlBase(),
            requestData,
            session.getAccessToken());
    }

    /**
     * Upload attachment to the server
     * @param link Local file path
     * @param index Index in resource list
     */
    private void uploadAttachment(String link, int index) {
        // The method name "uploadData_" + index carries the resource's position back to
        // onApiResponse. With no network only a toast is shown and FileUploadTask is not called.
        try {
            if (session.isNetworkAvailable(this)) {
                JSONObject requestData = new JSONObject();
                requestData.put("file", link);
                new FileUploadTask(this).upload(
                    "uploadData_" + index,
                    session.getTargetUrlBase(),
                    requestData,
                    session.getAccessToken(),
                    link);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void closePage() {
        // Ends the activity; onApiResponse calls it after a successful "newAnn" reply.
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9981: camera capture request
        if (requestCode == 9981 && resultCode == RESULT_OK) {
            // The file is passed to processCameraFile before being offered as a type "02" resource
            // with its absolute path. Without a stored cameraFile, the user is asked to try again.
            if (cameraFile != null) {
                fileManager.processCameraFile(cameraFile);
                addResource("02", cameraFile.getAbsolutePath());
            } else {
                showAlert(getString(R.string.error), "請重新嘗試");
            }
        }
        // 9982: a document from the file picker (FileUtils.pickFile)
        if (requestCode == 9982 && resultCode == RESULT_OK && data != null) {
            // The document's Uri takes the same path resolution and existence check as a gallery
            // pick.
            onPhotoPicked(data.getData());
        }
    }
}
