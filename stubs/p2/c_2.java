package p2;

/**
 * Stand-in for MPAndroidChart's Description: the text (f) drawn in the chart's bottom right corner.
 */
public class c_2 {
    public String f = "";
}
