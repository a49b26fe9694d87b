/*
 * Shows one student's school health history for a single category, chosen by the "tabname" intent
 * extra. It can also compare the student's height and weight, or eyesight, against class or school
 * figures in a scatter chart. onCreate resolves the student, builds the navigation bar and header,
 * then posts one health request whose API name is the tab name. onApiResponse routes the reply to
 * one add* renderer, which inflates header and data rows into a shared container. Tapping a
 * height-weight or sight row stores that row's values in fields and requests year data; its reply
 * opens a chart dialog that plots class or school points plus the student's own point read from
 * those fields.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import util.DateUtil;

import java.util.ArrayList;
import java.util.Locale;

import photo.PhotoLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import health.HealthUtil;

import callback.ApiCallback;

import account.AccountManager;
import data.StudentRepository;

import model.StudentInfo;
import model.UserProfile;

import base.BaseActivity;

/**
 * Both health replies and year-data replies arrive through the two ApiCallback methods below, told
 * apart only by the API name string given to each ApiRequest.send call.
 */
public class HealthRecordActivity extends BaseActivity implements ApiCallback {

    /**
     * Simple class name, taken after the last dot of the full name, used as the log tag in
     * onApiResponse and drawScatterData.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    /**
     * Created in initialize and dismissed in onApiError.
     */
    private ProgressDialog progressDialog;
    /**
     * One inflater, created in initialize, reused by addYearHeader and addDataRow for every row.
     */
    private LayoutInflater inflater;
    /**
     * Every header and data row is appended here in call order, and nothing in this class removes
     * rows, so each renderer's output stacks below what is already there.
     */
    private LinearLayout dataContainer;
    private ImageView photoView;
    private AlleTextView nameView;
    private AlleTextView sexView;
    private AlleTextView classView;
    /**
     * The chart and the dialog below are assigned in showScatterDialog and read by
     * drawScatterData, so drawScatterData may only run after showScatterDialog has set them.
     */
    private ScatterChart scatterChart;
    private AlertDialog alertDialog;

    /**
     * Profile of the logged-in account; its login type, child id, current year and school code
     * drive the student lookup, the school-year calculation and photo loading.
     */
    private UserProfile loginUser;
    /**
     * Student key: taken from the child record for parent logins, otherwise from the "pid" extra,
     * or empty when that extra is absent; used for repository lookups and as "pid" in the request
     * body.
     */
    private String studentId;
    /**
     * Category key from the "tabname" extra. It selects the title, the request body and the API
     * name. It must be non-null before setupNavigation runs, because a switch on a null String
     * throws.
     */
    private String tabName;
    /**
     * Computed in bindStudentInfo from the current year and the grade; sent as "years" with
     * height-weight requests only.
     */
    private String schoolYear;
    /**
     * Raw grade value from the student record, a letter or a digit as stored, sent as the year
     * argument of year-data requests.
     */
    private String grade;
    private String sexId;
    /**
     * This field and the three below hold the values of the last tapped row as strings, with blank
     * stored as "0". drawScatterData parses them into the student's own chart point.
     */
    private String height;
    private String weight;
    private String leftSight;
    private String rightSight;
    /**
     * Grade and class number joined as text, such as "3" and "05" giving "305". showScatterDialog
     * compares it with each record's classid to pick the class subset.
     */
    private String classKey;

    /**
     * Shared configuration that supplies the target URL and access token for every request.
     */
    private GlobalConfig session;

