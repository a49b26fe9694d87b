/*
 * Derives, from the signed-in user's profile, whether the school's type list includes senior or
 * preschool codes, and builds a per-year record of year number, access and type so a grade code
 * can be named. initSchoolType must run first: it sets the static flags and yearSchtypeMap. Until
 * then the map is null, so isYearSenior and getSchoolTypeName throw NullPointerException. A year's
 * senior status comes from that year's own stored type, not from the flags.
 */
package app.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

public abstract class SchoolTypeUtils {

    /**
     * Set only by initSchoolType: "pure" means the matching code is the only type, "mix" that it
     * is one of several, and "has" that either holds.
     */
    static boolean isPureSenior;
    static boolean isMixSenior;
    static boolean hasSenior;

    static boolean isPurePreschool;
    static boolean isMixPreschool;
    static boolean hasPreschool;

    /**
     * Upper-cased year number mapped to a JSONObject with that year's number, access and type
     * strings; rebuilt on each initSchoolType call.
     */
    public static Map yearSchtypeMap;

    private static String logTag = "SchoolTypeUtils";

    public static void initSchoolType() {
        UserProfile profile = AccountManager.getInstance().getUserProfile();
        AppLog.log(logTag, "schoolyearno=" + profile.getSchoolYearNo());
        AppLog.log(logTag, "schoolyearaccess=" + profile.getSchoolYearAccess());
        AppLog.log(logTag, "schoolyeartype=" + profile.getSchoolYearType());
        final String omeMask = profile.getSchoolTypeStr();
        final List<String> schoolTypeStrArray = GlobalConfig.getInstance().decodeBitmask(omeMask);
        AppLog.log(logTag, "schoolTypeStrArray=" + schoolTypeStrArray);

        // Example: types ["4","32"] make isMixSenior and isMixPreschool true and both pure flags
        // false, while ["32"] alone makes only isPurePreschool true.
        isPureSenior = hasSeniorType(schoolTypeStrArray) && schoolTypeStrArray.size() == 1;
        isMixSenior = hasSeniorType(schoolTypeStrArray) && schoolTypeStrArray.size() > 1;

        isPurePreschool = hasPreschoolType(schoolTypeStrArray) && schoolTypeStrArray.size() == 1;
        isMixPreschool = hasPreschoolType(schoolTypeStrArray) && schoolTypeStrArray.size() > 1;

        hasSenior = isPureSenior || isMixSenior;
        hasPreschool = isPurePreschool || isMixPreschool;

        AppLog.log(logTag, "isPureSenior=" + isPureSenior);
        AppLog.log(logTag, "isMixSenior=" + isMixSenior);
        AppLog.log(logTag, "hasSenior=" + hasSenior);

        AppLog.log(logTag, "isPurePreschool=" + isPurePreschool);
        AppLog.log(logTag, "isMixPreschool=" + isMixPreschool);
        AppLog.log(logTag, "hasPreschool=" + hasPreschool);

        yearSchtypeMap = new HashMap();

        // The three comma lists are matched by position and the loop follows the year list. A
        // shorter access or type list leaves "" at the missing positions, which is logged, and
        // entries beyond the year count are ignored; e.g. years "1,2" with types "1" store type ""
        // for year 2.
        String[] years = profile.getSchoolYearNo().split(",");
        String[] accesses = profile.getSchoolYearAccess().split(",");
        String[] schtypes = profile.getSchoolYearType().split(",");

        for (int i = 0; i < years.length; i++) {
            String sy = years.length > i ? years[i] : "";
            String sa = accesses.length > i ? accesses[i] : "";
            String st = schtypes.length > i ? schtypes[i] : "";
            if (StringUtil.isBlank(sy) || StringUtil.isBlank(sa) || StringUtil.isBlank(st)) {
                AppLog.log(logTag, String.format("Error. %d > schoolyearno=%s, schoolyearaccess=%s, schoolyeartype=%s", i, sy, sa, st));
            }
            JSONObject data = new JSONObject();
            try {
                data.put("schoolyearno", sy);
                data.put("schoolyearaccess", sa);
                data.put("schoolyeartype", st);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // The upper-cased key matches the lookup in isYearSenior, so "a" and "A" find the same
            // record; a repeated year replaces the earlier one.
            yearSchtypeMap.put(sy.toUpperCase(), data);
        }

        AppLog.log(logTag, "yearSchtypeMap=" + yearSchtypeMap);
    }

    /**
     * Years 1 to 3 depend on that year's stored type, A to C give senior names in either case, 0
     * is preschool, and any other value gives an empty string.
     */
    public static String getSchoolTypeName(String schoolYear) {
        String schoolTypeName = "";
        boolean isSenior = isYearSenior(schoolYear);
        switch (schoolYear) {
            case "0":
                schoolTypeName = "幼兒園";
                break;
            case "1":
                schoolTypeName = isSenior ? "高一" : "一年級";
                break;
            case "2":
                schoolTypeName = isSenior ? "高二" : "二年級";
                break;
            case "3":
                schoolTypeName = isSenior ? "高三" : "三年級";
                break;
            case "4":
                schoolTypeName = "四年級";
                break;
            case "5":
                schoolTypeName = "五年級";
                break;
            case "6":
                schoolTypeName = "六年級";
                break;
            case "7":
                schoolTypeName = "國一";
                break;
            case "8":
                schoolTypeName = "國二";
                break;
            case "9":
                schoolTypeName = "國三";
                break;
            case "A":
            case "a":
                schoolTypeName = "高一";
                break;
            case "B":
            case "b":
                schoolTypeName = "高二";
                break;
            case "C":
            case "c":
                schoolTypeName = "高三";
                break;
        }
        return schoolTypeName;
    }

    // 判斷是否有學前課程
    private static boolean hasPreschoolType(List<String> schoolTypeStrArray) {
        boolean hasPreschool = false;
        for (String st : schoolTypeStrArray) {
            if ("32".equals(st)) {
                hasPreschool = true;
                break;
            }
        }
        return hasPreschool;
    }

    // 判斷是否有高中課程
    private static boolean hasSeniorType(List<String> schoolTypeStrArray) {
        boolean hasSenior = false;
        for (String st : schoolTypeStrArray) {
            if ("4".equals(st) || "8".equals(st) || "16".equals(st) || "256".equals(st) || "512".equals(st)) {
                hasSenior = true;
                break;
            }
        }
        return hasSenior;
    }

    /**
     * 判斷是否為高中年級
     */
    public static boolean isYearSenior(String schoolYear) {
        // A year missing from the map gets an empty object, so optString yields "" and the result
        // is false.
        final JSONObject schoolTypeData = (JSONObject) yearSchtypeMap.getOrDefault(schoolYear.toUpperCase(), new JSONObject());
        AppLog.log(logTag, "isYearSenior=" + schoolTypeData + ", " + schoolYear.toUpperCase());
        final String schoolType = schoolTypeData.optString("schoolyeartype");
        // Same set of type codes that hasSeniorType treats as senior.
        return "4".equals(schoolType) || "8".equals(schoolType) || "16".equals(schoolType) || "256".equals(schoolType) || "512".equals(schoolType);
    }
}
