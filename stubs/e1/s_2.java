package e1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.Purchase;

import java.util.Collections;

import org.json.JSONException;

/**
 * Stand-in for Play Billing's BillingBroadcastReceiver: hands the store's answer that ProxyBillingActivity
 * broadcasts to the client's purchases-updated listener (a).
 */
public class s_2 extends BroadcastReceiver {
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    public final f_2 a;

    public s_2(f_2 a) {
        this.a = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        e_2 result = new e_2(billing.a_2.d(intent.getExtras(), "BillingBroadcastManager"));
        String json = intent.getStringExtra("INAPP_PURCHASE_DATA");
        try {
            // The Purchase gets no signature; Play Billing also builds it with
            // INAPP_DATA_SIGNATURE.
            a.a(result, json == null ? null : Collections.singletonList(new Purchase(json)));
        } catch (JSONException e) {
            a.a(o_2.j, null);
        }
    }
}
