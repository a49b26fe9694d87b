package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

import app.core.ActivityHost;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;
import callback.ApiCallback;
import base.BaseActivity;

/**
 * Survey editor screen. Each question type is edited in its own modal dialog, which writes back
 * into the question list when confirmed.
 */
public class SurveyEditActivity extends BaseActivity implements ApiCallback, ActivityHost, TabSelectListener {
    private List itemList = new ArrayList<>();
    private final HashMap typeLabels = new HashMap<>();
    private Spinner spinner;
    private List optionList = new ArrayList();
    private ChoiceEditAdapter optionAdapter;
    private List questionList = new ArrayList();
    private List choiceList = new ArrayList();
    private ItemAdapter itemAdapter;
    private final List itemList2 = new ArrayList<>();
    private TagFlowLayout tagLayout;
    private String endDate2 = "";
    private String endTime = "";
    private RelativeLayout coverLayout;
    private ImageView picImage;
    /**
     * Formats to a 12-digit string with no separators: four-digit year, then two digits each for
     * month, day, hour and minute. The nested classes reach it through getDateFormat.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
    private String defaultNecessary = "1";
    private boolean editing = false;
    private final ArrayList gradeItems = new ArrayList();
    private final ArrayList questions = new ArrayList();
    private final ArrayList cityItems = new ArrayList();
    private final ArrayList optionItems = new ArrayList();
    private JSONObject currentItem;
    private DatePickerDialog datePickerDialog;
    /**
     * Star count of the rating dialog that is open. It starts at 5 for a new question, is read
     * from num_stars when editing, and the +/- buttons keep it within 1..10.
     */
    int maxItems = 5;

    // Accessors used from nested classes
    static SimpleDateFormat getDateFormat(SurveyEditActivity activity) {
        return activity.dateFormat;
    }

    static void setEndDate2(SurveyEditActivity activity, String endDate2) {
        activity.endDate2 = endDate2;
    }

    static boolean isEditing(SurveyEditActivity activity) {
        return activity.editing;
    }

    static void setEndTime(SurveyEditActivity activity, String endTime) {
        activity.endTime = endTime;
    }

