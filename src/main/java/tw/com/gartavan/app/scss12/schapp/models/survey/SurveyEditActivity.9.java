package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import callback.ApiCallback;
import app.core.ActivityHost;
import app.core.AppLog;
import app.core.TabSelectListener;
import base.BaseActivity;

public class SurveyEditActivity extends BaseActivity implements ApiCallback, ActivityHost, TabSelectListener {
    private final Calendar calendar = Calendar.getInstance();

    private DatePickerDialog datePickerDialog;
    private final ArrayList<JSONObject> personList = new ArrayList<>();
    private final List<JSONObject> choiceList = new ArrayList<>();
    int maxItems = 5;

    // 對象列表 adapter
    class TypeAdapter extends RecyclerView.Adapter {
        /**
         * Lists the chosen survey targets, one line each, built from whichever name fields are
         * present.
         */
        private final LayoutInflater inflater;
        private final Context context;

        public TypeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // The adapter keeps no copy of the list. It reads the activity's list on every call,
            // so removals show up at once.
            return SurveyEditActivity.getSurveyTargets(SurveyEditActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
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

            // Each non-empty field is appended with a leading space, and empty ones are skipped.
            // For example, area "A" and school "B" give " A B", so the text always starts with a
            // space unless every field is empty.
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

                // Targets can be deleted only when the selected role is "0". INVISIBLE keeps the
                // button's space, so row text stays aligned either way.
                if(!SurveyEditActivity.getSelectedRole(SurveyEditActivity.this).equals("0"))
                {
                    delBtn.setVisibility(View.INVISIBLE);
                }
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes from the activity's own target list, so the change lasts beyond
                        // this adapter. The full refresh rebinds every remaining row.
                        SurveyEditActivity.getSurveyTargets(SurveyEditActivity.this).remove(getAdapterPosition());
                        TypeAdapter.this.notifyDataSetChanged();
                    }
                });

            }
        }
    }

    // 選項 adapter
    class ChoiceEditAdapter extends RecyclerView.Adapter {
        /**
         * Edits the question's choice texts in place, with a one-based number shown in front of
         * each.
         */
        private final LayoutInflater inflater;

        public ChoiceEditAdapter(Context context) {
            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getItemCount() {
            return SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ChoiceEditViewHolder vh = (ChoiceEditViewHolder) viewHolder;
            JSONObject json = (JSONObject) SurveyEditActivity.getSelectedTargets(SurveyEditActivity.this).get(position);

            // Labels are one-based: position 0 shows "1.", position 2 shows "3.".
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
                        // Removing shifts the later entries down, so the whole list is redrawn to
                        // renumber the "n." labels.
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
                        // getAdapterPosition is negative while the holder is not bound to a row,
                        // and writing then would hit the wrong entry or throw. setText in
                        // onBindViewHolder also fires this watcher, which only writes back the
                        // same name.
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
        /**
         * Same row layout as the choice editor, without the index label. Edits go into the role
         * list.
         */
        private final LayoutInflater inflater;

        public ChoiceOptionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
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

                // GONE also frees the label's space, so the text field takes the full row.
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
                        // Same guard as the choice editor. Edits write straight into the shared
                        // role list entry.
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
    class ItemAdapter extends RecyclerView.Adapter {
        /**
         * A single-choice list of questions used as the skip-logic target. Selection lives in each
         * entry's "selected" flag.
         */
        private final LayoutInflater inflater;

        public ItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return SurveyEditActivity.getItemList2(SurveyEditActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SkipLogicViewHolder vh = (SkipLogicViewHolder) viewHolder;
            JSONObject json = (JSONObject) SurveyEditActivity.getItemList2(SurveyEditActivity.this).get(position);

            // A row without "selected" reads as false.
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
                        // A tap on a holder that is no longer bound to a row is ignored.
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        try {
                            // Only one row may be selected: every entry is cleared before the
                            // tapped one is set. The full refresh then redraws each row's selected
                            // state.
                            for (int i = 0; i < SurveyEditActivity.getItemList2(SurveyEditActivity.this).size(); i++) {
                                JSONObject obj = (JSONObject) SurveyEditActivity.getItemList2(SurveyEditActivity.this).get(i);
                                obj.put("selected", false);
                            }

                            JSONObject current = (JSONObject) SurveyEditActivity.getItemList2(SurveyEditActivity.this)
                                    .get(getAdapterPosition());
                            current.put("selected", true);

                            ItemAdapter.this.notifyDataSetChanged();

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
        /**
         * Decides both the row layout and how each option's name is shown.
         */
        private final String valueType;
        private final List<JSONObject> items = new ArrayList<>();
        private final LayoutInflater inflater;
        private JSONObject selectedItem;
        private int selectedPosition;

        public OptionAdapter(Context context, JSONArray array, String valueType) {
            inflater = LayoutInflater.from(context);

            // A null array leaves the list empty. An entry that is not an object is logged and
            // left out, so later entries move up one index.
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
            // valueType must be one of "radio", "checkbox", "square" or "square_radio", the only
            // types onCreateViewHolder inflates a layout for.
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
                        // Each square row lists its square_value entries as radio rows in a nested
                        // vertical list, built anew on every bind.
                        vh.recyclerView.setAdapter(new OptionAdapter(SurveyEditActivity.this, array, "square_radio"));
                    }
                    break;
                // square_radio reuses the radio layout, so the skip-logic link views are hidden
                // here.
                case "square_radio":
                    vh.radioButton.setText(name);
                    vh.linkBtn.setVisibility(View.GONE);
                    vh.linkText.setVisibility(View.GONE);
                    break;
                case "radio":
                    // has() tests only that the key exists, so skip_logic 0 still counts as a
                    // link, to question 01.
                    boolean hasSkipLogic = json.has("skip_logic");
                    // skip_logic holds a zero-based question index, and the label shows it
                    // one-based, padded to two digits below 10. For example, skip_logic 4 gives
                    // linkPos 5 and "跳至 第05題", while 11 gives "第12題". A missing key makes optInt
                    // return 0, but linkPos is then unused.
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
                            // This passes the question stored by setSelection, not this row.
                            // setSelection must run before the button is tapped, or selectedItem
                            // is null and selectedPosition is 0. position is the value captured at
                            // bind time.
                            SurveyEditActivity.callBuildOption(SurveyEditActivity.this, selectedItem, position, selectedPosition);
                        }
                    });

                    break;

            }
        }

        /**
         * Records which question owns these options, for the radio link buttons to hand on.
         */
        public void setSelection(JSONObject item, int position) {

            this.selectedItem = item;
            this.selectedPosition = position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
}
