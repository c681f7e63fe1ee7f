/*
 * Robolectric test that drives BillingServiceProxy through a binder from StoreStandIn and checks
 * each call's reply. A mismatch between the order in which the proxy writes fields and the order
 * in which the store reads them shows up as wrong response codes or lists. The store is reset
 * before and after the test, so offers and owned items cannot leak between tests.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.StoreStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceProxyTest {

    @Before
    @After
    public void resetStore() {
        StoreStandIn.reset();
    }

    // Wire format: the store reads each transaction's fields in the order the proxy writes them.
    @Test
    public void storeReadsTransactionsInProxyOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName();
        // The proxy wraps the IBinder that StoreStandIn.bind returns, so every call below goes
        // through transact.
        IBillingService proxy = new BillingServiceProxy(StoreStandIn.bind(context));
        StoreStandIn.offer("one", "inapp", "$1");
        StoreStandIn.offer("two", "subs", "$2");
        // Two offers of different types, and "one" is owned under the token tok.
        StoreStandIn.own("one", "tok", false);

        assertEquals(0, proxy.isBillingSupported(3, pkg, "inapp"));
        // A type that the store does not offer gives 3, against 0 for inapp.
        assertEquals(3, proxy.isBillingSupported(3, pkg, "other"));

        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList("one", "two")));
        ArrayList<String> details = proxy.isBillingSupportedExtra(3, pkg, "inapp", query).getStringArrayList("DETAILS_LIST");
        // Both ids were queried as inapp, but only "one" is an inapp offer, so a single entry
        // comes back, priced $1.
        assertEquals(1, details.size());
        assertEquals("$1", new JSONObject(details.get(0)).getString("price"));

        // "two" is a subs offer requested as inapp, and the store answers with code 4.
        assertEquals(4, proxy.getBuyIntent(3, pkg, "two", "inapp", null).getInt("RESPONSE_CODE"));
        assertEquals(7, proxy.getBuyIntentExtra(6, pkg, "one", "inapp", null, new Bundle()).getInt("RESPONSE_CODE"));

        assertEquals(0, proxy.getPurchaseIntentExtra(9, pkg, "tok", new Bundle()).getInt("RESPONSE_CODE"));
        // The known token tok gives 0, and an unknown token gives 8.
        assertEquals(8, proxy.getPurchaseIntentExtra(9, pkg, "unknown", new Bundle()).getInt("RESPONSE_CODE"));
        ArrayList<String> owned = proxy.getPurchaseIntent(3, pkg, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        assertEquals(1, owned.size());
        assertTrue(new JSONObject(owned.get(0)).getBoolean("acknowledged"));
    }
}
