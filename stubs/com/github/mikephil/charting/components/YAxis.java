/* Stand-in for MPAndroidChart (no registry serves it): only the members that the app calls; it keeps what it is given and draws plainly. */
package com.github.mikephil.charting.components;

/** The chart's left or right y axis. */
public class YAxis extends AxisBase {
}
