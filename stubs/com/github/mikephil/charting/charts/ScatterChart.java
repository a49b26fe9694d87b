/* Stand-in for MPAndroidChart (no registry serves it): only the members that the app calls; it keeps what it is given and draws plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;

/** A scatter chart: it keeps its data and settings and draws each point as a dot in its set's colour. */
public class ScatterChart extends View {

    public enum ScatterShape { SQUARE, CIRCLE, TRIANGLE, CROSS, X, CHEVRON_UP, CHEVRON_DOWN }

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private ScatterData data;
    private String noDataText = "";

    public ScatterChart(Context context) { super(context); }
    public ScatterChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setNoDataText(String text) { noDataText = text; }
    public void setDrawGridBackground(boolean enabled) { }
    public void setTouchEnabled(boolean enabled) { }
    public void setMaxHighlightDistance(float distance) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setMaxVisibleValueCount(int count) { }
    public void setPinchZoom(boolean enabled) { }
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public void setData(ScatterData data) { this.data = data; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (data == null) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(36);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float xMin = xAxis.getAxisMinimum(), xMax = xAxis.getAxisMaximum();
        float yMin = axisLeft.getAxisMinimum(), yMax = axisLeft.getAxisMaximum();
        if (xMax <= xMin || yMax <= yMin) return;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ScatterDataSet set = (ScatterDataSet) data.getDataSetByIndex(s);
            paint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = (e.getX() - xMin) / (xMax - xMin) * getWidth();
                float y = getHeight() - (e.getY() - yMin) / (yMax - yMin) * getHeight();
                canvas.drawCircle(x, y, set.getScatterShapeSize() / 2, paint);
            }
        }
    }
}
