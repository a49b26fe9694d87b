package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.GlobalConfig;

import model.StudentInfo;

import model.UserProfile;

import base.BaseActivity;

import util.DateUtil;

import common.HealthUtil;

public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback2 {

    /**
     * Keeps only the text after the last dot of the class name, e.g.
     * "a.b.HealthRecordInfoActivity" becomes "HealthRecordInfoActivity".
     */
    private final String TAG = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig manager;
    private ProgressDialog pDialog;
    private UserProfile userInfo;

    // recycler adapter
    private HealthRecordInfoActivity.HealthRecordAdapter adapter;

    private LayoutInflater inflater;
    private LinearLayout.LayoutParams lp;

    // scroll
    private Timer timer;

    // student data
    private RoundedImageView avatar;
    private ImageView iv;
    private ImageView teeRemindIv;

    private AlleTextView classnameTv;
    private AlleTextView nameTv;
    private AlleTextView genderTv;
    private AlleTextView emptyTv;
    private AlleTextView prLabelTv;
    private AlleTextView eyeTargetTv;
    private AlleTextView eyeResultTv;
    private AlleTextView earTargetTv;
    private AlleTextView earResultTv;
    private AlleTextView headTargetTv;
    private AlleTextView headResultTv;
    private AlleTextView chestTargetTv;
    private AlleTextView chestResultTv;
    private AlleTextView bellyTargetTv;
    private AlleTextView abdomenResultTv;
    private AlleTextView spineTargetTv;
    private AlleTextView spineResultTv;
    private AlleTextView reproductionTargetTv;
    private AlleTextView reproductionResultTv;
    private AlleTextView skinTargetTv;
    private AlleTextView skinResultTv;
    private AlleTextView toothTargetTv;
    private AlleTextView mouthResultTv;
    private AlleTextView urTargetTv;
    private AlleTextView urResultTv;
    private AlleTextView prTargetTv;
    private AlleTextView prResultTv;
    private AlleTextView bloodTargetTv;
    private AlleTextView bloodResultTv;
    private AlleTextView xrayTargetTv;
    private AlleTextView xrayResultTv;
    private AlleTextView sshisTargetTv;
    private AlleTextView sshisResultTv;
    private AlleTextView H2TargetTv;
    private AlleTextView H2ResultTv;
    private AlleTextView UruteTargetTv;
    private AlleTextView UruteResultTv;
    private AlleTextView badTargetTv;
    private AlleTextView badpjTargetTv;
    private AlleTextView badLeftEyeTv;
    private AlleTextView badRightEyeTv;
    private AlleTextView badResultTv;
    private AlleTextView whitechoiceTargetTv;
    private AlleTextView w2hTv;

    // tabs
    private LinearLayout tabLayout;
    private LinearLayout blockHeight;
    private LinearLayout blockWeight;
    private LinearLayout blockBodyTest;
    private LinearLayout blockSwim;
    private LinearLayout blockWhChart;
    private LinearLayout blockRank;
    private LinearLayout blockLevel;
    private LinearLayout blockPar;
    private LinearLayout detailContainer;
    private LinearLayout blockBmi;
    private LinearLayout blockSight;
    private LinearLayout eyeDetailLayout;
    private LinearLayout earDetailLayout;
    private LinearLayout headDetailLayout;
    private LinearLayout bellyLayout;
    private LinearLayout abdomenSection;
    private LinearLayout spineLayout;
    private LinearLayout xrayLayout;
    private LinearLayout blockMemo;
    private LinearLayout blockPhoto;
    private LinearLayout optionContainerOne;
    private LinearLayout optionContainerTwo;
    private LinearLayout optionContainerThree;
    private LinearLayout optionContainerFour;
    private LinearLayout blockNote;
    private LinearLayout blockExtra;

    // content
    private ScrollView scrollView;
    private RecyclerView recycler;

    private String selectedKey;
    private String recordType;
    private String scrollTarget;
    private StudentInfo stdInfo;

    private JSONArray checkRows;
    private JSONArray bodyTestRows;

    // swim
    private JSONArray labRows;

    /**
     * Starts empty and is only ever replaced by another new array, so getWhRows never returns
     * null.
     */
    private JSONArray whRows = new JSONArray();

    /**
     * Holds each tab's CardView, not the inflated tab root, so the click handler can restyle every
     * tab.
     */
    private final List<View> btnList = new ArrayList<>();

    /**
     * These static accessors let other classes in the package read and write this activity's
     * private fields and call its private methods.
     */
    static LinearLayout getBlockMemo(HealthRecordInfoActivity activity) {
        return activity.blockMemo;
    }

    static LinearLayout getBlockLevel(HealthRecordInfoActivity activity) {
        return activity.blockLevel;
    }

    static LinearLayout getBlockPhoto(HealthRecordInfoActivity activity) {
        return activity.blockPhoto;
    }

    static LinearLayout getBlockPar(HealthRecordInfoActivity activity) {
        return activity.blockPar;
    }

    static LinearLayout getXrayLayout(HealthRecordInfoActivity activity) {
        return activity.xrayLayout;
    }

    static LinearLayout getBlockRank(HealthRecordInfoActivity activity) {
        return activity.blockRank;
    }

    static LinearLayout getBlockExtra(HealthRecordInfoActivity activity) {
        return activity.blockExtra;
    }

    static LinearLayout getOptionContainerOne(HealthRecordInfoActivity activity) {
        return activity.optionContainerOne;
    }

    static LinearLayout getEyeDetailLayout(HealthRecordInfoActivity activity) {
        return activity.eyeDetailLayout;
    }

    static LinearLayout getOptionContainerTwo(HealthRecordInfoActivity activity) {
        return activity.optionContainerTwo;
    }

    static LinearLayout getBlockNote(HealthRecordInfoActivity activity) {
        return activity.blockNote;
    }

    static JSONArray getWhRows(HealthRecordInfoActivity activity) {
        return activity.whRows;
    }

    static String getScrollTarget(HealthRecordInfoActivity activity) {
        return activity.scrollTarget;
    }

    static ScrollView getScrollView(HealthRecordInfoActivity activity) {
        return activity.scrollView;
    }

    static StudentInfo getStdInfo(HealthRecordInfoActivity activity) {
        return activity.stdInfo;
    }

    static JSONArray getLabRows(HealthRecordInfoActivity activity) {
        return activity.labRows;
    }

    static List getBtnList(HealthRecordInfoActivity activity) {
        return activity.btnList;
    }

    static AlleTextView getUrTargetTv(HealthRecordInfoActivity activity) {
        return activity.urTargetTv;
    }

    static AlleTextView getBloodResultTv(HealthRecordInfoActivity activity) {
        return activity.bloodResultTv;
    }

    static AlleTextView getMouthResultTv(HealthRecordInfoActivity activity) {
        return activity.mouthResultTv;
    }

    static AlleTextView getSkinResultTv(HealthRecordInfoActivity activity) {
        return activity.skinResultTv;
    }

    static AlleTextView getSkinTargetTv(HealthRecordInfoActivity activity) {
        return activity.skinTargetTv;
    }

    static AlleTextView getToothTargetTv(HealthRecordInfoActivity activity) {
        return activity.toothTargetTv;
    }

    static AlleTextView getBloodTargetTv(HealthRecordInfoActivity activity) {
        return activity.bloodTargetTv;
    }

    static AlleTextView getPrTargetTv(HealthRecordInfoActivity activity) {
        return activity.prTargetTv;
    }

    static AlleTextView getPrResultTv(HealthRecordInfoActivity activity) {
        return activity.prResultTv;
    }

    static AlleTextView getUrResultTv(HealthRecordInfoActivity activity) {
        return activity.urResultTv;
    }

    static AlleTextView getXrayResultTv(HealthRecordInfoActivity activity) {
        return activity.xrayResultTv;
    }

    static String getRecordType(HealthRecordInfoActivity activity) {
        return activity.recordType;
    }

    static void setCheckRows(HealthRecordInfoActivity activity, JSONArray array) {
        activity.checkRows = array;
    }

    static void setScrollTarget(HealthRecordInfoActivity activity, String s) {
        activity.scrollTarget = s;
    }

    static void callLoadBodyTestData(HealthRecordInfoActivity activity, String s) {
        activity.loadBodyTestData(s);
    }

    static void callProcessResult(HealthRecordInfoActivity activity, String s, String s1) {
        activity.processResult(s, s1);
    }

    static void callRequestData(HealthRecordInfoActivity activity, String s, boolean z, boolean z1) {
        activity.requestData(s, z, z1);
    }

    static String getTag(HealthRecordInfoActivity activity) {
        return activity.TAG;
    }

    static void callBindGradeData(HealthRecordInfoActivity activity, JSONObject object) {
        activity.bindGradeData(object);
    }

    static UserProfile getUserInfo(HealthRecordInfoActivity activity) {
        return activity.userInfo;
    }

    static void callProcessDetail(HealthRecordInfoActivity activity, String s, String s1) {
        activity.processDetail(s, s1);
    }

    static JSONArray getBodyTestRows(HealthRecordInfoActivity activity) {
        return activity.bodyTestRows;
    }

    // tab buttons
    private void addPageBtn(String date){

        // Zero width with weight 1 makes all tabs share the row's width equally.
        LinearLayout.LayoutParams tap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tap.setMargins((int) this.getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin_half), 0, (int) this.getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin_half), 0);
        final View layout_tap = inflater.inflate(tw.com.ischool.ntpc.R.layout.item_health2, null);
        layout_tap.setLayoutParams(tap);
        final CardView cv = (CardView) layout_tap.findViewById(tw.com.ischool.ntpc.R.id.cardview);
        final AlleTextView tv = (AlleTextView) layout_tap.findViewById(tw.com.ischool.ntpc.R.id.tv);
        tv.setText(date);

        // Greys out every tab and then highlights this one, so exactly one tab looks selected
        // after each click.
        cv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                for(View c : btnList){
                    CardView cc = (CardView) c.findViewById(tw.com.ischool.ntpc.R.id.cardview);
                    AlleTextView tvv = (AlleTextView) c.findViewById(tw.com.ischool.ntpc.R.id.tv);
                    cc.setCardBackgroundColor(Color.parseColor("#f5f5f5"));
                    tvv.setTextColor(Color.parseColor("#5e6abe"));
                }
                cv.setCardBackgroundColor(Color.parseColor("#5e6abe"));
                tv.setTextColor(Color.parseColor("#ffffff"));
                // The tab label picks the data to show. The swim and fitness tabs replace
                // checkRows, so the grade and date tabs clicked after them filter those rows
                // instead.
                switch(date){
                    case "游泳":
                        checkRows = labRows;
                        loadBodyTestData("swim");
                        break;
                    case "一年級":
                        // Every row with a matching gradeid is passed to bindGradeData in array
                        // order, not just the first one.
                        for(int i = 0; i < checkRows.length(); i++){
                            JSONObject row = checkRows.optJSONObject(i);
                            if(row.optInt("gradeid") == 1) {
                                bindGradeData(row);
                            }
                        }
                        break;
                    case "七年級":
                        for(int i = 0; i < checkRows.length(); i++){
                            JSONObject row = checkRows.optJSONObject(i);
                            if(row.optInt("gradeid") == 7){
                                bindGradeData(row);
                            }
                        }
                        break;
                    case "十年級":
                        for(int i = 0; i < checkRows.length(); i++){
                            JSONObject row = checkRows.optJSONObject(i);
                            if(row.optInt("gradeid") == 10){
                                bindGradeData(row);
                            }
                        }
                        break;
                    case "四年級":
                        for(int i = 0; i < checkRows.length(); i++){
                            JSONObject row = checkRows.optJSONObject(i);
                            if(row.optInt("gradeid") == 4) {
                                bindGradeData(row);
                            }
                        }
                        break;
                    case "體適能":
                        checkRows = bodyTestRows;
                        loadBodyTestData("bodytest");
                        break;
                    case "視力檢查":
                        loadBodyTestData("sight");
                        break;
                    case "身高體重":
                        loadBodyTestData("wh");
                        break;
                    default:
                        // whole-school check tabs are labelled with the check date
                        for(int i = 0; i < checkRows.length(); i++){
                            JSONObject row = checkRows.optJSONObject(i);
                            JSONObject sshis_data = row.optJSONObject("sshis_data");
                            // A row without sshis_data or check falls back to an empty object,
                            // which makes date1 empty so the row simply fails to match.
                            if(sshis_data == null) {
                                sshis_data = new JSONObject();
                            }
                            JSONObject check = sshis_data.optJSONObject("check");
                            if(check == null) {
                                check = new JSONObject();
                            }
                            String date1 = check.optString("date1");
                            if(row.optInt("gradeid") == 0 && date.equals(DateUtil.formatDate(date1, "YYY/MM/dd"))){
                                bindGradeData(row);
                            }
                        }
                        break;
                }
            }
        });
        btnList.add(cv);
        // Inserting at index 0 shows the most recently added tab first, the reverse of btnList's
        // order.
        tabLayout.addView(layout_tap, 0);
    }

    static JSONArray getCheckRows(HealthRecordInfoActivity activity) {
        return activity.checkRows;
    }

    /**
     * Adds one label/status row per key. key and title must be parallel arrays of the same length.
     */
    private void addDetailRows(String[] key, String[] title, JSONObject jobj, LinearLayout block){
        String status = "";
        int cnt = 0;
        for(int i = 0; i < key.length; i++){
            RelativeLayout layout_badge = (RelativeLayout) inflater.inflate(tw.com.ischool.ntpc.R.layout.item_health_record_info, null);
            AlleTextView titleTv = (AlleTextView) layout_badge.findViewById(tw.com.ischool.ntpc.R.id.name);
            AlleTextView statusTv = (AlleTextView) layout_badge.findViewById(tw.com.ischool.ntpc.R.id.status);

            // cnt counts only the rows actually added, so the grey striping alternates over
            // visible rows even when empty rows are skipped.
            if((cnt % 2) == 1){
                layout_badge.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }
            titleTv.setText(title[i]);
            // 特別：x99(其他)
            if(key[i].equals("x99")){
                // With x99state "1" and x99_name "abc" the status becomes "(1)abc".
                status = String.format("(%s)%s", jobj.optString("x99state"), jobj.optString("x99_name"));
            } else {
                // 處理尿液的資料
                if(key[i].equals("ursugar") || key[i].equals("urpro") || key[i].equals("urblood")
                        || key[i].equals("ur2") || key[i].equals("ursugar2") || key[i].equals("urpro2") || key[i].equals("urblood2")
                ){
                    // Urine keys map 0 and 1 to words. 9, any other number and a missing value all
                    // read as not performed.
                    int ur = jobj.optInt(key[i]);
                    switch(ur){
                        case 0:
                            status = "無異狀";
                            break;

                        case 1:
                            status = "異常";
                            break;
                        case 9:
                        default:
                            status = "未實施";
                            break;
                    }
                }
                else if(key[i].contains("99") && jobj.has(String.format("%sstate", key[i]))){ // 處理特殊狀況
                    // Only keys containing "99" that also have a matching "<key>state" field take
                    // that field as their status.
                    status = jobj.optString(String.format("%sstate", key[i]));
                } else if(jobj.has(String.format("%s_name", key[i]))) {
                    status = jobj.optString(String.format("%s_name", key[i]));
                } else if(key[i].equals("hbsa") || key[i].equals("antihb")) {
                    // A missing "<key>result" defaults to 9 before it is passed to
                    // HealthUtil.resultName.
                    int result = jobj.optInt(key[i] + "result", 9);
                    // 處理B肝表面抗原(hbsa) & B肝病毒核心抗原(antihb)
                    status = String.format("%s,判讀:%s",  jobj.optString(key[i]), HealthUtil.resultName(result));
                } else{
                    // Appends the reading after the raw value when a "<key>result_name" field
                    // exists. Otherwise the raw value is shown alone.
                    status = jobj.has(String.format("%sresult_name", key[i])) ? String.format("%s,判讀:%s", jobj.optString(key[i]), jobj.optString(String.format("%sresult_name", key[i]))) : jobj.optString(key[i]);
                }
            }
            // Every space is removed before the code lookup, so " 1 " also counts as code 1.
            status = status.replaceAll(" ", "");
            // This applies to the result of every branch above. Any status that is exactly 0, 1,
            // 2, 3 or 9 is replaced by its label, while urine words and longer strings pass
            // through unchanged.
            switch(status){
                case "0":
                    status = "無異狀";
                    break;

                case "1":
                    status = "初診異常";
                    break;

                case "2":
                    status = "複診正常";
                    break;

                case "3":
                    status = "複診異常";
                    break;

                case "9":
                    status = "未受檢";
                    break;

                default:
                    break;
            }

            // Only keys whose name contains "date" are reformatted. If formatting throws, the
            // unformatted text is kept.
            if(key[i].contains("date") && !StringUtil.isBlank(status)) {
                try {
                    status = DateUtil.formatDate(status, "yyyy/MM/dd");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Empty statuses are hidden only in these three blocks. Other blocks still show a row
            // with a blank status.
            if( (status.equals("") && (block == detailContainer || block == blockBmi || block == blockSight)) ){
                continue;
            }
            statusTv.setText(status);
            // All rows share one LayoutParams instance.
            layout_badge.setLayoutParams(lp);
            block.addView(layout_badge);
            cnt++;
        }

    }

    static LayoutInflater getInflater(HealthRecordInfoActivity activity) {
        return activity.inflater;
    }

    private void readArguments(){
        Intent i = getIntent();
        selectedKey = i.getStringExtra("pid");
        recordType = i.getStringExtra("type");
        // A missing "scroll" extra becomes "" rather than null.
        scrollTarget = i.hasExtra("scroll") ? i.getStringExtra("scroll") : "";

        // The "type" extra must be present, because a switch on a null String throws
        // NullPointerException.
        switch(recordType){

            case "stdhealth":
                // checkRows refers to the same static array in HealthRecordActivity, so any change
                // made through it is visible there too.
                checkRows = HealthRecordActivity.healthAccList;
                break;

            case "sshis":
                checkRows = HealthRecordActivity.sshisList;
                break;

            case "wh":
                checkRows = HealthRecordActivity.whSightList;
                whRows = new JSONArray();
                List<String> ageList = new ArrayList<>();
                // one row per age
                for(int i1 = 0; i1 < checkRows.length(); i1++){
                    try {
                        JSONObject wh;
                        JSONObject row = checkRows.optJSONObject(i1);
                        if (row.has("wh")) {
                            wh = row.optJSONObject("wh");
                        } else {
                            wh = new JSONObject();
                        }
                        String age = wh.optString("age");
                        // ageList.contains relies on String equality, so "7" and "07" count as
                        // different ages.
                        if (ageList.contains(age) || StringUtil.isBlank(age)) {
                            continue;
                        }
                        JSONObject temp = new JSONObject();
                        temp.put("age", wh.optString("age"));
                        // optDouble gives NaN when a value is missing, and JSONObject.put rejects
                        // NaN with a JSONException. That row is then dropped, and because its age
                        // was never recorded, a later row with the same age can still be used.
                        temp.put("height", wh.optDouble("height"));
                        temp.put("weight", wh.optDouble("weight"));
                        whRows.put(temp);
                        ageList.add(age);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case "bodytest":
                JSONArray labList = HealthRecordActivity.bodyTestList;
                JSONObject jobj;
                // Only the first entry of bodyTestList is read. If the list is empty or that entry
                // is null, bodyTestRows and labRows stay null.
                if(labList.length() <= 0){
                    break;
                }
                jobj = labList.optJSONObject(0);
                if(jobj == null){
                    break;
                }
                // A missing list key gives an empty array, so either list can be empty but not
                // null once this line runs.
                bodyTestRows = jobj.has("my_test_list") ? jobj.optJSONArray("my_test_list") : new JSONArray();
                labRows = jobj.has("my_swim_list") ? jobj.optJSONArray("my_swim_list") : new JSONArray();
                break;

            default:
                break;

        }
    }

    static LinearLayout getSpineLayout(HealthRecordInfoActivity activity) {
        return activity.spineLayout;
    }

}
