package e1;

/**
 * Stand-in for Play Billing's SKU entry of a details query: the SKU (a).
 */
public class r_2 {
    public final String a;

    public r_2(String a) {
        this.a = a;
    }
}
