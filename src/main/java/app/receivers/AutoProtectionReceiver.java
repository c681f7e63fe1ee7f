/*
 * Switches the service between an unlocked period and active auto-protection each time the
 * broadcast arrives, choosing by whether the service's whitelist store is enabled. When it is
 * enabled, monitoring stops, the controller is disabled and the UI refreshed. For pro users it
 * also schedules the monitor's task to run after the stored number of minutes and announces this
 * with a log entry and a toast. When it is not enabled, any monitor is stopped and auto-protection
 * starts again.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.garbeto.microblocker.R;
import com.garbeto.microblocker.service.RunningService;
import com.garbeto.microblocker.SubscriptionActivity;

import app.blocker.BlockLog;

import prefs.ProtectionPrefs;

import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import autoprotection.AutoProtectionMonitor;

public class AutoProtectionReceiver extends BroadcastReceiver {
    public final RunningService service;

    public AutoProtectionReceiver(final RunningService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service.whitelistStore.isEnabled()) {
            service.stopMonitor();
            // The controller may not exist yet, so it is disabled only when present.
            if (service.autoProtectionController != null) {
                service.autoProtectionController.setEnabled(false);
            }

            service.refreshUi();

            // Minutes, with the default taken from ProtectionPrefs.AUTO_TIMES[1].
            int inMinutes = service.protectionStatus.preferences.getInt("auto_time", ProtectionPrefs.AUTO_TIMES[1]);

            if (SubscriptionActivity.isPro(service)) {
                AutoProtectionMonitor monitor = service.autoProtectionMonitor;
                // For example, an auto_time of 5 gives 300000 ms before the monitor's task runs.
                long delayMillis = TimeUnit.MINUTES.toMillis(inMinutes);
                // run the monitor's task once the unlock period is over
                ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
                // The executor is stored on the monitor so that code holding the monitor can reach
                // the scheduled task; each broadcast replaces it with a fresh single-thread
                // executor.
                monitor.executor = executor;
                executor.schedule(monitor.task, delayMillis, TimeUnit.MILLISECONDS);

                BlockLog.logEvent(service, String.format(Locale.getDefault(), service.getString(R.string.autoProtection_unlockedFor), inMinutes + " min"));

                Toast.makeText(service, String.format(Locale.getDefault(), service.getString(R.string.autoProtection_unlockedFor), inMinutes + " min"), Toast.LENGTH_SHORT).show();
            }

            service.updateStatusNotification(true); // update state
        } else {
            // Stopping the monitor first means auto-protection always starts from a stopped
            // monitor, here with no result callback.
            service.stopMonitor();
            service.startAutoProtection(false, null);
        }
    }
}
