package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import e1.e_2;

/**
 * Stand-in for Play Billing's Purchase: the store's JSON of one purchase (c).
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        public final List<Purchase> a;
        public final e_2 b;

        public PurchasesResult(e_2 b, List<Purchase> a) {
            this.a = a;
            this.b = b;
        }
    }

    public final JSONObject c;

    /**
     * Only the JSON is taken here; Play Billing's Purchase also takes the purchase's signature.
     */
    public Purchase(String json) throws JSONException {
        c = new JSONObject(json);
    }

    public int getPurchaseState() {
        // This returns the raw purchaseState; Play Billing maps the store's value to a
        // PurchaseState constant.
        return c.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public int a() {
        return getPurchaseState();
    }

    public String getPurchaseToken() {
        return c.optString("purchaseToken");
    }

    public String b() {
        return getPurchaseToken();
    }
}
