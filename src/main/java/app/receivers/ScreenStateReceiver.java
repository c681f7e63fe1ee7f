/*
 * Follows screen power changes for the service. Screen off marks the service started, shuts down
 * the update timer's executor, clears its task and last value, then enables protection. Screen on
 * clears that flag, restarts auto-protection with a one-shot callback when the whitelist store is
 * enabled, restarts the scheduler and rebuilds the status notification every tenth screen-on.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garbeto.microblocker.R;
import com.garbeto.microblocker.service.RunningService;

import app.blocker.BlockLog;

import java.util.concurrent.ScheduledExecutorService;

import timer.UpdateTimer;
import autoprotection.AutoProtectionController;

public class ScreenStateReceiver extends BroadcastReceiver {
    public final RunningService service;
    /**
     * Counts screen-on events since the last notification rebuild.
     */
    public int screenOnCount = 0;

    public ScreenStateReceiver(final RunningService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            service.started = true;
            UpdateTimer updateTimer = service.updateTimer;
            ScheduledExecutorService executor = updateTimer.executor;
            if (executor != null) {
                // shutdownNow stops the timer's pending runs; nulling the field makes the null
                // check skip it on the next screen off.
                executor.shutdownNow();
                updateTimer.executor = null;
            }
            updateTimer.task = null;
            updateTimer.lastValue = "";

            service.setProtectionEnabled(true);
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            service.started = false;
            if (service.whitelistStore.isEnabled()) {
                service.startAutoProtection(true, new AutoProtectionController.Callback() {
                    @Override
                    public void onResult(boolean foundOne) {
                        // Clearing bound before posting means the message shows at most once until
                        // bound is set again.
                        if (foundOne && service.bound) {
                            service.bound = false;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(service, service.getString(R.string.microphone_protected_again), Toast.LENGTH_SHORT).show();
                                    BlockLog.logEvent(service, service.getString(R.string.microphone_protected_again));
                                }
                            });
                        }
                    }
                });
            }

            service.startScheduler();

            // Starting from 0 the count climbs to 9 over nine events; the tenth event finds 9,
            // which is above 8, so it resets and rebuilds the notification.
            if (screenOnCount > 8) {
                screenOnCount = 0;
                service.updateStatusNotification(false);
            } else {
                screenOnCount++;
            }
        }
    }
}
