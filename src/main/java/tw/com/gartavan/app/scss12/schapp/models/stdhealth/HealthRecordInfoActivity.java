/*
 * Shows one student's health records of the kind named by the "type" extra, either as an
 * expandable list in the nested HealthRecordAdapter or, for physical checks, as fixed sections
 * that each tab refills. readArguments takes rows from static arrays of HealthRecordActivity into
 * checkRows and related fields, and initData then binds views, looks up the student and picks the
 * mode. Tab clicks call bindHealthRecord or loadRecords, and both read checkRows, so it must hold
 * the right rows first. Section rows scroll the page by summed measured heights. Unread care
 * records are marked read through ApiRequest2, and its replies arrive in the ApiCallback2 methods.
 */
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
import android.app.AlertDialog;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import photo.PhotoLoader;
import tw.com.ischool.ntpc.R;
import account.AccountManager;
import data.StudentRepository;
import app.util.ViewStyler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import app.core.AppLog;
import java.util.TimerTask;
import feature.FeatureFlags;
import android.content.Context;
import android.os.Bundle;
import java.util.Arrays;
import request.ApiRequest2;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import com.github.mikephil.charting.charts.LineChart;
import permission.PermissionUtil;
import health.HealthUtil;
import app.util.ViewUtils;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import xj.ClassInfo;

/**
 * A student's health records of one kind (健康照護, 健康量測, 體適能 or 身體診察), opened from the health
 * record (HealthRecordActivity) with the extras "pid", "type" and, for a check, "scroll".
 */
