package e1;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

/**
 * Stand-in for Play Billing's BillingFlowParams: the SKUs to buy (g) and the optional buy parameters.
 */
public class d_2 {
    public boolean a;
    public String b; // account id
    public String c; // SKU to replace
    public String d; // old SKU purchase token
    public String e; // obfuscated profile id
    public int f; // proration mode
    public ArrayList<SkuDetails> g;
    public boolean h; // vr
}
