/* Stand-in for MPAndroidChart (no registry serves it): only the members that the app calls; it keeps what it is given and draws plainly. */
package com.github.mikephil.charting.utils;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class Utils {

    private Utils() {
    }

    /** Draws one x-axis label at x, y, placed by its anchor and turned by angleDegrees about x, y. */
    public static void drawXAxisValue(Canvas c, String text, float x, float y, Paint paint, MPPointF anchor, float angleDegrees) {
        float left = x - paint.measureText(text) * anchor.x;
        float top = y - paint.getTextSize() * anchor.y;
        c.save();
        c.rotate(angleDegrees, x, y);
        c.drawText(text, left, top - paint.ascent(), paint);
        c.restore();
    }
}
