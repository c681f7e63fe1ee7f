package p2;

/**
 * Stand-in for MPAndroidChart's Legend: only its enabled flag (a). This stand-in draws no legend.
 */
public class e_2 {
    public boolean a = true;
}
