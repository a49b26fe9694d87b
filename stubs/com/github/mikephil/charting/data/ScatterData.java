/* Stand-in for MPAndroidChart (no registry serves it): only the members that the app calls; it keeps what it is given and draws plainly. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

/** A scatter chart's data: its point sets. */
public class ScatterData {

    private final List<IScatterDataSet> dataSets;

    public ScatterData(List<IScatterDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() { return dataSets.size(); }
    public IScatterDataSet getDataSetByIndex(int index) { return dataSets.get(index); }
}
