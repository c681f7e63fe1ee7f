package com.garbeto.microblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.StoreStandIn;
import com.garbeto.microblocker.R;
import com.garbeto.microblocker.SubscriptionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    /**
     * The product id that gets offered, owned and bought throughout these tests.
     */
    private static final String PRO = "com.garbeto.microblocker.pro";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Running the reset on both sides keeps a failed test's offers or owned purchases out of the
     * next one.
     */
    @Before
    @After
    public void resetStore() {
        StoreStandIn.reset();
    }

    // The unpaid store offers nothing: the page shows the error price and no buy button.
    @Test
    public void emptyStoreShowsErrorPrice() throws Exception {
        ActivityInApp page = open();
        assertEquals(page.getString(R.string.error), price(page));
        // The buy button is INVISIBLE rather than GONE, so it still takes up its space in the
        // layout.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.buyUnlimited).getVisibility());
    }

    // An offer shows its price; the click asks the store to buy and opens its BUY_INTENT.
    @Test
    public void offerShowsPriceAndClickOpensStoreBuyIntent() throws Exception {
        StoreStandIn.offer(PRO, "inapp", "$1.99");
        ActivityInApp page = open();
        assertEquals("$1.99", price(page));

        page.findViewById(R.id.unlimited).performClick();
        // getNextStartedActivity returns the activity the click started, which is the billing
        // library's proxy carrying the store's buy intent.
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(ProxyBillingActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra("BUY_INTENT"));
    }

    // A completed sale reaches PurchaseUpdateHandler: Pro is stored, the purchase acknowledged, thanks shown.
    @Test
    public void completedSaleStoresProAndThanks() throws Exception {
        // allowSale decides the state that the completed purchase reports, so this sale comes back
        // as PURCHASED.
        StoreStandIn.allowSale(Purchase.PurchaseState.PURCHASED);
        buy();
        assertTrue(SubscriptionActivity.isPro(context));
        assertEquals(true, StoreStandIn.owned.get("token0").get("acknowledged"));
        assertEquals(context.getString(R.string.inApp_thankYou), dialogTitle());
    }

    // A pending sale shows the pending dialog and gives no Pro.
    @Test
    public void pendingSaleShowsPendingDialog() throws Exception {
        StoreStandIn.allowSale(Purchase.PurchaseState.PENDING);
        buy();
        assertFalse(SubscriptionActivity.isPro(context));
        assertEquals(context.getString(R.string.inApp_pending), dialogTitle());
    }

    // A sale the store was not told to allow is canceled: nothing is owned, stored or shown.
    @Test
    public void refusedSaleChangesNothing() throws Exception {
        buy();
        assertFalse(SubscriptionActivity.isPro(context));
        assertTrue(StoreStandIn.owned.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // connectBilling: an owned, unacknowledged purchase is acknowledged and makes the user Pro.
    @Test
    public void connectBillingWithOwnedPurchaseMakesPro() throws Exception {
        StoreStandIn.own(PRO, "owned-token", false);
        // A one-element array lets the lambda set the flag, since a local variable captured by a
        // lambda must be effectively final.
        boolean[] completed = {false};
        SubscriptionActivity.connectBilling(context, view -> completed[0] = true);
        settle();
        assertTrue(completed[0]);
        assertTrue(SubscriptionActivity.isPro(context));
        assertEquals(true, StoreStandIn.owned.get("owned-token").get("acknowledged"));
    }

    // connectBilling: with nothing owned a stored Pro tier is taken back.
    @Test
    public void connectBillingWithNothingOwnedLeavesFree() throws Exception {
        // Writes the Pro tier directly into the app's default shared-preferences file, so
        // connectBilling has a stored tier to take back.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("subscription", "\"Pro\"").commit();
        // A null callback is passed, so connectBilling must cope with having no listener.
        SubscriptionActivity.connectBilling(context, null);
        settle();
        assertFalse(SubscriptionActivity.isPro(context));
    }

    // A patcher package installed: the error price shows and the store is not asked.
    @Test
    public void patcherInstalledShowsErrorWithoutStore() throws Exception {
        PackageInfo patcher = new PackageInfo();
        patcher.packageName = "com.chelpus.lackypatch";
        shadowOf(context.getPackageManager()).installPackage(patcher);
        StoreStandIn.offer(PRO, "inapp", "$1.99");
        ActivityInApp page = open();
        assertEquals(page.getString(R.string.error), price(page));
        // billingClient stays null, which shows the page never created a client for the store.
        assertNull(page.billingClient);
    }

    private ActivityInApp open() throws Exception {
        // setup runs the activity through create, start and resume, and settle then lets the
        // store's price query come back.
        ActivityInApp page = Robolectric.buildActivity(ActivityInApp.class).setup().get();
        settle();
        return page;
    }

    // Offers the Pro SKU, clicks buy and leaves the store's purchase screen through ProxyBillingActivity.
    private void buy() throws Exception {
        StoreStandIn.offer(PRO, "inapp", "$1.99");
        ActivityInApp page = open();
        page.findViewById(R.id.unlimited).performClick();
        Intent started = shadowOf(page).getNextStartedActivity();
        // The activity is built from the started intent, so it receives the store's BUY_INTENT and
        // launches it as an intent sender.
        ProxyBillingActivity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, started).setup().get();
        int requestCode = shadowOf(proxy).getLastIntentSenderRequest().requestCode;
        shadowOf(proxy).callOnActivityResult(requestCode, Activity.RESULT_OK, StoreStandIn.complete());
        settle();
    }

    // Runs what the billing client left on the main looper and its background thread until both are idle.
    private static void settle() throws Exception {
        // Four rounds are run because work on one side can post more work to the other, so a
        // single pass may leave tasks behind.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Waits for an empty task submitted behind the work already queued on the billing
            // client's executor.
            BillingClientImpl.executor.submit(() -> null).get();
        }
    }

    private static String price(Activity page) {
        return ((TextView) page.findViewById(R.id.priceUnlimited)).getText().toString();
    }

    private static String dialogTitle() {
        // Fails with a NullPointerException if no dialog has been shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.mTitle)).getText().toString();
    }
}
