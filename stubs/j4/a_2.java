package j4;

/**
 * Stand-in for Play Billing's logging helper under its other name: the same as billing.a_2.
 */
public class a_2 extends billing.a_2 {
}
