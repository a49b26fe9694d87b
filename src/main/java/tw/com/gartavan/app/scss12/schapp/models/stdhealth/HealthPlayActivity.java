/*
 * Shows one student's height, weight and sight history as an animated figure, a weight-scale
 * needle and a height marker, with one clickable label per record. onCreate checks entry and calls
 * initData, which finds the student from the "pid" extra, fills the header, builds the health
 * block and picks a clothes palette, then requestWhAndSight sends a query whose reply arrives in
 * onApiSuccess. That callback filters the returned rows into records and a parallel list of
 * labels, then playRecord animates from the last record back to index 0, one step per finished
 * scale animation. lastRate and lastAngle carry each step's end values into the next, so every
 * animation starts where the previous one stopped.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.makeramen.roundedimageview.RoundedImageView;

import util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import photo.PhotoLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import setting.NavStyle;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic.ClinicListActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import network.ApiRequest;

import data.StudentRepository;

import model.StudentInfo;

import model.UserProfile;

import model.AbsentPresenter;

import base.BaseActivity;

import feature.FeatureFlags;

import account.AccountManager;

import health.HealthEntrance;

import health.HealthUtil;

import app.util.ViewStyler;

/**
 * Results of the ApiRequest2 query sent in requestWhAndSight come back through onApiSuccess and
 * onApiError below.
 */
public class HealthPlayActivity extends BaseActivity implements ApiCallback2 {

    /**
     * Simple class name used as the log tag: the text after the last dot, so
     * "a.b.HealthPlayActivity" gives "HealthPlayActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private GlobalConfig globalConfig;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;

    // Views
    private RoundedImageView picImage;
    private AlleTextView nameText, classText, weightHistoryText;
    private LinearLayout nextPageLayout, playLayout, clinicLayout;
    private LinearLayout heightLayout, dashLineLayout, blockWhLayout;
    private LinearLayout blockView;
    private ConstraintLayout constraintLayout;
    private ImageView weightScaleImage, personImage;

    private String pid;
    private StudentInfo student;
    /**
     * Height scale factor (height / 200) and needle angle (weight * -3) of the last played record;
     * both start at 0 and keep their value when a record has no positive measurement.
     */
    private float lastRate = 0, lastAngle = 0;
    /**
     * Palette chosen from HealthUtil by the clothes_type preference; playRecord reads indices 0 to
     * 15 from it.
     */
    private int[] clothesImages;

    // 動畫紀錄
    private final JSONArray records = new JSONArray();
    private List<AlleTextView> recordViews = new ArrayList<>();
    private boolean hasLoaded = false;

