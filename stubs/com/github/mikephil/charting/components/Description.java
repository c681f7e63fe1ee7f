package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description: the text drawn in the chart's bottom right corner.
 */
public class Description {
    /**
     * MPAndroidChart's default text is "Description Label"; here it is empty.
     */
    public String text = "";
}
