/*
 * Connects by binding in-process to StoreStandIn, unlike Play Billing's client, which binds to the
 * Play Store's billing service. All clients share one static single-thread executor. Listeners are
 * called back on the main thread, and the purchases receiver is registered only when
 * isBillingSupported answers OK.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.StoreStandIn;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import billing.BillingServiceProxy;
import billing.IBillingService;
import e1.a_2;
import e1.b_2;
import e1.e_2;
import e1.f_2;
import e1.o_2;
import e1.s_2;

/**
 * Stand-in for Play Billing's BillingClientImpl: talks to the store only through the app's BillingServiceProxy,
 * bound in-process to the store stand-in. Calls run on one background thread; listeners hear back on the main thread.
 */
public class BillingClientImpl extends BillingClient {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final class BroadcastManager {
        // gets the store's answers to buys, which ProxyBillingActivity broadcasts, while the client is connected
        public final s_2 l;

        BroadcastManager(s_2 l) {
            this.l = l;
        }
    }

    public final String b; // library version
    public final BroadcastManager d;
    public final Context e;
    // store features this client uses: subscriptions (h), subscription update (i), extra buy params (k),
    // pending purchases (l), offer id tokens (n), SKU package name (o), multi-item buys (p), pending enabled (q)
    public boolean h, i, k, l, n, o, p, q;
    public IBillingService service;
    private final Handler main = new Handler(Looper.getMainLooper());

    public BillingClientImpl(String version, Context context, f_2 listener) {
        b = version;
        e = context;
        d = new BroadcastManager(new s_2(listener));
    }

    public boolean isReady() {
        return service != null;
    }

    public boolean c() {
        return isReady();
    }

    @Override
    public void d(final e1.c_2 listener) {
        // Play Billing binds here to the Play Store's billing service; this stub wraps an
        // in-process binding from StoreStandIn.
        service = new BillingServiceProxy(StoreStandIn.bind(e));
        final e_2 result = new e_2(service.isBillingSupported(3, e.getPackageName(), SkuType.INAPP));
        if (result.a != BillingResponseCode.OK) {
            service = null;
        } else {
            LocalBroadcastManager.getInstance(e).registerReceiver(d.l, new IntentFilter(s_2.ACTION));
        }
        main.post(() -> listener.a(result));
    }

    @Override
    public void b() {
        service = null;
        LocalBroadcastManager.getInstance(e).unregisterReceiver(d.l);
    }

    @Override
    public void a(final a_2 params, final b_2 listener) {
        final IBillingService store = service;
        // transaction 902 (written by getPurchaseIntentExtra) acknowledges the purchase of token params.a
        Future future = h(() -> {
            Bundle answer = store.getPurchaseIntentExtra(9, e.getPackageName(), params.a, new Bundle());
            e_2 result = new e_2(billing.a_2.d(answer, "BillingClient"));
            main.post(() -> listener.a(result));
            return null;
        }, 30000L, () -> listener.a(o_2.m));
        if (future == null) {
            listener.a(e());
        }
    }

    // Runs call on the background thread; onTimeout runs on the main thread if it is not done within timeout ms.
    public Future h(Callable call, long timeout, final Runnable onTimeout) {
        if (!isReady()) {
            return null;
        }
        final Future future = executor.submit(call);
        main.postDelayed(() -> {
            if (!future.isDone()) {
                future.cancel(true);
                if (onTimeout != null) {
                    onTimeout.run();
                }
            }
        }, timeout);
        return future;
    }

    // the result a call gets in the client's current state
    public e_2 e() {
        return isReady() ? new e_2(BillingResponseCode.OK) : o_2.l;
    }

    // reports a buy's outcome to the purchases-updated listener
    public void g(e_2 result) {
        d.l.a.a(result, null);
    }
}
