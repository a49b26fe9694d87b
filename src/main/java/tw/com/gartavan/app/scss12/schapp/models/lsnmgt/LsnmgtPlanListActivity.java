/*
 * Shows the weekly teaching plans for one class lesson and returns the week the user taps.
 * onCreate registers the page with GlobalConfig and calls setupPage. setupPage parses the lesson
 * JSON from the "data" extra into planData, reads the current user, builds the navigation bar,
 * fills the header from planData and sends the week-plan request. When the client reports success
 * for "getnieplt_app", showPlanList copies the returned array into planList and attaches a
 * PlanAdapter whose rows read planList and subjectName. Tapping a row sends its weekno back as the
 * activity result and finishes; the back key and back icon finish without setting a result.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountManager;

import base.BaseActivity;

import callback.ApiCallback;

import app.core.AppLog;
import app.core.GlobalConfig;

import model.UserProfile;

import network.ApiClient;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import util.DateUtil;

public class LsnmgtPlanListActivity extends BaseActivity implements ApiCallback {
    /**
     * Shared app-wide config: onCreate registers this activity with it, and requestWeekPlan takes
     * the target URL and access token from it.
     */
    private GlobalConfig session;
    /**
     * Lesson JSON parsed from the "data" extra; it stays null when parsing fails, and bindViews
     * checks for that before filling the header.
     */
    private JSONObject planData;
    private AlleTextView classText, teacherText, lessonNameText;
    private RecyclerView recyclerView;
    /**
     * Raw list of the JSONObject rows from the last successful response; showPlanList replaces it,
     * and returnSelectedWeek and PlanAdapter cast its elements back to JSONObject by position.
     */
    private List planList = new ArrayList<>();
    /**
     * Set in bindViews from "subname" (empty when absent) and reused in every row label, so
     * bindViews must run before any row binds.
     */
    private String subjectName;
    private UserProfile userSession;
    /**
     * Simple class name used as the log tag: everything after the last dot of the full name, e.g.
     * "LsnmgtPlanListActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private void close() {
        finish();
    }

    /**
     * Parses the intent's "data" extra; on a JSONException planData keeps its null value, and a
     * dialog titled as a data error offers a single button that closes the page.
     */
    private void loadPlanData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");

        try {
            planData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (planData == null) {
            new AlertDialog.Builder(this)
                    .setTitle("課表資料有誤")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            close();
                        }
                    })
                    .show();
        }
    }

    /**
     * Order matters: planData and userSession must exist before requestWeekPlan builds its
     * parameters, and bindViews must set recyclerView and subjectName before showPlanList and the
     * adapter use them.
     */
    private void setupPage() {
        loadPlanData();
        userSession = AccountManager.getInstance(this).getCurrentUser();
        setupNavigationBar();
        bindViews();

        requestWeekPlan();
    }

    private void onBackClick(View v) {
        close();
    }

    /**
     * Looks up the tapped row by adapter position and returns its weekno in the result intent with
     * RESULT_OK; if the row has no weekno, the exception is printed and RESULT_OK is still set,
     * with an intent lacking the extra.
     */
    private void returnSelectedWeek(int selectedIndex) {
        JSONObject data = (JSONObject) planList.get(selectedIndex);
        Intent intent = new Intent();
        try {
            intent.putExtra("weekno", data.getInt("weekno"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showPlanList(JSONArray array) throws JSONException {
        // Builds a fresh list and adapter on each response instead of updating the old ones, so
        // the rows always match the latest array; an empty array gives an empty list.
        planList = new ArrayList<JSONObject>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            planList.add(object);
        }

        PlanAdapter adapter = new PlanAdapter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        classText = findViewById(R.id.clsText);
        lessonNameText = findViewById(R.id.lsnNameText);
        teacherText = findViewById(R.id.teaText);
        recyclerView = findViewById(R.id.recyclerView);

        // lsn list setup
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // No lesson: the dialog loadPlanData showed closes the page; nothing to show.
        if (planData == null) {
            return;
        }
        try {
            String lsnName = planData.has("clsname") ? planData.getString("clsname") : "";
            subjectName = planData.has("subname") ? planData.getString("subname") : "";
            String teaName = planData.has("teaStr") ? planData.getString("teaStr") : "";
            String stime = planData.has("stime") ? planData.getString("stime") : "";
            String etime = planData.has("etime") ? planData.getString("etime") : "";
            // Header line uses the pattern "%s(%s-%s)", so with subname "Math" it reads
            // Math(start-end) with DateUtil's formatted times; missing fields become empty strings
            // before formatting.
            String classTime = String.format("%s(%s-%s)", subjectName, DateUtil.formatTime(stime), DateUtil.formatTime(etime));

            classText.setText(classTime);
            teacherText.setText(teaName);
            lessonNameText.setText(lsnName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();

        // left
        {
            View.OnClickListener $onBackClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClick(v);
                }
            };

            View v = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, $onBackClick);
            navigationBar.addLeftView(v);
        }

        // middle
        {
            navigationBar.setTitleText("教學計畫");
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Adds the bar when the container is empty and replaces whatever fragment is there
        // otherwise, so only one bar occupies modeltopLayout.
        Fragment topFragment = fm.findFragmentById(R.id.modeltopLayout);

        if (topFragment == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    @Override
    public void onApiSuccess(JSONArray resultAry, String apiName, JSONObject msgObj) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + resultAry);
        switch (apiName) {
            case "getnieplt_app":
                showPlanList(resultAry);
                break;
        }
    }

    @Override
    public void onApiError(JSONObject result, String apiName) {
        try {
            String errorMessage = "";

            if (result.has("message")) {
                errorMessage = result.getString("message");
            } else {
                errorMessage = getString(R.string.unkoown_error);
            }

            // Keeps only the text after the first colon, e.g. "E01:Timeout" becomes "Timeout"; the
            // message is only logged, not shown to the user.
            if (errorMessage != null && errorMessage.indexOf(":") >= 0) {
                errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            }

            AppLog.debug(tag, "message = " + errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = GlobalConfig.getInstance();
        session.addActivity(this);

        setContentView(R.layout.models_lsnmgt_plan_list);
        setupPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the page; repeat events from holding the key fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void requestWeekPlan() {
        JSONObject para = new JSONObject();
        try {
            String clsNo = planData.has("clsno") ? planData.getString("clsno") : "";
            // The year parameter is the first character of clsno, e.g. "301" gives "3". An empty
            // or missing clsno, a null planData or a missing subno throws here, and the catch
            // prints it so no request is sent.
            String year = clsNo.substring(0, 1);

            para.put("schno", userSession.getSchoolNo());
            para.put("method", "getWeeksNieplt");
            para.put("seyear", userSession.getSchoolYear());
            para.put("sesem", userSession.getSemester());
            para.put("year", year);
            para.put("classid", clsNo);
            para.put("subno", planData.get("subno"));

            ApiClient apiClient = new ApiClient(this);
            apiClient.request(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row adapter over the outer planList; it holds no data of its own, so each showPlanList call
     * creates a new one.
     */
    public class PlanAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        class PlanViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView weekText, titleText, dateText, contentText, lsnText;

            PlanViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                weekText = itemView.findViewById(R.id.weekText);
                titleText = itemView.findViewById(R.id.titleText);
                dateText = itemView.findViewById(R.id.dateText);
                contentText = itemView.findViewById(R.id.contentText);
                lsnText = itemView.findViewById(R.id.lsnText);

                this.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Row taps return that row's week through the outer activity, which then
                        // finishes the page.
                        returnSelectedWeek(getAdapterPosition());
                    }
                });
            }
        }

        public PlanAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_lsnmgt_plan_list_item, parent, false);
            PlanViewHolder holder = new PlanAdapter.PlanViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject data = (JSONObject) planList.get(position);

            PlanAdapter.PlanViewHolder vHolder = (PlanAdapter.PlanViewHolder) holder;

            try {
                // Missing fields fall back to defaults: weekno 1, empty dates (so the date reads
                // "~") and cls_num 0. E.g. weekno 5 and cls_num 3 with subjectName "Math" give "第
                // 5 週" and "Math 3 節".
                int weekno = data.has("weekno") ? data.getInt("weekno") : 1;
                String weeknoText = String.format("第 %d 週", weekno);
                String sdate_desc = data.has("sdate_desc") ? data.getString("sdate_desc") : "";
                String edate_desc = data.has("edate_desc") ? data.getString("edate_desc") : "";
                String dateText = String.format("%s~%s", sdate_desc, edate_desc);
                int clsCount = data.has("cls_num") ? data.getInt("cls_num") : 0;
                String clsCountText = String.format("%s %d 節", subjectName, clsCount);
                String title = data.has("title") ? data.getString("title") : "";
                String comment = data.has("context") ? data.getString("context") : "";

                vHolder.weekText.setText(weeknoText);
                vHolder.dateText.setText(dateText);
                vHolder.lsnText.setText(clsCountText);
                vHolder.titleText.setText(title);
                vHolder.contentText.setText(comment);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return planList.size();
        }
    }
}
