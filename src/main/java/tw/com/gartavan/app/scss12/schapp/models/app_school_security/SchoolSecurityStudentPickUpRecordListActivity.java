/*
 * Shows one student's pick-up records and, on request, a dialog listing that student's contacts
 * and siblings. onCreate reads the student from a JSON intent extra, binds and styles the views,
 * and attaches an empty record adapter. onResume then asks the server for the records, and the
 * contact button sends a second request. Both replies come back to this activity as the
 * ApiCallback2. onSuccess tells them apart by the api name string given to execute, then either
 * fills the record list or builds the contact dialog. Tapping a record row opens the detail screen
 * with that row's JSON.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import com.makeramen.roundedimageview.RoundedImageView;

import util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import photo.PhotoLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

/**
 * Acts as its own API callback, so the api name passed to each ApiRequest2.execute call must match
 * a case label in onSuccess, or that reply is ignored.
 */
public class SchoolSecurityStudentPickUpRecordListActivity extends BaseActivity implements ApiCallback2 {
    /**
     * Keeps only the simple class name, e.g. "a.b.Foo" gives "Foo"; with no dot, lastIndexOf
     * returns -1 and substring(0) keeps the whole name.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private GlobalConfig sessionInfo;
    private UserProfile userInfo;
    private String accountName="";
    /**
     * These student fields keep their empty defaults when the "studentData" extra is missing or
     * cannot be parsed, and both requests still send them.
     */
    private JSONObject studentJson = new JSONObject();
    private String studentId =  "";
    private String studentIdNo = "";
    private String className = "";
    private String studentName = "";
    private ProgressDialog loadingDialog;
    private ViewStyler styleHelper;

    /**
     * Read once in initialize from dimension resources and reused by the style builders, including
     * those run on every row bind.
     */
    private float marginQuarter, marginHalf, marginNormal, marginPlusHalf, marginDouble, marginTriple;

    private RoundedImageView studentPicView;
    private AlleTextView studentNameView;
    private AlleTextView informationBtn;

