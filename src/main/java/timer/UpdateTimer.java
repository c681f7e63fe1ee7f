/*
 * Shared state for the real-time watch loop. UpdateTask reads service, interval and executor on
 * every run and writes lastValue, which AutoProtectionController's update also reads.
 */
package timer;

import com.garbeto.microblocker.service.RunningService;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs task every interval ms while executor is set. lastValue is the package last seen in front.
 */
public class UpdateTimer {
    public final RunningService service;
    public long interval;
    public Listener listener;
    public ScheduledExecutorService executor;
    public Runnable task;
    public String lastValue = "";

    public UpdateTimer(RunningService service) {
        this.service = service;
    }

    public interface Listener {
    }
}
