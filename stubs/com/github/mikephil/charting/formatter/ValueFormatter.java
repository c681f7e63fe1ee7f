package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Stand-in for MPAndroidChart's ValueFormatter: turns an axis value into the label drawn for it.
 */
public abstract class ValueFormatter {
    /**
     * This is abstract here; in MPAndroidChart it has a default body.
     */
    public abstract String getFormattedValue(float value, AxisBase axis);
}
