package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;
import rk.SurveyApiClient;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import app.core.ActivityHost;
import app.core.GlobalConfig;
import app.core.TabSelectListener;
import base.BaseActivity;

public class SurveyEditActivity extends BaseActivity implements ApiCallback, ActivityHost, TabSelectListener {
    private TabFragment tabFragment;
    /**
     * Tab descriptors, rebuilt by setupTabs. The index equals the tab position passed to
     * onTabSelected.
     */
    private List itemList = new ArrayList<JSONObject>();
    private int selectedIndex2 = 0;
    private String surveyUuid = "";
    private final List itemList2 = new ArrayList<JSONObject>();
    private LinearLayout layout, questionLayout;
    private EditText inputEdit, descriptionInput;
    private AlleTextView footerLabel, descLabel, questionTitleText;
    private LinearLayout publishLayout;
    private SwitchCompat regSwitch;
    private TagFlowLayout tagLayout;
    private ImageView coverPreview;
    private CardView cardView, introCard;
    private boolean isSubmitting = false;
    private String groupName = "";
    private final ArrayList personList2 = new ArrayList<JSONObject>();
    private String editMode = "";
    private String coverPath = "";
    private ImageView questionCoverImage;
    private RelativeLayout questionCoverLayout;
    private PermissionUtil cameraHelper;
    private TypeAdapter typeAdapter;
    private ProgressDialog progressDialog;
    private JSONObject currentItem;
    private Spinner spinner;
    private ImageView designCoverImage;
    private final Calendar calendar = Calendar.getInstance();
    private String status = "1";
    /**
     * Used only when request 9981 returns. Its absolute path becomes the cover path.
     */
    private File cameraFile = null;
    /**
     * Set only when a camera result is applied to the survey cover.
     */
    private boolean coverChanged = false;
    private final ArrayList targetList = new ArrayList<JSONObject>();
    private final ArrayList receiverList = new ArrayList<JSONObject>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_survey_edit);
        initialize();
    }


    /**
     * Exactly one of the three panels is visible after a switch. The design and publish tabs copy
     * the current title and description into their preview labels each time they are shown. A name
     * that matches no case leaves the panels as they were.
     */
    @Override
    public void onTabSelected(int position) {

        selectedIndex2 = position;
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

    @Override
    public void onBackClicked() {
        goBack();
    }

    /**
     * The order the items are added sets the tab positions: 0 settings, 1 question design, 2
     * publish. onTabSelected switches on these same names, so a renamed tab must be changed in
     * both places.
     */
    public void setupTabs() {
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
            // Each tab item is the tab's JSON in text form, for example {"name":"問卷設定"}.
            tabItems[i] = ((JSONObject) itemList.get(i)).toString();
        }
        // At most four tabs are shown at once. With the three tabs here, all three are shown.
        int dspTabCount = tabItems.length >= 4 ? 4 : tabItems.length;
        tabFragment = TabFragment.newInstance(tabItems, 0, dspTabCount, 12);

        // The new fragment is committed in one of two ways, depending on whether the container
        // already holds a fragment.
        if (prev == null) {
            ft.c(R.id.switchTabLayout, tabFragment);
            ft.j();
        } else {
            ft.r(R.id.switchTabLayout, tabFragment);
            ft.j();
        }
    }

    @Override
    public void onFailure(JSONObject result, String tag) {
        try {
            String[] tags = tag.split("_");
            // The first "_"-separated part of the tag picks the branch. Only the "question" and
            // "cover" failures reset isSubmitting so the user can submit again. An empty tag
            // splits to [""] and takes the first branch.
            if (!tags[0].equals("question") && !tags[0].equals("cover")) {
                progressDialog.dismiss();
                String message;
                if (result.has("message")) {
                    message = result.getString("message");
                } else {
                    message = getString(R.string.unkoown_error);
                }
                // Only the text after the first colon is shown. With "E01:bad input" the dialog
                // shows "bad input". With no colon, indexOf gives -1, the substring starts at 0,
                // and the whole message is shown.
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
                if (editMode.equals("survey")) {
                    Glide.with(this).load(path).into(coverPreview);
                    Glide.with(this).load(path).into(designCoverImage);
                    coverPath = path;
                    coverChanged = true;
                } else if (editMode.equals("question")) {
                    // Setting "upload" to true makes onBindViewHolder load "cover" as a local
                    // path. Otherwise the server URL would be prefixed to it.
                    currentItem.put("upload", true);
                    currentItem.put("cover", path);
                    Glide.with(this).load(path).into(questionCoverImage);
                    questionCoverLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key calls goBack. Returning true stops the default
        // back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void loadSurveyList() {
        try {
            SurveyApiClient api = new SurveyApiClient(this);
            api.requestList(GlobalConfig.getInstance().getServerUrl(), new JSONObject(), GlobalConfig.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadSurveyDetail() {
        try {
            JSONObject json = new JSONObject();
            json.put("uuid", surveyUuid);
            SurveyApiClient api = new SurveyApiClient(this);
            api.requestDetail(GlobalConfig.getInstance().getServerUrl(), json, GlobalConfig.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If a put fails, the exception is only logged and the request is still sent with the keys
     * added so far.
     */
    protected void loadSchoolOptions() {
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
     * When regSwitch is off, "sendto" is an empty array. When it is on, each entry in personList2
     * gives one object in the same order. Most keys are copied only when they are non-empty, while
     * city_id and stdid are copied whenever present. A person with none of these keys still adds
     * an empty object.
     */
    public void publishSurvey() {
        try {
            JSONObject json = new JSONObject();
            json.put("group_name", groupName);
            JSONArray array = new JSONArray();
            if (regSwitch.isChecked()) {
                for (int i = 0; i < personList2.size(); i++) {
                    JSONObject person = (JSONObject) personList2.get(i);
                    JSONObject obj = new JSONObject();
                    if (person.has("area_no") && person.optString("area_no").length() > 0) {
                        // opt keeps the value's original JSON type, so numbers are sent as numbers
                        // even though the check reads them as strings.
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
            api.requestSaveGroup(GlobalConfig.getInstance().getServerUrl(), json, GlobalConfig.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the survey's questions in the design tab. The rows come from getItemList, one
     * JSONObject per question, with "type" selecting the layout.
     */
    class QuestionAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public QuestionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Both indexes must be valid for the list, or Collections.swap throws
         * IndexOutOfBoundsException.
         */
        public void moveItem(int from, int to) {
            Collections.swap(getItemList(SurveyEditActivity.this), from, to);
            getQuestionAdapter(SurveyEditActivity.this).notifyItemMoved(from, to);
        }

        @Override
        public int getItemCount() {
            return getItemList(SurveyEditActivity.this).size();
        }

        /**
         * These numbers are the view types used by onCreateViewHolder. An unknown or missing type
         * falls back to 0, the text layout.
         */
        @Override
        public int getItemViewType(int position) {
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
            // A required question ("necessary" == "1") gets a full-width asterisk coloured red.
            // The span covers only that one character: for the title "Age" the text is "Age＊" and
            // the span is [3, 4).
            SpannableString titleStr = new SpannableString(String.format("%s", title));
            if (nec.equals("1")) {
                titleStr = new SpannableString(String.format("%s＊", title));
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
                titleStr.setSpan(colorSpan, title.length(), title.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // imagePath is used only when "upload" is false, for covers stored on the server. A
            // camera photo from onActivityResult is loaded from picUrl as is.
            String imagePath = GlobalConfig.getInstance().getServerUrl().concat(picUrl);
            // The display index is 1-based and zero-padded to two digits. Position 0 shows "01"
            // and position 9 shows "10".
            String indexStr = String.format("%d", position + 1);
            if (position < 9) {
                indexStr = "0".concat(indexStr);
            }

            // Page dividers show only the delete button. The left bar is moved to sit right of it
            // instead of against the parent's left edge.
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
                            // Only radio questions pass the item and position to the option
                            // adapter. Checkbox and square options are bound without them.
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
                        // Every option object is given the same square_value array, which changes
                        // the objects stored in the item itself. If square_value is missing,
                        // org.json's put with null removes the key from each option.
                        JSONArray square_values = item.optJSONArray("square_value");
                        if (option != null) {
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
                        // optInt returns 0 when num_stars is missing, so such a bar shows no
                        // stars.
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
                // Text and number questions share one layout, and radio, checkbox and square
                // questions share another.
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
                // getItemViewType only returns 0 to 8, so this branch is never reached from it.
                default:
                    itemView = null;
                    viewHolder = new QuestionViewHolder(itemView);
            }
            return viewHolder;
        }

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
                // Every layout inflated in onCreateViewHolder must contain delBtn and editBtn,
                // because both get listeners below with no null check. INVISIBLE, not GONE, keeps
                // their space so rows stay aligned.
                if (isEditing2(SurveyEditActivity.this)) {
                    deleteButton.setVisibility(View.INVISIBLE);
                    editButton.setVisibility(View.INVISIBLE);
                }
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the
                        // holder is being removed or rebound. Clicks in that window are ignored
                        // instead of indexing the list with -1.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        // An item is recorded as a deletion only when isEditing is true and the
                        // item already has a uuid. Items without a uuid are only dropped from the
                        // list.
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
                        getItemList(SurveyEditActivity.this).remove(getAdapterPosition());
                        // The whole list is rebound, not just the removed row, because every row
                        // after it shows a position-based index that has to be renumbered.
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
                        // Each type opens its own builder. "page" has no case, so dividers have no
                        // editor.
                        switch (type) {
                            case "text":
                                buildItem(SurveyEditActivity.this, bean, false);
                                break;
                            case "radio":
                                buildSection(SurveyEditActivity.this, bean, false);
                                break;
                            case "checkbox":
                                buildSection(SurveyEditActivity.this, bean, false);
                                break;
                            case "square":
                                buildAnswer(SurveyEditActivity.this, bean, false);
                                break;
                            case "number":
                                buildItem(SurveyEditActivity.this, bean, false);
                                break;
                            case "ratingbar":
                                buildTarget(SurveyEditActivity.this, bean, false);
                                break;
                            case "date":
                                buildItem(SurveyEditActivity.this, bean, false);
                                break;
                            case "introduction":
                                buildPage(SurveyEditActivity.this, bean, false);
                                break;
                            default:
                        }
                    }
                });
            }
        }
    }

}
