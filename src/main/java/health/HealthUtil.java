package health;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.json.JSONArray;

import java.util.Locale;

import account.AccountManager;
import app.core.GlobalConfig;
import model.StudentInfo;
import model.UserProfile;
import tw.com.ischool.ntpc.R;
import xj.ClassInfo;

/**
 * Titles and texts shared by the student-health screens.
 */
public class HealthUtil {

    private static final HealthUtil INSTANCE = new HealthUtil();

    public static HealthUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The navigation-bar title of a health screen: a teacher's class list reads "學生健康資料",
     * the other screens "健康資料".
     */
    public String getTitle(Context context, boolean classList) {
        return classList ? "學生健康資料" : "健康資料";
    }

    /** True when the account's school runs the vision module ("web-sight"): the health screens then show its tabs and texts. */
    public static boolean isSightEnabled(Context context) {
        return GlobalConfig.getInstance().hasModule("web-sight");
    }

    /** The health Q&A's questions of one subject ("sight", "tooth" or "health"): id, question, answer. */
    public List<JSONObject> getQuestions(String subject) {
        String[][] rows;
        switch (subject) {
            case "sight":
                rows = new String[][]{
                        {"近距離用眼多久要休息？", "每用眼30分鐘，休息10分鐘，望遠處放鬆眼睛。"},
                        {"每天要有多少戶外活動？", "每天戶外活動120分鐘以上，有助預防近視。"},
                        {"視力檢查不良怎麼辦？", "請持通知單至眼科診所複檢，並依醫師建議矯正。"}};
                break;
            case "tooth":
                rows = new String[][]{
                        {"每天要刷幾次牙？", "早晚及餐後都要刷牙，睡前刷牙最重要。"},
                        {"牙線要怎麼用？", "每天至少使用一次牙線，清潔牙刷刷不到的牙縫。"},
                        {"多久要看一次牙醫？", "每半年定期檢查牙齒並塗氟，預防齲齒。"}};
                break;
            default:
                rows = new String[][]{
                        {"什麼是健康體位？", "BMI介於同年齡正常範圍內，就是健康體位。"},
                        {"怎麼維持健康體位？", "均衡飲食、少喝含糖飲料，每天運動60分鐘。"},
                        {"睡眠要多久？", "國小學童每天應睡足9至12小時。"}};
                break;
        }
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            try {
                list.add(new JSONObject().put("id", i + 1).put("question", rows[i][0]).put("answer", rows[i][1]));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /** A hepatitis B test's reading by its result code: 0 陰性, 1 陽性, other (9: not tested) 未受檢. */
    public static String resultLabel(int result) {
        switch (result) {
            case 0: return "陰性";
            case 1: return "陽性";
            default: return "未受檢";
        }
    }

    public static String resultName(int result) { return resultLabel(result); }

    /** Grade names by grade number (1 to 12): "一" ... "十二". */
    public static final String[] gradeNames = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};

    /** The job titles that mark a health-care record as read by the director and the team leader. */
    public static final String directorRole = "學務主任";
    public static final String teamLeaderRole = "衛生組長";

    /** The codes of a health-care visit (健康照護) record, by index: where, which body parts, what injury, how the body was, what was done. */
    public static final String[] places = {"", "教室", "走廊", "操場", "遊戲器材", "樓梯", "廁所", "專科教室", "校外"};
    public static final String[] bodyParts = {"頭部", "眼", "耳", "鼻", "口腔", "頸部", "胸部", "腹部", "背部", "臀部", "上肢", "手部", "下肢", "足部"};
    public static final String[] injuryTypes = {"擦傷", "挫傷", "割裂傷", "扭傷", "骨折", "燙傷", "咬傷", "其他"};
    public static final String[] bodyStates = {"發燒", "頭痛", "腹痛", "嘔吐", "腹瀉", "其他"};
    public static final String[] symptoms = {"傷口處理", "冰敷", "熱敷", "休息觀察", "通知家長", "送醫", "其他"};

    /** The account's class with this code (grade and class number, e.g. "305"); a class named by its code when the account lacks it. */
    public static ClassInfo getClassInfo(Context context, String classCode) {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        JSONArray classes = user == null ? new JSONArray() : user.getList("classes");
        for (int i = 0; i < classes.length(); i++) {
            JSONObject cls = classes.optJSONObject(i);
            if (cls != null && classCode.equals(cls.optString("clsno"))) return new ClassInfo(cls);
        }
        try {
            return new ClassInfo(new JSONObject().put("clsno", classCode).put("clsname", classCode));
        } catch (JSONException e) {
            return new ClassInfo(new JSONObject());
        }
    }

    /** How far the account may see a health module ("stdhealth", "web-health"): the module's status, 0 without it. */
    public static int getModuleAccess(Context context, String progNameEn, boolean isParent) {
        JSONObject module = GlobalConfig.getInstance().getModules().get(progNameEn);
        return module == null ? 0 : module.optInt("status");
    }

    /** The sport and drink links are for the schools that run that programme ("web-chiayi-sport"). */
    public static boolean isSportInfoHidden(Context context) {
        return !GlobalConfig.getInstance().hasModule("web-chiayi-sport");
    }

    /** The tooth and sight care reminders show where the school runs the vision module. */
    public static boolean isTeeRemindAllowed(Context context) {
        return isSightEnabled(context);
    }

    public static boolean canShowRemind(Context context) {
        return isTeeRemindAllowed(context);
    }

    /** A grade as a number: "a", "b", "c" (senior high) are 10 to 12. */
    static int gradeNumber(String grade) {
        switch (grade.toLowerCase(Locale.ROOT)) {
            case "a": return 10;
            case "b": return 11;
            case "c": return 12;
            default: return Integer.parseInt(grade);
        }
    }

    /** The school year the student was in grade 1: school year 113 in grade 3 gives 111. */
    public static int getYears(String schoolYear, StudentInfo student) {
        return Integer.parseInt(schoolYear) - gradeNumber(student.getGrade()) + 1;
    }

    /** The student's grade in the given school year (1 to 12), from the current year and grade. */
    public static int getGradeIndex(String seyear, StudentInfo student) {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        int index = gradeNumber(student.getGrade()) - (Integer.parseInt(user.getSchoolYear()) - Integer.parseInt(seyear));
        return Math.max(0, Math.min(12, index));
    }

    public static int gradeIndex(String seyear, StudentInfo student) { return getGradeIndex(seyear, student); }

    /**
     * Fills a height/weight block (item_health_block_wh) from a measurement: data's "wh" (height,
     * weight, bmi2) and, when it has one, "sight" (sight0l2, sight0r2, the left and right eye).
     */
    public static void fillWhBlock(Context context, JSONObject data, LinearLayout block, int mode) {
        JSONObject wh = data.optJSONObject("wh") == null ? new JSONObject() : data.optJSONObject("wh");
        JSONObject sight = data.optJSONObject("sight");
        ((TextView) block.findViewById(R.id.tv_block_height)).setText(measure(wh.optString("height"), "cm"));
        ((TextView) block.findViewById(R.id.tv_block_weight)).setText(measure(wh.optString("weight"), "kg"));
        ((TextView) block.findViewById(R.id.tv_block_bmi)).setText(measure(wh.optString("bmi2"), ""));
        View sightRow = block.findViewById(R.id.linear_block_sight);
        if (sight == null) {
            sightRow.setVisibility(View.GONE);
        } else {
            sightRow.setVisibility(View.VISIBLE);
            ((TextView) block.findViewById(R.id.tv_block_sight)).setText(String.format("左眼 %s　右眼 %s", sight.optString("sight0l2"), sight.optString("sight0r2")));
        }
    }

    public static void bindWh(Context context, JSONObject data, LinearLayout block, int mode) { fillWhBlock(context, data, block, mode); }
    public static void bindHealthBlock(Context context, JSONObject data, LinearLayout block, int mode) { fillWhBlock(context, data, block, mode); }

    /** A measure with its unit; blank, 0 or -9 (not measured) read "未測量". */
    private static String measure(String value, String unit) {
        if (value.isEmpty() || value.equals("-9") || value.equals("0")) return "未測量";
        return value + unit;
    }

    /** The fitness tests of a body-test record: key of the result, its name, its unit. */
    private static final String[][] FITNESS = {
            {"sitreach", "坐姿體前彎", "公分"}, {"jump", "立定跳遠", "公分"}, {"situp", "仰臥起坐", "次"}, {"run", "心肺耐力", "秒"}};

    /** Fills a body-test block (item_health_block_bodytest): one row a test, its result and PR value. */
    public static void fillBodyTestBlock(Context context, LayoutInflater inflater, JSONObject test, LinearLayout block, StudentInfo student) {
        LinearLayout rows = block.findViewById(R.id.linear_items);
        rows.removeAllViews();
        for (String[] item : FITNESS) {
            if (!test.has(item[0])) continue;
            TextView row = new TextView(context);
            row.setTextColor(Color.parseColor("#5a5a5a"));
            String pr = test.optString(item[0] + "_pr");
            row.setText(String.format("%s %s%s%s", item[1], test.optString(item[0]), item[2], pr.isEmpty() ? "" : String.format(" (PR %s)", pr)));
            rows.addView(row);
        }
    }

    public static void bindBodyTest(Context context, LayoutInflater inflater, JSONObject test, LinearLayout block, StudentInfo student) {
        fillBodyTestBlock(context, inflater, test, block, student);
    }

    /** What a fitness test measures, for its PR note. */
    public String describe(String testName) {
        switch (testName) {
            case "坐姿體前彎": return "柔軟度";
            case "立定跳遠": return "瞬發力";
            case "仰臥起坐": return "肌耐力";
            case "心肺耐力": return "心肺耐力";
            default: return testName;
        }
    }

    /**
     * The height chart: the student's heights by age (whRows: age, height) against the median
     * (pr50) heights of the growth standards for the student's sex.
     */
    public static void drawChart(JSONObject growthStandards, JSONObject item, JSONArray whRows, LineChart chart) {
        List<Entry> own = new ArrayList<>();
        for (int i = 0; whRows != null && i < whRows.length(); i++) {
            JSONObject row = whRows.optJSONObject(i);
            own.add(new Entry((float) row.optDouble("age", 0), (float) row.optDouble("height", 0)));
        }
        JSONObject standards = growthStandards == null ? new JSONObject() : growthStandards;
        JSONObject map = standards.optJSONObject("1".equals(item.optString("sexid")) ? "male_height_map" : "female_height_map");
        JSONArray pr50 = map == null ? null : map.optJSONArray("pr50");
        List<Entry> median = new ArrayList<>();
        for (int i = 0; pr50 != null && i < pr50.length(); i++) {
            JSONObject row = pr50.optJSONObject(i);
            median.add(new Entry((float) row.optDouble("age", 0), (float) row.optDouble("value", 0)));
        }
        LineDataSet ownSet = new LineDataSet(own, "身高");
        ownSet.setColor(Color.parseColor("#ff806b"));
        LineDataSet medianSet = new LineDataSet(median, "同齡中位數");
        medianSet.setColor(Color.parseColor("#3fc67d"));
        chart.setData(new LineData(ownSet, medianSet));
        chart.invalidate();
    }

    /** Care advice (title, subtitle, numbered items) after a tooth check: normal or not. */
    public static JSONObject getToothAdvice(Context context, boolean isNormal) {
        return advice(isNormal ? "口腔檢查正常" : "口腔檢查需複檢", isNormal ? "請繼續保持良好的潔牙習慣" : "請持通知單盡快至牙科複檢",
                "每天早晚刷牙，睡前一定要刷", "每天使用牙線清潔牙縫", "少吃甜食、少喝含糖飲料", "每半年定期檢查牙齒並塗氟");
    }

    /** Care advice after a sight check: normal or not. */
    public static JSONObject getSightAdvice(Context context, boolean isNormal) {
        return advice(isNormal ? "視力檢查正常" : "視力檢查需複檢", isNormal ? "" : "請持通知單至眼科診所複檢",
                "每天戶外活動120分鐘以上", "近距離用眼每30分鐘休息10分鐘", "閱讀時保持35公分以上距離", "每半年定期檢查視力");
    }

    /** Care advice after a height/weight check: "normal", "fat" or "thin". */
    public static JSONObject getBodyAdvice(Context context, String kind) {
        switch (kind) {
            case "fat":
                return advice("體位過重", "調整飲食並增加活動量", "少喝含糖飲料，多喝白開水", "每天運動60分鐘", "三餐定時定量，少吃油炸食物");
            case "thin":
                return advice("體位過輕", "均衡飲食，增加營養", "三餐吃飽，多吃蛋白質食物", "規律作息，睡眠充足", "適度運動，增強體力");
            default:
                return advice("健康體位", "請繼續保持", "均衡飲食", "每天運動60分鐘", "睡眠充足");
        }
    }

    private static JSONObject advice(String title, String subtitle, String... items) {
        JSONObject advice = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (int i = 0; i < items.length; i++) list.put(new JSONObject().put("index", i + 1).put("cnt", items[i]));
            advice.put("title", title).put("subtitle", subtitle).put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return advice;
    }

    /** A health-care record's state in the care module ("module_state"), "" when it has none. */
    public static String getModuleState(JSONObject record) {
        return record.optString("module_state");
    }

    /** Who answered a health-care notice and when: the parent's reply time, "" before the parent read it. */
    public static String getReplyUser(Context context, String signIdno, String parVerifyTime) {
        if (parVerifyTime == null || parVerifyTime.isEmpty() || parVerifyTime.startsWith("0000")) return "";
        return String.format("家長已於%s簽閱", util.DateUtil.format(parVerifyTime, "YYY-MM-dd HH:mm"));
    }

    /** Shows a record's photo (a path on the school server) in a photo item (item_photo). */
    public static void loadPhoto(Context context, View photo, String path) {
        Glide.with(context).load(GlobalConfig.getInstance().getServerUrl() + path).into((ImageView) photo.findViewById(R.id.img));
    }

    /** The height-and-weight figure's clothes, one set of 16 poses a colour (HealthPlayActivity's 服裝樣式). */
    public static final int[] yellowClothes = {R.drawable.img_clothes_yellow_1, R.drawable.img_clothes_yellow_2, R.drawable.img_clothes_yellow_3, R.drawable.img_clothes_yellow_4, R.drawable.img_clothes_yellow_5, R.drawable.img_clothes_yellow_6, R.drawable.img_clothes_yellow_7, R.drawable.img_clothes_yellow_8, R.drawable.img_clothes_yellow_9, R.drawable.img_clothes_yellow_10, R.drawable.img_clothes_yellow_11, R.drawable.img_clothes_yellow_12, R.drawable.img_clothes_yellow_13, R.drawable.img_clothes_yellow_14, R.drawable.img_clothes_yellow_15, R.drawable.img_clothes_yellow_16};
    public static final int[] redClothes = {R.drawable.img_clothes_red_1, R.drawable.img_clothes_red_2, R.drawable.img_clothes_red_3, R.drawable.img_clothes_red_4, R.drawable.img_clothes_red_5, R.drawable.img_clothes_red_6, R.drawable.img_clothes_red_7, R.drawable.img_clothes_red_8, R.drawable.img_clothes_red_9, R.drawable.img_clothes_red_10, R.drawable.img_clothes_red_11, R.drawable.img_clothes_red_12, R.drawable.img_clothes_red_13, R.drawable.img_clothes_red_14, R.drawable.img_clothes_red_15, R.drawable.img_clothes_red_16};
    public static final int[] blueClothes = {R.drawable.img_clothes_blue_1, R.drawable.img_clothes_blue_2, R.drawable.img_clothes_blue_3, R.drawable.img_clothes_blue_4, R.drawable.img_clothes_blue_5, R.drawable.img_clothes_blue_6, R.drawable.img_clothes_blue_7, R.drawable.img_clothes_blue_8, R.drawable.img_clothes_blue_9, R.drawable.img_clothes_blue_10, R.drawable.img_clothes_blue_11, R.drawable.img_clothes_blue_12, R.drawable.img_clothes_blue_13, R.drawable.img_clothes_blue_14, R.drawable.img_clothes_blue_15, R.drawable.img_clothes_blue_16};
    public static final int[] greenClothes = {R.drawable.img_clothes_green_1, R.drawable.img_clothes_green_2, R.drawable.img_clothes_green_3, R.drawable.img_clothes_green_4, R.drawable.img_clothes_green_5, R.drawable.img_clothes_green_6, R.drawable.img_clothes_green_7, R.drawable.img_clothes_green_8, R.drawable.img_clothes_green_9, R.drawable.img_clothes_green_10, R.drawable.img_clothes_green_11, R.drawable.img_clothes_green_12, R.drawable.img_clothes_green_13, R.drawable.img_clothes_green_14, R.drawable.img_clothes_green_15, R.drawable.img_clothes_green_16};

    /** The health screens' bar colour. */
    public int getBarStyle(Context context, boolean classList) {
        return tw.com.gartavan.app.scss12.schapp.pub.NavigationBar.resolveBarColor();
    }
}
