/*
 * Requests a buy intent with extras for one SKU; the d_2 argument goes unread.
 */
package e1;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

/**
 * Stand-in for Play Billing's buy intent call with extra parameters (transaction 8).
 */
public class v_2 implements Callable<Bundle> {
    private final BillingClientImpl client;
    private final int apiVersion;
    private final String sku;
    private final String type;
    private final Bundle extras;

    public v_2(BillingClientImpl client, int apiVersion, SkuDetails details, String type, d_2 params, Bundle extras) {
        this.client = client;
        this.apiVersion = apiVersion;
        this.sku = details.getSku();
        this.type = type;
        this.extras = extras;
    }

    @Override
    public Bundle call() {
        return client.service.getBuyIntentExtra(apiVersion, client.e.getPackageName(), sku, type, null, extras);
    }
}
