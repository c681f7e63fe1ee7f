/*
 * Passes a controller result on to RunningService.notifyMicrophoneAccess for one package fixed at
 * construction. A blocked result is reported as not allowed, an unblocked one as allowed.
 */
package com.garbeto.microblocker.service;

import autoprotection.AutoProtectionController;

public class AccessCallback implements AutoProtectionController.Callback {
    public final RunningService service;
    public final String packageName;

    public AccessCallback(RunningService service, String packageName){
        this.service = service;
        this.packageName = packageName;
    }

    @Override
    public void onResult(boolean blocked) {
        RunningService.notifyMicrophoneAccess(service, packageName, !blocked);
    }
}
