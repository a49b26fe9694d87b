package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

import app.core.ActivityHost;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;
import callback.ApiCallback;
import model.UserProfile;
import base.BaseActivity;

@SuppressWarnings({"FieldCanBeLocal", "Convert2Lambda"})
public class SurveyEditActivity extends BaseActivity
        implements ApiCallback, ActivityHost, TabSelectListener {

    private UserProfile accountData;

    private RelativeLayout coverLayout;
    private TabFragment tabFragment;

    private Spinner typeSpinner;
    private EditText inputEdit;
    private ImageView picImage;

    private CardView cardView;
    private TagFlowLayout tagLayout;

    private List<JSONObject> itemList = new ArrayList<>();
    private final HashMap<String, String> typeLabels = new HashMap<>();
    private List<JSONObject> optionList = new ArrayList<>();
    private List<JSONObject> questionList = new ArrayList<>();
    private final List<JSONObject> itemList2 = new ArrayList<>();

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog startTimePicker, endTimePicker;
    private String startDate = "", endDate2 = "", startTime = "", endTime = "";

    private final Calendar calendar = Calendar.getInstance();
    private String appKey = "1", groupName = "";
    private int selectedIndex = 0, loadedCount = 0;

    private JSONObject editingItem;
    private String coverPath = "";
    private final ArrayList<JSONObject> personList = new ArrayList<>();
    private final ArrayList<JSONObject> gradeItems = new ArrayList<>();
    private final ArrayList<JSONObject> personList2 = new ArrayList<>();
    private final ArrayList<JSONObject> areaItems = new ArrayList<>();
    private final ArrayList<JSONObject> cityItems = new ArrayList<>();
    private final ArrayList<JSONObject> schoolTypeItems = new ArrayList<>();
    private final ArrayList<JSONObject> schoolItems = new ArrayList<>();
    private final ArrayList<JSONObject> classStdItems = new ArrayList<>();

    private JSONArray optionsJson = new JSONArray();

    private final HashMap<String, JSONObject> optionMap = new HashMap<>();
    private final HashMap<String, JSONObject> schoolMap = new HashMap<>();
    private final HashMap<String, JSONObject> positionMap = new HashMap<>();
    private final HashMap<String, JSONObject> gradeMap = new HashMap<>();
    private final HashMap<String, JSONObject> areaMap = new HashMap<>();
    private final HashMap<Integer, JSONObject> cityMap = new HashMap<>();
    private final HashMap<String, JSONObject> schoolTypeMap = new HashMap<>();
    private final HashMap<Integer, JSONObject> classMap = new HashMap<>();

    // Fills the filter lookups from the server reply. Lists missing from the reply are skipped.
    // Entries are only appended and nothing here clears them, so a second call repeats entries in
    // the lists. In the maps, a later item with the same key replaces the earlier one, but both
    // stay in the list.
    private void loadFilters(JSONObject json) throws JSONException {

        JSONArray schposArr = json.has("schpos_list") ? json.optJSONArray("schpos_list") : new JSONArray();
        for (int i=0; i<schposArr.length(); i++) {
            JSONObject item = schposArr.getJSONObject(i);
            String key = item.optString("value");
            // An empty value marks the "all" choice, so it gets a readable label. It is still
            // stored under the key "".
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

        // Roles are only indexed by value. They get no "all" label and no list of their own; the
        // array itself is kept in optionsJson.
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
                // City values are numeric keys. optInt gives 0 when the value is missing or not a
                // number, so such items share key 0 with the "all" entry.
                int key = item.optInt("value");
                // The "all" entry is found by its name, not its value, and is always keyed 0
                // whatever value it carries.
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
                // Same rule as the city list: the item named "全部" is forced to key 0. The put
                // keeps the name unchanged.
                if (item.optString("name").equals("全部")) {
                    item.put("name","全部");
                    key = 0;
                }
                classMap.put(key, item);
                classStdItems.add(item);
            }
        }

        // Runs only after every filter map is filled, so the survey detail can resolve its saved
        // values against them.
        loadSurveyDetail();
    }

    private void showModeltopFragment() {
        int icon = 1;
        String topic = "電子問卷";

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Both branches build a new header with the same topic and icon. Which call is used
        // depends only on whether a fragment already sits in the container.
        Fragment container = fm.findFragmentById(R.id.modeltopLayout);

        if (container == null) {
            Fragment modeltopFragment = Modeltop.newInstanceWithIcon(topic, icon);
            ft.c(R.id.modeltopLayout, modeltopFragment);
            ft.j();
        } else {
            Fragment modeltopFragment = Modeltop.newInstanceWithIcon(topic, icon);
            ft.r(R.id.modeltopLayout, modeltopFragment);
            ft.j();
        }


    }

    // upload_id must look like "<kind>_<n>", for example "question_2" or "cover_0". Without an
    // underscore, array[1] throws.
    private void onUploadResult(JSONArray result, String upload_id) throws JSONException {
        // upload_id = question_n
        String[] array = upload_id.split("_");
        String index = array[1];

        String savepath = "";
        if (array[0].equals("question")) {
            // Counted per reply, even an empty one, so a failed upload still moves toward
            // completion.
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
                        // The number after the prefix is a position in questionList: "question_2"
                        // updates questionList.get(2). Dropping "upload" marks the cover as a
                        // server path from now on.
                        int key = Integer.parseInt(index);
                        JSONObject item = questionList.get(key);
                        item.remove("upload");
                        item.put("cover", savepath);
                    }
                }
            }
        }
        else if (array[0].equals("cover")) {
            // An empty reply leaves coverPath unchanged.
            loadedCount++;
            if (result.length() > 0) {
                JSONObject obj = result.getJSONObject(0);
                JSONArray files;
                if (!obj.isNull("file_list")) {
                    files = obj.getJSONArray("file_list");
                    if (files.length() > 0) {
                        JSONObject file = files.getJSONObject(0);
                        savepath = file.has("filesavepath") ? file.getString("filesavepath") : "";
                        coverPath = savepath;
                    }
                }
            }
        }


        // every pending upload has returned
        if (loadedCount >= selectedIndex) {
            finishUpload();
        }
    }

    private void showGroupDialog() {
        if (GlobalConfig.getInstance().isRapidClick()) return;
        //加載用布局文檔
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_app_channel_common_group, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        TextView positionText = (AlleTextView) v.findViewById(R.id.positionText);
        EditText nameEdit = (EditText) v.findViewById(R.id.nameEdit);
        ConstraintLayout cancelBtn = (ConstraintLayout) v.findViewById(R.id.cancelBtn);
        ConstraintLayout saveBtn = (ConstraintLayout) v.findViewById(R.id.saveBtn);

        String info = "";
        String pname = "";
        // Builds one summary per selected entry from its non-empty names, each with a leading
        // space. Entries are joined with "、". Area "A" and school "B" give " A B". No entries
        // leave the text empty.
        for (int i=0; i<personList2.size(); i++) {
            JSONObject obj = personList2.get(i);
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
                // A blank name keeps the dialog open. Whitespace alone counts as a name.
                if (nameEdit.getText().length()<1) {
                    Toast.makeText(SurveyEditActivity.this, "請輸入群組名稱", Toast.LENGTH_LONG).show();
                    return;
                }
                // Saving only records the name; the group checkbox stays as it was.
                groupName = nameEdit.getText().toString();
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling unchecks the group option. Dismissing by back or an outside touch
                // does neither, since this dialog stays cancelable.
                groupCheckBox.setChecked(false);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // question_item (問題)
    private void showQuestionDialog(JSONObject json, boolean add2tail) {
        if (GlobalConfig.getInstance().isRapidClick()) return;
        //加載用布局文檔
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_survey_edit_input, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        try {
            // Deep copy via a JSON round trip, so edits made in the dialog never touch json until
            // confirm. If the copy fails, editingItem keeps its previous value.
            editingItem = new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String type = json.optString("type");
        TextView titleText = (AlleTextView) v.findViewById(R.id.titleText);
        EditText titleEdit = (EditText) v.findViewById(R.id.titleEdit);
        SwitchCompat q_switch = (SwitchCompat) v.findViewById(R.id.requiredSwitch);
        EditText memoEdit2 = (EditText) v.findViewById(R.id.memoEdit);
        TextView picBtn = (AlleTextView) v.findViewById(R.id.picBtn);
        // Kept in fields, not locals, so code outside this method can reach the current dialog's
        // image views. Each new dialog replaces them.
        picImage = (ImageView) v.findViewById(R.id.picView);
        coverLayout = (RelativeLayout) v.findViewById(R.id.picLayout);
        ImageView delBtn = (ImageView) v.findViewById(R.id.delBtn);
        CardView cancelBtn = (CardView) v.findViewById(R.id.cancelBtn);
        CardView confirmBtn = (CardView) v.findViewById(R.id.confirmBtn);

        String title = "";
        int question_index=0;



        if (add2tail) {
            // A new question goes after the last one. With 4 questions, index is 4 and the title
            // shows 第5題.
            question_index = questionList.size();
            title = String.format("新增第%d題（%s）", question_index + 1, typeLabels.get(type));


        } else {
            // For an edit, "index" must be a valid position in questionList, because confirm
            // replaces that slot.
            question_index = json.optInt("index");
            String question_name = json.optString("name");
            String necessary = json.optString("necessary");
            String memo = json.optString("memo");
            String cover = json.optString("cover");
            String photoUrl = GlobalConfig.getInstance().getTargetUrlBase().concat(cover);
            // "upload" true means cover is a local file path. Otherwise it is a server path
            // appended to the base URL.
            boolean isUpload = json.optBoolean("upload");
            title = String.format("編輯第%d題（%s）", question_index + 1, typeLabels.get(type));

            q_switch.setChecked(necessary.equals("1"));
            titleEdit.setText(question_name);
            memoEdit2.setText(memo);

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
                targetKey = "question";
                callShowPhotoSourceDialog();
            }
        });

        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the copy. The stored question keeps its picture until confirm, and
                // cancel keeps it.
                coverLayout.setVisibility(View.GONE);
                editingItem.remove("upload");
                editingItem.remove("cover");
            }
        });

        //產生dialog
        AlertDialog dialog = builder.create();
        //背景變透明
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Not cancelable, so only the two buttons close it and the copy is never applied by
        // accident.
        dialog.setCancelable(false);

        final int index = question_index;
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank title shows a notice and leaves the dialog open.
                if (titleEdit.getText().toString().length()<1) {
                    new AlertDialog.Builder(SurveyEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請輸入標題")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }

                try {

                    editingItem.put("type", type);
                    editingItem.put("index", index);
                    editingItem.put("necessary", q_switch.isChecked() ? "1" : "0");
                    editingItem.put("name", titleEdit.getText().toString());
                    editingItem.put("memo", memoEdit2.getText().toString());
                    if (add2tail) {
                        // Stores another copy so later changes to editingItem cannot alter the
                        // list entry. Appends refresh the whole adapter; edits refresh only their
                        // row.
                        questionList.add(new JSONObject(editingItem.toString()));
                        questionAdapter.notifyDataSetChanged();
                    } else {
                        questionList.set(index, new JSONObject(editingItem.toString()));
                        questionAdapter.notifyItemChanged(index);
                    }
                    AppLog.debug(className, "question = " + questionList);
                } catch (Exception e) {
                    // Failures are only printed, and the dialog is dismissed either way.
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

}