    private RecyclerView recordListView;
    private AlbumAdapter recordAdapter;
    /**
     * The parent and sibling adapters are replaced each time the contact dialog is built.
     */
    private AlbumAdapter parentAdapter;
    private AlbumAdapter siblingAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_security_student_pick_up_record_list);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the detail screen reloads the list.
        requestPickUpRecords();
    }

    private void initialize() {
        sessionInfo = GlobalConfig.getInstance();
        userInfo = AccountManager.getInstance(this).getUserProfile();
        accountName = userInfo.getAccountName();

        // The dialog cannot be cancelled by the user; both callbacks dismiss it if it is showing.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));

        styleHelper = ViewStyler.getInstance(this);
        marginQuarter = styleHelper.getDimension(R.dimen.margin_quarter);
        marginHalf = styleHelper.getDimension(R.dimen.margin_half);
        marginNormal = styleHelper.getDimension(R.dimen.margin);
        marginPlusHalf = styleHelper.getDimension(R.dimen.margin_plus_half);
        marginDouble = styleHelper.getDimension(R.dimen.margin_double);
        marginTriple = styleHelper.getDimension(R.dimen.margin_triple);

        // Must run before showStudentInfo, which reads studentId, className and studentName;
        // bindViews must also come before the styling and listener steps that use informationBtn.
        loadStudentData();

        bindViews();
        styleInfoButton();
        setupInfoButtonListener();
        setupNavigationBar();
        showStudentInfo();

    }

    private void bindViews() {
        studentPicView = findViewById(R.id.studentPic);
        studentNameView = findViewById(R.id.studentNameText);
        informationBtn = findViewById(R.id.informationBtn);
        recordListView = findViewById(R.id.recordListRecyclerView);
    }

    private void loadStudentData() {
        try {
            String dataJson = getIntent().getStringExtra("studentData");
            // A blank or missing extra skips parsing and leaves every field at its default.
            if (!StringUtil.isBlank(dataJson)) {
                studentJson = new JSONObject(dataJson);
                // optInt gives 0 when "id" is absent, so studentId becomes "0", not blank.
                studentId = String.valueOf(studentJson.optInt("id"));
                studentIdNo = studentJson.optString("idno");
                className = studentJson.optString("classname");
                studentName = studentJson.optString("name");
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    private void styleInfoButton () {
        styleHelper.createBuilder()
                .setGradientColors("#FF9294", "#DF7274")
                .setCornerRadius(8)
                .setMargins(marginNormal, marginNormal, marginDouble, marginDouble)
                .applyTo(informationBtn);
    }

    private void setupInfoButtonListener() {
        informationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap is dropped when the shared config reports a rapid click, so one burst of
                // taps sends one request.
                if (sessionInfo.isRapidClick()) {
                    return;
                }
                requestContactInformation();
            }
        });
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        // The back chevron finishes the activity.
        navigationBar.addLeftView(NavigationBar.createImageView(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                view -> onBackClick(view)));

        navigationBar.setTitleText("幼兒園安防系統");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar when the container is empty, otherwise replaces the fragment already there,
        // such as one restored after the activity is recreated, so two bars never stack.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    private void showStudentInfo() {
        if(!StringUtil.isBlank(studentId)) {
            // studentId comes from String.valueOf of an int, so when it is not blank
            // Integer.valueOf can parse it.
            PhotoLoader.loadPhoto(studentPicView, userInfo.getToken(), Integer.valueOf(studentId));
        }

        // Joins class and name with one space, e.g. "A1" and "Amy" give "A1 Amy".
        studentNameView.setText(String.format("%s %s", className, studentName));

        // The adapter starts empty; rows arrive later through showPickUpRecords once the record
        // request succeeds.
        recordAdapter = new AlbumAdapter(this, R.layout.models_school_security_parent_record_item,
                (holder, data, position) -> {
                    bindRecordItem(holder, data, position);
                });
        recordListView.setLayoutManager(new LinearLayoutManager(this));
        recordListView.setAdapter(recordAdapter);
    }

    private void showPickUpRecords(JSONArray data) {
        // Replaces the adapter's whole data set with the server array.
        recordAdapter.setData(data);
    }

    private void bindRecordItem(ItemViewHolder holder , JSONObject data, int position) {
        LinearLayout layout = (LinearLayout) holder.findView(R.id.layout);
        CardView pointView = (CardView) holder.findView(R.id.recordPoint);
        AlleTextView dateTextView = (AlleTextView) holder.findView(R.id.recordDateText);
        AlleTextView recordNameText = (AlleTextView) holder.findView(R.id.recordNameText);
        AlleTextView recordTimeText = (AlleTextView) holder.findView(R.id.recordTimeText);
        AlleTextView behalfTag = (AlleTextView) holder.findView(R.id.behalfTag);

        String status = data.optString("status");
        String authRel = data.optString("auth_rel");
        String authRelUuid = data.optString("auth_rel_uuid");
        // True only when auth_rel equals "1" and auth_rel_uuid is not blank, e.g. "1" with an
        // empty uuid gives false. The equals check already rules out a blank auth_rel.
        boolean isSetauth = !authRel.isBlank() && !authRelUuid.isBlank() && "1".equals(authRel);

        String name = data.optString("par_name");
        String parentPosition = data.optString("par_pos");
        String rawConTime = data.optString("con_time");
        String rawGenTime = data.optString("gen_time");
        String rawPassTime = data.optString("pass_time");

        // con_time is formatted twice: with "34" for the date line and with "4" for the time shown
        // for statuses 4 and 5.
        String conTime = DateUtil.formatDateTime(rawConTime, true, "4");
        String timeText = "";

        String conDateTime = DateUtil.formatDateTime(rawConTime, true, "34");
        String genTime = DateUtil.formatDateTime(rawGenTime, true, "4");
        String passTime = DateUtil.formatDateTime(rawPassTime, true, "4");

        // The time shown depends on the record status
        if ("1".equals(status)){
            timeText = genTime;
        }
        else if ("2".equals(status)) {
            timeText = passTime;
        }
        else if ("4".equals(status) || "5".equals(status)) {
            timeText = conTime;
        }

        // The tag is styled on every bind, even when the branch below hides it.
        styleHelper.createBuilder()
                .setFillColor("#E49254")
                .setCornerRadius(marginQuarter)
                .setMargins( 2, 2,  5,  5)
                .applyTo(behalfTag);


        // Both branches set the colours and tag visibility, because recycled holders keep the
        // previous row's state.
        if (isSetauth) {
            pointView.setCardBackgroundColor(Color.parseColor("#E49254"));
            recordTimeText.setTextColor(Color.parseColor("#E49254"));
            behalfTag.setVisibility(View.VISIBLE);
        }
        else {
            pointView.setCardBackgroundColor(Color.parseColor("#FF9294"));
            recordTimeText.setTextColor(Color.parseColor("#FF9294"));
            behalfTag.setVisibility((View.GONE));
        }

        dateTextView.setText(conDateTime);


        // A blank name hides the view; the text is still set so a reused holder never shows a
        // stale name.
        if (StringUtil.isBlank(name)) {
            recordNameText.setVisibility(View.GONE);
        } else {
            recordNameText.setVisibility(View.VISIBLE);
        }
        recordNameText.setText(name);
        recordTimeText.setText(timeText);

        // The listener captures this row's JSON and passes it to the detail screen as the string
        // extra "recordData".
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SchoolSecurityStudentPickUpRecordListActivity.this, SchoolSecurityPickUpRecordDetailActivity.class);
                intent.putExtra("recordData", data.toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a new dialog on each successful contact reply. Because it cannot be cancelled, only
     * the close button dismisses it.
     */
    private void showContactDialog(List<JSONObject> parents, List<JSONObject> siblings) {
        View root = LayoutInflater.from(this).inflate(R.layout.dialog_school_security_student_contact_information, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(root);

        AlertDialog dialog = builder.create();

        LinearLayout dialogLayout = root.findViewById(R.id.dialogLayout);
        ConstraintLayout titleLayout = root.findViewById(R.id.titleLayout);
        AlleTextView titleText = root.findViewById(R.id.titleText);
        ImageView closeBtn = root.findViewById(R.id.closeBtn);
        LinearLayout contentLayout = root.findViewById(R.id.contentLayout);
        RecyclerView parentListRecyclerView = root.findViewById(R.id.parentListRecyclerView);
        AlleTextView brothersAndSisterListTitleText = root.findViewById(R.id.brothersAndSistersListTitleText);
        RecyclerView brothersAndSisterListRecyclerView = root.findViewById(R.id.brothersAndSistersListRecyclerView);

        styleHelper.createBuilder()
                .setStrokeColor(Color.WHITE)
                .setCornerRadius(30)
                .setMargins(0, 0, marginTriple, marginTriple)
                .applyTo(dialogLayout);

        // Class and name are joined with no space here, unlike the header.
        titleText.setText(String.format("%s%s 的聯絡人", className, studentName));

        parentAdapter = new AlbumAdapter(this, R.layout.dialog_item_school_security_parent_list,
                (holder, data, position) -> {
                    bindParentItem(holder, data, position);
                });
        parentAdapter.setData(parents);
        parentListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        parentListRecyclerView.setAdapter(parentAdapter);

        // The sibling title and list are made visible only when there is at least one sibling;
        // otherwise they keep the visibility set in the layout.
        if (siblings.size() > 0) {
            brothersAndSisterListTitleText.setVisibility(View.VISIBLE);
            brothersAndSisterListRecyclerView.setVisibility(View.VISIBLE);
        }

        siblingAdapter = new AlbumAdapter(this, R.layout.dialog_item_school_security_brothers_and_sisters_list,
                (holder, data, position) -> {
                    bindSiblingItem(holder, data, position);
                });
        siblingAdapter.setData(siblings);
        brothersAndSisterListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        brothersAndSisterListRecyclerView.setAdapter(siblingAdapter);

        closeBtn.setOnClickListener(view -> {
            closeDialog(dialog, view);
        });

        // The window background and size are set after show(), when the dialog's window is in use.
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //設置dialog大小
        dialog.getWindow().setLayout((int) (GlobalConfig.getInstance().getScreenWidth() * 0.85), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void bindParentItem(ItemViewHolder holder ,JSONObject data, int position) {
        try {
            LinearLayout layout = (LinearLayout) holder.findView(R.id.layout);
            AlleTextView parentNameText = (AlleTextView) holder.findView(R.id.parentNameText);
            AlleTextView parentPhoneText = (AlleTextView) holder.findView(R.id.parentPhoneText);
            ImageView phoneBtn = (ImageView) holder.findView(R.id.phoneBtn);

            String name = data.optString("name");
            String call = data.optString("call");
            String phone = data.optString("tel");
            String mail = data.optString("gsm");

            // A non-blank gsm value takes the place of tel, e.g. tel "221" and gsm "0912" give
            // "0912"; otherwise tel is kept, even if blank.
            phone = StringUtil.isBlank(mail) ? phone : mail;

            parentNameText.setText(String.format("%s-%s", name, call));
            parentPhoneText.setText(phone);

            // Copied to a new variable because phone was reassigned, and the lambda needs an
            // effectively final value.
            String dialNumber = phone;
            phoneBtn.setOnClickListener(view -> {
                callPhone(dialNumber, view);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void bindSiblingItem(ItemViewHolder holder ,JSONObject data, int position) {
        try {
            LinearLayout layout = (LinearLayout) holder.findView(R.id.layout);
            RoundedImageView siblingPicture = (RoundedImageView) holder.findView(R.id.headPic);
            TextView siblingClassName = (AlleTextView) holder.findView(R.id.classText);
            TextView siblingName = (AlleTextView) holder.findView(R.id.nameText);

            // optInt gives 0 when "stdid" is absent, and the check below then skips the photo
            // load.
            int siblingId = data.optInt("stdid");
            String name = data.optString("broname");
            String className = data.optString("broschool");

            // Styling is applied again on each bind of a recycled row.
            styleHelper.createBuilder()
                    .setGradientColors("#FFFFFF", "#E8E8E8")
                    .setCornerRadius(16)
                    .setMargins(marginNormal, marginNormal, marginDouble, marginDouble)
                    .applyTo(layout);

            if (siblingId != 0) {
                PhotoLoader.loadPhoto(siblingPicture, userInfo.getToken(), siblingId);
            }
            siblingClassName.setText(className);
            siblingName.setText(name);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only dismisses the dialog; the view argument is not read.
     */
    private static void closeDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private void requestContactInformation() {
        try {
            JSONObject requestData = new JSONObject();
            // Sends the id and idno as strings, "0" or empty when the intent lacked them.
            requestData.put("stdid", studentId);
            requestData.put("stdidno", studentIdNo);

            // "getContactInformation" must match the case label in onSuccess that builds the
            // dialog.
            new ApiRequest2(this).execute(
                    "getContactInformation",
                    sessionInfo.getTargetUrlBase(),
                    "web-pickup/res/pickup_v2/get_contact",
                    requestData,
                    sessionInfo.getAccessToken(),
                    1
            );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callPhone(String phoneNumber, View view) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the number filled in and places no call, so no call
        // permission is needed.
        Uri data = Uri.parse("tel:" + phoneNumber);
        intent.setData(data);
        startActivity(intent);
    }

    private void requestPickUpRecords() {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("stdid", studentId);

            // "getStdPickUpRecord" must match the case label in onSuccess that fills the list.
            new ApiRequest2(this).execute(
                    "getStdPickUpRecord",
                    sessionInfo.getTargetUrlBase(),
                    "web-pickup/res/pickup_v2/get_std_pickup",
                    requestData,
                    sessionInfo.getAccessToken(),
                    1
            );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClick(View view) {
        closeScreen();
    }

    private void closeScreen() {
        this.finish();
    }

    @Override
    public void onError(final String apiName, final String returnCode, JSONObject returnMessage) {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + returnMessage);
        try {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Uses the server's "message" field when present, else a local string.
            String message = returnMessage.has("message") ? returnMessage.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "E01:Busy" becomes "Busy"; with no colon
            // indexOf is -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            AlertDialogBuilder.from(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(message)
                    .show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(final String apiName, final String returnCode, JSONObject extra, JSONArray returnMessage) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + returnMessage +" extra = "+extra);

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // An api name that matches no case does nothing beyond the log and the dialog dismissal.
        switch (apiName) {
            case "getContactInformation":
                // An empty reply shows no dialog, and only the first element is read.
                if (returnMessage.length() > 0) {
                    JSONObject contactInformationJSOn = returnMessage.getJSONObject(0);
                    JSONArray parendListJson = contactInformationJSOn.optJSONArray("mem_list");
                    JSONArray siblingsListJson = contactInformationJSOn.optJSONArray("bro_sis_list");

                    List<JSONObject> parentList = new ArrayList<>();
                    List<JSONObject> siblingsList = new ArrayList<>();

                    // The null check in the loop condition turns a missing array into an empty
                    // list, so the dialog still opens.
                    for (int i = 0; parendListJson != null && i < parendListJson.length(); i++) {
                        JSONObject parent = parendListJson.getJSONObject(i);
                        parentList.add(parent);
                    }

                    for (int i = 0; siblingsListJson != null && i < siblingsListJson.length(); i++) {
                        JSONObject siblings = siblingsListJson.getJSONObject(i);
                        siblingsList.add(siblings);
                    }
                    showContactDialog(parentList, siblingsList);
                }
                break;
            case "getStdPickUpRecord":
                // An empty array is not passed to the adapter, so rows from an earlier load stay
                // on screen.
                if (returnMessage.length() > 0) {
                    showPickUpRecords(returnMessage);
                }
                break;
        }
    }
}
