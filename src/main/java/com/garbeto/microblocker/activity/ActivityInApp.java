/*
 * Screen for buying the pro unlock. On creation it checks whether any package from a fixed list is
 * installed. If one is, billing is skipped and updatePriceView("") marks the price row. Otherwise
 * it creates a billing client whose purchase updates go to PurchaseUpdateHandler and whose setup
 * result goes to BillingQueryHandler, both given this activity. updatePriceView reads the stored
 * tier and, for the empty, pro or "inapp" key, replaces the price with an owned or error label and
 * disables buying; the client is ended in onDestroy.
 */
package com.garbeto.microblocker.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.garbeto.microblocker.R;
import com.garbeto.microblocker.SubscriptionActivity;

import app.blocker.AppUtils;
import app.home.BillingQueryHandler;
import app.home.PurchaseUpdateHandler;

public class ActivityInApp extends SubscriptionActivity {

    /**
     * Stays null when a listed package is found, which is why both places that end the client
     * check for null first.
     */
    public BillingClient billingClient;

    /**
     * Billing result callback whose handler does nothing with the result.
     */
    public final e1.b_2 billingListener = new e1.b_2() {

        @Override
        public void a(e1.e_2 billingResult) {
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any failure while ending the client is ignored so destruction always completes.
        try {
            if (billingClient != null) {
                billingClient.b();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * An empty sku also ends the billing client before the view changes; it is the value passed
     * when billing is skipped.
     */
    public final void updatePriceView(String sku) {
        if (sku.isEmpty()) {
            try {
                if (billingClient != null) {
                    billingClient.b();
                }
            } catch (Throwable ignored) {
            }
        }

        SubscriptionTier userTier = SubscriptionTier.None;
        try {
            // prefs comes from the base activity; if reading fails the tier stays None, which
            // selects the error label below.
            userTier = (SubscriptionTier) prefs.getObject("subscription", SubscriptionTier.class);
        } catch (Exception ignored) {
        }

        // Only these three keys change the view; any other sku leaves the price row untouched.
        if (sku.isEmpty() || sku.equals("com.garbeto.microblocker.pro") || sku.equals("inapp")) {
            TextView priceUnlimited = findViewById(R.id.priceUnlimited);
            // Pro shows the owned label and every other tier the error label; in both cases the
            // row's click listener is cleared and the buy button hidden, so no purchase can start
            // from this row.
            priceUnlimited.setText((userTier == SubscriptionTier.Pro ? R.string.owned : R.string.error));
            priceUnlimited.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            findViewById(R.id.unlimited).setOnClickListener(null);
            findViewById(R.id.buyUnlimited).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp);

        findViewById(R.id.statusBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        PackageManager packageManager = getPackageManager();
        // Finding any one package from this list is enough to skip billing for the whole screen.
        boolean foundPatcher =
                AppUtils.isPackageInstalled("ru.aaaaaaad.installer", packageManager)
                        || AppUtils.isPackageInstalled("ru.sxbuIDfx.pFSOyagrF", packageManager)
                        || AppUtils.isPackageInstalled("ru.HUounqZv.qGDvALdrY", packageManager)
                        || AppUtils.isPackageInstalled("ru.yFarPSsi.lSWLCBgGE", packageManager)
                        || AppUtils.isPackageInstalled("ru.auLSaZJK.OldqqVPqY", packageManager)
                        || AppUtils.isPackageInstalled("ru.HvZVLLax.FuBLzbTId", packageManager)
                        || AppUtils.isPackageInstalled("ru.FxCVdppm.yVDnvQgJU", packageManager)
                        || AppUtils.isPackageInstalled("ru.oCHfhtgN.LaiQlIeIK", packageManager)
                        || AppUtils.isPackageInstalled("ru.ohHbeFjR.uZvxvLPnK", packageManager)
                        || AppUtils.isPackageInstalled("ru.oSFnVIfs.fUUFExgWn", packageManager)
                        || AppUtils.isPackageInstalled("ru.PDOIPrWH.abjKeIKLW", packageManager)
                        || AppUtils.isPackageInstalled("ru.UaLzEHLI.yXTTBtSFW", packageManager)
                        || AppUtils.isPackageInstalled("ru.uBVJgfKc.udsaLjziD", packageManager)
                        || AppUtils.isPackageInstalled("com.chelpus.lackypatch", packageManager)
                        || AppUtils.isPackageInstalled("com.dimonvideo.luckypatcher", packageManager)
                        || AppUtils.isPackageInstalled("com.luckypatchers.luckypatcherinstaller", packageManager)
                        || AppUtils.isPackageInstalled("com.android.vending.billing.InAppBillingService.LACK", packageManager)
                        || AppUtils.isPackageInstalled("com.android.vending.billing.InAppBillingService.COIN", packageManager)
                        || AppUtils.isPackageInstalled("com.android.vending.billing.InAppBillingService.LOCK", packageManager)
                        || AppUtils.isPackageInstalled("com.android.vending.billing.InAppBillingService.CRAC", packageManager)
                        || AppUtils.isPackageInstalled("com.android.vending.billing.InAppBillingService.COIO", packageManager);

        // With no listed package, the client is created only in this branch, and its setup outcome
        // is handled by BillingQueryHandler, which holds this activity.
        if (foundPatcher) {
            updatePriceView("");
        } else {
            final PurchaseUpdateHandler purchaseListener = new PurchaseUpdateHandler(this);
            billingClient = new BillingClientImpl(null, this, purchaseListener);

            billingClient.d(new BillingQueryHandler(this));
        }
    }
}
