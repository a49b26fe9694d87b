/*
 * Shows a single pick-up record passed in as JSON text through the "recordData" extra: the student
 * photo, class and name, a line with the pick-up time and par_pos, and an attached picture when
 * the record has a photo URL. onCreate sets the layout and calls initData, which parses the record
 * and finds the views before bindRecord reads them, so that order must be kept. No API request is
 * made here; all the content comes from the extra.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.util.ViewStyler;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import util.DateUtil;

import photo.PhotoLoader;

import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class SchoolSecurityPickUpRecordDetailActivity extends BaseActivity {

    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private UserProfile userProfile;
    private GlobalConfig session;
    private ProgressDialog loadingDialog;
    private String userType = "";
    private float marginHalf, margin, marginPlusHalf, marginDouble;
    /**
     * Starts as an empty object, so when the extra is missing or cannot be parsed, bindRecord's
     * opt calls return their defaults instead of failing.
     */
    private JSONObject recordData = new JSONObject();
    private RoundedImageView studentPic;
    private AlleTextView studentNameText;
    private AlleTextView contentText;
    private AlleTextView contentPicNoticeText;
    private ImageView contentPic;
    private String studentId = "";
    private String className = "";
    private String studentName = "";
    private String photoUrl = "";

    /**
     * A blank extra gives an empty object. Invalid JSON throws, the exception is printed, and
     * recordData keeps its empty default.
     */
    private void readRecordData() {
        try {
            String jStr = getIntent().getStringExtra("recordData");
            this.recordData = StringUtil.isBlank(jStr) ? new JSONObject() : new JSONObject(jStr);
            AppLog.d(logTag, "recordData = " + recordData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        studentPic = findViewById(R.id.studentPic);
        studentNameText = findViewById(R.id.studentNameText);
        contentText = findViewById(R.id.contentText);
        contentPicNoticeText = findViewById(R.id.contentPicNoticeText);
        contentPic = findViewById(R.id.contentPic);
    }

    /**
     * readRecordData and findViews must run before bindRecord, which reads both the parsed record
     * and the view fields.
     */
    private void initData() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getCurrentUser();
        userType = userProfile.getUserType();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));
        marginHalf = ViewStyler.getInstance(this).getDimension(R.dimen.margin_half);
        margin = ViewStyler.getInstance(this).getDimension(R.dimen.margin);
        marginPlusHalf = ViewStyler.getInstance(this).getDimension(R.dimen.margin_plus_half);
        marginDouble = ViewStyler.getInstance(this).getDimension(R.dimen.margin_double);
        readRecordData();
        findViews();
        setupNavigationBar();
        bindRecord();
    }

    /**
     * Adds the bar, or replaces a fragment already in the container such as one restored on
     * recreation, so only one bar is shown.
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

    private void onBackClick(View view) {
        closeActivity();
    }

    /**
     * The time follows the same rule as the status list: status "1" uses gen_time, "2" uses
     * pass_time, "4" or "5" uses con_time, and any other status leaves it empty. Example: status
     * "2" with a pass_time and par_pos builds 接送紀錄 followed by the formatted time and the
     * position.
     */
    private void bindRecord() {
        String classid = this.recordData.optString("classid");
        // optInt turns a missing or non-numeric stdid into 0, so studentId becomes "0", and the
        // check below then skips the photo load.
        this.studentId = String.valueOf(this.recordData.optInt("stdid"));
        this.studentName = this.recordData.optString("std_name");
        this.className = this.recordData.optString("classname");
        if (!StringUtil.isBlank(studentId) && !"0".equals(this.studentId)) {
            PhotoLoader.loadStudentPhoto(studentPic, userProfile.getSchoolId(),Integer.valueOf( this.studentId));
        }
        // When the class name is present it is put before the student name with a space; otherwise
        // only the name is shown.
        if (StringUtil.isBlank(className)) {
            studentNameText.setText(String.format("%s", studentName));
        } else {
            studentNameText.setText(String.format("%s %s", className, studentName));
        }
        String par_pos = this.recordData.optString("par_pos");
        String status = recordData.optString("status");
        String timeStr = "";
        if ("1".equals(status)) {
            timeStr = DateUtil.formatDateTime(recordData.optString("gen_time"), true, "83");
        } else if ("2".equals(status)) {
            timeStr = DateUtil.formatDateTime(recordData.optString("pass_time"), true, "83");
        } else if ("4".equals(status) || "5".equals(status)) {
            timeStr = DateUtil.formatDateTime(recordData.optString("con_time"), true, "83");
        }
        contentText.setText(String.format("接送紀錄 %s%s接送", timeStr, par_pos));
        photoUrl = recordData.optString("photo");
        // The notice text is always made visible. The picture view is shown and loaded through
        // Glide only when a non-blank photo URL exists; otherwise it keeps the layout's
        // visibility.
        contentPicNoticeText.setVisibility(View.VISIBLE);
        if (!StringUtil.isBlank(photoUrl)) {
            contentPic.setVisibility(View.VISIBLE);
            Glide.with(this).load(photoUrl).into(contentPic);
        }
    }

    private void closeActivity() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_security_pick_up_record_detail);
        initData();
    }
}