    /**
     * Modal alert with one button. setCancelable(false) means only the confirm button closes it,
     * and that button has no listener, so closing it just dismisses the alert.
     */
    private void showAlert(String title, String content) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Builds the request body for the current tab and sends it under the tab name as API name, so
     * the reply returns to onApiResponse with the same key. If studentId has no record in the
     * repository, an alert is shown and nothing is sent.
     */
    private void requestHealthData() {
        JSONObject bodyJson = new JSONObject();
        StudentRepository repository = StudentRepository.getInstance(this);
        StudentInfo student = repository.findByPid(studentId);

        if (student == null) {
            showAlert(getString(R.string.notice), "找不到學生");
            return;
        }

        try {
            // The tab name becomes an index for the body switch below; an unknown name leaves -1,
            // which adds no extra fields.
            int selectYno2s = -1;
            switch (tabName) {
                case "sshis_wh":
                    selectYno2s = 0;
                    break;
                case "sshis_sight":
                    selectYno2s = 1;
                    break;
                case "sshis_checks1":
                    selectYno2s = 2;
                    break;
                case "sshis_checks2":
                    selectYno2s = 3;
                    break;
                case "sshis_lab":
                    selectYno2s = 4;
                    break;
                case "sshis_bloodcheck":
                    selectYno2s = 5;
                    break;
                case "sshis_xray":
                    selectYno2s = 6;
                    break;
            }
            switch (selectYno2s) {
                // Only the height-weight tab sends birthday, first school year and sex id, so
                // bindStudentInfo must already have set schoolYear and sexId.
                case 0:
                    bodyJson.put("birthday", student.getBirthday());
                    bodyJson.put("years", schoolYear);
                    bodyJson.put("sexid", sexId);
                    break;
                // Indexes 2 to 6 all send the same yno2s value. The sight tab, index 1, falls to
                // default and sends only the common fields below.
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    bodyJson.put("yno2s", "1,4");
                    break;
                default:
                    break;
            }
            // Both checks tabs use one server table name. The API name passed to send below stays
            // the original tab name, which is how onApiResponse routes checks1 to addPhysicalExam
            // and checks2 to addCheckSummary.
            if (tabName.equals("sshis_checks1") || tabName.equals("sshis_checks2")) {
                bodyJson.put("tabname", "sshis_checks");
            } else {
                bodyJson.put("tabname", tabName);
            }
            bodyJson.put("pid", studentId);
            bodyJson.put("method", "sshis");
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ApiRequest(this).send(tabName, session.getTargetUrlBase(), bodyJson, session.getAccessToken());
    }

    /**
     * Requests comparison data for one kind, "wh" or "sight". The API name is "getYearData" plus
     * the kind, for example "getYearDatawh", which is the exact string onApiResponse matches to
     * open the chart.
     */
    private void requestYearData(String type, String year, String grade, String sem) {
        JSONObject bodyJson = new JSONObject();

        try {
            bodyJson.put("method", "getYearData");
            bodyJson.put("type", type);
            bodyJson.put("year", year);
            bodyJson.put("gradeid", grade);
            bodyJson.put("sem", sem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ApiRequest(this).send("getYearData" + type, session.getTargetUrlBase(), bodyJson,
                session.getAccessToken());
    }

    /**
     * Dispatches by API name; any name not listed is only logged. The two chart cases pass
     * classKey so the dialog can split the student's class out of the whole array.
     */
    @Override
    public void onApiResponse(JSONArray respArr, String apiName, JSONObject extBodyJson) {
        AppLog.log(className, "ApiName = " + apiName + " para = " + respArr + " extra = " + extBodyJson);
        switch (apiName) {
            case "sshis_wh":
                addHeightWeight(respArr);
                break;
            case "sshis_sight":
                addSightRecords(respArr);
                break;
            case "sshis_checks1":
                addPhysicalExam(respArr);
                break;
            case "sshis_checks2":
                addCheckSummary(respArr);
                break;
            case "sshis_lab":
                addUrineTests(respArr);
                break;
            case "sshis_bloodcheck":
                addBloodCheck(respArr);
                break;
            case "sshis_xray":
                addXrayRecords(respArr);
                break;
            case "getYearDatawh":
                showScatterDialog(respArr, "wh", this.classKey);
                break;
            case "getYearDatasight":
                showScatterDialog(respArr, "sight", this.classKey);
                break;
        }
    }

    /**
     * Shows the server's message, or a generic error text when there is none, after cutting
     * everything up to and including the first colon.
     */
    @Override
    public void onApiError(JSONObject extBodyJson, String apiName) {
        try {
            progressDialog.dismiss();
            String msg = "";
            if (extBodyJson.has("message")) {
                msg = extBodyJson.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // "E01:Timeout" becomes "Timeout". Without a colon, indexOf returns -1 and
            // substring(0) keeps the whole message.
            msg = msg.substring(msg.indexOf(":") + 1);
            showAlert(getString(R.string.error), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        // The layout must be set before initialize, because findViews and the fragment transaction
        // in setupNavigation look up ids inside it.
        setContentView(R.layout.old_activity_health_record);
        initialize();
    }

    // ==================== Initialization ====================

    private void initialize() {
        // Session and profile are loaded first because loadStudent reads the login type and child
        // id from the profile.
        session = GlobalConfig.getInstance();
        loginUser = AccountManager.getInstance(this).getUserProfile();
        progressDialog = new ProgressDialog(this);

        inflater = LayoutInflater.from(this);

        // Order matters. loadStudent sets tabName and studentId for setupNavigation and
        // bindStudentInfo. findViews must run before bindStudentInfo fills the header views.
        // bindStudentInfo sets schoolYear and sexId, which requestHealthData sends.
        loadStudent();
        findViews();
        setupNavigation();
        setupExtras();
        bindStudentInfo();
        requestHealthData();
    }

    private void setupExtras() {
    }

    private void findViews() {
        photoView = findViewById(R.id.img_pic);
        nameView = findViewById(R.id.tv_name);
        sexView = findViewById(R.id.tv_sex);
        classView = findViewById(R.id.tv_class);
        dataContainer = findViewById(R.id.linear_health_data);
    }

    /**
     * Parent logins ("par") resolve the student through the child id, which must parse as an int
     * or parseInt throws; every other login takes "pid" from the intent. When the child is
     * missing, an alert offers a confirm button that closes the screen, while studentId stays
     * unset and initialize moves on to its next steps.
     */
    private void loadStudent() {
        Intent intent = getIntent();
        tabName = intent.getStringExtra("tabname");

        if (loginUser.getLoginType().equals("par")) {
            String childId = loginUser.getChildId();
            StudentRepository repository = StudentRepository.getInstance(this);
            StudentInfo student = repository.findById(Integer.parseInt(childId));
            if (student == null) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage("找不到學生資料。")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            } else {
                studentId = student.getPid();
            }
        } else {
            studentId = intent.hasExtra("pid") ? intent.getStringExtra("pid") : "";
        }
    }

    /**
     * Fills the header views and derives sexId, classKey, schoolYear and grade for later requests.
     * When the pid is not in the repository, it shows an alert that closes the screen on confirm
     * and returns, leaving those fields unset.
     */
    private void bindStudentInfo() {
        StudentRepository repository = StudentRepository.getInstance(this);
        StudentInfo student = repository.findByPid(studentId);

        if (student == null) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("找不到學生資料。")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
            return;
        }

        Integer photoId = student.getPhotoId();
        String gradeValue = student.getGrade();
        String classValue = student.getClassNo();
        String seatNumber = student.getSeatNo();
        String studentName = student.getName();
        sexId = student.getSexId();
        classKey = student.getGrade() + student.getClassNo();
        int grade = 0;
        // Letter grades a, b and c map to 1, 2 and 3 without regard to case. Any other value must
        // be numeric, so "4" gives 4 and a non-number makes parseInt throw.
        switch (gradeValue.toLowerCase(Locale.ROOT)) {
            case "a":
                grade = 1;
                break;
            case "b":
                grade = 2;
                break;
            case "c":
                grade = 3;
                break;
            default:
                grade = Integer.parseInt(gradeValue);
                break;
        }
        // First school year equals the current year minus the grade plus one. A current year of 10
        // and grade 3 gives 8.
        schoolYear = String.valueOf(Integer.parseInt(loginUser.getCurrentYear()) - grade + 1);
        this.grade = gradeValue;
        // The class number goes through parseInt to drop leading zeros. Grade "3", class "05" and
        // seat "12" produce "3年5班12號".
        String title = String.format("%s年%s班%s號", gradeValue, String.valueOf(Integer.parseInt(classValue)), seatNumber);
        PhotoLoader.load(photoView, loginUser.getSchoolCode(), photoId);
        nameView.setText(studentName);
        classView.setText(title);

        // Only sex id "1" selects the first label and color; any other value, including empty,
        // gets the second.
        if (sexId.equals("1")) {
            sexView.setText("男");
            sexView.setTextColor(Color.parseColor("#c7e7fe"));
        } else {
            sexView.setText("女");
            sexView.setTextColor(Color.parseColor("#ff769b"));
        }
    }

    /**
     * The back arrow calls onBackClicked. The title follows the tab name, and an unknown tab
     * leaves the title empty.
     */
    private void setupNavigation() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(this,
                R.drawable.icon_chevron_left, null, null, -1, this::onBackClicked));

        String title = "";
        switch (tabName) {
            case "sshis_checks2":
                title = "健康管理";
                break;
            case "sshis_sight":
                title = "視力";
                break;
            case "sshis_xray":
                title = "Ｘ光檢查";
                break;
            case "sshis_checks1":
                title = "健康檢查";
                break;
            case "sshis_wh":
                title = "身高體重";
                break;
            case "sshis_lab":
                title = "實驗室檢查";
                break;
            case "sshis_bloodcheck":
                title = "血液檢查";
                break;
        }


        navigationBar.setTitleText(title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds the bar when the container is empty and replaces whatever fragment is already there
        // otherwise, so running setup again leaves one bar.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }

    // ==================== Navigation ====================

    private void onBackClicked(View view) {
        finishScreen();
    }

    /**
     * Public close action, also reached through the back arrow via onBackClicked.
     */
    public void finishScreen() {
        finish();
    }

    // ==================== Dynamic Views ====================

    private void addYearHeader(String yearTitle) {
        // A header row. A blank or null title keeps the row but makes its year block INVISIBLE
        // rather than GONE, so it still takes space. The renderers rely on this, calling
        // addYearHeader(null) as a spacer between data rows.
        RelativeLayout yearRow = (RelativeLayout) inflater.inflate(R.layout.item_health_gap, null);
        LinearLayout seyearLayout = yearRow.findViewById(R.id.linear_seyear);
        AlleTextView yearText = yearRow.findViewById(R.id.tv_seyear);
        if (StringUtil.isBlank(yearTitle)) {
            seyearLayout.setVisibility(View.INVISIBLE);
        } else {
            seyearLayout.setVisibility(View.VISIBLE);
            yearText.setText(yearTitle);
        }
        dataContainer.addView(yearRow);
    }


    /**
     * Appends one data row. A row with detail text expands and collapses on tap. A row without
     * detail takes the given listener, or hides its expand icon when the listener is null.
     */
    private void addDataRow(int icon, String content, String subContent, String description, View.OnClickListener OnClickListener) {
        LinearLayout dataRow = (LinearLayout) inflater.inflate(R.layout.item_health_data, null);
        ImageView iconView = dataRow.findViewById(R.id.img_icon);
        AlleTextView contentView = dataRow.findViewById(R.id.tv_content);
        AlleTextView subContentView = dataRow.findViewById(R.id.tv_subcontent);
        AlleTextView descriptionView = dataRow.findViewById(R.id.tv_description);
        ImageView expandView = dataRow.findViewById(R.id.img_expand);

        // The exam renderers build detail text as ",name:value,name:value", so the first
        // character, always that leading comma, is dropped: ",A:x,B:y" becomes "A:x,B:y".
        if (!StringUtil.isBlank(subContent)) {
            subContent = subContent.substring(1);
        }

        iconView.setImageResource(icon);
        contentView.setText(content);
        subContentView.setText(subContent);
        descriptionView.setText(description);

        if (StringUtil.isBlank(subContent)) {
            // A blank-detail row with a listener keeps the expand icon as defined in the layout
            // and hands taps to the listener; the height-weight and sight rows use this to open
            // the chart.
            if (OnClickListener != null) {
                dataRow.setOnClickListener(OnClickListener);
            } else {
                expandView.setVisibility(View.GONE);
            }
        } else {
            // Expandable rows start with the up chevron. Each tap reads the detail view's current
            // visibility and flips it between GONE and VISIBLE, moving the chevron between up and
            // down, with no separate state flag.
            expandView.setImageResource(R.drawable.icon_chevron_up);

            dataRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (subContentView.getVisibility() == View.VISIBLE) {
                        expandView.setImageResource(R.drawable.icon_chevron_up);
                        subContentView.setVisibility(View.GONE);
                    } else {
                        expandView.setImageResource(R.drawable.icon_chevron_down);
                        subContentView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        dataContainer.addView(dataRow);
    }

    // ==================== Health Data Rendering ====================

    private void addHeightWeight(JSONArray dataArray) {
        // Each record yields one "grade/semester" header and one row of height, weight and BMI,
        // using the BMI category name as the description.
        for (int i = 0; i < dataArray.length(); i++) {
            Object[] yearArgs = new Object[2];
            JSONObject item = dataArray.optJSONObject(i);

            String gradeId = item.optString("gradeid");
            yearArgs[0] = gradeId;
            String sem = item.optString("sem");
            yearArgs[1] = sem;

            String height = item.optString("height");
            String weight = item.optString("weight");
            String bmi = item.optString("bmi2");
            String bmiName = item.optString("bmi_id_name");
            item.optString("pid");

            Object[] contentArgs = new Object[3];
            contentArgs[0] = height;
            contentArgs[1] = weight;
            contentArgs[2] = bmi;
            String content = String.format("身高 %scm\t體重 %skg\tBMI %s", contentArgs);

            // A category name containing 適中 is cleared, so the description only shows for other
            // BMI categories.
            if (bmiName.contains("適中")) {
                bmiName = "";
            }

            addYearHeader(String.format("%s年級第%s學期", yearArgs));
            // The listener captures this record's values. On tap it copies them into the activity
            // fields, with blank stored as "0", before requesting year data, because
            // drawScatterData reads those fields only when the reply arrives later.
            addDataRow(R.drawable.icon_health_height, content, "", bmiName, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtil.isBlank(weight)) {
                        HealthRecordActivity.this.weight = "0";
                    } else {
                        HealthRecordActivity.this.weight = weight;
                    }

                    if (StringUtil.isBlank(height)) {
                        HealthRecordActivity.this.height = "0";
                    } else {
                        HealthRecordActivity.this.height = height;
                    }

                    // Sends the activity's raw grade value as the year and this record's gradeid
                    // and sem; the reply returns under "getYearDatawh".
                    requestYearData("wh", HealthRecordActivity.this.grade, gradeId, sem);
                }
            });
        }
    }

    private void addSightRecords(JSONArray dataArray) {
        // Same structure as height-weight: per record, one header and one row showing the sight0l2
        // and sight0r2 values, whose tap stores them for the chart and requests "sight" year data,
        // answered under "getYearDatasight".
        for (int i = 0; i < dataArray.length(); i++) {
            Object[] yearArgs = new Object[2];
            Object[] contentArgs = new Object[2];
            JSONObject item = dataArray.optJSONObject(i);

            String gradeId = item.optString("gradeid");
            yearArgs[0] = gradeId;
            String sem = item.optString("sem");
            yearArgs[1] = sem;

            String leftEye = item.optString("sight0l2");
            String rightEye = item.optString("sight0r2");
            contentArgs[0] = leftEye;
            contentArgs[1] = rightEye;

            String content = String.format("左眼 %s\t右眼 %s", contentArgs);

            addYearHeader(String.format("%s年級第%s學期", yearArgs));
            addDataRow(R.drawable.icon_health_eye, content, "", "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtil.isBlank(leftEye)) {
                        HealthRecordActivity.this.leftSight = "0";
                    } else {
                        HealthRecordActivity.this.leftSight = leftEye;
                    }

                    if (StringUtil.isBlank(rightEye)) {
                        HealthRecordActivity.this.rightSight = "0";
                    } else {
                        HealthRecordActivity.this.rightSight = rightEye;
                    }

                    requestYearData("sight", HealthRecordActivity.this.grade, gradeId, sem);
                }
            });
        }
    }

