/*
 * Answers, for the Home screen, whether microphone protection is in force. The bound service's
 * live microphone state is preferred. When Home holds no service reference, the answer falls back
 * to whether the service process runs and to the stored preference.
 */
package app.protection;

import com.garbeto.microblocker.activity.Home;
import com.garbeto.microblocker.service.RunningService;

import app.blocker.AppUtils;
import state.ProtectionState;

public class ProtectionChecker {
    public final Home home;

    public ProtectionChecker(Home home) {
        this.home = home;
    }

    /**
     * Delegates straight to isProtected, so the two always agree.
     */
    public boolean isActive() {
        return isProtected();
    }

    /**
     * True while the service runs and holds the microphone. Until Home is bound, the running
     * service and the "protection" preference stand in for the microphone state.
     */
    public boolean isProtected() {
        RunningService service = home.runningService;
        if (service != null) {
            return service.whitelistStore.isSafe();
        }
        return AppUtils.isServiceRunning(home, RunningService.class) && ProtectionState.isEnabled(home);
    }
}
