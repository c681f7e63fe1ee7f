/*
 * Holds the running service for auto-protection monitor callbacks; ProtectionCallback reaches the
 * service through it.
 */
package app.receivers;

import com.garbeto.microblocker.service.RunningService;

import autoprotection.AutoProtectionMonitor;

public class ServiceCallback implements AutoProtectionMonitor.Callback {
    public final RunningService service;

    public ServiceCallback(final RunningService service) {
        this.service = service;
    }
}
