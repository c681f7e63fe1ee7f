package q2;

/**
 * Stand-in for MPAndroidChart's BarData: the data a BarChart draws, here a single data set.
 */
public class a_2 {
    public final b_2 dataSet;

    public a_2(b_2 dataSet) {
        this.dataSet = dataSet;
    }
}
