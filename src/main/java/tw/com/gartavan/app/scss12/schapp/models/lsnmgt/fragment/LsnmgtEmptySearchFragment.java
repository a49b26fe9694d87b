/*
 * Lets the user pick teachers, shows them as removable chips, and marks the weekday periods the
 * service reports as empty for that set of teachers. The picker returns a selection to
 * onTeachersSelected, which stores it in selectedTeachers, rebuilds the chips with
 * refreshTeacherViews, and sends a POST through loadEmptyLessons. The success callback passes the
 * returned rows to showSchedule. selectedTeachers and expanded are the shared state that the chip
 * grid is rebuilt from after each change. onCreateView must run before any handler, because it
 * assigns the inflater, profile and picker they use.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.GlobalConfig;
import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

import util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import ui.TeacherPicker;

import account.AccountManager;

import model.UserProfile;

public class LsnmgtEmptySearchFragment extends Fragment {

    private TextView selectedText, resetText, moreText;
    private LinearLayout selectedLayout, moreLayout, weeklyScheduleLayout, scheduleLayout, noDataLayout;
    private GridLayout teacherGrid;
    private ImageView arrowImage;
    /**
     * Holds the JSONObject entries from the picker, which are read for posName, teaName and teaid.
     * Reset and selection replace the whole list, while removeTeacher removes single entries from
     * it.
     */
    private List selectedTeachers = new ArrayList();
    /**
     * When false, the chip grid shows at most the first four teachers. It is set back to false on
     * every new selection.
     */
    private boolean expanded = false;
    private TeacherPicker teacherPicker;
    private UserProfile userProfile;
    private LayoutInflater inflater;

    private void onResetClick(final View view) {
        // Only the chips and counters are rebuilt here; no request is sent, so the schedule rows
        // stay as they were.
        selectedTeachers = new ArrayList();
        refreshTeacherViews();
    }

    private void onSelectClick(final View view) {
        // The picker opens with the current selection, and its result comes back through
        // onTeachersSelected.
        teacherPicker.setSelected(selectedTeachers).show();
    }

    private void onMoreClick(final View view) {
        // Toggles between the collapsed state (text "查看更多", arrow at 90°) and the expanded state
        // (text "查看較少", arrow at 270°). It then rebuilds the chips so that four or all of them are
        // shown.
        this.expanded = !this.expanded;

        moreText.setText(this.expanded ? "查看較少" : "查看更多");
        arrowImage.setRotation(this.expanded ? 270 : 90);
        refreshTeacherViews();
    }

    /**
     * Puts the "more" control back into its collapsed state before the rebuild, so a new selection
     * always starts showing at most four chips.
     */
    private void onTeachersSelected(final List teachers) {
        moreText.setText("查看更多");
        arrowImage.setRotation(90);

        this.selectedTeachers = teachers;
        this.expanded = false;

        refreshTeacherViews();

        loadEmptyLessons();
    }

    private void removeTeacher(final JSONObject teacher, final View teacherView, final View teacherTextView) {
        // The chip captured this exact object from the list, so removal finds it by reference.
        selectedTeachers.remove(teacher);

        teacherGrid.removeView(teacherView);
        // No request is sent once the list is empty, so the previous schedule rows remain while
        // the no-data layout is shown.
        if (!selectedTeachers.isEmpty()) {
            loadEmptyLessons();
        }
        // Rebuilds the whole grid, so the direct removeView above only matters until this runs.
        refreshTeacherViews();
    }

    /**
     * Creates the fragment with an empty arguments bundle; nothing is read from it.
     */
    public static LsnmgtEmptySearchFragment newInstance() {
        LsnmgtEmptySearchFragment fragment = new LsnmgtEmptySearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds one row per period from the service result. Each element carries lesson_desc,
     * stime, etime and a data array whose indexes 0 to 4 are Monday to Friday. A weekday marker is
     * shown when that day's entry has empty set to true.
     */
    private void showSchedule(JSONArray results) {
        scheduleLayout.removeAllViews();

        /* 讀取資料，產生 View */
        for(int i = 0; i < results.length(); i++) {
            JSONObject weekday = results.optJSONObject(i);
            String lesson_desc = weekday.optString("lesson_desc");
            String stime = weekday.optString("stime");
            String etime = weekday.optString("etime");
            JSONArray data = weekday.optJSONArray("data");

            /* 節次與時間都為空時，不顯示 */
            if(StringUtil.isBlank(lesson_desc) &&
               StringUtil.isBlank(stime) &&
               StringUtil.isBlank(etime)) {
                // Rows are skipped here, but i still advances. If row 1 is skipped, rows 0 and 2
                // end up adjacent and both are untinted.
                continue;
            }

            // A fresh row is inflated each time, so every marker starts from the layout's own
            // visibility and is only made visible below.
            View view = inflater.inflate(R.layout.item_lsnmgt_empty_search_lsncls, scheduleLayout, false);

            LinearLayout layout = view.findViewById(R.id.layout);
            TextView lessonText = view.findViewById(R.id.tv_lsn);
            TextView timeText = view.findViewById(R.id.tv_time);
            TextView lesson1Text = view.findViewById(R.id.tv_lsn_w1);
            TextView lesson2Text = view.findViewById(R.id.tv_lsn_w2);
            TextView lesson3Text = view.findViewById(R.id.tv_lsn_w3);
            TextView lesson4Text = view.findViewById(R.id.tv_lsn_w4);
            TextView lesson5Text = view.findViewById(R.id.tv_lsn_w5);

            /* 單數列底色 */
            if(i % 2 == 1) {
                layout.setBackgroundColor(Color.parseColor("#EFF0F7"));
            }

            /* 文字內容 */
            lessonText.setText(lesson_desc);
            // The two times are joined as "start~end" after DateUtil.formatTime.
            timeText.setText(String.format("%s~%s", DateUtil.formatTime(stime), DateUtil.formatTime(etime)));

            /* 週一至週五 */
            if(data != null && data.optJSONObject(0).optBoolean("empty")) {
                lesson1Text.setVisibility(View.VISIBLE);
            }

            if(data != null && data.optJSONObject(1).optBoolean("empty")) {
                lesson2Text.setVisibility(View.VISIBLE);
            }

            if(data != null && data.optJSONObject(2).optBoolean("empty")) {
                lesson3Text.setVisibility(View.VISIBLE);
            }

            if(data != null && data.optJSONObject(3).optBoolean("empty")) {
                lesson4Text.setVisibility(View.VISIBLE);
            }

            if(data != null && data.optJSONObject(4).optBoolean("empty")) {
                lesson5Text.setVisibility(View.VISIBLE);
            }

            /* add view */
            scheduleLayout.addView(view);
        }
    }

    /**
     * Derives all chip-area visibility from the list size. For example, with 6 teachers collapsed,
     * the button reads "已選 (6)", the more link shows, and 4 chips are drawn; when expanded, all 6
     * are drawn. With 4 or fewer the more link is hidden, and with 0 only the no-data layout
     * shows.
     */
    private void refreshTeacherViews() {
        resetText.setVisibility(selectedTeachers.isEmpty()  ? View.GONE : View.VISIBLE);
        selectedLayout.setVisibility(selectedTeachers.isEmpty()  ? View.GONE : View.VISIBLE);
        moreLayout.setVisibility(selectedTeachers.size() <= 4 ? View.GONE : View.VISIBLE);
        noDataLayout.setVisibility(selectedTeachers.isEmpty()  ? View.VISIBLE : View.GONE);
        selectedText.setText(selectedTeachers.isEmpty() ? "選擇老師" : String.format("已選 (%s)", selectedTeachers.size()));
        teacherGrid.removeAllViews();
        // The loop iterates a snapshot, so later changes to selectedTeachers do not affect the
        // chips drawn in this pass.
        List localSelectedTeachers = new ArrayList(selectedTeachers);

        for (int index = 0; index < localSelectedTeachers.size() && (this.expanded || index < 4); index++) {
            final JSONObject teacher = ((JSONObject) localSelectedTeachers.get(index));
            String teacherName = String.format("%s %s", teacher.optString("posName"), teacher.optString("teaName"));

            View teacherView = inflater.inflate(R.layout.item_lsnmgt_empty_search_teacher, teacherGrid, false);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.setMargins(8, 8, 8, 8);
            // A width of 0 combined with a column weight of 1 makes the chips in a row share the
            // grid width equally.
            params.width = 0;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1F);
            teacherView.setLayoutParams(params);

            LinearLayout teacherLayout = teacherView.findViewById(R.id.layout);
            AlleTextView teacherText = teacherView.findViewById(R.id.tv_content);

            ViewStyler.with(getActivity())
                      .padding(2f, 2f, 16f, 16f)
                      .radius(100f)
                      .stroke(1f, "#6C71A6")
                      .applyTo(teacherLayout);

            teacherText.setText(teacherName);
            // Tapping a chip removes that teacher and, if any teachers remain, reloads the
            // schedule.
            teacherLayout.setOnClickListener((clickedView) -> removeTeacher(teacher, teacherView, clickedView));

            teacherGrid.addView(teacherView);
        }
    }

    /**
     * Builds the body with tealist as an array of {"teaid": n}. For example, ids 12 and 34 give
     * [{"teaid":12},{"teaid":34}]. optInt yields 0 for an entry without a teaid.
     */
    private void loadEmptyLessons() {
        JSONArray teaidList = new JSONArray();
        for (JSONObject teacher : (List<JSONObject>) this.selectedTeachers) {
            JSONObject teacherQuery = new JSONObject();
            try {
                teacherQuery.put("teaid", teacher.optInt("teaid"));
            } catch (Exception e) {

            }
            teaidList.put(teacherQuery);
        }

        JSONObject apiQuery = new JSONObject();
        try {
            apiQuery.put("keyword", "lsncls_find_empty_by_tealist");
            // School year, semester and school number come from the profile set in onCreateView.
            apiQuery.put("seyear", this.userProfile.getSchoolYear());
            apiQuery.put("sesem", this.userProfile.getSemester());
            apiQuery.put("schno", this.userProfile.getSchoolNo());
            apiQuery.put("tealist", teaidList);
        } catch (Exception e) {

        }

        // Posts with the global access token. Only the results array is used on success; the raw
        // object is ignored.
        ApiRequest request = new ApiRequest(GlobalConfig.getInstance().getTargetUrlBase(), "web-lsnmgt/service/oauth_data/lsnclsfindemptybytealist/select");
        request.setParams(apiQuery)
               .setToken(GlobalConfig.getInstance().getAccessToken())
               .send("POST", new ApiRequest.ApiCallback() {
                     @Override
                     public void onSuccess(JSONArray results, JSONObject raw) {
                         showSchedule(results);
                     }

                     @Override
                     public void onError(String error) {
                         // The fragment may already be detached when the error arrives, and the
                         // dialog needs an activity.
                         if (getActivity() == null) {
                             return;
                         }
                         // Shows the error text in a dialog that cannot be dismissed by
                         // cancelling.
                         AlertDialogBuilder.with(getActivity())
                                 .setCancelable(Boolean.FALSE)
                                 .setMessage(error)
                                 .show();
                     }
                 });
    }

    /* *****************************
     * Lifecycle
     * ***************************** */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Binds the views, styles the select button and the schedule card, and wires the three
        // clickable texts.
        View view = inflater.inflate(R.layout.fragment_lsnmgt_empty_search, container, false);

        selectedText = view.findViewById(R.id.tv_select);
        resetText = view.findViewById(R.id.tv_reset);
        selectedLayout = view.findViewById(R.id.linear_selected);
        teacherGrid = view.findViewById(R.id.grid_teacher);
        moreLayout = view.findViewById(R.id.linear_more);
        moreText = view.findViewById(R.id.tv_more);
        arrowImage = view.findViewById(R.id.img_arrow);
        weeklyScheduleLayout = view.findViewById(R.id.linear_weekly_schedule);
        scheduleLayout = view.findViewById(R.id.linear_schedule);
        noDataLayout = view.findViewById(R.id.linear_nodata);

        ViewStyler.with(getActivity())
                  .solid("#3497D5")
                  .radius(8f)
                  .padding(4f, 4f, 16f, 16f)
                  .applyTo(selectedText);
        ViewStyler.with(getActivity())
                  .solid("#FFFFFF")
                  .radius(8f)
                  .paddingAll(16f)
                  .applyTo(weeklyScheduleLayout);

        resetText.setOnClickListener(this::onResetClick);
        selectedText.setOnClickListener(this::onSelectClick);
        moreText.setOnClickListener(this::onMoreClick);

        // userProfile, inflater and teacherPicker are assigned here. The click handlers and
        // loadEmptyLessons depend on them.
        userProfile = AccountManager.getInstance().getUserProfile();
        this.inflater = LayoutInflater.from(getActivity());
        this.teacherPicker = new TeacherPicker(getActivity(), this::onTeachersSelected);

        return view;
    }
}
