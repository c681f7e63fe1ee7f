package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis: an axis whose labels are drawn above or below the bars.
 */
public class XAxis extends AxisBase {
    /**
     * MPAndroidChart also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    public XAxisPosition position = XAxisPosition.TOP;
}
