package formatter;

import components.ChartAxis;

/**
 * Stand-in for MPAndroidChart's ValueFormatter: turns an axis value into the label drawn for it.
 */
public abstract class LabelFormatter {
    public abstract String getFormattedValue(float value, ChartAxis axis);
}
