package q2;

/**
 * Stand-in for MPAndroidChart's BarEntry: one bar, its position x and its height y.
 */
public class c_2 {
    public float x;
    public float y;

    public c_2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
