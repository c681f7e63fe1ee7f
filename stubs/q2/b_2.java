package q2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarDataSet: the entries of one series, its label, whether the
 * values are drawn above the bars (j) and its colours (a), used in turn for the bars.
 */
public class b_2 {
    public final List<c_2> entries;
    public final String label;
    public boolean j = true;
    public List<Integer> a = new ArrayList<>();

    public b_2(List<c_2> entries, String label) {
        this.entries = entries;
        this.label = label;
        // MPAndroidChart's default data set colour.
        a.add(0xFF8CEAFF);
    }
}
