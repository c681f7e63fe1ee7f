package e1;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

/**
 * Stand-in for Play Billing's buy intent call: asks the store for a BUY_INTENT for one SKU (transaction 3).
 */
public class i_2 implements Callable<Bundle> {
    private final BillingClientImpl client;
    private final String sku;
    private final String type;

    public i_2(BillingClientImpl client, SkuDetails details, String type) {
        this.client = client;
        this.sku = details.getSku();
        this.type = type;
    }

    // A buy replacing params.c; PurchaseLauncher builds it only when the client supports subscription update (i),
    // which this one never turns on, so the SKU to replace is not sent.
    public i_2(BillingClientImpl client, d_2 params, SkuDetails details) {
        this(client, details, details.getType());
    }

    @Override
    public Bundle call() {
        return client.service.getBuyIntent(3, client.e.getPackageName(), sku, type, null);
    }
}
