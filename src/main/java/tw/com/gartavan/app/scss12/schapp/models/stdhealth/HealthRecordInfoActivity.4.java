package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import base.BaseActivity;
import callback.ActivityCallback;
import feature.FeatureFlags;
import app.core.AppLog;
import model.UserInfo;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import util.HealthUtil;

/**
 * Shows a health check record: a summary line, one colored result row per body area, item detail
 * lists, urine and parasite results, blood and x-ray sections, and an optional delayed expansion
 * of one section.
 */
public class HealthRecordInfoActivity extends BaseActivity implements ActivityCallback {

    /**
     * Keeps the text after the last dot of the class name, e.g. "a.b.HealthRecordInfoActivity"
     * gives "HealthRecordInfoActivity". With no dot, lastIndexOf returns -1 and the full name is
     * kept.
     */
    private final String TAG = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private UserInfo userInfo;
    private RecyclerView recycler;
    private LinearLayout blockSwim;
    private LinearLayout blockWeight;
    private LinearLayout blockHeight;
    private LinearLayout blockWhChart;
    private LinearLayout blockRank;
    private LinearLayout blockLevel;
    private LinearLayout blockPar;
    private LinearLayout blockPhoto;
    private LinearLayout xrayLayout;
    private LinearLayout blockMemo;
    private LinearLayout blockSight;
    private LinearLayout blockBodyTest;
    private LinearLayout bodyContainer;
    private LinearLayout bellyLayout;
    private LinearLayout abdomenSection;
    private LinearLayout headDetailLayout;
    private LinearLayout earDetailLayout;
    private LinearLayout eyeDetailLayout;
    private LinearLayout optionContainerOne;
    private LinearLayout optionContainerTwo;
    private LinearLayout optionContainerThree;
    private LinearLayout optionContainerFour;
    private LinearLayout spineLayout;
    private LinearLayout detailContainer;
    private LinearLayout remindContainer;
    private LinearLayout spineDetailLayout;


    private JSONArray checkArray;
    private JSONArray labArray;

    private AlleTextView sshisStatusText;
    private AlleTextView eyeStatusText;
    private AlleTextView earStatusText;
    private AlleTextView headStatusText;
    private AlleTextView bodyStatusText;
    private AlleTextView bellyStatusText;
    private AlleTextView spineStatusText;
    private AlleTextView urStatusText;
    private AlleTextView prStatusText;
    private AlleTextView eyeResultText;
    private AlleTextView earText;
    private AlleTextView headText;
    private AlleTextView chestResultText;
    private AlleTextView skinStatusText;
    private AlleTextView skinResultText;
    private AlleTextView reproductionStatusText;
    private AlleTextView toothStatusText;
    private AlleTextView bloodSectionTitle;
    private AlleTextView xraySectionTitle;
    private AlleTextView urText;
    private AlleTextView prLabel;
    private AlleTextView bloodStatusText;
    private AlleTextView xrayStatusText;
    private AlleTextView abdomenResultText;
    private AlleTextView spineResultText;
    private AlleTextView mouthResultText; //口腔衛生
    private AlleTextView reproductionText;
    private ImageView teeRemindIcon; //口腔衛生提示
    private ScrollView scrollView;
    private Timer scrollTimer;
    private String scrollTarget;