    /**
     * A single listener serves three layouts and branches on the clicked view's id.
     */
    private void setupClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.linear_nextpage) {
                    Intent intent = new Intent(HealthPlayActivity.this, HealthRecordActivity.class);
                    intent.putExtra("pid", pid);
                    startActivity(intent);
                } else if (id == R.id.linear_play) {
                    // Resetting to 0 makes the replay grow the figure from nothing instead of from
                    // the last shown record.
                    lastRate = 0;
                    lastAngle = 0;
                    playRecord(records.length() - 1, true);
                } else if (id == R.id.linear_clinic) {
                    Intent intent = new Intent(HealthPlayActivity.this, ClinicListActivity.class);
                    // The clinic list opens filtered to this student's open ("undone") visits.
                    intent.putExtra("stdid", student.getStudentId());
                    intent.putExtra("state", "undone");
                    startActivity(intent);
                }
            }
        };

        nextPageLayout.setOnClickListener(listener);
        playLayout.setOnClickListener(listener);
        clinicLayout.setOnClickListener(listener);
    }

    /**
     * Builds the navigation bar fragment: the left arrow closes the screen and the right icon
     * opens the clothes dialog.
     */
    private void setupTopBar() {
        NavigationBar topbar_model = NavigationBar.newInstance();

        View.OnClickListener onLeftClick = v -> onBackClick(v);
        View.OnClickListener onRightClick = v -> onClothesClick(v);

        float size = getResources().getDimension(R.dimen.pic_size);
        float marginRight = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView img_left_arrow = NavigationBar.createIconView(
                HealthPlayActivity.this,
                R.drawable.icon_chevron_left, null, null, -1,
                onLeftClick);

        ImageView img_switch_clothes = NavigationBar.createIconView(
                HealthPlayActivity.this,
                R.drawable.icon_switch_clothes, size, size, -1,
                onRightClick);

        topbar_model.setLeftView(img_left_arrow);
        topbar_model.setRightView(img_switch_clothes, marginRight);
        topbar_model.setBarStyle(HealthUtil.getInstance().getBarStyle(this, false));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adding when the container is empty and replacing otherwise keeps a second call from
        // stacking two bars in modeltopLayout.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, topbar_model);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, topbar_model);
            ft.commit();
        }
    }

    /**
     * Fills one record label: a blank or "0" gradeid shows the formatted test day, any other
     * gradeid shows a grade name plus "年級". The active label turns pink and, for grade rows only,
     * also shows the height, for example "b" with height "150" gives gradeNames[11] + "年級 150cm".
     */
    private void bindRecordView(AlleTextView v, JSONObject o, boolean active) {
        String gradeId = o.optString("gradeid");
        JSONObject wh = o.optJSONObject("wh");
        // A row without a wh object is read as empty, so height and testday become empty strings.
        if (wh == null) {
            wh = new JSONObject();
        }
        String height = wh.optString("height");
        String testDay = wh.optString("testday");

        String text = "";
        boolean isGrade = true;
        if (StringUtil.isBlank(gradeId) || "0".equals(gradeId)) {
            isGrade = false;
            if (!StringUtil.isBlank(testDay)) {
                text = DateUtil.formatDate(testDay, "YYY/MM/dd");
            }
        } else {
            int index;
            // Letters a, b and c map to 10, 11 and 12; any other value is parsed as a number and
            // used directly as the gradeNames index.
            switch (gradeId.toLowerCase(Locale.ROOT)) {
                case "a":
                    index = 10;
                    break;
                case "b":
                    index = 11;
                    break;
                case "c":
                    index = 12;
                    break;
                default:
                    index = Integer.parseInt(gradeId);
                    break;
            }
            gradeId = HealthUtil.gradeNames[index];
            text = gradeId.concat("年級");
        }

        if (active) {
            v.setTextColor(Color.parseColor("#ff1d8e"));
            if (isGrade) {
                text += " " + height + "cm";
            }
        } else {
            v.setTextColor(Color.BLACK);
        }
        v.setText(text);
    }

    /**
     * Cancelable message dialog whose confirm button only dismisses it.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(HealthPlayActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Posts getWHAndSight for the current student; the progress dialog shown here is dismissed in
     * onApiSuccess or onApiError.
     */
    private void requestWhAndSight() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("method", "getWHAndSight");
            para.put("pid", pid);
            para.put("birthday", student.getBirthday());

            // Grade a, b or c counts as 1, 2 or 3 years; other grades are parsed as the number of
            // years.
            int years = 2;
            switch (student.getGrade().toLowerCase(Locale.ROOT)) {
                case "a":
                    years = 1;
                    break;
                case "b":
                    years = 2;
                    break;
                case "c":
                    years = 3;
                    break;
                default:
                    years = Integer.parseInt(student.getGrade());
                    break;
            }

            // Converts the count to a starting school year, for example school year 112 and grade
            // 3 give 112 - 3 + 1 = 110.
            years = Integer.parseInt(userProfile.getSchoolYear()) - years + 1;
            para.put("years", years);
            // Any sex value other than "1" is sent as "2".
            para.put("sexid", student.getSex().equals("1") ? "1" : "2");

        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest2 http = new ApiRequest2(this);
        http.request("getWHAndSight", globalConfig.getTargetUrlBase(),
                "web-health/service/oauth_data/sshis_app/select", para, globalConfig.getAccessToken());
    }

    /**
     * Plays one record: updates the figure image, the health block and the labels, then animates
     * from the previous values to this record's. When playnext is true, the end of the scale
     * animation plays index - 1, so a call with the last index walks the list down to 0. With no
     * records, recordViews.get throws and the catch at the end only prints it.
     */
    private void playRecord(int index, boolean playnext) {
        try {
            AlleTextView view = recordViews.get(index);
            JSONObject o = records.optJSONObject(index);

            // Missing wh or sight objects become empty, so every value below falls back to "0".
            JSONObject wh = o.has("wh") ? o.optJSONObject("wh") : new JSONObject();
            JSONObject sight = o.has("sight") ? o.optJSONObject("sight") : new JSONObject();

            String height = wh.optString("height", "0");
            String weight = wh.optString("weight", "0");
            String bmi_id = wh.optString("bmi_id", "0");
            String enear = sight.optString("enear", "0");

            // Copies of the previous values are taken before the fields are overwritten, because
            // they are the start points of the animations.
            float last_rate = lastRate; // 高度的成長
            float last_angle = lastAngle; // 重量的成長
            // Height 150 gives rate 0.75 and weight 40 gives angle -120; a value of 0 or less
            // keeps the previous rate or angle.
            lastRate = Float.parseFloat(height) <= 0 ? lastRate : Float.parseFloat(height) / 200f;
            lastAngle = Float.parseFloat(weight) <= 0 ? lastAngle : Float.parseFloat(weight) * -3;
            AppLog.debug(className, "last_rate = " + last_rate + ", last_angle = " +
                            last_angle + ", next_rate = " + lastRate + ", next_angle = " + lastAngle);

            // enear "1" picks images 0 to 7, otherwise 8 to 15; within each half sex "1" uses the
            // first four, and bmi_id -1, 0, 1, 2 selects the offset. Any other bmi_id leaves the
            // current image unchanged.
            if (enear.equals("1")) {
                if (student.getSex().equals("1")) {
                    switch (bmi_id) {
                        case "-1":
                            personImage.setImageResource(clothesImages[0]);
                            break;
                        case "0":
                            personImage.setImageResource(clothesImages[1]);
                            break;
                        case "1":
                            personImage.setImageResource(clothesImages[2]);
                            break;
                        case "2":
                            personImage.setImageResource(clothesImages[3]);
                            break;
                    }
                } else {
                    switch (bmi_id) {
                        case "-1":
                            personImage.setImageResource(clothesImages[4]);
                            break;
                        case "0":
                            personImage.setImageResource(clothesImages[5]);
                            break;
                        case "1":
                            personImage.setImageResource(clothesImages[6]);
                            break;
                        case "2":
                            personImage.setImageResource(clothesImages[7]);
                            break;
                    }
                }
            } else {
                if (student.getSex().equals("1")) {
                    switch (bmi_id) {
                        case "-1":
                            personImage.setImageResource(clothesImages[8]);
                            break;
                        case "0":
                            personImage.setImageResource(clothesImages[9]);
                            break;
                        case "1":
                            personImage.setImageResource(clothesImages[10]);
                            break;
                        case "2":
                            personImage.setImageResource(clothesImages[11]);
                            break;
                    }
                } else {
                    switch (bmi_id) {
                        case "-1":
                            personImage.setImageResource(clothesImages[12]);
                            break;
                        case "0":
                            personImage.setImageResource(clothesImages[13]);
                            break;
                        case "1":
                            personImage.setImageResource(clothesImages[14]);
                            break;
                        case "2":
                            personImage.setImageResource(clothesImages[15]);
                            break;
                    }
                }
            }

            // Fills the health block that initData inflated for this record.
            HealthUtil.bindHealthBlock(this, o, blockView, 1);

            // Every label is first reset to the inactive style so only the current record stays
            // highlighted after the call below.
            for (int i = 0; i < records.length(); i++) {
                AlleTextView v = recordViews.get(i);
                bindRecordView(v, records.optJSONObject(i), false);
            }

            // 標示當前 textview
            bindRecordView(view, o, true);

            // A weight of 0 or less shows "未測量"; otherwise the raw string gets a "Kg" suffix, for
            // example "42.5Kg".
            weightHistoryText.setText(Float.parseFloat(weight) <= 0 ? "未測量" : String.format("%sKg", weight));

            // Moves the dash line up by the container height times the rate, for example 800 px at
            // rate 0.75 ends at -600 px.
            Animation translate = new TranslateAnimation(
                    // fromXDelta, toXDelta, fromYDelta, toYDelta
                    0, 0,
                    constraintLayout.getHeight() * -1 * last_rate,
                    constraintLayout.getHeight() * -1 * lastRate
            );
            translate.setDuration(1000);
            AnimationSet animationset = new AnimationSet(false);
            animationset.addAnimation(translate);
            // fillAfter keeps each view at its end state, which is where the next step begins.
            animationset.setFillAfter(true);

            // The needle turns around its own center from the previous angle to the new one.
            Animation rotate = new RotateAnimation(
                    // float fromDegrees, float toDegrees,
                    // int pivotXType, float pivotXValue, int pivotYType, float pivotYValue
                    last_angle, lastAngle,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f
            );
            rotate.setDuration(1000);
            AnimationSet animationset1 = new AnimationSet(false);
            animationset1.addAnimation(rotate);
            animationset1.setFillAfter(true);

            // The figure scales from the previous rate to the new one on both axes, pivoting at
            // the bottom center so its feet stay in place.
            Animation scale = new ScaleAnimation(
                    // float fromX, float toX, float fromY, float toY,
                    // int pivotXType, float pivotXValue, int pivotYType, float pivotYValue
                    last_rate, lastRate,
                    last_rate, lastRate,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF, 1.0f
            );
            scale.setDuration(1000);
            AnimationSet animationset2 = new AnimationSet(false);
            animationset2.addAnimation(scale);
            animationset2.setFillAfter(true);

            // Only the scale animation drives the chain; the three animations share the same 1000
            // ms duration.
            animationset2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The chain stops at index 0 or after a single-label click, which passes
                    // playnext false.
                    if (index > 0 && playnext) {
                        playRecord(index - 1, true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            dashLineLayout.startAnimation(animationset);
            weightScaleImage.startAnimation(animationset1);
            personImage.startAnimation(animationset2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readPid() {
        Intent intent = getIntent();
        // pid stays null if the launching intent carries no "pid" extra.
        pid = intent.getStringExtra("pid");
    }

    /**
     * Setup order matters: views are bound before listeners use them, and the student lookup,
     * header, block view and request all depend on pid and userProfile being set first.
     */
    private void initData() {
        globalConfig = GlobalConfig.getInstance();
        progressDialog = new ProgressDialog(this);
        readPid();
        bindViews();
        setupClickListeners();
        setupTopBar();

        // 取得全域設定
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HealthPlayActivity.this);

        // 個人化設定 - 預設穿著樣式種類
        int clothesType = sharedPref.getInt("clothes_type", -1);
        // 設定學生服穿著樣式
        if (clothesType != -1) {
            switch (clothesType) {
                case 0: // 黃色
                    clothesImages = HealthUtil.yellowClothes;
                    break;
                case 1: // 紅色
                    clothesImages = HealthUtil.redClothes;
                    break;
                case 2: // 藍色
                    clothesImages = HealthUtil.blueClothes;
                    break;
                case 3: // 綠色
                    clothesImages = HealthUtil.greenClothes;
                    break;
            }
        } else {
            clothesImages = HealthUtil.yellowClothes;
        }

        // 搜尋當前學生
        student = StudentRepository.getInstance(this).findByPid(pid);
        // Without a matching student the dialog cannot be cancelled, and its confirm button closes
        // the screen.
        if (student == null) {
            new AlertDialog.Builder(HealthPlayActivity.this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("找不到學生")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeActivity();
                        }
                    })
                    .show();
        } else {
            PhotoLoader.loadStudentPhoto(picImage, userProfile.getSchoolNo(), student.getStudentId());
            nameText.setText(student.getName());
            // The class lookup key is grade and class number concatenated as strings.
            AbsentPresenter clsObj = HealthUtil.getClassInfo(this, student.getGrade() + student.getClassNo());
            classText.setText(String.format("%s\n%s號 %s", clsObj.getClassName(),
                    student.getSeatNo(), student.getSex().equals("1") ? "男生" : "女生"));

            //加入健康 block_view
            blockView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_health_block_wh, null);
            View blockHeader = blockView.findViewById(R.id.view);
            ViewStyler.of(this).backgroundColor("#ffffff").cornerRadius(60f).applyTo(blockHeader);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            blockView.setLayoutParams(params);
            blockWhLayout.addView(blockView);

            // 送出api
            requestWhAndSight();

            // 判斷是否要 把看診 icon 顯示
            if (FeatureFlags.isEnabled(3) && "par".equals(userProfile.getUserType())) {
                loadClinicCount();
            }
        }
    }

    private void onBackClick(View view) {
        closeActivity();
    }

    private void onClothesClick(View view) {
        showClothesDialog();
    }

    /**
     * A label click plays just that record, animating from whatever rate and angle are current.
     */
    private void onRecordClick(int i, View v) {
        playRecord(i, false);
    }

    /**
     * blockView is not bound here; initData inflates it and adds it to blockWhLayout.
     */
    private void bindViews() {
        blockWhLayout = findViewById(R.id.linear_block_wh);
        picImage = findViewById(R.id.img_pic);
        nameText = findViewById(R.id.tv_name);
        classText = findViewById(R.id.tv_class);
        nextPageLayout = findViewById(R.id.linear_nextpage);
        constraintLayout = findViewById(R.id.constraint_view);
        personImage = findViewById(R.id.img_person);
        dashLineLayout = findViewById(R.id.linear_dashline);
        playLayout = findViewById(R.id.linear_play);
        weightScaleImage = findViewById(R.id.img_weight_scale);
        weightHistoryText = findViewById(R.id.tv_weight_history);
        clinicLayout = findViewById(R.id.linear_clinic);
        heightLayout = findViewById(R.id.linear_height);
    }

    /**
     * Asks how many open clinic visits exist and shows the clinic layout only if the first
     * returned element has a non-empty clinicUuids array.
     */
    public void loadClinicCount() {
        try {
            //設定參數
            JSONObject param = new JSONObject();
            // "sch" users send the student id and "par" users send their own user id as an int;
            // any other type sends no stdids.
            switch (userProfile.getUserType()) {
                case "sch":
                    param.put("stdids", student.getStudentId());
                    break;
                case "par":
                    param.put("stdids", Integer.parseInt(userProfile.getUserId()));
                    break;
            }
            param.put("schnos", userProfile.getSchoolNo());
            param.put("state", "undone");

            //設定api網址
            String url = String.format("%s/list/r/std_clinic_count", NavStyle.getApiHost());
            new ApiRequest(globalConfig.getTargetUrlBase(), url).setParams(param).setToken(globalConfig.getAccessToken()).setClientId(globalConfig.getClientId())
                    .send("GET", new ApiRequest.ApiCallback() {

                        @Override
                        public void onSuccess(JSONArray array, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "std_clinic_count = " + array.toString());
                            if (array.length() > 0) {
                                JSONObject clinic = array.optJSONObject(0);
                                if (clinic.optJSONArray("clinicUuids").length() > 0) {
                                    clinicLayout.setVisibility(View.VISIBLE);
                                } else {
                                    clinicLayout.setVisibility(View.GONE);
                                }
                            } else {
                                // An empty result hides the entry, while onFailure leaves its
                                // visibility unchanged.
                                clinicLayout.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailure(String apiName) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeActivity() {
        finish();
    }

    /**
     * Dismisses the progress dialog and shows the error text with everything up to and including
     * the first colon removed.
     */
    @Override
    public void onApiError(String apiName, String returnCode, JSONObject para) {
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        try {
            progressDialog.dismiss();
            String err = para.has("message") ? para.getString("message") :
                    getString(R.string.unkoown_error);
            // "E01:Timeout" becomes "Timeout"; text without a colon gives indexOf -1, so the whole
            // string stays.
            err = err.substring(err.indexOf(":") + 1);
            showAlert(getString(R.string.error), err);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the getWHAndSight reply by rebuilding the labels and starting playback; other api
     * names are ignored.
     */
    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();

        switch (apiName) {
            case "getWHAndSight":
                heightLayout.removeAllViews();
                recordViews = new ArrayList<>();

                for (int i = 0; i < para.length(); i++) {
                    JSONObject o = para.optJSONObject(i);
                    String gradeId = o.optString("gradeid");
                    String sem = o.optString("sem");
                    // The first row is always considered; later rows are kept only for semester
                    // "2" or gradeid "0". For rows (grade 1 sem 1, grade 1 sem 2, grade 2 sem 1),
                    // rows 0 and 1 stay and row 2 is dropped.
                    if (i != 0 && !sem.equals("2") && !gradeId.equals("0")) {
                        continue;
                    }
                    // Rows without wh are skipped even when they pass the semester filter.
                    if (!o.has("wh")) {
                        AppLog.debug(className, "i = " + i + " 沒有 wh，跳過");
                        continue;
                    }

                    records.put(o);
                    // The index is copied into a final local so each label's click handler keeps
                    // its own record position.
                    int tmpI = records.length() - 1;
                    AlleTextView v = new AlleTextView(this);
                    bindRecordView(v, o, false);
                    v.setTextSize(12);
                    v.setOnClickListener(v1 -> onRecordClick(tmpI, v1));
                    heightLayout.addView(v);
                    recordViews.add(v);
                }
                // The alert depends on how many records passed the filters, not on the raw
                // response alone.
                if (records.length() > 0) {
                    playRecord(records.length() - 1, true);
                } else {
                    showAlert(getString(R.string.notice), "尚無學生健康資訊，請聯絡學校健康中心確認健康資料，謝謝。");
                }
                break;
        }
    }

    /**
     * userProfile is read before initData, which needs it for the request, the photo and the
     * clinic check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_play);
        GlobalConfig.getInstance().addActivity(this);
        this.userProfile = AccountManager.getInstance(this).getUserProfile();
        if (HealthEntrance.canEnter(this)) {
            initData();
        } else {
            // When entry is refused, the same pid is forwarded to HealthRecordActivity and this
            // screen finishes.
            Intent intent = new Intent(this, HealthRecordActivity.class);
            intent.putExtra("pid", getIntent().getStringExtra("pid"));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Lets the user pick a palette; no item is preselected (-1), and cancel closes without
     * changes.
     */
    public void showClothesDialog() {
        new AlertDialog.Builder(HealthPlayActivity.this)
                .setTitle("選擇學生服裝樣式")
                // SingleChoiceItems第二個參數是預設選中
                .setSingleChoiceItems(new String[]{"黃色", "紅色", "藍色", "綠色"}, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HealthPlayActivity.this);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                // The stored choice is what initData reads as clothes_type the
                                // next time this screen opens.
                                editor.putInt("clothes_type", which);
                                editor.apply();
                                switch (which) {
                                    case 0: // 黃色
                                        clothesImages = HealthUtil.yellowClothes;
                                        break;
                                    case 1: // 紅色
                                        clothesImages = HealthUtil.redClothes;
                                        break;
                                    case 2: // 藍色
                                        clothesImages = HealthUtil.blueClothes;
                                        break;
                                    case 3: // 綠色
                                        clothesImages = HealthUtil.greenClothes;
                                        break;
                                }
                                // Replays from the last record without resetting lastRate and
                                // lastAngle, so the figure animates from its current size and
                                // angle.
                                playRecord(records.length() - 1, true);
                            }
                        })
                .setNeutralButton("取消", null)
                .show();
    }

}
