package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart's AxisBase: an axis's bounds, whether they are set by hand or taken
 * from the data, its label count and label formatter, and whether it is drawn.
 */
public class AxisBase {
    public boolean enabled = true;
    public float axisMinimum;
    public float axisMaximum;
    public float axisRange;
    public boolean customAxisMinimum;
    public boolean customAxisMaximum;
    public int labelCount = 6;
    public ValueFormatter valueFormatter;

    /**
     * Takes the data's bounds for each bound not set by hand, as MPAndroidChart does on setData.
     */
    public void calculate(float dataMin, float dataMax) {
        if (!customAxisMinimum) {
            axisMinimum = dataMin;
        }
        if (!customAxisMaximum) {
            axisMaximum = dataMax;
        }
        // An empty range gets one unit, so the bars can be scaled.
        if (axisMaximum == axisMinimum) {
            // Only the maximum moves here, so 3 to 3 becomes 3 to 4; MPAndroidChart's AxisBase
            // also lowers the minimum, giving 2 to 4.
            axisMaximum = axisMinimum + 1f;
        }
        axisRange = Math.abs(axisMaximum - axisMinimum);
    }
}
