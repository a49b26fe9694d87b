/*
 * Shows one day's pick-up status list for the classes passed in, and lets users with edit rights
 * mark a waiting student as on leave or picked up. onCreate runs initViews, which reads the intent
 * extras and sets up the navigation bar, the status options and the RecyclerView adapter. onResume
 * then requests the list, so the data reloads whenever the screen comes back into view.
 * onApiSuccess passes the reply to showStatusList, which filters students by mode and feeds the
 * adapter, and each row is drawn by bindStatusItem. Choosing an option from a row's edit dialog
 * posts set_pickup, and a positive result reloads the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.util.AlertDialogBuilder;
import app.util.DialogChoiceCallback;
import app.util.ViewStyler;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import util.DateUtil;

import role.RoleChecker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class SchoolSecurityClassPickUpStatusListActivity extends BaseActivity implements ApiCallback2 {

    /**
     * Keeps the text after the last dot of the class name, e.g. "a.b.Foo" gives lastIndexOf 3 and
     * substring(4) "Foo"; with no dot, -1 + 1 = 0 keeps the whole name.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig session;
    private UserProfile userProfile;
    private String userType = "";
    private ProgressDialog loadingDialog;
    private ViewStyler dimenHelper;
    private float marginHalf, margin, marginPlusHalf, marginDouble;
    private AlleTextView classNameText;
    private AlleTextView statusStatisticText;
    private AlleTextView leaveNumberText;
    private RecyclerView statusListRecyclerView;
    private AlbumAdapter adapter;

    /**
     * Must be "total", "unpick_up" or "picked_up"; it picks both the filter in showStatusList and
     * the row style in bindStatusItem. With any other value showStatusList hands the adapter an
     * empty list.
     */
    private String mode = "total";
    private String classIds = "";
    private String classNames = "";
    /**
     * Built once by loadStatusOptions and shown as the choices of the edit dialog; each entry
     * carries a display "text" and the "status" code that is sent to the server.
     */
    private JSONArray statusOptions;

    /**
     * Overwrites the field defaults with the launching intent's extras; classIds is sent unchanged
     * in the list request, and classNames becomes the header text.
     */
    private void readIntentExtras() {
        classIds = getIntent().getStringExtra("classids");
        classNames = getIntent().getStringExtra("classnames");
        mode = getIntent().getStringExtra("mode");
    }

    private void findViews() {
        classNameText = findViewById(R.id.classNameText);
        statusStatisticText = findViewById(R.id.statusStatisticNumberText);
        leaveNumberText = findViewById(R.id.leaveNumberText);
        statusListRecyclerView = findViewById(R.id.statusListRecyclerView);
    }

    private void initPlaceholder() {

    }

    private void setupPlaceholder() {

    }

    /**
     * The order matters: the extras and views must be ready before setupRecyclerView writes
     * classNames into classNameText, and the adapter must exist before the first list reply
     * reaches adapter.setData.
     */
    private void initViews() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getCurrentUser();
        userType = userProfile.getUserType();
        // Not cancelable; both API callbacks dismiss it if it is showing.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));
        dimenHelper = ViewStyler.getInstance(this);
        marginHalf = dimenHelper.getDimension(R.dimen.margin_half);
        margin = dimenHelper.getDimension(R.dimen.margin);
        marginPlusHalf = dimenHelper.getDimension(R.dimen.margin_plus_half);
        marginDouble = dimenHelper.getDimension(R.dimen.margin_double);

        readIntentExtras();
        findViews();
        initPlaceholder();
        setupPlaceholder();
        setupNavigationBar();
        loadStatusOptions();
        setupRecyclerView();
    }

    /**
     * Adds the bar on first creation and replaces it when the container already holds a fragment,
     * as it does after the FragmentManager restores one on recreation, so only one bar is shown.
     * commitAllowingStateLoss lets the commit go through even after state has been saved.
     */
    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.newInstance();
        View.OnClickListener onNavBackListener = (View v) -> {
            onBackClick(v);
        };
        navBar.setLeftButton(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                onNavBackListener
        ));
        navBar.setTitle("幼兒園安防系統");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment navigationBackFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (navigationBackFragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void closeActivity() {
        finish();
    }

    private void onBackClick(View view) {
        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_security_class_pick_up_status_list);
        initViews();
    }

    /**
     * Runs after onCreate and again on each return to this screen, e.g. back from a student's
     * record list, so the counts and rows are refreshed every time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadStatusListData();
    }

    /**
     * Posts classids and DateUtil's date string to get_cls_pickup under the tag
     * "getStatusListData", which onApiSuccess uses to route the reply to showStatusList. If
     * building the JSON throws, the error is only printed and no request is sent.
     */
    private void loadStatusListData() {
        try {
            JSONObject requestContent = new JSONObject();
            requestContent.put("classids", classIds);
            requestContent.put("date", DateUtil.getDateString(8));
            (new ApiRequest2(this)).request(
                    "getStatusListData",
                    session.getTargetUrlBase(),
                    "web-pickup/res/pickup_v2/get_cls_pickup",
                    requestContent,
                    session.getAccessToken(),
                    1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only element 0 of the reply is read, for its std_list and counters. An empty reply leaves
     * statusList empty and the header texts unchanged. Example in picked_up mode: count_pickup 12
     * and count_leave 3 show 15 in the header, plus a visible note of 3 on leave; a count_leave of
     * 0 hides that note.
     */
    private void showStatusList(JSONArray data) {
        JSONArray statusList = new JSONArray();
        if (data.length() > 0) {
            JSONObject jObject = data.optJSONObject(0);
            // A missing std_list becomes an empty array, so the loops below add nothing and the
            // adapter receives an empty list.
            JSONArray stdList = jObject.has("std_list") ? jObject.optJSONArray("std_list") : new JSONArray();
            int total = jObject.optInt("total");
            int countLeave = jObject.optInt("count_leave");
            int countPickup = jObject.optInt("count_pickup");
            int countWaiting = jObject.optInt("count_waiting");
            switch (mode) {
                // Header figures come from the server counters, not from the filtered list's
                // length, so they can differ from the number of rows shown.
                case "total":
                    statusStatisticText.setTextColor(Color.parseColor("#438CD6"));
                    statusStatisticText.setText(String.format("全部人數：%s人", total));
                    statusList = stdList;
                    break;
                case "unpick_up":
                    statusStatisticText.setTextColor(Color.parseColor("#FF9130"));
                    statusStatisticText.setText(String.format("待接人數：%s人", countWaiting));
                    for (int i = 0; i < stdList.length(); i++) {
                        JSONObject stdData = stdList.optJSONObject(i);
                        // A student counts as waiting only when it has neither a "pickup" nor a
                        // "leave" key; the picked_up branch keeps the exact opposite, so the two
                        // filters split std_list with no overlap.
                        if (!stdData.has("pickup") && !stdData.has("leave")) {
                            statusList.put(stdData);
                        }
                    }
                    break;
                case "picked_up":
                    statusStatisticText.setTextColor(Color.parseColor("#5D9E72"));
                    // Students on leave are included in the picked-up total, with their own count
                    // shown next to it.
                    statusStatisticText.setText(String.format("已接人數：%s人", countPickup + countLeave));
                    leaveNumberText.setVisibility(countLeave > 0 ? View.VISIBLE : View.GONE);
                    leaveNumberText.setText(String.format("(%s人請假)", countLeave));
                    for (int i = 0; i < stdList.length(); i++) {
                        JSONObject stdData = stdList.optJSONObject(i);
                        if (stdData.has("pickup") || stdData.has("leave")) {
                            statusList.put(stdData);
                        }
                    }
                    break;
            }
        }
        // Called even when the list is empty, so rows from the previous load are cleared.
        adapter.setData(statusList);
    }

    private void setupRecyclerView() {
        classNameText.setText(classNames);
        // Each row uses the list item layout and is filled by bindStatusItem through this
        // callback.
        adapter = new AlbumAdapter(this, R.layout.models_school_security_status_list_item, (holder, jObject, position) -> {
            bindStatusItem(holder, jObject, position);
        });
        statusListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        statusListRecyclerView.setAdapter(adapter);
    }

    /**
     * The leave option ("5", 請假) is put first and the picked-up option ("4", 已接回) second, so the
     * dialog lists them in that order. A JSON exception here is only printed.
     */
    private void loadStatusOptions() {
        try {
            statusOptions = new JSONArray();
            JSONObject jObject = new JSONObject();
            jObject.put("text", "已接回");
            jObject.put("status", "4");
            JSONObject jo1 = new JSONObject();
            jo1.put("text", "請假");
            jo1.put("status", "5");
            statusOptions.put(jo1);
            statusOptions.put(jObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners are set again on every bind, replacing those of a recycled view, so the edit
     * button and the row tap always act on the current row's student. A row tap passes the whole
     * student JSON as the "studentData" extra to the record list screen.
     */
    private void bindStatusItem(ItemViewHolder holder, JSONObject jObject, int position) {
        LinearLayout statusLayout = (LinearLayout) holder.getView(R.id.statusLayout);
        AlleTextView classNameText = (AlleTextView) holder.getView(R.id.classNameText);
        AlleTextView seatNumberText = (AlleTextView) holder.getView(R.id.seatNumberText);
        AlleTextView studentNameText = (AlleTextView) holder.getView(R.id.studentNameText);
        AlleTextView pickUpTimeText = (AlleTextView) holder.getView(R.id.pickUpTimeText);
        ImageView editBtn = (ImageView) holder.getView(R.id.editBtn);
        String studentId = jObject.optString("id");
        String className = jObject.optString("classname");
        String seatNumber = jObject.optString("no");
        String studentName = jObject.optString("name");
        String state = jObject.optString("state");
        classNameText.setText(className);
        seatNumberText.setText(String.format("%s號", seatNumber));
        studentNameText.setText(studentName);
        switch (mode) {
            case "total":
                // In total mode a blank state means the student is still waiting; any other state
                // goes to the picked-up drawing, which checks for "pickup" or "leave".
                if (StringUtil.isBlank(state)) {
                    bindWaitingStatus(editBtn, pickUpTimeText);
                } else {
                    bindPickedUpStatus(jObject, editBtn, pickUpTimeText);
                }
                break;
            case "unpick_up":
                bindWaitingStatus(editBtn, pickUpTimeText);
                break;
            case "picked_up":
                bindPickedUpStatus(jObject, editBtn, pickUpTimeText);
                break;

        }
        // Attached even when the button is GONE, but a GONE view gets no clicks, so only rows
        // where bindWaitingStatus showed the button can open the dialog.
        editBtn.setOnClickListener(new StatusClickListener(this, studentId));
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SchoolSecurityClassPickUpStatusListActivity.this, SchoolSecurityStudentPickUpRecordListActivity.class);
                intent.putExtra("studentData", jObject.toString());
                startActivity(intent);
            }
        });
    }

    /**
     * The edit button shows only for user type "sch" with a manage or edit right.
     * bindPickedUpStatus always hides it, so only waiting rows can be changed.
     */
    private void bindWaitingStatus(ImageView editBtn, AlleTextView pickUpTimeText) {
        pickUpTimeText.setTextColor(Color.parseColor("#FF9130"));
        pickUpTimeText.setText("待接");
        if ("sch".equals(userType) && (RoleChecker.hasManageRight() || RoleChecker.hasEditRight())) {
            editBtn.setVisibility(View.VISIBLE);
        } else {
            editBtn.setVisibility(View.GONE);
        }
    }

    /**
     * For state "pickup" the time comes from pickup.status: "1" uses gen_time, "2" uses pass_time,
     * "4" or "5" uses con_time, and any other value formats an empty string. The result is
     * followed by par_pos. For "leave" the text is the leave's abslibname; any other state sets no
     * text.
     */
    private void bindPickedUpStatus(JSONObject jObject, ImageView editBtn, AlleTextView pickUpTimeText) {
        String state = jObject.optString("state");
        editBtn.setVisibility(View.GONE);
        if ("pickup".equals(state)) {
            JSONObject pickup = jObject.optJSONObject("pickup");
            String status = pickup.optString("status");
            String par_pos = pickup.optString("par_pos");
            String gen_time = pickup.optString("gen_time");
            String pass_time = pickup.optString("pass_time");
            String con_time = pickup.optString("con_time");
            String timeStr = "";
            if ("1".equals(status)) {
                timeStr = gen_time;
            } else if ("2".equals(status)) {
                timeStr = pass_time;
            } else if ("4".equals(status) || "5".equals(status)) {
                timeStr = con_time;
            }
            timeStr = DateUtil.formatDateTime(timeStr, true, "4");
            pickUpTimeText.setTextColor(Color.parseColor("#5D9E72"));
            pickUpTimeText.setText(String.format("%s%s已到達", timeStr, par_pos));
        } else if ("leave".equals(state)) {
            // A missing leave object becomes an empty one, so optString falls back to 已請假.
            JSONObject leave = jObject.has("leave") ? jObject.optJSONObject("leave") : new JSONObject();
            String abslibName = leave.optString("abslibname", "已請假");
            pickUpTimeText.setTextColor(Color.parseColor("#828282"));
            pickUpTimeText.setText(abslibName);
        }

    }

    /**
     * Sends the student id and the chosen status code to set_pickup under the tag "setStatus";
     * onApiSuccess reloads the list when the result value is positive.
     */
    private void setPickUpStatus(String studentId, String status) {
        try {
            JSONObject requestContent = new JSONObject();
            requestContent.put("stdid", studentId);
            requestContent.put("status", status);
            (new ApiRequest2(this)).request(
                    "setStatus",
                    session.getTargetUrlBase(),
                    "web-pickup/res/pickup_v2/set_pickup",
                    requestContent,
                    session.getAccessToken(),
                    1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener per row, holding that row's student id. A tap opens a non-cancelable list
     * dialog built from the activity's statusOptions.
     */
    class StatusClickListener implements View.OnClickListener {
        String studentId;
        SchoolSecurityClassPickUpStatusListActivity activity;

        public StatusClickListener(SchoolSecurityClassPickUpStatusListActivity activity, String studentId) {
            this.studentId = studentId;
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            try {
                // When session.isRapidClick() returns true, the tap is ignored and no dialog
                // opens.
                if (activity.session.isRapidClick()) {
                    return;
                }
                AlertDialogBuilder
                        .create(activity)
                        .setCancelable(false)
                        .setTitle("請選擇接送狀態")
                        .setItems(activity.statusOptions, new StatusSelectListener(this))
                        .showList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Receives the chosen option object; studentId here is the enclosing StatusClickListener's
         * field, so the code goes out for the row that opened the dialog.
         */
        class StatusSelectListener implements DialogChoiceCallback {

            StatusClickListener clickListener;

            public StatusSelectListener(StatusClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void onItemSelected(DialogInterface dialogInterface, int position, JSONObject jObject) {
                String status = jObject.optString("status");
                clickListener.activity.setPickUpStatus(studentId, status);
            }
        }

    }

    /**
     * Replies are routed by the tag given when the request was made. For setStatus, a positive
     * "value" in the first element, e.g. 1, reloads the list and shows 修改成功. A value of 0, a
     * missing value or an empty para shows 修改失敗.
     */
    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        AppLog.d(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        switch (apiName) {
            case "setStatus":
                if (para.length() > 0) {
                    JSONObject result = para.optJSONObject(0);
                    int value = result.optInt("value");
                    if (value > 0) {
                        loadStatusListData();
                        Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "修改失敗", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "修改失敗", Toast.LENGTH_SHORT).show();
                }
                break;
            case "getStatusListData":
                showStatusList(para);
                break;

        }
    }

    /**
     * Shows the server "message", or a generic string when it is absent, keeping only the text
     * after the first colon: "E01:Timeout" becomes "Timeout", and with no colon indexOf gives -1,
     * so the whole string stays. Any exception is only printed.
     */
    @Override
    public void onApiError(String apiName, String returnCode, JSONObject para) {
        AppLog.d(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        try {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            String errMessage = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            errMessage = errMessage.substring(errMessage.indexOf(":") + 1);
            AlertDialogBuilder.create(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(errMessage)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
