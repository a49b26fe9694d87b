package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;
import api.FileUploadTask;
import rk.SurveyApiClient;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

import app.core.ActivityHost;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;

import model.UserProfile;
import base.BaseActivity;

/**
 * Screen for creating, editing or copying a survey. isEdit and isCopy pick the mode, and neither
 * set means a new survey.
 */
public class SurveyEditActivity extends BaseActivity implements
        ApiCallback, ActivityHost, TabSelectListener {

    /**
     * This keeps the part after the last dot, so "a.b.SurveyEditActivity" becomes
     * "SurveyEditActivity". With no dot, lastIndexOf gives -1 and the whole name is kept.
     */
    private final String className = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);

    private EditText inputEdit, descriptionInput;
    private SwitchCompat regSwitch;
    private CheckBox allowCopyCheckBox;
    private ImageView picImage;
    private RelativeLayout coverLayout;
    private TabFragment tabFragment;

    private DatePickerDialog startDatePicker, datePickerDialog;

    private TimePickerDialog endTimePicker;
    private Spinner spinner;
    private int selectedIndex2 = 0;
    private TagFlowLayout tagLayout;

    private List itemList = new ArrayList();
    private final HashMap typeLabels = new HashMap();

    private boolean changed = false;
    private UserProfile accountData;
    private String surveyUuid = "";
    private JSONArray imptOptions = new JSONArray();
    private List optionList = new ArrayList(), optionItems2 = new ArrayList(),
            questionList = new ArrayList();
    private ProgressDialog progressDialog;
    private final List itemList2 = new ArrayList();
    private JSONObject currentItem;
    private ChoiceEditAdapter optionAdapter;
    private ChoiceOptionAdapter optionAdapter2;
    private TypeAdapter typeAdapter;
    private String startDate = "", endDate2 = "", startTime = "", endTime = "";
    private final Calendar calendar = Calendar.getInstance();
    private String defaultNecessary = "1";
    private boolean isSubmitting = false, isCopy, isEdit;
    private String appKey = "1";
    private boolean editing = false;
    private String cronStatus = "0";
    private File cameraFile = null;
    private String editMode = "";
    private String coverPath = "";

    private final ArrayList gradeItems = new ArrayList();
    private final ArrayList personList2 = new ArrayList();
    private final ArrayList questions = new ArrayList();
    private final ArrayList cityItems = new ArrayList();
    private final ArrayList optionItems = new ArrayList();

    /**
     * These static accessors let listeners and other classes in the package reach private state.
     */
    static DatePickerDialog getDatePickerDialog(SurveyEditActivity activity) {
        return activity.datePickerDialog;
    }

    static void setChanged(SurveyEditActivity activity, boolean changed) {
        activity.changed = changed;
    }

    private void showQuestionDialog(JSONObject q, boolean isNew) {
        // This guards against a double tap opening two dialogs.
        if (GlobalConfig.getInstance().isRapidClick())
            return;

        final LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") final View layout = inflater.inflate(R.layout.dialog_survey_edit_square, null);
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setView(layout);

        try {
            // Edits go to a copy, so q is untouched until confirm. If parsing fails, currentItem
            // keeps whatever it held before.
            currentItem = new JSONObject(q.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String type = q.optString("type");
        // Each dialog starts with new lists and adapters, so options from an earlier dialog do not
        // carry over.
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
            // A new question goes at the end. With 3 existing, index is 3 and the title reads
            // question 4.
            index = questionList.size();
            title = String.format("新增第%d題（%s）", (index + 1), typeLabels.get(type));
        } else {
            // optInt gives 0 when index is missing.
            index = q.optInt("index");
            String name = q.optString("name");
            String necessary = q.optString("necessary");
            String memo = q.optString("memo");
            String cover = q.optString("cover");
            // This local hides the coverPath field. The survey-level cover sent by submitSurvey is
            // not changed here.
            String coverPath = GlobalConfig.getInstance().getTargetUrlBase().concat(cover);
            boolean upload = q.optBoolean("upload");
            final JSONArray q_array = q.optJSONArray("value");
            final JSONArray q_array2 = q.optJSONArray("square_value");
            JSONObject item;
            if (q_array != null) {
                for (int i = 0; i < q_array.length(); i++) {
                    try {
                        // A non-object element is stored as null, so list positions still match
                        // array positions.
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
            // Only "1" turns the switch on. A missing value reads as "" and leaves it off.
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
                SurveyEditActivity.getPageAdapter(SurveyEditActivity.this).notifyDataSetChanged();
            }
        });

        whetherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Options are added in call order, and each scale runs from most negative to most
                // positive.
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
                SurveyEditActivity.callAddOption(SurveyEditActivity.this, "");
            }
        });

        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode marks the coming photo as a question cover before the source dialog
                // opens.
                SurveyEditActivity.setEditMode(SurveyEditActivity.this, "question");
                SurveyEditActivity.callShowPhotoSourceDialog(SurveyEditActivity.this);
            }
        });

        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both keys are cleared. With no cover, the edit dialog hides the preview, and
                // upload only matters alongside a cover.
                SurveyEditActivity.getCoverLayout(SurveyEditActivity.this).setVisibility(View.GONE);
                SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).remove("upload");
                SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).remove("cover");
            }
        });

        final AlertDialog dialog = alert.create();

        // The transparent window lets the layout's own card shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside taps do nothing, so only cancel or confirm close the dialog.
        dialog.setCancelable(false);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any single character passes, including a space.
                if (titleEdit.getText().toString().length() < 1) {
                    new AlertDialog.Builder(SurveyEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請輸入標題")
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                    return;
                }

                // The checks run in order and stop at the first failure, leaving the dialog open.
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

                // Every field is written to the editing object first. It is then copied through a
                // string round trip, so later edits to that object do not reach the stored
                // question.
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
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this)
                            .put("square_value", new JSONArray(SurveyEditActivity.getRoleList(SurveyEditActivity.this)));

                    if (isNew) {
                        SurveyEditActivity.getItemList(SurveyEditActivity.this).add(
                                new JSONObject(SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).toString()));
                        SurveyEditActivity.getQuestionAdapter(SurveyEditActivity.this).notifyDataSetChanged();
                    } else {
                        // set throws if index is past the end of the list. The catch below only
                        // logs this, and the dialog is still dismissed.
                        SurveyEditActivity.getItemList(SurveyEditActivity.this).set(index,
                                new JSONObject(SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).toString()));
                        // This assumes the adapter position equals the list index.
                        SurveyEditActivity.getQuestionAdapter(SurveyEditActivity.this).notifyItemChanged(index);
                    }

                    AppLog.log(SurveyEditActivity.getClassName(SurveyEditActivity.this),
                            "question = " + SurveyEditActivity.getItemList(SurveyEditActivity.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This runs even when storing threw, because the catch above only logs.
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

    static Calendar getCalendar(SurveyEditActivity activity) {
        return activity.calendar;
    }

    static void setEditMode(SurveyEditActivity activity, String editMode) {
        activity.editMode = editMode;
    }

    static TimePickerDialog getEndTimePicker(SurveyEditActivity activity) {
        return activity.endTimePicker;
    }

    static void setCameraFile(SurveyEditActivity activity, File file) {
        activity.cameraFile = file;
    }

    static String getEndDate(SurveyEditActivity activity) {
        return activity.endDate2;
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

    /**
     * This builds the save payload from the form. Any exception is logged and no request is made.
     */
    public void submitSurvey() {
        try {
            final JSONObject param = new JSONObject();
            param.put("name", inputEdit.getText().toString());
            param.put("memo", descriptionInput.getText().toString());

            final int selectedIndex = spinner.getSelectedItemPosition();
            try {
                // The spinner position indexes into imptOptions. If the position is out of range,
                // impt is left out and the submission still goes ahead. A null imptOptions throws
                // outside this inner catch, so nothing is sent.
                param.put("impt", imptOptions.getJSONObject(selectedIndex).opt("value"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            param.put("cover", coverPath);
            param.put("status", defaultNecessary);
            // This joins date and time with no separator, so each part must already hold any
            // separator the server expects.
            param.put("stime", startDate.concat(startTime));

            param.put("etime", endDate2.concat(endTime));

            // Mail sending is always off in this payload.
            param.put("send_mail", "0");
            param.put("registered", regSwitch.isChecked() ? "1" : "0");

            // Without registration, an empty sendto array is still sent.
            final JSONArray sendto = new JSONArray();
            if (regSwitch.isChecked()) {
                JSONObject item, subItem;
                for (int i = 0; i < personList2.size(); i++) {
                    item = (JSONObject) personList2.get(i);
                    subItem = new JSONObject();

                    // Most target fields are copied only when they are non-empty strings. city_id
                    // and stdid are copied whenever the key exists, even if empty.
                    if (item.has("area_no") && item.optString("area_no").length() > 0)
                        subItem.put("area_no", item.opt("area_no"));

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
            param.put("par_multi_reply", "0");
            param.put("teaidno", accountData.getIdNo());
            param.put("teaname", accountData.getName());

            final JSONArray questions = new JSONArray();
            JSONObject question;
            // Each question's index is rewritten to its list position, so three questions go out
            // as 0, 1 and 2 whatever they held before.
            for (int i = 0; i < questionList.size(); i++) {
                question = (JSONObject) questionList.get(i);
                // Square questions drop square_value from each entry of value. These objects are
                // the ones stored in questionList, so the stored questions lose it as well. A
                // non-object entry throws, and nothing is sent.
                if (question.optString("type").equals("square")) {
                    final JSONArray keys = question.optJSONArray("value");
                    if(keys != null) {
                        for (int j = 0; j < keys.length(); j++) {
                            keys.getJSONObject(j).remove("square_value");
                        }
                    }
                }
                question.put("index", i);
                // These removals change the stored question objects too, not only the payload,
                // because questions holds the same instances.
                question.remove("type_name");
                question.remove("upload");
                // A copy drops question uuids, so it carries no ids from its source.
                if(isCopy) {
                    question.remove("uuid");
                }
                questions.put(question);
            }
            // In edit mode the itemList2 entries are appended after the renumbered questions, and
            // their own index values are left as they are.
            if(isEdit) {
                for (int i = 0; i < itemList2.size(); i++) {
                    questions.put((JSONObject) itemList2.get(i));
                }
            }
            param.put("question", questions);
            // Only edits send the survey uuid. New surveys and copies send none.
            if(isEdit) {
                param.put("uuid", surveyUuid);
            }

            new SurveyApiClient(this).saveSurvey(GlobalConfig.getInstance().getTargetUrlBase(),
                    param, GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiResponse(JSONArray data, String code, JSONObject object) throws JSONException {

        AppLog.log(className, "ApiName = " + code + " para = " + data);
        switch (code) {
            case "getGroup":
                loadGroups(data);
                break;
            case "getOption":
                loadFilters(object);
                break;
            case "getList":
                // This replaces the options with the server's list, which is null if impt_array is
                // missing.
                imptOptions = object.optJSONArray("impt_array");

                final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                        R.layout.spinner_item, getImportTitles());
                spinner.setAdapter(adapter2);

                // An empty result binds null.
                bindSurvey(data.length() > 0 ? data.getJSONObject(0) : null);

                break;
            case "insertList":
                // The progress dialog is closed before the result is checked, so it closes on both
                // outcomes.
                progressDialog.dismiss();
                setResult(RESULT_OK);
                // A value above 0 means success. optInt gives 0 when the key is missing, so that
                // counts as failure. An empty data array throws JSONException out of this method.
                if (data.getJSONObject(0).optInt("value") > 0) {
                    // Publishing needs both the checkbox and the switch. This path shows no toast
                    // and does not finish here.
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
                    final String msg = object.optString("message");
                    // The flag is cleared only on failure, so the user can submit again. On
                    // success the activity finishes.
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
                // Every unlisted code is handed on as an upload result.
                onUploadResult(data, code);
        }
    }

    protected void uploadCover(String path, String target) {
        // When offline, a toast is shown and no upload starts.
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
        }
    }

    @Override
    public void onLeftButtonClick() {
        // Step back one page, or leave when already on the first one
        if (selectedIndex2 > 0) {
            // The index is decremented before use, so the page and the tab both get the new value.
            showPage(--selectedIndex2);
            tabFragment.refreshTab(selectedIndex2);
        } else {
            finish();
        }
    }

    @Override
    public void onRightButtonClick() {

    }
}
