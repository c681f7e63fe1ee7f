package e1;

import java.util.List;

/**
 * Stand-in for Play Billing's SkuDetailsParams: the SKU type (a) and the SKUs (b) to query.
 */
public class g_2 {
    public String a;
    public List<String> b;
}
