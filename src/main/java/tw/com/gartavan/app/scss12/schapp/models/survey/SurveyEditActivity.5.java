package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import androidx.activity.result.ActivityResultLauncher;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

import model.UserProfile;
import callback.ApiCallback;
import base.BaseActivity;
import app.core.ActivityHost;
import app.core.AppLog;
import core.AppSettings;
import app.core.TabSelectListener;

public class SurveyEditActivity extends BaseActivity implements ApiCallback, ActivityHost, TabSelectListener {

    private ImageView picImage;
    private RelativeLayout coverLayout;
    private UserProfile accountData;
    private JSONObject currentItem;
    private Spinner spinner;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog startTimePicker;
    private TimePickerDialog endTimePicker;

    private TagFlowLayout tagLayout;

    private List itemList = new ArrayList<>();
    private final HashMap typeLabels = new HashMap<>();

    private List questionList = new ArrayList<>();
    private final List itemList2 = new ArrayList<>();
    private String dateText = "";
    private String startTimeText = "";
    private String endTimeText = "";
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar calendar = Calendar.getInstance();
    private String editMode = "0";
    private int loadedCount = 0;
    private int requestCount = 0;
    private final ArrayList personList = new ArrayList<>();
    private final ArrayList gradeItems = new ArrayList<>();
    private ArrayList customOptionList = new ArrayList<>();
    private final ArrayList personList2 = new ArrayList<>();
    private final ArrayList questions = new ArrayList<>();
    private final ArrayList cityItems = new ArrayList<>();
    private final ArrayList classStdItems = new ArrayList<>();
    private JSONArray optionsJson = new JSONArray();

    private final HashMap classMap = new HashMap<>();
    private final HashMap optionMap = new HashMap<>();
    /**
     * Registered during field initialization, before the activity starts, which result launchers
     * require.
     */
    ActivityResultLauncher pickImageLauncher = registerForActivityResult(new g.f_2(),
            result -> handlePickedImage(this, (Uri) result));
    int maxItems = 5;

    private void showQuestionDialog2(JSONObject item_question, boolean newQuestion) {
        // Ignores rapid repeat taps so two dialogs are not opened at once.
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
            // Works on a copy made by a JSON round trip, so nothing typed in this dialog touches
            // item_question itself. If the copy fails to parse, currentItem keeps whatever it held
            // before.
            currentItem = new JSONObject(item_question.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String type = item_question.optString("type");
        titleText = (AlleTextView) view.findViewById(R.id.titleText);
        titleEdit = (EditText) view.findViewById(R.id.titleEdit);
        memoEdit = (EditText) view.findViewById(R.id.memoEdit);
        picBtn = (AlleTextView) view.findViewById(R.id.picBtn);
        picImage = (ImageView) view.findViewById(R.id.picView);
        coverLayout = (RelativeLayout) view.findViewById(R.id.picLayout);
        delBtn = (ImageView) view.findViewById(R.id.delBtn);
        cancelBtn = (CardView) view.findViewById(R.id.cancelBtn);
        confirmBtn = (CardView) view.findViewById(R.id.confirmBtn);

        String title;
        int index = 0;
        if (newQuestion) {
            // A new question goes at the end of the list. The title counts from 1, so with 2
            // questions already present index is 2 and the title reads 第3題.
            index = questionList.size();
            title = String.format("新增第%d題（%s）", index + 1, typeLabels.get(type));
        } else {
            // An existing question is placed by its stored "index". optInt returns 0 when the key
            // is missing, so such a question would be written over the first item.
            index = item_question.optInt("index");
            String _name = item_question.optString("name");
            String _necessary = item_question.optString("necessary");
            String _memo = item_question.optString("memo");
            String _cover = item_question.optString("cover");
            // The base URL is prefixed only for covers that were not just uploaded. With "upload"
            // true, the cover string is loaded as stored.
            String _coverUrl = AppSettings.getInstance().getTargetUrlBase().concat(_cover);
            boolean _upload = item_question.optBoolean("upload");

            title = String.format("編輯第%d題（%s）", index + 1, typeLabels.get(type));
            titleEdit.setText(_name);
            memoEdit.setText(_memo);
            // An empty cover hides the preview area.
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
                setPhotoTarget(SurveyEditActivity.this, "question");
                callShowPhotoSourceDialog(SurveyEditActivity.this);
            }
        });