    private void addPhysicalExam(JSONArray dataArray) {
        // For each record, writes a header and then one row per body area, nine areas from eye to
        // mouth, with a spacer header between rows. Each row's detail lists the findings flagged
        // "1". Its description reads 異常 when at least one was found.
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.optJSONObject(i);

            String gradeId = item.optString("gradeid");
            String sem = item.optString("sem");
            // sem "0" produces a grade-only header; any other value adds the semester to the
            // header.
            if (sem.equals("0")) {
                addYearHeader(String.format("%s年級", gradeId));
            } else {
                addYearHeader(String.format("%s年級第%s學期", gradeId, sem));
            }

            /*add eye information*/
            String[] eyeValueSet = {"e02", "e04", "e05", "e06", "e07", "e99"};
            // Codes and names are parallel arrays where index j of one labels index j of the
            // other, so both must change together; the same pairing holds for every area below.
            String[] eyeNameSet = {"斜視", "睫毛倒插", "眼球震顫", "眼瞼下垂", "辨色力異常", "眼科其它"};

            String eyeValue = "";

            // The loop bound 6 is this array length written out. Adding a code without raising it
            // skips that code, and raising it past the length throws. For each flagged code,
            // ",name:value" is appended, with the value from the code's "_name" field, or from
            // e99state for the code containing 99.
            for (int j = 0; j < 6; j++) {
                if (item.optString(eyeValueSet[j]).equals("1")) {
                    if (eyeValueSet[j].contains("99")) {
                        eyeValue = String.format("%s,%s:%s", eyeValue, eyeNameSet[j], item.optString("e99state"));
                    } else {
                        eyeValue = String.format("%s,%s:%s", eyeValue, eyeNameSet[j], item.optString(String.format("%s_name", eyeValueSet[j])));
                    }
                }
            }
            // A blank result means no code was flagged. The row still appears, with empty detail
            // and description, and its expand icon hidden because the listener is null.
            if (StringUtil.isBlank(eyeValue)) {
                addDataRow(R.drawable.icon_health_eye, "眼睛", eyeValue, "", null);
            } else {
                addDataRow(R.drawable.icon_health_eye, "眼睛", eyeValue, "異常", null);
            }
            // Spacer row separating this area from the next one.
            addYearHeader(null);
            /*add ear,nose,throat*/
            String[] earValueSet = {"o02", "o03", "o04", "o05", "o06", "o07", "o09", "o10", "o99"};
            // Nine codes with bound 9; o99 is the only one containing 99, so only it reads
            // o99state.
            String[] earNameSet = {"耳道畸型", "耳膜破損", "唇顎裂", "構音異常", "耳前瘻管", "耵聹栓塞", "過敏性鼻炎", "扁桃腺腫大", "耳鼻喉其它"};

            String earValue = "";

            for (int j = 0; j < 9; j++) {
                if (item.optString(earValueSet[j]).equals("1")) {
                    if (earValueSet[j].contains("99")) {
                        earValue = String.format("%s,%s:%s", earValue, earNameSet[j], item.optString("o99state"));
                    } else {
                        earValue = String.format("%s,%s:%s", earValue, earNameSet[j], item.optString(String.format("%s_name", earValueSet[j])));
                    }
                }
            }
            if (StringUtil.isBlank(earValue)) {
                addDataRow(R.drawable.icon_health_ear, "耳鼻喉", earValue, "", null);
            } else {
                addDataRow(R.drawable.icon_health_ear, "耳鼻喉", earValue, "異常", null);
            }
            addYearHeader(null);
            /*add head and neck*/
            String[] headValueSet = {"n04", "n02", "n03", "n05", "n99"};
            // Five codes with bound 5; n99 reads n99state, and the others read their "_name"
            // fields.
            String[] headNameSet = {"異常腫塊", "甲狀腺腫", "淋巴腺腫大", "其他異常腫塊", "頭頸其他"};

            String headValue = "";

            for (int j = 0; j < 5; j++) {
                if (item.optString(headValueSet[j]).equals("1")) {
                    if (headValueSet[j].contains("99")) {
                        headValue = String.format("%s,%s:%s", headValue, headNameSet[j], item.optString("n99state"));
                    } else {
                        headValue = String.format("%s,%s:%s", headValue, headNameSet[j], item.optString(String.format("%s_name", headValueSet[j])));
                    }
                }
            }
            if (StringUtil.isBlank(headValue)) {
                addDataRow(R.drawable.icon_health_head, "頭頸", headValue, "", null);
            } else {
                addDataRow(R.drawable.icon_health_head, "頭頸", headValue, "異常", null);
            }
            addYearHeader(null);
            /*add body*/
            String[] bodyValueSet = {"c03", "h05", "h01", "h02", "h03", "h06", "c99"};
            // Seven codes drawn from both c and h series with bound 7; only c99 contains 99, so
            // only it reads c99state.
            String[] bodyNameSet = {"胸廓異常", "心肺疾病", "心雜音", "心律不整", "呼吸聲異常", "其他心肺疾病", "胸部其他"};

            String bodyValue = "";

            for (int j = 0; j < 7; j++) {
                if (item.optString(bodyValueSet[j]).equals("1")) {
                    if (bodyValueSet[j].contains("99")) {
                        bodyValue = String.format("%s,%s:%s", bodyValue, bodyNameSet[j], item.optString("c99state"));
                    } else {
                        bodyValue = String.format("%s,%s:%s", bodyValue, bodyNameSet[j], item.optString(String.format("%s_name", bodyValueSet[j])));
                    }
                }
            }

            if (StringUtil.isBlank(bodyValue)) {
                addDataRow(R.drawable.icon_health_body, "胸部", bodyValue, "", null);
            } else {
                addDataRow(R.drawable.icon_health_body, "胸部", bodyValue, "異常", null);
            }
            addYearHeader(null);
            /*add abdomen*/
            String[] abdomenValueSet = {"h04", "g02", "b99"};
            // Three codes with bound 3; b99 reads b99state.
            String[] abdomenNameSet = {"腹部異常腫大", "疝氣", "腹部其他"};

            String abdomenValue = "";

            for (int j = 0; j < 3; j++) {
                if (item.optString(abdomenValueSet[j]).equals("1")) {
                    if (abdomenValueSet[j].contains("99")) {
                        abdomenValue = String.format("%s,%s:%s", abdomenValue, abdomenNameSet[j], item.optString("b99state"));
                    } else {
                        abdomenValue = String.format("%s,%s:%s", abdomenValue, abdomenNameSet[j], item.optString(String.format("%s_name", abdomenValueSet[j])));
                    }
                }
            }

            if (StringUtil.isBlank(abdomenValue)) {
                addDataRow(R.drawable.icon_health_belly, "腹部", abdomenValue, "", null);
            } else {
                addDataRow(R.drawable.icon_health_belly, "腹部", abdomenValue, "異常", null);
            }
            addYearHeader(null);
            /*add limbs*/
            String[] limbsValueSet = {"c02", "l05", "l02", "l03", "l04", "l06", "s06", "l99"};
            // Eight codes with bound 8, including c02 and s06 from other series; l99 reads
            // l99state.
            String[] limbsNameSet = {"脊椎側彎", "肢體畸形", "多併指", "蹲距困難", "關節變形", "其他肢體畸形", "水腫", "脊柱四肢其他"};

            String limbsValue = "";

            for (int j = 0; j < 8; j++) {
                if (item.optString(limbsValueSet[j]).equals("1")) {
                    if (limbsValueSet[j].contains("99")) {
                        limbsValue = String.format("%s,%s:%s", limbsValue, limbsNameSet[j], item.optString("l99state"));
                    } else {
                        limbsValue = String.format("%s,%s:%s", limbsValue, limbsNameSet[j], item.optString(String.format("%s_name", limbsValueSet[j])));
                    }
                }
            }

            if (StringUtil.isBlank(limbsValue)) {
                addDataRow(R.drawable.icon_health_leg, "脊柱四肢", limbsValue, "", null);
            } else {
                addDataRow(R.drawable.icon_health_leg, "脊柱四肢", limbsValue, "異常", null);
            }
            addYearHeader(null);
            /*add bladder*/
            String[] bladderValueSet = {"g01", "g03", "g06", "g05", "g99"};
            // Five codes with bound 5; g99 reads g99state.
            String[] bladderNameSet = {"隱睪", "陰囊腫大", "包皮異常", "精索靜脈曲張", "泌尿生殖其他"};

            String bladderValue = "";

            for (int j = 0; j < 5; j++) {
                if (item.optString(bladderValueSet[j]).equals("1")) {
                    if (bladderValueSet[j].contains("99")) {
                        bladderValue = String.format("%s,%s:%s", bladderValue, bladderNameSet[j], item.optString("g99state"));
                    } else {
                        bladderValue = String.format("%s,%s:%s", bladderValue, bladderNameSet[j], item.optString(String.format("%s_name", bladderValueSet[j])));
                    }
                }
            }

            if (StringUtil.isBlank(bladderValue)) {
                addDataRow(R.drawable.icon_health_bladder, "泌尿生殖", bladderValue, "", null);
            } else {
                addDataRow(R.drawable.icon_health_bladder, "泌尿生殖", bladderValue, "異常", null);
            }
            addYearHeader(null);
            /*add skin*/
            String[] skinValueSet = {"s02", "s01", "s03", "s04", "s08", "s05", "s99"};
            // Seven codes with bound 7; s99 reads s99state.
            String[] skinNameSet = {"癬", "疣", "紫斑", "疥瘡", "濕疹", "異位性皮膚炎", "皮膚其他"};

            String skinValue = "";

            for (int j = 0; j < 7; j++) {
                if (item.optString(skinValueSet[j]).equals("1")) {
                    if (skinValueSet[j].contains("99")) {
                        skinValue = String.format("%s,%s:%s", skinValue, skinNameSet[j], item.optString("s99state"));
                    } else {
                        skinValue = String.format("%s,%s:%s", skinValue, skinNameSet[j], item.optString(String.format("%s_name", skinValueSet[j])));
                    }
                }
            }

            if (StringUtil.isBlank(skinValue)) {
                addDataRow(R.drawable.icon_health_skin, "皮膚", skinValue, "", null);
            } else {
                addDataRow(R.drawable.icon_health_skin, "皮膚", skinValue, "異常", null);
            }
            addYearHeader(null);
            /*add tooth*/
            String[] toothValueSet = {"t01", "t11", "t12", "t13", "t15", "t04", "t05", "t08", "t07", "t99"};
            // Ten codes with bound 10; t99 reads t99state. No spacer follows this last area, so
            // the next record's header comes directly after it.
            String[] toothNameSet = {"未治療齲齒", "已治療齲齒", "上顎恆牙第一大臼齒齲齒經驗", "下顎恆牙第一大臼齒齲齒經驗", "恆牙臼齒窩溝封填", "口腔衛生不良", "牙結石", "牙齦炎", "咬合不正", "口腔其他"};

            String toothValue = "";

            for (int j = 0; j < 10; j++) {
                if (item.optString(toothValueSet[j]).equals("1")) {
                    if (toothValueSet[j].contains("99")) {
                        toothValue = String.format("%s,%s:%s", toothValue, toothNameSet[j], item.optString("t99state"));
                    } else {
                        toothValue = String.format("%s,%s:%s", toothValue, toothNameSet[j], item.optString(String.format("%s_name", toothValueSet[j])));
                    }
                }
            }

            if (StringUtil.isBlank(toothValue)) {
                addDataRow(R.drawable.icon_health_tooth, "口腔", toothValue, "", null);
            } else {
                addDataRow(R.drawable.icon_health_tooth, "口腔", toothValue, "異常", null);
            }
        }
    }

    /**
     * Summary rows for each record. optInt without a default returns 0 for a missing key, so a
     * record lacking someproblem or finished still shows the "無異狀" row for it, while values other
     * than 0 and 1 show no row.
     */
    private void addCheckSummary(JSONArray dataArray) {
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.optJSONObject(i);
            String gradeId = item.optString("gradeid");
            String sem = item.optString("sem");

            if (sem.equals("0")) {
                addYearHeader(String.format("%s年級", gradeId));
            } else {
                addYearHeader(String.format("%s年級第%s學期", gradeId, sem));
            }
            if (item.optInt("someproblem") == 1) {
                addDataRow(R.drawable.icon_health_check, "總評:有異狀", "", "", null);
                addYearHeader(null);
            } else if (item.optInt("someproblem") == 0) {
                addDataRow(R.drawable.icon_health_check, "總評:無異狀", "", "", null);
                addYearHeader(null);
            }


            // Text fields such as subjects appear only when non-blank; optString returns an empty
            // string for a missing key, which counts as blank.
            String subjects = item.optString("subjects");
            if (!StringUtil.isBlank(subjects)) {
                addDataRow(R.drawable.icon_health_check, "需就診科別:" + subjects, "", "", null);
                addYearHeader(null);
            }

            if (item.optInt("finished") == 1) {
                addDataRow(R.drawable.icon_health_check, "是否就醫:有異狀", "", "", null);
                addYearHeader(null);
            } else if (item.optInt("finished") == 0) {
                addDataRow(R.drawable.icon_health_check, "是否就醫:無異狀", "", "", null);
                addYearHeader(null);
            }


            String finishSubjects = item.optString("finishsubjects");
            if (!StringUtil.isBlank(finishSubjects)) {
                addDataRow(R.drawable.icon_health_check, "就醫科別:" + finishSubjects, "", "", null);
                addYearHeader(null);
            }

            // trace, limit, assist and special each add a row only when they equal exactly 1, so a
            // missing key, which reads as 0, adds nothing.
            if (item.optInt("trace") == 1) {
                addDataRow(R.drawable.icon_health_check, "是否需持續追蹤:是", "", "", null);
                addYearHeader(null);
            }

            String traceItems = item.optString("traceitems");
            if (!StringUtil.isBlank(traceItems)) {
                addDataRow(R.drawable.icon_health_check, "持續追蹤項目:" + traceItems, "", "", null);
                addYearHeader(null);
            }

            if (item.optInt("limit") == 1) {
                addDataRow(R.drawable.icon_health_check, "需限制體能活動", "", "", null);
                addYearHeader(null);
            }

            if (item.optInt("assist") == 1) {
                addDataRow(R.drawable.icon_health_check, "需配輔助器材", "", "", null);
                addYearHeader(null);
            }

            if (item.optInt("special") == 1) {
                addDataRow(R.drawable.icon_health_check, "宜在特殊學校或特殊班就讀", "", "", null);
                addYearHeader(null);
            }

            String memos = item.optString("memos");
            // The memo row comes last and, unlike the others, has no spacer after it.
            if (!StringUtil.isBlank(memos)) {
                addDataRow(R.drawable.icon_health_check, "註解:" + memos, "", "", null);
            }

        }
    }

    /**
     * Lab rows per record. Parasite and urine text fields show when non-blank. Date strings have
     * every space removed and are passed to DateUtil.formatDate with the "YYY/MM/dd" pattern.
     * Integer readings are shown on every record.
     */
    private void addUrineTests(JSONArray dataArray) {
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.optJSONObject(i);
            String gradeId = item.optString("gradeid");
            String sem = item.optString("sem");

            if (sem.equals("0")) {
                addYearHeader(String.format("%s年級", gradeId));
            } else {
                addYearHeader(String.format("%s年級第%s學期", gradeId, sem));
            }
            String pr_name = item.optString("pr_name");
            if (!StringUtil.isBlank(pr_name)) {
                addDataRow(R.drawable.icon_health_lab, "寄生蟲:" + pr_name, "", "", null);
                addYearHeader(null);
            }

            // replaceAll removes all spaces, so a date made only of spaces counts as blank and its
            // row is skipped.
            String prdate = item.optString("prdate").replaceAll(" ", "");
            if (!StringUtil.isBlank(prdate)) {
                String date = DateUtil.formatDate(prdate, "YYY/MM/dd");
                addDataRow(R.drawable.icon_health_lab, "寄生蟲檢查日期:" + date, "", "", null);
                addYearHeader(null);
            }

            String prdrug = item.optString("prdrug_name");

            if (!StringUtil.isBlank(prdrug)) {
                addDataRow(R.drawable.icon_health_lab, prdrug, "", "", null);
                addYearHeader(null);
            }

            String prdate2 = item.optString("prdate2").replaceAll(" ", "");
            if (!StringUtil.isBlank(prdate2)) {
                String date = DateUtil.formatDate(prdate2, "YYY/MM/dd");
                addDataRow(R.drawable.icon_health_lab, "寄生蟲複查日期:" + date, "", "", null);
                addYearHeader(null);
            }

            String urname = item.optString("ur_name");
            if (!StringUtil.isBlank(urname)) {
                addDataRow(R.drawable.icon_health_lab, "尿液:" + urname, "", "", null);
                addYearHeader(null);
            }


            String urdate = item.optString("urdate").replaceAll(" ", "");
            if (!StringUtil.isBlank(urdate)) {
                String date = DateUtil.formatDate(urdate, "YYY/MM/dd");
                addDataRow(R.drawable.icon_health_lab, "尿液檢查日期:" + date, "", "", null);
                addYearHeader(null);
            }

            // optInt turns a missing ursugar, urpro or urblood into 0, so these three rows, and
            // their second-test counterparts below, appear for every record.
            addDataRow(R.drawable.icon_health_lab, "尿糖:" + item.optInt("ursugar"), "", "", null);
            addYearHeader(null);

            addDataRow(R.drawable.icon_health_lab, "尿蛋白:" + item.optInt("urpro"), "", "", null);
            addYearHeader(null);

            addDataRow(R.drawable.icon_health_lab, "潛血:" + item.optInt("urblood"), "", "", null);
            addYearHeader(null);

            // optDouble returns NaN for a missing or non-numeric value, which is the only way the
            // pH row gets skipped; 6.5 shows as "酸鹼度:6.5".
            double urph = item.optDouble("urph");

            if (!Double.isNaN(urph)) {
                addDataRow(R.drawable.icon_health_lab, "酸鹼度:" + urph, "", "", null);
                addYearHeader(null);
            }

            // ur2 is printed through optInt like the readings, so a missing value shows as 0.
            addDataRow(R.drawable.icon_health_lab, "尿液複查:" + item.optInt("ur2"), "", "", null);
            addYearHeader(null);

            String urdate2 = item.optString("urdate2").replaceAll(" ", "");
            if (!StringUtil.isBlank(urdate2)) {
                String date = DateUtil.formatDate(urdate2, "YYY/MM/dd");
                addDataRow(R.drawable.icon_health_lab, "尿液複查日期:" + date, "", "", null);
                addYearHeader(null);
            }


            addDataRow(R.drawable.icon_health_lab, "尿糖複查:" + item.optInt("ursugar2"), "", "", null);
            addYearHeader(null);

            addDataRow(R.drawable.icon_health_lab, "尿蛋白複查:" + item.optInt("urpro2"), "", "", null);
            addYearHeader(null);

            addDataRow(R.drawable.icon_health_lab, "潛血複查:" + item.optInt("urblood2"), "", "", null);
            addYearHeader(null);

            double urph2 = item.optDouble("urph2");

            if (!Double.isNaN(urph2)) {
                addDataRow(R.drawable.icon_health_lab, "酸鹼度複查:" + urph2, "", "", null);
                addYearHeader(null);
            }

            String urFollow = item.optString("urfollow");

            if (!StringUtil.isBlank(urFollow)) {
                addDataRow(R.drawable.icon_health_lab, "追蹤:" + urFollow, "", "", null);
                addYearHeader(null);
            }
        }
    }

    /**
     * Every blood analyte follows one rule: its result code defaults to 9 when absent, and a row
     * appears only when the code is not 9 and the numeric value is present.
     */
    private void addBloodCheck(JSONArray dataArray) {
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.optJSONObject(i);
            String gradeId = item.optString("gradeid");
            String sem = item.optString("sem");

            if (sem.equals("0")) {
                addYearHeader(String.format("%s年級", gradeId));
            } else {
                addYearHeader(String.format("%s年級第%s學期", gradeId, sem));
            }

            // hb 12.5 with hbresult 1 and result name X shows "血色素:12.5,判讀:X". A missing hbresult
            // gives 9 and no row, even when hb itself is set.
            double hb = item.optDouble("hb");
            int hbresult = item.optInt("hbresult", 9);
            String hb_name = item.optString("hbresult_name");

            if (hbresult != 9) {
                if (!Double.isNaN(hb)) {
                    addDataRow(R.drawable.icon_health_lab, "血色素:" + hb + ",判讀:" + hb_name, "", "", null);
                    addYearHeader(null);
                }
            }


            double wbc = item.optDouble("wbc");
            int wbcresult = item.optInt("wbcresult", 9);
            String wbc_name = item.optString("wbcresult_name");

            if (wbcresult != 9) {
                if (!Double.isNaN(wbc)) {
                    addDataRow(R.drawable.icon_health_lab, "白血球:" + wbc + ",判讀:" + wbc_name, "", "", null);
                    addYearHeader(null);
                }
            }

            double rbc = item.optDouble("rbc");
            int rbcresult = item.optInt("rbcresult", 9);
            String rbc_name = item.optString("rbcresult_name");

            if (rbcresult != 9) {
                if (!Double.isNaN(rbc)) {
                    addDataRow(R.drawable.icon_health_lab, "紅血球:" + rbc + ",判讀:" + rbc_name, "", "", null);
                    addYearHeader(null);
                }
            }

            double pl = item.optDouble("pl");
            int plresult = item.optInt("plresult", 9);
            String pl_name = item.optString("plresult_name");

            if (plresult != 9) {
                if (!Double.isNaN(pl)) {
                    addDataRow(R.drawable.icon_health_lab, "血小板:" + pl + ",判讀:" + pl_name, "", "", null);
                    addYearHeader(null);
                }
            }


            double mcv = item.optDouble("mcv");
            int mcvresult = item.optInt("mcvresult", 9);
            String mcv_name = item.optString("mcvresult_name");

            if (mcvresult != 9) {
                if (!Double.isNaN(mcv)) {
                    addDataRow(R.drawable.icon_health_lab, "平均血球容積:" + mcv + ",判讀:" + mcv_name, "", "", null);
                    addYearHeader(null);
                }
            }


            double cl = item.optDouble("cl");
            int clresult = item.optInt("clresult", 9);
            String cl_name = item.optString("clresult_name");

            if (clresult != 9) {
                if (!Double.isNaN(cl)) {
                    addDataRow(R.drawable.icon_health_lab, "總膽固醇:" + cl + ",判讀:" + cl_name, "", "", null);
                    addYearHeader(null);
                }
            }

            double cr = item.optDouble("cr");
            int crresult = item.optInt("crresult", 9);
            String cr_name = item.optString("crresult_name");

            if (crresult != 9) {
                if (!Double.isNaN(cr)) {
                    addDataRow(R.drawable.icon_health_lab, "肌酸酐:" + cr + ",判讀:" + cr_name, "", "", null);
                    addYearHeader(null);
                }
            }

            double ua = item.optDouble("ua");
            int uaresult = item.optInt("uaresult", 9);
            String ua_name = item.optString("uaresult_name");

            if (uaresult != 9) {
                if (!Double.isNaN(ua)) {
                    addDataRow(R.drawable.icon_health_lab, "尿酸:" + ua + ",判讀:" + ua_name, "", "", null);
                    addYearHeader(null);
                }
            }

            double got = item.optDouble("got");
            int gotresult = item.optInt("gotresult", 9);
            String got_name = item.optString("gotresult_name");

            if (gotresult != 9) {
                if (!Double.isNaN(got)) {
                    addDataRow(R.drawable.icon_health_lab, "SGOT:" + got + ",判讀:" + got_name, "", "", null);
                    addYearHeader(null);
                }
            }

            double gpt = item.optDouble("gpt");
            int gptresult = item.optInt("gptresult", 9);
            String gpt_name = item.optString("gptresult_name");

            if (gptresult != 9) {
                if (!Double.isNaN(gpt)) {
                    addDataRow(R.drawable.icon_health_lab, "SGPT:" + gpt + ",判讀:" + gpt_name, "", "", null);
                    addYearHeader(null);
                }
            }

            // The two hepatitis B surface rows take their label from HealthUtil.resultLabel
            // applied to the result code rather than from a result name field.
            double hbsa = item.optDouble("hbsa");
            int hbsaresult = item.optInt("hbsaresult", 9);
            item.optString("hbsaresult_name");

            if (hbsaresult != 9) {
                if (!Double.isNaN(hbsa)) {
                    addDataRow(R.drawable.icon_health_lab, "B型肝炎表面抗原:" + hbsa + ",判讀:" + HealthUtil.resultLabel(hbsaresult), "", "", null);
                    addYearHeader(null);
                }
            }

            double antihb = item.optDouble("antihb");
            int antihbresult = item.optInt("antihbresult", 9);
            item.optString("antihbresult_name");

            if (antihbresult != 9) {
                if (!Double.isNaN(antihb)) {
                    addDataRow(R.drawable.icon_health_lab, "B型肝炎表面抗體:" + antihb + ",判讀:" + HealthUtil.resultLabel(antihbresult), "", "", null);
                    addYearHeader(null);
                }
            }

            double hdl = item.optDouble("hdl");
            int hdlresult = item.optInt("hdlresult", 9);
            String hdl_name = item.optString("hdlresult_name");

            if (hdlresult != 9) {
                if (!Double.isNaN(hdl)) {
                    addDataRow(R.drawable.icon_health_lab, "高密度膽固醇:" + hdl + ",判讀:" + hdl_name, "", "", null);
                    addYearHeader(null);
                }
            }

            double ldl = item.optDouble("ldl");
            int ldlresult = item.optInt("ldlresult", 9);
            String ldl_name = item.optString("ldlresult_name");

            if (ldlresult != 9) {
                if (!Double.isNaN(ldl)) {
                    addDataRow(R.drawable.icon_health_lab, "低密度膽固醇:" + ldl + ",判讀:" + ldl_name, "", "", null);
                    addYearHeader(null);
                }
            }


            double bun = item.optDouble("bun");
            int bunresult = item.optInt("bunresult", 9);
            String bun_name = item.optString("bunresult_name");

            if (bunresult != 9) {
                if (!Double.isNaN(bun)) {
                    addDataRow(R.drawable.icon_health_lab, "血尿素氮:" + bun + ",判讀:" + bun_name, "", "", null);
                    addYearHeader(null);
                }
            }

            double ac = item.optDouble("ac");
            int acresult = item.optInt("acresult", 9);
            String ac_name = item.optString("acresult_name");

            if (acresult != 9) {
                if (!Double.isNaN(ac)) {
                    addDataRow(R.drawable.icon_health_lab, "空腹血糖:" + ac + ",判讀:" + ac_name, "", "", null);
                    addYearHeader(null);
                }
            }


            double pc = item.optDouble("pc");
            int pcresult = item.optInt("pcresult", 9);
            String pc_name = item.optString("pcresult_name");

            if (pcresult != 9) {
                if (!Double.isNaN(pc)) {
                    addDataRow(R.drawable.icon_health_lab, "飯後血糖:" + pc + ",判讀:" + pc_name, "", "", null);
                    addYearHeader(null);
                }
            }

            double hbeag = item.optDouble("hbeag");
            int hbeagresult = item.optInt("hbeagresult", 9);
            String hbeag_name = item.optString("hbeagresult_name");

            if (hbeagresult != 9) {
                if (!Double.isNaN(hbeag)) {
                    addDataRow(R.drawable.icon_health_lab, "B型肝炎e抗原:" + hbeag + ",判讀:" + hbeag_name, "", "", null);
                    addYearHeader(null);
                }
            }

            double ht = item.optDouble("ht");
            int htresult = item.optInt("htresult", 9);
            String ht_name = item.optString("htresult_name");

            if (htresult != 9) {
                if (!Double.isNaN(ht)) {
                    addDataRow(R.drawable.icon_health_lab, "血球容積比:" + ht + ",判讀:" + ht_name, "", "", null);
                    addYearHeader(null);
                }
            }

            // The memo row follows all analytes and shows only when non-blank.
            String bloodcheckmemo = item.optString("bloodcheckmemo");
            if (!StringUtil.isBlank(bloodcheckmemo)) {
                addDataRow(R.drawable.icon_health_lab, "備註:" + bloodcheckmemo, "", "", null);
                addYearHeader(null);
            }
        }
    }

    /**
     * X-ray rows use the same 9 default on each code field, but show only the name field and no
     * numeric value.
     */
    private void addXrayRecords(JSONArray dataArray) {
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.optJSONObject(i);
            String gradeId = item.optString("gradeid");
            String sem = item.optString("sem");

            if (sem.equals("0")) {
                addYearHeader(String.format("%s年級", gradeId));
            } else {
                addYearHeader(String.format("%s年級第%s學期", gradeId, sem));
            }
            int phthisis = item.optInt("phthisis", 9);
            String phthisis_name = item.optString("phthisis_name");

            if (phthisis != 9) {
                addDataRow(R.drawable.icon_health_lab, "肺結核病徵:" + phthisis_name, "", "", null);
                addYearHeader(null);
            }

            int calcify = item.optInt("calcify", 9);
            String calcify_name = item.optString("calcify_name");
            if (calcify != 9) {
                addDataRow(R.drawable.icon_health_lab, "肺結核鈣化:" + calcify_name, "", "", null);
                addYearHeader(null);
            }

            int c03 = item.optInt("c03", 9);
            String c03_name = item.optString("c03_name");
            if (c03 != 9) {
                addDataRow(R.drawable.icon_health_lab, "胸廓異常:" + c03_name, "", "", null);
                addYearHeader(null);
            }

            int water = item.optInt("water", 9);
            String water_name = item.optString("water_name");
            if (water != 9) {
                addDataRow(R.drawable.icon_health_lab, "肋膜腔積水:" + water_name, "", "", null);
                addYearHeader(null);
            }

            int c02 = item.optInt("c02", 9);
            String c02_name = item.optString("c02_name");
            if (c02 != 9) {
                addDataRow(R.drawable.icon_health_lab, "脊柱側彎:" + c02_name, "", "", null);
                addYearHeader(null);
            }

            int bigheart = item.optInt("bigheart", 9);
            String bigheart_name = item.optString("bigheart_name");
            if (bigheart != 9) {
                addDataRow(R.drawable.icon_health_lab, "心臟肥大:" + bigheart_name, "", "", null);
                addYearHeader(null);
            }

            int brochus = item.optInt("brochus", 9);
            String brochus_name = item.optString("brochus_name");
            if (brochus != 9) {
                addDataRow(R.drawable.icon_health_lab, "支氣管擴張:" + brochus_name, "", "", null);
                addYearHeader(null);
            }

            int x99 = item.optInt("x99", 9);
            String x99state = item.optString("x99state");
            String x99_name = item.optString("x99_name");
            if (x99 != 9) {
                // The "other" finding puts x99state in brackets before its name: state S and name
                // N show as "x光其他(S):N".
                addDataRow(R.drawable.icon_health_lab, "x光其他(" + x99state + "):" + x99_name, "", "", null);
                addYearHeader(null);
            }

            String memos = item.optString("memos");
            // The memo row is placed before the overall chest x-ray row at the end of each record.
            if (!StringUtil.isBlank(memos)) {
                addDataRow(R.drawable.icon_health_lab, "備註:" + memos, "", "", null);
                addYearHeader(null);
            }


            int xray = item.optInt("xray", 9);
            String xray_name = item.optString("xray_name");

            if (xray != 9) {
                addDataRow(R.drawable.icon_health_lab, "胸部x光檢查:" + xray_name, "", "", null);
                addYearHeader(null);
            }


        }
    }

    // ==================== ScatterChart ====================

    private void showScatterDialog(JSONArray dataArray, String kind, String classId) {

        // Builds a cancelable dialog around the chart and stores both in fields for
        // drawScatterData, which also shows the dialog.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_health_record, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        alertDialog = builder.create();
        scatterChart = dialogView.findViewById(R.id.scatterChart);

        CardView classCircle = dialogView.findViewById(R.id.cardview_class);
        CardView schoolCircle = dialogView.findViewById(R.id.cardview_school);
        // The chart is static: no dragging, scaling or pinch zoom, and no legend or description.
        // Taps still highlight points within a distance of 10.
        scatterChart.setNoDataText("沒有數據資料");
        scatterChart.setBackgroundColor(Color.WHITE);
        scatterChart.getDescription().setEnabled(false);

        scatterChart.setDrawGridBackground(false);
        scatterChart.setTouchEnabled(true);
        scatterChart.setMaxHighlightDistance(10);

        scatterChart.setDragEnabled(false);
        scatterChart.setScaleEnabled(false);
        scatterChart.setMaxVisibleValueCount(10);
        scatterChart.setPinchZoom(false);
        scatterChart.getLegend().setEnabled(false);

        // The class subset keeps records whose classid equals classKey, such as "305". The full
        // array stays untouched for the school view.
        JSONArray classArr = new JSONArray();

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.optJSONObject(i);
            if (item.optString("classid").equals(classId)) {
                classArr.put(item);
            }
        }

        // The class view is drawn first. The two cards switch between the class subset and the
        // full array, swapping their background colors to mark the active one.
        drawScatterData(classArr, kind);

        classCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                classCircle.setCardBackgroundColor(Color.parseColor("#42a394"));
                schoolCircle.setCardBackgroundColor(Color.parseColor("#d9d9d9"));
                drawScatterData(classArr, kind);
            }
        });

        schoolCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                classCircle.setCardBackgroundColor(Color.parseColor("#d9d9d9"));
                schoolCircle.setCardBackgroundColor(Color.parseColor("#42a394"));
                drawScatterData(dataArray, kind);

            }
        });
    }

    /**
     * Plots the given records plus the student's own point from the fields set by the tapped row,
     * sets the axis ranges, and shows the dialog.
     */
    private void drawScatterData(JSONArray classArr, String kind) {

        XAxis xAxis = scatterChart.getXAxis();
        // Holds the left axis, which is the only Y axis shown, because the right axis is disabled
        // below.
        YAxis yAxisRight = scatterChart.getAxisLeft();
        ArrayList<Entry> scatterEntries = new ArrayList<Entry>();
        ArrayList<Entry> studententries = new ArrayList<Entry>();

        // The bounds start inverted, so the first plotted point sets both ends, and each bound is
        // stored truncated to a whole number.
        float xMax = 0;
        float xMin = 999;
        float yMax = 0;
        float yMin = 999;


        if (kind.equals("wh")) {
            // The student point puts weight on X and height on Y for "wh", and left and right
            // sight for "sight". parseFloat throws if a stored field is not numeric.
            studententries.add(new Entry(Float.parseFloat(this.weight), Float.parseFloat(this.height)));
        } else if (kind.equals("sight")) {
            studententries.add(new Entry(Float.parseFloat(this.leftSight), Float.parseFloat(this.rightSight)));
        }

        for (int i = 0; i < classArr.length(); ++i) {
            JSONObject jsonObj = null;
            // An entry that is not an object becomes an empty object, reads as 0 on both axes, and
            // is then skipped.
            if (classArr.optJSONObject(i) == null) {
                jsonObj = new JSONObject();
            } else {
                jsonObj = classArr.optJSONObject(i);
            }
            float Ylabel = 0;
            float Xlabel = 0;

            if (kind.equals("wh")) {
                Xlabel = Float.parseFloat(StringUtil.isBlank(jsonObj.optString("weight")) ? "0" : jsonObj.optString("weight"));
                Ylabel = Float.parseFloat(StringUtil.isBlank(jsonObj.optString("height")) ? "0" : jsonObj.optString("height"));
            } else if (kind.equals("sight")) {
                Xlabel = Float.parseFloat(StringUtil.isBlank(jsonObj.optString("sight0l")) ? "0" : jsonObj.optString("sight0l"));
                // Sight values are scaled by 0.1, so "12" becomes 1.2, to fit the fixed 0 to 1.6
                // range set below.
                Xlabel = (float) (Xlabel * 0.1);
                Ylabel = Float.parseFloat(StringUtil.isBlank(jsonObj.optString("sight0r")) ? "0" : jsonObj.optString("sight0r"));
                Ylabel = (float) (Ylabel * 0.1);
            }

            // A point with either coordinate zero or negative, including blank values, is left out
            // of both the plot and the bounds.
            if (Xlabel <= 0.0f || Ylabel <= 0.0f) {
                continue;
            }

            // A weight of 45.8 stores 45 as xMax, because of the int cast.
            if (Xlabel > xMax) {
                xMax = (int) Xlabel;
            }
            if (Xlabel < xMin) {
                xMin = (int) Xlabel;
            }

            if (Ylabel > yMax) {
                yMax = (int) Ylabel;
            }

            if (Ylabel < yMin) {
                yMin = (int) Ylabel;
            }

            Entry entry = new Entry(Xlabel, Ylabel);
            scatterEntries.add(entry);
        }

        if (kind.equals("wh")) {
            // Division here is on floats, so each maximum becomes its truncated value plus 10 and
            // each minimum stays as truncated. A heaviest weight of 45.8 is recorded as 45 and
            // gives an axis maximum of 55, and 23.4 gives a minimum of 23. If every record was
            // skipped, the bounds start from the student's own point.
            if (scatterEntries.isEmpty()) {
                xMax = xMin = (int) studententries.get(0).getX();
                yMax = yMin = (int) studententries.get(0).getY();
            }
            xMax = ((xMax / 10) + 1) * 10;
            xMin = (xMin / 10) * 10;
            yMax = ((yMax / 10) + 1) * 10;
            yMin = (yMin / 10) * 10;

        } else if (kind.equals("sight")) {
            // The sight range is fixed at 0 to 1.6 on both axes whatever the data holds, and the
            // bounds gathered in the loop are discarded.
            xMax = 1.6f;
            xMin = 0;
            yMax = 1.6f;
            yMin = 0;
        }

        AppLog.log(className, "xMax = " + xMax + ",xMin = " + xMin + ",yMax = " + yMax + ",yMin = " + yMin);

        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMaximum(xMax);
        xAxis.setAxisMinimum(xMin);
        xAxis.setTextColor(Color.parseColor("#6895fa"));
        xAxis.setAxisLineColor(Color.parseColor("#6895fa"));
        xAxis.setGridColor(Color.parseColor("#94a0bc"));
        scatterChart.getAxisRight().setEnabled(false);

        yAxisRight.setDrawGridLines(true);
        yAxisRight.setDrawAxisLine(false);
        yAxisRight.setAxisMaximum(yMax);
        yAxisRight.setAxisMinimum(yMin);
        yAxisRight.setTextColor(Color.parseColor("#818181"));


        // set1 holds the other records and set2 the student's single point, each with its own
        // color and the same circle size.
        ScatterDataSet set1 = new ScatterDataSet(scatterEntries, "身高體重");
        ScatterDataSet set2 = new ScatterDataSet(studententries, "自己的身高體重");
        set1.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        set2.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        set1.setColor(Color.parseColor("#ffba00"));
        set2.setColor(Color.parseColor("#ff0000"));

        set1.setScatterShapeSize(10f);
        set2.setScatterShapeSize(10f);

        ArrayList<IScatterDataSet> dataSets = new ArrayList<IScatterDataSet>();
        dataSets.add(set1); // add the data sets
        dataSets.add(set2); // add the data sets

        // create a data object with the data sets
        ScatterData data = new ScatterData(dataSets);

        // Setting new data and invalidating redraws the chart. Each class or school toggle
        // rebuilds both sets and the bounds from the chosen records.
        scatterChart.setData(data);
        scatterChart.invalidate();
        alertDialog.show();
    }
}
