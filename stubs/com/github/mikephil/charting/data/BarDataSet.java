package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarDataSet: the entries of one series, its label, whether the
 * values are drawn above the bars and its colours, used in turn for the bars.
 */
public class BarDataSet {
    public final List<BarEntry> entries;
    public final String label;
    public boolean drawValues = true;
    public List<Integer> colors = new ArrayList<>();

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
        // MPAndroidChart's default data set colour.
        colors.add(0xFF8CEAFF);
    }
}
