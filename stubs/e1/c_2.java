package e1;

/**
 * Stand-in for Play Billing's BillingClientStateListener: setup finished (a), service disconnected (b).
 */
public interface c_2 {
    void a(e_2 billingResult);

    void b();
}
