/*
 * Reads the service's AutoProtectionController without taking its lock. A missing controller
 * counts as holding nothing and as not lifted. Both answers come straight from the controller's
 * audioRecord and enabled fields, so they match what update last left in place.
 */
package autoprotection;

import com.garbeto.microblocker.service.RunningService;

/**
 * The service's protection state as the status notification and the receivers read it.
 */
public class DeviceStatus {
    public final RunningService service;

    public DeviceStatus(RunningService service) {
        this.service = service;
    }

    /**
     * True while the microphone is held. Before the controller exists nothing is held.
     */
    public boolean isSafe() {
        AutoProtectionController controller = service.autoProtectionController;
        return controller != null && controller.audioRecord != null;
    }

    /**
     * False while protection is lifted for an unlock period.
     */
    public boolean isEnabled() {
        AutoProtectionController controller = service.autoProtectionController;
        return controller == null || controller.enabled;
    }
}
