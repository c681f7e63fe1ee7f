/*
 * Keeps only a few response codes, INAPP and three calls, unlike Play Billing's full
 * BillingClient.
 */
package com.android.billingclient.api;

import e1.a_2;
import e1.b_2;

/**
 * Stand-in for Play Billing's BillingClient: the calls the app makes on a client.
 */
public abstract class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    // acknowledgePurchase
    public abstract void a(a_2 params, b_2 listener);

    // endConnection
    public abstract void b();

    // startConnection
    public abstract void d(e1.c_2 listener);
}
