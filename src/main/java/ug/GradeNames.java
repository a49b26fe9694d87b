package ug;

/** A grade number's name ("1" gives 一年級 ... "9" gives 九年級); "" for any other. */
public final class GradeNames {

    private static final String[] NAMES = {"一", "二", "三", "四", "五", "六", "七", "八", "九"};

    private GradeNames() {
    }

    public static String getName(String gradeNo) {
        if (gradeNo == null || !gradeNo.matches("[1-9]")) {
            return "";
        }
        return NAMES[Integer.parseInt(gradeNo) - 1] + "年級";
    }
}
