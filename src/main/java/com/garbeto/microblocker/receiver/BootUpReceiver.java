/*
 * Starts the blocking service once the device finishes booting, if the boot option is on. It then
 * needs the protection preference and RECORD_AUDIO permission, using the preference alone when the
 * permission check throws, and logs a boot event each time it starts the service.
 */
package com.garbeto.microblocker.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbeto.microblocker.R;
import com.garbeto.microblocker.service.RunningService;

import prefs.ProtectionPrefs;
import prefs.PreferenceStore;

import app.blocker.AppUtils;
import app.blocker.BlockLog;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }

        // The boot setting is checked before any preference store or permission object is built.
        if (!ProtectionPrefs.isBootEnabled(context)) {
            return;
        }

        final PreferenceStore preferenceStore = new PreferenceStore(context);
        final AppUtils.AppPermissions permissions = new AppUtils.AppPermissions(context, context.getPackageName());


        boolean startProtection = false;
        try {
            // With &&, the protection flag is read only when the permission is granted.
            startProtection = permissions.hasPermission(Manifest.permission.RECORD_AUDIO) && preferenceStore.preferences.getBoolean("protection", false);
        } catch (Exception erp) {
            startProtection = preferenceStore.preferences.getBoolean("protection", false);
        }

        if(startProtection) {
            RunningService.start(context);
            // The event is logged only when the service was started.
            BlockLog.logEvent(context, context.getString(R.string.app_booted));
        }
    }
}
