package app.util;

import android.content.Context;

/** ViewUtils' unit conversion under the name the scholarship list uses. */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static float pxToDp(float px, Context context) { return ViewUtils.pxToDp(px, context); }
}