public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback2 {


    /**
     * Log tag is the class's simple name, cut after the last dot of the full name; for example
     * "a.b.HealthRecordInfoActivity" gives "HealthRecordInfoActivity". Nested classes reach it
     * through getTag and the accessors built on it.
     */
    private final String TAG = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig manager;
    private ProgressDialog pDialog;
    /**
     * Signed-in account from AccountManager, set in initData. Its user type and job title decide
     * which read mark loadRecords sends. Its photo base URL builds the avatar address, and its
     * idno, name and position go into the read-mark request body.
     */
    private UserProfile userInfo;

    // recycler adapter
    private HealthRecordInfoActivity.HealthRecordAdapter adapter;

    /**
     * Set in initData before any tab or detail row is built. addPageBtn and addDetailRows inflate
     * with it, so neither may run before initData has assigned it.
     */
    private LayoutInflater inflater;
    /**
     * Shared params for every detail row: wrap content in both directions with weight 1. The same
     * instance is set on each row that addDetailRows adds.
     */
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
    /**
     * Bound to linear_reproduction_detail in bindViews, so it holds the urogenital detail rows,
     * whatever its name suggests.
     */
    private LinearLayout blockHeight;
    /**
     * Bound to linear_skin_detail, so it receives the skin detail rows.
     */
    private LinearLayout blockWeight;
    /**
     * Bound to linear_tooth_detail, so it receives the oral hygiene detail rows.
     */
    private LinearLayout blockBodyTest;
    /**
     * The eye summary row (linear_eye). bindResultRow colours it, and a tap runs jumpToSection,
     * where its id matches no case and only the base offset is used.
     */
    private LinearLayout blockSwim;
    /**
     * Ear, nose and throat summary row (linear_ear). The scroll target "ear" clicks it, and it is
     * the last group jumpToSection adds before its break.
     */
    private LinearLayout blockWhChart;
    /**
     * Head and neck summary row (linear_head), coloured by bindResultRow from the "neck" check
     * value.
     */
    private LinearLayout blockRank;
    /**
     * Chest summary row (linear_chest), coloured from the "chest" check value.
     */
    private LinearLayout blockLevel;
    /**
     * Parasite row (linear_pr). It is hidden when the lab parasite code is 9 and turns red for
     * codes 1 and 3.
     */
    private LinearLayout blockPar;
    /**
     * Lab detail container (linear_lab_detail) for parasite and urine rows. addDetailRows drops
     * rows with an empty status here.
     */
    private LinearLayout detailContainer;
    /**
     * Blood detail container (linear_blood_detail). Empty statuses are dropped here too.
     */
    private LinearLayout blockBmi;
    /**
     * X-ray detail container (linear_xray_detail). Empty statuses are dropped here too.
     */
    private LinearLayout blockSight;
    /**
     * Eye detail rows. This and the other detail containers are emptied and refilled on every
     * bindHealthRecord call.
     */
    private LinearLayout eyeDetailLayout;
    private LinearLayout earDetailLayout;
    private LinearLayout headDetailLayout;
    /**
     * Abdomen summary row (linear_belly). jumpToSection pairs it with the abdomen title and the
     * abdomenSection container.
     */
    private LinearLayout bellyLayout;
    /**
     * Abdomen detail container (linear_belly_detail).
     */
    private LinearLayout abdomenSection;
    /**
     * Spine and limbs summary row (linear_spine), coloured from the "spine" check value.
     */
    private LinearLayout spineLayout;
    /**
     * X-ray summary row (linear_xray). It is visible only when xray_sem is 1.
     */
    private LinearLayout xrayLayout;
    /**
     * Whole-check table (linear_sshis_table). Its measured height plus one margin is the starting
     * offset of every jumpToSection scroll.
     */
    private LinearLayout blockMemo;
    /**
     * Blood summary row (linear_blood). It is visible only when bloodcheck_sem is 1, and the
     * scroll target "blood" clicks it.
     */
    private LinearLayout blockPhoto;
    /**
     * Urogenital summary row (linear_reproduction).
     */
    private LinearLayout optionContainerOne;
    /**
     * Skin summary row (linear_skin).
     */
    private LinearLayout optionContainerTwo;
    /**
     * Oral hygiene summary row (linear_tooth). The scroll target "tooth" clicks it.
     */
    private LinearLayout optionContainerThree;
    /**
     * Urine row (linear_ur). The scroll target "lab" clicks this row, and it is hidden when the
     * urine code is 9.
     */
    private LinearLayout optionContainerFour;
    private LinearLayout blockNote;
    private LinearLayout blockExtra;

    // content
    private ScrollView scrollView;
    /**
     * Holds the adapter list. It is hidden in the physical-check mode, where the fixed sections
     * inside the scroll view are used instead.
     */
    private RecyclerView recycler;

    /**
     * Student id from the "pid" extra. initData looks the student up by it.
     */
    private String selectedKey;
    /**
     * Record kind from the "type" extra: "stdhealth", "sshis", "wh" or "bodytest". The extra must
     * be present, because a switch on a null String throws NullPointerException. The adapter also
     * reads it to choose the view type of non-header rows.
     */
    private String recordType;
    /**
     * Section to open after a check is bound, from the "scroll" extra or "" when absent.
     * scrollToSection clears it after use, so later tab switches do not scroll again.
     */
    private String scrollTarget;
    /**
     * Student found by selectedKey. When it is null, initData shows an alert and stops before the
     * header and content are filled.
     */
    private StudentInfo stdInfo;

    /**
     * Working rows for the current screen. loadRecords and the grade and date tabs read it, and
     * the swim and fitness tabs reassign it before loading, so it holds whichever set was put in
     * last.
     */
    private JSONArray checkRows;
    /**
     * Fitness test rows, from "my_test_list" of the first body-test entry. It stays null when that
     * list is empty or its first entry is not an object.
     */
    private JSONArray bodyTestRows;

    // swim
    private JSONArray labRows;

    /**
     * Height and weight by age, one entry per distinct age, built in readArguments for the "wh"
     * type. The adapter hands it to the chart through getChartData as the series to plot.
     */
    private JSONArray whRows = new JSONArray();

    /**
     * Tab cards in creation order. Every tab click first repaints all of them as unselected, and
     * initData opens a tab by calling callOnClick on an entry picked by index.
     */
    private final List<View> btnList = new ArrayList<>();

    /**
     * Static accessors like this one let the adapter, the timer task and the listeners reach
     * private members. Each returns the field itself, so changes made through the result reach the
     * activity.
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

    /**
     * Replaces the working rows. The next loadRecords call or grade tab reads whatever was set
     * here.
     */
    static void setCheckRows(HealthRecordInfoActivity activity, JSONArray array) {
        activity.checkRows = array;
    }

    static void setScrollTarget(HealthRecordInfoActivity activity, String s) {
        activity.scrollTarget = s;
    }

    /**
     * Loads the list for a type through loadRecords, which reads checkRows, so callers set
     * checkRows first.
     */
    static void callLoadBodyTestData(HealthRecordInfoActivity activity, String s) {
        activity.loadBodyTestData(s);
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

    static JSONArray getBodyTestRows(HealthRecordInfoActivity activity) {
        return activity.bodyTestRows;
    }

    // tab buttons
    private void addPageBtn(String date){

        // Each tab gets width 0 and weight 1, so all tabs in tabLayout share its width equally;
        // with two tabs each takes half.
        LinearLayout.LayoutParams tap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Half a margin on each side, so neighbouring tabs end up one full margin apart.
        tap.setMargins((int) this.getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin_half), 0, (int) this.getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin_half), 0);
        // Inflated without a parent, which drops the root's XML layout attributes; the params set
        // on the next line supply them.
        final View layout_tap = inflater.inflate(tw.com.ischool.ntpc.R.layout.item_health2, null);
        layout_tap.setLayoutParams(tap);
        final CardView cv = layout_tap.findViewById(tw.com.ischool.ntpc.R.id.cardview);
        final AlleTextView tv = layout_tap.findViewById(tw.com.ischool.ntpc.R.id.tv);
        tv.setText(date);

        // A tap repaints every tab as unselected (grey card, blue text) and then this one as
        // selected (blue card, white text), so exactly one shows as selected after each click.
        cv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                for(View c : btnList){
                    CardView cc = c.findViewById(tw.com.ischool.ntpc.R.id.cardview);
                    AlleTextView tvv = c.findViewById(tw.com.ischool.ntpc.R.id.tv);
                    cc.setCardBackgroundColor(Color.parseColor("#f5f5f5"));
                    tvv.setTextColor(Color.parseColor("#5e6abe"));
                }
                cv.setCardBackgroundColor(Color.parseColor("#5e6abe"));
                tv.setTextColor(Color.parseColor("#ffffff"));
                // The label text doubles as the action key, so a change to a label changes what
                // the tab loads. Grade labels bind every row of that grade in turn, and since
                // bindHealthRecord clears and refills the sections, the last matching row is what
                // stays on screen.
                switch(date){
                    // The swim rows become the working rows first, because loadRecords reads
                    // checkRows.
                    case "游泳":
                        checkRows = labRows;
                        loadBodyTestData("swim");
                        break;
                    // Grade 1 rows are matched on each row's top-level "gradeid".
                    case "一年級":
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
                    // Fitness tab; like the swim tab, it swaps checkRows before loading.
                    case "體適能":
                        checkRows = bodyTestRows;
                        loadBodyTestData("bodytest");
                        break;
                    // Vision tab loads the current checkRows as "sight" rows, which the adapter
                    // shows as headers only, with nothing to expand.
                    case "視力檢查":
                        loadBodyTestData("sight");
                        break;
                    // Height and weight tab. The "wh" adapter type starts with its first record
                    // expanded.
                    case "身高體重":
                        loadBodyTestData("wh");
                        break;
                    default:
                        // whole-school check tabs are labelled with the check date
                        for(int i = 0; i < checkRows.length(); i++){
                            JSONObject row = checkRows.optJSONObject(i);
                            // Missing "sshis_data" or "check" objects are replaced with empty
                            // ones, so the lookups below return "" instead of failing on null.
                            JSONObject sshis_data = row.optJSONObject("sshis_data");
                            if(sshis_data == null) {
                                sshis_data = new JSONObject();
                            }
                            JSONObject check = sshis_data.optJSONObject("check");
                            if(check == null) {
                                check = new JSONObject();
                            }
                            String date1 = check.optString("date1");
                            // A row matches only when its top-level grade id is 0 and its check
                            // date, formatted as "YYY/MM/dd", equals the tab label. Rows with a
                            // grade number never open through a date tab.
                            if(row.optInt("gradeid") == 0 && date.equals(DateUtil.formatDate(date1, "YYY/MM/dd"))){
                                bindGradeData(row);
                            }
                        }
                        break;
                }
            }
        });
        // The card is stored, not the outer layout. The click loop calls findViewById(cardview) on
        // it, which returns the card itself because its own id matches, and finds the label inside
        // it.
        btnList.add(cv);
        // Inserting at index 0 puts each new tab on the left, so the on-screen order is the
        // reverse of btnList. In the measurements mode "視力檢查" is made first and "身高體重" second, so
        // the second sits on the left and is btnList index 1.
        tabLayout.addView(layout_tap, 0);
    }

    static JSONArray getCheckRows(HealthRecordInfoActivity activity) {
        return activity.checkRows;
    }

    /**
     * Adds one row per key to block, titled by the entry of title at the same index, so title
     * needs at least as many entries as key. Each status comes from jobj by the key rules below
     * and is then mapped from single-digit codes to labels.
     */
    private void addDetailRows(String[] key, String[] title, JSONObject jobj, LinearLayout block){
        // Every branch below assigns status, so no value carries over from the previous key.
        String status = "";
        int cnt = 0;
        for(int i = 0; i < key.length; i++){
            // Each row is a fresh inflation without a parent; the shared lp is applied just before
            // the add.
            RelativeLayout layout_badge = (RelativeLayout) inflater.inflate(tw.com.ischool.ntpc.R.layout.item_health_record_info, null);
            AlleTextView titleTv = layout_badge.findViewById(tw.com.ischool.ntpc.R.id.name);
            AlleTextView statusTv = layout_badge.findViewById(tw.com.ischool.ntpc.R.id.status);

            // cnt counts only rows actually added, so the stripes alternate among shown rows: the
            // second, fourth and every later even-positioned row gets the grey background.
            if((cnt % 2) == 1){
                layout_badge.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }
            titleTv.setText(title[i]);
            // 特別：x99(其他)
            if(key[i].equals("x99")){
                // The "other" item shows its state in parentheses before its name. A state "1" and
                // a name "X" give "(1)X", which the code mapping below leaves as it is.
                status = String.format("(%s)%s", jobj.optString("x99state"), jobj.optString("x99_name"));
            } else {
                // 處理尿液的資料
                if(key[i].equals("ursugar") || key[i].equals("urpro") || key[i].equals("urblood")
                        || key[i].equals("ur2") || key[i].equals("ursugar2") || key[i].equals("urpro2") || key[i].equals("urblood2")
                ){
                    // Urine flags are numeric: 0 reads as no abnormality, 1 as abnormal, and 9 or
                    // any other value as not done. A missing key gives optInt's default 0 and so
                    // reads as no abnormality.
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
                    // Keys containing "99" read their companion "<key>state" value when it exists;
                    // for example "e99" reads "e99state". "x99" never reaches here because it is
                    // handled first.
                    status = jobj.optString(String.format("%sstate", key[i]));
                } else if(jobj.has(String.format("%s_name", key[i]))) {
                    // A "<key>_name" companion wins over the raw value; for example "ur" would
                    // read "ur_name".
                    status = jobj.optString(String.format("%s_name", key[i]));
                } else if(key[i].equals("hbsa") || key[i].equals("antihb")) {
                    // The result code defaults to 9 when missing. The row shows the raw value,
                    // then ",判讀:" and the name HealthUtil gives for that code.
                    int result = jobj.optInt(key[i] + "result", 9);
                    // 處理B肝表面抗原(hbsa) & B肝病毒核心抗原(antihb)
                    status = String.format("%s,判讀:%s",  jobj.optString(key[i]), HealthUtil.resultName(result));
                } else{
                    // With a "<key>result_name" companion the row shows "value,判讀:name", for
                    // example "hb" with "hbresult_name"; without one it shows the raw value alone.
                    status = jobj.has(String.format("%sresult_name", key[i])) ? String.format("%s,判讀:%s", jobj.optString(key[i]), jobj.optString(String.format("%sresult_name", key[i]))) : jobj.optString(key[i]);
                }
            }
            // Spaces are removed before the code match, so " 1" becomes "1" and maps below. This
            // also removes spaces inside text values.
            status = status.replaceAll(" ", "");
            // Exact single-code strings, whichever branch produced them, become labels: "0" no
            // abnormality, "1" first-exam abnormal, "2" recheck normal, "3" recheck abnormal, "9"
            // not examined. Longer values such as "10" stay as they are.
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

            // Keys containing "date", such as "prdate" or "urdate2", are reformatted as
            // "yyyy/MM/dd". If formatting throws, the original text is kept.
            if(key[i].contains("date") && !StringUtil.isBlank(status)) {
                try {
                    status = DateUtil.formatDate(status, "yyyy/MM/dd");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Empty statuses are dropped only in the lab, blood and x-ray containers, matched by
            // reference; every other section still shows a row with an empty status.
            if( (status.equals("") && (block == detailContainer || block == blockBmi || block == blockSight)) ){
                continue;
            }
            statusTv.setText(status);
            layout_badge.setLayoutParams(lp);
            block.addView(layout_badge);
            // Counted after the add, so dropped rows do not shift the striping.
            cnt++;
        }

    }

    static LayoutInflater getInflater(HealthRecordInfoActivity activity) {
        return activity.inflater;
    }

    /**
     * Reads the launch extras and points checkRows at the matching static array of
     * HealthRecordActivity. Assignment shares the same array, so later puts, such as the "header"
     * tag from loadRecords, change the objects held in that static array.
     */
    private void readArguments(){
        Intent i = getIntent();
        selectedKey = i.getStringExtra("pid");
        recordType = i.getStringExtra("type");
        // An absent "scroll" extra becomes "", so scrollToSection's blank check skips it.
        scrollTarget = i.hasExtra("scroll") ? i.getStringExtra("scroll") : "";

        // Types with no case here, "sshis" aside, leave checkRows unset.
        switch(recordType){

            case "stdhealth":
                // Care records come from the shared health-account list.
                checkRows = HealthRecordActivity.healthAccList;
                break;

            case "sshis":
                checkRows = HealthRecordActivity.sshisList;
                break;

            // Builds whRows next to checkRows: the first row seen for each age wins, and rows with
            // a blank age are skipped. For ages "7", "7", "8" it keeps two entries.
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
                        // ageList grows only after a successful put, so a row that fails below
                        // lets a later row with the same age in.
                        if (ageList.contains(age) || StringUtil.isBlank(age)) {
                            continue;
                        }
                        JSONObject temp = new JSONObject();
                        temp.put("age", wh.optString("age"));
                        // optDouble gives NaN for a missing value, and JSONObject.put rejects NaN
                        // with a JSONException, so such a row is dropped by the catch.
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
                // Only the first body-test entry is read. An empty list or a non-object first
                // entry leaves bodyTestRows and labRows null.
                if(labList.length() <= 0){
                    break;
                }
                jobj = labList.optJSONObject(0);
                if(jobj == null){
                    break;
                }
                // Missing lists become empty arrays rather than null.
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

    /**
     * These four constants equal the "type" extra values and drive the switch in initData.
     */
    private static final String KEY_BODY_TEST = "bodytest";
    private static final String KEY_STD_HEALTH = "stdhealth";
    private static final String KEY_SSHIS = "sshis";
    private static final String KEY_WEIGHT_HEIGHT = "wh";
    /**
     * GlobalConfig singleton. It supplies the server base URL and the access token for
     * updateHealthAccount.
     */
    private GlobalConfig session;
    /**
     * Dismissed at the start of both API callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * Header icon, set per record type in initData.
     */
    private ImageView iconView;
    /**
     * The "no data" view. It is hidden once loadRecords has rows, and in the physical-check mode.
     */
    private AlleTextView emptyView;
    private AlleTextView nameText;
    private AlleTextView genderView;
    /**
     * Shows the class name and seat number as "<class> <seat>號".
     */
    private AlleTextView classText;
    /**
     * Record kind title in the header, set per type in initData.
     */
    private AlleTextView titleText;
    private LinearLayout contentLayout;
    private LinearLayout detailLayout;
    private LinearLayout summaryLayout;
    private LinearLayout chartLayout;
    private LinearLayout resultLayout;
    private LinearLayout listLayout;
    private LinearLayout remarkLayout;
    private LinearLayout dataLayout;
    private LinearLayout rowLayout;
    private LinearLayout headerLayout;
    private LinearLayout footerLayout;

    /**
     * Sets up helpers and views, then fills the stdInfo header and loads the section picked by
     * recordType. The views must be bound before the stdInfo lookup, because a missing stdInfo
     * triggers an alert and stops here.
     */
    private void initData() {
        // The extras (pid, type, scroll) are read first: the student lookup and the switch below use them.
        readArguments();
        session = GlobalConfig.getInstance();
        userInfo = AccountManager.from(this)
                .getCurrentUser();
        // Created here so both API callbacks can dismiss it.
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        // The timer scrollToSection schedules on. Its tasks run on the Timer's own background
        // thread.
        timer = new Timer();
        // The adapter made here is replaced by a fresh one once the student is found, and that
        // later one is the one attached to the list.
        setupAdapter();
        // Views must be bound before the click setup and the header fill, because both use the
        // fields this assigns.
        bindViews();
        setupToolbar();
        // Gives all thirteen summary rows the scroll handler, whatever the record type.
        bindSectionClicks();

        // selectedKey must already be set here, since it is the lookup key for the stdInfo.
        stdInfo = StudentRepository.from(this).findById(selectedKey);

        // With no stdInfo, the header, adapter and section content are all left unset.
        if (stdInfo == null) {
            // The alert has only a confirm button and cannot be cancelled. The activity stays open
            // after it closes.
            showAlert(getString(R.string.notice), "找不到學生");
            return;
        }

        // The avatar address combines the account's photo base URL with the student's photo path.
        PhotoLoader.load(avatar, userInfo.getPhotoBaseUrl(), stdInfo.getPhotoPath());

        nameText.setText(stdInfo.getName());
        // The class name comes from HealthUtil.getClassInfo, given grade followed by class number.
        ClassInfo classInfo = HealthUtil.getClassInfo(this, stdInfo.getGrade() + stdInfo.getClassNo());
        classText.setText(String.format(
                "%s %s號",
                classInfo.getName(),
                stdInfo.getSeatNo()));
        // Sex "1" shows 男生 in blue. Any other value, including an empty one, shows 女生 in pink.
        genderView.setTextColor(Color.parseColor(stdInfo.getSex().equals("1") ? "#53b0ff" : "#ea8bb0"));
        genderView.setText(stdInfo.getSex().equals("1") ? "男生" : "女生");

        // Attached with an empty list; loadRecords later calls setData on it.
        adapter = new HealthRecordInfoActivity.HealthRecordAdapter(this, new ArrayList<>());
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // An unrecognised type matches no case, which leaves the list empty and adds no tabs.
        switch (recordType) {
            case KEY_STD_HEALTH:
                titleText.setText("健康照護");
                loadRecords("stdhealth");
                break;
            case KEY_WEIGHT_HEIGHT:
                iconView.setImageResource(R.drawable.icon_health_height);
                titleText.setText("健康量測");
                // Two tabs for the measurements screen. Both load the same checkRows into the
                // list, as "sight" or as "wh", and the next line opens the height and weight tab,
                // which is btnList index 1.
                addPageBtn("視力檢查");
                addPageBtn("身高體重");
                ((View) btnList.get(1)).callOnClick();
                break;
            case KEY_BODY_TEST:
                iconView.setImageResource(R.drawable.icon_bodytest);
                titleText.setText("體適能");
                // loadRecords reads checkRows, so the body-test records have to be assigned to it
                // before the call.
                checkRows = bodyTestRows;
                loadRecords("bodytest");
                break;
            case KEY_SSHIS:
                iconView.setImageResource(R.drawable.icon_health_check2);
                titleText.setText("身體診察");
                recycler.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                // One tab per check row: grade ids 1, 4, 7 and 10 get grade labels and anything
                // else gets the check date. Two rows of the same grade therefore make two tabs
                // with the same label.
                for (int i = 0; i < checkRows.length(); i++) {
                    JSONObject jo = checkRows.optJSONObject(i);
                    JSONObject sshisData = jo.has("sshis_data") ?
                            jo.optJSONObject("sshis_data") : new JSONObject();
                    JSONObject check = sshisData.has("check") ?
                            sshisData.optJSONObject("check") : new JSONObject();
                    int gradeID = check.optInt("gradeid");
                    String date1 = check.optString("date1");
                    switch (gradeID) {
                        case 1:
                            addPageBtn("一年級");
                            break;
                        case 4:
                            addPageBtn("四年級");
                            break;
                        case 7:
                            addPageBtn("七年級");
                            break;
                        case 10:
                            addPageBtn("十年級");
                            break;
                        default:
                            // Date tabs use the "YYY/MM/dd" pattern, the same pattern the tab's
                            // click handler compares against.
                            addPageBtn(DateUtil.format(date1, "YYY/MM/dd"));
                            break;
                    }
                }
                // Opens the tab made first, which sits at the right end because tabs are inserted
                // at index 0. With no rows there are no tabs and nothing is bound.
                if (!btnList.isEmpty()) {
                    ((View) btnList.get(0)).callOnClick();
                }
                break;
        }
    }

    // Accessors used by the nested classes
    static LinearLayout contentLayoutOf(HealthRecordInfoActivity activity) {
        return activity.contentLayout;
    }

    /**
     * Builds the adapter list from checkRows, tagging each record with its position as "header".
     * A record that throws is skipped and the rest still load.
     */
    private void loadRecords(String type) {
        // Raw list of record objects that the adapter later flattens into rows.
        List list = new ArrayList<>();
        for (int i = 0; i < checkRows.length(); i++) {
            try {
                JSONObject jo = checkRows.optJSONObject(i);
                // A missing id reads 0.
                int id = jo.optInt("id");
                String parReadTime = jo.optString("par_readtime");
                String dirReadTime = jo.optString("dir_readtime");
                String prnReadTime = jo.optString("prn_readtime");
                String tlReadTime = jo.optString("tl_readtime");

                // Only care records get read marks. Each row sends at most one request, for the
                // first role in the order parent, director, principal, team leader that matches
                // the user and whose read time is blank. A parent with three rows, one with a
                // blank par_readtime, sends one request.
                if (type.equals(KEY_STD_HEALTH)) {
                    // Parent accounts have user type "par".
                    if (userInfo.getUserType().equals("par") && StringUtil.isBlank(parReadTime)) {
                        updateHealthAccount(id, "parent_read");
                    }
                    else if (HealthUtil.directorRole.equals(userInfo.getJobTitle()) && StringUtil.isBlank(dirReadTime)) {
                        updateHealthAccount(id, "director");
                    }
                    else if (userInfo.getJobTitle().equals("校長") && StringUtil.isBlank(prnReadTime)) {
                        // The principal is recognised by the job title 校長; the mark sent is the
                        // literal "principle".
                        updateHealthAccount(id, "principle");
                    }
                    else if (HealthUtil.teamLeaderRole.equals(userInfo.getJobTitle()) && StringUtil.isBlank(tlReadTime)) {
                        updateHealthAccount(id, "teamleader");
                    }
                }

                // header is the row's index in checkRows. The adapter indexes its expanded flags
                // with it, so it lines up with list positions only while no earlier row was
                // dropped by the catch.
                jo.put("header", i);
                list.add(jo);
            }
            catch (Exception e) {
                // A failing row is logged and left out; the remaining rows still load.
                e.printStackTrace();
            }
        }

        // With no rows, setData is not called, so the adapter keeps its empty list and the empty
        // view stays as the layout left it.
        if (list.size() > 0) {
            emptyView.setVisibility(View.GONE);
            adapter.setData(list, type);
        }
    }

    static LinearLayout footerLayoutOf(HealthRecordInfoActivity activity) {
        return activity.footerLayout;
    }

    /**
     * The back chevron goes through onButtonClick, onBackClick, goBack and finishActivity, which
     * calls finish.
     */
    private void onBackClick(View view) {
        goBack();
    }

    static LinearLayout summaryLayoutOf(HealthRecordInfoActivity activity) {
        return activity.summaryLayout;
    }

    /**
     * Message dialog on the activity_std_record_dialog layout: a white card with corner radius 60,
     * the given title and message, cancelable, and closed by its enter button. The adapter opens
     * it for a care record's memo.
     */
    private void showMessageDialog(String title, String message) {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_std_record_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);

        final LinearLayout layout = view.findViewById(R.id.layout);
        TextView titleView = view.findViewById(com.youth.banner.R.id.title);
        TextView messageView = view.findViewById(R.id.context);
        TextView enterButton = view.findViewById(R.id.enterBtn);

        ViewStyler.from(this)
                .backgroundColor("#ffffff")
                .cornerRadius(60.0F)
                .apply(layout);

        // The dialog is created before the button listener is set, so the lambda can dismiss it.
        final AlertDialog dialog = builder.create();

        titleView.setText(title);
        messageView.setText(message);
        enterButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    static LinearLayout resultLayoutOf(HealthRecordInfoActivity activity) {
        return activity.resultLayout;
    }

    /**
     * Advice dialog for "tooth", "sight" or "wh". isFat matters only for "wh" and only when
     * isNormal is false: normal wins, then fat, otherwise thin. Any other type leaves remindInfo
     * null, so the dialog shows only its layout's own text and the close button.
     */
    private void showHealthRemindDialog(String type, boolean isNormal, boolean isFat) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_health_remind, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);

        TextView titleView = view.findViewById(R.id.tv_dialog_title);
        ImageView closeButton = view.findViewById(R.id.img_close);
        TextView resultTitle = view.findViewById(R.id.tv_title);
        TextView resultContext = view.findViewById(R.id.tv_subtitle);
        LinearLayout childLayout = view.findViewById(R.id.linear_cnt);

        AlertDialog dialog = builder.create();

        JSONObject remindInfo = null;
        switch (type) {
            case "tooth" -> {
                titleView.setText("口腔保健建議");
                remindInfo = HealthUtil.getToothAdvice(this, isNormal);
            }
            case "sight" -> {
                titleView.setText("視力保健建議");
                remindInfo = HealthUtil.getSightAdvice(this, isNormal);
            }
            case "wh" -> {
                titleView.setText("健康體位建議");
                if (isNormal) remindInfo = HealthUtil.getBodyAdvice(this, "normal");
                else if (isFat) remindInfo = HealthUtil.getBodyAdvice(this, "fat");
                else remindInfo = HealthUtil.getBodyAdvice(this, "thin");
            }
        }

        // The advice JSON is read as a title, a subtitle and a list of items, each with an index,
        // a text and a boolean flag.
        if (remindInfo != null) {
            String title = remindInfo.optString("title");
            String context = remindInfo.optString("subtitle");
            JSONArray contextList = remindInfo.optJSONArray("list");
            // A missing list is treated as empty, so the item loop runs zero times.
            if (contextList == null) contextList = new JSONArray();

            resultTitle.setText(title);

            // An empty subtitle hides its view instead of leaving a blank line.
            if (context.isEmpty()) {
                resultContext.setVisibility(View.GONE);
            } else {
                resultContext.setVisibility(View.VISIBLE);
                resultContext.setText(context);
            }

            for (int i = 0; i < contextList.length(); i++) {
                View item = LayoutInflater.from(this).inflate(R.layout.item_health_remind, null);
                LinearLayout layout1 = item.findViewById(R.id.linear_type1);
                TextView index1 = item.findViewById(R.id.tv_index1);
                TextView cnt1 = item.findViewById(R.id.tv_cnt1);
                LinearLayout layout2 = item.findViewById(R.id.linear_type2);
                TextView index2 = item.findViewById(R.id.tv_index2);
                TextView cnt2 = item.findViewById(R.id.tv_cnt2);

                // Styles the first layout's index badge with colour #18afbc; the second layout's
                // index keeps its XML look.
                ViewStyler.from(this)
                        .style(1)
                        .backgroundColor("#18afbc")
                        .apply(index1);

                JSONObject jo = contextList.optJSONObject(i);
                int index = jo.optInt("index");
                String cnt = jo.optString("cnt");
                boolean isSpecial = jo.optBoolean("85210");
                // A true flag shows the item in the second layout and hides the first, otherwise
                // the first layout is used. Each item view is inflated fresh and appended in list
                // order.
                if (isSpecial) {
                    layout1.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    index2.setText(String.valueOf(index));
                    cnt2.setText(cnt);
                } else {
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.GONE);
                    index1.setText(String.valueOf(index));
                    cnt1.setText(cnt);
                }

                childLayout.addView(item);
            }
        }

        // The dialog closes through the close icon, or, being cancelable, through a back press.
        closeButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    static LinearLayout tabLayoutOf(HealthRecordInfoActivity activity) {
        return activity.tabLayout;
    }
    private ImageView teeRemindIcon;
    private AlleTextView eyeStatusText;
    private AlleTextView earStatusText;
    private AlleTextView headStatusText;
    private AlleTextView chestStatusText;
    private AlleTextView bellyStatusText;
    private AlleTextView spineStatusText;
    private AlleTextView reproductionStatusText;
    private AlleTextView skinStatusText;
    private AlleTextView toothStatusText;
    private AlleTextView sshisStatusText;

    private LinearLayout bodyContainer;
    private LinearLayout spineDetailLayout;

    private AlleTextView eyeTitle;
    private AlleTextView earTitle;
    private AlleTextView headTitle;
    private AlleTextView chestTitle;
    private AlleTextView bellyTitle;
    private AlleTextView spineTitle;
    private AlleTextView reproductionTitle;
    private AlleTextView skinTitle;
    private AlleTextView labTitle;
    private AlleTextView bloodSectionTitle;
    private AlleTextView xraySectionTitle;
    private AlleTextView toothTitle;

    private AlleTextView eyeResultText;
    private AlleTextView earText;
    private AlleTextView headText;
    private AlleTextView chestResultText;
    private AlleTextView abdomenResultText;
    private AlleTextView spineResultText;
    private AlleTextView reproductionText;
    private AlleTextView skinResultText;
    private AlleTextView mouthResultText;
    private AlleTextView urText;
    private AlleTextView prLabel;
    private AlleTextView bloodText;
    private AlleTextView xrayText;
    private JSONArray resultArray = new JSONArray();

    private AlleTextView urStatusText;
    private AlleTextView prStatusText;
    private AlleTextView bloodStatusText;
    private AlleTextView xrayStatusText;
    private StudentInfo requestHelper;


    /**
     * Binds every view this screen uses from activity_health_record_info. Several field names
     * differ from the ids they receive, so the id, not the field name, tells which section a field
     * holds.
     */
    private void bindViews() {
        iconView = findViewById(tw.com.ischool.ntpc.R.id.img_icon);
        avatar = findViewById(tw.com.ischool.ntpc.R.id.img_pic);
        emptyView = findViewById(tw.com.ischool.ntpc.R.id.nodata);

        nameText = findViewById(tw.com.ischool.ntpc.R.id.tv_name);
        genderView = findViewById(tw.com.ischool.ntpc.R.id.tv_sex);
        classText = findViewById(tw.com.ischool.ntpc.R.id.tv_class);
        titleText = findViewById(tw.com.ischool.ntpc.R.id.tv_type);

        eyeStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_eye_status);
        earStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_ear_status);
        headStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_head_status);
        chestStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_chest_status);
        bellyStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_belly_status);
        spineStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_spine_status);
        reproductionStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_reproduction_status);
        skinStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_skin_status);
        toothStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_tooth_status);
        sshisStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_sshis_status);

        // Holds the tab cards added by addPageBtn.
        tabLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_tab);
        eyeDetailLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_eye_detail);
        earDetailLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_ear_detail);
        headDetailLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_head_detail);
        // bodyContainer receives the chest detail container and abdomenSection the abdomen one.
        bodyContainer = findViewById(tw.com.ischool.ntpc.R.id.linear_chest_detail);
        abdomenSection = findViewById(tw.com.ischool.ntpc.R.id.linear_belly_detail);
        spineDetailLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_spine_detail);
        // The next six fields receive the urogenital, skin, lab, blood, x-ray and oral detail
        // containers, in that order.
        blockHeight = findViewById(tw.com.ischool.ntpc.R.id.linear_reproduction_detail);
        blockWeight = findViewById(tw.com.ischool.ntpc.R.id.linear_skin_detail);
        detailContainer = findViewById(tw.com.ischool.ntpc.R.id.linear_lab_detail);
        blockBmi = findViewById(tw.com.ischool.ntpc.R.id.linear_blood_detail);
        blockSight = findViewById(tw.com.ischool.ntpc.R.id.linear_xray_detail);
        blockBodyTest = findViewById(tw.com.ischool.ntpc.R.id.linear_tooth_detail);

        recycler = findViewById(tw.com.ischool.ntpc.R.id.recyclerView);

        // Urine, parasite, blood and x-ray summary rows, each followed by its status text.
        optionContainerFour = findViewById(tw.com.ischool.ntpc.R.id.linear_ur);
        urStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_ur_status);
        blockPar = findViewById(tw.com.ischool.ntpc.R.id.linear_pr);
        prStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_pr_status);
        blockPhoto = findViewById(tw.com.ischool.ntpc.R.id.linear_blood);
        bloodStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_blood_status);
        xrayLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_xray);
        xrayStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_xray_status);

        // Summary rows from eye through oral hygiene; bindSectionClicks gives each the scroll
        // handler, and bindResultRow colours them.
        blockSwim = findViewById(tw.com.ischool.ntpc.R.id.linear_eye);
        blockWhChart = findViewById(tw.com.ischool.ntpc.R.id.linear_ear);
        blockRank = findViewById(tw.com.ischool.ntpc.R.id.linear_head);
        blockLevel = findViewById(tw.com.ischool.ntpc.R.id.linear_chest);
        bellyLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_belly);
        spineLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_spine);
        optionContainerOne = findViewById(tw.com.ischool.ntpc.R.id.linear_reproduction);
        optionContainerTwo = findViewById(tw.com.ischool.ntpc.R.id.linear_skin);
        optionContainerThree = findViewById(tw.com.ischool.ntpc.R.id.linear_tooth);
        // The overall check table, used as the base scroll offset.
        blockMemo = findViewById(tw.com.ischool.ntpc.R.id.linear_sshis_table);

        scrollView = findViewById(tw.com.ischool.ntpc.R.id.scrollView);
        // Section titles. Their measured heights join the sum in jumpToSection.
        eyeTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_eye_title);
        earTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_ear_title);
        headTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_head_title);
        chestTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_chest_title);
        bellyTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_belly_title);
        spineTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_spine_title);
        reproductionTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_reproduction_title);
        skinTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_skin_title);
        labTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_lab_title);
        bloodSectionTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_blood_title);
        xraySectionTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_xray_title);
        toothTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_tooth_title);

        // Tooth advice icon. bindHealthRecord decides whether it shows and which colour it uses.
        teeRemindIcon = findViewById(tw.com.ischool.ntpc.R.id.img_tooth_remind);
        // Result texts, coloured by bindResultRow; the urine and parasite ones show the item
        // names.
        eyeResultText = findViewById(tw.com.ischool.ntpc.R.id.tv_eye);
        earText = findViewById(tw.com.ischool.ntpc.R.id.tv_ear);
        headText = findViewById(tw.com.ischool.ntpc.R.id.tv_head);
        chestResultText = findViewById(tw.com.ischool.ntpc.R.id.tv_chest);
        abdomenResultText = findViewById(tw.com.ischool.ntpc.R.id.tv_belly);
        spineResultText = findViewById(tw.com.ischool.ntpc.R.id.tv_spine);
        reproductionText = findViewById(tw.com.ischool.ntpc.R.id.tv_reproduction);
        skinResultText = findViewById(tw.com.ischool.ntpc.R.id.tv_skin);
        mouthResultText = findViewById(tw.com.ischool.ntpc.R.id.tv_tooth);
        urText = findViewById(tw.com.ischool.ntpc.R.id.tv_ur);
        prLabel = findViewById(tw.com.ischool.ntpc.R.id.tv_pr);
        bloodText = findViewById(tw.com.ischool.ntpc.R.id.tv_blood);
        xrayText = findViewById(tw.com.ischool.ntpc.R.id.tv_xray);

    }

    static LinearLayout getEarTab(HealthRecordInfoActivity activity) {
        return activity.blockWhChart;
    }

    /**
     * Puts a navigation bar fragment in modeltopLayout with a back chevron that finishes the
     * activity and a title from HealthUtil.
     */
    private void setupToolbar() {
        NavigationBar navigationBar = NavigationBar.createDefault();

        navigationBar.addLeftView(NavigationBar.createImageView(this, tw.com.ischool.ntpc.R.drawable.icon_chevron_left, null, null, -1, this::onButtonClick));
        navigationBar.setTitleText(HealthUtil.getInstance().getTitle(this, false));
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Adding when the container is empty and replacing otherwise keeps at most one bar there
        // if this runs again.
        Fragment currentNav = fm.findFragmentById(tw.com.ischool.ntpc.R.id.modeltopLayout);
        if (currentNav == null) {
            transaction.add(tw.com.ischool.ntpc.R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(tw.com.ischool.ntpc.R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }

    /**
     * Static accessor that hands out the ear detail layout (linear_ear_detail).
     */
    static LinearLayout getEarDetailLayout(HealthRecordInfoActivity activity) {
        return activity.earDetailLayout;
    }

    /**
     * All thirteen summary rows send their taps to jumpToSection, which picks the offset by view
     * id.
     */
    private void bindSectionClicks() {
        blockSwim.setOnClickListener(this::jumpToSection);
        blockWhChart.setOnClickListener(this::jumpToSection);
        blockRank.setOnClickListener(this::jumpToSection);
        blockLevel.setOnClickListener(this::jumpToSection);
        bellyLayout.setOnClickListener(this::jumpToSection);
        spineLayout.setOnClickListener(this::jumpToSection);
        optionContainerOne.setOnClickListener(this::jumpToSection);
        optionContainerTwo.setOnClickListener(this::jumpToSection);
        optionContainerThree.setOnClickListener(this::jumpToSection);
        blockPar.setOnClickListener(this::jumpToSection);
        optionContainerFour.setOnClickListener(this::jumpToSection);
        blockPhoto.setOnClickListener(this::jumpToSection);
        xrayLayout.setOnClickListener(this::jumpToSection);
    }

    private void jumpToSection(View view) {
        int height = 0;
        // The offset starts from the check table's measured height plus one margin dimension.
        height += getTopContainer(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
        // Most cases fall through so that the section heights add up to the scroll offset.
        switch (view.getId()) {
            // Tapping the blood row adds blood, lab, oral, skin, urogenital, spine, abdomen,
            // chest, head and ear groups, ten in all, each being a title height, a detail height
            // and one margin. Tapping the skin row adds seven of them, from skin down to ear.
            case tw.com.ischool.ntpc.R.id.linear_blood:
                height += getBloodTitle(this).getMeasuredHeight() +
                        getDetailContainer2(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            // The parasite and urine rows share a case; both add the lab title and the lab detail
            // container.
            case tw.com.ischool.ntpc.R.id.linear_pr:
            case tw.com.ischool.ntpc.R.id.linear_ur:
                height += getUrTitle(this).getMeasuredHeight() + getUrLayout(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_tooth:
                height += getToothTitle(this).getMeasuredHeight() + getToothLayout(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_skin:
                height += getSkinTitle(this).getMeasuredHeight() + getSkinLayout(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_reproduction:
                height += getReproductionTitle(this).getMeasuredHeight() + getReproductionLayout(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_spine:
                height += getSpineTitle(this).getMeasuredHeight() + getRecordsContainer(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_belly:
                height += getBellyTitle(this).getMeasuredHeight() + getBodyContainer(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_chest:
                height += getChestTitle(this).getMeasuredHeight() + getListContainer(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_head:
                height += getHeadTitle(this).getMeasuredHeight() + headDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_ear:
                height += getEarTitle(this).getMeasuredHeight() + getEarLayout(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
                break;
            // The x-ray row adds only its own title and detail height, since its case ends with a
            // break.
            case tw.com.ischool.ntpc.R.id.linear_xray:
                height += getXrayTitle(this).getMeasuredHeight() + getHeaderContainer(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
                break;
            default:
                break;
        }
        AppLog.log(getLogTag(this), "height = " + height);
        // Measured heights are zero until the views have been laid out, so a tap before the first
        // layout pass scrolls only by the margin sums.
        final int scrollY = height;
        // The scroll is posted to the scroll view's queue, so it runs on the main thread after the
        // tap handling returns.
        getScrollView(this).post(new Runnable() {
            @Override
            public void run() {
                getScrollView(HealthRecordInfoActivity.this).smoothScrollTo(0, scrollY);
            }
        });
    }

    static LinearLayout getEyeTab(HealthRecordInfoActivity activity) {
        return activity.blockSwim;
    }
    private LinearLayout remindContainer;

    /**
     * 一秒後展開指定的項目
     */
    private void scrollToSection() {
        // Does nothing for a blank target. Otherwise, one second later, it clicks the summary row
        // for the target, so jumpToSection scrolls there. "lab" maps to the urine row, and unknown
        // targets click nothing.
        if (!StringUtil.isBlank(scrollTarget)) {
            // The task runs on the Timer's background thread, not the main thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        AppLog.log(HealthRecordInfoActivity.accessTag(HealthRecordInfoActivity.this),
                                "scroll = " + HealthRecordInfoActivity.accessScrollTarget(HealthRecordInfoActivity.this));
                        switch (HealthRecordInfoActivity.accessScrollTarget(HealthRecordInfoActivity.this)) {
                            case "blood": {
                                HealthRecordInfoActivity.accessBloodLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            }
                            case "lab": {
                                HealthRecordInfoActivity.accessLabLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            }
                            case "tooth": {
                                HealthRecordInfoActivity.accessToothLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            }
                            case "skin": {
                                HealthRecordInfoActivity.accessSkinLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            }
                            case "reproduction": {
                                HealthRecordInfoActivity.accessReproductionLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            }
                            case "spine": {
                                HealthRecordInfoActivity.accessSpineLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            }
                            case "belly": {
                                HealthRecordInfoActivity.accessBellyLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            }
                            case "chest": {
                                HealthRecordInfoActivity.accessChestLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            }
                            case "head": {
                                HealthRecordInfoActivity.accessHeadLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            }
                            case "ear": {
                                HealthRecordInfoActivity.accessEarLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            }
                            case "eye": {
                                HealthRecordInfoActivity.accessEyeLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            }
                            case "xray": {
                                HealthRecordInfoActivity.accessXrayLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            }
                            default:
                                break;
                        }
                        // Cleared even for an unknown target, so the next bindHealthRecord call
                        // schedules no scroll.
                        HealthRecordInfoActivity.accessSetScrollTarget(HealthRecordInfoActivity.this, "");
                    } catch (Exception e) {
                        // A failure during the click is printed, and since the clearing line is
                        // skipped, the target stays set.
                        e.printStackTrace();
                    }
                }
            }, 1000L);
        }
    }

    static LinearLayout accessEyeDetailLayout(HealthRecordInfoActivity activity) {
        return activity.eyeDetailLayout;
    }

    /**
     * 每個結果綁資料
     */
    private void bindResultRow(int param, LinearLayout layout, AlleTextView tv, AlleTextView tv2) {
        // Colours are reset to the normal look first, because the same rows are rebound whenever
        // another tab opens.
        tv.setTextColor(Color.BLACK);
        tv2.setTextColor(Color.parseColor("#5a5a5a"));
        layout.setBackgroundResource(tw.com.ischool.ntpc.R.drawable.pub_bg_white12);

        // -1 shows not done and 0 shows normal. Any other value is read as a count of abnormal
        // items, with white and yellow text on a red gradient: 2 gives "2項異常" and 9 gives "9項異常".
        switch (param) {
            case -1: { //未實施
                tv2.setText("未實施");
                break;
            }
            case 0: { //正常
                tv2.setText("正常");
                break;
            }
            default: { //異常項目數
                tv.setTextColor(Color.WHITE);
                tv2.setTextColor(Color.parseColor("#f4ff91"));
                tv2.setText(String.format("%s項異常", param));
                layout.setBackgroundResource(tw.com.ischool.ntpc.R.drawable.pub_bg_red_gradient3);

            }
        }
    }

    static LinearLayout accessHeadLayout(HealthRecordInfoActivity activity) {
        return activity.blockRank;
    }

    /**
     * 初始化
     *
     * @param healthObj
     */
    private void bindHealthRecord(JSONObject healthObj) {
        // Each section of the check is read with an empty object as fallback, so a missing section
        // gives optInt 0 and optString "" instead of failing.
        JSONObject sshisData = healthObj.has("sshis_data") ? healthObj.optJSONObject("sshis_data") : new JSONObject();
        JSONObject checkObj = sshisData.has("check") ? sshisData.optJSONObject("check") : new JSONObject();
        JSONObject labObj = sshisData.has("lab") ? sshisData.optJSONObject("lab") : new JSONObject();
        JSONObject bloodcheckObj = sshisData.has("bloodcheck") ? sshisData.optJSONObject("bloodcheck") : new JSONObject();
        JSONObject xrayObj = sshisData.has("xray") ? sshisData.optJSONObject("xray") : new JSONObject();
        JSONArray diseaseArray = sshisData.has("disease") ? sshisData.optJSONArray("disease") : new JSONArray();
        JSONObject teeObj = sshisData.has("tee") ? sshisData.optJSONObject("tee") : new JSONObject();
        AppLog.log(TAG, "check = " + checkObj);
        // A missing value reads 0, which this screen treats as no problem or normal.
        final int someproblem = checkObj.optInt("someproblem"); //綜合評估
        final String subjects = checkObj.optString("subjects"); //科別
        final int eye_check = checkObj.optInt("eye"); //眼睛
        final int ear_check = checkObj.optInt("ent"); //耳鼻喉
        final int necktail_check = checkObj.optInt("neck"); //頭頸
        final int chest_check = checkObj.optInt("chest"); //心臟胸腹
        final int belly_check = checkObj.optInt("abdomen"); //腹部
        final int ladder_check = checkObj.optInt("spine"); //脊柱腳掌
        final int generation_check = checkObj.optInt("urogenital"); //泌尿生殖器
        final int skin_check = checkObj.optInt("skin"); //皮膚
        final int dentifrice_check = checkObj.optInt("mouth"); //口腔衛生
        final int pr_suggest = labObj.optInt("pr"); //寄生蟲 9:尚未實施
        final int ur_suggest = labObj.optInt("ur");//尿液 9:尚未實施
        final String urine = labObj.optString("ur_name");//尿液項目名稱
        final String parasite = labObj.optString("pr_name");//寄生蟲項目名稱
        final int blood_status = bloodcheckObj.optInt("bloodcheck_sem");//血液
        final int xray_status = xrayObj.optInt("xray_sem");//胸部x光
        // Only 1 counts as a problem; the departments to visit, from "subjects", are shown with
        // it.
        if (someproblem == 1) {
            sshisStatusText.setText(String.format("綜合評估：有異狀    須就診科別：%s", subjects));
        } else {
            sshisStatusText.setText("綜合評估：無異狀");
        }
        //眼睛
        bindResultRow(eye_check, blockSwim, eyeResultText, eyeStatusText);
        //耳鼻喉
        bindResultRow(ear_check, blockWhChart, earText, earStatusText);
        //頭頸
        bindResultRow(necktail_check, blockRank, headText, headStatusText);
        //心臟胸腹
        bindResultRow(chest_check, blockLevel, chestResultText, chestStatusText);
        //腹部
        bindResultRow(belly_check, bellyLayout, abdomenResultText, bellyStatusText);
        //脊柱腳掌
        bindResultRow(ladder_check, spineLayout, spineResultText, spineStatusText);
        //泌尿生殖器
        bindResultRow(generation_check, optionContainerOne, reproductionText, reproductionStatusText);
        //皮膚
        bindResultRow(skin_check, optionContainerTwo, skinResultText, skinStatusText);
        //口腔衛生
        bindResultRow(dentifrice_check, optionContainerThree, mouthResultText, toothStatusText);
        // Urine and parasite item names fill the row labels before visibility is decided.
        urText.setText(urine);
        prLabel.setText(parasite);
        // Both texts read 已受檢 only for the value 1; anything else reads 未受檢.
        bloodStatusText.setText((blood_status == 1) ? "已受檢" : "未受檢");
        xrayStatusText.setText((xray_status == 1) ? "已受檢" : "未受檢");
        //尿液
        if (ur_suggest == 9) { //尚未實施
            // Urine code 9 hides the row. Codes 1 or 3 turn it red with white status text and a
            // yellow item name. Any other code, including a missing one read as 0, gets the plain
            // white style.
            optionContainerFour.setVisibility(View.GONE);
        } else if (ur_suggest == 1 || ur_suggest == 3) { //有異狀
            optionContainerFour.setVisibility(View.VISIBLE);
            urStatusText.setTextColor(Color.WHITE); //文字變白
            urText.setTextColor(Color.parseColor("#f5ff91")); //項目名稱變黃
            optionContainerFour.setBackgroundResource(tw.com.ischool.ntpc.R.drawable.pub_bg_red_gradient3);
        } else {
            optionContainerFour.setVisibility(View.VISIBLE);
            urStatusText.setTextColor(Color.BLACK); //文字變黑
            urText.setTextColor(Color.parseColor("#5a5a5a")); //項目名稱變灰
            optionContainerFour.setBackgroundResource(tw.com.ischool.ntpc.R.drawable.pub_bg_white12);
        }

        //寄生蟲
        if (pr_suggest == 9) { //尚未實施
            // Parasite codes follow the same three-way rule as urine.
            blockPar.setVisibility(View.GONE);
        } else if (pr_suggest == 1 || pr_suggest == 3) { //有異狀
            blockPar.setVisibility(View.VISIBLE);
            prStatusText.setTextColor(Color.WHITE); //文字變白
            prLabel.setTextColor(Color.parseColor("#f5ff91")); //項目名稱變黃
            blockPar.setBackgroundResource(tw.com.ischool.ntpc.R.drawable.pub_bg_red_gradient3);
        } else {
            blockPar.setVisibility(View.VISIBLE);
            prStatusText.setTextColor(Color.BLACK); //文字變黑
            prLabel.setTextColor(Color.parseColor("#5a5a5a")); //項目名稱變灰
            blockPar.setBackgroundResource(tw.com.ischool.ntpc.R.drawable.pub_bg_white12);
        }

        //血液
        if (blood_status == 1) { //已受檢
            // The blood row shows only for 1, while the blood details and title further down
            // appear for any non-zero value.
            blockPhoto.setVisibility(View.VISIBLE);
            bloodStatusText.setTextColor(Color.parseColor("#5a5a5a"));
        } else { //未受檢
            blockPhoto.setVisibility(View.GONE);
        }

        //X光
        if (xray_status == 1) { //已受檢
            // X-ray follows the same split: the row shows for 1, the details for any non-zero
            // value.
            xrayLayout.setVisibility(View.VISIBLE);
            xrayStatusText.setTextColor(Color.parseColor("#5a5a5a"));
        } else { //未受檢
            xrayLayout.setVisibility(View.GONE);
        }

        //-- 口腔衛生提醒
        if (HealthUtil.isTeeRemindAllowed(HealthRecordInfoActivity.this) ||
                userInfo.getSchoolType().equals("20") || FeatureFlags.isEnabled(7, 8)) {
            // Any one of the three conditions is enough to show the icon. It is blue when the
            // mouth check is 0 and red otherwise.
            teeRemindIcon.setVisibility(View.VISIBLE);
            if (dentifrice_check == 0) {
                teeRemindIcon.setImageResource(tw.com.ischool.ntpc.R.drawable.icon_blue_tee_remind); //藍色提醒
            } else {
                teeRemindIcon.setImageResource(tw.com.ischool.ntpc.R.drawable.icon_red_tee_remind); //紅色提醒
            }
            teeRemindIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the tooth advice with isNormal true for a mouth check of 0; isFat is
                    // false because only "wh" reads it.
                    HealthRecordInfoActivity.accessOpenSection(HealthRecordInfoActivity.this, "tooth", dentifrice_check == 0, false);
                }
            });
        }else{
            teeRemindIcon.setVisibility(View.GONE);
        }

        // All twelve detail containers are emptied before refilling. Every tab click rebinds, so
        // without this the rows of the previous check would stay.
        eyeDetailLayout.removeAllViews();
        earDetailLayout.removeAllViews();
        headDetailLayout.removeAllViews();
        bodyContainer.removeAllViews();
        abdomenSection.removeAllViews();
        spineDetailLayout.removeAllViews();
        blockHeight.removeAllViews();
        blockWeight.removeAllViews();
        blockBodyTest.removeAllViews();
        detailContainer.removeAllViews();
        blockBmi.removeAllViews();
        blockSight.removeAllViews();
        //眼睛項目
        final String[] eye_key = {"e02", "e04", "e05", "e06", "e07", "e99"};
        // Key and title arrays are parallel: the status of the nth key is shown under the nth
        // title. These check items are read from checkObj.
        final String[] eye_item_name = {"斜視", "睫毛倒插", "眼球震顫", "眼瞼下垂", "辨色力異常", "眼科其它"};
        addDetailRows(eye_key, eye_item_name, checkObj, eyeDetailLayout);

        //耳鼻喉
        final String[] ear_key = {"o02", "o03", "o04", "o05", "o06", "o07", "o09", "o10", "o99"};
        final String[] ear_item_name = {"耳道畸型", "耳膜破損", "唇顎裂", "構音異常", "耳前瘻管", "耵聹栓塞", "過敏性鼻炎", "扁桃腺腫大", "耳鼻喉其它"};
        addDetailRows(ear_key, ear_item_name, checkObj, earDetailLayout);

        //頭頸
        final String[] head_key = {"n04", "n02", "n03", "n05", "n99"};
        final String[] head_item_name = {"異常腫塊", "甲狀腺腫", "淋巴腺腫大", "其他異常腫塊", "頭頸其他"};
        addDetailRows(head_key, head_item_name, checkObj, headDetailLayout);

        //心臟胸腹
        final String[] body_key = {"c03", "h05", "h01", "h02", "h03", "h06", "c99"};
        final String[] body_item_name = {"胸廓異常", "心肺疾病", "心雜音", "心律不整", "呼吸聲異常", "其他心肺疾病", "胸部其他"};
        addDetailRows(body_key, body_item_name, checkObj, bodyContainer);

        //腹部
        final String[] part_key = {"h04", "g02", "b99"};
        final String[] part_item_name = {"腹部異常腫大", "疝氣", "腹部其他"};
        addDetailRows(part_key, part_item_name, checkObj, abdomenSection);

        //脊柱腳掌
        final String[] spine_key = {"c02", "l05", "l02", "l03", "l04", "l06", "s06", "l99"};
        final String[] spine_item_name = {"脊椎側彎", "肢體畸形", "多併指", "蹲距困難", "關節變形", "其他肢體畸形", "水腫", "脊柱四肢其他"};
        addDetailRows(spine_key, spine_item_name, checkObj, spineDetailLayout);

        //泌尿生殖器
        final String[] generation_key = {"g01", "g03", "g06", "g05", "g99"};
        final String[] generation_item_name = {"隱睪", "陰囊腫大", "包皮異常", "精索靜脈曲張", "泌尿生殖其他"};
        // blockHeight holds the urogenital items. Likewise blockWeight takes skin and blockBodyTest
        // takes oral hygiene, so these container names do not match their contents.
        addDetailRows(generation_key, generation_item_name, checkObj, blockHeight);

        //皮膚
        final String[] skin_key = {"s02", "s01", "s03", "s04", "s08", "s05", "s99"};
        final String[] skin_item_name = {"癬", "疣", "紫斑", "疥瘡", "濕疹", "異位性皮膚炎", "皮膚其他"};
        addDetailRows(skin_key, skin_item_name, checkObj, blockWeight);

        //口腔衛生
        final String[] mouth_key = {"t01", "t11", "t12", "t13", "t15", "t04", "t05", "t08", "t07", "t99"};
        final String[] mouth_item_name = {"未治療齲齒", "已治療齲齒", "上顎恆牙第一大臼齒齲齒經驗", "下顎恆牙第一大臼齒齲齒經驗", "恆牙臼齒窩溝封填", "口腔衛生不良", "牙結石", "牙齦炎", "咬合不正", "口腔其他"};
        addDetailRows(mouth_key, mouth_item_name, checkObj, blockBodyTest);
        //寄生蟲與尿液
        final String[] all_lab_key = {"pr_name", "prdate", "prdrug_name", "prdate2", "ur_name", "urdate", "ursugar", "urpro", "urblood", "urph", "ur2", "urdate2", "ursugar2", "urpro2", "urblood2", "urph2", "urfollow"};
        //寄生蟲
        final String[] parasite_key = {"pr_name", "prdate", "prdrug_name", "prdate2"};
        //尿液
        final String[] urine_key = {"ur_name", "urdate", "ursugar", "urpro", "urblood", "urph", "ur2", "urdate2", "ursugar2", "urpro2", "urblood2", "urph2", "urfollow"};
        //寄生蟲與尿液
        final String[] all_lab_item_name = {"寄生蟲", "寄生蟲檢查日期", "服藥", "寄生蟲複查日期", "尿液", "尿液檢查日期", "尿糖", "尿蛋白", "潛血", "酸鹼度", "尿液複查", "尿液複查日期", "尿糖複查", "尿蛋白複查", "潛血複查", "酸鹼度複查", "追蹤"};
        //寄生蟲
        final String[] paraItem_name = {"寄生蟲", "寄生蟲檢查日期", "服藥", "寄生蟲複查日期"};

        //尿液
        final String[] urineItem_name = {"尿液", "尿液檢查日期", "尿糖", "尿蛋白", "潛血", "酸鹼度", "尿液複查", "尿液複查日期", "尿糖複查", "尿蛋白複查", "潛血複查", "酸鹼度複查", "追蹤"};
        // If either code is 9, only the other list is shown, and nothing when both are 9. With
        // both present, the combined list of seventeen keys is used.
        if (ur_suggest == 9 || pr_suggest == 9) { //最多只有一個有
            if (ur_suggest != 9) {
                addDetailRows(urine_key, urineItem_name, labObj, detailContainer);
            } else if (pr_suggest != 9) {
                addDetailRows(parasite_key, paraItem_name, labObj, detailContainer);
            }
        } else { //兩個都有
            addDetailRows(all_lab_key, all_lab_item_name, labObj, detailContainer);
        }
        AppLog.log(TAG, "lab = " + labObj);
        // Twenty blood keys with twenty titles, read from bloodcheckObj. "hbsa" and "antihb" take
        // the result-code branch of addDetailRows.
        if (blood_status != 0) { //有血液
            final String[] blood_key = {"hb", "wbc", "rbc", "pl", "mcv", "cl", "cr", "ua", "got", "gpt", "hbsa", "antihb", "hdl", "ldl", "bun", "ac", "pc", "hbeag", "ht", "bloodcheckmemo"};
            final String[] blood_item_name = {"血色素", "白血球", "紅血球", "血小板", "平均血球容積", "總膽固醇", "肌酸酐", "尿酸", "SGOT", "SGPT", "B型肝炎表面抗原", "B型肝炎表面抗體", "高密度膽固醇", "低密度膽固醇", "血尿素氮", "空腹血糖", "飯後血糖", "B型肝炎e抗原", "血球容積比", "備註"};
            addDetailRows(blood_key, blood_item_name, bloodcheckObj, blockBmi);
            bloodSectionTitle.setVisibility(View.VISIBLE);
        } else { //沒血液
            bloodSectionTitle.setVisibility(View.GONE);
        }


        if (xray_status != 0) { //有X光
            // Ten x-ray keys with ten titles. "x99" takes the parenthesised-state branch, and
            // "c03" and "c02" are read here from the x-ray object, not the check.
            final String[] xray_key = {"phthisis", "calcify", "c03", "water", "c02", "bigheart", "brochus", "x99", "memos", "xray"};
            final String[] xray_item_name = {"肺結核病徵", "肺結核鈣化", "胸廓異常", "肋膜腔積水", "脊柱側彎", "心臟肥大", "支氣管擴張", "x光其他", "備註", "胸部x光檢查"};
            addDetailRows(xray_key, xray_item_name, xrayObj, blockSight);
            xraySectionTitle.setVisibility(View.VISIBLE);
        } else { //沒X光
            xraySectionTitle.setVisibility(View.GONE);
        }

        // Scheduled last, so the delayed click acts on the freshly added rows.
        scrollToSection();
    }

    static LinearLayout getDetailContainer(HealthRecordInfoActivity activity) {
        return activity.detailContainer;
    }

    /**
     * 顯示訊息
     */
    private void showAlert(String title, String message) {
        // Cannot be cancelled, so only the confirm button, which has no listener of its own,
        // closes it.
        new AlertDialog.Builder(HealthRecordInfoActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * 依選取的health_acc資料
     */
    private void updateHealthAccount(int id, String mark) {
        // Sends a read mark for one care record: method "read", the record id, the user's idno,
        // name and position, and the role mark. The reply arrives in onApiSuccess or onApiFailure
        // under the name "update_health_acc".
        JSONObject data = new JSONObject();
        try {
            data.put("method", "read");
            data.put("id", id);
            data.put("idno", userInfo.getIdno());
            data.put("type", mark);
            data.put("name", userInfo.getName());
            // If a put throws, the request still goes out with the fields set before it.
            data.put("_posname", userInfo.getPosName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.d(TAG, "data = " + data);
        // Posted to the health-account update path under the configured base URL, with the
        // session's access token.
        new ApiRequest2(HealthRecordInfoActivity.this).request("update_health_acc", session.getTargetUrlBase(),
                "web-stdhealth/service/oauth_data/health_acc/update", data,
                session.getAccessToken());
    }

    public void finishActivity() {
        finish();
    }

    @Override
    public void onApiFailure(String s, String s1, JSONObject jsonObject) {
        AppLog.d(TAG, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonObject);
        String message;
        try {
            progressDialog.dismiss();
            // Uses the server's "message" when present, else the unknown-error string.
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            } else {
                message = this.getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon: "E01:Token expired" becomes "Token expired".
            // Without a colon, indexOf gives -1, so substring(0) keeps the whole message.
            message = message.substring(message.indexOf(":") + 1);
            showAlert(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String s, String s1, JSONObject jsonObject, JSONArray jsonArray) {
        AppLog.d(TAG, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonArray + " extra = " + jsonObject);
        // Only dismisses the progress dialog; no API name has its own handling, so read marks
        // change nothing on screen.
        progressDialog.dismiss();
        switch (s) {
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, whose findViewById calls need it.
        setContentView(R.layout.activity_health_record_info);
        // Registers the activity with the GlobalConfig singleton.
        GlobalConfig.getInstance().addActivity(this);
        initData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // Members the pieces call under names no piece defines: each one delegates to the member that
    // does the work.
    static String getLogTag(HealthRecordInfoActivity activity) { return getTag(activity); }
    static String accessTag(HealthRecordInfoActivity activity) { return getTag(activity); }
    static String accessScrollTarget(HealthRecordInfoActivity activity) { return getScrollTarget(activity); }
    static void accessSetScrollTarget(HealthRecordInfoActivity activity, String s) { setScrollTarget(activity, s); }
    static StudentInfo getStudentInfo(HealthRecordInfoActivity activity) { return getStdInfo(activity); }
    static UserProfile getUserAccount(HealthRecordInfoActivity activity) { return getUserInfo(activity); }
    static JSONArray getChartData(HealthRecordInfoActivity activity) { return getWhRows(activity); }
    static void showRemindDialog(HealthRecordInfoActivity activity, String type, boolean isNormal, boolean isFat) { activity.showHealthRemindDialog(type, isNormal, isFat); }
    /**
     * Same as showRemindDialog; the tooth icon's listener uses this name.
     */
    static void accessOpenSection(HealthRecordInfoActivity activity, String type, boolean isNormal, boolean isFat) { activity.showHealthRemindDialog(type, isNormal, isFat); }
    static void showMemoDialog(HealthRecordInfoActivity activity, String title, String message) { activity.showMessageDialog(title, message); }
    static void showNoticeDialog(HealthRecordInfoActivity activity, String title, String message) { activity.showAlert(title, message); }

    // The tabs that scrollToSection opens, and the sections whose heights jumpToSection adds up.
    static LinearLayout accessEyeLayout(HealthRecordInfoActivity activity) { return activity.blockSwim; }
    static LinearLayout accessEarLayout(HealthRecordInfoActivity activity) { return activity.blockWhChart; }
    static LinearLayout accessChestLayout(HealthRecordInfoActivity activity) { return activity.blockLevel; }
    static LinearLayout accessBellyLayout(HealthRecordInfoActivity activity) { return activity.bellyLayout; }
    static LinearLayout accessSpineLayout(HealthRecordInfoActivity activity) { return activity.spineLayout; }
    static LinearLayout accessReproductionLayout(HealthRecordInfoActivity activity) { return activity.optionContainerOne; }
    static LinearLayout accessSkinLayout(HealthRecordInfoActivity activity) { return activity.optionContainerTwo; }
    static LinearLayout accessToothLayout(HealthRecordInfoActivity activity) { return activity.optionContainerThree; }
    static LinearLayout accessLabLayout(HealthRecordInfoActivity activity) { return activity.optionContainerFour; }
    static LinearLayout accessBloodLayout(HealthRecordInfoActivity activity) { return activity.blockPhoto; }
    static LinearLayout accessXrayLayout(HealthRecordInfoActivity activity) { return activity.xrayLayout; }
    /**
     * The check table, whose height starts every scroll offset.
     */
    static LinearLayout getTopContainer(HealthRecordInfoActivity activity) { return activity.blockMemo; }
    static AlleTextView getEarTitle(HealthRecordInfoActivity activity) { return activity.earTitle; }
    static LinearLayout getEarLayout(HealthRecordInfoActivity activity) { return activity.earDetailLayout; }
    static AlleTextView getHeadTitle(HealthRecordInfoActivity activity) { return activity.headTitle; }
    static AlleTextView getChestTitle(HealthRecordInfoActivity activity) { return activity.chestTitle; }
    static LinearLayout getListContainer(HealthRecordInfoActivity activity) { return activity.bodyContainer; }
    static AlleTextView getBellyTitle(HealthRecordInfoActivity activity) { return activity.bellyTitle; }
    static LinearLayout getBodyContainer(HealthRecordInfoActivity activity) { return activity.abdomenSection; }
    static AlleTextView getSpineTitle(HealthRecordInfoActivity activity) { return activity.spineTitle; }
    static LinearLayout getRecordsContainer(HealthRecordInfoActivity activity) { return activity.spineDetailLayout; }
    static AlleTextView getReproductionTitle(HealthRecordInfoActivity activity) { return activity.reproductionTitle; }
    static LinearLayout getReproductionLayout(HealthRecordInfoActivity activity) { return activity.blockHeight; }
    static AlleTextView getSkinTitle(HealthRecordInfoActivity activity) { return activity.skinTitle; }
    static LinearLayout getSkinLayout(HealthRecordInfoActivity activity) { return activity.blockWeight; }
    static AlleTextView getToothTitle(HealthRecordInfoActivity activity) { return activity.toothTitle; }
    static LinearLayout getToothLayout(HealthRecordInfoActivity activity) { return activity.blockBodyTest; }
    /**
     * The lab section title, paired with the lab detail container returned by getUrLayout.
     */
    static AlleTextView getUrTitle(HealthRecordInfoActivity activity) { return activity.labTitle; }
    static LinearLayout getUrLayout(HealthRecordInfoActivity activity) { return activity.detailContainer; }
    static AlleTextView getBloodTitle(HealthRecordInfoActivity activity) { return activity.bloodSectionTitle; }
    static LinearLayout getDetailContainer2(HealthRecordInfoActivity activity) { return activity.blockBmi; }
    static AlleTextView getXrayTitle(HealthRecordInfoActivity activity) { return activity.xraySectionTitle; }
    static LinearLayout getHeaderContainer(HealthRecordInfoActivity activity) { return activity.blockSight; }

    /** A grade's (or a check date's) tab shows that row's check. */
    private void bindGradeData(JSONObject row) { bindHealthRecord(row); }

    /** The tabs of the measures and fitness screens load their rows into the list. */
    private void loadBodyTestData(String type) { loadRecords(type); }

    /**
     * Creates an empty adapter; initData replaces it once the student is known.
     */
    private void setupAdapter() { adapter = new HealthRecordAdapter(this, new ArrayList<>()); }

    private void goBack() { finishActivity(); }

    private void onButtonClick(View view) { onBackClick(view); }

    /**
     * Flattens records into displayed rows. Each record in data becomes one header row, and when
     * its flag in headers is true its details follow it. A header tap flips the flag and refresh
     * rebuilds list, so every change goes through update_items. The view type comes from the row's
     * "header" key and the activity's recordType.
     */
    public class HealthRecordAdapter extends RecyclerView.Adapter {

        /**
         * Records as given to setData, each tagged with "header" by loadRecords.
         */
        private List data;
        /**
         * Expanded flag per record, indexed by the record's "header" value; null until setData
         * runs.
         */
        private Boolean[] headers;
        private List list;         // 记录所有被选中的header下面的items，传給RecyclerView
        /**
         * Display type passed to setData: "stdhealth", "sight", "wh", "bodytest" or "swim".
         */
        private String type;
        private final LayoutInflater inflater;
        /**
         * View type codes. onCreateViewHolder and onBindViewHolder compare against the same
         * literal numbers, so the two must change together.
         */
        private final int HEADER = 0;
        private final int WH = 1;
        private final int BT = 2;
        private final int STD = 3;
        /**
         * Chinese numerals for 0 to 12. Grade numbers index it directly, so a value outside 0 to
         * 12 throws.
         */
        private final String[] number_unit = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};
        /**
         * Semester suffix by semester number: 1 gives 上, 2 gives 下, 0 gives nothing. Grade 3 in
         * semester 2 shows "三下".
         */
        private final String[] time_unit = {"", "上", "下"};
        /**
         * Swim level images for levels 1 to 5, read at index level minus one.
         */
        private final int[] swim_rank_img = new int[]{
                R.drawable.icon_swim_rank1,
                R.drawable.icon_swim_rank2,
                R.drawable.icon_swim_rank3,
                R.drawable.icon_swim_rank4,
                R.drawable.icon_swim_rank5
        };
        /**
         * Animal names parallel to the level images.
         */
        private final String[] swim_rank_animal = new String[]{
                "海馬",
                "水獺",
                "海龜",
                "海豚",
                "旗魚"
        };

        /**
         * Starts with the given list so getItemCount works before setData; data, type and headers
         * stay null until then.
         */
        public HealthRecordAdapter(Context context, List list) {
            inflater = LayoutInflater.from(context);
            this.list = list;
        }

        /**
         * Expanded flags, read through getExpandedFlags by the header click listeners.
         */
        static Boolean[] getHeaders(HealthRecordAdapter adapter) {
            return adapter.headers;
        }

        /**
         * 依收闔按鈕状態更新Recyclerview
         */
        private void update_items() {
            // Rebuilt from scratch on each call, so the rows always follow data and headers.
            list = new ArrayList();
            switch (type) {
                case "wh":
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject item = (JSONObject) data.get(i);
                        int grade = item.optInt("gradeid");
                        String sem = item.optString("sem");
                        try {
                            // Writes gradeid and sem back as read, so a missing gradeid becomes 0
                            // and a missing sem becomes "".
                            item.put("gradeid", grade);
                            item.put("sem", sem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String last_height;
                        String last_weight;
                        // The next record in data is taken as the previous measurement: its wh
                        // height and weight are stored as last_height and last_weight on this one.
                        // The last record gets neither, so the header defaults them to "0" and
                        // shows no difference.
                        if (i != data.size() - 1) {
                            try {
                                JSONObject last_wh = (JSONObject) data.get(i + 1);
                                last_wh = last_wh.has("wh") ? last_wh.optJSONObject("wh") : new JSONObject();
                                last_height = last_wh.optString("height");
                                last_weight = last_wh.optString("weight");
                                item.put("last_height", last_height);
                                item.put("last_weight", last_weight);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        list.add(item);
                        // An expanded record is followed by its own "wh" object as the detail row.
                        if (headers[item.optInt("header")]) {
                            list.add(item.optJSONObject("wh"));
                        }
                    }
                    AppLog.d(getLogTag(HealthRecordInfoActivity.this), "wh this.list = " + list);
                    break;
                case "bodytest":
                case "swim":
                    AppLog.d(getLogTag(HealthRecordInfoActivity.this), "data = " + data);
                    for (int i = 0; i < data.size(); i++) {
                        try {
                            JSONObject item = (JSONObject) data.get(i);
                            list.add(item);
                            if (headers[item.optInt("header")]) {
                                // The detail is a copy of the record with "header" removed, so
                                // getItemViewType gives it a non-header type while the original
                                // keeps its header role.
                                JSONObject detail = new JSONObject(item.toString());
                                detail.remove("header");
                                list.add(detail);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    AppLog.d(getLogTag(HealthRecordInfoActivity.this), "this.list = " + list);
                    break;
                case "sight":
                    // Vision records are all headers with no details, so their flags are never
                    // read.
                    list.addAll(data);
                    break;
                case "stdhealth":
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject item = (JSONObject) data.get(i);
                        list.add(item);
                        if (headers[item.optInt("header")]) {
                            // An expanded care record is followed by each entry of its "datalist",
                            // one row per entry.
                            JSONArray datalist = item.has("datalist") ? item.optJSONArray("datalist") : new JSONArray();
                            for (int j = 0; j < datalist.length(); j++) {
                                list.add(datalist.optJSONObject(j));
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null row, such as a missing "wh" object, is treated as an empty object, which
            // falls through to the recordType checks.
            JSONObject item = list.get(position) != null ? (JSONObject) list.get(position) : new JSONObject();

            // Rows carrying "header" are headers whatever the type.
            if (item.has("header")) {
                return HEADER;
            }
            // Non-header rows take their type from the activity's recordType, not this adapter's
            // type, so swim details bind as body-test rows when recordType is "bodytest".
            if (getRecordType(HealthRecordInfoActivity.this).equals("stdhealth")) {
                return STD;
            }
            if (getRecordType(HealthRecordInfoActivity.this).equals("wh")) {
                return WH;
            }
            if (getRecordType(HealthRecordInfoActivity.this).equals("bodytest")) {
                return BT;
            }
            // Under any other recordType, non-header rows use the header layout.
            return HEADER;
        }

        public void refresh() {
            // Rebuilds the rows, then redraws the whole list.
            update_items();
            notifyDataSetChanged();
        }

        /**
         * 设置数据源
         *
         * @param type stdhealth、sight、wh、bodytest、swim
         */
        public void setData(List data, String type) {
            // headers gets one false flag per record. For "wh" and "bodytest" the first record
            // starts expanded, which needs data to be non-empty; loadRecords calls this only with
            // rows.
            this.data = data;
            this.type = type;
            headers = new Boolean[data.size()];
            Arrays.fill(headers, false);
            if (type.equals("wh") || type.equals("bodytest")) {
                headers[0] = true;
            }
            update_items();
            notifyDataSetChanged();
        }

        /**
         * Holder for a height and weight detail row: the evaluation text, the line chart and its
         * container, and a slot for the inflated measurement block.
         */
        class ChartViewHolder extends RecyclerView.ViewHolder {
            AlleTextView tvEvaluate;
            LineChart lineChart;
            LinearLayout blockWhContainer;
            RelativeLayout chartContainer;

            ChartViewHolder(View itemView) {
                super(itemView);
                tvEvaluate = itemView.findViewById(R.id.tv_evaluate);
                lineChart = itemView.findViewById(R.id.lineChart);
                blockWhContainer = itemView.findViewById(R.id.linear_block_wh);
                chartContainer = itemView.findViewById(R.id.relative_chart);
            }
        }

        /**
         * Holder for a fitness detail row: the styled degree text and a slot for the inflated test
         * block.
         */
        class BodyTestViewHolder extends RecyclerView.ViewHolder {
            AlleTextView tvDegree;
            LinearLayout blockBodyTestContainer;

            BodyTestViewHolder(View itemView) {
                super(itemView);
                blockBodyTestContainer = itemView.findViewById(R.id.linear_block_bodytest);
                tvDegree = itemView.findViewById(R.id.tv_degree);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Positions come from list, the flattened rows, not from data.
            JSONObject object = (JSONObject) list.get(position);
            int viewType = getItemViewType(position);

            if (object == null) {
                object = new JSONObject();
            }
            JSONObject finalObject = object;
            AppLog.debug(HealthRecordInfoActivity.getTag(HealthRecordInfoActivity.this), "object = " + finalObject);
            try {

                // Header rows hide every block and drop the click listener first, because recycled
                // holders keep the state of their previous row; the matching case then shows only
                // its own block.
                if (viewType == 0) {
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    //RecyclerView Header只顯示被點選的項目

                    headerViewHolder.stdHealthBlock.setVisibility(View.GONE);
                    headerViewHolder.whBlock.setVisibility(View.GONE);
                    headerViewHolder.sightBlock.setVisibility(View.GONE);
                    headerViewHolder.bodyTestBlock.setVisibility(View.GONE);
                    headerViewHolder.swimBlock.setVisibility(View.GONE);
                    headerViewHolder.sightNoData.setVisibility(View.GONE);
                    headerViewHolder.layout.setOnClickListener(null);

                    ViewStyler.with(HealthRecordInfoActivity.this)
                            .type(1)
                            .color("#7c67ac")
                            .applyTo(headerViewHolder.grade);
                    AppLog.debug(HealthRecordInfoActivity.getTag(HealthRecordInfoActivity.this), "show_type = " + type);
                    switch (type) {
                        //在校次數
                        case "stdhealth":
                            headerViewHolder.stdHealthBlock.setVisibility(View.VISIBLE);
                            int header1 = finalObject.optInt("header"); //第幾個項目
                            int innerCount = finalObject.optInt("innercount");
                            int outerCount = finalObject.optInt("outercount");
                            String year1 = finalObject.optString("seyear"); //年
                            String sem = finalObject.optString("sesem"); //學期

                            JSONArray dataList;
                            if (finalObject.has("datalist"))
                                dataList = finalObject.optJSONArray("datalist");
                            else dataList = new JSONArray();

                            try {
                                // The student's year minus one is the base, so the grade number is
                                // seyear minus that base. For example a year of "110" and seyear
                                // "112" give 112 - 109 = 3, which indexes number_unit[3].
                                int studentGradeInt = Integer.parseInt(HealthRecordInfoActivity.getStudentInfo(HealthRecordInfoActivity.this).getYear()) - 1;
                                int yearth = Integer.parseInt(year1) - studentGradeInt;
                                //年=幾個數字：一二三四五
                                if (yearth == 0) {
                                    // yearth 0 means the record's school year equals the base
                                    // year, so the record's date1 is shown instead of a grade.
                                    headerViewHolder.grade.setText(finalObject.optString("date1"));
                                } else {
                                    // The semester suffix is indexed by sesem, so "1" gives 上.
                                    headerViewHolder.grade.setText(String.format("%s%s", number_unit[yearth], time_unit[Integer.parseInt(sem)]));

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The visit count is the datalist length; the in-school and
                            // out-of-school counts come from the record.
                            headerViewHolder.stdHealthCount.setText(String.valueOf(dataList.length()));
                            headerViewHolder.stdHealthCountInner.setText(String.valueOf(innerCount));
                            headerViewHolder.stdHealthCountOuter.setText(String.valueOf(outerCount));

                            // With no visits the chevron is hidden and the header takes no tap,
                            // since there is nothing to expand.
                            if (dataList.length() == 0) headerViewHolder.stdHealthEnter.setVisibility(View.GONE);
                            else {
                                headerViewHolder.stdHealthEnter.setVisibility(View.VISIBLE);

                                // The header value indexes headers, so it must fall inside
                                // that array.
                                if (headers[header1]) {
                                    // A down chevron marks an expanded record and an up one a
                                    // collapsed record.
                                    headerViewHolder.stdHealthEnter.setImageResource(R.drawable.icon_chevron_down);
                                } else {
                                    headerViewHolder.stdHealthEnter.setImageResource(R.drawable.icon_chevron_up);
                                }

                                headerViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Flips this record's flag and rebuilds the rows, which
                                        // also rebinds every header.
                                        HealthRecordAdapter.getExpandedFlags(HealthRecordAdapter.this)[header1] = !HealthRecordAdapter.getExpandedFlags(HealthRecordAdapter.this)[header1];
                                        HealthRecordAdapter.this.refresh();
                                    }
                                });
                            }
                            break;

                        //身體檢驗
                        case "wh":
                            headerViewHolder.whBlock.setVisibility(View.VISIBLE);
                            JSONObject wh;
                            if (finalObject.has("wh")) wh = finalObject.optJSONObject("wh");
                            else wh = new JSONObject();

                            int gradeId = finalObject.optInt("gradeid", 0);
                            int sem1 = finalObject.optInt("sem", 0);
                            int header2 = finalObject.optInt("header");//第幾個項目


                            String height1 = finalObject.optString("last_height", "0"); //前一次的身高
                            String weight1 = finalObject.optString("last_weight", "0"); //前一次的體重
                            String heightValue = wh.optString("height", "0");
                            String weightValue = wh.optString("weight", "0");
                            String bmiValue = wh.optString("bmi2", "0");
                            String bmiId = wh.optString("bmi_id", "0");
                            String bmiIdName = wh.optString("bmi_id_name");
                            String date = wh.optString("testday");

                            wh.optJSONArray("yearlist");
                            // Grade 0 records are labelled by test day, falling back to date1, on
                            // two lines as "YYY" then "MM/dd"; graded records show grade and
                            // semester.
                            if (gradeId == 0) {
                                if (!StringUtil.isBlank(date))
                                    headerViewHolder.grade.setText(DateUtil.format(date, "YYY\nMM/dd"));
                                else
                                    headerViewHolder.grade.setText(DateUtil.format(wh.optString("date1"), "YYY\nMM/dd"));

                            } else {
                                headerViewHolder.grade.setText(String.format("%s%s", number_unit[gradeId], time_unit[sem1]));
                            }
                            // A negative BMI reads 未測量, and a height or weight of -9 reads 未測量
                            // too. These lines parse strings, so a non-numeric value throws into
                            // the outer catch.
                            headerViewHolder.bmi.setText(Float.parseFloat(bmiValue) < 0 ? "未測量" : bmiValue);
                            headerViewHolder.bmiStatus.setText(bmiIdName);
                            headerViewHolder.whDate.setText(DateUtil.format(date, "YYY-MM-dd"));
                            headerViewHolder.height.setText(Float.parseFloat(heightValue) == -9 ? "未測量" : String.format("%scm", heightValue));
                            headerViewHolder.weight.setText(Float.parseFloat(weightValue) == -9 ? "未測量" : String.format("%skg", weightValue));

                            // A blank id hides the BMI card; "0" shows it green and any other id
                            // orange-red.
                            if (StringUtil.isBlank(bmiId)) {
                                headerViewHolder.bmiCard.setVisibility(View.GONE);
                            } else if (bmiId.equals("0")) {
                                headerViewHolder.bmiCard.setVisibility(View.VISIBLE);
                                headerViewHolder.bmiCard.setCardBackgroundColor(Color.parseColor("#3fc67d"));
                            } else {
                                headerViewHolder.bmiCard.setVisibility(View.VISIBLE);
                                headerViewHolder.bmiCard.setCardBackgroundColor(Color.parseColor("#ff806b"));

                            }
                            // The icon hides only when all three show conditions fail.
                            if (!HealthUtil.canShowRemind(HealthRecordInfoActivity.this) && !HealthRecordInfoActivity.getUserAccount(HealthRecordInfoActivity.this).getCountyId().equals("20")
                                    && !FeatureFlags.isEnabled(7, 8))
                                headerViewHolder.whRemind.setVisibility(View.GONE);
                            else {
                                headerViewHolder.whRemind.setVisibility(View.VISIBLE);

                                if (bmiId.equals("0")) { // 0正常、其他異常
                                    headerViewHolder.whRemind.setImageResource(R.drawable.icon_blue_wh_remind);
                                } else {
                                    headerViewHolder.whRemind.setImageResource(R.drawable.icon_red_wh_remind);
                                }
                                headerViewHolder.whRemind.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The advice dialog gets isNormal for id "0" and isFat for
                                        // a positive id, so "2" gives the fat advice and "-1" the
                                        // thin one.
                                        HealthRecordInfoActivity.showRemindDialog(HealthRecordInfoActivity.this, "wh", bmiId.equals("0"), Integer.parseInt(bmiId) > 0);
                                    }
                                });
                            }

                            try {
                                // Skipped only when both previous values are "0"; otherwise the
                                // difference is current minus previous. 130.5 after 128.0 gives
                                // "2.5cm▴" in green, 126.0 after 128.0 gives "2.0cm▾" in pink, and
                                // equal values blank the text.
                                if (!height1.equals("0") || !weight1.equals("0")) {
                                    float height2 = Float.parseFloat(heightValue) - Float.parseFloat(height1); // 身高差為這次減掉前一次，算出來的數值若>0代表有長高
                                    float weight2 = Float.parseFloat(weightValue) - Float.parseFloat(weight1);
                                    //身高
                                    if (height2 > 0) {
                                        headerViewHolder.compareHeight.setText(String.format("%.1fcm▴", height2));
                                        headerViewHolder.compareHeight.setTextColor(Color.parseColor("#02934b"));
                                    } else if (height2 < 0) {
                                        headerViewHolder.compareHeight.setText(String.format("%.1fcm▾", -height2));
                                        headerViewHolder.compareHeight.setTextColor(Color.parseColor("#e62e91"));
                                    } else {
                                        headerViewHolder.compareHeight.setText("");
                                    }
                                    //體重
                                    if (weight2 > 0) {
                                        headerViewHolder.compareWeight.setText(String.format("%.1fkg▴", weight2));
                                        headerViewHolder.compareWeight.setTextColor(Color.parseColor("#02934b"));
                                    } else if (weight2 < 0) {
                                        headerViewHolder.compareWeight.setText(String.format("%.1fkg▾", -weight2));
                                        headerViewHolder.compareWeight.setTextColor(Color.parseColor("#e62e91"));
                                    } else {
                                        headerViewHolder.compareWeight.setText("");
                                    }
                                } else {
                                    headerViewHolder.compareHeight.setText("");
                                    headerViewHolder.compareWeight.setText("");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (headers[header2]) {
                                headerViewHolder.whEnter.setImageResource(R.drawable.icon_chevron_down);
                            } else {
                                headerViewHolder.whEnter.setImageResource(R.drawable.icon_chevron_up);
                            }


                            headerViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    HealthRecordAdapter.getExpandedFlags(HealthRecordAdapter.this)[header2] = !HealthRecordAdapter.getExpandedFlags(HealthRecordAdapter.this)[header2];
                                    HealthRecordAdapter.this.refresh();
                                }
                            });

                            break;
                        //體適能
                        case "bodytest":
                            String year6 = finalObject.optString("seyear");//年
                            String sem6 = finalObject.optString("sesem");//學期
                            int header6 = finalObject.optInt("header");//第幾個項目

                            headerViewHolder.bodyTestBlock.setVisibility(View.VISIBLE);

                            try {
                                // The grade number comes from HealthUtil.gradeIndex for the school
                                // year and student; a parse or index failure leaves the label as
                                // it was.
                                headerViewHolder.grade.setText(number_unit[HealthUtil.gradeIndex(year6, HealthRecordInfoActivity.getStudentInfo(HealthRecordInfoActivity.this))] + time_unit[Integer.parseInt(sem6)]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (headers[header6]) {
                                headerViewHolder.bodyTestEnter.setImageResource(R.drawable.icon_chevron_down);
                            } else {
                                headerViewHolder.bodyTestEnter.setImageResource(R.drawable.icon_chevron_up);
                            }

                            headerViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    HealthRecordAdapter.getExpandedFlags(HealthRecordAdapter.this)[header6] = !HealthRecordAdapter.getExpandedFlags(HealthRecordAdapter.this)[header6];
                                    HealthRecordAdapter.this.refresh();
                                }
                            });

                            break;
                        case "sight":
                            headerViewHolder.sightBlock.setVisibility(View.VISIBLE);
                            try {
                                JSONObject sight = new JSONObject();
                                if (finalObject.has("sight")) sight = finalObject.optJSONObject("sight");
                                int gradeId1 = finalObject.optInt("gradeid", 0);
                                int sem5 = finalObject.optInt("sem", 0);

                                // sight0l and sight0r only pick the icon colour; the "2" variants
                                // are the texts shown.
                                float sight0l = Float.parseFloat(sight.optString("sight0l", "0"));
                                float sight0r = Float.parseFloat(sight.optString("sight0r", "0"));
                                String sight0left = sight.optString("sight0l2", "0"); //裸視左
                                String sight0right = sight.optString("sight0r2", "0"); //裸視右
                                float sightl22 = Float.parseFloat(sight.optString("sightl2", "0")); //戴鏡左
                                float sightr22 = Float.parseFloat(sight.optString("sightr2", "0")); //戴鏡右
                                int enearl2 = sight.optInt("enearl"); //近視左
                                int enearr2 = sight.optInt("enearr"); //近視右
                                int efarl2 = sight.optInt("efarl"); //遠視左
                                int efarr2 = sight.optInt("efarr"); //遠視右
                                int esanl2 = sight.optInt("esanl"); //散光左
                                int esanr2 = sight.optInt("esanr"); //散光右

                                String date1 = sight.optString("date1");
                                AppLog.debug(HealthRecordInfoActivity.getTag(HealthRecordInfoActivity.this), "date1 = " + date1);
                                AppLog.debug(HealthRecordInfoActivity.getTag(HealthRecordInfoActivity.this), "gradeid1 = " + gradeId1);

                                // 顯示格式轉換
                                if (gradeId1 == 0) {
                                    if (StringUtil.isBlank(date1))
                                        headerViewHolder.grade.setText(finalObject.optString("date1"));
                                    else headerViewHolder.grade.setText(DateUtil.format(date1, "YYY\nMM/dd"));
                                } else headerViewHolder.grade.setText(String.format("%s%s", number_unit[gradeId1], time_unit[sem5]));

                                // Vision data needs at least one naked-eye text other than "0";
                                // otherwise the no-data text replaces the block.
                                if (!"0".equals(sight0left) || !"0".equals(sight0right)) {
                                    List blocks = new ArrayList();
                                    JSONObject sightData = new JSONObject();

                                    sightData.put("title_left", "裸視左");
                                    sightData.put("content_left", sight0left);
                                    // A value from -7 inclusive up to 9 exclusive gets the red
                                    // icon and anything else the blue one. A missing value reads 0
                                    // and so gets red; 1.0 is red as well.
                                    if (9F > sight0l && sight0l >= -7F)
                                        sightData.put("res_left", R.drawable.icon_red_sight_remind);
                                    else sightData.put("res_left", R.drawable.icon_blue_sight_remind);
                                    sightData.put("title_right", "裸視右");
                                    sightData.put("content_right", sight0right);
                                    if (9F > sight0r && sight0r >= -7F)
                                        sightData.put("res_right", R.drawable.icon_red_sight_remind);
                                    else sightData.put("res_right", R.drawable.icon_blue_sight_remind);
                                    blocks.add(sightData);

                                    // Each later pair (glasses, near, far, astigmatism) is added
                                    // only when a side is non-zero, and a one-sided block fills
                                    // only that side's title and content.
                                    sightData = new JSONObject();
                                    if (sightl22 != 0 && sightr22 != 0) {
                                        sightData.put("title_left", "戴鏡左");
                                        sightData.put("content_left", String.valueOf(sightl22));
                                        sightData.put("title_right", "戴鏡右");
                                        sightData.put("content_right", String.valueOf(sightr22));
                                        blocks.add(sightData);
                                    } else if (sightl22 != 0) {
                                        sightData.put("title_left", "戴鏡左");
                                        sightData.put("content_left", String.valueOf(sightl22));
                                        blocks.add(sightData);
                                    } else if (sightr22 != 0) {
                                        sightData.put("title_right", "戴鏡右");
                                        sightData.put("content_right", String.valueOf(sightr22));
                                        blocks.add(sightData);
                                    }

                                    sightData = new JSONObject();
                                    if (enearl2 != 0 && enearr2 != 0) {
                                        sightData.put("title_left", "近視左");
                                        sightData.put("content_left", String.valueOf(enearl2));
                                        sightData.put("title_right", "近視右");
                                        sightData.put("content_right", String.valueOf(enearr2));
                                        blocks.add(sightData);
                                    } else if (enearl2 != 0) {
                                        sightData.put("title_left", "近視左");
                                        sightData.put("content_left", String.valueOf(enearl2));
                                        blocks.add(sightData);
                                    } else if (enearr2 != 0) {
                                        sightData.put("title_right", "近視右");
                                        sightData.put("content_right", String.valueOf(enearr2));
                                        blocks.add(sightData);
                                    }
                                    sightData = new JSONObject();
                                    if (efarl2 != 0 && efarr2 != 0) {
                                        sightData.put("title_left", "遠視左");
                                        sightData.put("content_left", String.valueOf(efarl2));
                                        sightData.put("title_right", "遠視右");
                                        sightData.put("content_right", String.valueOf(efarr2));
                                        blocks.add(sightData);
                                    } else if (efarl2 != 0) {
                                        sightData.put("title_left", "遠視左");
                                        sightData.put("content_left", String.valueOf(efarl2));
                                        blocks.add(sightData);
                                    } else if (efarr2 != 0) {
                                        sightData.put("title_right", "遠視右");
                                        sightData.put("content_right", String.valueOf(efarr2));
                                        blocks.add(sightData);
                                    }

                                    sightData = new JSONObject();
                                    if (esanl2 != 0 && esanr2 != 0) {
                                        sightData.put("title_left", "散光左");
                                        sightData.put("content_left", String.valueOf(esanl2));
                                        sightData.put("title_right", "散光右");
                                        sightData.put("content_right", String.valueOf(esanr2));
                                        blocks.add(sightData);
                                    } else if (esanl2 != 0) {
                                        sightData.put("title_left", "散光左");
                                        sightData.put("content_left", String.valueOf(esanl2));
                                        blocks.add(sightData);
                                    } else if (esanr2 != 0) {
                                        sightData.put("title_right", "散光右");
                                        sightData.put("content_right", String.valueOf(esanr2));
                                        blocks.add(sightData);
                                    }

                                    // Emptied first, since recycled holders keep their earlier
                                    // blocks.
                                    headerViewHolder.sightData.removeAllViews();
                                    for (Object item : blocks) {
                                        JSONObject data = (JSONObject) item;
                                        LinearLayout root = (LinearLayout) HealthRecordInfoActivity.getInflater(HealthRecordInfoActivity.this).inflate(R.layout.item_health_block_sight, null);

                                        LinearLayout left = root.findViewById(R.id.linear_left);
                                        AlleTextView titleLeft = root.findViewById(R.id.tv_title_left);
                                        AlleTextView contentLeft = root.findViewById(R.id.tv_sight_left);
                                        ImageView imgLeft = root.findViewById(R.id.img_sight_left);

                                        LinearLayout right = root.findViewById(R.id.linear_right);
                                        AlleTextView titleRight = root.findViewById(R.id.tv_title_right);
                                        AlleTextView contentRight = root.findViewById(R.id.tv_sight_right);
                                        ImageView imgRight = root.findViewById(R.id.img_sight_right);


                                        String titleLeft1 = data.optString("title_left");
                                        String contentLeft1 = data.optString("content_left");
                                        int resLeft = data.optInt("res_left");

                                        String titleRight1 = data.optString("title_right");
                                        String contentRight1 = data.optString("content_right");
                                        int resRight = data.optInt("res_right");
                                        // No block sets "show_right", so the right column stays
                                        // visible, empty for a one-sided block.
                                        boolean showRight = data.optBoolean("show_right", true);

                                        titleLeft.setText(titleLeft1);
                                        contentLeft.setText(contentLeft1);
                                        // The icon shows when there is an icon id and reminders
                                        // are allowed, or when either of the other two checks
                                        // passes whatever the id.
                                        if ((resLeft > 0 && HealthUtil.canShowRemind(HealthRecordInfoActivity.this)) || HealthRecordInfoActivity.getUserAccount(HealthRecordInfoActivity.this).getCountyId().equals("20") || FeatureFlags.isEnabled(7, 8)) {
                                            imgLeft.setVisibility(View.VISIBLE);
                                            imgLeft.setImageResource(resLeft);
                                        }
                                        else imgLeft.setVisibility(View.GONE);

                                        titleRight.setText(titleRight1);
                                        contentRight.setText(contentRight1);
                                        if ((resRight > 0 && HealthUtil.canShowRemind(HealthRecordInfoActivity.this)) || HealthRecordInfoActivity.getUserAccount(HealthRecordInfoActivity.this).getCountyId().equals("20") || FeatureFlags.isEnabled(7, 8)) {
                                            imgRight.setVisibility(View.VISIBLE);
                                            imgRight.setImageResource(resRight);
                                        }
                                        else imgRight.setVisibility(View.GONE);

                                        if (showRight) right.setVisibility(View.VISIBLE);
                                        else right.setVisibility(View.GONE);

                                        imgLeft.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // isNormal is true when this side had the blue icon.
                                                HealthRecordInfoActivity.showRemindDialog(HealthRecordInfoActivity.this, "sight", resLeft == R.drawable.icon_blue_sight_remind, false);
                                            }
                                        });

                                        imgRight.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                HealthRecordInfoActivity.showRemindDialog(HealthRecordInfoActivity.this, "sight", resRight == R.drawable.icon_blue_sight_remind, false);
                                            }
                                        });

                                        headerViewHolder.sightData.addView(root);
                                    }
                                } else {
                                    headerViewHolder.sightNoData.setVisibility(View.VISIBLE);
                                    headerViewHolder.sightBlock.setVisibility(View.GONE);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // On a failure the block is forced visible with whatever was
                                // filled so far.
                                headerViewHolder.sightBlock.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "swim":
                            headerViewHolder.swimBlock.setVisibility(View.VISIBLE);
                            // Swim data sits under "oridata"; a missing object makes the lookups
                            // throw into the outer catch.
                            JSONObject swimObject = finalObject.optJSONObject("oridata");
                            String year = swimObject.optString("seyear");//年
                            String swimSem = swimObject.optString("sesem");//學期
                            String rank = swimObject.optString("rank");
                            String saveRank = swimObject.optString("save_rank");

                            try {
                                // The grade number is seyear minus the student's year plus 1: year
                                // "110" and seyear "112" give 3, shown as "三" plus the semester.
                                int yearth = Integer.parseInt(year) - Integer.parseInt(HealthRecordInfoActivity.getStudentInfo(HealthRecordInfoActivity.this).getYear()) + 1;
                                headerViewHolder.grade.setText(String.format("%s%s", number_unit[yearth], time_unit[Integer.parseInt(swimSem)]));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Either level blank or "0" hides the image; INVISIBLE keeps its
                            // space, so the row does not shift.
                            if (StringUtil.isBlank(rank) || StringUtil.isBlank(saveRank) || rank.equals("0") || saveRank.equals("0")) {
                                headerViewHolder.swimImage.setVisibility(View.INVISIBLE);
                                headerViewHolder.swim.setText("");
                            } else {
                                headerViewHolder.swimImage.setVisibility(View.VISIBLE);
                                // The lower of rank and save_rank picks image and animal: rank 3
                                // and save_rank 2 give index 1, the second image and "水獺".
                                int r1 = Integer.parseInt(rank) <= Integer.parseInt(saveRank) ? Integer.parseInt(rank) : Integer.parseInt(saveRank);
                                headerViewHolder.swimImage.setImageResource(swim_rank_img[r1 - 1]);
                                headerViewHolder.swim.setText(swim_rank_animal[r1 - 1]);
                            }
                            // A blank rank means the test was not taken, and "0" means below level
                            // one. Any other value indexes number_unit directly.
                            if (StringUtil.isBlank(rank)) headerViewHolder.saveRank.setText("未測試");
                            else if (rank.equals("0")) headerViewHolder.saveRank.setText("未達一級");
                            else
                                headerViewHolder.saveRank.setText(String.format("第%s級", number_unit[Integer.parseInt(rank)]));

                            if (StringUtil.isBlank(saveRank)) headerViewHolder.swimRank.setText("未測試");
                            else if (saveRank.equals("0")) headerViewHolder.swimRank.setText("未達一級");
                            else
                                headerViewHolder.swimRank.setText(String.format("第%s級", number_unit[Integer.parseInt(saveRank)]));
                            break;
                    }
                } else if (viewType == 2) {

                    BodyTestViewHolder bodyTestViewHolder = (BodyTestViewHolder) holder;

                    JSONArray list;
                    if (finalObject.has("list")) list = finalObject.optJSONArray("list");
                    else list = new JSONArray();
                    String[] degree_color = new String[list.length()];

                    SpannableStringBuilder s = new SpannableStringBuilder();
                    String content = "";
                    // Builds one styled line per test into s, plus the plain content string.
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);

                        String testname = item.optString("testname");
                        String record = item.optString("record", "0");
                        // Blank record and grade values become "0".
                        if ("".equals(record)) record = "0";
                        item.optString("unit");
                        String degree = item.optString("degree");
                        String grade = item.optString("grade", "0");
                        if ("".equals(grade)) grade = "0";

                        String temp;
                        // Sit-and-reach and jump records are centimetres, sit-ups and curl-ups are
                        // counts, the progressive run is trips, and anything else is read as
                        // seconds.
                        if (testname.contains("坐姿")) {
                            temp = record + " cm";
                        } else if (testname.contains("跳遠")) {
                            temp = record + " cm";
                        } else if (testname.contains("起坐")) {
                            temp = record + " Times";
                        } else if (testname.contains("捲腹")) {
                            temp = record + " Times";
                        } else if (testname.contains("漸速")) {
                            temp = record + " Trips";
                        } else {
                            // Seconds become minutes and two-digit seconds: 125 gives 2'05".
                            temp = Integer.parseInt(record) / 60 + "'" + (Integer.parseInt(record) % 60 < 10 ? "0" + Integer.parseInt(record) % 60 : Integer.parseInt(record) % 60) + "\"";
                        }


                        content += String.format("%s %s\n", testname, temp);

                        if (testname.contains("坐姿")) degree_color[i] = "柔軟度";
                        else if (testname.contains("跳遠")) degree_color[i] = "瞬發力";
                        else if (testname.contains("起坐")) degree_color[i] = "肌肉適能";
                        else if (testname.contains("捲腹")) degree_color[i] = "肌肉適能";
                        else if (testname.contains("漸速")) degree_color[i] = "心肺適能";
                        else degree_color[i] = "心肺適能";


                        // Line layout: a newline except before the first test, the name, two tabs,
                        // the degree, three spaces, "PR n" when grade is not "0", then two spaces.
                        // The last character is the space the question icon replaces.
                        String detail = String.format("%s%s\t\t%s   %s  ", i == 0 ? "" : "\n", testname, degree, grade.equals("0") ? "" : String.format("PR %s", grade));
                        SpannableString ss = new SpannableString(detail);
                        int start = detail.indexOf(degree);
                        int end = detail.length();
                        // With no PR the line ends in five spaces after the degree, and end - 4 is
                        // the second of them.
                        int medal = grade.equals("0") ? end - 4 : detail.indexOf("PR") - 2;
                        // Gold, silver and bronze degrees colour the text from the degree onward
                        // and place a medal image; any other degree gets a teal colour and no
                        // medal.
                        if (degree.contains("金")) {
                            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ff8900")), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            Bitmap reDrawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_gold);
                            Bitmap reSizeBitmap = PermissionUtil.resize(reDrawableBitmap, (int) getResources().getDimension(R.dimen.pic_size_half));
                            // The medal image replaces the middle of the three spaces after the
                            // degree, which is two characters before "PR" when the line has PR
                            // text.
                            ss.setSpan(new ImageSpan(HealthRecordInfoActivity.this, reSizeBitmap, DynamicDrawableSpan.ALIGN_BASELINE), medal, medal + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        } else if (degree.contains("銀")) {
                            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#575a5a")), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            Bitmap reDrawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_silver);
                            Bitmap reSizeBitmap = PermissionUtil.resize(reDrawableBitmap, (int) getResources().getDimension(R.dimen.pic_size_half));
                            ss.setSpan(new ImageSpan(HealthRecordInfoActivity.this, reSizeBitmap, DynamicDrawableSpan.ALIGN_BASELINE), medal, medal + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        } else if (degree.contains("銅")) {
                            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#d77c00")), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            Bitmap reDrawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_copper);
                            Bitmap reSizeBitmap = PermissionUtil.resize(reDrawableBitmap, (int) getResources().getDimension(R.dimen.pic_size_half));
                            ss.setSpan(new ImageSpan(HealthRecordInfoActivity.this, reSizeBitmap, DynamicDrawableSpan.ALIGN_BASELINE), medal, medal + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        } else ss.setSpan(new ForegroundColorSpan(Color.parseColor("#00d7ba")), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        // With a PR, the last character becomes a question icon that is also
                        // clickable, opening a notice that explains the PR value for that test.
                        if (!grade.equals("0")) {
                            Bitmap reDrawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_question_blue_bg2);
                            Bitmap reSizeBitmap = PermissionUtil.resize(reDrawableBitmap, (int) getResources().getDimension(R.dimen.pic_size_half));
                            ss.setSpan(new ImageSpan(HealthRecordInfoActivity.this, reSizeBitmap, DynamicDrawableSpan.ALIGN_BASELINE), detail.length() - 1, detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            String finalGrade = grade;
                            ss.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View view) {
                                    HealthRecordInfoActivity.showNoticeDialog(HealthRecordInfoActivity.this,
                                            HealthRecordInfoActivity.this.getString(R.string.notice),
                                            String.format("「%s」的PR值是%s，代表%s優於%s同性別、年齡的人。",
                                                    testname,
                                                    finalGrade,
                                                    HealthUtil.getInstance().describe(testname),
                                                    finalGrade + "%"));
                                }
                            }, detail.length() - 1, detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        s.append(ss);
                    }

                    LayoutInflater inflater = LayoutInflater.from(HealthRecordInfoActivity.this);
                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_health_block_bodytest, null);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    bodyTestViewHolder.blockBodyTestContainer.removeAllViews();
                    bodyTestViewHolder.blockBodyTestContainer.addView(layout);
                    // HealthUtil fills the inflated block from the whole record.
                    HealthUtil.bindBodyTest(HealthRecordInfoActivity.this, inflater, finalObject, layout, null);

                    // LinkMovementMethod is needed for the ClickableSpan to receive taps.
                    bodyTestViewHolder.tvDegree.setMovementMethod(LinkMovementMethod.getInstance());//让imagespan和clickablespan生效

                    bodyTestViewHolder.tvDegree.setHighlightColor(getResources().getColor(R.color.colorPrimary));//设置点击后的颜色
                    bodyTestViewHolder.tvDegree.setText(s);
                } else if (viewType == 1) {
                    ChartViewHolder chartViewHolder = (ChartViewHolder) holder;
                    finalObject.optInt("gradeid");
                    finalObject.optString("sem");
                    finalObject.optString("height", "0");
                    finalObject.optString("weight", "0");
                    finalObject.optDouble("bmi2", 0);
                    finalObject.optString("bmi_id", "0");
                    String bmi_id_name = finalObject.optString("bmi_id_name");
                    finalObject.optString("bmi_id_name").replace("體重", "");//體重結果
                    finalObject.optDouble("bmi_hd_start");
                    finalObject.optDouble("bmi_hd_end");
                    finalObject.optString("average_height", "0");//平均身高
                    finalObject.optString("average_weight", "0");//平均體重
                    finalObject.optString("average_bmi", "0");//平均bmi
                    finalObject.optString("max_height", "0");//最高身高
                    finalObject.optString("max_weight", "0");//最高體重
                    finalObject.optString("max_bmi", "0");//最高bmi
                    finalObject.optJSONArray("yearlist");

                    // The evaluation line uses the BMI category name.
                    chartViewHolder.tvEvaluate.setText(String.format("綜合評估：%s", bmi_id_name));//跟據BMI轉換的表示文字

                    LinearLayout layout = (LinearLayout) LayoutInflater.from(HealthRecordInfoActivity.this).inflate(R.layout.item_health_block_wh, null);
                    View view = layout.findViewById(R.id.view);

                    ViewStyler.with(HealthRecordInfoActivity.this).color("#ffffff").radius(60).applyTo(view);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    chartViewHolder.blockWhContainer.removeAllViews();
                    chartViewHolder.blockWhContainer.addView(layout);
                    // bindWh takes the measurement wrapped under "wh", the same shape a record
                    // has.
                    JSONObject wh = new JSONObject();
                    wh.put("wh", finalObject);

                    HealthUtil.bindWh(HealthRecordInfoActivity.this, wh, layout, 3);

                    // Only position 1 draws the chart. In the height and weight list that is the
                    // detail right after the first header, which setData expands for "wh".
                    if (position == 1) {
                        chartViewHolder.chartContainer.setVisibility(View.VISIBLE);
                        // The chart uses the growth standards held by HealthRecordActivity, this
                        // row and whRows.
                        HealthUtil.drawChart(HealthRecordActivity.growthStandards, finalObject, HealthRecordInfoActivity.getChartData(HealthRecordInfoActivity.this), chartViewHolder.lineChart);
                    } else {
                        chartViewHolder.chartContainer.setVisibility(View.GONE);
                    }

                } else if (viewType == 3) {
                    // Care record row, one per entry of an expanded record's datalist.
                    InjuryViewHolder injuryViewHolder = (InjuryViewHolder) holder;

                    finalObject.optInt("id");
                    String reportTime = finalObject.optString("reg_dates"); //填單時間
                    String testTime = finalObject.optString("dates");//日期
                    String place;//地點
                    String place_memo;
                    if (finalObject.optString("place").equals(""))
                        place = "0";
                    else
                        place = finalObject.optString("place");
                    if ("".equals(finalObject.optString("place_memo")))
                        place_memo = "";
                    else
                        place_memo = String.format("(%s)", finalObject.optString("place_memo"));
                    String bodyParts = finalObject.optString("bodyparts");//受傷部位
                    String injuryStatus = finalObject.optString("asymptom");//受傷情形
                    String injuryMemo = finalObject.optString("aother_memo");//受傷情形內容
                    String bodyStates = finalObject.optString("hsymptom");//身體狀況
                    String bodyStatesMemo = finalObject.optString("hother_memo");//身體狀況內容
                    String symptom = finalObject.optString("msymptom");//症狀
                    String symptomMemo = finalObject.optString("mother_memo");//症狀內容
                    String photoPaths = finalObject.optString("photo_paths"); //圖片
                    finalObject.optString("heat"); //體溫

                    String leaveTime = finalObject.optString("leave_time"); //離開時間
                    finalObject.optString("par_signtime"); //家長簽名時間
                    String memo = finalObject.optString("memos"); //註記
                    String eyeMemo = finalObject.optString("eye_memo", "00"); //眼部
                    String handMemo = finalObject.optString("hand_memo", "00"); //上肢
                    String footMemo = finalObject.optString("foot_memo", "00"); //下肢

                    int restTime = finalObject.optInt("mins"); //休息時間

                    String par_attention = finalObject.optString("par_attention"); //家長關注事項

                    String signIdno = finalObject.optString("reply_idno"); //回覆者代號
                    String parVerifyTime = finalObject.optString("reply_time"); //回覆時間

                    // The top margin comes from the margin dimension and the end margin from
                    // margin_double, each passed through dpToPx and rounded.
                    float deviceWidth = ViewStyler.with(HealthRecordInfoActivity.this).dimen(R.dimen.margin_double);
                    float titleWidth = ViewStyler.with(HealthRecordInfoActivity.this).dimen(R.dimen.margin);
                    LinearLayout.LayoutParams parInfoRootParam = (LinearLayout.LayoutParams) injuryViewHolder.contentLayout.getLayoutParams();
                    parInfoRootParam.topMargin = Math.round(ViewUtils.dpToPx(titleWidth, HealthRecordInfoActivity.this));
                    parInfoRootParam.setMarginEnd(Math.round(ViewUtils.dpToPx(deviceWidth, HealthRecordInfoActivity.this)));


                    // Uses reg_dates, falling back to dates when empty, shown with weekday and
                    // time in bold.
                    injuryViewHolder.time.setText(DateUtil.format(reportTime.equals("") ? testTime : reportTime, "YYY-MM-dd(E)HH:mm"));
                    injuryViewHolder.time.setTypeface(injuryViewHolder.time.getTypeface(), Typeface.BOLD);

                    // Place "0" or blank hides the row, "99" shows 其他 plus the memo in
                    // parentheses, and any other number indexes HealthUtil.places.
                    if (StringUtil.isBlank(place) || place.equals("0")) {
                        injuryViewHolder.placeLayout.setVisibility(View.GONE);
                    } else if (place.equals("99")) {
                        injuryViewHolder.placeLayout.setVisibility(View.VISIBLE);
                        injuryViewHolder.place.setText("其他" + place_memo);
                    } else {
                        injuryViewHolder.placeLayout.setVisibility(View.VISIBLE);
                        injuryViewHolder.place.setText(HealthUtil.places[Integer.parseInt(place)] + place_memo);
                    }
                    String bodyPartsContent = "";
                    // bodyparts is a flag string: each '1' at position i adds
                    // HealthUtil.bodyParts[i] after a "、". Positions 1, 10 and 12 also add a side
                    // from their two-character memo: "10" left, "01" right, "11" both.
                    for (int i = 0; i < bodyParts.length(); i++) {
                        boolean bool = bodyParts.charAt(i) == '1';
                        if (bool) {
                            bodyPartsContent += String.format("、%s", HealthUtil.bodyParts[i]);
                            if (i == 1) {
                                if (eyeMemo.equals("10"))
                                    bodyPartsContent = bodyPartsContent + "(左眼)";
                                else if (eyeMemo.equals("01"))
                                    bodyPartsContent = bodyPartsContent + "(右眼)";
                                else if (eyeMemo.equals("11"))
                                    bodyPartsContent = bodyPartsContent + "(雙眼)";
                            } else if (i == 10) {
                                if (handMemo.equals("10"))
                                    bodyPartsContent = bodyPartsContent + "(左上肢)";
                                else if (handMemo.equals("01"))
                                    bodyPartsContent = bodyPartsContent + "(右上肢)";
                                else if (handMemo.equals("11"))
                                    bodyPartsContent = bodyPartsContent + "(雙上肢)";
                            } else if (i == 12) {
                                if (footMemo.equals("10"))
                                    bodyPartsContent = bodyPartsContent + "(左下肢)";
                                else if (footMemo.equals("01"))
                                    bodyPartsContent = bodyPartsContent + "(右下肢)";
                                else if (footMemo.equals("11"))
                                    bodyPartsContent = bodyPartsContent + "(雙下肢)";

                            }
                        }
                    }
                    if (StringUtil.isBlank(bodyPartsContent)) {
                        injuryViewHolder.bodyPartsLayout.setVisibility(View.GONE);
                    } else {
                        injuryViewHolder.bodyPartsLayout.setVisibility(View.VISIBLE);

                        // substring(1) drops the leading "、". For flags "0100" with eye_memo "10",
                        // the text is the second part name followed by (左眼).
                        injuryViewHolder.bodyParts.setText(bodyPartsContent.substring(1));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            injuryViewHolder.bodyParts.isSingleLine();
                        }
                    }
                    if (!StringUtil.isBlank(injuryMemo)) {
                        injuryMemo = String.format("(%s)", injuryMemo);
                    }

                    String injuryContent = "";
                    // Same flag scheme; the memo in parentheses follows only the last injury type.
                    for (int i = 0; i < injuryStatus.length(); i++) {
                        boolean bool = injuryStatus.charAt(i) == '1';
                        if (bool) {
                            injuryContent += String.format("、%s", HealthUtil.injuryTypes[i]);
                            if (HealthUtil.injuryTypes.length - 1 == i) {
                                injuryContent = injuryContent.concat(injuryMemo);
                            }

                        }
                    }
                    if (StringUtil.isBlank(injuryContent)) {
                        injuryViewHolder.injuryStatusLayout.setVisibility(View.GONE);
                    } else {
                        injuryViewHolder.injuryStatusLayout.setVisibility(View.VISIBLE);
                        injuryViewHolder.injuryStatus.setText(injuryContent.substring(1));
                    }
                    if (!StringUtil.isBlank(bodyStatesMemo)) {
                        bodyStatesMemo = String.format("(%s)", bodyStatesMemo);
                    }

                    String bodyContent = "";
                    // Body state flags follow the same scheme, with their memo after the last
                    // state.
                    for (int i = 0; i < bodyStates.length(); i++) {
                        boolean bool = bodyStates.charAt(i) == '1';
                        if (bool) {
                            bodyContent += String.format("、%s", HealthUtil.bodyStates[i]);
                            if (HealthUtil.bodyStates.length - 1 == i) {
                                bodyContent = bodyContent.concat(bodyStatesMemo);
                            }
                        }
                    }
                    if (StringUtil.isBlank(bodyContent)) {
                        injuryViewHolder.temperatureLayout.setVisibility(View.GONE);
                    } else {
                        injuryViewHolder.temperatureLayout.setVisibility(View.VISIBLE);
                        injuryViewHolder.temperature.setText(bodyContent.substring(1));
                    }

                    if (!StringUtil.isBlank(symptomMemo)) {
                        symptomMemo = String.format("(%s)", symptomMemo);
                    }

                    String symptomContent = "";
                    for (int i = 0; i < symptom.length(); i++) {
                        boolean bool = symptom.charAt(i) == '1';
                        if (bool) {
                            symptomContent = symptomContent.concat(String.format("、%s", HealthUtil.symptoms[i]));
                            // Position 3 is followed by the rest time instead of a memo: 45 gives
                            // "45分鐘", 120 gives "2小時", 135 gives "2小時15分鐘". The memo goes after
                            // the last symptom.
                            if (i != 3) {
                                if (HealthUtil.symptoms.length - 1 == i) {
                                    symptomContent = symptomContent.concat(symptomMemo);

                                }
                            } else if (restTime < 60) {  // 休息要另外處理
                                symptomContent = symptomContent.concat(String.format("%s分鐘", restTime));

                            } else {
                                // 休息60分鐘以上，需寫xx小時xx分鐘
                                if (restTime % 60 == 0) {
                                    symptomContent = symptomContent.concat(String.format("%s小時", (restTime / 60)));

                                } else {
                                    symptomContent = symptomContent.concat(String.format("%s小時%s分鐘", (restTime / 60), (restTime % 60)));

                                }
                            }
                        }
                    }
                    if (StringUtil.isBlank(symptomContent)) {
                        injuryViewHolder.symptomBg.setVisibility(View.GONE);
                    } else {
                        injuryViewHolder.symptomBg.setVisibility(View.VISIBLE);
                        injuryViewHolder.symptom.setText(symptomContent.substring(1));
                    }


                    String module_state = HealthUtil.getModuleState(finalObject);//模組狀態

                    if (StringUtil.isBlank(module_state)) {
                        injuryViewHolder.bodyStateBg.setVisibility(View.GONE);
                    } else {
                        injuryViewHolder.bodyStateBg.setVisibility(View.VISIBLE);
                        injuryViewHolder.bodyState.setText(module_state);
                    }


                    // 產生離開時間的文字
                    if (StringUtil.isBlank(leaveTime) || leaveTime.startsWith("0000", 8)) {   // 空值或未填，不顯示
                        // Blank leave times, and ones whose characters from index 8 start with
                        // "0000", are hidden.
                        injuryViewHolder.leaveTime.setVisibility(View.GONE);
                    } else {
                        injuryViewHolder.leaveTime.setVisibility(View.VISIBLE);
                        // The wording depends on whether the symptom text includes being taken
                        // home by a parent.
                        if (symptomContent.contains("家長帶回")) {
                            injuryViewHolder.leaveTime.setText(DateUtil.format(leaveTime, "於 HH:mm 由家長帶回"));
                        }
                        else {
                            injuryViewHolder.leaveTime.setText(DateUtil.format(leaveTime, "於 HH:mm 離開健康中心"));
                        }
                    }
                    // 處理註記
                    if (StringUtil.isBlank(memo)) {
                        injuryViewHolder.memoLayout.setVisibility(View.GONE);
                        injuryViewHolder.memo.setVisibility(View.GONE);
                    } else {
                        injuryViewHolder.memoLayout.setVisibility(View.VISIBLE);
                        injuryViewHolder.memo.setVisibility(View.VISIBLE);
                        injuryViewHolder.memo.setText(memo);
                    }

                    // Final copy for the memo click listener.
                    String finalMemo = memo;

                    // 回覆者資訊，家長與學生不顯示
                    String replyUser = HealthUtil.getReplyUser(HealthRecordInfoActivity.this, signIdno, parVerifyTime);
                    // Hidden for parent and student roles, and when HealthUtil returns no reply
                    // text.
                    if ("par".equals(HealthRecordInfoActivity.getUserAccount(HealthRecordInfoActivity.this).getRole()) || "std".equals(HealthRecordInfoActivity.getUserAccount(HealthRecordInfoActivity.this).getRole()) || StringUtil.isBlank(replyUser)) {
                        injuryViewHolder.replyUser.setVisibility(View.GONE);
                    } else {
                        injuryViewHolder.replyUser.setVisibility(View.VISIBLE);
                        injuryViewHolder.replyUser.setText(replyUser);
                    }

                    // Flagged records ("1") get a pink background and the attention label; others
                    // reset to white because holders are reused.
                    if (par_attention.equals("1")) {
                        injuryViewHolder.rootLayout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                        injuryViewHolder.parAttention.setVisibility(View.VISIBLE);
                    } else {
                        injuryViewHolder.rootLayout.setBackgroundColor(Color.WHITE);
                        injuryViewHolder.parAttention.setVisibility(View.GONE);
                    }


                    // 處理照片載入
                    if (StringUtil.isBlank(photoPaths)) {
                        injuryViewHolder.photoLayout.setVisibility(View.GONE);
                    } else {
                        injuryViewHolder.photoLayout.setVisibility(View.VISIBLE);
                        injuryViewHolder.photo.removeAllViews();

                        // Photo paths are comma-separated; each gets its own inflated view, loaded
                        // by HealthUtil.
                        String[] photoPathList = photoPaths.split(",");
                        for (String photoPath : photoPathList) {
                            View photo = inflater.inflate(R.layout.item_photo, null);
                            HealthUtil.loadPhoto(HealthRecordInfoActivity.this, photo, photoPath);
                            injuryViewHolder.photo.addView(photo);
                        }
                    }
                    // The memo dialog title is the report time, formatted with the fixed title
                    // text.
                    injuryViewHolder.memoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HealthRecordInfoActivity.showMemoDialog(
                                    HealthRecordInfoActivity.this,
                                    DateUtil.format(reportTime, "YYY-MM-dd(E) HH:mm 醫護小叮嚀"),
                                    String.format("請注意：%s", finalMemo));
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure while binding is logged with the row and leaves the holder partly
                // filled.
                AppLog.debug(HealthRecordInfoActivity.getTag(HealthRecordInfoActivity.this), "object = " + finalObject);
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // View types map to layouts: 1 the height and weight chart, 3 the care record, 2 the
            // body test, and anything else the header layout.
            if (viewType == 1) {
                View inflate = inflater.inflate(R.layout.item_health_record_info_wh, parent, false);
                return new ChartViewHolder(inflate);
            } else if (viewType == 3) {
                View inflate = inflater.inflate(R.layout.item_std_health_2, parent, false);
                return new InjuryViewHolder(inflate);
            } else if (viewType == 2) {
                View inflate = inflater.inflate(R.layout.item_health_record_info_bodytest, parent, false);
                return new BodyTestViewHolder(inflate);
            } else {
                View inflate = inflater.inflate(R.layout.item_health_record_info_header, parent, false);
                return new HeaderViewHolder(inflate);
            }
        }

        /**
         * One header layout holds every type's block; onBindViewHolder shows only the one that
         * fits.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout, sightBlock, whBlock, bodyTestBlock, stdHealthBlock, swimBlock;
            CardView bmiCard;

            ImageView whEnter, bodyTestEnter, stdHealthEnter, swimImage;

            // 視力block
            AlleTextView grade, saveRank, swimRank, sightDate;
            LinearLayout sightData;

            // BMI block
            AlleTextView bmi, bmiStatus;

            // 身高體重block
            ImageView whRemind;
            AlleTextView whDate, height, compareHeight, weight, compareWeight;

            // 預防保健block
            AlleTextView stdHealthCount, stdHealthCountInner, stdHealthCountOuter;

            // 游泳block
            AlleTextView swim;

            // 暫無資料
            AlleTextView sightNoData;

            HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);

                sightBlock = itemView.findViewById(R.id.linear_block_sight);
                whBlock = itemView.findViewById(R.id.linear_block_wh);
                bodyTestBlock = itemView.findViewById(R.id.linear_block_bodytest);
                stdHealthBlock = itemView.findViewById(R.id.linear_block_stdhealth);
                swimBlock = itemView.findViewById(R.id.linear_block_swim);
                bmiCard = itemView.findViewById(R.id.card_bmi_status);

                whEnter = itemView.findViewById(R.id.img_wh_enter);
                bodyTestEnter = itemView.findViewById(R.id.img_bodytest_enter);
                stdHealthEnter = itemView.findViewById(R.id.img_stdhealth_enter);
                swimImage = itemView.findViewById(R.id.img_swim);

                // 視力block
                grade = itemView.findViewById(R.id.tv_grade);
                sightDate = itemView.findViewById(R.id.tv_sight_date);
                sightData = itemView.findViewById(R.id.linear_sight_data);

                // BMI block
                bmi = itemView.findViewById(R.id.tv_bmi);
                bmiStatus = itemView.findViewById(R.id.tv_bmi_status);

                // 身高體重block
                whRemind = itemView.findViewById(R.id.img_wh_remind);
                whDate = itemView.findViewById(R.id.tv_wh_date);
                height = itemView.findViewById(R.id.tv_height);
                compareHeight = itemView.findViewById(R.id.tv_compare_height);
                weight = itemView.findViewById(R.id.tv_weight);
                compareWeight = itemView.findViewById(R.id.tv_compare_weight);

                // 預防保健block
                stdHealthCount = itemView.findViewById(R.id.tv_stdhealth_count);
                stdHealthCountInner = itemView.findViewById(R.id.tv_stdhealth_count_inner);
                stdHealthCountOuter = itemView.findViewById(R.id.tv_stdhealth_count_outer);

                // 游泳block
                swim = itemView.findViewById(R.id.tv_swim);
                swimRank = itemView.findViewById(R.id.tv_swim_rank);
                saveRank = itemView.findViewById(R.id.tv_save_rank);

                // 暫無資料
                sightNoData = itemView.findViewById(R.id.tv_sight_nodata);

                // The date text is hidden for every header in this screen.
                sightDate.setVisibility(View.GONE);
            }

        }


        /**
         * Holder for care records on item_std_health_2. The constructor hides the parts of the
         * layout this screen never fills and shows the left base line.
         */
        class InjuryViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout leftBaseLine;
            LinearLayout innerStatusBg, outerStatusBg, bodyStateBg, photoLayout, photo;
            LinearLayout placeLayout;
            LinearLayout bodyPartsLayout;
            LinearLayout injuryStatusLayout;
            LinearLayout temperatureLayout;
            LinearLayout memoLayout;
            LinearLayout rootLayout, symptomBg, notiLayout, contentLayout;
            View underBaseLine;
            ImageView sickImage, enterImage;
            AlleTextView name, time, place, bodyParts, injuryStatus, innerStatus, outerStatus, bodyState, sign, symptom, temperature, leaveTime, memo, replyUser, parAttention, parNoti, noRest;

            InjuryViewHolder(@NonNull View itemView) {
                super(itemView);

                name = itemView.findViewById(R.id.tv_name);
                time = itemView.findViewById(R.id.tv_time);
                place = itemView.findViewById(R.id.tv_place);
                bodyParts = itemView.findViewById(R.id.tv_bodyparts);
                injuryStatus = itemView.findViewById(R.id.tv_injury_status);
                symptom = itemView.findViewById(R.id.tv_msymptom);
                temperature = itemView.findViewById(R.id.tv_temperture);
                leaveTime = itemView.findViewById(R.id.tv_leavetime);
                memo = itemView.findViewById(R.id.tv_memo);
                sickImage = itemView.findViewById(R.id.img_sick);
                placeLayout = itemView.findViewById(R.id.linear_place);
                bodyPartsLayout = itemView.findViewById(R.id.linear_bodyparts);
                injuryStatusLayout = itemView.findViewById(R.id.linear_injury_status);
                temperatureLayout = itemView.findViewById(R.id.linear_temperture);
                memoLayout = itemView.findViewById(R.id.linear_memo);
                sign = itemView.findViewById(R.id.tv_sign);
                rootLayout = itemView.findViewById(R.id.layout);
                innerStatusBg = itemView.findViewById(R.id.innerStatusBgView);
                outerStatusBg = itemView.findViewById(R.id.outerStatusBgView);
                photoLayout = itemView.findViewById(R.id.linear_photo_layout);
                photo = itemView.findViewById(R.id.linear_photo);
                symptomBg = itemView.findViewById(R.id.tv_msymptom_bgView);
                bodyStateBg = itemView.findViewById(R.id.bodyStateBgView);
                notiLayout = itemView.findViewById(R.id.linear_noti);
                leftBaseLine = itemView.findViewById(R.id.leftBaseLine);
                innerStatus = itemView.findViewById(R.id.innerStatus);
                outerStatus = itemView.findViewById(R.id.outerStatus);
                bodyState = itemView.findViewById(R.id.tv_bodyState);
                replyUser = itemView.findViewById(R.id.replyUser);
                parAttention = itemView.findViewById(R.id.tv_par_attention);
                parNoti = itemView.findViewById(R.id.tv_par_noti);
                noRest = itemView.findViewById(R.id.tv_no_rest);
                enterImage = itemView.findViewById(R.id.img_enter);
                underBaseLine = itemView.findViewById(R.id.underBaseLine);
                contentLayout = itemView.findViewById(R.id.linear_contentLayout);


                name.setVisibility(View.GONE);
                sickImage.setVisibility(View.GONE);
                leftBaseLine.setVisibility(View.VISIBLE);
                sign.setVisibility(View.GONE);
                parNoti.setVisibility(View.GONE);
                notiLayout.setVisibility(View.GONE);
                noRest.setVisibility(View.GONE);
                parAttention.setVisibility(View.GONE);
                enterImage.setVisibility(View.GONE);
                underBaseLine.setVisibility(View.GONE);
            }
        }

        /**
         * The header click listeners flip flags through this.
         */
        static Boolean[] getExpandedFlags(HealthRecordAdapter adapter) { return getHeaders(adapter); }
    }
}
