package health;

import android.content.Context;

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
}
