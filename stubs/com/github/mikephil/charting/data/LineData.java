/* Stand-in for MPAndroidChart (no registry serves it): only the members that the app calls; it keeps what it is given and draws plainly. */
package com.github.mikephil.charting.data;

/** A line chart's data: its lines. */
public class LineData {

    private final LineDataSet[] dataSets;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() { return dataSets.length; }
    public LineDataSet getDataSetByIndex(int index) { return dataSets[index]; }
}
