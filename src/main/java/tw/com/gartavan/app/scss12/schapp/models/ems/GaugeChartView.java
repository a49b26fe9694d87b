package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The campus energy screen's demand gauge: a half ring of ticks, filled up to the reading's share
 * of the contract demand (quata), red when the school is over its contract or its alarm
 * percentage (limit), with the reading and the percentage in the middle. The screen sets the
 * values, then calls updateChart and invalidate.
 */
public class GaugeChartView extends View {

    private int ticks = 75;
    private int quata;
    private int limit;
    private double value;
    private double percent;
    private String overContractNotify = "";
    private String overContractAlarmNotify = "";

    private int filledTicks;
    private int fillColor = Color.parseColor("#3fb37f");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public GaugeChartView(Context context) {
        super(context);
    }

    public GaugeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTicks(int ticks) { this.ticks = ticks; }
    public void setQuata(int quata) { this.quata = quata; }
    public void setLimit(int limit) { this.limit = limit; }
    public void setValue(double value) { this.value = value; }
    public void setPercent(double percent) { this.percent = percent; }
    public void setOver_contract_notify(String notify) { this.overContractNotify = notify; }
    public void setOver_contract_alarm_notify(String notify) { this.overContractAlarmNotify = notify; }

    /** Works out how many ticks are filled and their colour from the values set. */
    public void updateChart() {
        double share = quata > 0 ? value / quata : 0;
        if (Double.isNaN(share) || share < 0) share = 0;
        filledTicks = (int) Math.round(Math.min(share, 1) * ticks);
        boolean over = "1".equals(overContractNotify) || "1".equals(overContractAlarmNotify)
                || (limit > 0 && share * 100 >= limit);
        fillColor = over ? Color.parseColor("#ff5a60") : Color.parseColor("#3fb37f");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight() * 2f);
        float stroke = size / 12f;
        ring.set((getWidth() - size) / 2f + stroke, stroke, (getWidth() + size) / 2f - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        float step = 180f / Math.max(ticks, 1);
        for (int i = 0; i < ticks; i++) {
            paint.setColor(i < filledTicks ? fillColor : Color.parseColor("#e0e0e0"));
            canvas.drawArc(ring, 180f + i * step, step * 0.6f, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#2f4138"));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(stroke * 1.5f);
        double shown = Double.isNaN(percent) ? 0 : percent;
        canvas.drawText(String.format("%.0f%%", shown), getWidth() / 2f, ring.centerY() - stroke / 2f, paint);
    }
}