        //刪除照片
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting the photo drops both "cover" and "upload", so the next save stores a
                // question without a cover.
                getCoverLayout(SurveyEditActivity.this).setVisibility(View.GONE);
                getEditingQuestion(SurveyEditActivity.this).remove("upload");
                getEditingQuestion(SurveyEditActivity.this).remove("cover");

            }
        });

        //顯示view
        final AlertDialog dialog = dialog_builder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so the dialog closes only through its own buttons.
        dialog.setCancelable(false);
        // The click listener below can only capture an effectively final copy of index.
        int finalIndex = index;
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty title blocks saving and the dialog stays open. A title of only spaces
                // passes this check.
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
                        getEditingQuestion(SurveyEditActivity.this).put("type", type);
                        getEditingQuestion(SurveyEditActivity.this).put("index", finalIndex);
                        getEditingQuestion(SurveyEditActivity.this).put("name", titleEdit.getText().toString());
                        getEditingQuestion(SurveyEditActivity.this).put("introduction", memoEdit.getText().toString());

                        if (newQuestion) {
                            // Stores a fresh copy, so later edits to the editing object do not
                            // reach the saved entry.
                            getItemList(SurveyEditActivity.this).add(new JSONObject(getEditingQuestion(SurveyEditActivity.this).toString()));
                            // A new question changes the list size, so the whole adapter is
                            // refreshed.
                            getQuestionAdapter(SurveyEditActivity.this).notifyDataSetChanged();
                        } else {
                            // Replaces the entry in place. An index at or beyond the list size
                            // throws here; the catch below swallows it and the dialog still closes
                            // without saving.
                            getItemList(SurveyEditActivity.this).set(finalIndex, new JSONObject(getEditingQuestion(SurveyEditActivity.this).toString()));
                            // An edit changes a single row, so only that position is refreshed.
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
     * Returns the live list, not a copy. Callers that change it change the activity's state.
     */
    static ArrayList getPositionList(SurveyEditActivity activity) {
        return activity.customOptionList;
    }

    static void setDatePickerDialog(SurveyEditActivity activity, DatePickerDialog dialog) {
        activity.datePickerDialog = dialog;
    }

    private void showPersonDialog() throws JSONException {
        // Same rapid-tap guard as the question dialog.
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

        schNameText.setText(accountData.getSchoolName());
        for (int i = 0; i < optionsJson.length(); i++) {
            final String option_name = optionsJson.getJSONObject(i).optString("name");
            RadioButton radioBtn = new RadioButton(this);

            FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
            params.c(1);
            radioBtn.setLayoutParams(params);
            radioBtn.setEms(10);
            radioBtn.setTextColor(Color.parseColor("#00586e"));
            radioBtn.setText(option_name);
            // The radio id is the option's position in optionsJson. The add handler passes this id
            // back to optJSONObject to find the option, so ids and positions must stay aligned.
            radioBtn.setId(i);
            bindRadioButton(view, radioBtn);
            radioContainerLayout.addView(radioBtn);
        }
        //常用物件
        RadioButton radioBtn = new RadioButton(this);

        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
        params.c(1);
        radioBtn.setLayoutParams(params);
        radioBtn.setEms(10);
        radioBtn.setTextColor(Color.parseColor("#00586e"));
        radioBtn.setText("常用對象");
        // 999 marks the common-targets entry. It stays distinct from option ids only while
        // optionsJson has fewer than 1000 entries.
        radioBtn.setId(999);
        bindRadioButton(view, radioBtn);
        radioContainerLayout.addView(radioBtn);


        //顯示view
        final AlertDialog dialog = dialog_builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSelectedRadio(SurveyEditActivity.this) != null) {
                    getSelectedRadio(SurveyEditActivity.this).setChecked(false);
                    // Clearing the stored selection makes the next add see no chosen radio.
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
                    // Any exception in this block is caught below and the dialog still closes, so
                    // a failed add leaves the target list unchanged. That includes a null
                    // selection, which reset leaves behind.
                    int selectedRadioId = getSelectedRadio(SurveyEditActivity.this).getId();
                    if (selectedRadioId == 999) {
                        // Common targets: the role spinner picks an entry from customOptionList,
                        // and each of its "sendto" items is copied and given display names looked
                        // up from its stored codes.
                        JSONArray sendto_array = ((JSONObject) getPositionList(SurveyEditActivity.this).get(roleSpinner.getSelectedItemPosition())).optJSONArray("sendto");
                        if (sendto_array != null) {
                            for (int i = 0; i < sendto_array.length(); i++) {
                                JSONObject s_obj = sendto_array.getJSONObject(i);
                                JSONObject add_obj = new JSONObject(s_obj.toString());
                                String sub_option = "";
                                String role = s_obj.optString("role");
                                JSONObject role_obj = (JSONObject) getOptionMap(SurveyEditActivity.this).get(role);
                                // For an unknown role, sub_option stays empty, so no name lookups
                                // run and only the copied fields are added.
                                if (role_obj != null) {
                                    add_obj.put("role_name", role_obj.optString("name"));
                                    sub_option = role_obj.optString("sub_option");
                                }
                                // sub_option is matched by substring, so one option can ask for
                                // several name fields at once.
                                if (sub_option.contains("school")) {
                                    String schno = s_obj.optString("schno");
                                    if (schno.length() > 0) {
                                        JSONObject school_obj = (JSONObject) getSpinnerMap(SurveyEditActivity.this).get(schno);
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
                                    // 0 is the optInt default and is treated as no city. The map
                                    // is queried with a boxed Integer, so its keys must be Integer
                                    // for a match.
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
                                        JSONObject schtype_obj = (JSONObject) getGradeMap(SurveyEditActivity.this).get(schtype);
                                        if (schtype_obj != null) {
                                            add_obj.put("schtype_name", schtype_obj.optString("name"));
                                        }
                                    }
                                }
                                if (sub_option.contains("schpos")) {
                                    String pos_id = s_obj.optString("pos_id");
                                    if (pos_id.length() > 0) {
                                        JSONObject schpos_obj = (JSONObject) getQuestionMap(SurveyEditActivity.this).get(pos_id);
                                        if (schpos_obj != null) {
                                            add_obj.put("schpos_name", schpos_obj.optString("name"));
                                        }
                                    }
                                }
                                if (sub_option.contains("grade")) {
                                    String grade = s_obj.optString("grade");
                                    if (grade.length() > 0) {
                                        JSONObject grade_obj = (JSONObject) getTargetMap(SurveyEditActivity.this).get(grade);
                                        if (grade_obj != null) {
                                            add_obj.put("grade_name", grade_obj.optString("name"));
                                        }
                                    }
                                }
                                if (sub_option.contains("clsstd")) {
                                    int stdid = s_obj.optInt("stdid");
                                    // As with city, 0 means no student, and the lookup key is a
                                    // boxed Integer.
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
                        // Any other selection is an option from optionsJson. optJSONObject gives
                        // null for an out-of-range id, and then nothing is added.
                        JSONObject option_obj = getOptionsJson(SurveyEditActivity.this).optJSONObject(selectedRadioId);
                        if (option_obj != null) {
                            String role = option_obj.optString("value");
                            String sub_option = option_obj.optString("sub_option");

                            JSONObject add_obj = new JSONObject();
                            if (sub_option.contains("area")) {
                                JSONObject area_obj = (JSONObject) getQuestionList(SurveyEditActivity.this).get(areaSpinner.getSelectedItemPosition());
                                // An empty value counts as "nothing selected", so the code and
                                // name fields are left out.
                                if (!area_obj.optString("value").equals("")) {
                                    add_obj.put("area_no", area_obj.opt("value"));
                                    add_obj.put("area_name", area_obj.opt("name"));
                                }
                            }
                            if (sub_option.contains("city")) {
                                JSONObject city_obj = (JSONObject) getCityItems(SurveyEditActivity.this).get(citySpinner.getSelectedItemPosition());
                                // City values are numeric. Only a positive id is added.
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
                            if (sub_option.contains("schpos")) {
                                // The schpos, grade and clsstd branches all use the role spinner's
                                // position, each against a different list. Whatever adapter the
                                // role spinner shows must line up with the list read for the
                                // chosen option.
                                JSONObject pos_obj =
                                        (JSONObject) getCustomOptionList(SurveyEditActivity.this).get(roleSpinner.getSelectedItemPosition());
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
                                        (JSONObject) getOptionList(SurveyEditActivity.this).get(roleSpinner.getSelectedItemPosition());
                                AppLog.debug(getClassName(SurveyEditActivity.this), "data = " + stdid_obj);
                                if (stdid_obj.optInt("value") > 0) {
                                    add_obj.put("stdid", stdid_obj.opt("value"));
                                    add_obj.put("std_name", stdid_obj.opt("name"));
                                }
                                // clsno is added whenever the option asks for clsstd, even when no
                                // student was chosen.
                                add_obj.put("clsno", getPresenter(SurveyEditActivity.this).getClassNo());

                            }
                            // role and role_name are set on every manually built target, whatever
                            // sub-options applied.
                            add_obj.put("role", role);
                            add_obj.put("role_name", option_obj.opt("name"));
                            getSurveyTargets(SurveyEditActivity.this).add(add_obj);
                        }
                    }

                    // Redraws the target list after any additions.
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

}
