package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's SkuDetails: one offer of the store, its JSON (a) and parsed (b).
 */
public class SkuDetails {
    public final String a;
    public final JSONObject b;

    /**
     * An empty productId is accepted here, while Play Billing's SkuDetails throws for it.
     */
    public SkuDetails(String json) throws JSONException {
        a = json;
        b = new JSONObject(json);
    }

    public String getSku() {
        return b.optString("productId");
    }

    public String getType() {
        return b.optString("type");
    }

    // the package the SKU is sold for, when not the app's own
    public String c() {
        return b.optString("packageName");
    }
}
