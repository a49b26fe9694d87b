/*
 * Lets a user build or change a survey across three sections (settings, question design and
 * publish) and save it to the server. Questions are JSONObjects in questionList; most question
 * types open a dialog that edits a JSON copy held in currentItem and writes a fresh copy back on
 * confirm. Startup sends lookup and list requests, and onApiResponse dispatches the replies by
 * code to fill the lookup maps, the import spinner and the form. Submitting checks the times and
 * recipients, uploads new images counted by uploadCount and loadedCount, and then sendSurvey posts
 * the survey; a successful save may chain publishSurvey to store the recipients as a group.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

import app.core.AppLog;
import app.core.TabSelectListener;
import app.core.ActivityHost;
import app.core.GlobalConfig;
import app.util.ViewUtils;

import api.FileUploadTask;
import core.AppSettings;
import data.ModuleManager;
import account.AccountManager;
import files.FileUtils;
import flow.FlowViewHolder;
import model.UserProfile;
import base.BaseActivity;
import callback.ApiCallback;
import rk.SurveyApiClient;
import util.DateUtil;

/**
 * 問卷調查編輯畫面
 *
 * <p>Screen for creating, editing or copying a survey. isEdit and isCopy pick the mode, and neither
 * set means a new survey. Each question type is edited in its own modal dialog, which writes back
 * into the question list when confirmed.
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
    /**
     * When checked, this box opens the group-name dialog. After a successful save with
     * registration on, it makes the insertList handler call publishSurvey, which sends the
     * recipients as a named group before the screen closes.
     */
    private CheckBox allowCopyCheckBox;
    private CardView cardView;
    private RecyclerView pagesRecycler;
    private CardView optionCard;
    private CardView photoCard;
    /**
     * Registered (記名) switch. The recipient section is shown, the recipient check in submit
     * applies, and sendSurvey fills the sendto array only while this is on.
     */
    private SwitchCompat regSwitch;
    /**
     * Maps to par_multi_reply: checked sends "1", where parents answer individually, and unchecked
     * sends "0", where they answer together.
     */
    private SwitchCompat anonymousSwitch;
    /**
     * Recipient section bound to sendLayout; it is visible only while regSwitch is on.
     */
    private LinearLayout container;
    /**
     * Preview image and its wrapper inside whichever question dialog is open. Each question dialog
     * reassigns both fields when it opens, so the photo callbacks and delete buttons always act on
     * the dialog opened most recently.
     */
    private ImageView picImage;
    private RelativeLayout coverLayout;

    /** 使用者帳號資料 */
    private UserProfile accountData;

    /** 佈局填充器 */
    private LayoutInflater inflater;

    /**
     * Tab bar fragment created in setupTabs. selectTab and refreshTab are called with
     * selectedIndex so the bar follows the section that is shown.
     */
    private TabFragment tabFragment;

    /** 圖片選取輔助工具 */
    private FileUtils photoHelper;

    /** 相機輔助工具 */
    private PermissionUtil cameraHelper;

    /** 問題列表 Adapter */
    private QuestionAdapter questionAdapter;

    /**
     * Adapter over optionList that lists the choices of a radio, checkbox or matrix question. A
     * new one is made each time such a dialog opens.
     */
    private ChoiceEditAdapter optionAdapter;
    /**
     * Taken from the iscopy extra. A copy resets cronStatus and editing in bindSurvey, strips
     * question uuids in sendSurvey and picks the copy message after saving.
     */
    private boolean isCopy;
    /**
     * Adapter over optionItems2, the answer columns of the matrix question being edited.
     */
    private ChoiceOptionAdapter optionAdapter2;
    /**
     * Taken from the isedit extra. When set, deleted saved questions are recorded in itemList2 and
     * the survey uuid is added to the save request.
     */
    private boolean isEdit;
    /**
     * Adapter over choiceList inside the skip-logic dialog.
     */
    private RowAdapter rowAdapter;

    /** 題型選擇列表 Adapter */
    private TypeAdapter typeAdapter;

    /**
     * Cache of the import titles shown in the impt spinner, built from imptOptions by
     * getImportTitles.
     */
    private String[] importTitles;
    /**
     * Created and shown by submit; it is dismissed by the insertList response, a failed or offline
     * upload, an upload error reply, or an exception in sendSurvey.
     */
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
    /**
     * Set by the touch listeners of regSwitch and anonymousSwitch so that their checked listeners
     * act on user taps but ignore the setChecked calls made in bindSurvey. Each checked listener
     * clears it again after acting.
     */
    private boolean changed;
    private CardView explainCard;
    private LinearLayout dateContainer;
    private AlleTextView footerLabel;
    private AlleTextView statusText;
    private AlleTextView picBtn;
    private AlleTextView labelView;
    private AlleTextView dateView;
    private CardView introCard;
    private LinearLayout explainBtn;

    /** 日誌用類別名稱 */
    private final String className = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);

    /** 目前選中的 RadioButton */
    private RadioButton selectedRadio = null;

    /**
     * Index of the section shown: 0 settings, 1 question design, 2 publish. It is set in
     * onTabSelected and stepped back by onLeftButtonClick.
     */
    private int selectedIndex = 0;

    /**
     * Tab descriptors built in setupTabs. onTabSelected reads the name of the entry at the chosen
     * position, so the list order must match the tab order.
     */
    private List itemList = new ArrayList();

    /**
     * Question type tags shown in tagLayout, one JSON object per type holding type_name and type.
     */
    private final List tagItems = new ArrayList();

    /**
     * Display names paired by index with typeKeys. bindSurvey walks both arrays with one index, so
     * they must keep the same length and order.
     */
    private final String[] typeDisplayNames = {
            "單行文字", "單選題", "多選題",
            "矩陣題", "數字題", "星級評分",
            "日期", "引言", "分頁記號"
    };
    /**
     * Values stored in each question's type field. QuestionAdapter.getItemViewType maps them to
     * view types 0 to 8 in this same order.
     */
    private final String[] typeKeys = {
            "text", "radio", "checkbox",
            "square", "number", "ratingbar",
            "date", "introduction", "page"
    };
    /**
     * Type key to display name, filled in bindSurvey; the dialogs use it to build titles such as
     * 新增第3題（單選題）.
     */
    private final HashMap typeLabels = new HashMap();
    /**
     * Uuid of the survey being edited or copied; an empty string when the intent carries none.
     * loadSurveyDetail and, when editing, sendSurvey send it.
     */
    private String surveyUuid = "";
    /**
     * impt_array from the getList response. Its positions match the impt spinner positions, and
     * sendSurvey reads the value at the selected position.
     */
    private JSONArray imptOptions = new JSONArray();

    /**
     * Choices of the radio, checkbox or matrix question in the open dialog. A new list replaces it
     * whenever such a dialog opens, and confirm saves it as the question's value array.
     */
    private List optionList = new ArrayList();

    /**
     * Answer columns of the matrix question being edited, saved as square_value. addOption stops
     * adding once it holds ten entries.
     */
    private List optionItems2 = new ArrayList();

    /** 問卷題目資料來源列表 */
    private List questionList = new ArrayList();

    /**
     * Skip targets for the skip-logic dialog: a no-skip entry with index -1 first, then one entry
     * per question, each with a selected flag.
     */
    private List choiceList = new ArrayList();

    /**
     * Deletion markers of the form {uuid, isdel: true} for saved questions removed while editing.
     * sendSurvey appends them after the live questions.
     */
    private final List itemList2 = new ArrayList();
    /**
     * Start date as yyyyMMdd. With startTime as HHmm it concatenates to the yyyyMMddHHmm form that
     * dateFormat parses and the server receives as stime.
     */
    private String startDate = "";
    /**
     * End date in the same form. It stays empty until chosen, and an empty end date stops submit.
     */
    private String endDate = "";
    private String startTime = "";
    private String endTime = "";
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    /**
     * Parses the twelve-digit date plus time back into startCalendar or endCalendar, so each
     * picker reopens at the last value chosen.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
    /**
     * Status sent with the survey. The draft button sets "0"; the publish button sets "1" or "5"
     * depending on app key and publish permission.
     */
    private String surveyType = "1";
    /**
     * Keeps submit from running twice while a save is in progress. It is cleared on each
     * validation error, on a rejected save, on upload failure and on an exception in sendSurvey.
     */
    private boolean isSubmitting = false;
    /**
     * Module value read by loadAppKey; it stays "1" when the lookup fails. It is compared with "3"
     * and "4" for the publish button label and with "4" for the status chosen when publishing.
     */
    private String appKey = "1";
    // Set once the survey already has finished responses
    private boolean editing = false;
    /**
     * cron_status from the loaded survey. "0" keeps the recipient list and the registered switch
     * editable; any other value locks them. A copy resets it to "0".
     */
    private String cronStatus = "0";
    /**
     * Group name typed in the group dialog and sent by publishSurvey as group_name.
     */
    private String groupName = "";
    /** 待上傳圖片數 */
    private int uploadCount = 0;
    /**
     * Number of uploads whose result has arrived. onUploadResult sends the survey once it reaches
     * uploadCount.
     */
    private int loadedCount = 0;
    /**
     * File stored by handleCameraPhoto; onActivityResult reads it when request code 9981 returns.
     */
    private File cameraFile = null;
    private String tempText = "";
    /**
     * "survey" while the survey cover is being chosen and "question" for a question image.
     * handlePickedPhoto and onActivityResult route the image by this value.
     */
    private String editMode = "";
    /**
     * Local path of a newly chosen cover until its upload returns, then the server save path.
     * sendSurvey sends it as the cover.
     */
    private String coverPath = "";
    /**
     * Becomes true once a new cover is chosen, which makes submit upload it as cover_0.
     */
    private boolean hasSurveyCover = false;

    /**
     * Position entries from schpos_list, shown in the target spinner for roles whose sub_option
     * mentions schpos.
     */
    private final ArrayList personList = new ArrayList();
    private final ArrayList gradeItems = new ArrayList();
    /**
     * Saved recipient groups from the getGroup response, shown in the target spinner for the 999
     * radio.
     */
    private ArrayList customOptionList = new ArrayList();

    /** 問卷發布對象清單 */
    private final ArrayList targetItems = new ArrayList();

    /**
     * Area, city, school type, school and class lists fed to the recipient spinners. Their
     * positions match the spinner positions, which the add button relies on.
     */
    private final ArrayList areaItems = new ArrayList();
    private final ArrayList cityItems = new ArrayList();
    private final ArrayList schoolTypeItems = new ArrayList();
    private final ArrayList schoolItems = new ArrayList();
    private final ArrayList classStdItems = new ArrayList();

    /**
     * role_list from the options response. Each role's position in this array becomes the id of
     * its radio button in the recipient dialog.
     */
    private JSONArray optionsJson = new JSONArray();

    /**
     * Lookup maps from value to item, filled by loadFilters and used to add display names to
     * recipients. cityMap and classMap have Integer keys because their values are read with
     * optInt; the others have String keys.
     */
    private final HashMap optionMap = new HashMap();
    private final HashMap schoolMap = new HashMap();
    private final HashMap positionMap = new HashMap();
    private final HashMap gradeMap = new HashMap();
    private final HashMap areaMap = new HashMap();
    private final HashMap cityMap = new HashMap();
    private final HashMap schoolTypeMap = new HashMap();
    private final HashMap classMap = new HashMap();

    /**
     * Photo picker launcher. It is registered in a field initializer, before the activity starts,
     * as registerForActivityResult requires; picked media goes to handlePickedPhoto through
     * onPhotoPicked.
     */
    ActivityResultLauncher imagePicker =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                    uri -> onPhotoPicked(this, (Uri) uri));

    /**
     * Star count for the rating dialog, kept in a field so the minus and plus buttons can change
     * it. Those buttons hold it between 1 and 10.
     */
    int maxItems = 5;

    /**
     * SimpleCallback(3, 12) gives UP|DOWN (1|2) as drag directions and LEFT|RIGHT (4|8) as swipe
     * directions by default, but getMovementFlags below overrides both, so no row can be swiped.
     */
    ItemTouchHelper dragHelper = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(3, 12) {
                @Override
                public boolean onMove(
                        RecyclerView recyclerView,
                        RecyclerView.ViewHolder source,
                        RecyclerView.ViewHolder target) {
                    // Each onMove swaps the two rows in questionList through moveItem. The stored
                    // index values stay as they were until the drag ends.
                    int fromPos = source.getAdapterPosition();
                    int toPos = target.getAdapterPosition();

                    questionAdapter.moveItem(fromPos, toPos);

                    // Records that the order changed, so onSelectedChanged renumbers once at the
                    // end of the drag and not after every swap.
                    hasMoved = true;

                    return true;
                }

                private boolean hasMoved;

                // Left empty because getMovementFlags gives no swipe direction.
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
                    // Rows whose holder is a QuestionAdapter.QuestionViewHolder can be dragged up
                    // and down, but not swiped, while the survey has no responses. Every other
                    // holder type returns 0 flags, so it can be neither dragged nor swiped.
                    boolean isFixedPosition = isEditing2(SurveyEditActivity.this)
                            || !(viewHolder instanceof QuestionAdapter.QuestionViewHolder);

                    if (isFixedPosition) {
                        return 0;
                    }

                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);

                    // 拖曳結束後依新順序重設每題的 index
                    if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && hasMoved) {
                        // Builds renumbered copies first, with index set to the list position; an
                        // entry whose copy fails is logged and left out of the new list.
                        JSONArray rearrangedJsonArray = new JSONArray();
                        for (int i = 0; i < questionList.size(); i++) {
                            JSONObject jsonObject = (JSONObject) questionList.get(i);
                            try {
                                JSONObject newJsonObject = new JSONObject(jsonObject.toString());
                                newJsonObject.put("index", i);
                                rearrangedJsonArray.put(newJsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Swaps in a new empty list and refills it with the copies. The adapters
                        // read the list through getItemList, so they see the new one.
                        setQuestionList(SurveyEditActivity.this, new ArrayList());

                        for (int i = 0; i < rearrangedJsonArray.length(); i++) {
                            try {
                                JSONObject jsonObject = rearrangedJsonArray.getJSONObject(i);
                                questionList.add(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // A full refresh, since every row's number can change after a move.
                        questionAdapter.notifyDataSetChanged();

                        hasMoved = false;
                    }
                }
            });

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

    /**
     * Calls updateDateTexts, which refreshes the start and end labels.
     */
    static void callSetupView(SurveyEditActivity instance) {
        instance.updateDateTexts();
    }

    static ArrayList getPersonList(SurveyEditActivity instance) {
        return instance.personList;
    }

    /**
     * Opens the group-name dialog.
     */
    static void callSetupDetails(SurveyEditActivity instance) {
        instance.showGroupDialog();
    }

    static HashMap getPositionMap(SurveyEditActivity instance) {
        return instance.positionMap;
    }

    /**
     * Opens the dialog used for text, number and date questions.
     */
    static void callBuildItem(SurveyEditActivity instance, JSONObject item, boolean isEdit) {
        instance.showQuestionDialog(item, isEdit);
    }

    static List getQuestionList(SurveyEditActivity instance) {
        return instance.questionList;
    }

    /**
     * Opens the introduction dialog.
     */
    static void callBuildPage(SurveyEditActivity instance, JSONObject item, boolean isEdit) {
        instance.showQuestionDialog2(item, isEdit);
    }

    static QuestionAdapter getQuestionAdapter(SurveyEditActivity instance) {
        return instance.questionAdapter;
    }

    /**
     * Opens the recipient dialog; it returns without a dialog when the rapid-click guard trips.
     */
    static void callLoadDraft(SurveyEditActivity instance) throws JSONException {
        instance.showPersonDialog();
    }

    static List getTagItems(SurveyEditActivity instance) {
        return instance.tagItems;
    }

    /**
     * Opens the dialog for radio and checkbox questions.
     */
    static void callBuildSection(SurveyEditActivity instance, JSONObject item, boolean isEdit) {
        instance.showMultipleChoiceDialog(item, isEdit);
    }

    static ChoiceEditAdapter getOptionAdapter(SurveyEditActivity instance) {
        return instance.optionAdapter;
    }

    /**
     * Opens the star rating dialog.
     */
    static void callBuildTarget(SurveyEditActivity instance, JSONObject item, boolean isEdit) {
        instance.showRatingBarDialog(item, isEdit);
    }

    static TypeAdapter getTypeAdapter(SurveyEditActivity instance) {
        return instance.typeAdapter;
    }

    /**
     * Opens the skip-logic dialog for one choice of a radio question: pagePosition is the choice's
     * row in the value array and flag is the question's position in questionList.
     */
    static void callBuildOption(
            SurveyEditActivity instance, JSONObject item, int pagePosition, int flag) {
        instance.showSkipLogicDialog(item, pagePosition, flag);
    }

    static HashMap getOptionMap(SurveyEditActivity instance) {
        return instance.optionMap;
    }

    /**
     * Opens the matrix question dialog.
     */
    static void callBuildAnswer(SurveyEditActivity instance, JSONObject item, boolean isEdit) {
        instance.showAnswerDialog(item, isEdit);
    }

    static JSONArray getOptionsJson(SurveyEditActivity instance) {
        return instance.optionsJson;
    }

    private void addOption(String optionName) {
        // Appends a named answer column to the matrix question. Once ten columns exist, further
        // calls return at once, so pressing a five-item preset with eight columns present adds two
        // and drops the last three.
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
        // Checks the form, then uploads new images; sendSurvey runs here when nothing is pending,
        // otherwise from onUploadResult after the last result. isSubmitting stays set until a
        // failure, a rejected save or the screen closes.
        if (GlobalConfig.getInstance().isRapidClick()) {
            return;
        }

        if (isSubmitting) return;
        isSubmitting = true;

        // An end date is required. Each early return clears isSubmitting so the user can press the
        // button again.
        if (endDate.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請選擇填寫結束時間")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            isSubmitting = false;
            return;
        }

        // The twelve-digit strings are compared as numbers: a start of 202401150930 against an end
        // of 202401141800 gives start greater, so the save is refused. Equal start and end pass.
        if (Double.parseDouble(startDate.concat(startTime)) > Double.parseDouble(endDate.concat(endTime))) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("結束時間不得小於起始時間")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            isSubmitting = false;
            return;
        }

        // Recipients are required only for a registered survey being published with status "1" or
        // "5"; a draft with status "0" skips this check.
        if (regSwitch.isChecked() && targetItems.size() < 1 && (surveyType.equals("1") || surveyType.equals("5"))) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請選擇問卷對象")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            isSubmitting = false;
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        // Both counters restart on each submit so results from an earlier attempt do not count.
        uploadCount = 0;
        loadedCount = 0;

        try {
            // Each question marked upload has its image sent with tag question_i, where i is its
            // list position. onUploadResult splits that tag to write the server path back into the
            // same entry.
            for (int i = 0; i < questionList.size(); i++) {
                JSONObject question = (JSONObject) questionList.get(i);
                if (question.optBoolean("upload")) {
                    String coverString = question.has("cover") ? question.getString("cover") : "";
                    uploadImage(coverString, "question_" + i);
                    // Counted after each call starts, so the total covers every upload begun;
                    // onUploadResult compares its own count against this.
                    uploadCount++;
                }
            }

            // The survey cover uses tag cover_0 and is handled by the cover branch of
            // onUploadResult.
            if (hasSurveyCover) {
                uploadImage(coverPath, "cover_" + 0);
                uploadCount++;
            }

            // 沒有待上傳的圖片時直接送出
            if (uploadCount == 0) {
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
        isCopy = getIntent().getBooleanExtra("iscopy", false);
        isEdit = getIntent().getBooleanExtra("isedit", false);
        surveyUuid = getIntent().getStringExtra("uuid");
        AppLog.d(this.className, "uuid = " + this.surveyUuid);
        if (this.surveyUuid == null) this.surveyUuid = "";
    }

    static Calendar getStartCalendar(SurveyEditActivity instance) {
        return instance.startCalendar;
    }

    private String[] getImportTitles() {
        // Returns the cached titles when any exist. An empty imptOptions gives an empty array,
        // which is rebuilt on every call, and an entry without a title gives an empty string.
        if (importTitles != null && importTitles.length > 0) return importTitles;
        importTitles = new String[imptOptions.length()];
        AppLog.d(this.className, "impt_array = " + imptOptions);
        try {
            for (int i = 0; i < imptOptions.length(); i++) {
                JSONObject titles = imptOptions.getJSONObject(i);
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
        // Order matters here: the adapters exist before bindViews attaches them, the app key and
        // intent extras are read before any reply uses them, and the server requests go last so
        // their callbacks find views, maps and adapters ready.
        accountData = AccountManager.getInstance(this).getCurrentAccount();
        AppLog.d(className, "accountData = " + accountData);
        inflater = LayoutInflater.from(this);
        photoHelper = new FileUtils(this);
        cameraHelper = new PermissionUtil(this);

        questionAdapter = new QuestionAdapter(this);
        typeAdapter = new TypeAdapter(this);

        loadAppKey();
        loadIntentExtras();
        bindViews();
        showModeltopFragment();
        setupTabs();
        bindListeners();
        // Fills today's date and 0000 as the default start so the label and later comparisons have
        // a value.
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
        if (uri == null) {
            AppLog.d("PhotoPicker", "No media selected");
            return;
        }

        AppLog.d("PhotoPicker", "Selected URI: " + uri);

        // The same local path is used for the preview and for the later upload. An editMode that
        // is neither "survey" nor "question" leaves the picked image unused.
        String picPath = FileUtils.getPath(this, uri);

        if (editMode.equals("survey")) {

            AppLog.d(this.className, "FLAG1");
            Glide.with(this).load(picPath).into(coverImage);
            Glide.with(this).load(picPath).into(coverPreview);
            coverPath = picPath;
            hasSurveyCover = true;

        } else if (editMode.equals("question")) {

            try {
                // Writes into the dialog's working copy. The upload mark makes submit upload the
                // file and makes list rows treat cover as a local path; the list entry changes
                // only on confirm.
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
        // Only sets changed, so the anonymous switch's checked listener applies the next toggle;
        // the view argument is not used.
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

        selectedRadio = radioButton;

        // Radio ids are positions in optionsJson, except 999 for saved groups. The role's
        // sub_option text is matched by substring, so one role can show several spinners. schpos,
        // grade and clsstd all fill the same target spinner; when more than one matches, the list
        // filled later wins, in the order schpos, grade, clsstd.
        int radioId = radioButton.getId();

        // 先隱藏所有下拉選單
        areaSpinner.setVisibility(View.GONE);
        citySpinner.setVisibility(View.GONE);
        schoolTypeSpinner.setVisibility(View.GONE);
        schoolSpinner.setVisibility(View.GONE);
        targetSpinner.setVisibility(View.GONE);

        if (radioId == 999) {
            // 自定義對象
            targetSpinner.setVisibility(View.VISIBLE);
            fillSpinner(customOptionList, targetSpinner);
        } else {
            // optJSONObject returns null for an id outside the array, which leaves every spinner
            // hidden.
            JSONObject o2 = optionsJson.optJSONObject(radioId);
            if (o2 == null) return;

            String subOption = o2.optString("sub_option");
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
        // Page markers skip any dialog: an entry holding only index and type is appended as a
        // separate copy, so later changes to currentItem do not reach the list.
        try {
            currentItem = new JSONObject();

            currentItem.put("index", questionList.size());
            currentItem.put("type", "page");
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
        // Choice 0 is the camera: the file made by the camera helper is stored in cameraFile for
        // onActivityResult to read under request code 9981. Choice 1 opens the photo picker, whose
        // result goes to handlePickedPhoto. In both cases editMode, set by the caller, decides
        // where the image lands.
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
        // Any failure, a missing module included, is logged and appKey keeps its default "1".
        try {
            appKey = ModuleManager.getInstance(this).getModule("app-survey123").getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String getStartDate(SurveyEditActivity instance) {
        return instance.startDate;
    }


    private void bindSurvey(JSONObject survey) throws JSONException {
        // Fills the form from the first row of the getList reply, or leaves it as new when that
        // row is null, then builds the question type tags. App keys "3" and "4" label the publish
        // button 發布; other keys show 送審 when the account cannot publish.
        if (!this.appKey.equals("4") && !this.appKey.equals("3")) {
            if (!AccountManager.getInstance(this).canPublish()) {
                this.hintView.setText("送審");
            } else {
                this.hintView.setText("發布");
            }
        } else {
            this.hintView.setText("發布");
        }
        if (survey != null) {
            String name = survey.optString("name");
            String memo = survey.optString("memo");
            String impt = survey.optString("impt");
            String status = survey.optString("status");
            String cover = survey.optString("cover");
            String startRaw = survey.optString("stime");
            String endRaw = survey.optString("etime");
            String isSendMail = survey.optString("send_mail");
            JSONArray sendTo = survey.optJSONArray("sendto");
            JSONArray questions = survey.optJSONArray("question");
            String registered = survey.optString("registered");
            String multiReply = survey.optString("par_multi_reply");
            // An empty par_multi_reply is treated as "1", individual replies.
            if (multiReply.equals("")) {
                multiReply = "1";
            }
            this.coverPath = cover;
            JSONObject calc = survey.optJSONObject("calc");
            this.cronStatus = survey.optString("cron_status");
            // Any finished response marks the survey as editing, which blocks adding questions
            // from the tags, dragging rows and the row edit and delete buttons.
            if (calc != null && calc.optInt("finished") > 0) {
                this.editing = true;
            }
            // A copy starts fresh: no responses and an unlocked recipient list.
            if (this.isCopy) {
                this.cronStatus = "0";
                this.editing = false;
            }

            // The last imptOptions entry whose value equals impt gives the spinner position; with
            // no match the spinner stays at 0.
            int selectedIndex = 0;
            for (int index = 0; index < this.imptOptions.length(); index++) {
                if (imptOptions.getJSONObject(index).optString("value").equals(impt)) {
                    selectedIndex = index;
                }
            }
            // stime and etime are split after eight characters, so "202401150930" gives date
            // "20240115" and time "0930"; both strings need at least eight characters.
            this.startDate = startRaw.substring(0, 8);
            this.startTime = startRaw.substring(8);
            this.endDate = endRaw.substring(0, 8);
            this.endTime = endRaw.substring(8);
            this.updateDateTexts();

            this.inputEdit.setText(name);
            this.questionTitleText.setText(name);
            this.footerLabel.setText(name);
            this.descriptionInput.setText(memo);
            this.descLabel.setText(memo);
            this.spinner.setSelection(selectedIndex);
            // The labels are set here directly because the checked listeners ignore setChecked
            // while changed is false.
            if (registered.equals("1")) {
                this.dateView.setText("記名");
                this.regSwitch.setChecked(true);
                this.container.setVisibility(View.VISIBLE);
            } else {
                this.dateView.setText("不記名");
                this.regSwitch.setChecked(false);
                this.container.setVisibility(View.GONE);
            }
            if (multiReply.equals("1")) {
                this.parText.setText("家長個別填寫");
                this.anonymousSwitch.setChecked(true);
            } else {
                this.parText.setText("家長共同填寫");
                this.anonymousSwitch.setChecked(false);
            }
            // A stored cover path is relative, so it is joined to the target base URL before
            // loading.
            if (!cover.isEmpty()) {
                String url = GlobalConfig.getInstance().getTargetUrlBase().concat(cover);
                AppLog.debug(this.className, "url = " + url);
                Glide.with(this).load(url).into(this.coverImage);
                Glide.with(this).load(url).into(this.coverPreview);
            }
            // Other status values leave the status label unchanged.
            switch (status) {
                case "0":
                    statusText.setText("草稿");
                    break;
                case "1":
                    statusText.setText("填寫中");
                    break;
                case "2":
                    statusText.setText("已結束");
                    break;
                case "3":
                    statusText.setText("下架");
                    break;
                default:
                    break;
            }
            if (isSendMail.equals("1")) {
                mailCheckBox.setChecked(true);
            } else {
                mailCheckBox.setChecked(false);
            }
            // Each saved recipient is copied and given display names looked up in the maps from
            // loadFilters. A name is added only when the role's sub_option mentions that field,
            // the recipient's value is non-empty or positive, and the map holds that key;
            // otherwise the name key is left out.
            if (sendTo != null) {
                for (int i = 0; i < sendTo.length(); i++) {
                    try {
                        JSONObject sendItem = sendTo.getJSONObject(i);
                        JSONObject personItem = new JSONObject(sendItem.toString());
                        String roleId = sendItem.optString("role");
                        JSONObject roleObj = (JSONObject) this.optionMap.get(roleId);
                        String subOption = "";
                        if (roleObj != null) {
                            personItem.put("role_name", roleObj.optString("name"));
                            subOption = roleObj.optString("sub_option");
                        }
                        if (subOption.contains("school")) {
                            String schno = sendItem.optString("schno");
                            if (schno.length() > 0) {
                                JSONObject schoolObj = (JSONObject) this.schoolMap.get(schno);
                                if (schoolObj != null) {
                                    personItem.put("school_name", schoolObj.optString("name"));
                                }
                            }
                        }
                        if (subOption.contains("area")) {
                            String area = sendItem.optString("area");
                            if (area.length() > 0) {
                                JSONObject areaObj = (JSONObject) this.areaMap.get(area);
                                if (areaObj != null) {
                                    personItem.put("area_name", areaObj.optString("name"));
                                }
                            }
                        }
                        if (subOption.contains("city")) {
                            // City and class ids are read as ints. A missing value reads as 0, the
                            // key loadFilters gives the 全部 entry, and the greater-than-zero test
                            // skips both.
                            int cityId = sendItem.optInt("city_id");
                            if (cityId > 0) {
                                JSONObject cityObj = (JSONObject) this.cityMap.get(cityId);
                                if (cityObj != null) {
                                    personItem.put("city_name", cityObj.optString("name"));
                                }
                            }
                        }
                        if (subOption.contains("schtype")) {
                            String schType = sendItem.optString("schtype");
                            if (schType.length() > 0) {
                                JSONObject schTypeObj = (JSONObject) this.schoolTypeMap.get(schType);
                                if (schTypeObj != null) {
                                    personItem.put("schtype_name", schTypeObj.optString("name"));
                                }
                            }
                        }
                        if (subOption.contains("schpos")) {
                            String posId = sendItem.optString("pos_id");
                            if (posId.length() > 0) {
                                JSONObject posObj = (JSONObject) this.positionMap.get(posId);
                                if (posObj != null) {
                                    personItem.put("schpos_name", posObj.optString("name"));
                                }
                            }
                        }
                        if (subOption.contains("grade")) {
                            String grade = sendItem.optString("grade");
                            if (grade.length() > 0) {
                                JSONObject gradeObj = (JSONObject) this.gradeMap.get(grade);
                                if (gradeObj != null) {
                                    personItem.put("grade_name", gradeObj.optString("name"));
                                }
                            }
                        }
                        if (subOption.contains("clsstd")) {
                            int stdId = sendItem.optInt("stdid");
                            if (stdId > 0) {
                                JSONObject classObj = (JSONObject) this.classMap.get(stdId);
                                if (classObj != null) {
                                    personItem.put("std_name", classObj.optString("name"));
                                }
                            }
                        }
                        // Entries are appended, and targetItems is not cleared here. Binding more
                        // than once adds the same recipients again.
                        this.targetItems.add(personItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                AppLog.debug(this.className, "personList = " + this.targetItems);
                this.typeAdapter.notifyDataSetChanged();
            }
            // Saved questions are added in server order and keep their own index values.
            if (questions != null) {
                for (int index = 0; index < questions.length(); index++) {
                    JSONObject question = questions.getJSONObject(index);
                    this.questionList.add(question);
                }
                this.questionAdapter.notifyDataSetChanged();
            }
        }

        // Builds one tag per type from the paired arrays and fills typeLabels for the dialog
        // titles.
        for (int index2 = 0; index2 < this.typeDisplayNames.length; index2++) {
            JSONObject typeItem = new JSONObject();
            try {
                typeItem.put("type_name", (Object) this.typeDisplayNames[index2]);
                typeItem.put("type", (Object) this.typeKeys[index2]);
                this.typeLabels.put(this.typeKeys[index2], this.typeDisplayNames[index2]);
                this.tagItems.add(typeItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.tagLayout.setAdapter(new TagAdapter(this.tagItems) {

            @Override
            public View getView(FlowViewHolder flowViewHolder, int n, Object object) {
                return this.createView(flowViewHolder, n, (JSONObject) object);
            }

            public View createView(FlowViewHolder parent, int n, JSONObject object) {
                // Each tag is inflated from the type item layout and shows the type's display
                // name.
                View view = SurveyEditActivity.getInflater(SurveyEditActivity.this)
                        .inflate(R.layout.models_survey_edit_question_type_item, parent, false);
                AlleTextView alleTextView = view.findViewById(R.id.titleText);
                alleTextView.setText(object.optString("type_name"));
                return view;
            }
        });
        this.tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {

            @Override
            public boolean onTagClick(View view, int n, FlowViewHolder parent) {
                // Questions cannot be added once the survey has finished responses.
                if (SurveyEditActivity.isEditing2(SurveyEditActivity.this)) {
                    new AlertDialog.Builder(SurveyEditActivity.this).setTitle(R.string.notice).setMessage("問卷已有人填寫，不可編輯題目").setPositiveButton(R.string.confirm, null).show();
                    return false;
                } else {
                    // The tag's own JSON, holding type and type_name, is what the dialog copies as
                    // the new question; sendSurvey later removes type_name.
                    JSONObject jSONObject = (JSONObject) SurveyEditActivity.getTagItems(SurveyEditActivity.this).get(n);
                    String typeName = jSONObject.optString("type_name");
                    // Dispatch goes by display name, not type key. 分頁記號 appends a page marker
                    // without a dialog, and each dialog receives true for a new question.
                    switch (typeName) {
                        case "引言":
                            SurveyEditActivity.callBuildPage(SurveyEditActivity.this, jSONObject, true);
                            break;
                        case "日期":
                            SurveyEditActivity.callBuildItem(SurveyEditActivity.this, jSONObject, true);
                            break;
                        case "單選題":
                            SurveyEditActivity.callBuildSection(SurveyEditActivity.this, jSONObject, true);
                            break;
                        case "多選題":
                            SurveyEditActivity.callBuildSection(SurveyEditActivity.this, jSONObject, true);
                            break;
                        case "數字題":
                            SurveyEditActivity.callBuildItem(SurveyEditActivity.this, jSONObject, true);
                            break;
                        case "矩陣題":
                            SurveyEditActivity.callBuildAnswer(SurveyEditActivity.this, jSONObject, true);
                            break;
                        case "分頁記號":
                            SurveyEditActivity.callAddPage(SurveyEditActivity.this);
                            break;
                        case "單行文字":
                            SurveyEditActivity.callBuildItem(SurveyEditActivity.this, jSONObject, true);
                            break;
                        case "星級評分":
                            SurveyEditActivity.callBuildTarget(SurveyEditActivity.this, jSONObject, true);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            }
        });
    }

    static RadioButton getSelectedRadio(SurveyEditActivity surveyEditActivity) {
        return surveyEditActivity.selectedRadio;
    }

    private void updateDateTexts() {
        // Fills a missing start with today's date from DateUtil and 0000, then formats both
        // labels. An empty end date shows a prompt instead, and endTime is then left untouched.
        if (this.startDate.isEmpty()) {
            this.startDate = DateUtil.getToday(8);
        }
        if (this.startTime.isEmpty()) {
            this.startTime = "0000";
        }
        String start = this.startDate.concat(this.startTime);
        start = DateUtil.formatDateTime(start, true, "8");
        this.startDateText.setText(start);
        if (this.endDate.isEmpty()) {
            this.endDateText.setText("請選擇時間");
        } else {
            if (this.endTime.isEmpty()) {
                this.endTime = "0000";
            }
            String end = this.endDate.concat(this.endTime);
            end = DateUtil.formatDateTime(end, true, "8");
            this.endDateText.setText(end);
        }
    }

    static LinearLayout getSendLayout(SurveyEditActivity surveyEditActivity) {
        return surveyEditActivity.container;
    }

    private void bindViews() {
        this.layout = this.findViewById(R.id.tLayout);
        this.inputEdit = this.findViewById(R.id.tTitleEdit);
        this.descriptionInput = this.findViewById(R.id.tContentEdit);


        this.spinner = this.findViewById(R.id.tImptSpinner);
        this.picBtn = this.findViewById(R.id.tPicBtn);

        this.statusText = this.findViewById(R.id.tStatusText);
        this.coverImage = this.findViewById(R.id.tPicView);
        this.backCard = this.findViewById(R.id.tCancelBtn);
        this.introCard = this.findViewById(R.id.tNextBtn);
        this.questionLayout = this.findViewById(R.id.qLayout);
        this.explainBtn = this.findViewById(R.id.qExplainBtn);
        this.coverPreview = this.findViewById(R.id.qPicView);
        this.previewImage = this.findViewById(R.id.qTitleEditBtn);
        this.questionTitleText = this.findViewById(R.id.qTitleText);
        this.descLabel = this.findViewById(R.id.qContentText);
        this.optionsRecycler = this.findViewById(R.id.qRecyclerView);
        this.tagLayout = this.findViewById(R.id.qTagFlowLayout);

        // The 1 is LinearLayoutManager.VERTICAL.
        LinearLayoutManager manager = new LinearLayoutManager(this, 1, false);
        this.optionsRecycler.setLayoutManager(manager);
        this.optionsRecycler.setAdapter(this.questionAdapter);
        // Enables drag-to-reorder on the question list; dragHelper's callback decides which rows
        // may move.
        this.dragHelper.attachToRecyclerView(this.optionsRecycler);


        this.questionCancelBtn = this.findViewById(R.id.qCancelBtn);
        this.questionNextBtn = this.findViewById(R.id.qNextBtn);
        this.publishLayout = this.findViewById(R.id.sLayout);
        this.footerLabel = this.findViewById(R.id.sTitleText);
        this.startDateText = this.findViewById(R.id.sSdateText);
        this.endDateText = this.findViewById(R.id.sEdateText);
        this.endTimeText = this.findViewById(R.id.sPersonCountText);
        this.mailCheckBox = this.findViewById(R.id.sMailcheckBox);
        this.allowCopyCheckBox = this.findViewById(R.id.sCommonCheck);
        this.optionCard = this.findViewById(R.id.sPersonBtn);
        this.pagesRecycler = this.findViewById(R.id.recyclerView);
        this.pagesRecycler.setLayoutManager(new LinearLayoutManager(this));
        // This list shows the survey recipients (targetItems) through TypeAdapter.
        this.pagesRecycler.setAdapter(this.typeAdapter);
        this.photoCard = this.findViewById(R.id.sCancelBtn);
        this.cardView = this.findViewById(R.id.sNextBtn);

        this.regSwitch = this.findViewById(R.id.sRegSwitch);
        this.dateView = this.findViewById(R.id.sRegText);
        this.labelView = this.findViewById(R.id.regHintText);
        this.anonymousSwitch = this.findViewById(R.id.sParSwitch);
        this.parText = this.findViewById(R.id.sParText);
        this.hintView = this.findViewById(R.id.sNextText);
        this.container = this.findViewById(R.id.sendLayout);
    }

    /**
     * Returns choiceList, the rows of the skip-logic dialog.
     */
    static List getItemList2(SurveyEditActivity surveyEditActivity) {
        return surveyEditActivity.choiceList;
    }

    private void loadGroups(JSONArray array) throws JSONException {
        // Replaces the group list and copies group_name into name on each group object, since
        // fillSpinner shows the name field.
        this.customOptionList = new ArrayList();
        for (int index = 0; index < array.length(); index++) {
            JSONObject group = array.getJSONObject(index);
            group.put("name", group.optString("group_name"));
            this.customOptionList.add(group);
        }
    }

    // Forwards a picked image to the cover handler
    public static void onPhotoPicked(SurveyEditActivity activity, Uri uri) {
        // Handles both survey covers and question images, as chosen by editMode.
        activity.handlePickedPhoto(uri);
    }

    /**
     * Returns optionItems2, the matrix columns.
     */
    static List getRoleList(SurveyEditActivity surveyEditActivity) {
        return surveyEditActivity.optionItems2;
    }

    static ArrayList getClassStdList(SurveyEditActivity ctx) {
        return ctx.classStdItems;
    }

    // Registers the click, touch and check listeners of the edit screen.
    private void bindListeners() {
        // The cover button sets editMode to survey, so a picked or captured image becomes the
        // survey cover.
        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                setEditMode(SurveyEditActivity.this, "survey");
                callShowPhotoSourceDialog(SurveyEditActivity.this);
            }
        });
        
        backCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSurvey();
            }
        });
        
        introCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving on to question design needs a survey name.
                if (getInputEdit(SurveyEditActivity.this).getText().toString().equals("")) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SurveyEditActivity.this);
                    dialog.setTitle(R.string.notice).setMessage("請輸入問卷名稱").setPositiveButton(R.string.confirm, null).show();
                } else {
                    ViewUtils.hideKeyboard(SurveyEditActivity.this, v);
                    // showSection sets selectedIndex through onTabSelected, and selectTab then
                    // moves the tab bar to match.
                    showSection(1);
                    getTabFragment(SurveyEditActivity.this).selectTab(getSelectedIndex(SurveyEditActivity.this));
                }
            }
        });
        
        questionCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(0);
                getTabFragment(SurveyEditActivity.this).selectTab(getSelectedIndex(SurveyEditActivity.this));
            }
        });
        
        questionNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(2);
                getTabFragment(SurveyEditActivity.this).selectTab(getSelectedIndex(SurveyEditActivity.this));
            }
        });
        
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                
                // The picker opens at startCalendar, which onTimeSet updates, so it reopens at the
                // last chosen start.
                setStartDatePicker(SurveyEditActivity.this, new DatePickerDialog(
                    SurveyEditActivity.this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            // DatePicker months are zero-based, so 2024, 4, 7 becomes "20240507";
                            // the month < 9 test pads months 0 to 8, shown as 1 to 9.
                            String yearStr = String.valueOf(year);
                            String monthStr = String.valueOf(month + 1);
                            String dayStr = String.valueOf(day);
                            
                            if (month < 9) {
                                monthStr = "0" + monthStr;
                            }
                            if (day < 10) {
                                dayStr = "0" + dayStr;
                            }
                            
                            setStartDate(SurveyEditActivity.this, yearStr + monthStr + dayStr);
                            // Choosing a date opens the time picker at once, so the date is stored
                            // before the time is known.
                            setStartTimePicker(SurveyEditActivity.this, TimePickerDialog.newInstance(
                                (dialog, hour, minute, second) -> onTimeSet(dialog, hour, minute, second),
                                getStartCalendar(SurveyEditActivity.this).get(Calendar.HOUR_OF_DAY),
                                getStartCalendar(SurveyEditActivity.this).get(Calendar.MINUTE),
                                true));
                            getStartTimePicker(SurveyEditActivity.this).setTimeInterval(1, 1, 10);
                            getStartTimePicker(SurveyEditActivity.this).setOnCancelListener(dialog -> onTimeCancel(dialog));
                            getStartTimePicker(SurveyEditActivity.this).show(getSupportFragmentManager(), "sTimePickerDialog");
                        }

                        private void onTimeSet(TimePickerDialog dialog, int hour, int minute, int second) {
                            // Pads hour and minute to two digits, so 9:05 becomes "0905"; seconds
                            // are ignored.
                            String hourStr = String.valueOf(hour);
                            String minuteStr = String.valueOf(minute);
                            if (hour < 10) {
                                hourStr = "0" + hourStr;
                            }
                            if (minute < 10) {
                                minuteStr = "0" + minuteStr;
                            }
                            setStartTime(SurveyEditActivity.this, hourStr + minuteStr);
                            try {
                                // Parsing the stored date and time keeps startCalendar in step
                                // with the strings. On a parse failure the time string is already
                                // stored but the calendar and label stay as they were.
                                getStartCalendar(SurveyEditActivity.this).setTime(Objects.requireNonNull(
                                    getDateFormat(SurveyEditActivity.this).parse(getStartDate(SurveyEditActivity.this) + getStartTime(SurveyEditActivity.this))));
                                callSetupView(SurveyEditActivity.this);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // Cancelling keeps the new startDate with the previous startTime and does
                        // not refresh the label.
                        private void onTimeCancel(DialogInterface dialog) {
                            AppLog.log("TimePicker", "Dialog was cancelled");
                            setStartTimePicker(SurveyEditActivity.this, null);
                        }
                    },
                    getStartCalendar(SurveyEditActivity.this).get(Calendar.YEAR),
                    getStartCalendar(SurveyEditActivity.this).get(Calendar.MONTH),
                    getStartCalendar(SurveyEditActivity.this).get(Calendar.DAY_OF_MONTH)));
                
                getStartDatePicker(SurveyEditActivity.this).show();
            }
        });
        
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the start picker with endCalendar, endDate and endTime; its cancel
                // handler also refreshes the labels.
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                
                setDatePickerDialog(SurveyEditActivity.this, new DatePickerDialog(
                    SurveyEditActivity.this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            String yearStr = String.valueOf(year);
                            String monthStr = String.valueOf(month + 1);
                            String dayStr = String.valueOf(day);
                            
                            if (month < 9) {
                                monthStr = "0" + monthStr;
                            }
                            if (day < 10) {
                                dayStr = "0" + dayStr;
                            }
                            
                            setEndDate(SurveyEditActivity.this, yearStr + monthStr + dayStr);
                            setEndTimePicker(SurveyEditActivity.this, TimePickerDialog.newInstance(
                                (dialog, hour, minute, second) -> onTimeSet(dialog, hour, minute, second),
                                getEndCalendar(SurveyEditActivity.this).get(Calendar.HOUR_OF_DAY),
                                getEndCalendar(SurveyEditActivity.this).get(Calendar.MINUTE),
                                true));
                            getEndTimePicker(SurveyEditActivity.this).setTimeInterval(1, 1, 10);
                            getEndTimePicker(SurveyEditActivity.this).setOnCancelListener(dialog -> onTimeCancel(dialog));
                            getEndTimePicker(SurveyEditActivity.this).show(getSupportFragmentManager(), "eTimePickerDialog");
                        }

                        private void onTimeSet(TimePickerDialog dialog, int hour, int minute, int second) {
                            String hourStr = String.valueOf(hour);
                            String minuteStr = String.valueOf(minute);
                            if (hour < 10) {
                                hourStr = "0" + hourStr;
                            }
                            if (minute < 10) {
                                minuteStr = "0" + minuteStr;
                            }
                            setEndTime(SurveyEditActivity.this, hourStr + minuteStr);
                            try {
                                getEndCalendar(SurveyEditActivity.this).setTime(Objects.requireNonNull(
                                    getDateFormat(SurveyEditActivity.this).parse(getEndDate(SurveyEditActivity.this) + getEndTime(SurveyEditActivity.this))));
                                callSetupView(SurveyEditActivity.this);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        private void onTimeCancel(DialogInterface dialog) {
                            AppLog.log("TimePicker", "Dialog was cancelled");
                            setEndTimePicker(SurveyEditActivity.this, null);
                            callSetupView(SurveyEditActivity.this);
                        }
                    },
                    getEndCalendar(SurveyEditActivity.this).get(Calendar.YEAR),
                    getEndCalendar(SurveyEditActivity.this).get(Calendar.MONTH),
                    getEndCalendar(SurveyEditActivity.this).get(Calendar.DAY_OF_MONTH)));
                
                getEndDatePicker(SurveyEditActivity.this).show();
            }
        });
        
        optionCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recipients can be edited only while cron_status is "0".
                if (!getSelectedRole(SurveyEditActivity.this).equals("0")) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SurveyEditActivity.this);
                    dialog.setTitle(R.string.notice).setMessage("問卷清單已產生，不可編輯發送對象").setPositiveButton(R.string.confirm, null).show();
                } else {
                    try {
                        callLoadDraft(SurveyEditActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        
        photoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(SurveyEditActivity.this);
                dialog.setTitle(R.string.notice).setMessage("是否暫存問卷?").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A draft is saved with status "0". submit still requires an end date, but
                        // a draft skips the recipient check.
                        setSurveyType(SurveyEditActivity.this, "0");
                        callSubmit(SurveyEditActivity.this);
                    }
                }).setNeutralButton(R.string.cancel, null).show();
            }
        });
        
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                
                AlertDialog.Builder dialog = new AlertDialog.Builder(SurveyEditActivity.this);
                dialog.setTitle(R.string.notice).setMessage("是否發布問卷?").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // App key "4" or the publish permission sends status "1"; otherwise the
                        // survey goes out with status "5".
                        if (!getQueryType(SurveyEditActivity.this).equals("4") && !AccountManager.getInstance(SurveyEditActivity.this).hasPublishPermission()) {
                            setSurveyType(SurveyEditActivity.this, "5");
                        } else {
                            setSurveyType(SurveyEditActivity.this, "1");
                        }
                        callSubmit(SurveyEditActivity.this);
                    }
                }).setNeutralButton(R.string.cancel, null).show();
            }
        });
        
        regSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Action 0 is MotionEvent.ACTION_DOWN, so the notice appears once per touch, not
                // for each move or up event. While the list is generated every event is consumed,
                // so the switch does not toggle. Otherwise false passes the touch on to the
                // switch's own handling.
                if (!getSelectedRole(SurveyEditActivity.this).equals("0")) {
                    if (event.getAction() == 0) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(SurveyEditActivity.this);
                        dialog.setTitle(R.string.notice).setMessage("問卷已有人填寫，不可調整記名設定").setPositiveButton(R.string.confirm, null).show();
                    }
                    return true;
                }
                // Marks the coming toggle as a user change so the checked listener applies it.
                setChanged(SurveyEditActivity.this, true);
                return false;
            }
        });
        
        regSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Acts only after a touch set changed, then clears it so a later setChecked from
                // code is ignored.
                if (isChanged(SurveyEditActivity.this)) {
                    setChanged(SurveyEditActivity.this, false);
                    if (checked) {
                        getDateView(SurveyEditActivity.this).setText("記名");
                        getSendLayout(SurveyEditActivity.this).setVisibility(View.VISIBLE);
                    } else {
                        getDateView(SurveyEditActivity.this).setText("不記名");
                        getSendLayout(SurveyEditActivity.this).setVisibility(View.GONE);
                    }
                }
            }
        });
        
        // Touches are routed to lockSurvey before the switch toggles. The checked listener below
        // acts only while isLocked returns true.
        anonymousSwitch.setOnTouchListener((v, event) -> {
            lockSurvey(v);
            return false;
        });
        
        anonymousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Same pattern as regSwitch: the label changes only after a touch went through
                // lockSurvey.
                if (isChanged(SurveyEditActivity.this)) {
                    setChanged(SurveyEditActivity.this, false);
                    if (checked) {
                        getRangeLabelView(SurveyEditActivity.this).setText("家長個別填寫");
                    } else {
                        getRangeLabelView(SurveyEditActivity.this).setText("家長共同填寫");
                    }
                }
            }
        });
        
        allowCopyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Checking opens the group-name dialog, whose cancel button unchecks the box
                // again. Unchecking does nothing here.
                if (checked) {
                    callSetupDetails(SurveyEditActivity.this);
                }
            }
        });
    }

    // Fills the spinner with the "name" field of each JSON object in the list.
    private void fillSpinner(ArrayList list, Spinner spinner) {
        // Builds one label per JSON item.
        String[] labels = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            labels[i] = ((JSONObject) list.get(i)).optString("name");
        }
        
        // Installs a simple dropdown adapter.
        spinner.setAdapter(new ArrayAdapter(this, R.layout.spinner_item2, labels));
    }

    /**
     * Returns classMap.
     */
    static HashMap getSchoolNames(SurveyEditActivity ctx) {
        return ctx.classMap;
    }

    // Wires the radio button to the spinners of the given view.
    private void bindRadioButton(View view, RadioButton radioButton) {
        Spinner roleSpinner = view.findViewById(R.id.spinner);
        Spinner schoolSpinner = view.findViewById(R.id.areaSpinner);
        Spinner classSpinner = view.findViewById(R.id.citySpinner);
        Spinner scopeSpinner = view.findViewById(R.id.schtypeSpinner);
        Spinner gradeSpinner = view.findViewById(R.id.schoolSpinner);
        
        // Whatever the local names say, the views reach onOptionSelected in its own order: the
        // areaSpinner, citySpinner, schtypeSpinner and schoolSpinner ids, then the spinner id as
        // the target spinner.
        radioButton.setOnClickListener(v -> onOptionSelected(radioButton, schoolSpinner, classSpinner, scopeSpinner, gradeSpinner, roleSpinner, v));
    }

    static String getClassName(SurveyEditActivity ctx) {
        return ctx.className;
    }

    static String getStartTime(SurveyEditActivity ctx) {
        return ctx.startTime;
    }

    private void loadFilters(JSONObject json) throws JSONException {

        // Each list fills a map keyed by value and a list in reply order; the entry with an empty
        // value is renamed as the 全部 choice. A missing list is skipped.
        JSONArray schposArr = json.has("schpos_list") ? json.optJSONArray("schpos_list") : new JSONArray();
        for (int i=0; i<schposArr.length(); i++) {
            JSONObject item = schposArr.getJSONObject(i);
            String key = item.optString("value");
            if (key.equals("")) item.put("name","全部職別");
            positionMap.put(key, item);
            personList.add(item);
        }

        JSONArray gradeArr = json.has("grade_list") ? json.optJSONArray("grade_list") : new JSONArray();
        for (int i=0; i<gradeArr.length(); i++) {
            JSONObject item = gradeArr.getJSONObject(i);
            String key = item.optString("value");
            if (key.equals("")) item.put("name","全部年級");
            gradeMap.put(key, item);
            gradeItems.add(item);
        }

        // Roles keep their reply order, since their positions become radio ids in the recipient
        // dialog.
        optionsJson = json.has("role_list") ? json.optJSONArray("role_list") : new JSONArray();
        for (int i=0; i<optionsJson.length(); i++) {
            JSONObject item = optionsJson.getJSONObject(i);
            String key = item.optString("value");
            optionMap.put(key, item);
        }

        JSONArray schoolArr = json.optJSONArray("school_list");
        if (schoolArr != null) {
            for (int i=0; i<schoolArr.length(); i++) {
                JSONObject item = schoolArr.getJSONObject(i);
                String key = item.optString("value");
                if (key.equals("")) item.put("name","全部學校");
                schoolMap.put(key, item);
                schoolItems.add(item);
            }
        }

        JSONArray areaArr = json.optJSONArray("area_list");
        if (areaArr != null) {
            for (int i=0; i<areaArr.length(); i++) {
                JSONObject item = areaArr.getJSONObject(i);
                String key = item.optString("value");
                if (key.equals("")) item.put("name","全部行政區");
                areaMap.put(key, item);
                areaItems.add(item);
            }
        }

        JSONArray cityArr = json.optJSONArray("city_list");
        if (cityArr != null) {
            for (int i=0; i<cityArr.length(); i++) {
                JSONObject item = cityArr.getJSONObject(i);
                // City values are ints; the entry named 全部 is stored under key 0 so a lookup with
                // a positive id does not hit it.
                int key = item.optInt("value");
                if (item.optString("name").equals("全部")) {
                    item.put("name","全部鄉鎮市");
                    key = 0;
                }
                cityMap.put(key, item);
                cityItems.add(item);
            }
        }

        JSONArray schooltypeArr = json.optJSONArray("schtype_list");
        if (schooltypeArr != null) {
            for (int i=0; i<schooltypeArr.length(); i++) {
                JSONObject item = schooltypeArr.getJSONObject(i);
                String key = item.optString("value");
                if (key.equals("")) item.put("name","全部學制");
                schoolTypeMap.put(key, item);
                schoolTypeItems.add(item);
            }
        }

        JSONArray classstdArr = json.optJSONArray("clsstd_list");
        if (classstdArr !=null) {
            for (int i=0; i<classstdArr.length(); i++) {
                JSONObject item = classstdArr.getJSONObject(i);
                int key = item.optInt("value");
                // The name stays 全部; only the key moves to 0.
                if (item.optString("name").equals("全部")) {
                    item.put("name","全部");
                    key = 0;
                }
                classMap.put(key, item);
                classStdItems.add(item);
            }
        }

        // The detail request goes out after every map is filled, so names can be looked up when it
        // returns.
        loadSurveyDetail();
    }

    private void showModeltopFragment() {
        // Adds the header fragment on first creation and replaces it when one already sits in the
        // container.
        int icon = 1;
        String topic = "電子問卷";

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment container = fm.findFragmentById(R.id.modeltopLayout);

        if (container == null) {
            Fragment modeltopFragment = Modeltop.newInstanceWithIcon(topic, icon);
            ft.add(R.id.modeltopLayout, modeltopFragment);
            ft.commit();
        } else {
            Fragment modeltopFragment = Modeltop.newInstanceWithIcon(topic, icon);
            ft.replace(R.id.modeltopLayout, modeltopFragment);
            ft.commit();
        }


    }

    private void onUploadResult(JSONArray result, String upload_id) throws JSONException {
        // upload_id = question_n
        String[] array = upload_id.split("_");
        // "question_3".split("_") gives index "3". The first file_list entry supplies
        // filesavepath, which replaces the local cover of questionList[3] and drops its upload
        // mark, so sendSurvey sends the server path.
        String index = array[1];

        String savepath = "";
        if (array[0].equals("question")) {
            // Counted even when the reply has no file, so an empty reply does not hold back the
            // send.
            loadedCount++;
            JSONObject file;
            if (result.length() > 0) {
                JSONObject obj = result.getJSONObject(0);
                JSONArray files;
                if (!obj.isNull("file_list")) {
                    files = obj.getJSONArray("file_list");
                    if (files.length() > 0) {
                        file = files.getJSONObject(0);
                        savepath = file.has("filesavepath") ? file.getString("filesavepath") : "";
                        int key = Integer.parseInt(index);
                        JSONObject item = (JSONObject) questionList.get(key);
                        item.remove("upload");
                        item.put("cover", savepath);
                    }
                }
            }
        }
        else if (array[0].equals("cover")) {
            loadedCount++;
            if (result.length() > 0) {
                JSONObject obj = result.getJSONObject(0);
                JSONArray files;
                if (!obj.isNull("file_list")) {
                    files = obj.getJSONArray("file_list");
                    if (files.length() > 0) {
                        JSONObject file = files.getJSONObject(0);
                        savepath = file.has("filesavepath") ? file.getString("filesavepath") : "";
                        // The survey cover moves from the local path to the server path.
                        coverPath = savepath;
                    }
                }
            }
        }


        // every pending upload has returned
        if (loadedCount >= uploadCount) {
            sendSurvey();
        }
    }

    private void showGroupDialog() {
        // Summarizes the recipients and asks for a group name. Save stores it in groupName; cancel
        // unchecks allowCopyCheckBox.
        if (GlobalConfig.getInstance().isRapidClick()) return;
        //加載用布局文檔
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_app_channel_common_group, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        TextView positionText = v.findViewById(R.id.positionText);
        EditText nameEdit = v.findViewById(R.id.nameEdit);
        ConstraintLayout cancelBtn = v.findViewById(R.id.cancelBtn);
        ConstraintLayout saveBtn = v.findViewById(R.id.saveBtn);

        String info = "";
        String pname = "";
        // Each recipient becomes its non-empty names joined with leading spaces, such as " A區 B校",
        // and recipients are joined with 、.
        for (int i=0; i<targetItems.size(); i++) {
            JSONObject obj = (JSONObject) targetItems.get(i);
            String area = obj.optString("area_name");
            String city = obj.optString("city_name");
            String sctype = obj.optString("schtype_name");
            String school = obj.optString("school_name");
            String position = obj.optString("schpos_name");
            String grade = obj.optString("grade_name");
            String category = obj.optString("role_name");
            String classstd = obj.optString("std_name");

            pname = "";
            if (!area.isEmpty()) pname += " ".concat(area);
            if (!city.isEmpty()) {
                pname += " ".concat(city);
            }
            if (!sctype.isEmpty()) {
                pname += " ".concat(sctype);
            }
            if (!school.isEmpty()) {
                pname += " ".concat(school);
            }
            if (!position.isEmpty()) {
                pname += " ".concat(position);
            }
            if (!grade.isEmpty()) {
                pname += " ".concat(grade);
            }
            if (!category.isEmpty()) {
                pname += " ".concat(category);
            }
            if (!classstd.isEmpty()) {
                pname += " ".concat(classstd);
            }
            if (info.isEmpty()) {
                info = pname;
            } else {
                info = String.format("%s、%s", info, pname);
            }
        }
        positionText.setText(info);

        //產生dialog
        AlertDialog dialog = builder.create();
        //背景變透明
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name keeps the dialog open and shows a toast.
                if (nameEdit.getText().length()<1) {
                    Toast.makeText(SurveyEditActivity.this, "請輸入群組名稱", Toast.LENGTH_LONG).show();
                    return;
                }
                groupName = nameEdit.getText().toString();
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allowCopyCheckBox.setChecked(false);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // question_item (問題)
    private void showQuestionDialog(JSONObject json, boolean add2tail) {
        // Edits text, number and date questions. With add2tail true the question is appended; with
        // false the entry at the question's stored index is replaced.
        if (GlobalConfig.getInstance().isRapidClick()) return;
        //加載用布局文檔
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_survey_edit_input, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        try {
            // Deep copy via a JSON round trip, so edits made in the dialog never touch json until
            // confirm. If the copy fails, currentItem keeps its previous value.
            currentItem = new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String type = json.optString("type");
        TextView titleText = v.findViewById(R.id.titleText);
        EditText titleEdit = v.findViewById(R.id.titleEdit);
        SwitchCompat q_switch = v.findViewById(R.id.requiredSwitch);
        EditText memoEdit2 = v.findViewById(R.id.memoEdit);
        TextView picBtn = v.findViewById(R.id.picBtn);
        picImage = v.findViewById(R.id.picView);
        coverLayout = v.findViewById(R.id.picLayout);
        ImageView delBtn = v.findViewById(R.id.delBtn);
        CardView cancelBtn = v.findViewById(R.id.cancelBtn);
        CardView confirmBtn = v.findViewById(R.id.confirmBtn);

        String title = "";
        int question_index=0;



        if (add2tail) {
            // A new question takes the next position, and the title shows it one-based, so with
            // three questions present it reads 新增第4題.
            question_index = questionList.size();
            title = String.format("新增第%d題（%s）", question_index + 1, typeLabels.get(type));


        } else {
            question_index = json.optInt("index");
            String question_name = json.optString("name");
            String necessary = json.optString("necessary");
            String memo = json.optString("memo");
            String cover = json.optString("cover");
            String photoUrl = GlobalConfig.getInstance().getTargetUrlBase().concat(cover);
            boolean isUpload = json.optBoolean("upload");
            title = String.format("編輯第%d題（%s）", question_index + 1, typeLabels.get(type));

            q_switch.setChecked(necessary.equals("1"));
            titleEdit.setText(question_name);
            memoEdit2.setText(memo);

            // A cover with the upload mark is a local path; otherwise it is relative and joined to
            // the target base URL.
            if (!cover.isEmpty()) {
                coverLayout.setVisibility(View.VISIBLE);
                if (isUpload) {
                    // local file
                    Glide.with(this).load(cover).into(picImage);
                } else {
                    // server file
                    Glide.with(this).load(photoUrl).into(picImage);
                }
            } else {
                coverLayout.setVisibility(View.GONE);
            }
        }

        titleText.setText(title);

        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // editMode question sends the photo result into currentItem and this dialog's
                // preview.
                editMode = "question";
                showPhotoSourceDialog();
            }
        });

        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the image only changes the working copy; the list entry changes on
                // confirm.
                coverLayout.setVisibility(View.GONE);
                currentItem.remove("upload");
                currentItem.remove("cover");
            }
        });

        //產生dialog
        AlertDialog dialog = builder.create();
        //背景變透明
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Not cancelable, so only the cancel and confirm buttons close it.
        dialog.setCancelable(false);

        final int index = question_index;
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A title is required; the dialog stays open.
                if (titleEdit.getText().toString().length()<1) {
                    new AlertDialog.Builder(SurveyEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請輸入標題")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }

                try {

                    currentItem.put("type", type);
                    // index is the position captured when the dialog opened, and the replace below
                    // writes the copy at that position.
                    currentItem.put("index", index);
                    currentItem.put("necessary", q_switch.isChecked() ? "1" : "0");
                    currentItem.put("name", titleEdit.getText().toString());
                    currentItem.put("memo", memoEdit2.getText().toString());
                    if (add2tail) {
                        // Stores another copy so later changes to currentItem cannot alter the
                        // list entry. Appends refresh the whole adapter; edits refresh only their
                        // row.
                        questionList.add(new JSONObject(currentItem.toString()));
                        questionAdapter.notifyDataSetChanged();
                    } else {
                        questionList.set(index, new JSONObject(currentItem.toString()));
                        questionAdapter.notifyItemChanged(index);
                    }
                    AppLog.debug(className, "question = " + questionList);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showQuestionDialog2(JSONObject item_question, boolean newQuestion) {
        // Edits introduction blocks: title, body text and image, with no required flag. The body
        // is saved under introduction, which the list row shows.
        if (AppSettings.getInstance().isRapidClick())
            return;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_survey_edit_introduction, null);
        //建立view
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
        AlleTextView titleText;
        EditText titleEdit;
        EditText memoEdit;
        AlleTextView picBtn;
        ImageView delBtn;
        CardView cancelBtn;
        CardView confirmBtn;

        //設定把view放入
        dialog_builder.setView(view);

        //尋找控制項
        try {
            currentItem = new JSONObject(item_question.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String type = item_question.optString("type");
        titleText = view.findViewById(R.id.titleText);
        titleEdit = view.findViewById(R.id.titleEdit);
        memoEdit = view.findViewById(R.id.memoEdit);
        picBtn = view.findViewById(R.id.picBtn);
        picImage = view.findViewById(R.id.picView);
        coverLayout = view.findViewById(R.id.picLayout);
        delBtn = view.findViewById(R.id.delBtn);
        cancelBtn = view.findViewById(R.id.cancelBtn);
        confirmBtn = view.findViewById(R.id.confirmBtn);

        String title;
        int index = 0;
        if (newQuestion) {
            index = questionList.size();
            title = String.format("新增第%d題（%s）", index + 1, typeLabels.get(type));
        } else {
            index = item_question.optInt("index");
            String _name = item_question.optString("name");
            String _necessary = item_question.optString("necessary");
            String _memo = item_question.optString("memo");
            String _cover = item_question.optString("cover");
            String _coverUrl = AppSettings.getInstance().getTargetUrlBase().concat(_cover);
            boolean _upload = item_question.optBoolean("upload");

            title = String.format("編輯第%d題（%s）", index + 1, typeLabels.get(type));
            titleEdit.setText(_name);
            memoEdit.setText(_memo);
            if (!_cover.isEmpty()) {
                coverLayout.setVisibility(View.VISIBLE);
                if (_upload) {
                    Glide.with(this)
                            .load(_cover)
                            .into(picImage);
                } else {
                    Glide.with(this)
                            .load(_coverUrl)
                            .into(picImage);
                }
            } else
                coverLayout.setVisibility(View.GONE);
        }
        titleText.setText(title);


        //上傳照片
        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(SurveyEditActivity.this, "question");
                callShowPhotoSourceDialog(SurveyEditActivity.this);
            }
        });


        //刪除照片
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCoverLayout(SurveyEditActivity.this).setVisibility(View.GONE);
                getEditingQuestion(SurveyEditActivity.this).remove("upload");
                getEditingQuestion(SurveyEditActivity.this).remove("cover");

            }
        });

        //顯示view
        final AlertDialog dialog = dialog_builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        int finalIndex = index;
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleEdit.getText().toString().length() < 1) {
                    //no title
                    new AlertDialog.Builder(SurveyEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請輸入標題")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } else {
                    //correct
                    try {
                        // Type, index and the copy back into questionList work as in the other
                        // dialogs.
                        getEditingQuestion(SurveyEditActivity.this).put("type", type);
                        getEditingQuestion(SurveyEditActivity.this).put("index", finalIndex);
                        getEditingQuestion(SurveyEditActivity.this).put("name", titleEdit.getText().toString());
                        getEditingQuestion(SurveyEditActivity.this).put("introduction", memoEdit.getText().toString());

                        if (newQuestion) {
                            getItemList(SurveyEditActivity.this).add(new JSONObject(getEditingQuestion(SurveyEditActivity.this).toString()));
                            getQuestionAdapter(SurveyEditActivity.this).notifyDataSetChanged();
                        } else {
                            getItemList(SurveyEditActivity.this).set(finalIndex, new JSONObject(getEditingQuestion(SurveyEditActivity.this).toString()));
                            getQuestionAdapter(SurveyEditActivity.this).notifyItemChanged(finalIndex);
                        }
                        AppLog.debug(getClassName(SurveyEditActivity.this), "question = " + getItemList(SurveyEditActivity.this));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();

                }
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
     * Returns customOptionList, the saved groups.
     */
    static ArrayList getPositionList(SurveyEditActivity activity) {
        return activity.customOptionList;
    }

    /**
     * Stores the end date picker.
     */
    static void setDatePickerDialog(SurveyEditActivity activity, DatePickerDialog dialog) {
        activity.endDatePicker = dialog;
    }

    private void showPersonDialog() throws JSONException {
        // Builds one radio per role, with the role's position as its id, plus a 常用對象 radio with id
        // 999 for saved groups. The add button turns the choice into one or more recipients.
        if (AppSettings.getInstance().isRapidClick())
            return;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_app_channel_edit_person, null);
        //建立view
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
        AlleTextView schNameText;
        //設定把view放入
        dialog_builder.setView(view);


        //尋找控制項
        Spinner roleSpinner = view.findViewById(R.id.spinner);

        schNameText = view.findViewById(R.id.schnameText);
        Spinner areaSpinner = view.findViewById(R.id.areaSpinner);
        Spinner citySpinner = view.findViewById(R.id.citySpinner);
        Spinner schtypeSpinner = view.findViewById(R.id.schtypeSpinner);
        Spinner schoolSpinner = view.findViewById(R.id.schoolSpinner);

        CardView resetBtn = view.findViewById(R.id.resetBtn);
        CardView addBtn = view.findViewById(R.id.addBtn);
        ImageView closeBtn = view.findViewById(R.id.closeBtn);
        FlexboxLayout radioContainerLayout = view.findViewById(R.id.radioContainerFlexLayout);

        // Shows the school name of the signed-in account.
        schNameText.setText(accountData.getSchoolName());
        for (int i = 0; i < optionsJson.length(); i++) {
            final String option_name = optionsJson.getJSONObject(i).optString("name");
            RadioButton radioBtn = new RadioButton(this);

            FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
            params.setFlexGrow(1);
            radioBtn.setLayoutParams(params);
            radioBtn.setEms(10);
            radioBtn.setTextColor(Color.parseColor("#00586e"));
            radioBtn.setText(option_name);
            radioBtn.setId(i);
            bindRadioButton(view, radioBtn);
            radioContainerLayout.addView(radioBtn);
        }
        //常用物件
        RadioButton radioBtn = new RadioButton(this);

        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
        params.setFlexGrow(1);
        radioBtn.setLayoutParams(params);
        radioBtn.setEms(10);
        radioBtn.setTextColor(Color.parseColor("#00586e"));
        radioBtn.setText("常用對象");
        radioBtn.setId(999);
        bindRadioButton(view, radioBtn);
        radioContainerLayout.addView(radioBtn);


        //顯示view
        final AlertDialog dialog = dialog_builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset clears the radio choice and hides every spinner.
                if (getSelectedRadio(SurveyEditActivity.this) != null) {
                    getSelectedRadio(SurveyEditActivity.this).setChecked(false);
                    setSelectedRadio(SurveyEditActivity.this, null);
                }
                areaSpinner.setVisibility(View.GONE);
                citySpinner.setVisibility(View.GONE);
                schtypeSpinner.setVisibility(View.GONE);
                schoolSpinner.setVisibility(View.GONE);
                roleSpinner.setVisibility(View.GONE);

            }
        });
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With no radio chosen, selectedRadio is null, so getId throws; the catch logs
                    // it and the dialog closes with nothing added.
                    int selectedRadioId = getSelectedRadio(SurveyEditActivity.this).getId();
                    if (selectedRadioId == 999) {
                        // For a saved group, the target spinner position picks the group, and each
                        // of its sendto entries is copied with display names resolved as in
                        // bindSurvey.
                        JSONArray sendto_array = ((JSONObject) getPositionList(SurveyEditActivity.this).get(roleSpinner.getSelectedItemPosition())).optJSONArray("sendto");
                        if (sendto_array != null) {
                            for (int i = 0; i < sendto_array.length(); i++) {
                                JSONObject s_obj = sendto_array.getJSONObject(i);
                                JSONObject add_obj = new JSONObject(s_obj.toString());
                                String sub_option = "";
                                String role = s_obj.optString("role");
                                JSONObject role_obj = (JSONObject) getOptionMap(SurveyEditActivity.this).get(role);
                                if (role_obj != null) {
                                    add_obj.put("role_name", role_obj.optString("name"));
                                    sub_option = role_obj.optString("sub_option");
                                }
                                if (sub_option.contains("school")) {
                                    String schno = s_obj.optString("schno");
                                    if (schno.length() > 0) {
                                        JSONObject school_obj = (JSONObject) getSchoolMap(SurveyEditActivity.this).get(schno);
                                        if (school_obj != null) {
                                            add_obj.put("school_name", school_obj.optString("name"));
                                        }
                                    }
                                }
                                if (sub_option.contains("area")) {
                                    String area = s_obj.optString("area");
                                    if (area.length() > 0) {
                                        JSONObject area_obj = (JSONObject) getAreaMap(SurveyEditActivity.this).get(area);
                                        if (area_obj != null) {
                                            add_obj.put("area_name", area_obj.optString("name"));
                                        }
                                    }
                                }
                                if (sub_option.contains("city")) {
                                    int city_id = s_obj.optInt("city_id");
                                    if (city_id > 0) {
                                        JSONObject city_obj = (JSONObject) getCityMap(SurveyEditActivity.this).get(city_id);
                                        if (city_obj != null) {
                                            add_obj.put("city_name", city_obj.optString("name"));
                                        }
                                    }
                                }
                                if (sub_option.contains("schtype")) {
                                    String schtype = s_obj.optString("schtype");
                                    if (schtype.length() > 0) {
                                        JSONObject schtype_obj = (JSONObject) getSchoolTypeMap(SurveyEditActivity.this).get(schtype);
                                        if (schtype_obj != null) {
                                            add_obj.put("schtype_name", schtype_obj.optString("name"));
                                        }
                                    }
                                }
                                if (sub_option.contains("schpos")) {
                                    String pos_id = s_obj.optString("pos_id");
                                    if (pos_id.length() > 0) {
                                        JSONObject schpos_obj = (JSONObject) getPositionMap(SurveyEditActivity.this).get(pos_id);
                                        if (schpos_obj != null) {
                                            add_obj.put("schpos_name", schpos_obj.optString("name"));
                                        }
                                    }
                                }
                                if (sub_option.contains("grade")) {
                                    String grade = s_obj.optString("grade");
                                    if (grade.length() > 0) {
                                        JSONObject grade_obj = (JSONObject) getGradeMap(SurveyEditActivity.this).get(grade);
                                        if (grade_obj != null) {
                                            add_obj.put("grade_name", grade_obj.optString("name"));
                                        }
                                    }
                                }
                                if (sub_option.contains("clsstd")) {
                                    int stdid = s_obj.optInt("stdid");
                                    if (stdid > 0) {
                                        JSONObject stdid_obj = (JSONObject) getSchoolNames(SurveyEditActivity.this).get(stdid);
                                        if (stdid_obj != null) {
                                            add_obj.put("std_name", stdid_obj.optString("name"));
                                        }
                                    }
                                }
                                getSurveyTargets(SurveyEditActivity.this).add(add_obj);
                            }
                        }
                    } else {
                        // For a role, one recipient is built from the visible spinners. A 全部
                        // choice, meaning an empty value or 0 for city and class, adds no key for
                        // that field.
                        JSONObject option_obj = getOptionsJson(SurveyEditActivity.this).optJSONObject(selectedRadioId);
                        if (option_obj != null) {
                            String role = option_obj.optString("value");
                            String sub_option = option_obj.optString("sub_option");

                            JSONObject add_obj = new JSONObject();
                            if (sub_option.contains("area")) {
                                JSONObject area_obj = (JSONObject) getAreaList(SurveyEditActivity.this).get(areaSpinner.getSelectedItemPosition());
                                if (!area_obj.optString("value").equals("")) {
                                    add_obj.put("area_no", area_obj.opt("value"));
                                    add_obj.put("area_name", area_obj.opt("name"));
                                }
                            }
                            if (sub_option.contains("city")) {
                                JSONObject city_obj = (JSONObject) getCityItems(SurveyEditActivity.this).get(citySpinner.getSelectedItemPosition());
                                if (city_obj.optInt("value") > 0) {
                                    add_obj.put("city_id", city_obj.opt("value"));
                                    add_obj.put("city_name", city_obj.opt("name"));
                                }
                            }
                            if (sub_option.contains("schtype")) {
                                JSONObject grade_obj = (JSONObject) getSchoolTypeList(SurveyEditActivity.this).get(schtypeSpinner.getSelectedItemPosition());
                                if (!grade_obj.optString("value").equals("")) {
                                    add_obj.put("schtype", grade_obj.opt("value"));
                                    add_obj.put("schtype_name", grade_obj.opt("name"));
                                }
                            }
                            if (sub_option.contains("school")) {
                                JSONObject school_obj =
                                        (JSONObject) getSchoolList(SurveyEditActivity.this).get(schoolSpinner.getSelectedItemPosition());
                                if (!school_obj.optString("value").equals("")) {
                                    add_obj.put("schno", school_obj.opt("value"));
                                    add_obj.put("school_name", school_obj.opt("name"));
                                }
                            }
                            // Position, grade and class all read the target spinner, matching the
                            // list onOptionSelected put into it.
                            if (sub_option.contains("schpos")) {
                                JSONObject pos_obj =
                                        (JSONObject) getPersonList(SurveyEditActivity.this).get(roleSpinner.getSelectedItemPosition());
                                if (!pos_obj.optString("value").equals("")) {
                                    add_obj.put("pos_id", pos_obj.opt("value"));
                                    add_obj.put("schpos_name", pos_obj.opt("name"));
                                }
                            }
                            if (sub_option.contains("grade")) {
                                JSONObject grade_obj =
                                        (JSONObject) getGradeList(SurveyEditActivity.this).get(roleSpinner.getSelectedItemPosition());
                                AppLog.debug(getClassName(SurveyEditActivity.this), "data = " + grade_obj);
                                if (!grade_obj.optString("value").equals("")) {
                                    add_obj.put("grade", grade_obj.opt("value"));
                                    add_obj.put("grade_name", grade_obj.opt("name"));
                                }
                            }
                            if (sub_option.contains("clsstd")) {
                                JSONObject stdid_obj =
                                        (JSONObject) getClassStdList(SurveyEditActivity.this).get(roleSpinner.getSelectedItemPosition());
                                AppLog.debug(getClassName(SurveyEditActivity.this), "data = " + stdid_obj);
                                if (stdid_obj.optInt("value") > 0) {
                                    add_obj.put("stdid", stdid_obj.opt("value"));
                                    add_obj.put("std_name", stdid_obj.opt("name"));
                                }
                                // A class recipient also carries the account's class number.
                                add_obj.put("clsno", getPresenter(SurveyEditActivity.this).getClassNo());

                            }
                            add_obj.put("role", role);
                            add_obj.put("role_name", option_obj.opt("name"));
                            getSurveyTargets(SurveyEditActivity.this).add(add_obj);
                        }
                    }

                    // Refreshes the recipient list on the publish page.
                    getTypeAdapter(SurveyEditActivity.this).notifyDataSetChanged();
                    AppLog.debug(getClassName(SurveyEditActivity.this), "personList = " + getSurveyTargets(SurveyEditActivity.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();


    }

    static String getEditMode(SurveyEditActivity activity) {
        return activity.editMode;
    }

    static void setEndTimePicker(SurveyEditActivity activity, TimePickerDialog picker) {
        activity.endTimePicker = picker;
    }

    // Accessors used from nested classes
    static SimpleDateFormat getDateFormat(SurveyEditActivity activity) {
        return activity.dateFormat;
    }

    static void setEndDate(SurveyEditActivity activity, String endDate) {
        activity.endDate = endDate;
    }

    static void setEndTime(SurveyEditActivity activity, String endTime) {
        activity.endTime = endTime;
    }

    private void showRatingBarDialog(final JSONObject question, final boolean isNew) {
        // Edits star rating questions. maxItems starts at 5 for a new one and at the stored
        // num_stars otherwise, and is saved back as num_stars.
        if (GlobalConfig.getInstance().isRapidClick()) return;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_survey_edit_ratingbar, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        try {
            currentItem = new JSONObject(question.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String type = question.optString("type");
        TextView titleText = view.findViewById(R.id.titleText);
        EditText titleEdit = view.findViewById(R.id.titleEdit);
        SwitchCompat requiredSwitch = view.findViewById(R.id.requiredSwitch);
        EditText memoEdit = view.findViewById(R.id.memoEdit);
        AlleTextView picBtn = view.findViewById(R.id.picBtn);
        picImage = view.findViewById(R.id.picView);
        coverLayout = view.findViewById(R.id.picLayout);
        ImageView delBtn = view.findViewById(R.id.delBtn);
        CardView cancelBtn = view.findViewById(R.id.cancelBtn);
        CardView confirmBtn = view.findViewById(R.id.confirmBtn);
        CardView subBtn = view.findViewById(R.id.subBtn);
        CardView addBtn = view.findViewById(R.id.addBtn);
        AlleTextView numText = view.findViewById(R.id.numText);
        RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        String title;
        final int position;
        if (isNew) {
            position = questionList.size();
            title = String.format("新增第%d題（%s）", position + 1, typeLabels.get(type));
            maxItems = 5;
        }
        else {
            position = question.optInt("index");
            String name = question.optString("name");
            String necessary = question.optString("necessary");
            String memo = question.optString("memo");
            String cover = question.optString("cover");
            String cover2 = GlobalConfig.getInstance().getTargetUrlBase().concat(cover);
            boolean upload = question.optBoolean("upload");
            // A missing num_stars reads as 0.
            maxItems = question.optInt("num_stars");

            title = String.format("編輯第%d題（%s）", position + 1, typeLabels.get(type));

            requiredSwitch.setChecked(necessary.equals("1"));
            titleEdit.setText(name);
            memoEdit.setText(memo);
            if (!cover.isEmpty()) {
                coverLayout.setVisibility(View.VISIBLE);
                if (upload) {
                    Glide.with(this)
                            .load(cover)
                            .into(picImage);
                }
                else {
                    Glide.with(this)
                            .load(cover2)
                            .into(picImage);
                }
            } else {
                coverLayout.setVisibility(View.GONE);
            }
        }
        titleText.setText(title);
        numText.setText(String.valueOf(maxItems));
        final RatingBar finalRatingBar = ratingBar;
        finalRatingBar.setNumStars(maxItems);

        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SurveyEditActivity.getCoverLayout(SurveyEditActivity.this).setVisibility(View.GONE);
                SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).remove("upload");
                SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).remove("cover");
            }
        });

        subBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus stops at 1 and plus at 10; the number and the bar change together.
                if (maxItems > 1) {
                    maxItems--;
                    numText.setText(String.valueOf(maxItems));
                    finalRatingBar.setNumStars(maxItems);
                }
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maxItems < 10) {
                    maxItems++;
                    numText.setText(String.valueOf(maxItems));
                    finalRatingBar.setNumStars(maxItems);
                }
            }
        });

        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SurveyEditActivity.setEditMode(SurveyEditActivity.this, "question");
                SurveyEditActivity.callShowPhotoSourceDialog(SurveyEditActivity.this);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleEdit.getText().toString().length() < 1) {
                    new AlertDialog.Builder(SurveyEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請輸入標題")
                            .setPositiveButton(R.string.confirm, null).show();
                    return;
                }
                try {
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("type", type);
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("index", position);
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("necessary", requiredSwitch.isChecked() ? "1" : "0");
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("name", titleEdit.getText().toString());
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("memo", memoEdit.getText().toString());
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("num_stars", maxItems);

                    if (isNew) {
                        SurveyEditActivity.getItemList(SurveyEditActivity.this)
                                .add(new JSONObject(SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).toString()));
                        SurveyEditActivity.getQuestionAdapter(SurveyEditActivity.this).notifyDataSetChanged();
                    }
                    else {
                        SurveyEditActivity.getItemList(SurveyEditActivity.this)
                                .set(position, new JSONObject(SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).toString()));
                        SurveyEditActivity.getQuestionAdapter(SurveyEditActivity.this).notifyItemChanged(position);
                    }
                    AppLog.log(SurveyEditActivity.getClassName(SurveyEditActivity.this),
                            "question = " + SurveyEditActivity.getItemList(SurveyEditActivity.this));

                } catch (Exception e) {
                    e.printStackTrace();
                }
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

    private void showMultipleChoiceDialog(final JSONObject question, final boolean isNew) {
        // Edits radio and checkbox questions. optionList is rebuilt from the question's value
        // array and shown by a new ChoiceEditAdapter; confirm needs a title and at least one
        // choice.
        if (GlobalConfig.getInstance().isRapidClick()) return;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_survey_edit_multiple_choice_questions, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        try {
            currentItem = new JSONObject(question.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String type = question.optString("type");
        optionList = new ArrayList<>();
        optionAdapter = new ChoiceEditAdapter(this);
        TextView titleText = view.findViewById(R.id.titleText);
        EditText titleEdit = view.findViewById(R.id.titleEdit);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayout addBtn = view.findViewById(R.id.addBtn);
        SwitchCompat requiredSwitch = view.findViewById(R.id.requiredSwitch);
        EditText memoEdit = view.findViewById(R.id.memoEdit);
        AlleTextView picBtn = view.findViewById(R.id.picBtn);
        picImage = view.findViewById(R.id.picView);
        coverLayout = view.findViewById(R.id.picLayout);
        ImageView delBtn = view.findViewById(R.id.delBtn);
        CardView cancelBtn = view.findViewById(R.id.cancelBtn);
        CardView confirmBtn = view.findViewById(R.id.confirmBtn);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(optionAdapter);
        String title;
        final int position;
        if (isNew) {
            position = questionList.size();
            title = String.format("新增第%d題（%s）", position + 1, typeLabels.get(type));
        }
        else {
            position = question.optInt("index");
            String name = question.optString("name");
            String necessary = question.optString("necessary");
            String memo = question.optString("memo");
            String cover = question.optString("cover");
            String cover2 = GlobalConfig.getInstance().getTargetUrlBase().concat(cover);
            boolean upload = question.optBoolean("upload");

            JSONArray value = question.optJSONArray("value");
            if (value != null) {
                for (int i = 0; i < value.length(); i++) {
                    // An entry that is not an object is logged and added as null.
                    JSONObject item = null;
                    try {
                        item = value.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    optionList.add(item);
                }
                optionAdapter.notifyDataSetChanged();
            }
            title = String.format("編輯第%d題（%s）", position + 1, typeLabels.get(type));

            requiredSwitch.setChecked(necessary.equals("1"));
            titleEdit.setText(name);
            memoEdit.setText(memo);
            if (!cover.isEmpty()) {
                coverLayout.setVisibility(View.VISIBLE);
                if (upload) {
                    Glide.with(this)
                            .load(cover)
                            .into(picImage);
                }
                else {
                    Glide.with(this)
                            .load(cover2)
                            .into(picImage);
                }
            } else {
                coverLayout.setVisibility(View.GONE);
            }
        }
        titleText.setText(title);

        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SurveyEditActivity.setEditMode(SurveyEditActivity.this, "question");
                SurveyEditActivity.callShowPhotoSourceDialog(SurveyEditActivity.this);
            }
        });

        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SurveyEditActivity.getCoverLayout(SurveyEditActivity.this).setVisibility(View.GONE);
                SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).remove("upload");
                SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).remove("cover");
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds an empty choice row; its name comes from the row's text watcher.
                SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this).add(new JSONObject());
                SurveyEditActivity.getOptionAdapter(SurveyEditActivity.this).notifyDataSetChanged();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleEdit.getText().toString().length() < 1) {
                    new AlertDialog.Builder(SurveyEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請輸入標題")
                            .setPositiveButton(R.string.confirm, null).show();
                    return;
                }
                if (SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this).size() < 1) {
                    new AlertDialog.Builder(SurveyEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請新增題目選項")
                            .setPositiveButton(R.string.confirm, null).show();
                    return;
                }
                try {
                    // Choices are saved as the value array, together with any skip_logic they
                    // hold.
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this)
                            .put("value", new JSONArray(SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this)));
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("type", type);
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("index", position);
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("necessary", requiredSwitch.isChecked() ? "1" : "0");
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("name", titleEdit.getText().toString());
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("memo", memoEdit.getText().toString());

                    if (isNew) {
                        SurveyEditActivity.getItemList(SurveyEditActivity.this)
                                .add(new JSONObject(SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).toString()));
                        SurveyEditActivity.getQuestionAdapter(SurveyEditActivity.this).notifyDataSetChanged();
                    } else {
                        SurveyEditActivity.getItemList(SurveyEditActivity.this)
                                .set(position, new JSONObject(SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).toString()));
                        SurveyEditActivity.getQuestionAdapter(SurveyEditActivity.this).notifyItemChanged(position);
                    }
                    AppLog.log(SurveyEditActivity.getClassName(SurveyEditActivity.this),
                            "question = " + SurveyEditActivity.getItemList(SurveyEditActivity.this));

                } catch (Exception e) {
                    e.printStackTrace();
                }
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

    private void showSkipLogicDialog(JSONObject question, int optionPosition, int position) {
        // Lets the user pick the question a choice jumps to. optionPosition is the choice's row in
        // the value array, and position is the question's place in questionList.
        if (GlobalConfig.getInstance().isRapidClick()) return;
        View dialog = LayoutInflater.from(this).inflate(R.layout.dialog_survey_edit_skip_logic, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialog);
        TextView indexText = dialog.findViewById(R.id.indexText);
        TextView titleText = dialog.findViewById(R.id.titleText);
        RecyclerView recyclerView = dialog.findViewById(R.id.recyclerView);
        CardView cancelBtn = dialog.findViewById(R.id.cancelBtn);
        CardView confirmBtn = dialog.findViewById(R.id.confirmBtn);

        int skipValue = -1;
        // Display numbers are one-based and padded below 10, so index 3 shows "04" and index 9
        // shows "10".
        String index = String.format("%d", question.optInt("index") + 1);
        String index2 = question.optInt("index") < 9 ? "0".concat(index) : index;
        indexText.setText(index2);

        JSONArray value = question.optJSONArray("value");
        if (value != null) {
            try {
                JSONObject item = value.getJSONObject(optionPosition);
                if (item.has("skip_logic")) {
                    skipValue = item.getInt("skip_logic");
                }
                String name = item.optString("name");

                titleText.setText(String.format("選擇 %s 將跳題至", name));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The list holds a no-skip entry with index -1, then every question, the current one
        // included. The entry matching the stored skip_logic starts selected, and a choice without
        // skip_logic selects the first entry.
        choiceList = new ArrayList();
        JSONObject none = new JSONObject();
        try {
            none.put("name", "無跳題");
            none.put("index", -1);
            none.put("selected", (skipValue == -1));
            choiceList.add(none);
            for (int i = 0; i < questionList.size(); i++) {
                JSONObject item = (JSONObject) questionList.get(i);
                String name = item.optString("name");
                String index3 = String.valueOf(item.optInt("index") + 1);
                index3 = item.optInt("index") < 9 ? "0".concat(index3) : index3;

                JSONObject item2 = new JSONObject();
                item2.put("name", String.format("%s %s", index3, name));
                item2.put("index", item.optInt("index"));
                item2.put("selected", (skipValue == item.optInt("index")));
                choiceList.add(item2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rowAdapter = new RowAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(rowAdapter);

        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Applies the chosen row straight to the stored question at position: -1
                    // removes skip_logic, any other index stores it.
                    for (int i = 0; i < SurveyEditActivity.getItemList2(SurveyEditActivity.this).size(); i++) {
                        JSONObject item = (JSONObject) SurveyEditActivity.getItemList2(SurveyEditActivity.this).get(i);
                        if (item.optBoolean("selected")) {
                            int index = item.optInt("index");
                            if (index == -1) {
                                JSONArray value = ((JSONObject) SurveyEditActivity.getItemList(SurveyEditActivity.this).get(position))
                                        .optJSONArray("value");
                                if (value != null) {
                                    value.getJSONObject(optionPosition).remove("skip_logic");
                                }
                            }
                            else {
                                JSONArray value = ((JSONObject) SurveyEditActivity.getItemList(SurveyEditActivity.this).get(position))
                                        .optJSONArray("value");
                                if (value != null) {
                                    value.getJSONObject(optionPosition).put("skip_logic", index);
                                }
                            }
                        }
                    }
                    // A full refresh so the choice's link label shows the new target.
                    SurveyEditActivity.getQuestionAdapter(SurveyEditActivity.this).notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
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

    static DatePickerDialog getEndDatePicker(SurveyEditActivity activity) {
        return activity.endDatePicker;
    }

    static void setChanged(SurveyEditActivity activity, boolean changed) {
        activity.changed = changed;
    }

    private void showAnswerDialog(JSONObject q, boolean isNew) {
        // Edits matrix questions. optionList holds the rows (value) and optionItems2 the answer
        // columns (square_value), each with its own adapter; confirm needs a title, a row and a
        // column.
        if (GlobalConfig.getInstance().isRapidClick())
            return;

        final LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") final View layout = inflater.inflate(R.layout.dialog_survey_edit_square, null);
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setView(layout);

        try {
            currentItem = new JSONObject(q.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String type = q.optString("type");
        optionList = new ArrayList();
        optionItems2 = new ArrayList();
        optionAdapter = new ChoiceEditAdapter(this);
        optionAdapter2 = new ChoiceOptionAdapter(this);
        final AlleTextView titleText = layout.findViewById(R.id.titleText);
        final EditText titleEdit = layout.findViewById(R.id.titleEdit);
        final RecyclerView recyclerView = layout.findViewById(R.id.recyclerView);
        final LinearLayout addBtn = layout.findViewById(R.id.addBtn);
        final AlleTextView whetherBtn = layout.findViewById(R.id.whetherBtn);
        final AlleTextView likeBtn = layout.findViewById(R.id.likeBtn);
        final AlleTextView satisfyBtn = layout.findViewById(R.id.satisfyBtn);
        final CardView squareAddBtn = layout.findViewById(R.id.squareAddBtn);
        final RecyclerView squareRecyclerView = layout.findViewById(R.id.squareRecyclerView);
        final SwitchCompat requiredSwitch = layout.findViewById(R.id.requiredSwitch);
        final EditText memoEdit = layout.findViewById(R.id.memoEdit);
        final AlleTextView picBtn = layout.findViewById(R.id.picBtn);
        picImage = layout.findViewById(R.id.picView);
        coverLayout = layout.findViewById(R.id.picLayout);
        final ImageView delBtn = layout.findViewById(R.id.delBtn);

        final CardView cancelBtn = layout.findViewById(R.id.cancelBtn);
        final CardView confirmBtn = layout.findViewById(R.id.confirmBtn);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(optionAdapter);

        squareRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        squareRecyclerView.setAdapter(optionAdapter2);

        int index;

        String title;
        if (isNew) {
            index = questionList.size();
            title = String.format("新增第%d題（%s）", (index + 1), typeLabels.get(type));
        } else {
            index = q.optInt("index");
            String name = q.optString("name");
            String necessary = q.optString("necessary");
            String memo = q.optString("memo");
            String cover = q.optString("cover");
            String coverPath = GlobalConfig.getInstance().getTargetUrlBase().concat(cover);
            boolean upload = q.optBoolean("upload");
            final JSONArray q_array = q.optJSONArray("value");
            final JSONArray q_array2 = q.optJSONArray("square_value");
            JSONObject item;
            if (q_array != null) {
                for (int i = 0; i < q_array.length(); i++) {
                    try {
                        item = q_array.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        item = null;
                    }
                    optionList.add(item);
                }
                optionAdapter.notifyDataSetChanged();
            }

            if (q_array2 != null) {
                for (int i = 0; i < q_array2.length(); i++) {
                    try {
                        item = q_array2.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        item = null;
                    }
                    optionItems2.add(item);
                }
                optionAdapter2.notifyDataSetChanged();
            }

            title = String.format("編輯第%d題（%s）", index + 1, typeLabels.get(type));
            requiredSwitch.setChecked(necessary.equals("1"));
            titleEdit.setText(name);
            memoEdit.setText(memo);
            if (!cover.isEmpty()) {
                coverLayout.setVisibility(View.VISIBLE);
                // A freshly uploaded cover holds a full path; a stored one is relative to the server base
                if (upload) {
                    Glide.with(this).load(cover).into(picImage);
                } else {
                    Glide.with(this).load(coverPath).into(picImage);
                }
            } else {
                coverLayout.setVisibility(View.GONE);
            }
        }

        titleText.setText(title);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this).add(new JSONObject());
                SurveyEditActivity.getOptionAdapter(SurveyEditActivity.this).notifyDataSetChanged();
            }
        });

        whetherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presets append 是/否 or a five-step scale through addOption, which stops at ten
                // columns.
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "是");
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "否");
            }
        });

        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "非常不喜歡");
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "不喜歡");
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "普通");
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "喜歡");
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "非常喜歡");
            }
        });

        satisfyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "非常不滿意");
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "不滿意");
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "普通");
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "滿意");
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "非常滿意");
            }
        });

        squareAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds a blank column for the user to name.
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "");
            }
        });

        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SurveyEditActivity.setEditMode(SurveyEditActivity.this, "question");
                SurveyEditActivity.callShowPhotoSourceDialog(SurveyEditActivity.this);
            }
        });

        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SurveyEditActivity.getCoverLayout(SurveyEditActivity.this).setVisibility(View.GONE);
                SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).remove("upload");
                SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).remove("cover");
            }
        });

        final AlertDialog dialog = alert.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (titleEdit.getText().toString().length() < 1) {
                    new AlertDialog.Builder(SurveyEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請輸入標題")
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                    return;
                }

                if (SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this).size() < 1) {
                    new AlertDialog.Builder(SurveyEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請新增題目選項")
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                    return;
                }

                if (SurveyEditActivity.getRoleList(SurveyEditActivity.this).size() < 1) {
                    new AlertDialog.Builder(SurveyEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請新增答案選項")
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                    return;
                }

                try {
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this)
                            .put("value", new JSONArray(SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this)));
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("type", type);
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("index", index);
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this)
                            .put("necessary", requiredSwitch.isChecked() ? "1" : "0");
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this)
                            .put("name", titleEdit.getText().toString());
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this)
                            .put("memo", memoEdit.getText().toString());
                    // Columns are saved once on the question. QuestionAdapter copies them into
                    // each row for display, and sendSurvey removes those copies.
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this)
                            .put("square_value", new JSONArray(SurveyEditActivity.getRoleList(SurveyEditActivity.this)));

                    if (isNew) {
                        SurveyEditActivity.getItemList(SurveyEditActivity.this).add(
                                new JSONObject(SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).toString()));
                        SurveyEditActivity.getQuestionAdapter(SurveyEditActivity.this).notifyDataSetChanged();
                    } else {
                        SurveyEditActivity.getItemList(SurveyEditActivity.this).set(index,
                                new JSONObject(SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).toString()));
                        SurveyEditActivity.getQuestionAdapter(SurveyEditActivity.this).notifyItemChanged(index);
                    }

                    AppLog.log(SurveyEditActivity.getClassName(SurveyEditActivity.this),
                            "question = " + SurveyEditActivity.getItemList(SurveyEditActivity.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    static Calendar getEndCalendar(SurveyEditActivity activity) {
        return activity.endCalendar;
    }

    static void setEditMode(SurveyEditActivity activity, String editMode) {
        activity.editMode = editMode;
    }

    static TimePickerDialog getEndTimePicker(SurveyEditActivity activity) {
        return activity.endTimePicker;
    }

    static void handleCameraPhoto(SurveyEditActivity activity, File file) {
        // Only records the camera file; onActivityResult reads it when the capture returns.
        activity.cameraFile = file;
    }

    static String getEndDate(SurveyEditActivity activity) {
        return activity.endDate;
    }

    static void setQuestionList(SurveyEditActivity activity, List questionList) {
        activity.questionList = questionList;
    }

    static String getEndTime(SurveyEditActivity activity) {
        return activity.endTime;
    }

    static void setStartDatePicker(SurveyEditActivity activity, DatePickerDialog startDatePicker) {
        activity.startDatePicker = startDatePicker;
    }

    public void sendSurvey() {
        // Builds the save request from the form and questionList and posts it. An exception closes
        // the progress dialog and clears isSubmitting.
        try {
            final JSONObject param = new JSONObject();
            param.put("name", inputEdit.getText().toString());
            param.put("memo", descriptionInput.getText().toString());

            // The spinner position indexes imptOptions; a failure there is logged and the request
            // goes on without impt.
            final int selectedIndex = spinner.getSelectedItemPosition();
            try {
                param.put("impt", imptOptions.getJSONObject(selectedIndex).opt("value"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            param.put("cover", coverPath);
            param.put("status", surveyType);
            // Start and end go out as the twelve-digit yyyyMMddHHmm strings.
            param.put("stime", startDate.concat(startTime));

            param.put("etime", endDate.concat(endTime));

            // Mail sending follows the mail checkbox.
            param.put("send_mail", mailCheckBox.isChecked() ? "1" : "0");
            param.put("registered", regSwitch.isChecked() ? "1" : "0");

            final JSONArray sendto = new JSONArray();
            // An unregistered survey sends an empty sendto array.
            if (regSwitch.isChecked()) {
                JSONObject item, subItem;
                for (int i = 0; i < targetItems.size(); i++) {
                    item = (JSONObject) targetItems.get(i);
                    subItem = new JSONObject();

                    if (item.has("area_no") && item.optString("area_no").length() > 0)
                        subItem.put("area_no", item.opt("area_no"));

                    // city_id and stdid are copied whenever present; the other keys only when
                    // non-empty.
                    if (item.has("city_id"))
                        subItem.put("city_id", item.opt("city_id"));

                    if (item.has("schtype") && item.optString("schtype").length() > 0)
                        subItem.put("schtype", item.opt("schtype"));

                    if (item.has("schno") && item.optString("schno").length() > 0)
                        subItem.put("schno", item.opt("schno"));

                    if (item.has("pos_id") && item.optString("pos_id").length() > 0)
                        subItem.put("pos_id", item.opt("pos_id"));

                    if (item.has("grade") && item.optString("grade").length() > 0)
                        subItem.put("grade", item.opt("grade"));

                    if (item.has("role") && item.optString("role").length() > 0)
                        subItem.put("role", item.opt("role"));

                    if (item.has("clsno") && item.optString("clsno").length() > 0)
                        subItem.put("clsno", item.opt("clsno"));

                    if (item.has("stdid"))
                        subItem.put("stdid", item.opt("stdid"));

                    sendto.put(subItem);
                }
            }
            param.put("sendto", sendto);
            param.put("par_multi_reply", anonymousSwitch.isChecked() ? "1" : "0");
            param.put("teaidno", accountData.getIdNo());
            param.put("teaname", accountData.getName());

            final JSONArray questions = new JSONArray();
            JSONObject question;
            // Works on the stored question objects themselves: index is set to the list position,
            // type_name and upload are removed, and for a matrix the square_value copies added to
            // each row for display are stripped.
            for (int i = 0; i < questionList.size(); i++) {
                question = (JSONObject) questionList.get(i);
                if (question.optString("type").equals("square")) {
                    final JSONArray keys = question.optJSONArray("value");
                    if(keys != null) {
                        for (int j = 0; j < keys.length(); j++) {
                            keys.getJSONObject(j).remove("square_value");
                        }
                    }
                }
                question.put("index", i);
                question.remove("type_name");
                question.remove("upload");
                // A copy sends no question uuids.
                if(isCopy) {
                    question.remove("uuid");
                }
                questions.put(question);
            }
            // While editing, the deletion markers follow the live questions.
            if(isEdit) {
                for (int i = 0; i < itemList2.size(); i++) {
                    questions.put((JSONObject) itemList2.get(i));
                }
            }
            param.put("question", questions);
            if(isEdit) {
                param.put("uuid", surveyUuid);
            }

            new SurveyApiClient(this).saveSurvey(GlobalConfig.getInstance().getTargetUrlBase(),
                    param, GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog != null) progressDialog.dismiss();
            isSubmitting = false;
        }
    }

    @Override
    public void onApiResponse(JSONArray data, String code, JSONObject object) throws JSONException {

        // Routes replies by code; any code not listed is handled as an upload tag such as
        // question_2 or cover_0.
        AppLog.log(className, "ApiName = " + code + " para = " + data);
        switch (code) {
            case "getGroup":
                loadGroups(data);
                break;
            case "getOption":
                loadFilters(object);
                break;
            case "getList":
                imptOptions = object.optJSONArray("impt_array");

                // The spinner gets the import titles before bindSurvey sets its position.
                final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                        R.layout.spinner_item, getImportTitles());
                spinner.setAdapter(adapter2);

                // An empty result binds null, which builds the type tags but leaves the form as
                // new.
                bindSurvey(data.length() > 0 ? data.getJSONObject(0) : null);

                break;
            case "insertList":
                progressDialog.dismiss();
                setResult(RESULT_OK);
                // A positive value means success. With the copy box and registration both on, the
                // recipients are next saved as a group and the screen closes on insertGroup;
                // otherwise it closes now with a copy, edit or new message.
                if (data.getJSONObject(0).optInt("value") > 0) {
                    if(allowCopyCheckBox.isChecked() && regSwitch.isChecked()) {
                        publishSurvey();
                    } else {
                        if (isCopy) {
                            Toast.makeText(this, "複製成功", Toast.LENGTH_LONG).show();
                            finish();
                        } else if (isEdit) {
                            Toast.makeText(this, "編輯成功", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(this, "新增成功", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                } else {
                    // A rejected save shows the server message and clears isSubmitting so the user
                    // can try again.
                    final String msg = object.optString("message");
                    isSubmitting = false;
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                break;
            case "insertGroup":
                if(isCopy) {
                    Toast.makeText(this, "複製成功", Toast.LENGTH_LONG).show();
                    finish();
                } else if(isEdit) {
                    Toast.makeText(this, "編輯成功", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(this, "新增成功", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                onUploadResult(data, code);
        }
    }

    protected void uploadImage(String path, String target) {
        // Starts an upload whose target tag comes back as the response code. Offline, it shows a
        // toast, closes the progress dialog and clears isSubmitting.
        if (GlobalConfig.getInstance().isNetworkAvailable(this)) {
            final FileUploadTask task = new FileUploadTask(this);
            JSONObject option = new JSONObject();
            try {
                option.put("file", path);
                option.put("folder_name", "web-survey123");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            task.upload(target,
                    GlobalConfig.getInstance().getTargetUrlBase(),
                    option,
                    GlobalConfig.getInstance().getAccessToken(),
                    path);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            isSubmitting = false;
        }
    }

    public void onLeftButtonClick() {
        // Step back one page, or leave when already on the first one
        if (selectedIndex > 0) {
            // Decrements before showing, so from section 2 it shows section 1.
            showSection(--selectedIndex);
            tabFragment.refreshTab(selectedIndex);
        } else {
            finish();
        }
    }

    public void onRightButtonClick() {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initialize, because bindViews looks the views up.
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_survey_edit);
        initialize();
    }


    @Override
    public void onTabSelected(int position) {

        // Section names, not positions, pick the layout. Entering question design copies the title
        // and description into its header; entering publish copies the title into its footer.
        selectedIndex = position;
        String name = ((JSONObject) itemList.get(position)).optString("name");
        switch (name) {
            case "題目設計":
                layout.setVisibility(View.GONE);
                questionLayout.setVisibility(View.VISIBLE);
                publishLayout.setVisibility(View.GONE);
                questionTitleText.setText(inputEdit.getText().toString());
                descLabel.setText(descriptionInput.getText().toString());
                break;
            case "問卷設定":
                layout.setVisibility(View.VISIBLE);
                questionLayout.setVisibility(View.GONE);
                publishLayout.setVisibility(View.GONE);
                break;
            case "發布問卷":
                layout.setVisibility(View.GONE);
                questionLayout.setVisibility(View.GONE);
                publishLayout.setVisibility(View.VISIBLE);
                footerLabel.setText(inputEdit.getText().toString());
                break;
        }
    }

    public void onBackClicked() {
        goBack();
    }

    public void setupTabs() {
        // Builds three tabs from JSON objects passed as strings and adds or replaces the tab
        // fragment. The shown count is the tab count capped at four, here 3.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentById(R.id.switchTabLayout);
        itemList = new ArrayList<JSONObject>();
        try {
            JSONObject json1 = new JSONObject();
            json1.put("name", "問卷設定");
            itemList.add(json1);
            JSONObject json2 = new JSONObject();
            json2.put("name", "題目設計");
            itemList.add(json2);
            JSONObject json3 = new JSONObject();
            json3.put("name", "發布問卷");
            itemList.add(json3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String[] tabItems = new String[itemList.size()];
        for (int i = 0; i < itemList.size(); i++) {
            tabItems[i] = ((JSONObject) itemList.get(i)).toString();
        }
        int dspTabCount = tabItems.length >= 4 ? 4 : tabItems.length;
        tabFragment = TabFragment.newInstance(tabItems, 0, dspTabCount, 12);

        if (prev == null) {
            ft.add(R.id.switchTabLayout, tabFragment);
            ft.commit();
        } else {
            ft.replace(R.id.switchTabLayout, tabFragment);
            ft.commit();
        }
    }

    @Override
    public void onFailure(JSONObject result, String tag) {
        // Failures other than uploads show the text after the first colon, so "E01:名稱重複" shows
        // "名稱重複". Upload failures also close the progress dialog and clear isSubmitting.
        try {
            String[] tags = tag.split("_");
            if (!tags[0].equals("question") && !tags[0].equals("cover")) {
                if (progressDialog != null) progressDialog.dismiss();
                String message;
                if (result.has("message")) {
                    message = result.getString("message");
                } else {
                    message = getString(R.string.unkoown_error);
                }
                String errorText = message.substring(message.indexOf(":") + 1);
                new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorText)
                        .setPositiveButton(R.string.confirm, null).show();
            } else {
                progressDialog.dismiss();
                isSubmitting = false;
                String title = getString(R.string.error);
                String message;
                if (result.has("message")) {
                    message = result.getString("message");
                } else {
                    message = getString(R.string.unkoown_error);
                }
                String errorText = message.substring(message.indexOf(":") + 1);
                // upload rejected by the file type whitelist
                if (errorText.contains("白名單")) {
                    title = getString(R.string.notice);
                    errorText = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳";
                }
                final String dialogTitle = title;
                final String dialogMessage = errorText;
                // The dialog is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(SurveyEditActivity.this).setTitle(dialogTitle).setMessage(dialogMessage)
                                .setPositiveButton(R.string.confirm, null).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 9981 is the camera result. On RESULT_OK the captured file is processed and its
        // path used like a picked photo, routed by editMode.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            String path = "";
            // result of taking a photo
            if (requestCode == 9981) {
                if (resultCode == RESULT_OK) {
                    File file = cameraFile;
                    if (file != null) {
                        cameraHelper.handleImage(file);
                        path = cameraFile.getAbsolutePath();
                    }
                }
                if (editMode.equals("survey") && !path.isEmpty()) {
                    Glide.with(this).load(path).into(coverPreview);
                    Glide.with(this).load(path).into(coverImage);
                    coverPath = path;
                    hasSurveyCover = true;
                } else if (editMode.equals("question") && !path.isEmpty()) {
                    currentItem.put("upload", true);
                    currentItem.put("cover", path);
                    Glide.with(this).load(path).into(picImage);
                    coverLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press is handled, stepping back one section before
        // closing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void loadSurveyList() {
        // Sends an empty body to the list endpoint; the reply arrives through onApiResponse.
        try {
            SurveyApiClient api = new SurveyApiClient(this);
            api.requestList(GlobalConfig.getInstance().getServerUrl(), new JSONObject(), GlobalConfig.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadSurveyDetail() {
        // Sends the survey uuid, which is empty for a new survey.
        try {
            JSONObject json = new JSONObject();
            json.put("uuid", surveyUuid);
            SurveyApiClient api = new SurveyApiClient(this);
            api.requestDetail(GlobalConfig.getInstance().getServerUrl(), json, GlobalConfig.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadSchoolOptions() {
        // Asks for area, city, role, relation, school type, school, grade and position lists, each
        // flag set to "1", in webapi form.
        JSONObject json = new JSONObject();
        try {
            json.put("area", "1");
            json.put("city", "1");
            json.put("role", "1");
            json.put("relation", "1");
            json.put("schtype", "1");
            json.put("school", "1");
            json.put("grade", "1");
            json.put("schpos", "1");
            json.put("return_type", "webapi");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SurveyApiClient api = new SurveyApiClient(this);
        api.requestOptions(GlobalConfig.getInstance().getServerUrl(), json, GlobalConfig.getInstance().getToken());
    }

    /**
     * When regSwitch is off, "sendto" is an empty array. When it is on, each entry in targetItems
     * gives one object in the same order. Most keys are copied only when they are non-empty, while
     * city_id and stdid are copied whenever present. A person with none of these keys still adds
     * an empty object.
     */
    public void publishSurvey() {
        try {
            JSONObject json = new JSONObject();
            // groupName comes from the group dialog.
            json.put("group_name", groupName);
            JSONArray array = new JSONArray();
            if (regSwitch.isChecked()) {
                for (int i = 0; i < targetItems.size(); i++) {
                    JSONObject person = (JSONObject) targetItems.get(i);
                    JSONObject obj = new JSONObject();
                    if (person.has("area_no") && person.optString("area_no").length() > 0) {
                        obj.put("area_no", person.opt("area_no"));
                    }
                    if (person.has("city_id")) {
                        obj.put("city_id", person.opt("city_id"));
                    }
                    if (person.has("schtype") && person.optString("schtype").length() > 0) {
                        obj.put("schtype", person.opt("schtype"));
                    }
                    if (person.has("schno") && person.optString("schno").length() > 0) {
                        obj.put("schno", person.opt("schno"));
                    }
                    if (person.has("pos_id") && person.optString("pos_id").length() > 0) {
                        obj.put("pos_id", person.opt("pos_id"));
                    }
                    if (person.has("grade") && person.optString("grade").length() > 0) {
                        obj.put("grade", person.opt("grade"));
                    }
                    if (person.has("role") && person.optString("role").length() > 0) {
                        obj.put("role", person.opt("role"));
                    }
                    if (person.has("clsno") && person.optString("clsno").length() > 0) {
                        obj.put("clsno", person.opt("clsno"));
                    }
                    if (person.has("stdid")) {
                        obj.put("stdid", person.opt("stdid"));
                    }
                    array.put(obj);
                }
            }
            json.put("sendto", array);
            SurveyApiClient api = new SurveyApiClient(this);
            // Goes to the server URL with the global token, as the other lookups do.
            api.requestSaveGroup(GlobalConfig.getInstance().getServerUrl(), json, GlobalConfig.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the questions for design. Every call reads questionList through getItemList, so a list
     * swapped in by setQuestionList is picked up.
     */
    class QuestionAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public QuestionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void moveItem(int from, int to) {
            // Swaps neighbouring entries in questionList and animates the move; the indices are
            // renumbered when the drag ends.
            Collections.swap(getItemList(SurveyEditActivity.this), from, to);
            getQuestionAdapter(SurveyEditActivity.this).notifyItemMoved(from, to);
        }

        @Override
        public int getItemCount() {
            return getItemList(SurveyEditActivity.this).size();
        }

        @Override
        public int getItemViewType(int position) {
            // View types follow typeKeys order; an unknown type falls back to 0, the text row.
            JSONObject item = (JSONObject) getItemList(SurveyEditActivity.this).get(position);
            String type = item.optString("type");
            switch (type) {
                case "text":
                    return 0;
                case "radio":
                    return 1;
                case "checkbox":
                    return 2;
                case "square":
                    return 3;
                case "number":
                    return 4;
                case "ratingbar":
                    return 5;
                case "date":
                    return 6;
                case "introduction":
                    return 7;
                case "page":
                    return 8;
                default:
                    return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            QuestionViewHolder viewHolder = (QuestionViewHolder) holder;
            JSONObject item = (JSONObject) getItemList(SurveyEditActivity.this).get(position);
            String type = item.optString("type");
            String title = item.optString("name");
            String picUrl = item.optString("cover");
            boolean upload = item.optBoolean("upload");
            String nec = item.optString("necessary");
            // A required question gets a red ＊ after its title: "姓名" becomes "姓名＊" with the span
            // over character 2 only.
            SpannableString titleStr = new SpannableString(String.format("%s", title));
            if (nec.equals("1")) {
                titleStr = new SpannableString(String.format("%s＊", title));
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
                titleStr.setSpan(colorSpan, title.length(), title.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Rows join cover to getServerUrl, while the dialogs join it to getTargetUrlBase.
            String imagePath = GlobalConfig.getInstance().getServerUrl().concat(picUrl);
            // Row numbers are one-based and padded: position 0 shows "01", position 9 shows "10".
            String indexStr = String.format("%d", position + 1);
            if (position < 9) {
                indexStr = "0".concat(indexStr);
            }

            // Page markers show their delete button and move leftBar to the right of it.
            if (type.equals("page")) {
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = viewHolder.leftBar.getLayoutParams();
                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) params;
                rlParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rlParams.addRule(RelativeLayout.RIGHT_OF, R.id.delBtn);
            } else if (type.equals("introduction")) {
                String introduction = item.optString("introduction");
                viewHolder.titleText.setText(titleStr);
                viewHolder.introText.setText(introduction);
                if (!picUrl.isEmpty()) {
                    if (upload) {
                        Glide.with(SurveyEditActivity.this).load(picUrl).into(viewHolder.coverImage);
                    } else {
                        Glide.with(SurveyEditActivity.this).load(imagePath).into(viewHolder.coverImage);
                    }
                    viewHolder.coverImage.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.coverImage.setVisibility(View.GONE);
                }
            } else {
                viewHolder.indexText.setText(indexStr);
                viewHolder.titleText.setText(titleStr);
                if (!picUrl.isEmpty()) {
                    if (upload) {
                        Glide.with(SurveyEditActivity.this).load(picUrl).into(viewHolder.coverImage);
                    } else {
                        Glide.with(SurveyEditActivity.this).load(imagePath).into(viewHolder.coverImage);
                    }
                    viewHolder.coverImage.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.coverImage.setVisibility(View.GONE);
                }
                String memo = item.optString("memo");
                viewHolder.memoText.setText(memo);
                switch (type) {
                    case "text":
                        break;
                    case "radio": {
                        JSONArray option = item.optJSONArray("value");
                        if (option != null) {
                            viewHolder.optionList.setLayoutManager(new LinearLayoutManager(SurveyEditActivity.this, RecyclerView.VERTICAL, false));
                            OptionAdapter adapter = new OptionAdapter(SurveyEditActivity.this, option, type);
                            // Radio choices get the question and its position so their link button
                            // can open the skip-logic dialog.
                            adapter.setSelection(item, position);
                            viewHolder.optionList.setAdapter(adapter);
                        }
                        break;
                    }
                    case "checkbox": {
                        JSONArray option = item.optJSONArray("value");
                        if (option != null) {
                            viewHolder.optionList.setLayoutManager(new LinearLayoutManager(SurveyEditActivity.this, RecyclerView.VERTICAL, false));
                            OptionAdapter adapter = new OptionAdapter(SurveyEditActivity.this, option, type);
                            viewHolder.optionList.setAdapter(adapter);
                        }
                        break;
                    }
                    case "square": {
                        JSONArray option = item.optJSONArray("value");
                        JSONArray square_values = item.optJSONArray("square_value");
                        if (option != null) {
                            // Each row object gets the question's square_value array so its nested
                            // list can show the columns; sendSurvey strips these copies.
                            for (int i = 0; i < option.length(); i++) {
                                try {
                                    JSONObject bean = option.getJSONObject(i);
                                    bean.put("square_value", square_values);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            viewHolder.optionList.setLayoutManager(new LinearLayoutManager(SurveyEditActivity.this, RecyclerView.VERTICAL, false));
                            OptionAdapter adapter = new OptionAdapter(SurveyEditActivity.this, option, type);
                            viewHolder.optionList.setAdapter(adapter);
                        }
                        break;
                    }
                    case "number":
                        break;
                    case "ratingbar": {
                        int stars = item.optInt("num_stars");
                        viewHolder.ratingBar.setNumStars(stars);
                        break;
                    }
                    case "date":
                        break;
                    case "introduction":
                        break;
                    default:
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View itemView;
            switch (viewType) {
                // Text and number share one layout, and radio, checkbox and matrix share another.
                case 0:
                case 4:
                    itemView = inflater.inflate(R.layout.models_survey_edit_question_text_item, parent, false);
                    viewHolder = new QuestionViewHolder(itemView);
                    break;
                case 1:
                case 2:
                case 3:
                    itemView = inflater.inflate(R.layout.models_survey_edit_question_radio_item, parent, false);
                    viewHolder = new QuestionViewHolder(itemView);
                    break;
                case 5:
                    itemView = inflater.inflate(R.layout.models_survey_edit_question_ratingbar_item, parent, false);
                    viewHolder = new QuestionViewHolder(itemView);
                    break;
                case 6:
                    itemView = inflater.inflate(R.layout.models_survey_edit_question_date_item, parent, false);
                    viewHolder = new QuestionViewHolder(itemView);
                    break;
                case 7:
                    itemView = inflater.inflate(R.layout.models_survey_edit_question_introduction_item, parent, false);
                    viewHolder = new QuestionViewHolder(itemView);
                    break;
                case 8:
                    itemView = inflater.inflate(R.layout.models_survey_edit_divider, parent, false);
                    viewHolder = new QuestionViewHolder(itemView);
                    break;
                default:
                    itemView = null;
                    viewHolder = new QuestionViewHolder(itemView);
            }
            return viewHolder;
        }

        /**
         * Every view type uses this holder, so the instanceof test in dragHelper passes for each
         * row.
         */
        class QuestionViewHolder extends RecyclerView.ViewHolder {
            ImageView moveButton;
            ImageView deleteButton, editButton;
            AlleTextView indexText, titleText, introText;
            EditText answerInput;
            RecyclerView optionList;
            RatingBar ratingBar;
            ImageView coverImage;
            AlleTextView leftBar, memoText;

            QuestionViewHolder(View itemView) {
                super(itemView);
                deleteButton = itemView.findViewById(R.id.delBtn);
                moveButton = itemView.findViewById(R.id.moveBtn);
                editButton = itemView.findViewById(R.id.editBtn);
                indexText = itemView.findViewById(R.id.indexText);
                titleText = itemView.findViewById(R.id.titleText);
                answerInput = itemView.findViewById(R.id.editText);
                optionList = itemView.findViewById(R.id.recyclerView);
                ratingBar = itemView.findViewById(R.id.ratingBar);
                introText = itemView.findViewById(R.id.introText);
                coverImage = itemView.findViewById(R.id.coverImage);
                leftBar = itemView.findViewById(R.id.leftBar);
                memoText = itemView.findViewById(R.id.memoText);
                // Edit and delete are hidden when the survey has responses; the flag is read when
                // a holder is made.
                if (isEditing2(SurveyEditActivity.this)) {
                    deleteButton.setVisibility(View.INVISIBLE);
                    editButton.setVisibility(View.INVISIBLE);
                }
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A negative position means the row is no longer bound.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        // While editing a saved survey, a question with a uuid leaves a deletion
                        // marker in itemList2 for sendSurvey.
                        if (isEditing(SurveyEditActivity.this)) {
                            JSONObject object = (JSONObject) getItemList(SurveyEditActivity.this).get(getAdapterPosition());
                            JSONObject json = new JSONObject();
                            if (object.has("uuid")) {
                                try {
                                    json.put("uuid", object.optString("uuid"));
                                    json.put("isdel", true);
                                    getPositionItems(SurveyEditActivity.this).add(json);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // After removal the indices are renumbered from 0, so removing the second
                        // of three leaves 0 and 1.
                        getItemList(SurveyEditActivity.this).remove(getAdapterPosition());
                        for (int i = 0; i < getItemList(SurveyEditActivity.this).size(); i++) {
                            try {
                                ((JSONObject) getItemList(SurveyEditActivity.this).get(i)).put("index", i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        notifyDataSetChanged();
                    }
                });

                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject bean = (JSONObject) getItemList(SurveyEditActivity.this).get(getAdapterPosition());
                        String type = bean.optString("type");
                        // Page markers have no edit dialog and fall to default.
                        switch (type) {
                            case "text":
                                callBuildItem(SurveyEditActivity.this, bean, false);
                                break;
                            case "radio":
                                callBuildSection(SurveyEditActivity.this, bean, false);
                                break;
                            case "checkbox":
                                callBuildSection(SurveyEditActivity.this, bean, false);
                                break;
                            case "square":
                                callBuildAnswer(SurveyEditActivity.this, bean, false);
                                break;
                            case "number":
                                callBuildItem(SurveyEditActivity.this, bean, false);
                                break;
                            case "ratingbar":
                                callBuildTarget(SurveyEditActivity.this, bean, false);
                                break;
                            case "date":
                                callBuildItem(SurveyEditActivity.this, bean, false);
                                break;
                            case "introduction":
                                callBuildPage(SurveyEditActivity.this, bean, false);
                                break;
                            default:
                        }
                    }
                });
            }
        }
    }

    // 對象列表 adapter
    class TypeAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public TypeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Rows are the recipients in targetItems.
            return SurveyEditActivity.getSurveyTargets(SurveyEditActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Each row joins the non-empty display names with leading spaces, in the same order as
            // showGroupDialog.
            JSONObject obj = (JSONObject) SurveyEditActivity.getSurveyTargets(SurveyEditActivity.this).get(position);
            PersonViewHolder vh = (PersonViewHolder) viewHolder;

            String area = obj.optString("area_name");
            String city = obj.optString("city_name");
            String type = obj.optString("schtype_name");
            String sch = obj.optString("school_name");
            String pos = obj.optString("schpos_name");
            String grade = obj.optString("grade_name");
            String role = obj.optString("role_name");
            String select = obj.optString("std_name");

            String out = "";
            if (!area.isEmpty()) {
                out += " ".concat(area);
            }
            if (!city.isEmpty()) {
                out += " ".concat(city);
            }
            if (!type.isEmpty()) {
                out += " ".concat(type);
            }
            if (!sch.isEmpty()) {
                out += " ".concat(sch);
            }
            if (!pos.isEmpty()) {
                out += " ".concat(pos);
            }
            if (!grade.isEmpty()) {
                out += " ".concat(grade);
            }
            if (!role.isEmpty()) {
                out += " ".concat(role);
            }
            if (!select.isEmpty()) {
                out += " ".concat(select);
            }

            vh.titleText.setText(out);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_app_channel_edit_person_item, parent, false);
            return new PersonViewHolder(view);
        }

        class PersonViewHolder extends RecyclerView.ViewHolder {

            AlleTextView titleText;
            ImageView delBtn;

            PersonViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.titleText);
                delBtn = view.findViewById(R.id.delBtn);

                // Delete is hidden when cron_status is not "0"; the status is read when a holder
                // is made.
                if(!SurveyEditActivity.getSelectedRole(SurveyEditActivity.this).equals("0"))
                {
                    delBtn.setVisibility(View.INVISIBLE);
                }
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SurveyEditActivity.getSurveyTargets(SurveyEditActivity.this).remove(getAdapterPosition());
                        TypeAdapter.this.notifyDataSetChanged();
                    }
                });

            }
        }
    }

    // 選項 adapter
    class ChoiceEditAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public ChoiceEditAdapter(Context context) {
            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getItemCount() {
            // Rows come from optionList, which each choice or matrix dialog replaces when it
            // opens.
            return SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ChoiceEditViewHolder vh = (ChoiceEditViewHolder) viewHolder;
            JSONObject json = (JSONObject) SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this).get(position);

            String indexTxt = String.format("%d.", position + 1);
            String name = json.optString("name");

            vh.indexText.setText(indexTxt);
            vh.editText.setText(name);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_survey_edit_question_choice_item, parent, false);
            return new ChoiceEditViewHolder(view);
        }

        class ChoiceEditViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            AlleTextView indexText;
            EditText editText;
            CardView delBtn;

            ChoiceEditViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                indexText = view.findViewById(R.id.indexText);
                editText = view.findViewById(R.id.editText);
                delBtn = view.findViewById(R.id.delBtn);

                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this).remove(getAdapterPosition());
                        ChoiceEditAdapter.this.notifyDataSetChanged();
                    }
                });

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Typing writes the name straight into the choice object at this row.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject json = (JSONObject) SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this)
                                .get(getAdapterPosition());
                        try {
                            json.put("name", s.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        }
    }

    //選項 adapter
    class ChoiceOptionAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public ChoiceOptionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Rows come from optionItems2, the matrix columns.
            return SurveyEditActivity.getRoleList(SurveyEditActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ChoiceOptionViewHolder vh = (ChoiceOptionViewHolder) viewHolder;
            JSONObject json = (JSONObject) SurveyEditActivity.getRoleList(SurveyEditActivity.this).get(position);

            String name = json.optString("name");

            vh.editText.setText(name);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_survey_edit_question_choice_item, parent, false);
            return new ChoiceOptionViewHolder(view);
        }

        class ChoiceOptionViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            AlleTextView indexText;
            EditText editText;
            CardView delBtn;

            ChoiceOptionViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                indexText = view.findViewById(R.id.indexText);
                editText = view.findViewById(R.id.editText);
                delBtn = view.findViewById(R.id.delBtn);

                // Columns carry no number.
                indexText.setVisibility(View.GONE);

                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SurveyEditActivity.getRoleList(SurveyEditActivity.this).remove(getAdapterPosition());
                        ChoiceOptionAdapter.this.notifyDataSetChanged();
                    }
                });

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject json = (JSONObject) SurveyEditActivity.getRoleList(SurveyEditActivity.this)
                                .get(getAdapterPosition());
                        try {
                            json.put("name", s.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        }
    }

    // skip to item adapter
    class RowAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public RowAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Rows come from choiceList, built by the skip-logic dialog.
            return SurveyEditActivity.getItemList2(SurveyEditActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SkipLogicViewHolder vh = (SkipLogicViewHolder) viewHolder;
            JSONObject json = (JSONObject) SurveyEditActivity.getItemList2(SurveyEditActivity.this).get(position);

            boolean selected = json.optBoolean("selected");
            String title = json.optString("name");

            vh.titleText.setText(title);
            vh.titleText.setSelected(selected);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_survey_edit_question_skip_logic_item, parent, false);
            return new SkipLogicViewHolder(view);
        }

        class SkipLogicViewHolder extends RecyclerView.ViewHolder {

            AlleTextView titleText;

            SkipLogicViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.titleText);
                titleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        try {
                            // Single choice: every selected flag is cleared, then the tapped row
                            // is set.
                            for (int i = 0; i < SurveyEditActivity.getItemList2(SurveyEditActivity.this).size(); i++) {
                                JSONObject obj = (JSONObject) SurveyEditActivity.getItemList2(SurveyEditActivity.this).get(i);
                                obj.put("selected", false);
                            }

                            JSONObject current = (JSONObject) SurveyEditActivity.getItemList2(SurveyEditActivity.this)
                                    .get(getAdapterPosition());
                            current.put("selected", true);

                            RowAdapter.this.notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    // 選項(單選、多選鍵、方塊鍵) adapter
    class OptionAdapter extends RecyclerView.Adapter {
        private final String valueType;
        /**
         * Holds the objects taken from the JSONArray, so changes to them reach the question.
         */
        private final List<JSONObject> items = new ArrayList<>();
        private final LayoutInflater inflater;
        /**
         * Question and list position set by setSelection for radio questions and passed on to the
         * skip-logic dialog.
         */
        private JSONObject selectedItem;
        private int selectedPosition;

        public OptionAdapter(Context context, JSONArray array, String valueType) {
            inflater = LayoutInflater.from(context);

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        items.add(array.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            this.valueType = valueType;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ValueViewHolder vh = (ValueViewHolder) viewHolder;
            JSONObject json = items.get(position);

            String name = json.optString("name");
            // checkbox shows names; square nests a square_radio adapter over the row's columns;
            // square_radio hides the link views; radio shows its skip target.
            switch (valueType) {
                case "checkbox":
                    vh.checkBox.setText(name);
                    break;
                case "square":
                    vh.titleText.setText(name);
                    JSONArray array = json.optJSONArray("square_value");
                    AppLog.log(SurveyEditActivity.getClassName(SurveyEditActivity.this), "square_value = " + array);
                    if (array != null) {
                        vh.recyclerView.setLayoutManager(new LinearLayoutManager(SurveyEditActivity.this, RecyclerView.VERTICAL, false));
                        vh.recyclerView.setAdapter(new OptionAdapter(SurveyEditActivity.this, array, "square_radio"));
                    }
                    break;
                case "square_radio":
                    vh.radioButton.setText(name);
                    vh.linkBtn.setVisibility(View.GONE);
                    vh.linkText.setVisibility(View.GONE);
                    break;
                case "radio":
                    boolean hasSkipLogic = json.has("skip_logic");
                    // skip_logic is a zero-based index, so 4 reads 跳至 第05題; numbers below 10 are
                    // padded.
                    int linkPos = json.optInt("skip_logic") + 1;
                    vh.radioButton.setText(name);
                    if (hasSkipLogic) {
                        vh.linkBtn.setImageResource(R.drawable.icon_link_green);
                        vh.linkText.setVisibility(View.VISIBLE);
                        String linkTxt = String.valueOf(linkPos);
                        String demo = String.format("跳至 第%s題", linkPos < 10 ? "0".concat(linkTxt) : linkTxt);
                        vh.linkText.setText(demo);

                    } else {
                        vh.linkBtn.setImageResource(R.drawable.icon_link_blue);
                        vh.linkText.setVisibility(View.GONE);
                    }
                    vh.linkBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // position here is the choice's row, and selectedPosition is the
                            // question's place in questionList.
                            SurveyEditActivity.callBuildOption(SurveyEditActivity.this, selectedItem, position, selectedPosition);
                        }
                    });

                    break;

            }
        }

        public void setSelection(JSONObject item, int position) {

            this.selectedItem = item;
            this.selectedPosition = position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // square_radio reuses the radio value layout.
            View view = null;
            if (valueType.equals("radio")) {
                view = inflater.inflate(R.layout.models_survey_edit_question_radio_value_item, parent, false);
            } else if (valueType.equals("checkbox")) {
                view = inflater.inflate(R.layout.models_survey_edit_question_checkbox_value_item, parent, false);
            } else if (valueType.equals("square")) {
                view = inflater.inflate(R.layout.models_survey_edit_question_square_value_item, parent, false);
            } else if (valueType.equals("square_radio")) {
                view = inflater.inflate(R.layout.models_survey_edit_question_radio_value_item, parent, false);
            }
            return new ValueViewHolder(view);
        }

        class ValueViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;

            RadioButton radioButton;
            ImageView linkBtn;
            AlleTextView linkText;
            CheckBox checkBox;

            AlleTextView titleText;
            RecyclerView recyclerView;

            ValueViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);

                radioButton = view.findViewById(R.id.radioButton);
                linkBtn = view.findViewById(R.id.linkBtn);
                linkText = view.findViewById(R.id.linkText);

                checkBox = view.findViewById(R.id.checkBox);
                titleText = view.findViewById(R.id.titleText);
                recyclerView = view.findViewById(R.id.recyclerView);

            }
        }
    }

    static String getSelectedRole(SurveyEditActivity instance) {
        // Returns cronStatus.
        return instance.cronStatus;
    }

    static AlleTextView getDateView(SurveyEditActivity instance) {
        return instance.dateView;
    }

    static AlleTextView getRangeLabelView(SurveyEditActivity instance) {
        return instance.parText;
    }

    static String getQueryType(SurveyEditActivity instance) {
        // Returns appKey.
        return instance.appKey;
    }

    static EditText getInputEdit(SurveyEditActivity instance) {
        return instance.inputEdit;
    }

    static TabFragment getTabFragment(SurveyEditActivity instance) {
        return instance.tabFragment;
    }

    static JSONObject getEditingQuestion(SurveyEditActivity instance) {
        return instance.currentItem;
    }

    static List getItemList(SurveyEditActivity instance) {
        // Returns questionList, as getQuestionList does.
        return instance.questionList;
    }

    static List getSelectedTargets(SurveyEditActivity instance) {
        // Returns optionList, the choices of the open dialog.
        return instance.optionList;
    }

    static List getPositionItems(SurveyEditActivity instance) {
        // Returns itemList2, the deletion markers.
        return instance.itemList2;
    }

    static boolean isEditing2(SurveyEditActivity instance) {
        // Returns editing, set when the survey has responses, unlike isEditing, which returns
        // isEdit.
        return instance.editing;
    }

    static ArrayList getAreaList(SurveyEditActivity instance) {
        return instance.areaItems;
    }

    static HashMap getAreaMap(SurveyEditActivity instance) {
        return instance.areaMap;
    }

    static ArrayList getCityItems(SurveyEditActivity instance) {
        return instance.cityItems;
    }

    static HashMap getCityMap(SurveyEditActivity instance) {
        return instance.cityMap;
    }

    static UserProfile getPresenter(SurveyEditActivity instance) {
        // Returns the account profile.
        return instance.accountData;
    }

    /** Shows section index (0 settings, 1 question design, 2 publish), as its tab would. */
    private void showSection(int index) {
        onTabSelected(index);
    }

    private void exitSurvey() {
        // Leaves without saving.
        finish();
    }

    private void goBack() {
        onLeftButtonClick();
    }

    @Override
    public void onTopBarBack() {
        // The header back button behaves like the back key; both right-hand header actions call
        // onRightButtonClick, which does nothing.
        onBackClicked();
    }

    @Override
    public void onTopBarAction() {
        onRightButtonClick();
    }

    @Override
    public void onTopBarSecondaryAction() {
        onRightButtonClick();
    }
}