    /**
     * 一秒後展開指定的項目
     */
    private void scrollToSection() {
        // A null or blank target schedules nothing. jsoup's isBlank treats null as blank.
        if (!StringUtil.isBlank(scrollTarget)) {
            // The task runs 1000 ms later on the Timer's own background thread, not on the main
            // thread.
            scrollTimer.schedule(new TimerTask() {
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
                                // "head" clicks blockRank, the same row that bindHealthRecord
                                // fills with the head-and-neck result.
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
                        // The target is cleared after the switch, so a later call schedules
                        // nothing. An unmatched target is cleared the same way. If a click throws,
                        // the catch skips this line and the target stays set.
                        HealthRecordInfoActivity.accessSetScrollTarget(HealthRecordInfoActivity.this, "");
                    } catch (Exception e) {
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
        // Styles are reset to the normal look first. Otherwise a row that was red in an earlier
        // bind would keep its red colors when the new value is -1 or 0.
        tv.setTextColor(Color.BLACK);
        tv2.setTextColor(Color.parseColor("#5a5a5a"));
        layout.setBackgroundResource(tw.com.ischool.ntpc.R.drawable.pub_bg_white12);

        // -1 reads 未實施 and 0 reads 正常. Any other value, negative ones included, is shown as a
        // count with red styling: 3 becomes "3項異常". optInt gives 0 for a missing key, so an absent
        // result shows as normal.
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
        // Absent sections fall back to empty objects. The optInt reads below then give 0 and the
        // optString reads give "".
        JSONObject sshisData = healthObj.has("sshis_data") ? healthObj.optJSONObject("sshis_data") : new JSONObject();
        JSONObject checkObj = sshisData.has("check") ? sshisData.optJSONObject("check") : new JSONObject();
        JSONObject labObj = sshisData.has("lab") ? sshisData.optJSONObject("lab") : new JSONObject();
        JSONObject bloodcheckObj = sshisData.has("bloodcheck") ? sshisData.optJSONObject("bloodcheck") : new JSONObject();
        JSONObject xrayObj = sshisData.has("xray") ? sshisData.optJSONObject("xray") : new JSONObject();
        JSONArray diseaseArray = sshisData.has("disease") ? sshisData.optJSONArray("disease") : new JSONArray();
        JSONObject teeObj = sshisData.has("tee") ? sshisData.optJSONObject("tee") : new JSONObject();
        AppLog.log(TAG, "check = " + checkObj);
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
        // Only exactly 1 shows the abnormal summary with the departments. Any other value,
        // including one from a missing key, reads as no abnormality.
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
        bindResultRow(chest_check, blockLevel, chestResultText, bodyStatusText);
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
        urText.setText(urine);
        prLabel.setText(parasite);
        // Only 1 counts as examined. 0, a missing key or any other number reads 未受檢.
        bloodStatusText.setText((blood_status == 1) ? "已受檢" : "未受檢");
        xrayStatusText.setText((xray_status == 1) ? "已受檢" : "未受檢");
        //尿液
        if (ur_suggest == 9) { //尚未實施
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
            blockPhoto.setVisibility(View.VISIBLE);
            bloodStatusText.setTextColor(Color.parseColor("#5a5a5a"));
        } else { //未受檢
            blockPhoto.setVisibility(View.GONE);
        }

        //X光
        if (xray_status == 1) { //已受檢
            xrayLayout.setVisibility(View.VISIBLE);
            xrayStatusText.setTextColor(Color.parseColor("#5a5a5a"));
        } else { //未受檢
            xrayLayout.setVisibility(View.GONE);
        }

        //-- 口腔衛生提醒
        if (HealthUtil.isTeeRemindAllowed(HealthRecordInfoActivity.this) ||
                userInfo.getSchoolType().equals("20") || FeatureFlags.isEnabled(7, 8)) {
            teeRemindIcon.setVisibility(View.VISIBLE);
            if (dentifrice_check == 0) {
                teeRemindIcon.setImageResource(tw.com.ischool.ntpc.R.drawable.icon_blue_tee_remind); //藍色提醒
            } else {
                teeRemindIcon.setImageResource(tw.com.ischool.ntpc.R.drawable.icon_red_tee_remind); //紅色提醒
            }
            teeRemindIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HealthRecordInfoActivity.accessOpenSection(HealthRecordInfoActivity.this, "tooth", dentifrice_check == 0, false);
                }
            });
        }else{
            teeRemindIcon.setVisibility(View.GONE);
        }

        // These containers are emptied before refilling, so binding again does not stack rows left
        // from the previous record.
        eyeDetailLayout.removeAllViews();
        earDetailLayout.removeAllViews();
        headDetailLayout.removeAllViews();
        bodyContainer.removeAllViews();
        abdomenSection.removeAllViews();
        spineDetailLayout.removeAllViews();
        blockHeight.removeAllViews();
        blockWeight.removeAllViews();
        blockMemo.removeAllViews();
        detailContainer.removeAllViews();
        blockSight.removeAllViews();
        blockBodyTest.removeAllViews();
        //眼睛項目
        final String[] eye_key = {"e02", "e04", "e05", "e06", "e07", "e99"};
        final String[] eye_item_name = {"斜視", "睫毛倒插", "眼球震顫", "眼瞼下垂", "辨色力異常", "眼科其它"};
        bindItemList(eye_key, eye_item_name, checkObj, eyeDetailLayout);

        //耳鼻喉
        final String[] ear_key = {"o02", "o03", "o04", "o05", "o06", "o07", "o09", "o10", "o99"};
        final String[] ear_item_name = {"耳道畸型", "耳膜破損", "唇顎裂", "構音異常", "耳前瘻管", "耵聹栓塞", "過敏性鼻炎", "扁桃腺腫大", "耳鼻喉其它"};
        bindItemList(ear_key, ear_item_name, checkObj, earDetailLayout);

        //頭頸
        final String[] head_key = {"n04", "n02", "n03", "n05", "n99"};
        final String[] head_item_name = {"異常腫塊", "甲狀腺腫", "淋巴腺腫大", "其他異常腫塊", "頭頸其他"};
        bindItemList(head_key, head_item_name, checkObj, headDetailLayout);

        //心臟胸腹
        final String[] body_key = {"c03", "h05", "h01", "h02", "h03", "h06", "c99"};
        final String[] body_item_name = {"胸廓異常", "心肺疾病", "心雜音", "心律不整", "呼吸聲異常", "其他心肺疾病", "胸部其他"};
        bindItemList(body_key, body_item_name, checkObj, bodyContainer);

        //腹部
        final String[] part_key = {"h04", "g02", "b99"};
        final String[] part_item_name = {"腹部異常腫大", "疝氣", "腹部其他"};
        bindItemList(part_key, part_item_name, checkObj, abdomenSection);

        //脊柱腳掌
        final String[] spine_key = {"c02", "l05", "l02", "l03", "l04", "l06", "s06", "l99"};
        final String[] spine_item_name = {"脊椎側彎", "肢體畸形", "多併指", "蹲距困難", "關節變形", "其他肢體畸形", "水腫", "脊柱四肢其他"};
        bindItemList(spine_key, spine_item_name, checkObj, spineDetailLayout);

        //泌尿生殖器
        final String[] generation_key = {"g01", "g03", "g06", "g05", "g99"};
        final String[] generation_item_name = {"隱睪", "陰囊腫大", "包皮異常", "精索靜脈曲張", "泌尿生殖其他"};
        // blockHeight holds the urogenital items. Likewise blockWeight takes skin and blockMemo
        // takes oral hygiene, so these container names do not match their contents.
        bindItemList(generation_key, generation_item_name, checkObj, blockHeight);

        //皮膚
        final String[] skin_key = {"s02", "s01", "s03", "s04", "s08", "s05", "s99"};
        final String[] skin_item_name = {"癬", "疣", "紫斑", "疥瘡", "濕疹", "異位性皮膚炎", "皮膚其他"};
        bindItemList(skin_key, skin_item_name, checkObj, blockWeight);

        //口腔衛生
        final String[] mouth_key = {"t01", "t11", "t12", "t13", "t15", "t04", "t05", "t08", "t07", "t99"};
        final String[] mouth_item_name = {"未治療齲齒", "已治療齲齒", "上顎恆牙第一大臼齒齲齒經驗", "下顎恆牙第一大臼齒齲齒經驗", "恆牙臼齒窩溝封填", "口腔衛生不良", "牙結石", "牙齦炎", "咬合不正", "口腔其他"};
        bindItemList(mouth_key, mouth_item_name, checkObj, blockMemo);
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
        // When both values are 9, neither inner branch runs and detailContainer stays empty. The
        // combined 17-row list is used only when neither value is 9.
        if (ur_suggest == 9 || pr_suggest == 9) { //最多只有一個有
            if (ur_suggest != 9) {
                bindItemList(parasite_key, paraItem_name, labObj, detailContainer);
            } else if (pr_suggest != 9) {
                bindItemList(urine_key, urineItem_name, labObj, detailContainer);
            }
        } else { //兩個都有
            bindItemList(all_lab_key, all_lab_item_name, labObj, detailContainer);
        }
        AppLog.log(TAG, "lab = " + labObj);
        // Any nonzero status fills the 20 blood rows; 0 hides the section title instead.
        if (blood_status != 0) { //有血液
            final String[] blood_key = {"hb", "wbc", "rbc", "pl", "mcv", "cl", "cr", "ua", "got", "gpt", "hbsa", "antihb", "hdl", "ldl", "bun", "ac", "pc", "hbeag", "ht", "bloodcheckmemo"};
            final String[] blood_item_name = {"血色素", "白血球", "紅血球", "血小板", "平均血球容積", "總膽固醇", "肌酸酐", "尿酸", "SGOT", "SGPT", "B型肝炎表面抗原", "B型肝炎表面抗體", "高密度膽固醇", "低密度膽固醇", "血尿素氮", "飯後血糖", "空腹血糖", "B型肝炎e抗原", "血球容積比", "備註"};
            bindItemList(blood_key, blood_item_name, bloodcheckObj, blockSight);
        } else { //沒血液
            bloodSectionTitle.setVisibility(View.GONE);
        }


        // Any nonzero status fills the 10 x-ray rows; 0 hides the section title instead.
        if (xray_status != 0) { //有X光
            final String[] xray_key = {"phthisis", "calcify", "c03", "water", "c02", "bigheart", "brochus", "x99", "memos", "xray"};
            final String[] xray_item_name = {"肺結核病徵", "肺結核鈣化", "胸廓異常", "肋膜腔積水", "脊柱側彎", "心臟肥大", "支氣管擴張", "x光其他", "備註", "胸部x光檢查"};
            bindItemList(xray_key, xray_item_name, xrayObj, blockBodyTest);
        } else { //沒X光
            xraySectionTitle.setVisibility(View.GONE);
        }

        // This is called after every row is bound, so the delayed click expands a section that
        // already holds this record's items.
        scrollToSection();
    }
}
