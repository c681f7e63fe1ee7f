/*
 * Refreshes the status notification on every lock-state broadcast, and first restarts
 * auto-protection when the whitelist store is disabled. Any running monitor is stopped before that
 * restart.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbeto.microblocker.service.RunningService;

public class LockStateReceiver extends BroadcastReceiver {
    public final RunningService service;

    public LockStateReceiver(final RunningService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!service.whitelistStore.isEnabled()) {
            service.stopMonitor();
            service.startAutoProtection(false, null);
        }

        service.updateStatusNotification(true); // update state
    }
}
