/*
 * Shows one student's health summary and lets the user open detail screens or download related
 * media. setupPage resolves the student from the "pid" (or "stdid") extra, fills the header, and
 * then, depending on module access and feature flags, starts several asynchronous requests through
 * ApiRequest2. Their results all return to onApiSuccess, which switches on the API name and passes
 * each payload to a renderer such as showWhData, showSshisData or showIntroItems, or fills the
 * views directly. One ProgressDialog is shared by every loader and download, and results are also
 * kept in public static fields. Click handlers open HealthRecordInfoActivity with "type" and
 * "scroll" extras, or start FileDownloader, whose completion returns through onDownloadComplete.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import feature.FeatureFlags;

import util.DateUtil;

import download.DownloadListener;
import download.FileDownloader;
import files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import photo.PhotoLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import health.HealthUtil;

import callback.ApiCallback2;

import setting.NavStyle;

import request.ApiRequest2;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic.ClinicListActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSettings;

import account.AccountManager;
import data.StudentRepository;

import model.AbsentPresenter;
import model.StudentInfo;
import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;

public class HealthRecordActivity extends BaseActivity implements ApiCallback2, DownloadListener {

    /**
     * Simple class name used as the log tag, taken after the last dot of the full name;
     * "a.b.HealthRecordActivity" gives "HealthRecordActivity", and a name without a dot gives
     * index -1 + 1 = 0, so the whole name.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private LinearLayout whBlockLayout;
    private LinearLayout bodyTestBlockLayout;
    private RoundedImageView photo;
    private CardView bmiCard;
    private CardView bodycheckCard;
    private LinearLayout informationLayout;
    private LinearLayout infoLayout1;
    private LinearLayout infoLayout2;
    private LinearLayout toothSongLayout;
    private LinearLayout toothInfoLayout;
    private LinearLayout eyeInfoLayout;
    private LinearLayout sportLayout;
    private LinearLayout drinkLayout;
    private LinearLayout stdHealthLayout;
    private LinearLayout checkLayout;
    private LinearLayout physicalLayout;
    private LinearLayout bodycheckLayout;
    private AlleTextView nameText;
    private AlleTextView classText;
    private AlleTextView heightData;
    private AlleTextView heightStatus;
    private AlleTextView weightData;
    private AlleTextView weightStatus;
    private AlleTextView bmiData;
    private AlleTextView bmiStatus;
    private AlleTextView todayData;
    private AlleTextView sesemData;
    private AlleTextView evaluateText;
    private AlleTextView bodycheckTitle;
    private AlleTextView sshisStatus;
    private AlleTextView eyeStatus;
    private AlleTextView earStatus;
    private AlleTextView headStatus;
    private AlleTextView chestStatus;
    private AlleTextView bellyStatus;
    private AlleTextView spineStatus;
    private AlleTextView reproductionStatus;
    private AlleTextView skinStatus;
    private AlleTextView toothStatus;
    private AlleTextView bodyTestSeyearText;
    private AlleTextView heightUnit;
    private AlleTextView weightUnit;
    private LinearLayout urLayout;
    private AlleTextView urStatus;
    private LinearLayout prLayout;
    private AlleTextView prStatus;
    private LinearLayout bloodLayout;
    private AlleTextView bloodStatus;
    private LinearLayout xrayLayout;
    private AlleTextView xrayStatus;
    private AlleTextView eyeLabel;
    private AlleTextView earLabel;
    private AlleTextView headLabel;
    private AlleTextView chestLabel;
    private AlleTextView bellyLabel;
    private AlleTextView spineLabel;
    private AlleTextView reproductionLabel;
    private AlleTextView skinLabel;
    private AlleTextView toothLabel;
    private AlleTextView urLabel;
    private AlleTextView prLabel;
    private AlleTextView whSeyearText;
    private LinearLayout eyeLayout;
    private LinearLayout earLayout;
    private LinearLayout headLayout;
    private LinearLayout chestLayout;
    private LinearLayout bellyLayout;
    private LinearLayout spineLayout;
    private LinearLayout reproductionLayout;
    private LinearLayout skinLayout;
    private LinearLayout clinicLayout;
    private LinearLayout toothLayout;
    private LinearLayout clinicUndoneLayout;
    private AlleTextView clinicTotal;
    private AlleTextView clinicUndone;
    /**
     * These static lists start empty and are replaced in onApiSuccess by the matching server
     * results, so they outlive this activity instance and any class can read them.
     */
    public static JSONArray healthAccList = new JSONArray();
    public static JSONArray whSightList = new JSONArray();
    public static JSONArray bodyTestList = new JSONArray();
    public static JSONArray sshisList = new JSONArray();
    /**
     * Replaced by the extra "para" object of the getWHAndSight response; showWhData reads the male
     * or female height and weight maps from it, so it must be assigned before that method runs.
     */
    public static JSONObject growthStandards = new JSONObject();
    /**
     * Set only by readPidFromIntent; it stays null when neither extra resolves a student, and it
     * is sent with several requests and passed to the detail screens.
     */
    private String pid;
    /**
     * Inflated once in setupPage and filled later by HealthUtil.fillWhBlock when the weight/height
     * result arrives, so it must exist before that response is handled.
     */
    private LinearLayout whBlock;
    /**
     * Inflated again for every non-empty body test result, replacing the previous block in
     * bodyTestBlockLayout.
     */
    private LinearLayout bodyTestBlock;
    private AppSettings session;
    private UserProfile userProfile;
    private StudentInfo student;
    /**
     * Shared by all loaders and downloads: each one shows it, and every API success, API failure
     * or finished download dismisses it, so the first response hides it even if other requests are
     * still running.
     */
    private ProgressDialog progressDialog;


    /**
     * Builds the page in a fixed order: the profile and dialog first, then the pid, then the
     * views, because the visibility rules, the student lookup and the loaders below all depend on
     * those fields being set.
     */
    private void setupPage() {
        session = AppSettings.getInstance();
        userProfile = AccountManager.getInstance(this).getUserProfile();
        progressDialog = new ProgressDialog(this);
        // Must run before the repository lookup below, which needs the pid.
        readPidFromIntent();
        findViews();
        // The navigation bar reads userProfile, so this needs the profile assignment above.
        setupNavigationBar();
        setClickListeners();
        // Defaults for the information section, which the chain below may override.
        informationLayout.setVisibility(View.VISIBLE);
        infoLayout1.setVisibility(View.VISIBLE);
        infoLayout2.setVisibility(View.GONE);
        // Only the first matching branch runs; for example, when sport info is hidden, the
        // area-code branch is never checked and the tooth and eye items keep their layout
        // visibility.
        if (HealthUtil.isSportInfoHidden(this)) {
            sportLayout.setVisibility(View.GONE);
            drinkLayout.setVisibility(View.GONE);
        } else if (userProfile.getAreaCode().equals("20")) {
            toothSongLayout.setVisibility(View.GONE);
            toothInfoLayout.setVisibility(View.GONE);
            eyeInfoLayout.setVisibility(View.GONE);
        } else if (FeatureFlags.isEnabled(8)) {
            infoLayout1.setVisibility(View.GONE);
            loadIntro();
        } else {
            // No branch matched, so the whole information section is hidden.
            informationLayout.setVisibility(View.GONE);
        }
        student = StudentRepository.getInstance(this).findByPid(pid);
        // Without a student, a non-cancelable dialog offers only a confirm button that closes the
        // activity, and the early return keeps every loader below from running with a null
        // student.
        if (null == student) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.notice)).setMessage("找不到學生").setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    close();
                }
            }).show();
            return;
        }
        PhotoLoader.loadStudentPhoto(photo, userProfile.getSchoolCode(), student.getStdId());
        nameText.setText(student.getName());
        // The class lookup key is the student's grade followed by the class number.
        AbsentPresenter absentPresenter = HealthUtil.getClassInfo(this, student.getGrade() + student.getClassNo());
        // Shows class name, seat number and sex; only sex id "1" gives 男生, and any other value
        // gives 女生.
        classText.setText(String.format("%s %s號 %s", absentPresenter.getClassName(), student.getSeatNo(), student.getSexId().equals("1") ? "男生" : "女生"));
        // Inflated without a parent, so the layout params are set explicitly below to make it fill
        // the container with weight 1.
        this.whBlock = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_health_block_wh, null);
        View view = this.whBlock.findViewById(R.id.view);
        // Only the inner view gets the white rounded background, with a radius of 60.
        ViewStyler.from(this).setColor("#ffffff").setRadius(60).applyTo(view);
        LinearLayout.LayoutParams whParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        whBlock.setLayoutParams(whParams);
        whBlockLayout.addView(whBlock);
        // A module access value above zero enables the section; the last argument is true only for
        // user type "par". The section is made visible here at request time, not when the data
        // arrives.
        if (HealthUtil.getModuleAccess(this, "stdhealth", userProfile.getUserType().equals("par")) > 0) {
            loadHealthAcc();
            stdHealthLayout.setVisibility(View.VISIBLE);
        } else {
            stdHealthLayout.setVisibility(View.GONE);
        }
        // These three requests reveal their sections only from onApiSuccess, and only when the
        // response holds data; without access the sections stay hidden as set in findViews.
        if (HealthUtil.getModuleAccess(this, "web-health", userProfile.getUserType().equals("par")) > 0) {
            loadWHAndSight();
            loadSshis();
            loadStdBodyTest();
        }
        // Clinic statistics are loaded only under flag 3, and the clinic row's visibility is set
        // only after a non-empty response.
        if (FeatureFlags.isEnabled(3)) {
            loadStdStat();
        }
    }


    /**
     * Builds the URL as server URL plus path and names the file after the item plus the extension
     * from the path's last dot; path "/f/a.mp3" with name "Song" gives "Song.mp3". The dialog
     * shown here is dismissed in onDownloadComplete.
     */
    private void downloadSong(String path, String name, View view) {
        progressDialog.setMessage("下載中...");
        progressDialog.show();
        String downloadPath = String.format("%s%s", session.getServerUrl(), path);
        String fileName = name + path.substring(path.lastIndexOf("."), path.length());
        FileDownloader.download(this, downloadPath, fileName);
    }

    /**
     * Tries the YouTube app first; when no activity resolves for that package, the package is
     * cleared so any app that can view the URI handles it.
     */
    private void openYoutube(String path, View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setPackage("com.google.android.youtube");
        if (i.resolveActivity(getPackageManager()) == null) {
            i.setPackage(null);
        }
        Uri uri = Uri.parse(path);
        i.setData(uri);
        startActivity(i);
    }

    /**
     * Builds the download URL and file name the same way as downloadSong, from the server URL, the
     * path and the path's extension.
     */
    private void downloadFile(String path, String name, View view) {
        progressDialog.setMessage("下載中...");
        progressDialog.show();
        String downloadPath = String.format("%s%s", session.getServerUrl(), path);
        String fileName = name + path.substring(path.lastIndexOf("."), path.length());
        FileDownloader.download(this, downloadPath, fileName);
    }

    /**
     * Opens the clinic list with the student id passed as an int extra "stdid".
     */
    private void openClinicList(View view){
        Intent clinicListIntent = new Intent(this, ClinicListActivity.class);
        clinicListIntent.putExtra("stdid", student.getStudentId().intValue());
        startActivity(clinicListIntent);
    }

    private void onBackClick(View view) { close(); }

    /**
     * Reached only when setupNavigationBar added the book icon.
     */
    private void onBookClick(View view) { openHealthQA(); }

    /**
     * Binds every view used by the page. The last four lines hide the sections that setupPage or
     * the API callbacks reveal later.
     */
    private void findViews() {
        whBlockLayout = findViewById(R.id.linear_block_wh);
        bodyTestBlockLayout = findViewById(R.id.linear_block_bodytest);
        photo = findViewById(R.id.img_pic);
        bmiCard = findViewById(R.id.card_bmi);
        bodycheckCard = findViewById(R.id.cardview_bodycheck);
        informationLayout = findViewById(R.id.linear_information);
        infoLayout1 = findViewById(R.id.linear_info_layout_1);
        infoLayout2 = findViewById(R.id.linear_info_layout_2);
        toothSongLayout = findViewById(R.id.linear_info_tooth_song);
        toothInfoLayout = findViewById(R.id.linear_info_tooth);
        eyeInfoLayout = findViewById(R.id.linear_info_eye);
        sportLayout = findViewById(R.id.linear_info_chiayi_sport);
        drinkLayout = findViewById(R.id.linear_info_chiayi_drink);
        stdHealthLayout = findViewById(R.id.linear_stdhealth);
        checkLayout = findViewById(R.id.linear_check);
        physicalLayout = findViewById(R.id.linear_physical);
        bodycheckLayout = findViewById(R.id.linear_bodycheck);
        nameText = findViewById(R.id.tv_name);
        classText = findViewById(R.id.tv_class);
        heightData = findViewById(R.id.tv_height_data);
        heightStatus = findViewById(R.id.tv_height_status);
        weightData = findViewById(R.id.tv_weight_data);
        weightStatus = findViewById(R.id.tv_weight_status);
        bmiData = findViewById(R.id.tv_bmi_data);
        bmiStatus = findViewById(R.id.tv_bmi_status);
        todayData = findViewById(R.id.tv_stdhealth_today_data);
        sesemData = findViewById(R.id.tv_stdhealth_sesem_data);
        evaluateText = findViewById(R.id.tv_evaluate);
        bodycheckTitle = findViewById(R.id.tv_bodycheck);
        sshisStatus = findViewById(R.id.tv_sshis_status);
        eyeStatus = findViewById(R.id.tv_eye_status);
        earStatus = findViewById(R.id.tv_ear_status);
        headStatus = findViewById(R.id.tv_head_status);
        chestStatus = findViewById(R.id.tv_chest_status);
        bellyStatus = findViewById(R.id.tv_belly_status);
        spineStatus = findViewById(R.id.tv_spine_status);
        reproductionStatus = findViewById(R.id.tv_reproduction_status);
        skinStatus = findViewById(R.id.tv_skin_status);
        toothStatus = findViewById(R.id.tv_tooth_status);
        eyeLabel = findViewById(R.id.tv_eye);
        earLabel = findViewById(R.id.tv_ear);
        headLabel = findViewById(R.id.tv_head);
        chestLabel = findViewById(R.id.tv_chest);
        bellyLabel = findViewById(R.id.tv_belly);
        spineLabel = findViewById(R.id.tv_spine);
        reproductionLabel = findViewById(R.id.tv_reproduction);
        skinLabel = findViewById(R.id.tv_skin);
        toothLabel = findViewById(R.id.tv_tooth);
        urLabel = findViewById(R.id.tv_ur);
        prLabel = findViewById(R.id.tv_pr);
        whSeyearText = findViewById(R.id.tv_seyear_wh);
        bodyTestSeyearText = findViewById(R.id.tv_seyear_bodytest);
        weightUnit = findViewById(R.id.tv_weight_unit);
        heightUnit = findViewById(R.id.tv_height_unit);
        urLayout = findViewById(R.id.linear_ur);
        urStatus = findViewById(R.id.tv_ur_status);
        prLayout = findViewById(R.id.linear_pr);
        prStatus = findViewById(R.id.tv_pr_status);
        bloodLayout = findViewById(R.id.linear_blood);
        bloodStatus = findViewById(R.id.tv_blood_status);
        xrayLayout = findViewById(R.id.linear_xray);
        xrayStatus = findViewById(R.id.tv_xray_status);
        eyeLayout = findViewById(R.id.linear_eye);
        earLayout = findViewById(R.id.linear_ear);
        headLayout = findViewById(R.id.linear_head);
        chestLayout = findViewById(R.id.linear_chest);
        bellyLayout = findViewById(R.id.linear_belly);
        spineLayout = findViewById(R.id.linear_spine);
        reproductionLayout = findViewById(R.id.linear_reproduction);
        skinLayout = findViewById(R.id.linear_skin);
        toothLayout = findViewById(R.id.linear_tooth);
        clinicLayout = findViewById(R.id.linear_clinic);
        clinicTotal = findViewById(R.id.tv_clinic_total);
        clinicUndoneLayout = findViewById(R.id.linear_clinic_undone);
        clinicUndone = findViewById(R.id.tv_clinic_undone);
        // These start hidden so that a section never shows before its access check passes or its
        // data arrives.
        stdHealthLayout.setVisibility(View.GONE);
        checkLayout.setVisibility(View.GONE);
        physicalLayout.setVisibility(View.GONE);
        bodycheckLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the second info row and adds one equal-width button per intro item. A thrown
     * exception is caught and logged, so buttons added before the failing item stay on screen.
     */
    private void showIntroItems(JSONArray data) {
        try {
            // Used as the inner padding of each button, with the doubled value on the right and
            // bottom sides.
            float margin = ViewStyler.from(this).getDimension(R.dimen.margin);
            float doubleMargin = ViewStyler.from(this).getDimension(R.dimen.margin_double);

            infoLayout2.setVisibility(View.VISIBLE);
            infoLayout2.removeAllViews();
            for(int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                String type = item.optString("type");
                String name = item.optString("name");
                String path = item.optString("path");

                LinearLayout layoutItem = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_health_record_intro, null);
                // Zero width with weight 1 makes the items share the row equally; three items each
                // take a third.
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                // Only items after the first get a left margin, so the spacing appears between
                // items and not at the row's start.
                itemParams.leftMargin = i == 0 ? 0 : Math.round(this.getResources().getDimension(R.dimen.margin));
                layoutItem.setLayoutParams(itemParams);
                layoutItem.setOrientation(LinearLayout.HORIZONTAL);
                layoutItem.setGravity(Gravity.CENTER);
                AlleTextView textName = layoutItem.findViewById(R.id.name);
                ImageView img = layoutItem.findViewById(R.id.image);
                ViewStyler.from(this).setGradient(new String[]{"#ffd76a", "#d35100"}, GradientDrawable.Orientation.TOP_BOTTOM).setRadius(100)
                        .setPadding(margin, margin, doubleMargin, doubleMargin).applyTo(layoutItem);
                textName.setText(name);
                // Type "03" items download a song; every other type shows a play icon and either
                // opens a link or downloads a file.
                switch (type) {
                    case "03":
                        Glide.with(img).load(R.drawable.icon_song_w).into(img);
                        layoutItem.setOnClickListener(view -> {
                            downloadSong(path, name, view);
                        } );
                        break;
                    default:
                        Glide.with(img).load(R.drawable.icon_play_orange).into(img);
                        // A path starting with "http" (including "https") is opened as a URI; any
                        // other path is treated as a server-relative file and downloaded.
                        if (path.startsWith("http")) {
                            layoutItem.setOnClickListener(view -> {
                                openYoutube(path, view);
                            } );
                        } else {
                            layoutItem.setOnClickListener(view -> {
                                downloadFile(path, name, view);
                            } );
                        }
                        break;
                }
                infoLayout2.addView(layoutItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wires every click target on the page; it needs findViews to have run and is called from
     * setupPage before the student is loaded.
     */
    private void setClickListeners() {
        // One listener serves three sections and uses the clicked view's id to choose the "type"
        // extra; only those three views are registered, so a type is always set.
        View.OnClickListener infoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HealthRecordActivity.this, HealthRecordInfoActivity.class);
                intent.putExtra("pid", pid);
                AppLog.d(className, "pid = " + pid);
                switch (v.getId()) {
                    case R.id.linear_stdhealth: {
                        intent.putExtra("type", "stdhealth");
                        break;
                    }
                    case R.id.linear_check: {
                        intent.putExtra("type", "wh");
                        break;
                    }
                    case R.id.linear_physical: {
                        intent.putExtra("type", "bodytest");
                        break;
                    }
                }
                startActivity(intent);
            }
        };
        stdHealthLayout.setOnClickListener(infoClickListener);
        checkLayout.setOnClickListener(infoClickListener);
        physicalLayout.setOnClickListener(infoClickListener);
        // Maps grade letters "a", "b" and "c" to 10, 11 and 12 and parses any other grade as a
        // number; grades up to 2 get tee_song1.mp3 and higher ones tee_song2.mp3. For example,
        // grade "b" gives 11 and the second song, and "1" gives the first.
        toothSongLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.setMessage("下載中...");
                progressDialog.show();
                int grade;
                switch (student.getGrade().toLowerCase(Locale.ROOT)) {
                    case "a": grade = 10; break;
                    case "b": grade = 11; break;
                    case "c": grade = 12; break;
                    default: grade = Integer.parseInt(student.getGrade()); break;
                }
                String teemusic;
                if (grade <= 2) teemusic = "tee_song1.mp3";
                else teemusic = "tee_song2.mp3";
                // The song is fetched from the server's fixed public folder, and the saved file
                // keeps the same name.
                String path = String.format("%s/web-health/public/%s", session.getServerUrl(), teemusic);
                FileDownloader.download(HealthRecordActivity.this, path, teemusic);
            }
        });
        // Downloads a fixed video from the same public folder; the dialog is dismissed in
        // onDownloadComplete.
        toothInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.setMessage("下載中...");
                progressDialog.show();
                String path = session.getServerUrl().concat("/web-health/public/tee.mp4");
                FileDownloader.download(HealthRecordActivity.this, path, "tee.mp4");
            }
        });
        // These three items ask the link service for a URL by keyword, and the getLink branch of
        // onApiSuccess opens the result.
        eyeInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadLink("health_sight");
            }
        });
        sportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadLink("chiayi_sport");
            }
        });
        drinkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadLink("chiayi_drink");
            }
        });
        // Opens the detail screen with type "sshis" and a "scroll" extra naming the section to
        // jump to; the ur and pr rows both map to "lab". A view id without a case, such as the
        // whole body-check block, opens the screen with no scroll extra.
        View.OnClickListener sshisOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HealthRecordActivity.this, HealthRecordInfoActivity.class);
                intent.putExtra("pid", pid);
                intent.putExtra("type", "sshis");
                switch (v.getId()) {
                    case R.id.linear_eye: {
                        intent.putExtra("scroll", "eye");
                        break;
                    }
                    case R.id.linear_ear: {
                        intent.putExtra("scroll", "ear");
                        break;
                    }
                    case R.id.linear_head: {
                        intent.putExtra("scroll", "head");
                        break;
                    }
                    case R.id.linear_chest: {
                        intent.putExtra("scroll", "chest");
                        break;
                    }
                    case R.id.linear_belly: {
                        intent.putExtra("scroll", "belly");
                        break;
                    }
                    case R.id.linear_spine: {
                        intent.putExtra("scroll", "spine");
                        break;
                    }
                    case R.id.linear_reproduction: {
                        intent.putExtra("scroll", "reproduction");
                        break;
                    }
                    case R.id.linear_skin: {
                        intent.putExtra("scroll", "skin");
                        break;
                    }
                    case R.id.linear_tooth: {
                        intent.putExtra("scroll", "tooth");
                        break;
                    }
                    case R.id.linear_ur:
                    case R.id.linear_pr: {
                        intent.putExtra("scroll", "lab");
                        break;
                    }
                    case R.id.linear_blood: {
                        intent.putExtra("scroll", "blood");
                        break;
                    }
                    case R.id.linear_xray: {
                        intent.putExtra("scroll", "xray");
                        break;
                    }
                }
                startActivity(intent);
            }
        };
        eyeLayout.setOnClickListener(sshisOnClickListener);
        earLayout.setOnClickListener(sshisOnClickListener);
        headLayout.setOnClickListener(sshisOnClickListener);
        chestLayout.setOnClickListener(sshisOnClickListener);
        bellyLayout.setOnClickListener(sshisOnClickListener);
        spineLayout.setOnClickListener(sshisOnClickListener);
        reproductionLayout.setOnClickListener(sshisOnClickListener);
        skinLayout.setOnClickListener(sshisOnClickListener);
        toothLayout.setOnClickListener(sshisOnClickListener);
        urLayout.setOnClickListener(sshisOnClickListener);
        prLayout.setOnClickListener(sshisOnClickListener);
        bloodLayout.setOnClickListener(sshisOnClickListener);
        xrayLayout.setOnClickListener(sshisOnClickListener);
        bodycheckLayout.setOnClickListener(sshisOnClickListener);
        // Opens the clinic list, which reads student, so that field must already be set when this
        // row is clicked.
        clinicLayout.setOnClickListener(view -> openClinicList(view));
    }

    /**
     * The back icon is always added, while the book icon is added only under flag 3, area code
     * "20", or FeatureFlags.isEnabled(7, 8).
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        View.OnClickListener backClick = view -> onBackClick(view);
        View.OnClickListener bookClick = view -> onBookClick(view);
        float vSize = getResources().getDimension(R.dimen.pic_size);
        float vMargin = getResources().getDimension(R.dimen.margin_plus_half);
        ImageView imgBack = NavigationBar.createIcon(this, R.drawable.icon_chevron_left, null, null, -1, backClick);
        ImageView imgbook = NavigationBar.createIcon(this, R.drawable.icon_book, vSize, vSize, -1, bookClick);
        navigationBar.setLeftView(imgBack);
        if (FeatureFlags.isEnabled(3) ||
                userProfile.getAreaCode().equals("20") || FeatureFlags.isEnabled(7, 8)) {
            navigationBar.addRightView(imgbook, vMargin);
        }
        navigationBar.setTitleText(HealthUtil.getInstance().getTitle(this, false));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // When a fragment already occupies the container, replace is used so that a second bar is
        // not stacked over the first.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    /**
     * Missing nested objects are replaced by empty ones, so their optInt reads return 0 and
     * optString reads return ""; if "check" is absent, every check item shows as 正常.
     */
    private void showSshisData(JSONObject data) {
        String grade = data.optString("gradeid", "0");
        JSONObject sshisData = data.has("sshis_data") ? data.optJSONObject("sshis_data") : new JSONObject();
        JSONObject check = sshisData.has("check") ? sshisData.optJSONObject("check") : new JSONObject();
        JSONObject lab = sshisData.has("lab") ? sshisData.optJSONObject("lab") : new JSONObject();
        JSONObject bloodCheck = sshisData.has("bloodcheck") ? sshisData.optJSONObject("bloodcheck") : new JSONObject() ;
        JSONObject xray = sshisData.has("xray") ? sshisData.optJSONObject("xray") : new JSONObject();

        int someProblem = check.optInt("someproblem");
        String subjects = check.optString("subjects");
        String date = check.optString("date1");
        int eye = check.optInt("eye");
        int ear = check.optInt("ent");
        int neck = check.optInt("neck");
        int chest = check.optInt("chest");
        int abdomen = check.optInt("abdomen");
        int spine = check.optInt("spine");
        int urogenital = check.optInt("urogenital");
        int skin = check.optInt("skin");
        int mouth = check.optInt("mouth");

        int ur = lab.optInt("ur");
        int pr = lab.optInt("pr");
        String ur_name = lab.optString("ur_name");
        String pr_name = lab.optString("pr_name");

        int bloodcheckSem = bloodCheck.optInt("bloodcheck_sem");

        int radiogramSem = xray.optInt("xray_sem");

        // A blank or "0" grade falls back to a title with the diagnosis date; with no date either,
        // the whole body-check card is hidden.
        if(StringUtil.isBlank(grade) || "0".equals(grade)) {
            if(!StringUtil.isBlank(date)) {
                bodycheckTitle.setText(String.format("診斷日期 %s", DateUtil.format(date, "YYY/MM/dd")));
            } else {
                bodycheckCard.setVisibility(View.GONE);
            }
        } else {
            grade = grade.toLowerCase(Locale.ROOT);
            int gradeId = 0;

            // Letters "a" to "c" map to 10 to 12 as elsewhere in this class, and the result
            // indexes HealthUtil.gradeNames.
            switch (grade) {
                case "a": gradeId = 10; break;
                case "b": gradeId = 11; break;
                case "c": gradeId = 12; break;
                default: gradeId = Integer.parseInt(grade); break;
            }

            bodycheckTitle.setText(String.format("%s年級 診斷資料", HealthUtil.gradeNames[gradeId]));
        }

        // Only the value 1 reports an abnormal result and lists the departments to visit; any
        // other value, including a missing one, reports none.
        if(someProblem == 1) {
            sshisStatus.setText(String.format("綜合評估：有異狀    須就診科別：%s", subjects));
        } else {
            sshisStatus.setText("綜合評估：無異狀");
        }

        // Each body area goes through the same status rule; note that "neck" fills the head row
        // and "mouth" fills the tooth row.
        setCheckItemStatus(eye, eyeLayout, eyeLabel, eyeStatus);
        setCheckItemStatus(ear, earLayout, earLabel, earStatus);
        setCheckItemStatus(neck, headLayout, headLabel, headStatus);
        setCheckItemStatus(chest, chestLayout, chestLabel, chestStatus);
        setCheckItemStatus(abdomen, bellyLayout, bellyLabel, bellyStatus);
        setCheckItemStatus(spine, spineLayout, spineLabel, spineStatus);
        setCheckItemStatus(urogenital, reproductionLayout, reproductionLabel, reproductionStatus);
        setCheckItemStatus(skin, skinLayout, skinLabel, skinStatus);
        setCheckItemStatus(mouth, toothLayout, toothLabel, toothStatus);
        urStatus.setText(ur_name);
        prStatus.setText(pr_name);
        // Both texts are set, but the rows below are visible only when the value is 1.
        bloodStatus.setText(bloodcheckSem == 1 ? "已受檢" : "未受檢");
        xrayStatus.setText(radiogramSem == 1 ? "已受檢" : "未受檢");

        // Value 9 hides the row, 1 or 3 paints it red with light text, and any other value gives
        // the plain white style; for example, ur = 0 is plain and ur = 3 is red.
        if(ur == 9) urLayout.setVisibility(View.GONE);
        else if(ur != 1 && ur != 3) {
            urLayout.setVisibility(View.VISIBLE);
            urLabel.setTextColor(Color.BLACK);
            urStatus.setTextColor(Color.parseColor("#5a5a5a"));
            urLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        }
        else {
            urLayout.setVisibility(View.VISIBLE);
            urLabel.setTextColor(Color.WHITE);
            urStatus.setTextColor(Color.parseColor("#f5ff91"));
            urLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        }

        // Same three-way rule as the ur row: 9 hides, 1 or 3 is red, anything else is plain.
        if(pr == 9) prLayout.setVisibility(View.GONE);
        else if(pr != 1 && pr != 3) {
            prLayout.setVisibility(View.VISIBLE);
            prLabel.setTextColor(Color.BLACK);
            prStatus.setTextColor(Color.parseColor("#5a5a5a"));
            prLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        }
        else{
            prLayout.setVisibility(View.VISIBLE);
            prLabel.setTextColor(Color.WHITE);
            prStatus.setTextColor(Color.parseColor("#f5ff91"));
            prLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        }

        // Blood and x-ray rows appear only when the value is 1, in plain grey text.
        if(bloodcheckSem == 1) {
            bloodLayout.setVisibility(View.VISIBLE);
            bloodStatus.setTextColor(Color.parseColor("#5a5a5a"));
        }
        else {
            bloodLayout.setVisibility(View.GONE);
        }
        if(radiogramSem == 1) {
            xrayLayout.setVisibility(View.VISIBLE);
            xrayStatus.setTextColor(Color.parseColor("#5a5a5a"));
        }
        else {
            xrayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Styles one check row from its count: the normal style is applied first, so a reused row
     * never keeps red styling. -1 shows 未實施, 0 shows 正常, and any other value shows the count as
     * abnormal items on a red background; for example, 2 gives "2項異常".
     */
    private void setCheckItemStatus(int status, LinearLayout layout, AlleTextView textView, AlleTextView statusView) {
        textView.setTextColor(Color.BLACK);
        statusView.setTextColor(Color.parseColor("#5a5a5a"));
        layout.setBackgroundResource(R.drawable.pub_bg_white12);
        if(status == -1) statusView.setText("未實施");
        else if(status == 0) statusView.setText("正常");
        else {
            textView.setTextColor(Color.WHITE);
            statusView.setTextColor(Color.parseColor("#f4ff91"));
            statusView.setText(String.format("%s項異常", status));
            layout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        }
    }

    /**
     * Fills the height, weight and BMI card and the year label from the first getWHAndSight entry,
     * comparing height and weight with the median values in growthStandards for the student's sex
     * and age.
     */
    private void showWhData(JSONObject data) {
        JSONObject wh = data.has("wh") ? data.optJSONObject("wh") : new JSONObject();
        JSONObject sight = data.has("sight") ? data.optJSONObject("sight") : new JSONObject();
        int gradeId = data.optInt("gradeid");
        String sem = data.optString("sem");

        String sexId = wh.optString("sexid");
        String age = wh.optString("age");
        String height = wh.optString("height", "0");
        String weight = wh.optString("weight", "0");
        // BMI defaults to 0.0 when absent, and any negative value is shown as 未測量 below.
        double bmi = wh.optDouble("bmi2", 0.0);
        String bmiId = wh.optString("bmi_id");
        // The category name has 體重 removed for the short status label, while the evaluation line
        // below uses the unmodified field.
        String bmiIdName = wh.optString("bmi_id_name").replace("體重", "");
        double bmiHdStart = wh.optDouble("bmi_hd_start");
        double bmiHdEnd = wh.optDouble("bmi_hd_end");
        String averageBmi = wh.optString("average_bmi", "0");
        String maxHeight = wh.optString("max_height", "0");
        String maxWeight = wh.optString("max_weight", "0");
        String maxBmi = wh.optString("max_bmi", "0");
        String date = wh.optString("date1");

        String sight0l2 = sight.optString("sight0l2", "0");
        String sight0r2 = sight.optString("sight0r2", "0");
        String eNear = sight.optString("enear", "0");
        String eFar = sight.optString("efar", "0");
        String eSan = sight.optString("esan", "0");
        String eWeak = sight.optString("eweak", "0");

        JSONObject heightMap;
        JSONObject weightMap;
        // Only sexid "1" selects the male maps; any other value, including blank, selects the
        // female maps.
        if(sexId.equals("1")) {
            heightMap = growthStandards.has("male_height_map") ? growthStandards.optJSONObject("male_height_map") : new JSONObject();
            weightMap = growthStandards.has("male_weight_map") ? growthStandards.optJSONObject("male_weight_map") : new JSONObject();
        } else {
            heightMap = growthStandards.has("female_height_map") ? growthStandards.optJSONObject("female_height_map") : new JSONObject();
            weightMap = growthStandards.has("female_weight_map") ? growthStandards.optJSONObject("female_weight_map") : new JSONObject();
        }

        JSONArray heightPr50Array = heightMap.optJSONArray("pr50");
        JSONArray weightPr50Array = weightMap.optJSONArray("pr50");

        String heightAvg = "0";
        String weightAvg = "0";

        // Takes the "pr50" entry whose age string equals the record's age; if several match, the
        // last one wins, and with no match the average stays "0".
        for(int i = 0; i < heightPr50Array.length(); i++) {
            JSONObject pr50 = heightPr50Array.optJSONObject(i);
            if(age.equals(pr50.optString("age"))) {
                heightAvg = pr50.optString("value");
            }
        }

        for(int i = 0; i < weightPr50Array.length(); i++){
            JSONObject pr50 = weightPr50Array.optJSONObject(i);
            if(age.equals(pr50.optString("age"))) {
                weightAvg = pr50.optString("value");
            }
        }

        // Compares as floats; height "150.2" against an average of "148.0" gives 高於平均, and when no
        // age matched, any positive height is above the "0" average.
        if(Float.parseFloat(height) > Float.parseFloat(heightAvg)) {
            heightStatus.setText("高於平均");
        } else if(Float.parseFloat(height) < Float.parseFloat(heightAvg)) {
            heightStatus.setText("低於平均");
        } else {
            heightStatus.setText("等於平均");
        }

        if(Float.parseFloat(weight) > Float.parseFloat(weightAvg)) {
            weightStatus.setText("高於平均");
        } else if(Float.parseFloat(weight) < Float.parseFloat(weightAvg)) {
            weightStatus.setText("低於平均");
        } else {
            weightStatus.setText("等於平均");
        }

        // A blank category id makes the card INVISIBLE, so it keeps its space; id "0" colours it
        // green and any other id red.
        if(StringUtil.isBlank(bmiId)) {
            bmiCard.setVisibility(View.INVISIBLE);
        } else {
            if(bmiId.equals("0")) {
                bmiCard.setCardBackgroundColor(Color.parseColor("#3fc67d"));
            } else {
                bmiCard.setCardBackgroundColor(Color.parseColor("#ff806b"));
            }
        }
        // A blank category clears both texts so that no stale label remains.
        if(StringUtil.isBlank(bmiIdName)) {
            bmiStatus.setText("");
            evaluateText.setText("");
        } else {
            bmiStatus.setText(bmiIdName.replace("體重", ""));
            evaluateText.setText(String.format("評估：%s", wh.optString("bmi_id_name")));
        }
        // -9 is shown as 未測量 and hides the unit; any other value is shown exactly as received.
        if(Float.parseFloat(height) == -9) {
            heightData.setText("未測量");
            heightUnit.setVisibility(View.GONE);
        }
        else {
            heightData.setText(height);
        }
        if(Float.parseFloat(weight) == -9) {
            weightData.setText("未測量");
            weightUnit.setVisibility(View.GONE);
        }
        else {
            weightData.setText(weight);
        }
        bmiData.setText(bmi < 0 ? "未測量" : String.valueOf(bmi));
        // A nonzero grade id shows the grade name and semester, where sem "1" gives 上 and anything
        // else 下; otherwise the measuring date is shown, and with neither the label is hidden.
        if(gradeId != 0) {
            whSeyearText.setVisibility(View.VISIBLE);
            whSeyearText.setText(String.format("%s年級 %s學期", HealthUtil.gradeNames[gradeId], sem.equals("1") ? "上" : "下"));
        } else if(!StringUtil.isBlank(date)) {
            whSeyearText.setVisibility(View.VISIBLE);
            whSeyearText.setText(String.format("量測日期 %s", DateUtil.format(date, "YYY/MM/dd")));
        } else {
            whSeyearText.setVisibility(View.GONE);
        }

        // The whBlock inflated in setupPage receives the full entry.
        HealthUtil.fillWhBlock(this, data, whBlock, 2);

    }

    /**
     * A non-cancelable dialog whose confirm button has no listener, so pressing it only closes the
     * dialog.
     */
    private void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * The student id comes from the profile for user type "par" and from the loaded student for
     * "sch"; any other type sends no id. This request uses a separate client with its own callback
     * and does not touch the progress dialog.
     */
    private void loadStdStat() {
        try {
            JSONObject request = new JSONObject();
            switch (userProfile.getUserType()) {
                case "par":
                    request.put("stdid", Integer.parseInt(userProfile.getStdId()));
                    break;
                case "sch":
                    request.put("stdid", student.getStdId());
                    break;
            }
            String contextPath = String.format("%s/stat/r/std_stat", NavStyle.getApiPrefix());
            new ApiRequest(session.getServerUrl(), contextPath).setParams(request).setToken(session.getAccessToken()).send("GET", new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(JSONArray response, JSONObject para) {
                    AppLog.d("API_SUCCESS", "std_stat = " + response.toString());
                    try {
                        // Only a non-empty response shows the clinic row; total and undone come
                        // from its first element, and the undone row appears only when undone is
                        // above zero.
                        if(response.length() > 0) {
                            int total = response.optJSONObject(0).optInt("total");
                            int undone = response.optJSONObject(0).optInt("undone");
                            clinicLayout.setVisibility(View.VISIBLE);
                            clinicTotal.setText(String.valueOf(total));
                            if(undone > 0) {
                                clinicUndoneLayout.setVisibility(View.VISIBLE);
                                clinicUndone.setText(String.valueOf(undone));
                            } else {
                                clinicUndoneLayout.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(String failure) {
                    // The raw failure text is shown in an error dialog.
                    AppLog.d("API_FAIL", "std_stat = " + failure);
                    showAlertDialog(getString(R.string.error), failure);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the intro items with libno "02"; the getIntro branch of onApiSuccess passes a
     * non-empty result to showIntroItems.
     */
    private void loadIntro() {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject request = new JSONObject();
            request.put("method", "getIntro");
            request.put("libno", "02");
            new ApiRequest2(this).post("getIntro", session.getServerUrl(), "web-app_program/rest/service/intro", request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the other loaders, this one posts to the separate link server URL; the result is
     * opened in the getLink branch.
     */
    private void loadLink(String keyword) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject request = new JSONObject();
        try {
            request.put("keyword", keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest2(this).post("getLink", session.getLinkServerUrl(), "web-app_program/rest/service/link", request);
    }

    /**
     * Requests body-check records. years is the school year minus the grade plus 1; school year
     * "112" with grade 3 gives 110. yno2s grows with the grade: above 9 four values, above 6
     * three, above 3 two, above 0 one, otherwise empty; for example, grade 5 sends "1,4".
     */
    private void loadSshis() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject data = new JSONObject();
        try {
            data.put("method", "getSshis");
            data.put("pid", pid);

            int grade = 0;
            String gradeString = student.getGrade().toLowerCase(Locale.ROOT);
            switch (gradeString) {
                case "a" : grade = 10; break;
                case "b" : grade = 11; break;
                case "c" : grade = 12; break;
                default: grade = Integer.parseInt(student.getGrade()); break;
            }

            int years = Integer.parseInt(userProfile.getSchoolYear()) - grade + 1;
            data.put("years", years);
            if(grade > 9) data.put("yno2s", "1,4,7,10");
            else if(grade > 6) data.put("yno2s", "1,4,7");
            else if(grade > 3) data.put("yno2s", "1,4");
            else if(grade > 0) data.put("yno2s", "1");
            else data.put("yno2s", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request is sent even if building the body failed part-way, with whatever fields were
        // added before the exception.
        new ApiRequest2(this).postWithToken("getSshis", session.getServerUrl(), "web-health/service/oauth_data/sshis_app/select", data, session.getAccessToken());
    }

    /**
     * Posts to the same endpoint as the sshis and height/weight requests, told apart by "method";
     * the response is handled under "getStdBodyTest".
     */
    private void loadStdBodyTest() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject data = new JSONObject();
        try {
            data.put("method", "getStdBodyTest");
            data.put("stdid", student.getStdId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest2(this).postWithToken("getStdBodyTest", session.getServerUrl(), "web-health/service/oauth_data/sshis_app/select", data, session.getAccessToken());
    }

    /**
     * The name passed here, "get_health_acc", is the key that onApiSuccess switches on, so the two
     * must match exactly.
     */
    private void loadHealthAcc() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject data = new JSONObject();
        try {
            data.put("method", "getHealthAcc");
            data.put("pid", pid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest2(this).postWithToken("get_health_acc", session.getServerUrl(), "web-stdhealth/service/oauth_data/health_acc/select", data, session.getAccessToken());
    }

    /**
     * Besides the pid, sends the birthday, the years value from HealthUtil and a sex id normalized
     * to "1" or "2".
     */
    private void loadWHAndSight() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject data = new JSONObject();
        try {
            data.put("method", "getWHAndSight");
            data.put("pid", pid);
            data.put("birthday", student.getBirthday());
            data.put("years", HealthUtil.getYears(userProfile.getSchoolYear(), student));
            data.put("sexid", student.getSexId().equals("1") ? "1" : "2");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest2(this).postWithToken("getWHAndSight", session.getServerUrl(), "web-health/service/oauth_data/sshis_app/select", data, session.getAccessToken());
    }

    /**
     * Prefers the "pid" extra; otherwise it looks the student up by the "stdid" extra and takes
     * that student's pid. If neither works, pid stays null and setupPage shows the not-found
     * dialog.
     */
    private void readPidFromIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("pid"))
            pid = intent.getStringExtra("pid");
        else if (intent.hasExtra("stdid")) {
            String stdid = intent.getStringExtra("stdid");
            StudentInfo s = StudentRepository.getInstance(this).findByStdId(stdid);
            if (s != null)
                pid = s.getPid();
        }
    }

    public void close() {
        this.finish();
    }

    /**
     * Dismisses the shared dialog and shows only the text after the first colon of "message";
     * "E01:Token expired" gives "Token expired", and text without a colon is shown whole, since
     * indexOf returns -1 and -1 + 1 = 0.
     */
    @Override
    public void onApiFailure(String APIName, String returnCode, JSONObject para) {
        AppLog.d(className, "ApiName = " + APIName + " returnCode = " + returnCode + " para = " + para);
        try {
            progressDialog.dismiss();
            String messageString = "";
            if(para.has("message")) {
                messageString = para.getString("message");
            } else {
                messageString = getString(R.string.unkoown_error);
            }
            String finalString = messageString.substring(messageString.indexOf(":") + 1);
            showAlertDialog(getString(R.string.error), finalString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toasting and opening the file are posted to the UI thread because this callback may arrive
     * on another thread. From Android Q on, the path is opened as a URI; on older versions it is
     * resolved as a file.
     */
    @Override
    public void onDownloadComplete(JSONObject data, String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HealthRecordActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.d(className, "path = " + path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri pathuri = Uri.parse(path);
                    FileUtils.openUri(HealthRecordActivity.this, pathuri);
                } else {
                    try {
                        File downloadFile = FileUtils.getFile(path);
                        FileUtils.openFile(HealthRecordActivity.this, downloadFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Runs on the calling thread right after the UI work has been posted.
        progressDialog.dismiss();
    }

    /**
     * Receives every ApiRequest2 response, dismisses the shared dialog for each one, and sends the
     * data to its renderer by API name; an unknown name does nothing.
     */
    @Override
    public void onApiSuccess(String APIName, String returncode, JSONObject para, JSONArray data) {
        AppLog.d(className, "ApiName = " + APIName + " returnCode = " + returncode + " para = " + data + " extra = " + para );
        progressDialog.dismiss();
        switch (APIName) {
            case "get_health_acc": {
                // Uses the first element, or an empty object, and always shows today's count.
                JSONObject object = data.optJSONObject(0) == null ? new JSONObject() : data.optJSONObject(0);
                healthAccList = object.has("acc_list") ? object.optJSONArray("acc_list") : new JSONArray();
                int todayCount = object.optInt("today_count");
                todayData.setText(String.valueOf(todayCount));

                JSONObject firstAcc = healthAccList.optJSONObject(0) == null ? new JSONObject() : healthAccList.optJSONObject(0);
                JSONArray datalist = firstAcc.has("datalist") ? firstAcc.optJSONArray("datalist") : new JSONArray();
                String seyear = firstAcc.optString("seyear");
                String sesem = firstAcc.optString("sesem");
                // The semester count is filled only when the first record's seyear and sesem match
                // the profile's current school year and semester; otherwise the view keeps its
                // previous text.
                if (seyear.equals(userProfile.getSchoolYear()) && sesem.equals(userProfile.getSemester())) {
                    sesemData.setText(String.valueOf(datalist.length()));
                }
                break;
            }
            case "getWHAndSight": {
                // Stored before showWhData runs, because that method reads the growth maps from
                // this field.
                growthStandards = para;
                if(data.length() > 0) {
                    whSightList = data;
                    showWhData(data.optJSONObject(0));
                    checkLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            case "getStdBodyTest": {
                if(data.length() > 0) {
                    bodyTestList = data;
                    JSONObject object = data.optJSONObject(0);
                    // Only the first body test entry is shown; an empty my_test_list hides the
                    // section and leaves the switch early.
                    JSONArray myTestList = object.has("my_test_list") ? object.optJSONArray("my_test_list") : new JSONArray();
                    JSONObject firstAcc = myTestList.optJSONObject(0) == null ? new JSONObject() : myTestList.optJSONObject(0);
                    if(myTestList.length() == 0) {
                        physicalLayout.setVisibility(View.GONE);
                        break;
                    }
                    physicalLayout.setVisibility(View.VISIBLE);
                    LayoutInflater inflater = LayoutInflater.from(HealthRecordActivity.this);
                    bodyTestBlock = (LinearLayout) inflater.inflate(R.layout.item_health_block_bodytest, null);
                    LinearLayout.LayoutParams bodyTestParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    bodyTestBlock.setLayoutParams(bodyTestParams);
                    // Clearing first keeps repeated responses from stacking blocks.
                    bodyTestBlockLayout.removeAllViews();
                    bodyTestBlockLayout.addView(bodyTestBlock);
                    String seyear = firstAcc.optString("seyear");
                    String sesem = firstAcc.optString("sesem");
                    if(student != null) {
                        // The grade label index comes from HealthUtil.getGradeIndex for the
                        // entry's seyear, and sesem "1" gives 上, otherwise 下.
                        bodyTestSeyearText.setText(String.format("%s年級 %s學期", HealthUtil.gradeNames[HealthUtil.getGradeIndex(seyear, student)], sesem.equals("1") ? "上" : "下"));
                        bodyTestSeyearText.setVisibility(View.VISIBLE);
                    }
                    HealthUtil.fillBodyTestBlock(this, inflater, firstAcc, bodyTestBlock, student);
                } else {
                    physicalLayout.setVisibility(View.GONE);
                }
                break;
            }
            case "getIntro": {
                if(data.length() > 0) {
                    showIntroItems(data);
                }
                break;
            }
            case "getSshis": {
                if(data.length() > 0) {
                    sshisList = data;
                    showSshisData(data.optJSONObject(0));
                    bodycheckLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            case "getLink": {
                // Takes the path of the first element and opens it the same way as openYoutube,
                // preferring the YouTube app.
                String link = data.optJSONObject(0).optString("path");
                try {
                    Intent appIntent = new Intent(Intent.ACTION_VIEW);
                    appIntent.setPackage("com.google.android.youtube");
                    if (appIntent.resolveActivity(getPackageManager()) == null) {
                        appIntent.setPackage(null); //開啟YouTube 失敗就開網頁
                    }
                    Uri uri = Uri.parse(link);
                    appIntent.setData(uri);
                    startActivity(appIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the shared settings before the layout is set.
        AppSettings.getInstance().addActivity(this);
        setContentView(R.layout.activity_health_record);
        // Must follow setContentView, because findViews inside setupPage looks up views in this
        // layout.
        setupPage();
    }

    /**
     * Opened from the book icon that setupNavigationBar adds only when its flags allow.
     */
    public void openHealthQA() {
        startActivity(new Intent(this, HealthQAActivity.class));
    }
}
