/*
 * Keeps the user's subscription tier in the app's "_preferences" shared preferences.
 * connectBilling opens a billing connection and, once setup reports OK, runs syncSubscription.
 * syncSubscription queries in-app purchases, acknowledges any that are not yet acknowledged,
 * stores the tier as JSON under "subscription" and sets the "free_user" topic. isPro reads that
 * stored tier back and falls back to false on any failure. The callback passed to connectBilling
 * is invoked on every outcome, and the client is ended afterwards.
 */
package com.garbeto.microblocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.garbeto.microblocker.service.FirebaseService;
import com.google.gson.Gson;

import app.core.BaseActivity;

import e1.f_2;
import e1.o_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SubscriptionActivity extends BaseActivity {

    /**
     * Gson stores this enum by constant name and isPro parses that same form, so renaming a
     * constant makes stored values unreadable.
     */
    public enum SubscriptionTier {
        None,
        Pro
    }

    /**
     * Acknowledgement callback whose handler ignores the result, so syncSubscription never waits
     * on or retries an acknowledgement.
     */
    public static final e1.b_2 noOpListener = new e1.b_2() {

        @Override
        public void a(e1.e_2 billingResult) {
        }
    };

    /**
     * Runs from the billing setup callback in connectBilling, which swallows any exception thrown
     * here, including the missing-token one.
     */
    public static void syncSubscription(Context context, BillingClient billingClient) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        ArrayList<String> purchasedIds = new ArrayList<>();
        BillingClientImpl clientImpl = (BillingClientImpl) billingClient;
        Purchase.PurchasesResult purchasesResult;
        // When the client is not ready, a result with no purchase list is built, so the loop below
        // is skipped and the tier is stored as None.
        if (!clientImpl.c()) {
            purchasesResult = new Purchase.PurchasesResult(o_2.l, null);
        } else if (TextUtils.isEmpty("inapp")) {
            j4.a_2.b("BillingClient", "Please provide a valid SKU type.");
            purchasesResult = new Purchase.PurchasesResult(o_2.f, null);
        } else {
            // Query in-app purchases, waiting at most 5 seconds for the result
            Future future = clientImpl.h(new com.android.billingclient.api.c_2(clientImpl, "inapp"), 5000L, null);
            try {
                // A timeout or cancellation, and any other failure, each map to a result without
                // purchases, so a slow query stores None rather than keeping the old value.
                purchasesResult = (Purchase.PurchasesResult) future.get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException | CancellationException e) {
                purchasesResult = new Purchase.PurchasesResult(o_2.m, null);
            } catch (Exception e) {
                purchasesResult = new Purchase.PurchasesResult(o_2.j, null);
            }
        }
        // Purchases are read only for response code 0 with a list present; only state 1 counts as
        // bought, so other states are neither recorded nor acknowledged.
        if (purchasesResult.b.a == 0 && purchasesResult.a != null) {
            for (int i = 0; i < purchasesResult.a.size(); i++) {
                Purchase purchase = purchasesResult.a.get(i);
                if (purchase.a() == 1) { // Purchased
                    String productId = purchase.c.optString("productId");
                    purchasedIds.add(productId);

                    // A missing "acknowledged" flag defaults to true, so only purchases that
                    // explicitly report false are acknowledged here.
                    boolean isAck = purchase.c.optBoolean("acknowledged", true);
                    if (!isAck) {
                        String purchaseToken = purchase.b();
                        if (purchaseToken == null) {
                            throw new IllegalArgumentException("Purchase token must be set");
                        }
                        e1.a_2 params = new e1.a_2();
                        params.a = purchaseToken;
                        billingClient.a(params, noOpListener);
                    }
                }
            }
        }

        // Example: purchased ids ["com.garbeto.microblocker.pro"] give Pro, stored as the JSON
        // text "Pro" with quotes; an empty list gives None and subscribes the device to
        // "free_user".
        boolean proFound = purchasedIds.contains("com.garbeto.microblocker.pro");
        SubscriptionTier userTier = proFound ? SubscriptionTier.Pro : SubscriptionTier.None;

        String tierString = new Gson().toJson(userTier);
        pref.edit().putString("subscription", Objects.requireNonNull(tierString)).apply();

        if (!proFound) {
            FirebaseService.setTopicSubscription("free_user", true);
        } else {
            FirebaseService.setTopicSubscription("free_user", false);
        }
    }

    /**
     * onComplete is always called with a null view, whether setup succeeds or fails, the service
     * disconnects, or creating the client throws, so callers must not use the view argument.
     */
    public static void connectBilling(Context context, View.OnClickListener onComplete) {
        try {
            final f_2 purchaseListener = new f_2() {

                @Override
                public void a(e1.e_2 billingResult, List<Purchase> list) {
                }
            };
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            final BillingClient client = new BillingClientImpl(null, context, purchaseListener);
            client.d(new e1.c_2() {

                @Override
                public void a(e1.e_2 billingResult) {
                    if (billingResult.a == 0 /* OK */) {
                        try {
                            syncSubscription(context, client);
                        } catch (Throwable ignored) {}
                    }
                    if (onComplete != null) {
                        onComplete.onClick(null);
                    }
                    // The client is ended after each callback, so every call creates and discards
                    // its own connection.
                    client.b();
                }

                @Override
                public void b() {
                    if (onComplete != null) {
                        onComplete.onClick(null);
                    }
                    client.b();
                }
            });
        } catch (Throwable th) {
            if (onComplete != null) {
                onComplete.onClick(null);
            }
        }
    }

    /**
     * An absent key yields an empty string, which Gson parses to null; requireNonNull then throws
     * and the method returns false, as it does for any unreadable value.
     */
    public static boolean isPro(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            String stringifiedTier = pref.getString("subscription", "");
            SubscriptionTier tier = new Gson().fromJson(stringifiedTier, SubscriptionTier.class);
            return Objects.requireNonNull(tier) == SubscriptionTier.Pro;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isPro(this);
    }
}
