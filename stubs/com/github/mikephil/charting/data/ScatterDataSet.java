/* Stand-in for MPAndroidChart (no registry serves it): only the members that the app calls; it keeps what it is given and draws plainly. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

/** Points drawn as one shape and colour, with a label. */
public class ScatterDataSet implements IScatterDataSet {

    private final List<Entry> entries;
    private final String label;
    private ScatterChart.ScatterShape shape = ScatterChart.ScatterShape.SQUARE;
    private float shapeSize = 15f;
    private int color = 0xFF000000;

    public ScatterDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setScatterShape(ScatterChart.ScatterShape shape) { this.shape = shape; }
    public void setScatterShapeSize(float size) { shapeSize = size; }
    public float getScatterShapeSize() { return shapeSize; }
    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }

    @Override public String getLabel() { return label; }
    @Override public int getEntryCount() { return entries.size(); }
    @Override public Entry getEntryForIndex(int index) { return entries.get(index); }
}
