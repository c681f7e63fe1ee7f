/*
 * run casts listener to ServiceCallback and asks that callback's service to start auto protection,
 * with a ProtectionCallback reporting back. listener must therefore be set to a ServiceCallback
 * before task can run.
 */
package autoprotection;

import app.receivers.ProtectionCallback;
import app.receivers.ServiceCallback;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Ends an unlock period: AutoProtectionReceiver schedules task on executor, which is set only
 * while the period runs.
 */
public class AutoProtectionMonitor {
    public Callback listener;
    public ScheduledExecutorService executor;
    public final Runnable task = new Runnable() {
        @Override
        public void run() {
            ServiceCallback callback = (ServiceCallback) listener;
            callback.service.startAutoProtection(false, new ProtectionCallback(callback));
        }
    };

    public interface Callback {
    }
}
