package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

import account.AccountManager;
import callback.ApiCallback;
import base.BaseActivity;
import app.core.ActivityHost;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;
import flow.FlowViewHolder;
import util.DateUtil;

public class SurveyEditActivity extends BaseActivity implements ApiCallback, ActivityHost, TabSelectListener {
    /**
     * The simple class name used as the log tag. For example, "a.b.SurveyEditActivity" becomes
     * "SurveyEditActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AlleTextView hintView;
    private AlleTextView labelView;
    private AlleTextView statusText;
    private AlleTextView picBtn;
    private AlleTextView endTimeView;
    private AlleTextView endDateText;
    private AlleTextView parText;
    private CheckBox allowCopyCheckBox;
    private CheckBox mailCheckBox;
    private SwitchCompat regSwitch;
    private SwitchCompat anonymousSwitch;
    private ImageView coverImage;
    private ImageView coverPreview;

    private LinearLayout layout;
    private LinearLayout questionLayout;
    private LinearLayout explainBtn;
    private LinearLayout publishLayout;
    private LinearLayout container;
    private CardView backCard;
    private CardView introCard;
    private CardView questionCancelBtn;
    private CardView questionNextBtn;
    private CardView cardView;
    private CardView optionCard;
    private CardView photoCard;
    private RecyclerView pagesRecycler;
    private TagFlowLayout tagLayout;
    private TypeAdapter typeAdapter;
    private QuestionAdapter questionAdapter;
    private AlleTextView dateView;
    private RadioButton selectedRadio = null;
    private final List tagItems = new ArrayList();
    private final String[] typeKeys = new String[]{
            "text", "radio", "checkbox", "square",
            "number", "ratingbar", "date", "introduction",
            "page"
    };
    private final HashMap typeLabels = new HashMap();
    private Spinner spinner;
    private EditText inputEdit;
    private EditText descriptionInput;
    private AlleTextView descLabel;

    private AlleTextView footerLabel;
    private AlleTextView startDateText;

    private RecyclerView optionsRecycler;
    private AlleTextView questionTitleText;
    private ImageView previewImageTwo;
    private boolean isCopy;
    private JSONArray imptOptions = new JSONArray();
    private List optionItems2 = new ArrayList();
    private List questionList = new ArrayList();
    private List choiceList = new ArrayList();

    private final List itemList2 = new ArrayList();
    private String startDate = "";
    private String endDate2 = "";
    private String startTime = "";
    private String endTime = "";
    private final Calendar calendar = Calendar.getInstance();
    private String defaultNecessary = "1";
    private String appKey = "1";
    // Set once the survey already has finished responses
    private boolean editing = false;
    private String cronStatus = "0";
    private String coverPath = "";
    private ArrayList customOptionList = new ArrayList();

    private final ArrayList personList2 = new ArrayList();
    private final ArrayList schoolTypeItems = new ArrayList();
    private final HashMap optionMap = new HashMap();
    private final HashMap schoolMap = new HashMap();
    private final HashMap positionMap = new HashMap();
    private final HashMap gradeMap = new HashMap();
    private final HashMap areaMap = new HashMap();
    private final HashMap cityMap = new HashMap();
    private final HashMap schoolTypeMap = new HashMap();
    private final HashMap classMap = new HashMap();

    /**
     * Fills every section from a survey JSON and then builds the question type tags. The views,
     * adapters and lookup maps must already exist, because they are all used here.
     */
    private void bindSurvey(JSONObject survey) throws JSONException {
        // App keys "3" and "4" always show "發布". For other keys, accounts without publish
        // permission see "送審" instead.
        if (!this.appKey.equals("4") && !this.appKey.equals("3")) {
            if (!AccountManager.getInstance(this).canPublish()) {
                this.hintView.setText("送審");
            } else {
                this.hintView.setText("發布");
            }
        } else {
            this.hintView.setText("發布");
        }
        // With a null survey only the button label and the question type tags are set up. Every
        // field keeps its default.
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
            // A missing par_multi_reply is treated as "1", so parents fill in the survey
            // individually.
            if (multiReply.equals("")) {
                multiReply = "1";
            }
            this.coverPath = cover;
            JSONObject calc = survey.optJSONObject("calc");
            this.cronStatus = survey.optString("cron_status");
            if (calc != null && calc.optInt("finished") > 0) {
                this.editing = true;
            }
            // A copy starts as a fresh survey. The cron status is cleared, and the editing lock
            // set from the finished count just above is lifted, so its questions can be changed.
            if (this.isCopy) {
                this.cronStatus = "0";
                this.editing = false;
            }

            int selectedIndex = 0;
            // The last option whose value equals impt wins. If nothing matches, or imptOptions is
            // still empty, the spinner falls back to index 0.
            for (int index = 0; index < this.imptOptions.length(); index++) {
                if (imptOptions.getJSONObject(index).optString("value").equals(impt)) {
                    selectedIndex = index;
                }
            }
            // The date and time are split at a fixed offset: the first eight characters become the
            // date and the rest become the time. Both stime and etime must have at least eight
            // characters, or substring throws and the rest of the binding is skipped.
            this.startDate = startRaw.substring(0, 8);
            this.startTime = startRaw.substring(8);
            this.endDate2 = endRaw.substring(0, 8);
            this.endTime = endRaw.substring(8);
            this.updateDateTexts();

            this.inputEdit.setText(name);
            this.questionTitleText.setText(name);
            this.footerLabel.setText(name);
            this.descriptionInput.setText(memo);
            this.descLabel.setText(memo);
            this.spinner.setSelection(selectedIndex);
            // Only "1" counts as registered and shows the recipient section. Any other value,
            // including empty, hides it.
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
            // The cover is a relative path appended to the configured base URL. An empty cover
            // leaves both image views as they are.
            if (!cover.isEmpty()) {
                String url = GlobalConfig.getInstance().getTargetUrlBase().concat(cover);
                AppLog.debug(this.className, "url = " + url);
                Glide.with(this).load(url).into(this.coverImage);
                Glide.with(this).load(url).into(this.coverPreview);
            }
            // An unknown status code leaves the status text unchanged.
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
            // Only "1" checks the mail box. Any other value, including empty, clears it.
            if (isSendMail.equals("1")) {
                mailCheckBox.setChecked(true);
            } else {
                mailCheckBox.setChecked(false);
            }
            if (sendTo != null) {
                for (int i = 0; i < sendTo.length(); i++) {
                    try {
                        JSONObject sendItem = sendTo.getJSONObject(i);
                        // The item is copied by serialising and reparsing it. The display names
                        // added below therefore go into the copy, and the sendto array in the
                        // response keeps only its original fields.
                        JSONObject personItem = new JSONObject(sendItem.toString());
                        String roleId = sendItem.optString("role");
                        // The lookup maps must be filled before bindSurvey runs. Otherwise every
                        // name lookup returns null and the entries are kept without names.
                        JSONObject roleObj = (JSONObject) this.optionMap.get(roleId);
                        String subOption = "";
                        if (roleObj != null) {
                            personItem.put("role_name", roleObj.optString("name"));
                            subOption = roleObj.optString("sub_option");
                        }
                        // The sub_option checks use substring matching, so one sub_option can list
                        // several keys and each matching key adds its own name field. A role
                        // missing from optionMap leaves sub_option empty, and the item is then
                        // added with no names at all.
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
                            int cityId = sendItem.optInt("city_id");
                            if (cityId > 0) {
                                // city_id is read as an int, so the lookup key is an autoboxed
                                // Integer. cityMap must be filled with Integer keys, because a
                                // String key of the same digits never matches.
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
                                // stdid is read as an int and looked up as an Integer key, the
                                // same as city_id. The other maps in this loop are keyed by
                                // String.
                                JSONObject classObj = (JSONObject) this.classMap.get(stdId);
                                if (classObj != null) {
                                    personItem.put("std_name", classObj.optString("name"));
                                }
                            }
                        }
                        // Entries are appended, and personList2 is not cleared here. Binding more
                        // than once adds the same recipients again.
                        this.personList2.add(personItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                AppLog.debug(this.className, "personList = " + this.personList2);
                this.typeAdapter.notifyDataSetChanged();
            }
            if (questions != null) {
                for (int index = 0; index < questions.length(); index++) {
                    JSONObject question = questions.getJSONObject(index);
                    // A question that is not a JSON object makes getJSONObject throw. That
                    // exception leaves bindSurvey before the question type tags are built.
                    this.questionList.add(question);
                }
                this.questionAdapter.notifyDataSetChanged();
            }
        }

        // typeKeys is indexed in step with typeNames, so typeNames must not be longer than
        // typeKeys (nine entries). The two arrays must also stay in the same order, or labels get
        // paired with the wrong keys.
        for (int index2 = 0; index2 < this.typeNames.length; index2++) {
            JSONObject typeItem = new JSONObject();
            try {
                typeItem.put("type_name", (Object) this.typeNames[index2]);
                typeItem.put("type", (Object) this.typeKeys[index2]);
                this.typeLabels.put(this.typeKeys[index2], this.typeNames[index2]);
                // tagItems is only appended to. Each call of bindSurvey adds another full set of
                // type tags.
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
                View view = SurveyEditActivity.getInflater(SurveyEditActivity.this)
                        .inflate(R.layout.models_survey_edit_question_type_item, parent, false);
                AlleTextView alleTextView = (AlleTextView) view.findViewById(R.id.titleText);
                alleTextView.setText(object.optString("type_name"));
                return view;
            }
        });
        this.tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {

            @Override
            public boolean onTagClick(View view, int n, FlowViewHolder parent) {
                // A survey with finished responses keeps its questions fixed. Every tag tap is
                // refused with a notice, whatever the question type.
                if (SurveyEditActivity.isEditing(SurveyEditActivity.this)) {
                    new AlertDialog.Builder(SurveyEditActivity.this).setTitle(R.string.notice).setMessage("問卷已有人填寫，不可編輯題目").setPositiveButton(R.string.confirm, null).show();
                    return false;
                } else {
                    JSONObject jSONObject = (JSONObject) SurveyEditActivity.getTagItems(SurveyEditActivity.this).get(n);
                    String typeName = jSONObject.optString("type_name");
                    // This dispatch matches the displayed Chinese label, not the type key.
                    // Changing a label in typeNames silently stops its tag from doing anything,
                    // because unknown labels fall through to default.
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
                            // A page marker is added directly and takes no item object.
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
                    // Returning false in both branches leaves the tag's own selection state
                    // unchanged.
                    return false;
                }
            }
        });
    }

    static RadioButton getSelectedRadio(SurveyEditActivity surveyEditActivity) {
        return surveyEditActivity.selectedRadio;
    }

    /**
     * Writes defaults back into the fields. An empty start date becomes today's date from
     * DateUtil.getToday(8), and an empty time becomes "0000". An end date is never invented: when
     * it is empty, a prompt is shown instead.
     */
    private void updateDateTexts() {
        if (this.startDate.isEmpty()) {
            this.startDate = DateUtil.getToday(8);
        }
        if (this.startTime.isEmpty()) {
            this.startTime = "0000";
        }
        String start = this.startDate.concat(this.startTime);
        start = DateUtil.formatDateTime(start, true, "8");
        this.startDateText.setText(start);
        if (this.endDate2.isEmpty()) {
            this.endDateText.setText("請選擇時間");
        } else {
            // The end time is only defaulted when an end date exists, so an unset end stays fully
            // empty.
            if (this.endTime.isEmpty()) {
                this.endTime = "0000";
            }
            String end = this.endDate2.concat(this.endTime);
            end = DateUtil.formatDateTime(end, true, "8");
            this.endDateText.setText(end);
        }
    }

    static LinearLayout getSendLayout(SurveyEditActivity surveyEditActivity) {
        return surveyEditActivity.container;
    }

    /**
     * Looks up every view used by bindSurvey, so it has to run first.
     */
    private void bindViews() {
        this.layout = (LinearLayout) this.findViewById(R.id.tLayout);
        this.inputEdit = (EditText) this.findViewById(R.id.tTitleEdit);
        this.descriptionInput = (EditText) this.findViewById(R.id.tContentEdit);


        this.spinner = (Spinner) this.findViewById(R.id.tImptSpinner);
        this.picBtn = (AlleTextView) this.findViewById(R.id.tPicBtn);

        this.statusText = (AlleTextView) this.findViewById(R.id.tStatusText);
        this.coverImage = (ImageView) this.findViewById(R.id.tPicView);
        this.backCard = (CardView) this.findViewById(R.id.tCancelBtn);
        this.introCard = (CardView) this.findViewById(R.id.tNextBtn);
        this.questionLayout = (LinearLayout) this.findViewById(R.id.qLayout);
        this.explainBtn = (LinearLayout) this.findViewById(R.id.qExplainBtn);
        this.coverPreview = (ImageView) this.findViewById(R.id.qPicView);
        this.previewImageTwo = (ImageView) this.findViewById(R.id.qTitleEditBtn);
        this.questionTitleText = (AlleTextView) this.findViewById(R.id.qTitleText);
        this.descLabel = (AlleTextView) this.findViewById(R.id.qContentText);
        this.optionsRecycler = (RecyclerView) this.findViewById(R.id.qRecyclerView);
        this.tagLayout = (TagFlowLayout) this.findViewById(R.id.qTagFlowLayout);

        // The value 1 is LinearLayoutManager's vertical orientation, and the list is not reversed.
        LinearLayoutManager manager = new LinearLayoutManager(this, 1, false);
        this.optionsRecycler.setLayoutManager(manager);
        // The adapter is read when this line runs, so questionAdapter must be created before
        // bindViews. The same applies to typeAdapter further down.
        this.optionsRecycler.setAdapter(this.questionAdapter);
        this.questionListHelper.e(this.optionsRecycler);


        this.questionCancelBtn = (CardView) this.findViewById(R.id.qCancelBtn);
        this.questionNextBtn = (CardView) this.findViewById(R.id.qNextBtn);
        this.publishLayout = (LinearLayout) this.findViewById(R.id.sLayout);
        this.footerLabel = (AlleTextView) this.findViewById(R.id.sTitleText);
        this.startDateText = (AlleTextView) this.findViewById(R.id.sSdateText);
        this.endDateText = (AlleTextView) this.findViewById(R.id.sEdateText);
        this.endTimeView = (AlleTextView) this.findViewById(R.id.sPersonCountText);
        this.mailCheckBox = (CheckBox) this.findViewById(R.id.sMailcheckBox);
        this.allowCopyCheckBox = (CheckBox) this.findViewById(R.id.sCommonCheck);
        this.cardView = (CardView) this.findViewById(R.id.sPersonBtn);
        this.pagesRecycler = (RecyclerView) this.findViewById(R.id.recyclerView);
        this.pagesRecycler.setLayoutManager(new LinearLayoutManager(this));
        this.pagesRecycler.setAdapter(this.typeAdapter);
        this.optionCard = (CardView) this.findViewById(R.id.sCancelBtn);
        this.photoCard = (CardView) this.findViewById(R.id.sNextBtn);

        this.regSwitch = (SwitchCompat) this.findViewById(R.id.sRegSwitch);
        this.dateView = (AlleTextView) this.findViewById(R.id.sRegText);
        this.labelView = (AlleTextView) this.findViewById(R.id.regHintText);
        this.anonymousSwitch = (SwitchCompat) this.findViewById(R.id.sParSwitch);
        this.parText = (AlleTextView) this.findViewById(R.id.sParText);
        this.hintView = (AlleTextView) this.findViewById(R.id.sNextText);
        this.container = (LinearLayout) this.findViewById(R.id.sendLayout);
    }

    /**
     * Returns the live choiceList, so changes made by the caller affect this activity's list.
     */
    static List getItemList2(SurveyEditActivity surveyEditActivity) {
        return surveyEditActivity.choiceList;
    }

    /**
     * Replaces the whole list. Each group is changed in place so that "name" holds its group_name,
     * which means the caller's array objects are modified too.
     */
    private void loadGroups(JSONArray array) throws JSONException {
        this.customOptionList = new ArrayList();
        for (int index = 0; index < array.length(); index++) {
            JSONObject group = array.getJSONObject(index);
            group.put("name", group.optString("group_name"));
            this.customOptionList.add(group);
        }
    }

    // Forwards a picked image to the cover handler
    public static void onPhotoPicked(SurveyEditActivity activity, Uri uri) {
        activity.handlePickedPhoto(uri);
    }

    /**
     * Returns the live optionItems2 list itself, not a copy.
     */
    static List getRoleList(SurveyEditActivity surveyEditActivity) {
        return surveyEditActivity.optionItems2;
    }
}
