package e1;

/**
 * Stand-in for Play Billing's BillingResult: the response code (a) of a billing call.
 */
public class e_2 {
    /**
     * Play Billing's BillingResult also holds a debug message.
     */
    public int a;

    public e_2() {
    }

    public e_2(int a) {
        this.a = a;
    }
}
