/*
 * Shows today's pickup status for a set of classes that arrive as intent extras. onCreate runs
 * setupPage, which wires the views and the list adapter. Each onResume then posts a request for
 * the classes' pickup data, whose answer comes back through the ApiCallback2 methods and is
 * dispatched by the request name "getClassPickUpData". handleStatusResponse fills three count
 * cards and the arrival list from the first element of the response. Tapping a card opens a class
 * list screen in the matching mode, and tapping a row opens a record detail screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountManager;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import base.BaseActivity;

import callback.ApiCallback2;

import app.core.AppLog;
import app.core.GlobalConfig;

import util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

public class SchoolSecuritySchoolPickUpStatusActivity
        extends BaseActivity
        implements ApiCallback2 {

    /**
     * Log tag built from the runtime class name after its last dot, so "a.b.Foo" becomes "Foo";
     * both API callbacks use it with AppLog.
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private GlobalConfig session;
    private UserProfile userProfile;

    private ViewStyler dimenHelper;
    private float marginHalf, margin, marginPlusHalf, marginDouble;

    private ProgressDialog progressDialog;

    private AlleTextView classNameText;
    private LinearLayout totalStudentNumberBtn;
    private AlleTextView totalStudentNumberText;
    private LinearLayout pickedUpStudentNumberBtn;
    private AlleTextView pickedUpStudentNumberText;
    private LinearLayout unpickUpStudentNumberBtn;
    private AlleTextView unpickUpStudentNumberText;
    private RecyclerView parentArriveRecyclerView;

    private String schoolId = "";
    private String classIds = "", classNames = "";
    /**
     * Maps each class id to its display name; readIntentExtras fills it and bindArriveItem reads
     * it to label each row.
     */
    private HashMap classNameMap = new HashMap();

    /**
     * Holds the first element of the most recent non-empty success response; an empty response
     * leaves the previous value in place.
     */
    private JSONObject pickUpSummary = new JSONObject();
    private AlbumAdapter adapter;
    /**
     * The same list instance is cleared and refilled on every response, then handed to the adapter
     * again.
     */
    private List<JSONObject> pickUpList = new ArrayList();

    private void closePage() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationBar.createDefault().applyStatusBar(this);
        setContentView(R.layout.activity_school_security_school_pick_up_status);

        setupPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, not only the first, so the counts and list refresh after
        // returning from the list or detail screens.
        requestPickUpData();
    }

    /**
     * Both extras are required, because split on a null string throws. Ids are comma separated and
     * names slash separated, paired by position.
     */
    private void readIntentExtras() {
        classIds = getIntent().getStringExtra("classids");
        classNames = getIntent().getStringExtra("classnames");

        classNameMap.clear();
        String classIdArr[] = classIds.split(",");
        String classNameArr[] = classNames.split("/");

        // Example: ids "11,12" and names "A/B" give 11→A and 12→B. There must be at least as many
        // names as ids, or the index runs past classNameArr; extra names are ignored.
        for (int i = 0; i < classIdArr.length; i++) {
            classNameMap.put(classIdArr[i], classNameArr[i]);
        }
    }

    private void setupPage() {
        // System Var
        session = GlobalConfig.getInstance();

        // Store Data
        userProfile = AccountManager.from(this).getProfile();
        schoolId = userProfile.getSchoolId();

        // Progress Dialog Init
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));

        // px / dp
        dimenHelper = ViewStyler.from(this);
        marginHalf = dimenHelper.getDimen(R.dimen.margin_half);
        margin = dimenHelper.getDimen(R.dimen.margin);
        marginPlusHalf = dimenHelper.getDimen(R.dimen.margin_plus_half);
        marginDouble = dimenHelper.getDimen(R.dimen.margin_double);

        // Param
        readIntentExtras();

        // The order matters: the styling, click, and adapter steps use the fields that bindViews
        // sets. readIntentExtras must also run first, because setupRecyclerView shows classNames
        // in the header.
        bindViews();
        styleCardButtons();
        setupCardClicks();
        setupNavigationBar();
        setupRecyclerView();
    }

    private void onBackClick(View view) {
        closePage();
    }

    /**
     * All three cards share the same background, pressed color, and corner; only the stroke and
     * ripple color differs per card.
     */
    private void styleCardButtons() {
        dimenHelper.cardStyle()
                .background("#FFFFFF", "#E8E8E8")
                .corner(8f)
                .stroke(2f, "#D94560")
                .ripple(2f, "#D94560")
                .apply(totalStudentNumberBtn);

        dimenHelper.cardStyle()
                .background("#FFFFFF", "#E8E8E8")
                .corner(8f)
                .stroke(2f, "#5D9E72")
                .ripple(2f, "#5D9E72")
                .apply(pickedUpStudentNumberBtn);

        dimenHelper.cardStyle()
                .background("#FFFFFF", "#E8E8E8")
                .corner(8f)
                .stroke(2f, "#FF9130")
                .ripple(2f, "#FF9130")
                .apply(unpickUpStudentNumberBtn);
    }

    private void bindViews() {
        classNameText = findViewById(R.id.classNameText);
        totalStudentNumberBtn = findViewById(R.id.totalStudentNumberBtn);
        totalStudentNumberText = findViewById(R.id.totalStudentNumberText);
        pickedUpStudentNumberBtn = findViewById(R.id.pickedUpStudentNumberBtn);
        pickedUpStudentNumberText = findViewById(R.id.pickedUpStudentNumberText);
        unpickUpStudentNumberBtn = findViewById(R.id.unpickUpStudentNumberBtn);
        unpickUpStudentNumberText = findViewById(R.id.unpickUpStudentNumberText);
        parentArriveRecyclerView = findViewById(R.id.parentArriveRecyclerView);
    }

    /**
     * The three listeners differ only in the "mode" value ("total", "picked_up", "unpick_up").
     * Each passes on the raw id and name strings exactly as this screen received them.
     */
    private void setupCardClicks() {
        totalStudentNumberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SchoolSecuritySchoolPickUpStatusActivity.this, SchoolSecurityClassPickUpStatusListActivity.class);
                intent.putExtra("mode", "total");
                intent.putExtra("classids", classIds);
                intent.putExtra("classnames", classNames);
                startActivity(intent);
            }
        });

        pickedUpStudentNumberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SchoolSecuritySchoolPickUpStatusActivity.this, SchoolSecurityClassPickUpStatusListActivity.class);
                intent.putExtra("mode", "picked_up");
                intent.putExtra("classids", classIds);
                intent.putExtra("classnames", classNames);
                startActivity(intent);
            }
        });

        unpickUpStudentNumberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SchoolSecuritySchoolPickUpStatusActivity.this, SchoolSecurityClassPickUpStatusListActivity.class);
                intent.putExtra("mode", "unpick_up");
                intent.putExtra("classids", classIds);
                intent.putExtra("classnames", classNames);
                startActivity(intent);
            }
        });
    }

    private void setupNavigationBar() {
        NavigationBar nav = NavigationBar.createDefault();

        nav.addLeftView(NavigationBar.createImageView(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClick
        ));
        nav.setTitleText("幼兒園安防系統");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);
        // Add the navigation bar the first time, replace it afterwards
        if (f == null) {
            ft.add(R.id.modeltopLayout, nav);
            // commitAllowingStateLoss lets the transaction go through even if the activity's state
            // has already been saved, instead of throwing.
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, nav);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Row binder the adapter calls for each visible item with its position i. It chooses the row's
     * timestamp from the status, then the row's highlight or gray style.
     */
    private void bindArriveItem(ItemViewHolder holder, JSONObject item, int i) {
        LinearLayout parentArriveLayout = (LinearLayout) holder.findView(R.id.parentArriveLayout);
        AlleTextView classNameText = (AlleTextView) holder.findView(R.id.classNameText);
        AlleTextView parentNameText = (AlleTextView) holder.findView(R.id.parentNameText);
        AlleTextView arriveTimeText = (AlleTextView) holder.findView(R.id.arriveTimeText);

        // Today and the pickup date are formatted with the same "42" output code so both can be
        // parsed as integers and subtracted below. Each must yield a digits-only string, or
        // Integer.parseInt throws NumberFormatException.
        String todayString = DateUtil.formatDate(DateUtil.getDateString(14), true, "42");

        String pickStatus = item.optString("status");
        String classId = item.optString("classid");
        String className = "";

        if (classNameMap.containsKey(classId)) {
            className = (String)classNameMap.get(classId);
        }

        String studentName = item.optString("std_name");
        String position = item.optString("par_pos");
        String genTime = item.optString("gen_time");
        String passTime = item.optString("pass_time");
        String conTime = item.optString("con_time");
        String pickupTime = "";

        // The status picks which timestamp counts as the arrival: "1" uses gen_time, "2" uses
        // pass_time, and "4" or "5" use con_time. Any other status, such as "3", leaves pickupTime
        // empty, and the empty string goes to formatDate.
        if ("1".equals(pickStatus)) {
            pickupTime = genTime;
        }
        else if ("2".equals(pickStatus)) {
            pickupTime = passTime;
        }
        else if ("4".equals(pickStatus) || "5".equals(pickStatus)) {
            pickupTime = conTime;
        }

        final String PICK_TIME_OUTPUT_FMT = "4";
        String pickupTimeText = DateUtil.formatDate(pickupTime, true, PICK_TIME_OUTPUT_FMT);

        String pickUpDate = DateUtil.formatDate(pickupTime, true, "42"); // for gray color

        // The class label is hidden when the id is not in classNameMap or its name is blank; the
        // text is still set so a recycled row never keeps an old name.
        if (StringUtil.isBlank(className)) {
            classNameText.setVisibility(View.GONE);
        }
        else {
            classNameText.setVisibility(View.VISIBLE);
        }

        classNameText.setText(className);
        parentNameText.setText(studentName + position);
        arriveTimeText.setText(pickupTimeText + "到達");

        // Every row is first reset to a transparent background, normal weight, and dark text. Rows
        // are recycled, so without this reset the yellow bold style of position 0 or the gray
        // style would carry over to other rows.
        parentArriveLayout.setBackgroundColor(Color.TRANSPARENT);
        classNameText.setTypeface(Typeface.create(classNameText.getTypeface(), Typeface.NORMAL));
        parentNameText.setTypeface(Typeface.create(parentNameText.getTypeface(), Typeface.NORMAL));
        arriveTimeText.setTypeface(Typeface.create(arriveTimeText.getTypeface(), Typeface.NORMAL));

        classNameText.setTextColor(Color.parseColor("#313131"));
        parentNameText.setTextColor(Color.parseColor("#313131"));
        arriveTimeText.setTextColor(Color.parseColor("#313131"));

        // Position 0 is always the highlighted one, regardless of date. Other rows turn gray when
        // today minus the pickup date is at least 5. Example: 120 and 114 differ by 6, so that row
        // is gray; 120 and 117 differ by 3, so it keeps the dark text.
        if (i == 0) {
            parentArriveLayout.setBackgroundColor(Color.parseColor("#FFD561"));
            classNameText.setTypeface(classNameText.getTypeface(), Typeface.BOLD);
            parentNameText.setTypeface(parentNameText.getTypeface(), Typeface.BOLD);
            arriveTimeText.setTypeface(arriveTimeText.getTypeface(), Typeface.BOLD);
        }
        else if (Integer.parseInt(todayString) - Integer.parseInt(pickUpDate) >= 5) {
            classNameText.setTextColor(Color.parseColor("#969696"));
            parentNameText.setTextColor(Color.parseColor("#969696"));
            arriveTimeText.setTextColor(Color.parseColor("#969696"));
        }

        // The listener captures this row's item and sends the whole record as a JSON string under
        // "recordData".
        parentArriveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SchoolSecuritySchoolPickUpStatusActivity.this, SchoolSecurityPickUpRecordDetailActivity.class);
                intent.putExtra("recordData", item.toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Only element 0 of the array is read; it carries both the counts and the nested pickup_list.
     * An empty array clears the list but leaves the three count texts showing their previous
     * values.
     */
    private void handleStatusResponse(JSONArray data) {
        pickUpList.clear();

        if (data.length() > 0) {
            pickUpSummary = data.optJSONObject(0);

            int total = pickUpSummary.optInt("total");
            int countLeave = pickUpSummary.optInt("count_leave");
            int countPickup = pickUpSummary.optInt("count_pickup");
            int countWaiting = pickUpSummary.optInt("count_waiting");

            totalStudentNumberText.setText(String.valueOf(total));
            // The picked-up card adds count_pickup and count_leave, so 3 pickups and 2 leaves show
            // 5. The total card shows "total" as sent rather than a sum of the other counts.
            pickedUpStudentNumberText.setText(String.valueOf((countPickup + countLeave)));
            unpickUpStudentNumberText.setText(String.valueOf(countWaiting));

            JSONArray pickUpListData = new JSONArray();
            // When the key is absent, the empty array created above keeps the loop at zero
            // iterations, so the list ends up empty.
            if (pickUpSummary.has("pickup_list")) {
                pickUpListData = pickUpSummary.optJSONArray("pickup_list");
            }

            for (int i = 0; i < pickUpListData.length(); i++) {
                JSONObject pickUpData = pickUpListData.optJSONObject(i);
                pickUpList.add(pickUpData);
            }
        }

        // Runs on every response, including empty ones, so the adapter always reflects the cleared
        // or refilled list.
        adapter.setData(pickUpList);
    }

    private void setupRecyclerView() {
        // The header shows the raw names string, slashes included, for all selected classes.
        classNameText.setText(classNames);

        adapter = new AlbumAdapter(
                this,
                R.layout.models_school_security_parent_arrive_item,
                (holder, item, position) -> {
                    bindArriveItem(holder, item, position);
                }
        );

        parentArriveRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        parentArriveRecyclerView.setAdapter(adapter);
    }

    /**
     * The body carries the comma-separated class ids and a date from DateUtil.getDateString(8).
     * The first request argument is the name that onApiSuccess switches on. Exceptions raised
     * while building or sending the request are only printed, and no dialog is shown.
     */
    private void requestPickUpData() {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("classids", classIds);
            jsonBody.put("date", DateUtil.getDateString(8));

            ApiRequest2 req = new ApiRequest2(this);
            req.request(
                    "getClassPickUpData",
                    session.getTargetUrlBase(),
                    "web-pickup/res/pickup_v2/get_cls_pickup",
                    jsonBody,
                    session.getAccessToken(),
                    1
            );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiFailure(String s, String s1, JSONObject jsonObject) {
        AppLog.log(simpleName, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonObject);
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Uses the server's "message" when present, else a generic string. Only the text after
            // the first colon is kept, so "E01:Timeout" becomes "Timeout". With no colon, indexOf
            // gives -1 and substring(0) keeps the whole message.
            String errorMsg = (jsonObject.has("message")) ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);

            AlertDialogBuilder.with(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(errorMsg)
                    .show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String s, String s1, JSONObject jsonObject, JSONArray jsonArray) {
        AppLog.log(simpleName, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonArray + " extra = " + jsonObject);
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        // Dispatches by request name; responses under any other name are logged and otherwise
        // ignored.
        switch (s) {
            case "getClassPickUpData":
                handleStatusResponse(jsonArray);
                break;
        }
    }

}
