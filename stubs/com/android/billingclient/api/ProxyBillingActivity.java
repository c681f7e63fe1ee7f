/*
 * Starts the BUY_INTENT's sender for a result, then broadcasts the answer locally under s_2.ACTION
 * and finishes.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import e1.s_2;

/**
 * Stand-in for Play Billing's ProxyBillingActivity: starts the store's purchase screen (the BUY_INTENT it is
 * given) and broadcasts the store's answer to the connected clients' purchases-updated listeners (e1.s_2).
 */
public class ProxyBillingActivity extends Activity {
    static final int REQUEST_CODE_PURCHASE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
        try {
            startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            report(new Intent().putExtra("RESPONSE_CODE", 6)); // ERROR
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        report(data != null ? new Intent(data) : new Intent().putExtra("RESPONSE_CODE", BillingClient.BillingResponseCode.USER_CANCELED));
    }

    private void report(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer.setAction(s_2.ACTION));
        finish();
    }
}
