/* Stand-in for MPAndroidChart (no registry serves it): only the members that the app calls; it keeps what it is given and draws plainly. */
package com.github.mikephil.charting.components;

/** The chart's x axis. */
public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) { this.position = position; }
    public XAxisPosition getPosition() { return position; }
}
