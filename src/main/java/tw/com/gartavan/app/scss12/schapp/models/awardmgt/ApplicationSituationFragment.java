/*
 * Lists the scholarship applications of the signed-in user's class and lets the user open a
 * student's semester grades or an application's detail screen. onViewCreated reads the class from
 * the current profile, binds views and requests the list. Replies arrive through the ApiCallback2
 * methods, which dismiss the progress dialog and route by request name. The list is kept in
 * applicationList, sorted by the "no" field, and shown by the inner adapter, which reads that same
 * list. Tapping a student name stores it in studentName before requesting grades, and the grades
 * reply opens a dialog titled with that name.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback2;

import request.ApiRequest2;

import util.DateUtil;

import gk.PayloadEncoder;

import account.AccountManager;

import app.core.AppLog;
import app.core.GlobalConfig;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import model.UserProfile;

import app.util.ViewStyler;
import app.util.ViewUtils;

public class ApplicationSituationFragment extends Fragment implements ApiCallback2 {
    private UserProfile userProfile;
    /**
     * Set by a row's name click just before the grades request. It is read later as the grades
     * dialog title, so it holds the most recently tapped student.
     */
    private String studentName;
    private String selectedClassId, selectedClassName;
    /**
     * Pixel values resolved once in onViewCreated. marginHalfPx sizes the grades dialog's cancel
     * button corners.
     */
    private float marginQuarterPx, marginHalfPx, marginPx, marginDoublePx;
    /**
     * Captured in onAttach. Every view, dialog and inflater in this class is built from it, so
     * onViewCreated must run after attach.
     */
    private Context context;
    private LinearLayout applicationSituationLayout;
    private LinearLayout listTitleLayout;
    private AlleTextView classTitleText, seatNumTitleText, nameTitleText, scholarshipNameTitleText, applicationStatusTitleText;
    private RecyclerView applicationRecyclerView;

    private final String TAG = "ApplicationSituationFragment";
    private GlobalConfig session = GlobalConfig.getInstance();
    private ProgressDialog progressDialog;
    /**
     * Raw list of JSONObject rows, shared with the adapter. It is cleared and refilled on each
     * list reply, and getItemCount reads its size directly.
     */
    private ArrayList applicationList = new ArrayList();
    private ScholarshipAdapter adapter;
    private LayoutInflater inflater;
    private ViewStyler scaler;

    public ApplicationSituationFragment() {
        // Required empty public constructor
    }

    public static ApplicationSituationFragment newInstance() {
        ApplicationSituationFragment fragment = new ApplicationSituationFragment();
        return fragment;
    }

    /**
     * Rebuilds grandLayout from scratch: removeAllViews runs first, so a second call replaces the
     * lines rather than appending to them. Each entry is cast to String and trimmed. A failure on
     * one entry is printed and skips only that entry. The reused row layout has its icon and
     * delete button hidden. Only the "grades" tag gets extra styling; any other tag adds the row
     * as inflated.
     */
    private void populateGradeItems(final ArrayList items, final LinearLayout grandLayout, String tag) {
        grandLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            try {
                String text = ((String) items.get(i)).trim();
                final View v = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout selfLayout = v.findViewById(R.id.layout);
                AlleTextView nameText = v.findViewById(R.id.nameText);
                ImageView iconImage = v.findViewById(R.id.iconImage);
                ImageView delBtn = v.findViewById(R.id.delBtn);

                iconImage.setVisibility(View.GONE);
                delBtn.setVisibility(View.GONE);

                switch (tag) {
                    case "grades":
                        selfLayout.setBackground(null);
                        selfLayout.setPadding(0, 0, 0, 0);
                        ((LinearLayout.LayoutParams) nameText.getLayoutParams()).setMargins(0, 0, 0, 0);
                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.pxToDp(getResources().getDimension(R.dimen.text_size_content), context));
                        nameText.setTextColor(Color.parseColor("#5f5f5f"));
                        nameText.setText(text);

                        LinearLayout.LayoutParams gradesItemParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        );

                        // The first line sits flush at the top. Each following line is pushed down
                        // by margin_quarter, so three lines give two gaps.
                        if (i > 0) {
                            int pxTop = (int) getResources().getDimension(R.dimen.margin_quarter);
                            gradesItemParams.setMargins(0, pxTop, 0, 0);
                        }

                        v.setLayoutParams(gradesItemParams);
                        break;
                }
                grandLayout.addView(v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before any list reply arrives, because handleScholarshipList writes to
     * classTitleText and applicationRecyclerView.
     */
    private void bindViews(View rootVeiw) {
        // 設定 views
        applicationSituationLayout = rootVeiw.findViewById(R.id.applicationSituationLayout);
        listTitleLayout = rootVeiw.findViewById(R.id.listTitleLayout);
        classTitleText = rootVeiw.findViewById(R.id.classTitleText);
        seatNumTitleText = rootVeiw.findViewById(R.id.seatNumTitleText);
        nameTitleText = rootVeiw.findViewById(R.id.nameTitleText);
        scholarshipNameTitleText = rootVeiw.findViewById(R.id.scholarshipNameTitleText);
        applicationStatusTitleText = rootVeiw.findViewById(R.id.applicationStatusTitleText);
        applicationRecyclerView = rootVeiw.findViewById(R.id.applicationSituationRecyclerView);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(TAG, "onResume");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(TAG, "onAttach");
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_awardmgt_application_situation, container, false);
        AppLog.debug(TAG, "onCreateView");
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        AppLog.debug(TAG, "onViewCreated");
        // The order matters. The inflater, profile, progress dialog and bound views must all exist
        // before requestScholarshipList, which shows the dialog and whose reply fills the views.
        inflater = LayoutInflater.from(context);

        userProfile = AccountManager.getInstance(context).getCurrentUser();
        // The class comes from the current user's profile, so the list always shows that user's
        // own class.
        selectedClassId =  userProfile.getClassId();
        selectedClassName =  userProfile.getClassName();
        progressDialog = new ProgressDialog(context);
        scaler = ViewStyler.getInstance(context);
        marginQuarterPx = scaler.getDimension(R.dimen.margin_quarter);
        marginHalfPx = scaler.getDimension(R.dimen.margin_half);
        marginPx = scaler.getDimension(R.dimen.margin);
        marginDoublePx = scaler.getDimension(R.dimen.margin_double);
        studentName = "";

        bindViews(rootView);

        requestScholarshipList();
    }

    /**
     * Acts only when the tag equals "StdScholarshipList", the value passed as the sixth argument
     * of send in requestScholarshipList. Any other value leaves the list and views unchanged. Each
     * array element is copied into applicationList as a JSONObject, and a malformed element aborts
     * the loop through the JSONException catch.
     */
    private void handleScholarshipList(JSONArray payload, String tag) {
        try {
            switch (tag) {
                case "StdScholarshipList":
                    applicationList.clear();

                    for (int i = 0; i < payload.length(); i++) {
                        JSONObject anObject = payload.getJSONObject(i);

                        applicationList.add(anObject);
                    }

                    Collections.sort(applicationList, new Comparator() {
                        // sorting objects
                        public int compare(Object o1, Object o2) {
                            return compareByNo((JSONObject) o1, (JSONObject) o2);
                        }

                        // Keys are compared as strings, character by character, with a missing
                        // "no" reading as "". For example, "05" sorts before "12".
                        public int compareByNo(JSONObject obj1, JSONObject obj2) {
                            // sorting by no
                            String key1 = obj1.optString("no");
                            String key2 = obj2.optString("no");

                            if (key1.compareTo(key2) > 0) {
                                return 1;
                            } else if (key1.compareTo(key2) < 0) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });

                    // The count in the heading is the number of rows actually received. For
                    // example, 8 elements gives "(最近8筆)".
                    classTitleText.setText(selectedClassName + " 學生獎學金申請情形(最近" + applicationList.size() + "筆)");

                    // A new adapter is built and attached on every list reply. It reads
                    // applicationList directly, so no data is passed to it.
                    adapter = new ScholarshipAdapter(context);
                    applicationRecyclerView.setLayoutManager(new LinearLayoutManager(context));

                    applicationRecyclerView.setAdapter(adapter);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses only the first element of the payload. The dialog is shown before its views are looked
     * up and filled, and the window width is set after show. For the "semesterGrades" tag the
     * width is 60% of the screen width. Any exception, including one from an empty payload, is
     * printed and leaves the dialog as far as it got.
     */
    private void showSemesterGradesDialog(JSONArray payload, String tag) {
        try {
            JSONObject jsonObject = payload.getJSONObject(0);

            View diaView = LayoutInflater.from(context).inflate(R.layout.dialog_awardmgt_main, null);
            AlertDialog diaDialog = new AlertDialog.Builder(context).create();
            diaDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            int dialogVerticalSpacing = (int) ViewUtils.dpToPx(50, context);
            // Adds 50dp of vertical spacing above and below the dialog content.
            diaDialog.setView(diaView, 0, dialogVerticalSpacing, 0 ,dialogVerticalSpacing);

            diaDialog.show();

            RelativeLayout topTitleLayout = diaView.findViewById(R.id.topTitleLayout);
            TextView titleText = diaView.findViewById(R.id.titleText);
            ImageView closeBtn = diaView.findViewById(R.id.closeBtn);

            switch (tag) {
                case "semesterGrades":
                    final AlertDialog dialog = diaDialog;
                    dialog.getWindow().setLayout((int) (session.getScreenWidth() * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT);

                    ScrollView semesterGradesLayout = diaView.findViewById(R.id.semesterGradesLayout);
                    TextView semesterText = diaView.findViewById(R.id.semesterText);
                    LinearLayout gradesLayout = diaView.findViewById(R.id.gradesLayout);
                    AlleTextView absentText = diaView.findViewById(R.id.absentText);
                    AlleTextView rewardsAndPunishmentsText = diaView.findViewById(R.id.rewardsAndPunishmentsText);
                    AlleTextView memoText = diaView.findViewById(R.id.memoText);
                    AlleTextView gradeCancelBtn = diaView.findViewById(R.id.gradeCancelBtn);

                    semesterGradesLayout.setVisibility(View.VISIBLE);

                    String semesterGrades = jsonObject.optString("seyearsem_display", "");
                    String grades = jsonObject.optString("per_score", "");
                    // The grades arrive as one newline-separated string. For example, "A\nB"
                    // becomes two lines passed to populateGradeItems.
                    ArrayList gradesList = new ArrayList<>(Arrays.asList(grades.split("\n")));
                    String absents = jsonObject.optString("absents", "");
                    String rewardsAndPunishments = jsonObject.optString("merits", "");
                    String memo = jsonObject.optString("memo", "");

                    titleText.setText(studentName + " 申請學年期成績");

                    semesterText.setText(semesterGrades);

                    // Each optional section stays in its layout-defined visibility when its field
                    // is missing or empty. For example, a blank memo leaves memoText untouched.
                    if (!"".equals(grades)) {
                        gradesLayout.setVisibility(View.VISIBLE);
                        populateGradeItems(gradesList, gradesLayout, "grades");
                    }

                    if (!"".equals(absents)) {
                        absentText.setVisibility(View.VISIBLE);
                        absentText.setText(absents);
                    }

                    if (!"".equals(rewardsAndPunishments)) {
                        rewardsAndPunishmentsText.setVisibility(View.VISIBLE);
                        rewardsAndPunishmentsText.setText(rewardsAndPunishments);
                    }

                    if (!"".equals(memo)) {
                        memoText.setVisibility(View.VISIBLE);
                        memoText.setText(memo);
                    }

                    scaler.reset().setColors("#adadad", "#8d8d8d").setRadius(50)
                            .setCornerRadii(marginHalfPx, marginHalfPx, 0, 0)
                            .applyTo(gradeCancelBtn);

                    gradeCancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    break;
            }

            // The close button is wired for every tag, unlike the cancel button, which exists only
            // in the grades case.
            final AlertDialog dialog = diaDialog;
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog is shown only if it is not already visible, so back-to-back requests do
     * not stack dialogs. It is dismissed in onApiResponse or onApiSuccess.
     */
    private void requestScholarshipList() {
        // call ProgressDialog
        if (progressDialog.isShowing() == false) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        // params
        JSONObject params = new JSONObject();
        try {
            userProfile.getSchoolYear();
            userProfile.getSemester();

            params.put("is_get_all", "1");
            params.put("selcls", this.selectedClassId);

            // api路由
            String path = "web-awardmgt/res/oauth_data/gen/apply/getapplys?operator=_b_" + PayloadEncoder.encode(params.toString());

            // send request
            ApiRequest2 request = new ApiRequest2(this);

            request.send("getStdScholarshipList", session.getServerUrl(), path, new JSONObject(), this.session.getAccessToken(), "StdScholarshipList", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the application with the given uuid. The reply goes to onApiSuccess under
     * "getStdSemesterGrades", which opens the grades dialog only if the payload has at least one
     * element.
     */
    private void requestSemesterGrades(String uuid) {
        // call ProgressDialog
        if (progressDialog.isShowing() == false) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            // api路由
            String path = "web-awardmgt/res/oauth_data/gen/apply/uuid/" + uuid;

            // send request
            ApiRequest2 request = new ApiRequest2(this);

            request.send("getStdSemesterGrades", this.session.getServerUrl(), path, new JSONObject(), this.session.getAccessToken(), "StdSemesterGrades", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiResponse(String tag, String code, JSONObject messageJSONObject) {
        AppLog.debug(TAG, "ApiName = " + tag + " returnCode = " + code + " para = " + messageJSONObject);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onApiSuccess(String tag, String message, JSONObject paraJSONObject, JSONArray payload) {
        AppLog.debug(TAG, "ApiName = " + tag + " returnCode = " + message + " para = " + payload + " extra = " + paraJSONObject);

        switch (tag) {
            case "getStdScholarshipList":
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The reply's message is used as the routing tag inside handleScholarshipList.
                handleScholarshipList(payload, message);
                break;
            case "getStdSemesterGrades":
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (payload.length() > 0) {
                    showSemesterGradesDialog(payload, "semesterGrades");
                }
                break;
        }
    }

    /**
     * Inner, non-static class, so it reads the fragment's applicationList and studentName and
     * calls requestSemesterGrades and startActivity on the fragment.
     */
    class ScholarshipAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        Context context;

        public ScholarshipAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Underlines the two clickable fields in each row. The paint is changed on every bind.
         */
        private void applyUnderlineStyle(ScholarshipViewHolder holder) {
            holder.nameText.getPaint().setUnderlineText(true);
            holder.nameText.getPaint().setAntiAlias(true);
            holder.nameText.getPaint().setDither(true);

            holder.scholarshipNameText.getPaint().setUnderlineText(true);
            holder.scholarshipNameText.getPaint().setAntiAlias(true);
            holder.scholarshipNameText.getPaint().setDither(true);
        }

        @Override
        public int getItemCount() {
            return applicationList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ScholarshipViewHolder viewHolder = (ScholarshipViewHolder) holder;

            applyUnderlineStyle(viewHolder);

            // The position indexes the shared list directly, so the list must not change between
            // getItemCount and binding.
            final JSONObject itemData = (JSONObject) applicationList.get(position);

            // getString throws when a key is missing. Any exception in this block is printed, and
            // the remaining steps for that row, including the click listeners, are skipped.
            try {
                String datetime = DateUtil.formatDate(itemData.getString("date1"), true, "7");
                String scholarshipName = itemData.getString("name_display");
                String awardUuid = itemData.getString("award_uuid");
                String std_uuid = itemData.getString("std_uuid");
                final String uuid = itemData.getString("uuid");
                final String stdName = itemData.getString("stdname");
                String className = itemData.getString("classname_display");
                // The seat number is trimmed and stripped of leading zeros. For example, " 05"
                // becomes "5", and "00" becomes "".
                String seatNum = itemData.getString("no").trim().replaceAll("^0+", "");
                String status = itemData.getString("status");
                String statusText = itemData.getString("status_display");

                viewHolder.seatNumText.setText(seatNum);
                viewHolder.nameText.setText(stdName);
                viewHolder.scholarshipNameText.setText(scholarshipName);
                viewHolder.dateTimeText.setText(datetime);
                viewHolder.statusText.setText(statusText);

                // The status colour is looked up from the display text, not from the status code.
                // Color.parseColor throws if textColor is not a valid colour string.
                JSONObject statusStyle = AwardmgtStatusUtil.getStatusStyle(statusText);
                String textColor = statusStyle.optString("textColor");

                viewHolder.statusText.setTextColor(Color.parseColor(textColor));

                viewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is stored before the request is sent, so the dialog opened by
                        // the later reply is titled with this student.
                        studentName = stdName;
                        requestSemesterGrades(uuid);
                    }
                });

                viewHolder.scholarshipNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's JSON is handed over through AwardmgtStatusUtil before the
                        // launch. The intent carries only the "isRead" request code.
                        AwardmgtStatusUtil.saveDetail(itemData);

                        Intent intent = new Intent(context, AwardmgtDetailActivity.class);
                        intent.putExtra("requestCode", "isRead");
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.activity_awardmgt_main_application_situation_items, parent, false);

            return new ScholarshipViewHolder(v);
        }

        class ScholarshipViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, statusListLayout;
            AlleTextView seatNumText, nameText, scholarshipNameText, dateTimeText, statusText;

            ScholarshipViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                statusListLayout = itemView.findViewById(R.id.scholarshipStatusListLayout);
                seatNumText = itemView.findViewById(R.id.seatNumText);
                nameText = itemView.findViewById(R.id.nameText);
                scholarshipNameText = itemView.findViewById(R.id.scholarshipNameText);
                dateTimeText = itemView.findViewById(R.id.dateTimeText);
                statusText = itemView.findViewById(R.id.applicationStatusText);
            }
        }
    }
}