    private void showRatingBarDialog(final JSONObject question, final boolean isNew) {
        if (GlobalConfig.getInstance().isRapidClick()) return;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_survey_edit_ratingbar, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        try {
            // Takes a separate copy through a string round trip, so edits do not touch the
            // passed-in question. If parsing fails, currentItem keeps whatever the previous dialog
            // left in it.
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
            // A new question takes the next free slot. With 3 questions it gets position 3 and the
            // title shows 第4題.
            position = questionList.size();
            title = String.format("新增第%d題（%s）", position + 1, typeLabels.get(type));
            maxItems = 5;
        }
        else {
            // Edit mode trusts the stored zero-based "index" as the list position. A missing index
            // reads as 0.
            position = question.optInt("index");
            String name = question.optString("name");
            String necessary = question.optString("necessary");
            String memo = question.optString("memo");
            String cover = question.optString("cover");
            // Used only when upload is false: the server base URL is put in front of the stored
            // relative path. When upload is true, cover is loaded as it stands.
            String cover2 = GlobalConfig.getInstance().getTargetUrlBase().concat(cover);
            boolean upload = question.optBoolean("upload");
            // optInt returns 0 when num_stars is missing.
            maxItems = question.optInt("num_stars");

            title = String.format("編輯第%d題（%s）", position + 1, typeLabels.get(type));

            // Only the string "1" turns the switch on. Any other value, or a missing key, leaves
            // it off.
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

        // Hides the preview and removes both picture keys from the object getEditingQuestion
        // returns, so the saved question carries no cover.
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
                // Lower bound: the buttons never take the count below 1.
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
                // Upper bound: the buttons never take the count above 10.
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
                // Tags the picture request with "question" before the source dialog opens.
                SurveyEditActivity.setPhotoSource(SurveyEditActivity.this, "question");
                SurveyEditActivity.callShowPhotoSourceDialog(SurveyEditActivity.this);
            }
        });
        AlertDialog dialog = builder.create();
        // A transparent window background lets the layout's own card shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside taps do not close the dialog. Only the confirm and cancel buttons close
        // it.
        dialog.setCancelable(false);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty title is rejected. A title of spaces only has length above 0 and
                // passes.
                if (titleEdit.getText().toString().length() < 1) {
                    new AlertDialog.Builder(SurveyEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請輸入標題")
                            .setPositiveButton(R.string.confirm, null).show();
                    return;
                }
                try {
                    // "necessary" is saved as the string "1" or "0", matching how it is read back
                    // above. num_stars is saved as an int.
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("type", type);
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("index", position);
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("necessary", requiredSwitch.isChecked() ? "1" : "0");
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("name", titleEdit.getText().toString());
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("memo", memoEdit.getText().toString());
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("num_stars", maxItems);

                    if (isNew) {
                        // Stores a fresh copy, so later changes to the working object do not reach
                        // the list entry. A new question is appended and the whole list refreshed.
                        // An edit replaces the entry at position and refreshes only that row.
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
                // Closes without writing anything back, so the list keeps its previous state.
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    private void showMultipleChoiceDialog(final JSONObject question, final boolean isNew) {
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
        // A new list and adapter on every open, so options from an earlier dialog do not carry
        // over.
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

            // Loads the saved options in their stored order for editing.
            JSONArray value = question.optJSONArray("value");
            if (value != null) {
                for (int i = 0; i < value.length(); i++) {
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
                SurveyEditActivity.setPhotoSource(SurveyEditActivity.this, "question");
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
                // Each tap appends one empty option row.
                SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this).add(new JSONObject());
                SurveyEditActivity.getPageAdapter(SurveyEditActivity.this).notifyDataSetChanged();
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
                // A multiple-choice question needs at least one option before it can be saved.
                if (SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this).size() < 1) {
                    new AlertDialog.Builder(SurveyEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請新增題目選項")
                            .setPositiveButton(R.string.confirm, null).show();
                    return;
                }
                try {
                    // The options are written as a new JSONArray built from the getSelectedTargets
                    // list, before the other fields are set.
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this)
                            .put("value", new JSONArray(SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this)));
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("type", type);
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("index", position);
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("necessary", requiredSwitch.isChecked() ? "1" : "0");
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("name", titleEdit.getText().toString());
                    SurveyEditActivity.getEditingQuestion(SurveyEditActivity.this).put("memo", memoEdit.getText().toString());

                    // New questions are appended with a full refresh. Edits replace the entry at
                    // position and refresh that row only.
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
        // A rapid repeat tap returns here, before anything is inflated.
        if (GlobalConfig.getInstance().isRapidClick()) return;
        View dialog = LayoutInflater.from(this).inflate(R.layout.dialog_survey_edit_skip_logic, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialog);
        TextView indexText = dialog.findViewById(R.id.indexText);
        TextView titleText = dialog.findViewById(R.id.titleText);
        RecyclerView recyclerView = dialog.findViewById(R.id.recyclerView);
        CardView cancelBtn = dialog.findViewById(R.id.cancelBtn);
        CardView confirmBtn = dialog.findViewById(R.id.confirmBtn);

        // -1 means "no jump". It stays -1 when the option has no skip_logic key, or when value or
        // the option cannot be read.
        int skipValue = -1;
        String index = String.format("%d", question.optInt("index") + 1);
        // Shows the one-based question number padded to two digits. Stored index 0 shows "01",
        // index 8 shows "09", and index 9 shows "10" with no padding.
        String index2 = question.optInt("index") < 9 ? "0".concat(index) : index;
        indexText.setText(index2);

        JSONArray value = question.optJSONArray("value");
        if (value != null) {
            try {
                // Throws if optionPosition is outside value. The exception is caught here, so the
                // dialog still opens but titleText is left unset.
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

        // Rebuilt on every open. Entry 0 is always the "no jump" choice with index -1. Each
        // question in questionList follows in order, and only the entry matching the current
        // skip_logic starts out selected.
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
                // Same two-digit padding as index2. A question stored at index 4 is listed as "05
                // <name>".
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
        itemAdapter =  new ItemAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(itemAdapter);

        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Applies every entry flagged "selected", in list order. If more than one is
                    // flagged, the last one wins. If none is flagged, the option's skip_logic is
                    // left unchanged.
                    for (int i = 0; i < SurveyEditActivity.getItemList2(SurveyEditActivity.this).size(); i++) {
                        JSONObject item = (JSONObject) SurveyEditActivity.getItemList2(SurveyEditActivity.this).get(i);
                        if (item.optBoolean("selected")) {
                            int index = item.optInt("index");
                            // Index -1 is the "無跳題" row, which removes the jump. Any other index
                            // is stored as the zero-based index of the target question.
                            if (index == -1) {
                                // Changes the option object inside the stored question at position
                                // in place, so no copy has to be written back to the list.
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
                    // A full refresh, since the changed option lives inside a question row.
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
}
