package e1;

/**
 * Stand-in for Play Billing's AcknowledgePurchaseParams: the token (a) of the purchase to acknowledge.
 */
public class a_2 {
    public String a;
}
