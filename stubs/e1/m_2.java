package e1;

/**
 * Stand-in for Play Billing's SKU details timeout: tells the listener the query timed out.
 */
public class m_2 implements Runnable {
    public final h_2 a;

    public m_2(h_2 a) {
        this.a = a;
    }

    @Override
    public void run() {
        a.a(o_2.m, null);
    }
}
