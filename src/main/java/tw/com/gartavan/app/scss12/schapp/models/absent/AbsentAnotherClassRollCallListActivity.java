/*
 * Shows the lessons for one date, grade and section, loaded from the lsnadm select service, and
 * opens the roll-call screen for the lesson the user taps. On creation, initAll reads the date and
 * picker positions from the launching intent, binds and styles the views, and fills both pickers,
 * which set sectionCode and gradeCode. It then attaches the adapter to rollCallList and sends the
 * first request. Each later picker choice updates its code and requests again. The reply arrives
 * through the ApiCallback2 methods, which dismiss the progress dialog and hand the data to
 * applyRollCallResponse. The adapter reads the shared rollCallList and the isClass flag, and that
 * flag decides whether the roll-call button opens the next screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import util.DateUtil;

import callback.ApiCallback2;

import leave.ColorUtil;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;
import data.ClassNameLookup;
import wf.SectionRepository;

import xj.SectionItem;
import model.UserProfile;

import base.BaseActivity;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

// 其他班級點名列表頁面
public class AbsentAnotherClassRollCallListActivity extends BaseActivity implements ApiCallback2 {
    /**
     * Keeps only the text after the last dot of the class name, so a name like "a.b.Foo" becomes
     * "Foo" for log lines.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Created only inside loadRollCallList once all three checks pass; both API callbacks dismiss
     * it if it is showing.
     */
    private ProgressDialog progressDialog;
    private UserProfile userProfile;

    /**
     * Filled from dimension resources in initAll; styleButtons uses margin and marginDouble as
     * padding.
     */
    float marginHalf, margin, marginPlusHalf, marginDouble, marginTriple;

    private LinearLayout sectionSelectBtn;
    private AlleTextView sectionText;
    private LinearLayout gradeSelectBtn;
    private AlleTextView gradeText;
    private RecyclerView recyclerView;
    private RollCallAdapter adapter;

    /**
     * Starts as "", is filled from the "selectDate" extra and is sent as "date"; a blank value
     * makes loadRollCallList stop with a message.
     */
    private String selectedDate = "";
    /**
     * Index into the filtered section array built by setupSectionPicker, not into the raw
     * repository list.
     */
    private int sectionPosition = 0;
    /**
     * Sent as "lesson" in the request body; set by setupSectionPicker and onSectionSelected.
     */
    private String sectionCode = "";
    private int gradePosition = 0;
    /**
     * Sent as "year" in the request body; set by setupGradePicker and onGradeSelected.
     */
    private String gradeCode = "";
    /**
     * The same list instance is given to the adapter in setupRecycler, and applyRollCallResponse
     * refills it in place.
     */
    private List rollCallList = new ArrayList<>();
    /**
     * Starts false and is replaced only by a non-empty response, where a missing "isclass" key
     * counts as true.
     */
    private boolean isClass = false;

    /**
     * Clears the list first, so an empty JSON object yields an empty list while isClass keeps its
     * earlier value. A missing "lsnadms" key is treated as an empty array. An exception is
     * printed, and updateData is then skipped.
     */
    private void applyRollCallResponse(JSONObject jsonObject) {
        try {
            rollCallList.clear();

            if (jsonObject.length() > 0) {
                isClass = jsonObject.optBoolean("isclass", true);

                JSONArray dataArray = jsonObject.has("lsnadms")
                        ? jsonObject.optJSONArray("lsnadms")
                        : new JSONArray();

                // optJSONObject gives null for any array entry that is not a JSON object.
                for (int i = 0; i < dataArray.length(); i++)
                    rollCallList.add(dataArray.optJSONObject(i));
            }

            adapter.updateData(rollCallList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are plain JSONObjects; each bind reads fields from the row and wires its click handler.
     */
    class RollCallAdapter extends RecyclerView.Adapter {

        private List items;
        private final LayoutInflater inflater;

        public RollCallAdapter(Context context, List items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Replaces the held reference and redraws every row instead of computing a diff.
         */
        public void updateData(List newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                // Re-parses the row from its string form, so the "name" put in the click handler
                // changes this copy and not the entry in rollCallList.
                JSONObject jsonObject = new JSONObject(((JSONObject) items.get(position)).toString());

                LinearLayout layout = holder.itemView.findViewById(R.id.layout);
                View colorbar = holder.itemView.findViewById(R.id.colorbar);        // 色條
                AlleTextView sectionText = holder.itemView.findViewById(R.id.sectionText);      // 節次
                AlleTextView sectionTimeText = holder.itemView.findViewById(R.id.sectionTimeText);  //節次時間
                LinearLayout lsnLayout = holder.itemView.findViewById(R.id.lsnLayout);
                AlleTextView lsnText = holder.itemView.findViewById(R.id.lsnText);      //班級與科目名稱
                LinearLayout lsnInfoLayout = holder.itemView.findViewById(R.id.lsnInfoLayout);
                AlleTextView lsnPlaceText = holder.itemView.findViewById(R.id.lsnPlaceText);     // 上課地點
                AlleTextView teanameText = holder.itemView.findViewById(R.id.teanameText);          // 老師姓名
                LinearLayout rollcallLayout = holder.itemView.findViewById(R.id.rollcallLayout);
                CardView rollcallBtn = holder.itemView.findViewById(R.id.rollcallBtn);
                CardView confirmBtn = holder.itemView.findViewById(R.id.confirmBtn);
                CardView editBtn = holder.itemView.findViewById(R.id.editBtn);
                ImageView icon = holder.itemView.findViewById(com.youth.banner.R.id.icon);

                String lessonName = jsonObject.optString("lesson_name");
                String sTime = jsonObject.optString("stime");
                String eTime = jsonObject.optString("etime");
                // Joins the formatted start and end times with a dash, giving text such as
                // "08:10-09:00" when DateUtil formats them that way.
                String time = String.format("%s-%s", DateUtil.formatTime(sTime), DateUtil.formatTime(eTime));
                String className = jsonObject.optString("classname_new");

                // Prefers the "_org" value and falls back to "_new" when it is blank; lcname_org
                // "" with lcname_new "Math" shows "Math". Room and teacher names use the same
                // rule.
                String lcName = jsonObject.optString("lcname_org");
                if (StringUtil.isBlank(lcName))
                    lcName = jsonObject.optString("lcname_new");

                String roomName = jsonObject.optString("roomname_org");
                if (StringUtil.isBlank(roomName))
                    roomName = jsonObject.optString("roomname_new");

                String tearName = jsonObject.optString("teaname_org");
                if (StringUtil.isBlank(tearName))
                    tearName = jsonObject.optString("teaname_new");

                sectionText.setText(lessonName);
                sectionTimeText.setText(time);

                lsnText.setText(String.format("%s %s", className, lcName));
                lsnPlaceText.setText(roomName);
                teanameText.setText(tearName);

                rollcallBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // isClass is read when the button is clicked, so it reflects the
                            // latest response and not the one present when the row was bound.
                            if(!isClass) {
                                new AlertDialog.Builder(AbsentAnotherClassRollCallListActivity.this)
                                        .setCancelable(false)
                                        .setTitle("提示")
                                        .setMessage(DateUtil.formatDate(selectedDate, "YYY-MM-dd(E)") + "非上課日")
                                        .setPositiveButton(R.string.confirm, null)
                                        .show();
                                return;
                            }

                            // A missing "lesson" key gives "", which makes parseInt throw; the
                            // catch below prints it and no screen is opened.
                            int absorder = Integer.parseInt(jsonObject.optString("lesson"));
                            String classid = jsonObject.optString("clsno");
                            // Uses "clsno" and falls back to "clsno_new" when it is blank.
                            if(StringUtil.isBlank(classid)) {
                                classid = jsonObject.optString("clsno_new");
                            }

                            // Stores the whole row, with the lesson name added under "name", in
                            // GlobalConfig before the next screen starts.
                            jsonObject.put("name", lessonName);
                            GlobalConfig.getInstance().setUserInfo(jsonObject);

                            Intent intent = new Intent(AbsentAnotherClassRollCallListActivity.this, MorningAbsentClassActivity.class);
                            // Opens the class roll-call screen with type "2", the selected date,
                            // the class id and the lesson number as absorder.
                            intent.putExtra("rollcall_type", "2");
                            intent.putExtra("nowDate", selectedDate);
                            intent.putExtra("classid", classid);
                            intent.putExtra("absorder", absorder);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Tapping anywhere on the row runs the same handler as the roll-call button.
                layout.setOnClickListener(view -> rollcallBtn.performClick());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_absent_another_class_roll_call_list, parent, false);
            return new RollCallViewHolder(view);
        }

        /**
         * Returns the position as the view type, so RecyclerView pools each holder under its own
         * position and reuses it only for that same row.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Holds no view references; onBindViewHolder looks the views up on every bind.
         */
        class RollCallViewHolder extends RecyclerView.ViewHolder {
            RollCallViewHolder(View view) {
                super(view);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absent_another_class_roll_call_list);

        // 初始化所有函數
        initAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Checks date, then grade, then section. The first blank one shows a message and returns
     * before any dialog or request. Otherwise it posts the body under the name "get_lsnadm", and
     * the reply comes back through onApiSuccess or onApiError.
     */
    private void loadRollCallList() {
        try {
            if(StringUtil.isBlank(selectedDate)) {
                AlertDialogBuilder.with(this)
                        .setMessage("無已選日期。")
                        .show();
                return;
            }

            if(StringUtil.isBlank(gradeCode)) {
                AlertDialogBuilder.with(this)
                        .setMessage("無已選年級。")
                        .show();
                return;
            }

            if(StringUtil.isBlank(sectionCode)) {
                AlertDialogBuilder.with(this)
                        .setMessage("無已選節次。")
                        .show();
                return;
            }

            // A new non-cancelable dialog is made for each request, so the user cannot use the
            // screen until a callback dismisses it.
            progressDialog = new ProgressDialog(this);
            // 文字
            progressDialog.setMessage("資料讀取中...");
            progressDialog.setCancelable(false);
            // 顯示讀取中圖示
            progressDialog.show();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("date", selectedDate);
            // "getalllsnadm" is sent as "1" together with the grade and section filters.
            jsonObject.put("getalllsnadm", "1");
            jsonObject.put("year", gradeCode);
            jsonObject.put("lesson", sectionCode);

            ApiRequest2 apiRequest2 = new ApiRequest2(this);
            apiRequest2.request("get_lsnadm",
                    GlobalConfig.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/lsnadm/select",
                    jsonObject,
                    GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String status, JSONObject jExtra, JSONArray jArrayPara) {
        AppLog.d(logTag, "ApiName = " + apiName + " returnCode = " + status + " para = " + jArrayPara +  " extra = " + jExtra);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Only "get_lsnadm" is handled; any other name just dismisses the dialog.
        switch (apiName) {
            case "get_lsnadm":
                applyRollCallResponse(jExtra);
                break;
        }
    }

    @Override
    public void onApiError(String apiName, String status, JSONObject jError) {
        AppLog.d(logTag, "ApiName = " + apiName + " returnCode = " + status + " para = " + jError);
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Falls back to the generic error string when the error has no "message".
            String error = jError.has("message")
                    ? jError.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E01:Token expired" shows "Token expired";
            // with no colon, indexOf gives -1 and the whole message is kept.
            error = error.substring(error.indexOf(":") + 1);
            AlertDialogBuilder.with(this)
                    .setCancelable(Boolean.FALSE)
                    .setTitle(getString(R.string.error))
                    .setMessage(error)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters. Intent extras must be read before the pickers use the positions. Views
     * must be bound before they are styled or filled. The pickers must set both codes before
     * loadRollCallList checks them, and the adapter must exist before a response can arrive.
     */
    private void initAll() {
        userProfile = AccountManager.getInstance(this).getUserProfile();

        marginHalf = ViewStyler.with(this).getDimension(R.dimen.margin_half);
        margin = ViewStyler.with(this).getDimension(R.dimen.margin);
        marginPlusHalf = ViewStyler.with(this).getDimension(R.dimen.margin_plus_half);
        marginDouble = ViewStyler.with(this).getDimension(R.dimen.margin_double);
        marginTriple = ViewStyler.with(this).getDimension(R.dimen.margin_triple);

        readIntentExtras();
        AbsentAnotherClassRollCallListActivity.this.bindViews();
        styleButtons();
        setupNavigationBar();
        setupSectionPicker();
        setupGradePicker();
        setupRecycler();

        loadRollCallList();
    }

    private void bindViews() {
        sectionSelectBtn = findViewById(R.id.sectionSelectBtn);
        sectionText = findViewById(R.id.sectionText);
        gradeSelectBtn = findViewById(R.id.gradeSelectBtn);
        gradeText = findViewById(R.id.gradeText);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Builds picker items holding "sectionCode" and "text", leaving out sections with blank names.
     * Removed items shift later indices, so sectionPosition counts only the kept items.
     */
    private void setupSectionPicker() {
        try {
            List<SectionItem> semesterList = SectionRepository.getInstance().getSections();
            JSONArray semesterArray = new JSONArray();

            for (SectionItem section : semesterList) {
                JSONObject jsonObject = new JSONObject();

                String sectionName = section.getName();
                // This local shadows the field; the field is set only from the item at
                // sectionPosition.
                String sectionCode = String.valueOf(section.getCode());

                AppLog.d(logTag, "sectionName = " + sectionName);
                AppLog.d(logTag, "sectionCode = " + sectionCode);

                if (StringUtil.isBlank(sectionName)) continue;

                jsonObject.put("sectionCode", sectionCode);
                jsonObject.put("text", sectionName);
                semesterArray.put(jsonObject);
            }

            sectionText.setText(semesterArray.optJSONObject(sectionPosition).optString("text"));
            sectionCode = semesterArray.optJSONObject(sectionPosition).optString("sectionCode");

            // The listener captures this array, so the picker keeps offering the items built here.
            sectionSelectBtn.setOnClickListener(view -> showSectionPicker(semesterArray, view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives both picker buttons the same rounded style with a thin border, two background colors
     * and margin-based padding.
     */
    private void styleButtons() {
        ViewStyler.with(this)
                .setColors("#FFFFFF", "#e8e8e8")
                .setCornerRadius(100.0F)
                .setStroke(1.0F, "#7E7D7F")
                .setPressedStroke(1.0F, "#7E7D7F")
                .setPadding(margin, margin, marginDouble, marginDouble)
                .apply(new View[]{sectionSelectBtn, gradeSelectBtn});
    }

    private void closePage() {
        finish();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        // A missing "selectDate" extra leaves the date blank; both positions default to the first
        // item.
        selectedDate = intent.hasExtra("selectDate") ? intent.getStringExtra("selectDate") : "";
        sectionPosition = intent.getIntExtra("sectionSelectPosition", 0);
        gradePosition = intent.getIntExtra("gradeSelectPosition", 0);
    }
    private void showSectionPicker(JSONArray jsonArray, View view) {
        // Ignores the click when GlobalConfig reports a rapid repeat, which keeps two pickers from
        // stacking.
        if(GlobalConfig.getInstance().isRapidClick()) return;

        AlertDialogBuilder.with(this)
                .setTitle("請選擇節次")
                .setItems(jsonArray, (dialog, w, jsonData) -> onSectionSelected(dialog, w, jsonData))
                .showList();
    }

    /**
     * Saves the chosen index so the position matches the list item, copies its code and label, and
     * requests the list again.
     */
    private void onSectionSelected(DialogInterface dialogInterface, int which, JSONObject jsonData) {
        sectionPosition = which;

        sectionCode = jsonData.optString("sectionCode");

        sectionText.setText(jsonData.optString("text"));

        loadRollCallList();
    }
    /**
     * Turns each grade code into a display name with ColorUtil.toGradeName and leaves out codes
     * whose name is blank. As with sections, gradePosition indexes the filtered array.
     */
    private void setupGradePicker() {
        try {
            List<String> gradeList = ClassNameLookup.getInstance().getGradeCodes();
            JSONArray gradeArray = new JSONArray();

            for (String grade : gradeList) {
                JSONObject jsonObject = new JSONObject();
                String gradeName = ColorUtil.toGradeName(grade);

                if (StringUtil.isBlank(gradeName)) continue;

                jsonObject.put("gradeCode", grade);
                jsonObject.put("text", gradeName);
                gradeArray.put(jsonObject);
            }

            gradeText.setText(gradeArray.optJSONObject(gradePosition).optString("text"));
            gradeCode = gradeArray.optJSONObject(gradePosition).optString("gradeCode");

            gradeSelectBtn.setOnClickListener(view -> showGradePicker(gradeArray, view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same rapid-click guard as the section picker before showing the grade list.
     */
    private void showGradePicker(JSONArray jsonArray, View view) {
        if(GlobalConfig.getInstance().isRapidClick()) return;

        AlertDialogBuilder.with(this)
                .setTitle("請選擇年級")
                .setItems(jsonArray, (dialog, w, jsonData) -> onGradeSelected(dialog, w, jsonData))
                .showList();
    }

    /**
     * Stores the chosen index, code and label, then reloads the lessons for the new grade.
     */
    private void onGradeSelected(DialogInterface dialogInterface, int which, JSONObject jsonData) {
        gradePosition = which;

        gradeCode = jsonData.optString("gradeCode");

        gradeText.setText(jsonData.optString("text"));

        loadRollCallList();
    }

    /**
     * Puts a bar with a white back chevron and the page title into the top container.
     */
    private void setupNavigationBar() {
        NavigationBar bar = NavigationBar.createDefault();

        bar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, android.graphics.Color.WHITE, this::onBackClick));

        bar.setTitleText("其他班級點名");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment principalWorkingTopbar = fm.findFragmentById(R.id.modeltopLayout);
        // Adds the bar when the container is empty and replaces the current fragment otherwise, so
        // the bar is not stacked twice.
        if (principalWorkingTopbar == null) {
            ft.add(R.id.modeltopLayout, bar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, bar);
            ft.commit();
        }
    }
    /**
     * The back chevron closes the page through closePage, which finishes the activity.
     */
    private void onBackClick(View v) {
        closePage();
    }
    /**
     * Passes rollCallList itself, so what the adapter shows first is the same list that
     * applyRollCallResponse later clears and refills.
     */
    private void setupRecycler() {
        adapter = new RollCallAdapter(this, rollCallList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
