package e1;

/**
 * Stand-in for Play Billing's AcknowledgePurchaseResponseListener.
 */
public interface b_2 {
    void a(e_2 billingResult);
}
