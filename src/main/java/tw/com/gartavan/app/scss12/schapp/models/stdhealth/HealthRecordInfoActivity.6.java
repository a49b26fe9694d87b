package tw.com.gartavan.app.scss12.schapp.models.stdhealth;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;
import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import health.HealthUtil;
import callback.ApiCallback2;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;

import feature.FeatureFlags;
import util.DateUtil;

import model.StudentInfo;

import base.BaseActivity;

import app.util.ViewStyler;
import app.util.ViewUtils;

/**
 * 介面內容：
 *  身體檢驗、體適能
 */
public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback2 {
    private StudentInfo studentInfo;
    private LinearLayout firstLayout;
    private LinearLayout secondLayout;
    private LinearLayout thirdLayout;
    private LinearLayout fourthLayout;
    private LinearLayout fifthLayout;
    private LinearLayout sixthLayout;
    private LinearLayout seventhLayout;
    private LinearLayout eighthLayout;
    private LinearLayout ninthLayout;
    private LinearLayout tenthLayout;
    private LinearLayout eleventhLayout;
    private LinearLayout twelfthLayout;
    private LinearLayout thirteenthLayout;

    //region RecyclerView
    public class HealthRecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List dataItems;
        /**
         * numerals is indexed by grade or level number, and halfLabels by semester number.
         */
        private final String[] numerals;
        private final String[] halfLabels;
        private final int stdHealthType;
        private final int bodyTestColumn;
        private final int sightColumn;
        private final int headerType;
        private String showType;
        /**
         * One flag per header, indexed by the item's "header" value. Header rows use it to choose
         * the chevron, and a tap toggles it.
         */
        private Boolean[] expandedFlags;
        private List data;
        private final String[] animalNames;
        /**
         * rankIcons and animalNames are indexed by swim level minus one.
         */
        private final int[] rankIcons;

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

        class BodyTestViewHolder extends RecyclerView.ViewHolder {
            AlleTextView tvDegree;
            LinearLayout blockBodyTestContainer;

            BodyTestViewHolder(View itemView) {
                super(itemView);
                blockBodyTestContainer = itemView.findViewById(R.id.linear_block_bodytest);
                tvDegree = itemView.findViewById(R.id.tv_degree);
            }
        }

        /**
         * Binds one item by its view type. Every branch reads its values from the item's JSON
         * object, using defaults for missing keys.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject object = (JSONObject) dataItems.get(position);
            int viewType = getItemViewType(position);

            // A null item becomes an empty object, so every opt call below returns its default
            // instead of failing.
            if (object == null) {
                object = new JSONObject();
            }
            JSONObject finalObject = object;
            AppLog.debug(HealthRecordInfoActivity.getTag(HealthRecordInfoActivity.this), "object = " + finalObject);
            try {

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
                    AppLog.debug(HealthRecordInfoActivity.getTag(HealthRecordInfoActivity.this), "show_type = " + showType);
                    switch (showType) {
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
                                // "112" give 112 - 109 = 3, which indexes numerals[3].
                                int studentGradeInt = Integer.parseInt(HealthRecordInfoActivity.getStudentInfo(HealthRecordInfoActivity.this).getYear()) - 1;
                                int yearth = Integer.parseInt(year1) - studentGradeInt;
                                //年=幾個數字：一二三四五
                                if (yearth == 0) {
                                    headerViewHolder.grade.setText(finalObject.optString("date1"));
                                } else {
                                    // Both values are used as array indexes. An out-of-range or
                                    // non-numeric value throws into the catch below, which leaves
                                    // the grade text as it was.
                                    headerViewHolder.grade.setText(String.format("%s%s", numerals[yearth], halfLabels[Integer.parseInt(sem)]));

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            headerViewHolder.stdHealthCount.setText(String.valueOf(dataList.length()));
                            headerViewHolder.stdHealthCountInner.setText(String.valueOf(innerCount));
                            headerViewHolder.stdHealthCountOuter.setText(String.valueOf(outerCount));

                            // With an empty datalist the chevron is hidden, and the click listener
                            // stays null from the reset at the top of the header branch.
                            if (dataList.length() == 0) headerViewHolder.stdHealthEnter.setVisibility(View.GONE);
                            else {
                                headerViewHolder.stdHealthEnter.setVisibility(View.VISIBLE);

                                // The header value indexes expandedFlags, so it must fall inside
                                // that array.
                                if (expandedFlags[header1]) {
                                    headerViewHolder.stdHealthEnter.setImageResource(R.drawable.icon_chevron_down);
                                } else {
                                    headerViewHolder.stdHealthEnter.setImageResource(R.drawable.icon_chevron_up);
                                }

                                // Tapping flips this header's expanded flag and then refreshes,
                                // and the refresh rebinds the chevron. The flag is captured from
                                // header1 at bind time.
                                headerViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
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
                            // A grade id of 0 shows a two-line date instead of a grade label. The
                            // date is testday, or the record's date1 when testday is blank.
                            if (gradeId == 0) {
                                if (!StringUtil.isBlank(date))
                                    headerViewHolder.grade.setText(DateUtil.format(date, "YYY\nMM/dd"));
                                else
                                    headerViewHolder.grade.setText(DateUtil.format(wh.optString("date1"), "YYY\nMM/dd"));

                            } else {
                                headerViewHolder.grade.setText(String.format("%s%s", numerals[gradeId], halfLabels[sem1]));
                            }
                            // Any negative BMI is shown as not measured. Height and weight below
                            // use the exact value -9 for the same purpose. A non-numeric value
                            // throws into the outer catch.
                            headerViewHolder.bmi.setText(Float.parseFloat(bmiValue) < 0 ? "未測量" : bmiValue);
                            headerViewHolder.bmiStatus.setText(bmiIdName);
                            headerViewHolder.whDate.setText(DateUtil.format(date, "YYY-MM-dd"));
                            headerViewHolder.height.setText(Float.parseFloat(heightValue) == -9 ? "未測量" : String.format("%scm", heightValue));
                            headerViewHolder.weight.setText(Float.parseFloat(weightValue) == -9 ? "未測量" : String.format("%skg", weightValue));

                            // A blank bmi_id hides the card. "0" paints it green, and any other
                            // value paints it red.
                            if (StringUtil.isBlank(bmiId)) {
                                headerViewHolder.bmiCard.setVisibility(View.GONE);
                            } else if (bmiId.equals("0")) {
                                headerViewHolder.bmiCard.setVisibility(View.VISIBLE);
                                headerViewHolder.bmiCard.setCardBackgroundColor(Color.parseColor("#3fc67d"));
                            } else {
                                headerViewHolder.bmiCard.setVisibility(View.VISIBLE);
                                headerViewHolder.bmiCard.setCardBackgroundColor(Color.parseColor("#ff806b"));

                            }
                            // The remind icon is hidden only when all three checks fail: reminders
                            // are not allowed, the account type is not "20", and feature 7/8 is
                            // off.
                            if (!HealthUtil.canShowRemind(HealthRecordInfoActivity.this) && !HealthRecordInfoActivity.getUserAccount(HealthRecordInfoActivity.this).getType().equals("20")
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
                                        // Parses bmi_id when the icon is tapped, so a non-numeric
                                        // id throws at that moment rather than during binding.
                                        HealthRecordInfoActivity.showRemindDialog(HealthRecordInfoActivity.this, "wh", bmiId.equals("0"), Integer.parseInt(bmiId) > 0);
                                    }
                                });
                            }

                            try {
                                // The difference is shown only when a previous height or weight
                                // exists. Both default to "0", and that default counts as missing.
                                if (!height1.equals("0") || !weight1.equals("0")) {
                                    // For example a current height of 150.0 and a previous 147.5
                                    // give "2.5cm▴" in green. A decrease is shown as a positive
                                    // amount with ▾ in pink, and no change leaves the text empty.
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

                            if (expandedFlags[header2]) {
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
                                // Any failure in the grade index or the semester parse leaves the
                                // grade text unchanged.
                                headerViewHolder.grade.setText(numerals[HealthUtil.gradeIndex(year6, HealthRecordInfoActivity.getStudentInfo(HealthRecordInfoActivity.this))] + halfLabels[Integer.parseInt(sem6)]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (expandedFlags[header6]) {
                                headerViewHolder.bodyTestBlockImg.setImageResource(R.drawable.icon_chevron_down);
                            } else {
                                headerViewHolder.bodyTestBlockImg.setImageResource(R.drawable.icon_chevron_up);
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
                                } else headerViewHolder.grade.setText(String.format("%s%s", numerals[gradeId1], halfLabels[sem5]));

                                // The whole sight list is built only when at least one naked-eye
                                // value differs from "0". Otherwise only the no-data view is
                                // shown.
                                if (!"0".equals(sight0left) || !"0".equals(sight0right)) {
                                    List blocks = new ArrayList();
                                    JSONObject sightData = new JSONObject();

                                    sightData.put("title_left", "裸視左");
                                    sightData.put("content_left", sight0left);
                                    // A value from -7 up to, but not including, 9 gets the red
                                    // icon, and anything else gets blue. A missing sight0l
                                    // defaults to 0 and so falls in the red range.
                                    if (9F > sight0l && sight0l >= -7F)
                                        sightData.put("res_left", R.drawable.icon_red_sight_remind);
                                    else sightData.put("res_left", R.drawable.icon_blue_sight_remind);
                                    sightData.put("title_right", "裸視右");
                                    sightData.put("content_right", sight0right);
                                    if (9F > sight0r && sight0r >= -7F)
                                        sightData.put("res_right", R.drawable.icon_red_sight_remind);
                                    else sightData.put("res_right", R.drawable.icon_blue_sight_remind);
                                    blocks.add(sightData);

                                    sightData = new JSONObject();
                                    // A row is added only when at least one side is non-zero. When
                                    // only one side has a value, the other side's title and
                                    // content stay empty.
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
                                        // Only the naked-eye row stores res_left and res_right.
                                        // Other rows read 0 here.
                                        int resLeft = data.optInt("res_left");

                                        String titleRight1 = data.optString("title_right");
                                        String contentRight1 = data.optString("content_right");
                                        int resRight = data.optInt("res_right");
                                        // No block ever sets show_right, so this defaults to true
                                        // and the right column is always visible, even when it has
                                        // no data.
                                        boolean showRight = data.optBoolean("show_right", true);

                                        titleLeft.setText(titleLeft1);
                                        contentLeft.setText(contentLeft1);
                                        // The icon is shown when a remind icon exists and
                                        // reminders are allowed. It is also shown whenever the
                                        // account type is "20" or feature 7/8 is on, even for rows
                                        // whose resource is 0.
                                        if ((resLeft > 0 && HealthUtil.canShowRemind(HealthRecordInfoActivity.this)) || HealthRecordInfoActivity.getUserAccount(HealthRecordInfoActivity.this).getType().equals("20") || FeatureFlags.isEnabled(7, 8)) {
                                            imgLeft.setVisibility(View.VISIBLE);
                                            imgLeft.setImageResource(resLeft);
                                        }
                                        else imgLeft.setVisibility(View.GONE);

                                        titleRight.setText(titleRight1);
                                        contentRight.setText(contentRight1);
                                        if ((resRight > 0 && HealthUtil.canShowRemind(HealthRecordInfoActivity.this)) || HealthRecordInfoActivity.getUserAccount(HealthRecordInfoActivity.this).getType().equals("20") || FeatureFlags.isEnabled(7, 8)) {
                                            imgRight.setVisibility(View.VISIBLE);
                                            imgRight.setImageResource(resRight);
                                        }
                                        else imgRight.setVisibility(View.GONE);

                                        if (showRight) right.setVisibility(View.VISIBLE);
                                        else right.setVisibility(View.GONE);

                                        imgLeft.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Passes whether this side's icon is the blue one.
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
                                // When any step above throws, the sight block is forced visible,
                                // possibly with only some rows added.
                                headerViewHolder.sightBlock.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "swim":
                            headerViewHolder.swimBlock.setVisibility(View.VISIBLE);
                            JSONObject swimObject = finalObject.optJSONObject("oridata");
                            String year = swimObject.optString("seyear");//年
                            String swimSem = swimObject.optString("sesem");//學期
                            String rank = swimObject.optString("rank");
                            String saveRank = swimObject.optString("save_rank");

                            try {
                                // Uses the same grade rule as the stdhealth header: seyear minus
                                // the student's year plus one. For example "112" with a year of
                                // "110" gives 3.
                                int yearth = Integer.parseInt(year) - Integer.parseInt(HealthRecordInfoActivity.getStudentInfo(HealthRecordInfoActivity.this).getYear()) + 1;
                                headerViewHolder.grade.setText(String.format("%s%s", numerals[yearth], halfLabels[Integer.parseInt(swimSem)]));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The rank icon and animal name appear only when both rank and
                            // save_rank are present and non-zero. INVISIBLE keeps the space they
                            // take in the layout.
                            if (StringUtil.isBlank(rank) || StringUtil.isBlank(saveRank) || rank.equals("0") || saveRank.equals("0")) {
                                headerViewHolder.blockRankLevel.setVisibility(View.INVISIBLE);
                                headerViewHolder.animalName.setText("");
                            } else {
                                headerViewHolder.blockRankLevel.setVisibility(View.VISIBLE);
                                // Uses the lower of rank and save_rank, so the icon and animal
                                // name follow the weaker level. For example rank 3 and save_rank 2
                                // give index 1. Both arrays are read 1-based, hence the minus one.
                                int r1 = Integer.parseInt(rank) <= Integer.parseInt(saveRank) ? Integer.parseInt(rank) : Integer.parseInt(saveRank);
                                headerViewHolder.blockRankLevel.setImageResource(rankIcons[r1 - 1]);
                                headerViewHolder.animalName.setText(animalNames[r1 - 1]);
                            }
                            // A blank rank means the test was not taken, and "0" means below level
                            // one. Any other value indexes numerals directly.
                            if (StringUtil.isBlank(rank)) headerViewHolder.saveRankText.setText("未測試");
                            else if (rank.equals("0")) headerViewHolder.saveRankText.setText("未達一級");
                            else
                                headerViewHolder.saveRankText.setText(String.format("第%s級", numerals[Integer.parseInt(rank)]));

                            if (StringUtil.isBlank(saveRank)) headerViewHolder.swimRank.setText("未測試");
                            else if (saveRank.equals("0")) headerViewHolder.swimRank.setText("未達一級");
                            else
                                headerViewHolder.swimRank.setText(String.format("第%s級", numerals[Integer.parseInt(saveRank)]));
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
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);

                        String testname = item.optString("testname");
                        String record = item.optString("record", "0");
                        // An empty record is treated as "0", so the time format below still
                        // parses.
                        if ("".equals(record)) record = "0";
                        item.optString("unit");
                        String degree = item.optString("degree");
                        String grade = item.optString("grade", "0");
                        // An empty grade becomes "0", and "0" means no PR text, no question icon
                        // and no click target.
                        if ("".equals(grade)) grade = "0";

                        String temp;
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
                            // Any other test is treated as a time in seconds and shown as
                            // minutes'seconds", with the seconds padded to two digits. For example
                            // record "125" gives 2'05". A non-numeric record throws here, and the
                            // outer catch then ends binding of this row.
                            temp = Integer.parseInt(record) / 60 + "'" + (Integer.parseInt(record) % 60 < 10 ? "0" + Integer.parseInt(record) % 60 : Integer.parseInt(record) % 60) + "\"";
                        }


                        content += String.format("%s %s\n", testname, temp);

                        if (testname.contains("坐姿")) degree_color[i] = "柔軟度";
                        else if (testname.contains("跳遠")) degree_color[i] = "瞬發力";
                        else if (testname.contains("起坐")) degree_color[i] = "肌肉適能";
                        else if (testname.contains("捲腹")) degree_color[i] = "肌肉適能";
                        else if (testname.contains("漸速")) degree_color[i] = "心肺適能";
                        else degree_color[i] = "心肺適能";


                        // Builds one fitness line as "testname<tab><tab>degree<3 spaces>PR grade<2
                        // spaces>", with a newline before every line but the first. For example
                        // testname "A", degree "金牌", grade "80" gives "A\t\t金牌   PR 80  ". The
                        // medal and question-mark image spans below depend on this exact spacing,
                        // so keep the spaces in step with their offsets.
                        String detail = String.format("%s%s\t\t%s   %s  ", i == 0 ? "" : "\n", testname, degree, grade.equals("0") ? "" : String.format("PR %s", grade));
                        SpannableString ss = new SpannableString(detail);
                        // The colour runs from the start of the degree text to the end of the
                        // line, so the PR text is tinted as well. An empty degree matches at index
                        // 0, which colours the whole line.
                        int start = detail.indexOf(degree);
                        int end = detail.length();
                        if (degree.contains("金")) {
                            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ff8900")), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            Bitmap reDrawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_gold);
                            // Medal icons are scaled to the half picture size, so they sit on the
                            // text baseline at line height.
                            Bitmap reSizeBitmap = PermissionUtil.resize(reDrawableBitmap, (int) getResources().getDimension(R.dimen.pic_size_half));
                            // The medal image replaces the single space two characters before
                            // "PR", which is the middle of the three spaces after the degree. This
                            // offset assumes "PR" appears in the line.
                            ss.setSpan(new ImageSpan(HealthRecordInfoActivity.this, reSizeBitmap, DynamicDrawableSpan.ALIGN_BASELINE), detail.indexOf("PR") - 2, detail.indexOf("PR") - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        } else if (degree.contains("銀")) {
                            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#575a5a")), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            Bitmap reDrawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_silver);
                            Bitmap reSizeBitmap = PermissionUtil.resize(reDrawableBitmap, (int) getResources().getDimension(R.dimen.pic_size_half));
                            ss.setSpan(new ImageSpan(HealthRecordInfoActivity.this, reSizeBitmap, DynamicDrawableSpan.ALIGN_BASELINE), detail.indexOf("PR") - 2, detail.indexOf("PR") - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        } else if (degree.contains("銅")) {
                            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#d77c00")), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            Bitmap reDrawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_copper);
                            Bitmap reSizeBitmap = PermissionUtil.resize(reDrawableBitmap, (int) getResources().getDimension(R.dimen.pic_size_half));
                            ss.setSpan(new ImageSpan(HealthRecordInfoActivity.this, reSizeBitmap, DynamicDrawableSpan.ALIGN_BASELINE), detail.indexOf("PR") - 2, detail.indexOf("PR") - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        } else ss.setSpan(new ForegroundColorSpan(Color.parseColor("#00d7ba")), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        if (!grade.equals("0")) {
                            Bitmap reDrawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_question_blue_bg2);
                            Bitmap reSizeBitmap = PermissionUtil.resize(reDrawableBitmap, (int) getResources().getDimension(R.dimen.pic_size_half));
                            // The question-mark image replaces the last trailing space. The same
                            // one-character range is made clickable below, so the icon is what the
                            // user taps.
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
                    // MATCH_PARENT with weight 1 makes the inflated block fill its container.
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    // Earlier inflated content is removed first, so rebinding a reused holder does
                    // not stack layouts.
                    bodyTestViewHolder.blockBodyTestContainer.removeAllViews();
                    bodyTestViewHolder.blockBodyTestContainer.addView(layout);
                    HealthUtil.bindBodyTest(HealthRecordInfoActivity.this, inflater, finalObject, layout, null);

                    // ClickableSpan only receives taps when the TextView has a LinkMovementMethod.
                    // Without it the PR question icon does nothing.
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

                    // The evaluation text uses bmi_id_name as it is, including any "體重" it
                    // contains.
                    chartViewHolder.tvEvaluate.setText(String.format("綜合評估：%s", bmi_id_name));//跟據BMI轉換的表示文字

                    LinearLayout layout = (LinearLayout) LayoutInflater.from(HealthRecordInfoActivity.this).inflate(R.layout.item_health_block_wh, null);
                    View view = layout.findViewById(R.id.view);

                    ViewStyler.with(HealthRecordInfoActivity.this).color("#ffffff").radius(60).applyTo(view);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    chartViewHolder.blockWhContainer.removeAllViews();
                    chartViewHolder.blockWhContainer.addView(layout);
                    JSONObject wh = new JSONObject();
                    // bindWh reads the record under a "wh" key, so the flat item is wrapped before
                    // the call.
                    wh.put("wh", finalObject);

                    HealthUtil.bindWh(HealthRecordInfoActivity.this, wh, layout, 3);

                    // Only the item at position 1 draws the growth chart. Every other chart row
                    // hides the chart container.
                    if (position == 1) {
                        chartViewHolder.chartContainer.setVisibility(View.VISIBLE);
                        HealthUtil.drawChart(HealthRecordActivity.growthStandards, finalObject, HealthRecordInfoActivity.getChartData(HealthRecordInfoActivity.this), chartViewHolder.lineChart);
                    } else {
                        chartViewHolder.chartContainer.setVisibility(View.GONE);
                    }

                } else if (viewType == 3) {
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

                    float deviceWidth = ViewStyler.with(HealthRecordInfoActivity.this).dimen(R.dimen.margin_double);
                    float titleWidth = ViewStyler.with(HealthRecordInfoActivity.this).dimen(R.dimen.margin);
                    LinearLayout.LayoutParams parInfoRootParam = (LinearLayout.LayoutParams) injuryViewHolder.contentLayout.getLayoutParams();
                    // Both dimension values are converted with dpToPx before they are used as
                    // margins.
                    parInfoRootParam.topMargin = Math.round(ViewUtils.dpToPx(titleWidth, HealthRecordInfoActivity.this));
                    parInfoRootParam.setMarginEnd(Math.round(ViewUtils.dpToPx(deviceWidth, HealthRecordInfoActivity.this)));


                    // The form time is preferred, and the record date is used when the form time
                    // is empty.
                    injuryViewHolder.time.setText(DateUtil.format(reportTime.equals("") ? testTime : reportTime, "YYY-MM-dd(E)HH:mm"));
                    injuryViewHolder.time.setTypeface(injuryViewHolder.time.getTypeface(), Typeface.BOLD);

                    // An empty place or "0" hides the row, and "99" means other. Any other value
                    // is an index into HealthUtil.places, followed by the memo in parentheses.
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
                    // Each character of bodyparts is a flag, and '1' at index i adds
                    // HealthUtil.bodyParts[i]. Indexes 1, 10 and 12 get a side suffix from their
                    // two-character memo: "10" means left, "01" right and "11" both. Any other
                    // memo adds nothing.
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

                        // Drops the leading "、" that every appended entry starts with. The same is
                        // done for the other lists below.
                        injuryViewHolder.bodyParts.setText(bodyPartsContent.substring(1));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            injuryViewHolder.bodyParts.isSingleLine();
                        }
                    }
                    if (!StringUtil.isBlank(injuryMemo)) {
                        injuryMemo = String.format("(%s)", injuryMemo);
                    }

                    String injuryContent = "";
                    for (int i = 0; i < injuryStatus.length(); i++) {
                        boolean bool = injuryStatus.charAt(i) == '1';
                        if (bool) {
                            injuryContent += String.format("、%s", HealthUtil.injuryTypes[i]);
                            // The free-text memo is appended only after the last injury type, and
                            // only when that flag is set.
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
                        injuryViewHolder.bodyState.setText(bodyContent.substring(1));
                    }

                    if (!StringUtil.isBlank(symptomMemo)) {
                        symptomMemo = String.format("(%s)", symptomMemo);
                    }

                    String symptomContent = "";
                    for (int i = 0; i < symptom.length(); i++) {
                        boolean bool = symptom.charAt(i) == '1';
                        if (bool) {
                            symptomContent = symptomContent.concat(String.format("、%s", HealthUtil.symptoms[i]));
                            // Index 3 is followed by the rest time, and the memo goes after the
                            // last symptom when that index is not 3. Rest is shown in minutes
                            // below 60, as whole hours when it divides evenly, and otherwise as
                            // hours and minutes. For example 45 gives "45分鐘", 120 gives "2小時" and
                            // 90 gives "1小時30分鐘".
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
                        injuryViewHolder.moduleState.setText(module_state);
                    }


                    // 產生離開時間的文字
                    if (StringUtil.isBlank(leaveTime) || leaveTime.startsWith("0000", 8)) {   // 空值或未填，不顯示
                        injuryViewHolder.leaveTime.setVisibility(View.GONE);
                    } else {
                        injuryViewHolder.leaveTime.setVisibility(View.VISIBLE);
                        // The wording depends on whether the built symptom text mentions a parent
                        // taking the student home. The symptom text must therefore be built before
                        // this step.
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

                    String finalMemo = memo;

                    // 回覆者資訊，家長與學生不顯示
                    String replyUser = HealthUtil.getReplyUser(HealthRecordInfoActivity.this, signIdno, parVerifyTime);
                    // Reply information is hidden for parent and student roles, and also when no
                    // reply user is resolved.
                    if ("par".equals(HealthRecordInfoActivity.getUserAccount(HealthRecordInfoActivity.this).getRole()) || "std".equals(HealthRecordInfoActivity.getUserAccount(HealthRecordInfoActivity.this).getRole()) || StringUtil.isBlank(replyUser)) {
                        injuryViewHolder.replyUser.setVisibility(View.GONE);
                    } else {
                        injuryViewHolder.replyUser.setVisibility(View.VISIBLE);
                        injuryViewHolder.replyUser.setText(replyUser);
                    }

                    // A flagged record tints the whole row. The else branch restores white,
                    // because a reused holder may still show the tint.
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

                        // photo_paths is a comma-separated list, and each path gets its own
                        // inflated item after the old ones are cleared.
                        String[] photoPathList = photoPaths.split(",");
                        for (String photoPath : photoPathList) {
                            View photo = inflater.inflate(R.layout.item_photo, null);
                            HealthUtil.loadPhoto(HealthRecordInfoActivity.this, photo, photoPath);
                            injuryViewHolder.photo.addView(photo);
                        }
                    }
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
                // Any exception logs the item and stops binding this row at the step that failed.
                // Views already set keep their values.
                AppLog.debug(HealthRecordInfoActivity.getTag(HealthRecordInfoActivity.this), "object = " + finalObject);
                e.printStackTrace();
            }
        }
    }
    //endregion

}
