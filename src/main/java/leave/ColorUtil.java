package leave;

import org.json.JSONObject;

/**
 * Roll call and leave's colours and names: the colour of a leave type (abslib code), whether a
 * leave slip may still be cancelled, a grade's name, and the roll call screen's function tags
 * (roll call, leave, and morning check once the options turn it on).
 */
public final class ColorUtil {

    private static final String DEFAULT_COLOR = "#9e9e9e";

    private static boolean morningCheck;

    private ColorUtil() {
    }

    /** The colour of a leave type: "A" absent without leave, "B" personal, "C" late ... */
    public static String getColor(String abslib) {
        switch (abslib == null ? "" : abslib.toUpperCase()) {
            case "A":
                return "#e54b4a";
            case "B":
                return "#f5a623";
            case "C":
                return "#ff7043";
            case "D":
                return "#2f82b5";
            case "E":
                return "#4a8343";
            case "F":
                return "#8e44ad";
            case "G":
                return "#20a8b4";
            default:
                return DEFAULT_COLOR;
        }
    }

    public static String getLibColor(String abslib) { return getColor(abslib); }

    /** A slip may be cancelled while it is not cancelled yet and not returned. */
    public static boolean isCancelable(JSONObject slip) {
        return slip != null && !"1".equals(slip.optString("del")) && !"2".equals(slip.optString("sign_status"));
    }

    public static boolean canCancel(JSONObject slip) { return isCancelable(slip); }

    /** "1" gives "一年級" ... "12" gives "十二年級"; a code that is no grade number gives "". */
    public static String toGradeName(String grade) {
        String[] names = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};
        try {
            int number = Integer.parseInt(grade.trim());
            return number >= 1 && number <= names.length ? names[number - 1] + "年級" : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Whether the options turned the morning check on for this account. The morning check page
     * serves every roll call type (the screen picks its view by type), so the type changes nothing.
     */
    public static void setMorningCheck(String rollcallType, boolean on) {
        morningCheck = on;
    }

    /** The roll call screen's function tags, in the order of its pages. */
    public static String[] getTagNames() {
        return morningCheck ? new String[]{"點名", "請假", "晨間檢查"} : new String[]{"點名", "請假"};
    }
}
