package com.android.billingclient.api;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import e1.e_2;

/**
 * Stand-in for Play Billing's purchases query: asks the store for the purchases of one SKU type (transaction 4).
 */
public class c_2 implements Callable<Purchase.PurchasesResult> {
    private final BillingClientImpl client;
    private final String type;

    public c_2(BillingClientImpl client, String type) {
        this.client = client;
        this.type = type;
    }

    @Override
    public Purchase.PurchasesResult call() throws Exception {
        // This asks for one page only and reads no signatures; Play Billing follows
        // INAPP_CONTINUATION_TOKEN to the last page.
        Bundle answer = client.service.getPurchaseIntent(3, client.e.getPackageName(), type, null);
        ArrayList<Purchase> purchases = new ArrayList<>();
        ArrayList<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (data != null) {
            for (String json : data) {
                purchases.add(new Purchase(json));
            }
        }
        return new Purchase.PurchasesResult(new e_2(billing.a_2.d(answer, "BillingClient")), purchases);
    }
}
