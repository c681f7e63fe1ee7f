package m4;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import e1.e_2;
import e1.h_2;
import e1.r_2;

/**
 * Stand-in for Play Billing's SKU details query: asks the store for the details of the SKUs of one type and
 * hands them to the listener on the main thread.
 */
public class h4_2 implements Callable<Void> {
    private final BillingClientImpl client;
    private final String type;
    private final List<r_2> skus;
    private final h_2 listener;

    public h4_2(BillingClientImpl client, String type, List<r_2> skus, h_2 listener) {
        this.client = client;
        this.type = type;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() throws Exception {
        ArrayList<String> ids = new ArrayList<>();
        for (r_2 sku : skus) {
            ids.add(sku.a);
        }
        Bundle query = new Bundle();
        // All SKUs go in one query here; Play Billing sends them in batches of 20.
        query.putStringArrayList("ITEM_ID_LIST", ids);
        // transaction 2 (written by isBillingSupportedExtra) is the store's SKU details query
        Bundle answer = client.service.isBillingSupportedExtra(3, client.e.getPackageName(), type, query);
        final e_2 result = new e_2(billing.a_2.d(answer, "BillingClient"));
        final ArrayList<SkuDetails> details = new ArrayList<>();
        ArrayList<String> list = answer.getStringArrayList("DETAILS_LIST");
        if (list != null) {
            for (String json : list) {
                details.add(new SkuDetails(json));
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.a(result, details));
        return null;
    }
}
