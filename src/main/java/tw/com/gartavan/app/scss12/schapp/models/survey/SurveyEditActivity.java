package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

import app.core.AppLog;
import app.core.TabSelectListener;
import app.core.ActivityHost;
import app.core.GlobalConfig;

import data.ModuleManager;
import account.AccountManager;
import files.FileUtils;
import model.UserProfile;
import base.BaseActivity;
import callback.ApiCallback;

/**
 * 問卷調查編輯畫面
 */
public class SurveyEditActivity extends BaseActivity
        implements ApiCallback, ActivityHost, TabSelectListener {

    private AlleTextView typeText;
    private AlleTextView descText;
    private AlleTextView endDateText;
    private AlleTextView startDateText;
    private AlleTextView endTimeText;
    private AlleTextView startTimeText;
    private AlleTextView targetText;
    private CheckBox mailCheckBox;
    private CheckBox allowCopyCheckBox;
    private CardView cardView;
    private RecyclerView pagesRecycler;
    private CardView optionCard;
    private CardView photoCard;
    private SwitchCompat regSwitch;
    private SwitchCompat anonymousSwitch;
    private LinearLayout container;
    private ImageView picImage;
    private RelativeLayout coverLayout;

    /** 使用者帳號資料 */
    private UserProfile accountData;

    /** 佈局填充器 */
    private LayoutInflater inflater;

    private TabFragment tabFragment;

    /** 圖片選取輔助工具 */
    private FileUtils photoHelper;

    /** 相機輔助工具 */
    private PermissionUtil cameraHelper;

    /** 問題列表 Adapter */
    private QuestionAdapter questionAdapter;

    private ChoiceEditAdapter optionAdapter;
    private boolean isCopy;
    private ChoiceOptionAdapter optionAdapter2;
    private boolean isEdit;
    private RowAdapter rowAdapter;

    /** 題型選擇列表 Adapter */
    private TypeAdapter typeAdapter;

    private String[] importTitles;
    private ProgressDialog progressDialog;

    /** 編輯中的目前項目 JSONObject */
    private JSONObject currentItem;

    private LinearLayout layout;
    private EditText inputEdit;
    private EditText descriptionInput;
    private Spinner spinner;
    private AlleTextView questionTitleText;
    private DatePickerDialog startDatePicker;
    private AlleTextView descLabel;
    private DatePickerDialog endDatePicker;
    private ImageView coverImage;
    private TimePickerDialog startTimePicker;
    private CardView questionCancelBtn;
    private TimePickerDialog endTimePicker;
    private CardView questionNextBtn;
    private LinearLayout questionLayout;
    private LinearLayout publishLayout;
    private ImageView coverPreview;
    private ImageView previewImage;
    private AlleTextView parText;
    private AlleTextView hintView;
    private RecyclerView optionsRecycler;
    private TagFlowLayout tagLayout;
    private CardView backCard;
    private boolean changed;
    private CardView explainCard;
    private LinearLayout dateContainer;
    private AlleTextView footerLabel;

    /** 日誌用類別名稱 */
    private final String className = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);

    /** 目前選中的 RadioButton */
    private RadioButton selectedRadio = null;

    private int selectedIndex = 0;

    private List itemList = new ArrayList();

    private final List tagItems = new ArrayList();

    /**
     * Parallel to typeKeys: the entry at each position is the display name for the key at the same
     * position. Keep both arrays at the same length and order.
     */
    private final String[] typeDisplayNames = {
            "單行文字", "單選題", "多選題",
            "矩陣題", "數字題", "星級評分",
            "日期", "引言", "分頁記號"
    };
    private final String[] typeKeys = {
            "text", "radio", "checkbox",
            "square", "number", "ratingbar",
            "date", "introduction", "page"
    };
    private final HashMap typeLabels = new HashMap();
    private String surveyUuid = "";
    private JSONArray imptOptions = new JSONArray();

    private List optionList = new ArrayList();

    private List optionItems2 = new ArrayList();

    /** 問卷題目資料來源列表 */
    private List questionList = new ArrayList();

    private List choiceList = new ArrayList();

    private final List itemList2 = new ArrayList();
    private String startDate = "";
    private String endDate = "";
    private String startTime = "";
    private String endTime = "";
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    /**
     * Twelve digits, the same shape as date plus time joined in submit().
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
    private String surveyType = "1";
    private boolean isSubmitting = false;
    private String appKey = "1";
    private boolean editing = false;
    private String cronStatus = "0";
    private String groupName = "";
    /** 待上傳圖片數 */
    private int uploadCount = 0;
    private int loadedCount = 0;
    private File cameraFile = null;
    private String tempText = "";
    private String editMode = "";
    private String coverPath = "";
    private boolean hasSurveyCover = false;

    private final ArrayList personList = new ArrayList();
    private final ArrayList gradeItems = new ArrayList();
    private ArrayList customOptionList = new ArrayList();

    /** 問卷發布對象清單 */
    private final ArrayList targetItems = new ArrayList();

    private final ArrayList areaItems = new ArrayList();
    private final ArrayList cityItems = new ArrayList();
    private final ArrayList schoolTypeItems = new ArrayList();
    private final ArrayList schoolItems = new ArrayList();
    private final ArrayList classStdItems = new ArrayList();

    private JSONArray optionsJson = new JSONArray();

    private final HashMap optionMap = new HashMap();
    private final HashMap schoolMap = new HashMap();
    private final HashMap positionMap = new HashMap();
    private final HashMap gradeMap = new HashMap();
    private final HashMap areaMap = new HashMap();
    private final HashMap cityMap = new HashMap();
    private final HashMap schoolTypeMap = new HashMap();
    private final HashMap classMap = new HashMap();

    ActivityResultLauncher imagePicker =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                    uri -> onPhotoPicked(this, (Uri) uri));

    int maxItems = 5;

    /**
     * Drag flags 3 are UP | DOWN (1 | 2) and swipe flags 12 are LEFT | RIGHT (4 | 8). onSwiped
     * does nothing with a swipe.
     */
    ItemTouchHelper dragHelper = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(3, 12) {
                @Override
                public boolean onMove(
                        RecyclerView recyclerView,
                        RecyclerView.ViewHolder source,
                        RecyclerView.ViewHolder target) {
                    int fromPos = source.getAdapterPosition();
                    int toPos = target.getAdapterPosition();

                    questionAdapter.moveItem(fromPos, toPos);

                    // Set on every move step so the renumbering on release runs only after a real
                    // reorder, not after a long press that is released in place.
                    hasMoved = true;

                    return true;
                }

                // Lives in the callback, not the activity, so it is shared by all drags and
                // cleared once the idle state has been handled.
                private boolean hasMoved;

                @Override
                public void onSwiped(
                        RecyclerView.ViewHolder viewHolder,
                        int direction) {
                }

                @Override
                public int
                getMovementFlags(
                        RecyclerView recyclerView,
                        RecyclerView.ViewHolder viewHolder) {
                    // Rows whose holder is a QuestionAdapter.QuestionViewHolder return 0 flags, so
                    // they can be neither dragged nor swiped. Every other holder type gets the
                    // flags passed to SimpleCallback.
                    boolean isFixedPosition =
                            viewHolder instanceof QuestionAdapter.QuestionViewHolder;

                    if (isFixedPosition) {
                        return 0;
                    }

                    return super.getMovementFlags(recyclerView, viewHolder);
                }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);

                    // 拖曳結束後依新順序重設每題的 index
                    if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && hasMoved) {
                        // Each question is copied by a toString round trip before "index" is
                        // rewritten, so the new list holds fresh objects rather than the ones the
                        // adapter moved.
                        JSONArray rearrangedJsonArray = new JSONArray();
                        for (int i = 0; i < questionList.size(); i++) {
                            JSONObject jsonObject = (JSONObject) questionList.get(i);
                            try {
                                JSONObject newJsonObject = new JSONObject(jsonObject.toString());
                                // After the move, "index" equals list position. For example,
                                // dragging the third question to the top gives it index 0, and the
                                // former first and second questions get 1 and 2.
                                newJsonObject.put("index", i);
                                rearrangedJsonArray.put(newJsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // questionList is replaced by a new empty list, then refilled from the
                        // renumbered copies in the same order.
                        setQuestionList(SurveyEditActivity.this, new ArrayList());

                        for (int i = 0; i < rearrangedJsonArray.length(); i++) {
                            try {
                                JSONObject jsonObject = rearrangedJsonArray.getJSONObject(i);
                                questionList.add(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // A full refresh is needed because every row's index may have changed, not
                        // only the two rows that swapped.
                        questionAdapter.notifyDataSetChanged();

                        hasMoved = false;
                    }
                }
            });

    /**
     * Static accessors let other classes in this package reach private state. Each call* helper
     * forwards to the private method named in its body, which may differ from the helper's own
     * name.
     */
    static FileUtils getPhotoHelper(SurveyEditActivity instance) {
        return instance.photoHelper;
    }

    static void setStartTimePicker(SurveyEditActivity instance, TimePickerDialog value) {
        instance.startTimePicker = value;
    }

    static ArrayList getGradeList(SurveyEditActivity instance) {
        return instance.gradeItems;
    }

    static void setStartDate(SurveyEditActivity instance, String value) {
        instance.startDate = value;
    }

    static HashMap getGradeMap(SurveyEditActivity instance) {
        return instance.gradeMap;
    }

    static void setSelectedRadio(SurveyEditActivity instance, RadioButton value) {
        instance.selectedRadio = value;
    }

    static PermissionUtil getCameraHelper(SurveyEditActivity instance) {
        return instance.cameraHelper;
    }

    static void setStartTime(SurveyEditActivity instance, String value) {
        instance.startTime = value;
    }

    static boolean isChanged(SurveyEditActivity instance) {
        return instance.changed;
    }

    static void setSurveyType(SurveyEditActivity instance, String value) {
        instance.surveyType = value;
    }

    static boolean isEditing(SurveyEditActivity instance) {
        return instance.isEdit;
    }

    static void callAddOption(SurveyEditActivity instance, String name) {
        instance.addOption(name);
    }

    static LayoutInflater getInflater(SurveyEditActivity instance) {
        return instance.inflater;
    }

    static void callSubmit(SurveyEditActivity instance) {
        instance.submit();
    }

    static int getSelectedIndex(SurveyEditActivity instance) {
        return instance.selectedIndex;
    }

    static void callAddPage(SurveyEditActivity instance) {
        instance.addPage();
    }

    static ArrayList getSurveyTargets(SurveyEditActivity instance) {
        return instance.targetItems;
    }

    static void callShowPhotoSourceDialog(SurveyEditActivity instance) {
        instance.showPhotoSourceDialog();
    }

    static RelativeLayout getCoverLayout(SurveyEditActivity instance) {
        return instance.coverLayout;
    }

    static void callSetupView(SurveyEditActivity instance) {
        instance.updateDateTexts();
    }

    static ArrayList getPersonList(SurveyEditActivity instance) {
        return instance.personList;
    }

    static void callSetupDetails(SurveyEditActivity instance) {
        instance.showGroupDialog();
    }

    static HashMap getPositionMap(SurveyEditActivity instance) {
        return instance.positionMap;
    }

    static void callBuildItem(SurveyEditActivity instance, JSONObject item, boolean isEdit) {
        instance.showQuestionDialog(item, isEdit);
    }

    static List getQuestionList(SurveyEditActivity instance) {
        return instance.questionList;
    }

    static void callBuildPage(SurveyEditActivity instance, JSONObject item, boolean isEdit) {
        instance.showQuestionDialog2(item, isEdit);
    }

    static QuestionAdapter getQuestionAdapter(SurveyEditActivity instance) {
        return instance.questionAdapter;
    }

    static void callLoadDraft(SurveyEditActivity instance) throws JSONException {
        instance.showPersonDialog();
    }

    static List getTagItems(SurveyEditActivity instance) {
        return instance.tagItems;
    }

    static void callBuildSection(SurveyEditActivity instance, JSONObject item, boolean isEdit) {
        instance.showMultipleChoiceDialog(item, isEdit);
    }

    static ChoiceEditAdapter getOptionAdapter(SurveyEditActivity instance) {
        return instance.optionAdapter;
    }

    static void callBuildTarget(SurveyEditActivity instance, JSONObject item, boolean isEdit) {
        instance.showRatingBarDialog(item, isEdit);
    }

    static TypeAdapter getTypeAdapter(SurveyEditActivity instance) {
        return instance.typeAdapter;
    }

    static void callBuildOption(
            SurveyEditActivity instance, JSONObject item, int pagePosition, int flag) {
        instance.showSkipLogicDialog(item, pagePosition, flag);
    }

    static HashMap getOptionMap(SurveyEditActivity instance) {
        return instance.optionMap;
    }

    static void callBuildAnswer(SurveyEditActivity instance, JSONObject item, boolean isEdit) {
        instance.showAnswerDialog(item, isEdit);
    }

    static JSONArray getOptionsJson(SurveyEditActivity instance) {
        return instance.optionsJson;
    }

    private void addOption(String optionName) {
        // At most 10 options are allowed. Once the list holds 10, further calls return without
        // adding anything or notifying the adapter.
        if (optionItems2.size() > 9) {
            return;
        }

        JSONObject option = new JSONObject();
        try {
            option.put("name", optionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        optionItems2.add(option);
        optionAdapter2.notifyDataSetChanged();
    }

    static CheckBox getAllowCopyCheckBox(SurveyEditActivity instance) {
        return instance.allowCopyCheckBox;
    }

    private void submit() {
        // Two guards stop double submission: the global rapid-click check, then isSubmitting.
        // Every validation failure below resets isSubmitting to false so the user can correct the
        // input and try again.
        if (GlobalConfig.getInstance().isRapidClick()) {
            return;
        }

        if (isSubmitting) return;
        isSubmitting = true;

        if (endDate.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請選擇填寫結束時間")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            isSubmitting = false;
            return;
        }

        // Date "yyyyMMdd" and time "HHmm" are joined into a 12-digit number and compared
        // numerically. For example, day 20 at 09:30 ends in "200930" and is smaller than day 20 at
        // 10:00, which ends in "201000". Only endDate is checked for empty above, so startDate,
        // startTime and endTime must already hold digits here, or parseDouble throws
        // NumberFormatException. Equal start and end pass.
        if (Double.parseDouble(startDate.concat(startTime)) > Double.parseDouble(endDate.concat(endTime))) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("結束時間不得小於起始時間")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            isSubmitting = false;
            return;
        }

        // A target list is required only when regSwitch is on and surveyType is "1" or "5". Other
        // types may be submitted with no targets.
        if (regSwitch.isChecked() && targetItems.size() < 1 && (surveyType.equals("1") || surveyType.equals("5"))) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請選擇問卷對象")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            isSubmitting = false;
            return;
        }

        // The progress dialog is shown only after all validations pass, so a rejected submit never
        // leaves a dialog open.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        // Both counters are reset on each submit so counts from an earlier attempt do not carry
        // over.
        uploadCount = 0;
        loadedCount = 0;

        try {
            // Only questions flagged "upload" start an image upload. A flagged question with no
            // "cover" key uploads an empty path.
            for (int i = 0; i < questionList.size(); i++) {
                JSONObject question = (JSONObject) questionList.get(i);
                if (question.optBoolean("upload")) {
                    String coverString = question.has("cover") ? question.getString("cover") : "";
                    // The upload key uses the question's position in questionList, for example
                    // "question_2" for the third question. The survey cover always uses "cover_0".
                    uploadImage(coverString, "question_" + i);
                    uploadCount++;
                }
            }

            if (hasSurveyCover) {
                uploadImage(coverPath, "cover_" + 0);
                uploadCount++;
            }

            // 沒有待上傳的圖片時直接送出
            if (uploadCount == 0) {
                // When images are pending, sendSurvey is not called here.
                sendSurvey();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static DatePickerDialog getStartDatePicker(SurveyEditActivity instance) {
        return instance.startDatePicker;
    }

    /**
     * 讀取 Intent 參數 {@code iscopy}、{@code isedit} 與 {@code uuid}。
     *
     * <p>若 {@code uuid} 為 {@code null}，預設為空字串。
     */
    private void loadIntentExtras() {
        // Missing boolean extras default to false.
        isCopy = getIntent().getBooleanExtra("iscopy", false);
        isEdit = getIntent().getBooleanExtra("isedit", false);
        surveyUuid = getIntent().getStringExtra("uuid");
        AppLog.d(this.className, "uuid = " + this.surveyUuid);
        // The log line above still prints null when no uuid was passed. From here on, surveyUuid
        // is never null.
        if (this.surveyUuid == null) this.surveyUuid = "";
    }

    static Calendar getStartCalendar(SurveyEditActivity instance) {
        return instance.startCalendar;
    }

    private String[] getImportTitles() {
        // The titles are cached only when non-empty. If imptOptions was empty on the first call,
        // the array is rebuilt on the next call.
        if (importTitles != null && importTitles.length > 0) return importTitles;
        importTitles = new String[imptOptions.length()];
        AppLog.d(this.className, "impt_array = " + imptOptions);
        try {
            for (int i = 0; i < imptOptions.length(); i++) {
                JSONObject titles = imptOptions.getJSONObject(i);
                // optString yields "" for an entry without "title", so the array never holds null
                // for a readable entry.
                importTitles[i] = titles.optString("title");
                AppLog.d(this.className, "imptArrays[i] = " + importTitles[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return importTitles;
    }

    static AlleTextView getStartTimeText(SurveyEditActivity instance) {
        return instance.startTimeText;
    }

    /**
     * 初始化所有必要元件（輔助工具、Adapter、UI 等）。
     */
    private void initialize() {
        accountData = AccountManager.getInstance(this).getCurrentAccount();
        AppLog.d(className, "accountData = " + accountData);
        inflater = LayoutInflater.from(this);
        photoHelper = new FileUtils(this);
        cameraHelper = new PermissionUtil(this);

        questionAdapter = new QuestionAdapter(this);
        typeAdapter = new TypeAdapter(this);

        // Intent extras are read before views, tabs and listeners are set up and before the lists
        // are loaded, so isCopy, isEdit and surveyUuid are set by then.
        loadAppKey();
        loadIntentExtras();
        bindViews();
        showModeltopFragment();
        setupTabs();
        bindListeners();
        updateDateTexts();
        loadSchoolOptions();
        loadSurveyList();
    }

    static AlleTextView getStartDateText(SurveyEditActivity instance) {
        return instance.startDateText;
    }

    /**
     * 處理使用者從圖片選擇器取得的圖片結果。
     *
     * <p>問卷封面時更新封面預覽、儲存路徑至 {@link #coverPath}，
     * 並將 {@link #hasSurveyCover} 設為 {@code true}；
     * 題目圖片時記錄至目前編輯的題目並顯示預覽。
     */
    private void handlePickedPhoto(Uri uri) {
        // PickVisualMedia delivers null when the user leaves the picker without choosing.
        if (uri == null) {
            AppLog.d("PhotoPicker", "No media selected");
            return;
        }

        AppLog.d("PhotoPicker", "Selected URI: " + uri);

        String picPath = FileUtils.getPath(this, uri);

        // editMode decides where the image goes. Any value other than "survey" or "question",
        // including the initial "", drops the picked image.
        if (editMode.equals("survey")) {

            AppLog.d(this.className, "FLAG1");
            Glide.with(this).load(picPath).into(coverImage);
            Glide.with(this).load(picPath).into(coverPreview);
            coverPath = picPath;
            hasSurveyCover = true;

        } else if (editMode.equals("question")) {

            // In "question" mode the path is stored on currentItem, and the "upload" flag makes
            // submit() upload it.
            try {
                currentItem.put("upload", true);
                currentItem.put("cover", picPath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            AppLog.d(this.className, "FLAG2");
            Glide.with(this).load(picPath).into(picImage);
            coverLayout.setVisibility(View.VISIBLE);
        }
    }

    static TimePickerDialog getStartTimePicker(SurveyEditActivity instance) {
        return instance.startTimePicker;
    }

    private void lockSurvey(View v) {
        changed = true;
    }

    static ArrayList getSchoolList(SurveyEditActivity instance) {
        return instance.schoolItems;
    }

    private void onOptionSelected(
            RadioButton radioButton,
            Spinner areaSpinner,
            Spinner citySpinner,
            Spinner schoolTypeSpinner,
            Spinner schoolSpinner,
            Spinner targetSpinner,
            View view
    ) {
        // 取消先前選中的 radioButton；點到同一個則不處理
        if (selectedRadio != null && radioButton != selectedRadio) {
            selectedRadio.setChecked(false);
        } else if (radioButton == selectedRadio) {
            return;
        }

        // Clicking the radio that is already selected returns above, leaving the spinners as they
        // are.
        selectedRadio = radioButton;

        int radioId = radioButton.getId();

        // 先隱藏所有下拉選單
        areaSpinner.setVisibility(View.GONE);
        citySpinner.setVisibility(View.GONE);
        schoolTypeSpinner.setVisibility(View.GONE);
        schoolSpinner.setVisibility(View.GONE);
        targetSpinner.setVisibility(View.GONE);

        // Id 999 is the custom-target choice. Any other id is used as a position in optionsJson,
        // and an id outside that array leaves every spinner hidden.
        if (radioId == 999) {
            // 自定義對象
            targetSpinner.setVisibility(View.VISIBLE);
            fillSpinner(customOptionList, targetSpinner);
        } else {
            JSONObject o2 = optionsJson.optJSONObject(radioId);
            if (o2 == null) return;

            String subOption = o2.optString("sub_option");
            // Keys are matched with contains, so one sub_option can show several spinners at once.
            if (subOption.contains("area")) {
                areaSpinner.setVisibility(View.VISIBLE);
                fillSpinner(areaItems, areaSpinner);
            }

            if (subOption.contains("city")) {
                citySpinner.setVisibility(View.VISIBLE);
                fillSpinner(cityItems, citySpinner);
            }

            if (subOption.contains("schtype")) {
                schoolTypeSpinner.setVisibility(View.VISIBLE);
                fillSpinner(schoolTypeItems, schoolTypeSpinner);
            }

            if (subOption.contains("school")) {
                schoolSpinner.setVisibility(View.VISIBLE);
                fillSpinner(schoolItems, schoolSpinner);
            }

            // schpos, grade and clsstd all fill targetSpinner. When more than one is present, the
            // last match wins, in the order clsstd, then grade, then schpos.
            if (subOption.contains("schpos")) {
                targetSpinner.setVisibility(View.VISIBLE);
                fillSpinner(personList, targetSpinner);
            }

            if (subOption.contains("grade")) {
                targetSpinner.setVisibility(View.VISIBLE);
                fillSpinner(gradeItems, targetSpinner);
            }

            if (subOption.contains("clsstd")) {
                targetSpinner.setVisibility(View.VISIBLE);
                fillSpinner(classStdItems, targetSpinner);
            }
        }
    }

    static HashMap getSchoolMap(SurveyEditActivity instance) {
        return instance.schoolMap;
    }

    private void addPage() {
        try {
            currentItem = new JSONObject();

            // A page marker is appended at the end, with index equal to the list size before it is
            // added.
            currentItem.put("index", questionList.size());
            currentItem.put("type", "page");
            // A copy is stored, so later changes to currentItem do not alter the list entry.
            questionList.add(new JSONObject(currentItem.toString()));

            questionAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static ArrayList getSchoolTypeList(SurveyEditActivity instance) {
        return instance.schoolTypeItems;
    }

    private void showPhotoSourceDialog() {
        // Position 0 opens the camera and 1 the gallery. The -1 below means no entry is
        // preselected.
        final String[] i = {"相機", "圖片庫"};

        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(i, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();

                        switch (item) {
                            case 0:
                                handleCameraPhoto(
                                        SurveyEditActivity.this,
                                        getCameraHelper(SurveyEditActivity.this).createPhotoFile());
                                break;
                            case 1:
                                getPhotoHelper(SurveyEditActivity.this).launchPicker(
                                        SurveyEditActivity.this.imagePicker
                                );
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    static HashMap getSchoolTypeMap(SurveyEditActivity instance) {
        return instance.schoolTypeMap;
    }

    private void loadAppKey() {
        try {
            // If the module lookup throws, appKey keeps its default "1".
            appKey = ModuleManager.getInstance(this).getModule("app-survey123").getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String getStartDate(SurveyEditActivity instance) {
        return instance.startDate;
    }
}
