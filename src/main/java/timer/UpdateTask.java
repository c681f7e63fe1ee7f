/*
 * Each run polls usage events and acts only when the front app changes. It then schedules itself
 * again on the timer's executor, so only one step runs at a time. The loop ends once the executor
 * is cleared or shut down. timer.lastValue carries the front app from one run to the next.
 */
package timer;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.garbeto.microblocker.SubscriptionActivity;
import com.garbeto.microblocker.service.AccessCallback;
import com.garbeto.microblocker.service.RunningService;

import prefs.ProtectionPrefs;
import state.ProtectionState;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Real-time watch: when another app comes to the front, the service re-checks (a whitelisted
 * app gets the microphone released), refreshes the status and reports the access through
 * AccessCallback.
 */
public class UpdateTask implements Runnable {
    public final UpdateTimer timer;

    public UpdateTask(UpdateTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        RunningService service = timer.service;
        // Nothing is watched while protection is lifted for an unlock period.
        if (ProtectionPrefs.isRealTimeOn(service) && SubscriptionActivity.isPro(service) && ProtectionState.isEnabled(service) && service.whitelistStore.isEnabled()) {
            String packageName = null;
            long now = System.currentTimeMillis();
            // Looks back 10000 ms, so only apps resumed in the last ten seconds are seen. If none
            // was resumed, packageName stays null and nothing happens.
            UsageEvents events = ((UsageStatsManager) service.getSystemService(Context.USAGE_STATS_SERVICE)).queryEvents(now - 10000, now);
            UsageEvents.Event event = new UsageEvents.Event();
            // Walks every event in order, so the last ACTIVITY_RESUMED wins, which is the app most
            // recently brought to the front.
            while (events != null && events.getNextEvent(event)) {
                if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                    packageName = event.getPackageName();
                }
            }
            // Work happens only on a change: while the same app stays in front across runs, no
            // callback fires.
            if (packageName != null && !packageName.equals(timer.lastValue)) {
                // Stored before startAutoProtection because the controller's update reads
                // lastValue to decide whether the app is whitelisted.
                timer.lastValue = packageName;
                service.startAutoProtection(false, new AccessCallback(service, packageName));
            }
        }
        ScheduledExecutorService executor = timer.executor;
        // Rescheduling happens even when the checks above fail, so watching picks up again once
        // the conditions hold.
        if (executor != null && !executor.isShutdown()) {
            executor.schedule(this, timer.interval, TimeUnit.MILLISECONDS);
        }
    }
}
