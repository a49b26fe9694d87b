/* Stand-in for MPAndroidChart (no registry serves it): only the members that the app calls; it keeps what it is given and draws plainly. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** A scatter chart's set of points. */
public interface IScatterDataSet {
    String getLabel();
    int getEntryCount();
    Entry getEntryForIndex(int index);
}
