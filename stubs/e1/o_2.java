package e1;

/**
 * Stand-in for Play Billing's prebuilt BillingResults that the client hands on.
 */
public final class o_2 {
    public static final e_2 e = new e_2(5); // DEVELOPER_ERROR: SKU list empty
    public static final e_2 f = new e_2(5); // DEVELOPER_ERROR: SKU type empty
    public static final e_2 g = new e_2(-2); // FEATURE_NOT_SUPPORTED: extra buy params
    public static final e_2 h = new e_2(-2); // FEATURE_NOT_SUPPORTED: offer id tokens
    public static final e_2 j = new e_2(6); // ERROR
    public static final e_2 l = new e_2(-1); // SERVICE_DISCONNECTED
    public static final e_2 m = new e_2(-3); // SERVICE_TIMEOUT
    public static final e_2 n = new e_2(-2); // FEATURE_NOT_SUPPORTED: subscriptions
    public static final e_2 o = new e_2(-2); // FEATURE_NOT_SUPPORTED: subscription update
    public static final e_2 p = new e_2(-2); // FEATURE_NOT_SUPPORTED: multi-item purchases
}
