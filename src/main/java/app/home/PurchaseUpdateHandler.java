/*
 * Handles purchase updates from the billing client. For a successful update it acknowledges each
 * completed purchase not yet acknowledged, stores the Pro tier when the pro item was bought, and
 * shows one dialog that reports either thanks or a pending purchase. An OK update with no
 * purchases, or an item-already-owned response, reconnects billing through
 * SubscriptionActivity.connectBilling instead. Every other response code is ignored.
 */
package app.home;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.garbeto.microblocker.R;
import com.garbeto.microblocker.SubscriptionActivity;
import com.garbeto.microblocker.activity.ActivityInApp;
import com.garbeto.microblocker.service.FirebaseService;

import app.blocker.CustomDialogBuilder;

import e1.a_2;
import e1.e_2;
import e1.f_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseUpdateHandler implements f_2 {

    public final ActivityInApp activity;

    public PurchaseUpdateHandler(ActivityInApp activity) {
        this.activity = activity;
    }

    @Override
    public void a(e_2 billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.a;

        if (responseCode == BillingResponseCode.OK) {
            if (purchases != null && !purchases.isEmpty()) {
                // One pending purchase among several switches the single dialog to the pending
                // text.
                boolean purchasePending = false;

                for (Purchase purchase : purchases) {

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // A missing acknowledged field counts as true, so only purchases that
                        // explicitly report false are acknowledged.
                        if (!purchase.c.optBoolean("acknowledged", true)) {
                            String purchaseToken = purchase.getPurchaseToken();
                            if (purchaseToken == null) {
                                // A completed purchase without a token throws out of the callback,
                                // so no dialog is shown.
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            a_2 p = new a_2();
                            p.a = purchaseToken;
                            // The acknowledgement result goes to activity.billingListener, not
                            // back to this handler.
                            activity.billingClient.a(p, activity.billingListener);
                        }

                        // Each purchase holds a single productId, wrapped in a list so it can be
                        // matched against the pro SKU.
                        ArrayList skuList = new ArrayList<>(Collections.singletonList(purchase.c.optString("productId")));
                        if (skuList.contains("com.garbeto.microblocker.pro")) {
                            // The Pro tier saved here is what BillingQueryHandler reads back when
                            // it looks up prices.
                            activity.prefs.putObject("subscription", SubscriptionActivity.SubscriptionTier.Pro);
                            // Moves the user off the free_user topic through
                            // FirebaseService.setTopicSubscription.
                            FirebaseService.setTopicSubscription("free_user", false);
                        }
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                        purchasePending = true;
                }

                // The dialog appears once per update after the loop, and purchases in other states
                // still produce the thank-you text.
                CustomDialogBuilder dialog = new CustomDialogBuilder(activity);
                dialog.withTitle(purchasePending ? R.string.inApp_pending : R.string.inApp_thankYou);
                dialog.withMessage(purchasePending ? R.string.dialog_inapp_desc_pending : R.string.inApp_applyChanges);
                dialog.withPositiveButton(android.R.string.ok, null);
                dialog.showDialog();
            } else
                SubscriptionActivity.connectBilling(activity, null);
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED)
            SubscriptionActivity.connectBilling(activity, null);

    }
}
