/*
 * Lets a staff member's overseas-travel report be filed or edited: pick a person, a destination
 * group, dates and contact details, attach files, then save through the leave-agent API. Edit mode
 * is switched on by a JSON "data" extra, which fills the form and locks the department and person
 * pickers. Picking mainland or Hong Kong/Macao loads a notice and a rule object (regRule); the
 * rule controls which confirm box and file fields are required. Saving first uploads any file
 * whose path does not start with "/central", and counts pending uploads in pendingUploads. Each
 * upload success writes the server path into uploadPayload, and the last one triggers the insert
 * or update call. All API replies come back through onApiSuccess and onApiFailure, keyed by API
 * name, and share the single progress dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import model.ChatManager;
import model.Teacher;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import util.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import files.DownloadCallback;
import files.FileViewer;
import picker.PhotoPicker;

import camera.CameraCapture;

import flow.FlowViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

import callback.ApiCallback;

import webapi.LeaveAgentApi;
import webapi.SchoolApi;
import webapi.UploadApi;

import app.AppContext;
import core.TeacherDao;

import app.core.AppLog;
import core.AppSession;

public class NewLeaveAgentGoabroadEdit extends BaseActivity implements ApiCallback, DownloadCallback {

    /**
     * Keeps only the simple class name for log tags: for a name "a.b.C", lastIndexOf(".") is 3, so
     * the substring starts at index 4 and gives "C".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    // ── 核心狀態 ──────────────────────────────────────────────
    private ChatManager userManager;
    private AppSession session;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;

    // ── 編輯模式 ──────────────────────────────────────────────
    private boolean isEditMode = false;
    private JSONObject editData = new JSONObject(); // 編輯資料，非編輯時為空物件
    private String nation = ""; // 編輯時用於 nation 匹配

    // ── 地點 TagFlowLayout ────────────────────────────────────
    private int selectedPlaceIndex = -1;
    /**
     * The index into this array is the place selection used everywhere: 0 and 1 open the mac
     * section and rule checks, and 2 opens the plain attachment block. The selected text is also
     * sent as "nation" on save. selectedPlaceIndex is -1 until a tag is chosen, and applyPlace
     * sets it back to -1 when no person has been picked yet.
     */
    private final String[] placeNames = {"大陸", "港澳", "其他國家"};
    // ── 日期 ──────────────────────────────────────────────────
    private String startDate = "";
    private String endDate = "";

    // ── 陸委會 ────────────────────────────────────────────────
    private boolean pendingMacLoad = false; // 編輯時等規則 API 回來再還原附件

    // ── 處室 / 人員 ────────────────────────────────────────────
    private JSONArray deptList = new JSONArray();
    private String selectedDept = null;
    private JSONArray deptPositions = new JSONArray(); // 系統職稱列表，用來組人員清單
    /**
     * Set either by the person picker or from edit data. applyPlace, requestMacNotice and
     * requestRegRule all need it, and the last two parse it with Integer.parseInt, so it must hold
     * a numeric string by then.
     */
    private String teacherId = null;
    private String teacherName = null;
    private String positionName = null;

    // ── File ──────────────────────────────────────────────────
    private CameraCapture cameraHelper;
    private PhotoPicker fileOpener;
    private File cameraFile;
    private String regShotFilePath = ""; // 網站登錄完成截圖路徑
    private String reportFilePath = "";  // 通報表路徑
    private String filePath = "";        // 國外/其他國家附件路徑
    private int chooseSource = 0;          // 1=regShot,2=report,3=other

    // upload
    private JSONObject uploadPayload;
    /**
     * Counts files still being uploaded for the current save. validateAndSave resets it,
     * addUploadItem raises it, and the uploadData branch of onApiSuccess lowers it, calling
     * saveGoAbroad once it reaches zero.
     */
    private int pendingUploads = 0;

    // ── 其他 ──────────────────────────────────────────────────
    private String downloadFileName;
    /**
     * Null until the first rule reply. clearMacSection replaces it with an empty object, so later
     * optBoolean checks read false and no mac rule is enforced.
     */
    private JSONObject regRule; // 規則 API 回傳的規則物件

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as
     * AndroidX requires. The gallery option in onSourceChosen passes it to PhotoPicker, and the
     * picked Uri arrives in onFilePicked.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickFileLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onFilePicked);

    // ── UI ──────────────────────────────────────────────────
    private AlleTextView submitTimeText, deptText, personText, startDateText, endDateText;
    private EditText placeEdit, contactEdit, memoEdit;
    private TagFlowLayout abroadPlaceFlow;
    private LinearLayout macLayout, signoffFileLayout;
    private AlleTextView reminderText, confirmLabel, macLinkText;
    private AlleTextView regLabel, regRequiredText, regChooseText, regFileNameText;
    private AlleTextView reportLabel, reportRequiredText, reportChooseText, reportFileNameText;
    private CheckBox confirmCheck;
    private AlleTextView otherChooseText, otherFileNameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session is attached to this activity before the layout is set. Every API call below
        // reads the server URL and token from it.
        super.onCreate(savedInstanceState);
        session = AppSession.getInstance();
        session.attach(this);
        setContentView(R.layout.activity_new_leave_agent_goabroad_edit);

        initView();
    }

    private void initView() {
        userManager = AppContext.getInstance(this).getChatManager();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        inflater = getLayoutInflater();
        cameraHelper = new CameraCapture(this);
        fileOpener = new PhotoPicker(this);

        // The order matters. readIntentData must run first because bindClickListeners and the
        // final fillFormFromEditData branch both depend on isEditMode. Views must be bound before
        // any listener or adapter touches them. requestSchoolPositions only starts the request;
        // deptList is filled later in onApiSuccess.
        readIntentData();
        bindViews();
        styleSelectionButtons();
        setupNavigationBar();
        bindClickListeners();
        setupPlaceTags();
        requestSchoolPositions();

        if (isEditMode)
            fillFormFromEditData();
    }

    // ── 讀取 Intent ──────────────────────────────────────────
    private void readIntentData() {
        // Only a non-empty "data" extra that parses as JSON switches to edit mode. On a parse
        // error the activity stays in create mode with the empty editData object.
        String json = getIntent().getStringExtra("data");
        if (json != null && !json.isEmpty()) {
            try {
                editData = new JSONObject(json);
                isEditMode = true;
                nation = editData.optString("nation");
            } catch (JSONException e) {
                AppLog.error(tag, "parse edit data failed", e);
            }
        }
    }

    // ── 綁定 View ────────────────────────────────────────────
    private void bindViews() {
        submitTimeText = findViewById(R.id.tv_submit_time);
        deptText = findViewById(R.id.tv_edit_dept);
        personText = findViewById(R.id.tv_edit_person);
        startDateText = findViewById(R.id.tv_edit_sdate);
        endDateText = findViewById(R.id.tv_edit_edate);
        placeEdit = findViewById(R.id.edit_place);
        contactEdit = findViewById(R.id.edit_contactme);
        memoEdit = findViewById(R.id.edit_memo);
        abroadPlaceFlow = findViewById(R.id.tagflow_abroad_place);
        macLayout = findViewById(R.id.layout_go_abroad_mac);
        signoffFileLayout = findViewById(R.id.linear_signoff_file_block);
        reminderText = findViewById(R.id.tv_mac_reminder);
        confirmLabel = findViewById(R.id.tv_mac_confirm_label);
        macLinkText = findViewById(R.id.tv_mac_link);
        regLabel = findViewById(R.id.tv_mac_reg_label);
        regRequiredText = findViewById(R.id.tv_mac_reg_required);
        regChooseText = findViewById(R.id.tv_mac_reg_choose);
        regFileNameText = findViewById(R.id.tv_mac_reg_filename);
        reportLabel = findViewById(R.id.tv_mac_report_label);
        reportRequiredText = findViewById(R.id.tv_mac_report_required);
        reportChooseText = findViewById(R.id.tv_mac_report_choose);
        reportFileNameText = findViewById(R.id.tv_mac_report_filename);
        confirmCheck = findViewById(R.id.chkBox_mac_confirm);
        otherChooseText = findViewById(R.id.tv_other_choose);
        otherFileNameText = findViewById(R.id.tv_other_filename);
    }

    private void styleSelectionButtons() {
        // Gives the department and person fields a white fill, grey border and rounded corners, so
        // they look like tappable selectors.
        ShapeBuilder.with(this)
                .setSolidColor("#FFFFFF")
                .setStroke(1f, "#CCCCCC")
                .setCornerRadius(6f)
                .applyTo(new View[]{deptText, personText});
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftButton(NavigationBar.createIconButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,
                this::onBackClick));
        navigationBar.setTitle("出國報備註記");
        navigationBar.setRightButton(NavigationBar.createTextButton(this, "儲存", null, Color.WHITE, this::onSaveClick),
                getResources().getDimension(R.dimen.margin));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar when the container is empty and replaces the existing fragment otherwise,
        // so two bars never stack in the same container.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
        }
        fragmentTransaction.commit();
    }

    // ── 綁定點擊事件 ────────────────────────────────────────
    private void bindClickListeners() {
        // In edit mode the department and person stay as loaded from edit data. Without these
        // listeners they cannot be changed, so teacherId stays fixed for the rule requests.
        if (!isEditMode) {
            deptText.setOnClickListener(this::onDeptClick);
            personText.setOnClickListener(this::onTeacherClick);
        }

        macLinkText.setOnClickListener(this::onMacUrlClick);
        regChooseText.setOnClickListener(this::onRegChooseClick);
        reportChooseText.setOnClickListener(this::onReportChooseClick);
        otherChooseText.setOnClickListener(this::onOtherChooseClick);
        startDateText.setOnClickListener(this::onStartDateClick);
        endDateText.setOnClickListener(this::onEndDateClick);
    }

    private void onDeptClick(View v) {
        showDeptPicker();
    }
    private void onTeacherClick(View v) {
        showTeacherPicker();
    }
    private void onMacUrlClick(View v) {
        openMacUrl();
    }
    private void onRegChooseClick(View v) {
        // chooseSource records which file slot the next pick belongs to. handlePickedFile reads it
        // after the camera, gallery or document result returns.
        chooseSource = 1;
        showSourceChooser();
    }
    private void onReportChooseClick(View v) {
        chooseSource = 2;
        showSourceChooser();
    }
    private void onOtherChooseClick(View v) {
        chooseSource = 3;
        showSourceChooser();
    }
    private void onStartDateClick(View v) {
        showDatePicker(true);
    }
    private void onEndDateClick(View v) {
        showDatePicker(false);
    }
    private void onFileLinkClick(String fileKey, String fileName, View v) {
        downloadFile(fileKey, fileName);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSaveClick(View view) {
        validateAndSave();
    }

    private void setupPlaceTags() {
        setupPlaceAdapter(abroadPlaceFlow);
    }

    private void setupPlaceAdapter(TagFlowLayout flow) {
        // A fresh list is built from placeNames for each adapter. Tag views are drawn by
        // buildItem, which reads selectedPlaceIndex, so any change to that field must be followed
        // by notifyDataChanged to repaint the tags.
        ArrayList<String> placeList = new ArrayList<>(Arrays.asList(placeNames));

        flow.setAdapter(new TagAdapter<String>(placeList) {
            @Override
            public View getView(FlowViewHolder parent, int position, String item) {
                return buildItem(parent, position, item);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // The index is stored before applyPlace runs, because applyPlace may set it back
                // to -1 when no person is chosen. The repaint afterwards then shows whichever
                // value is left.
                selectedPlaceIndex = position;
                applyPlace(position);
                notifyDataChanged(); // 讓 flowLayout 更新外觀
            }

            private View buildItem(FlowViewHolder parent, int position, String data) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView img = view.findViewById(R.id.img);
                AlleTextView text = view.findViewById(com.youth.banner.R.id.text);
                text.setText(data);
                // The selected tag gets white text, a green outline and a visible check image.
                // Every other tag is grey with the image gone.
                if (selectedPlaceIndex == position) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    img.setVisibility(View.VISIBLE);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                    img.setVisibility(View.GONE);
                }
                return view;
            }
        });
    }

    // ── 送出前驗證 ───────────────────────────────────────────
    private void validateAndSave() {
        // Checks run in form order and stop at the first failure with a toast: person, place, city
        // text, both dates, then contact. The memo is optional.
        if (isBlank(teacherId)) {
            showToast("請選擇人員");
            return;
        }
        if (selectedPlaceIndex < 0) {
            showToast("請選擇出國地點");
            return;
        }
        if (placeEdit.getText().toString().trim().isEmpty()) {
            showToast("請填寫抵達國家及城市");
            return;
        }
        if (isBlank(startDate) || isBlank(endDate)) {
            showToast("請選擇起迄時間");
            return;
        }
        if (contactEdit.getText().toString().trim().isEmpty()) {
            showToast("請填寫出國聯繫方式");
            return;
        }

        // Mac rules apply only to indexes 0 and 1, and only once a rule has been loaded. For
        // example, with requires_confirm true and the box unchecked, the rule's own message is
        // shown and nothing is saved.
        boolean isMainlandOrHkmo = (selectedPlaceIndex == 0 || selectedPlaceIndex == 1);
        if (isMainlandOrHkmo && regRule != null) {
            if (regRule.optBoolean("requires_confirm") && !confirmCheck.isChecked()) {
                showToast(regRule.optString("message"));
                return;
            }
            if (regRule.optBoolean("requires_reg_shot_file") && isBlank(regShotFilePath)) {
                showToast("請上傳" + regRule.optString("reg_shot_file_label"));
                return;
            }
            if (regRule.optBoolean("requires_report_file") && isBlank(reportFilePath)) {
                showToast("請上傳" + regRule.optString("report_file_label"));
                return;
            }
        }

        // 準備上傳資料並做檔案上傳
        uploadPayload = new JSONObject();
        // A new payload is built for every save attempt, so upload paths from an earlier attempt
        // are not carried over. Only the file slots that match the current place group are queued;
        // the other group's paths are left out.
        pendingUploads = 0;
        List<Object[]> toUpload = new ArrayList<>();
        if (isMainlandOrHkmo) {
            addUploadItem(toUpload, regShotFilePath, 1, "reg_shot_file");
            addUploadItem(toUpload, reportFilePath, 2, "report_file");
        } else {
            addUploadItem(toUpload, filePath, 3, "file");
        }
        // With nothing to upload, for example when every path already starts with "/central", the
        // save goes out at once. Otherwise all uploads start together and the last success
        // triggers the save.
        if (pendingUploads == 0) {
            saveGoAbroad();
        } else {
            for (Object[] item : toUpload)
                uploadFile((String) item[0], (int) item[1]);
        }
    }

    private void showNoticeDialog(String title, String content) {
        // Falls back to the notice string resource when the API gives no title. The message is
        // left-aligned because notice content can be long.
        DialogBuilder.with(this)
                .setTitle(isBlank(title) ? getString(R.string.notice) : title)
                .setMessage(content)
                .setMessageGravity(Gravity.START)
                .setPositiveButton("我已閱讀", null)
                .show();
    }

    private void showToast(String message) {
        Toast.makeText(NewLeaveAgentGoabroadEdit.this, message, Toast.LENGTH_SHORT).show();
    }

    // ── 編輯模式：填入表單 ───────────────────────────────────
    private void fillFormFromEditData() {
        // teacherId is set before applyPlace is called below. Without it, applyPlace would show
        // the "choose a person first" dialog and clear the place selection. Dates are stored raw
        // and only formatted for display.
        teacherId = editData.optString("teaid");
        teacherName = editData.optString("teaname");
        positionName = editData.optString("posname");
        personText.setText(teacherName);
        deptText.setText(positionName);
        placeEdit.setText(editData.optString("place"));
        contactEdit.setText(editData.optString("contactme"));
        memoEdit.setText(editData.optString("memo"));
        startDate = editData.optString("sdate");
        endDate = editData.optString("edate");
        if (!isBlank(startDate))
            startDateText.setText(DateUtil.format(startDate, "YYY-MM-dd"));
        if (!isBlank(endDate))
            endDateText.setText(DateUtil.format(endDate, "YYY-MM-dd"));
        submitTimeText.setVisibility(View.VISIBLE);
        submitTimeText.setText("提交時間：" + DateUtil.format(editData.optString("submit_time"), "YYY-MM-dd HH:mm"));

        // restore place selection
        int placeIdx = 0;
        // Any nation other than the two mainland and Hong Kong/Macao strings, including an empty
        // one, maps to index 2, the other-countries group.
        if (nation.equals("大陸"))
            placeIdx = 0;
        else if (nation.equals("港澳"))
            placeIdx = 1;
        else
            placeIdx = 2;
        selectedPlaceIndex = placeIdx;
        if (abroadPlaceFlow.getAdapter() != null)
            abroadPlaceFlow.getAdapter().notifyDataChanged();

        // 陸委會 or 附件區
        if (placeIdx == 0 || placeIdx == 1) {
            // The flag is set before applyPlace so the notice dialog is not requested again for a
            // saved record. It also tells showRegRule to restore the saved confirm state and files
            // once the rule reply arrives.
            pendingMacLoad = true;
            applyPlace(placeIdx); // 等規則 API 回傳後再還原附件
        } else {
            // For other countries no rule request is made, so the saved attachment is shown
            // straight away as a download link. filePath keeps its server path, so addUploadItem
            // will not upload it again.
            signoffFileLayout.setVisibility(View.VISIBLE);
            String file = editData.optString("file");
            if (!isBlank(file)) {
                filePath = file;
                showOtherFileLink(file);
            }
        }
    }

    // ── 依地點切換陸委會 / 附件區 ────────────────────────────
    private void applyPlace(int position) {
        // For mainland or Hong Kong/Macao, a person must be chosen first because both requests
        // send the teacher id. Switching group clears the confirm box and both mac file slots so
        // nothing carries over, hides the attachment block, and asks for the rule. Index 2 hides
        // and resets the mac section instead.
        if (position == 0 || position == 1) {
            if (isBlank(teacherId)) {
                DialogBuilder.with(NewLeaveAgentGoabroadEdit.this)
                        .setMessage("請先選擇人員")
                        .setPositiveButton("確定", null)
                        .show();
                selectedPlaceIndex = -1;
                if (abroadPlaceFlow.getAdapter() != null)
                    abroadPlaceFlow.getAdapter().notifyDataChanged();
                return;
            }
            String place = placeNames[position];
            confirmCheck.setChecked(false);
            clearFileSelections();
            signoffFileLayout.setVisibility(View.GONE);
            if (!pendingMacLoad)
                requestMacNotice(place); // 非編輯模式才重新載陸委會
            requestRegRule(place);
        } else {
            clearMacSection();
            signoffFileLayout.setVisibility(View.VISIBLE);
        }
    }

    // ── 顯示已選檔名 ──────────────────────────────────────────
    private void showFileNameOnly(AlleTextView targetText, String fileName) {
        // Used for files picked on the device: the text shows the bare name with no underline and
        // no click action. Server files use showFileLink instead, which can be clicked to
        // download.
        targetText.setText(fileName);
        targetText.setTextColor(Color.parseColor("#5c5c5c"));
        targetText.getPaint().setUnderlineText(false);
        targetText.setOnClickListener(null);
    }

    private void showDeptPicker() {
        // Does nothing until the getSchposition reply has filled deptList, so taps made before it
        // arrives are ignored.
        if (deptList == null || deptList.length() == 0)
            return;
        DialogBuilder.with(this)
                .setTitle("選擇處室")
                .setItems(deptList, "dept_name", (dialog, which, item) -> {
                    selectedDept = item.optString("dept_name");
                    // Missing positions become an empty array, so buildTeacherList returns an
                    // empty list instead of failing.
                    deptPositions = item.optJSONArray("positions") != null
                            ? item.optJSONArray("positions")
                            : new JSONArray();
                    deptText.setText(selectedDept);
                    // 清空已選人員
                    teacherId = null;
                    // A new department clears the chosen person, since that person may not belong
                    // to it.
                    teacherName = null;
                    positionName = null;
                    personText.setText("");
                })
                .showList();
    }

    private void showTeacherPicker() {
        // The person list is built from the chosen department's positions, so a department must be
        // picked first.
        if (selectedDept == null) {
            DialogBuilder.with(this)
                    .setMessage("請先選擇處室")
                    .setPositiveButton("確定", null)
                    .show();
            return;
        }
        JSONArray teas = buildTeacherList(deptPositions);
        DialogBuilder.with(this)
                .setTitle("選擇人員")
                .setItems(teas, "teaname", (dialog, which, item) -> {
                    teacherId = item.optString("teaid");
                    teacherName = item.optString("teaname");
                    positionName = item.optString("posname");
                    personText.setText(teacherName);
                })
                .showList();
    }

    /**
     * Builds a quoted, comma-separated id string for the local teacher lookup, skipping empty and
     * repeated ids. For example, positions with ids 3, 5, 3 produce "'3','5',", and the trailing
     * comma is then removed to give "'3','5'". Each teacher's position name is looked up from
     * posMap by position id.
     */
    private JSONArray buildTeacherList(JSONArray positions) {
        JSONArray result = new JSONArray();
        if (positions == null || positions.length() == 0)
            return result;
        HashMap<String, String> posMap = new HashMap<>();
        StringBuilder posIdStrBuf = new StringBuilder();
        for (int i = 0; i < positions.length(); i++) {
            JSONObject pos = positions.optJSONObject(i);
            // Accepts both the underscored and the plain key spellings for the position id and
            // name.
            String posId = pos.has("pos_id") ? pos.optString("pos_id") : pos.optString("posid");
            String posName = pos.has("pos_name") ? pos.optString("pos_name") : pos.optString("posname");
            if (!posId.isEmpty() && !posMap.containsKey(posId)) {
                posMap.put(posId, posName);
                posIdStrBuf.append("'").append(posId).append("',");
            }
        }
        if (posIdStrBuf.length() == 0)
            return result;
        // Drops the trailing comma left by the loop above.
        posIdStrBuf.delete(posIdStrBuf.length() - 1, posIdStrBuf.length());
        List<Teacher> details = TeacherDao.getInstance(this)
                .findByPositionIds(posIdStrBuf.toString(), userManager.getSchoolId());
        // A teacher whose JSON cannot be built is skipped instead of ending the whole list.
        for (Teacher teacher : details) {
            try {
                result.put(new JSONObject()
                        .put("teaid", String.valueOf(teacher.getTeacherId()))
                        .put("teaname", teacher.getTeacherName())
                        .put("posname", posMap.get(teacher.getPositionId())));
            } catch (JSONException e) { /* skip */}
        }
        return result;
    }

    // ── DatePickerDialog ─────────────────────────────────────
    private void showDatePicker(boolean isStart) {
        // The stored value is read as an 8-character string with the year in characters 0–3, the
        // month in 4–5 and the day in 6–7. With no stored value, DateUtil.getToday supplies the
        // starting date.
        String current = isStart ? startDate : endDate;
        if (isBlank(current))
            current = DateUtil.getToday(8);
        int y = Integer.parseInt(current.substring(0, 4));
        // One is subtracted because DatePickerDialog months are zero-based. DateUtil.toDateString
        // receives that zero-based month back in the callback.
        int m = Integer.parseInt(current.substring(4, 6)) - 1;
        int d = Integer.parseInt(current.substring(6, 8));
        new android.app.DatePickerDialog(this, (view, year, month, day) -> {
            // The callback writes only the field being edited, so start and end dates are picked
            // independently.
            String val = DateUtil.toDateString(year, month, day);
            if (isStart) {
                startDate = val;
                startDateText.setText(DateUtil.format(val, "YYY-MM-dd"));
            } else {
                endDate = val;
                endDateText.setText(DateUtil.format(val, "YYY-MM-dd"));
            }
        }, y, m, d).show();
    }

    // ── 來源選擇器 ───────────────────────────────────────────
    private void showSourceChooser() {
        try {
            // The item order here must match the cases in onSourceChosen: 0 camera, 1 gallery, 2
            // document.
            JSONArray arr = new JSONArray();
            arr.put(new JSONObject().put("text", "相機"));
            arr.put(new JSONObject().put("text", "圖片庫"));
            arr.put(new JSONObject().put("text", "上傳附件"));
            DialogBuilder.with(this)
                    .setTitle("請選擇來源")
                    .setTextItems(arr, (dialog, which, item) -> onSourceChosen(dialog, which, item))
                    .showList();
        } catch (JSONException e) {
            AppLog.error(tag, "openSourceChooser failed", e);
        }
    }

    private void onSourceChosen(DialogInterface dialog, int which, JSONObject item) {
        switch (which) {
            case 0:
                // If the permission helper returns true, the method stops without taking a photo.
                // The user has to choose the camera again.
                if (CameraCapture.requestPermissionIfNeeded(this))
                    return;
                // The target file is kept in a field so that onActivityResult can process it and
                // record its path when the camera returns.
                cameraFile = cameraHelper.takePhoto();
                break;
            case 1:
                fileOpener.pickImage(pickFileLauncher);
                break;
            case 2:
                fileOpener.pickFile("application/*");
                break;
        }
    }

    // ── 檔案選取結果 ─────────────────────────────────────────
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Documents and camera photos come back here, while gallery picks come through
        // pickFileLauncher. Both routes end in handlePickedFile, which uses chooseSource to decide
        // the slot.
        switch (requestCode) {
            case 9973: // 附件
                if (data != null) {
                    Uri uri = data.getData();
                    String path = PhotoPicker.getPath(this, uri);
                    File f = new File(path);
                    if (f.exists())
                        handlePickedFile(path);
                    else
                        DialogBuilder.with(this).setMessage("找不到檔案").setPositiveButton("確定", null).show();
                }
                break;
            case 9981: // 相機
                // A cancelled camera result is ignored, so the slot keeps its previous file.
                if (resultCode == RESULT_OK && cameraFile != null) {
                    cameraHelper.processPhoto(cameraFile);
                    handlePickedFile(cameraFile.getAbsolutePath());
                }
                break;
        }
    }

    private void onFilePicked(Uri uri) {
        // A null Uri means the picker was dismissed and nothing changes. A path that does not
        // exist on disk shows a "file not found" dialog instead.
        if (uri != null) {
            String path = PhotoPicker.getPath(this, uri);
            File f = new File(path);
            if (f.exists())
                handlePickedFile(path);
            else
                DialogBuilder.with(this).setMessage("找不到檔案").setPositiveButton("確定", null).show();
        }
    }

    private void handlePickedFile(String path) {
        // Stores the full local path in the slot chosen earlier and shows only the name after the
        // last "/". For example, "/storage/x/a.jpg" is shown as "a.jpg". If chooseSource is still
        // 0, nothing is stored.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        switch (chooseSource) {
            case 1:
                regShotFilePath = path;
                showFileNameOnly(regFileNameText, fileName);
                break;
            case 2:
                reportFilePath = path;
                showFileNameOnly(reportFileNameText, fileName);
                break;
            case 3:
                filePath = path;
                showFileNameOnly(otherFileNameText, fileName);
                break;
        }
    }

    // ── API callbacks ────────────────────────────────────────

    private void openDownloadedFile(String url) {
        Toast.makeText(this, "下載完成", Toast.LENGTH_LONG).show();
        // On API 29 and later the download URI is opened directly. Older versions turn it into a
        // File first, and any failure there is only logged.
        if (Build.VERSION.SDK_INT >= 29) {
            PhotoPicker.openUri(this, Uri.parse(url));
            return;
        }

        try {
            PhotoPicker.openFile(this,
                    PhotoPicker.getFile(url));
        } catch (Exception e) {
            AppLog.error(tag, "open downloaded file failed", e);
        }
    }

    private void openDownloadedFileViewer(String url, String fileName) {
        FileViewer.open(this, url, fileName);
    }

    private void openMacUrl() {
        // The link comes from the loaded rule's mac_url. Nothing happens before a rule is loaded
        // or when the URL is blank.
        if (regRule == null)
            return;
        String url = regRule.optString("mac_url");
        if (isBlank(url))
            return;
        try {
            startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            AppLog.error(tag, "openMacUrl failed", e);
            DialogBuilder.with(this)
                    .setMessage("無法開啟連結")
                    .setPositiveButton("確定", null)
                    .show();
        }
    }

    @Override
    public void onDownloadComplete(JSONObject apiPara, String fileUri) {
        // Download callbacks may arrive off the main thread, so opening the file is posted to the
        // UI thread.
        runOnUiThread(() -> openDownloadedFile(fileUri));
    }

    @Override
    public void onApiSuccess(JSONArray apiValue, String apiName, JSONObject apiPara)
    {
        // Every reply closes the shared progress dialog first, before it is handled by API name.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        AppLog.debug(tag, "ApiName=" + apiName + " para=" + apiValue + " extra=" + apiPara);

        switch (apiName) {
            case "getSchposition":
                deptList = apiValue;
                break;
            case "goabroad_mainland_notice":
            case "goabroad_hk_macao_notice":
                if (apiValue.length() > 0) {
                    JSONObject notice = apiValue.optJSONObject(0);
                    showNoticeDialog(notice.optString("title"), notice.optString("content"));
                }
                break;
            case "goabroad_download": {
                // The uuid comes from the extra parameters returned with the reply. An empty uuid
                // still produces a URL, ending in ".../binary/".
                String uuid = apiPara.has("uuid") ? apiPara.optString("uuid") : "";
                String url = session.getServerUrl() + "/oauth_download/service/binary/" + uuid;
                openDownloadedFileViewer(url,downloadFileName);
            } break;
            case "go_abroad_reg_rule":
                if (apiValue.length() > 0) showRegRule(apiValue.optJSONObject(0));
                break;
            case "goabroad_insert":
            case "goabroad_update":
                // A reply without "is_success" counts as success. Success returns RESULT_OK and
                // closes the screen; failure shows the server message and keeps the form open.
                if (apiPara.optBoolean("is_success", true)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    DialogBuilder.with(NewLeaveAgentGoabroadEdit.this)
                            .setMessage(apiPara.optString("message"))
                            .setPositiveButton("確定", null)
                            .show();
                }
                break;
            default: {
                // Upload replies are matched by names of the form "uploadData_<type>". For
                // example, "uploadData_2" splits into "uploadData" and "2", so the returned path
                // goes into report_file. Types 1 and 3 go to reg_shot_file and file.
                String[] parts = apiName.split("_");
                if (parts.length >= 2 && parts[0].equals("uploadData")) {
                    int uploadType = Integer.parseInt(parts[1]);
                    String savedPath = extractCentralPath(apiValue);
                    if (savedPath != null && uploadPayload != null) {
                        try {
                            if (uploadType == 1)
                                uploadPayload.put("reg_shot_file", savedPath);
                            else if (uploadType == 2)
                                uploadPayload.put("report_file", savedPath);
                            else if (uploadType == 3)
                                uploadPayload.put("file", savedPath);
                        } catch (JSONException e) {
                            AppLog.error(tag, "put upload path failed", e);
                        }
                    }
                    // The counter is lowered even when no path could be read from the reply. Once
                    // all queued uploads have answered, the save is sent with whatever paths were
                    // collected.
                    if (--pendingUploads <= 0)
                        saveGoAbroad();
                }
            }break;
        }

    }

    @Override
    public void onApiFailure(JSONObject apiPara, String apiName) {
        // Failures close the dialog and are logged; a failed file upload also tells the user, so
        // the save can be tried again.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        AppLog.error(tag, "fail ApiName=" + apiName + " para=" + apiPara);
        if (apiName != null && apiName.startsWith("uploadData_"))
            showToast("附件上傳失敗，請重新儲存");
    }

    // ── API helpers ──────────────────────────────────────────

    /** 下載已登錄檔案：eid 取自編輯資料（無則用 id），file_key 為欄位 key */
    protected void downloadFile(String fileKey, String fileName) {
        // A showing dialog means a request is running, so repeat taps are ignored.
        if (progressDialog.isShowing()) return;
        try {
            downloadFileName = fileName;
            // The record id is read from "eid" and falls back to "id" when that is blank.
            String uuid = editData.optString("eid");
            if (isBlank(uuid)) uuid = editData.optString("id");
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject para = new JSONObject();
            para.put("eid", uuid);
            para.put("file_key", fileKey);
            new LeaveAgentApi(this).getGoAbroadDownload(session.getServerUrl(), para, session.getToken());
        } catch (Exception e) {
            AppLog.error(tag, "webapi_getGoabroadDownload failed", e);
        }
    }

    protected void requestSchoolPositions() {
        try {
            // Fills deptList when the reply arrives. Each entry has dept_name and a positions
            // array, which the two pickers read.
            JSONObject para = new JSONObject();
            para.put("angular", "1");
            new SchoolApi(this)
                    .getSchPositions("getSchposition", session.getServerUrl(), para, session.getToken());
        } catch (Exception e) {
            AppLog.error(tag, "webapi_getSchposition failed", e);
        }
    }

    protected void saveGoAbroad() {
        try {
            // Assumes validateAndSave has passed, so selectedPlaceIndex is 0–2 and the person and
            // dates are set. Upload paths already placed in uploadPayload are kept, and the form
            // fields are added alongside them.
            uploadPayload.put("teaid", teacherId);
            uploadPayload.put("teaname", teacherName);
            uploadPayload.put("posname", positionName);
            uploadPayload.put("nation", placeNames[selectedPlaceIndex]);
            uploadPayload.put("place", placeEdit.getText().toString().trim());
            uploadPayload.put("sdate", startDate);
            uploadPayload.put("edate", endDate);
            uploadPayload.put("contactme", contactEdit.getText().toString().trim());
            uploadPayload.put("memo", memoEdit.getText().toString().trim());
            uploadPayload.put("angular", "1");
            // reg_confirmed is sent as "1" or "0" only for mainland and Hong Kong/Macao; it is
            // left out for other countries.
            boolean isMainlandOrHkmo = (selectedPlaceIndex == 0 || selectedPlaceIndex == 1);
            if (isMainlandOrHkmo)
                uploadPayload.put("reg_confirmed", confirmCheck.isChecked() ? "1" : "0");
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            LeaveAgentApi api = new LeaveAgentApi(this);
            // Edit mode sends the original id and submit_time back with the update. Create mode
            // calls insert without them.
            if (isEditMode) {
                uploadPayload.put("id", editData.optString("id"));
                uploadPayload.put("submit_time", editData.optString("submit_time"));
                api.updateGoAbroad(session.getServerUrl(), uploadPayload, session.getToken());
            } else {
                api.insertGoAbroad(session.getServerUrl(), uploadPayload, session.getToken());
            }
        } catch (Exception e) {
            AppLog.error(tag, "webapi_saveGoabroad failed", e);
        }
    }

    protected void uploadFile(String filePath, int uploadType) {
        // 意圖:上傳單一附件檔(登錄截圖 / 通報表 / 國外附件)
        try {
            // The filePath parameter, not the field of the same name, is the file being sent. The
            // type (1 to 3) is passed along, and onApiSuccess reads it back from the reply name to
            // choose the payload field.
            if (session.isNetworkAvailable(this)) {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                JSONObject para = new JSONObject();
                para.put("file", filePath);
                new UploadApi(this).uploadData(
                        session.getServerUrl(), para, session.getToken(), filePath, uploadType);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            AppLog.error(tag, "webapi_uploadData failed", e);
        }
    }

    // ── 陸委會通知 ───────────────────────────────────────────

    protected void requestMacNotice(String place) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject para = new JSONObject();
            // The id is sent as a number, so teacherId must parse as an integer. A parse failure
            // falls into the catch block and is logged.
            para.put("teaid", Integer.parseInt(teacherId));
            para.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            // Only the exact Hong Kong/Macao label selects that notice API; any other place
            // requests the mainland notice.
            if ("港澳".equals(place))
                api.getGoAbroadHkMacaoNotice(session.getServerUrl(), para, session.getToken());
            else
                api.getGoAbroadMainlandNotice(session.getServerUrl(), para, session.getToken());
        } catch (Exception e) {
            AppLog.error(tag, "webapi_getGoAbroadMacNotice failed", e);
        }
    }

    protected void requestRegRule(String nation) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject para = new JSONObject();
            // The rule depends on both the person and the nation, so switching either one means
            // the rule must be requested again.
            para.put("teaid", Integer.parseInt(teacherId));
            para.put("nation", nation);
            para.put("angular", "1");
            new LeaveAgentApi(this).getGoAbroadRegRule(session.getServerUrl(), para, session.getToken());
        } catch (Exception e) {
            AppLog.error(tag, "webapi_getGoAbroadRegRule failed", e);
        }
    }

    // ── 規則套用：解析 API 回傳並控制 UI 可見性 ─────────────────

    private static final String REQUIRED_MASK = "※必填";
    /**
     * Red used only for the required marker appended by setRequiredText.
     */
    private static final int REQUIRED_COLOR = Color.parseColor("#ff4b4b");

    private void setRequiredText(AlleTextView label, String text, boolean required) {
        if (text == null) text = "";
        if (required) {
            // Appends a space and the marker, then colours and resizes only the marker. For
            // example, a 10-character text gives start = 11, so the spans cover characters 11 to
            // the end.
            SpannableStringBuilder sp = new SpannableStringBuilder(text + " " + REQUIRED_MASK);
            int start = text.length() + 1;
            int size = getResources().getDimensionPixelSize(R.dimen.text_size_content);
            sp.setSpan(new ForegroundColorSpan(REQUIRED_COLOR),
                    start, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new AbsoluteSizeSpan(size),
                    start, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setText(sp);
        } else {
            label.setText(text);
        }
    }

    private void showRegRule(JSONObject rule) {
        if (rule == null)
            return;
        regRule = rule;
        // Missing keys read as false or empty, so a sparse rule makes every mac field optional
        // with blank labels.
        boolean requiresConfirm = rule.optBoolean("requires_confirm");
        boolean requiresRegShotFile = rule.optBoolean("requires_reg_shot_file");
        boolean requiresReportFile = rule.optBoolean("requires_report_file");
        boolean required = rule.optBoolean("required");
        String nonRequiredMsg     = rule.optString("non_required_message");
        String regShotFileLabel   = rule.optString("reg_shot_file_label");
        String reportFileLabel    = rule.optString("report_file_label");

        // 非必填且有提示文案時才顯示提示
        if (!required && !isBlank(nonRequiredMsg)) {
            reminderText.setText(nonRequiredMsg);
            reminderText.setVisibility(View.VISIBLE);
        } else {
            reminderText.setVisibility(View.GONE);
        }
        // 完成勾選文案
        String confirmText =
                "是否已完成陸委會動態登錄，並上傳「網站登錄完成畫面截圖」及「通報表」附件。";

        // The fixed confirm sentence gets the red required marker only when the rule asks for
        // confirmation.
        setRequiredText(confirmLabel, confirmText, requiresConfirm);
        regLabel.setText(regShotFileLabel);
        regRequiredText.setVisibility(requiresRegShotFile ? View.VISIBLE : View.GONE);
        reportLabel.setText(reportFileLabel);
        reportRequiredText.setVisibility(requiresReportFile ? View.VISIBLE : View.GONE);
        macLayout.setVisibility(View.VISIBLE);
        signoffFileLayout.setVisibility(View.GONE);

        // restore files if in edit mode
        if (pendingMacLoad) {
            // The restore runs after the rule has been applied, so saved files are not wiped by
            // the clearFileSelections call in applyPlace. The flag is then cleared, so later place
            // changes restore nothing.
            restoreFiles();
            pendingMacLoad = false;
        }
    }

    private void clearMacSection() {
        // Hides the mac section and drops the rule, confirm state and both mac file paths. An
        // empty object rather than null is kept as regRule.
        macLayout.setVisibility(View.GONE);
        reminderText.setVisibility(View.GONE);
        confirmCheck.setChecked(false);
        regRule = new JSONObject();
        clearFileSelections();
    }

    private void clearFileSelections() {
        // Clearing the paths also drops any server paths restored from edit data, so those files
        // will not be sent again unless they are chosen again.
        regShotFilePath = "";
        reportFilePath = "";
        resetFileView(regFileNameText);
        resetFileView(reportFileNameText);
    }

    private void resetFileView(AlleTextView targetText) {
        // Shows the placeholder text and removes any download click left on the field from an
        // earlier restore.
        targetText.setText("未選任何檔案");
        targetText.setTextColor(Color.parseColor("#5c5c5c"));
        targetText.getPaint().setUnderlineText(false);
        targetText.setOnClickListener(null);
    }

    // ── 編輯模式：還原已登錄的附件資料 ──────────────────────────
    private void restoreFiles() {
        // Ticks the box only when the saved value is exactly "1".
        if ("1".equals(editData.optString("reg_confirmed")))
            confirmCheck.setChecked(true);
        String regShotFile = editData.optString("reg_shot_file");
        if (!isBlank(regShotFile)) {
            regShotFilePath = regShotFile;
            showFileLink(regFileNameText, regShotFile, "reg_shot_file");
        }
        String reportFile = editData.optString("report_file");
        if (!isBlank(reportFile)) {
            reportFilePath = reportFile;
            showFileLink(reportFileNameText, reportFile, "report_file");
        }
    }

    private void showFileLink(AlleTextView targetText, String pathUrl, String key) {
        // Saved paths stay as server paths, so addUploadItem sends them as they are. The link
        // downloads by field key, which is why the key is passed through.
        String fileName = pathUrl.substring(pathUrl.lastIndexOf("/") + 1);
        targetText.setText(fileName);
        targetText.setTextColor(Color.parseColor("#2f80c8"));
        targetText.getPaint().setUnderlineText(true);
        // The click handler calls downloadFile with this field's key, for example reg_shot_file.
        targetText.setOnClickListener(v -> onFileLinkClick(key, fileName,v));
    }

    private void showOtherFileLink(String pathUrl) {
        // Same link style as showFileLink, but fixed to the other-countries attachment, whose
        // download key is "file".
        String fileName = pathUrl.substring(pathUrl.lastIndexOf("/") + 1);
        otherFileNameText.setText(fileName);
        otherFileNameText.setTextColor(Color.parseColor("#2f80c8"));
        otherFileNameText.getPaint().setUnderlineText(true);
        otherFileNameText.setOnClickListener(v -> onOtherFileClick(fileName,v));
    }

    private void onOtherFileClick(String fileName, View v) {
        // The key "file" tells the download API which field of the saved record to fetch.
        downloadFile("file", fileName);
    }

    // ── 上傳項目與上傳結果的中央路徑 ─────────────────────────

    private void addUploadItem(List<Object[]> toUpload, String path, int type, String fieldName) {
        // Empty slots are skipped. Paths starting with "/central" are treated as already on the
        // server and written into the payload directly. Anything else is queued with its type and
        // counted in pendingUploads.
        if (isBlank(path)) return;
        try {
            if (path.startsWith("/central")) {
                uploadPayload.put(fieldName, path);
            } else {
                toUpload.add(new Object[]{path, type});
                pendingUploads++;
            }
        } catch (JSONException ignored) {}
    }

    private String extractCentralPath(JSONArray apiValue) {
        // Reads file_list[0].filefullpath from the first reply item and keeps the part from
        // "/central" on. For example, ".../x/central/a.pdf" becomes "/central/a.pdf". Any missing
        // level returns null, and exceptions are logged and also return null.
        try {
            if (apiValue.length() > 0) {
                JSONObject uploadItem = apiValue.getJSONObject(0);
                if (!uploadItem.isNull("file_list")) {
                    JSONArray fileArr = uploadItem.getJSONArray("file_list");
                    if (fileArr.length() > 0) {
                        JSONObject f = fileArr.getJSONObject(0);
                        if (!f.isNull("filefullpath")) {
                            String fullPath = f.getString("filefullpath");
                            int idx = fullPath.indexOf("/central");
                            return fullPath.substring(idx);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(tag, "extractCentralPath failed", e);
        }
        return null;
    }

    // ── 工具 ─────────────────────────────────────────────────

    private boolean isBlank(String s) {
        // Null, empty and whitespace-only strings all count as blank.
        return s == null || s.trim().isEmpty();
    }
}
