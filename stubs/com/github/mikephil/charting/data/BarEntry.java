package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's BarEntry: one bar, its position x and its height y.
 */
public class BarEntry {
    public float x;
    public float y;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
