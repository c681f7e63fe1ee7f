/*
 * Handles the result of connecting the billing client and, when it succeeds, asks for details of
 * the single in-app SKU. It reads the stored subscription tier first and hands it, with the query
 * parameters, to a PurchaseLauncher, which receives the details and fills in the price view. Every
 * failure path either reports a code to that launcher or clears the price view with an empty
 * string. Nothing here changes activity state except through updatePriceView or the launcher.
 */
package app.home;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientImpl;
import com.garbeto.microblocker.SubscriptionActivity;
import com.garbeto.microblocker.activity.ActivityInApp;

import billing.a_2;

import e1.c_2;
import e1.e_2;
import e1.g_2;
import e1.m_2;
import e1.o_2;
import e1.r_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import m4.h4_2;

public class BillingQueryHandler implements c_2 {

    public final ActivityInApp activity;

    public BillingQueryHandler(ActivityInApp activity) {
        this.activity = activity;
    }

    @Override
    public void a(e_2 billingResult) {
        // Any response other than OK skips the query and clears the price view.
        if (billingResult.a == BillingResponseCode.OK) {
            SubscriptionActivity.SubscriptionTier tier = SubscriptionActivity.SubscriptionTier.None;
            // Reading the stored tier can throw, for example when nothing has been saved yet, so
            // the tier starts as None and only changes if the read succeeds.
            try {
                tier = (SubscriptionActivity.SubscriptionTier) activity.prefs.getObject("subscription",
                        SubscriptionActivity.SubscriptionTier.class);
            } catch (Exception e) {
                // keeps None when no tier is stored
            }

            // The list always holds exactly one SKU, so the validation loop below sees one entry.
            List<String> skuList = Collections.singletonList("com.garbeto.microblocker.pro");
            ArrayList<String> skus = new ArrayList<>(skuList);
            g_2 flowParams = new g_2();
            flowParams.a = BillingClient.SkuType.INAPP;
            flowParams.b = skus;
            // When billingClient is null no query is made and the price view is left as it was.
            if (activity.billingClient != null) {
                PurchaseLauncher handler = new PurchaseLauncher(activity, tier, flowParams);
                BillingClientImpl bClient = (BillingClientImpl) activity.billingClient;

                if (!bClient.isReady()) {
                    // A client that is not ready yet still gets a callback: the launcher receives
                    // o_2.l and a null list, so it takes its empty-list branch.
                    handler.a(o_2.l, null);
                } else {
                    String skuType = flowParams.a;
                    List<String> skuList2 = flowParams.b;
                    if (TextUtils.isEmpty(skuType)) {
                        // An empty SKU type is reported as o_2.f instead of throwing, unlike an
                        // empty SKU name below.
                        a_2.b("BillingClient", "Please fix the input params. SKU type can't be empty.");
                        handler.a(o_2.f, null);
                    } else if (skuList2 != null) {
                        ArrayList skuList3 = new ArrayList<>();
                        for (String sku : skuList2) {
                            if (TextUtils.isEmpty(sku)) {
                                // An empty SKU name throws out of this callback; no code is
                                // reported and the price view is not updated.
                                throw new IllegalArgumentException("SKU must be set.");
                            }

                            skuList3.add(new r_2(sku));
                        }

                        // The query runs through bClient.h with 30000L and an m_2 wrapping the
                        // launcher; a null future means it was not scheduled, so the launcher gets
                        // bClient.e() and a null list.
                        final Future future = bClient.h(new h4_2(bClient, skuType, skuList3, handler), 30000L, new m_2(handler));
                        if (future == null)
                            handler.a(bClient.e(), null);
                    } else {
                        a_2.b("BillingClient", "Please fix the input params. The list of SKUs can't be empty - set SKU list or SkuWithOffer list.");
                        // A null SKU list is reported as o_2.e.
                        handler.a(o_2.e, null);
                    }
                }
            }
        } else
            activity.updatePriceView("");
    }

    @Override
    public void b() {
        // The other callback of c_2 also just clears the price view with an empty string.
        activity.updatePriceView("");
    }
}
