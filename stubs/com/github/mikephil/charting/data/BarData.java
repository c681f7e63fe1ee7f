package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's BarData: the data a BarChart draws, here a single data set.
 */
public class BarData {
    public final BarDataSet dataSet;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }
}
