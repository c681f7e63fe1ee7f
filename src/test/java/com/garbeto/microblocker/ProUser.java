/*
 * Stores the Pro tier as Gson JSON under subscription through PreferenceStore, and records an
 * owned pro product with StoreStandIn. The stored tier and the store then agree when Home starts.
 */
package com.garbeto.microblocker;

import android.content.Context;

import com.android.vending.billing.StoreStandIn;

import prefs.PreferenceStore;

/**
 * Test helper: a pro user as Home's start finds one, the stored tier and the purchase that the store stand-in
 * owns (Home syncs the tier with the store). Tests reset the store with StoreStandIn.reset() afterwards.
 */
public final class ProUser {
    public static void set(Context context) {
        new PreferenceStore(context).putObject("subscription", SubscriptionActivity.SubscriptionTier.Pro);
        StoreStandIn.own("com.garbeto.microblocker.pro", "pro-token", true);
    }
}
