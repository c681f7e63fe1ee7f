/*
 * Restarts the blocking service after the app's own package is replaced. Protection must be on in
 * preferences and RECORD_AUDIO granted; if the permission check throws, the preference alone
 * decides.
 */
package com.garbeto.microblocker.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbeto.microblocker.service.RunningService;

import prefs.PreferenceStore;

import app.blocker.AppUtils;

public class AppUpdate extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcast actions are ignored.
        if(!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())){
            return;
        }
        final PreferenceStore preferenceStore = new PreferenceStore(context);
        final AppUtils.AppPermissions permissions = new AppUtils.AppPermissions(context, context.getPackageName());


        boolean startProtection = false;
        try {
            // The && means the preference is read only when the permission is granted.
            startProtection = permissions.hasPermission(Manifest.permission.RECORD_AUDIO) && preferenceStore.preferences.getBoolean("protection", false);
        } catch (Exception erp) {
            // Falls back to the stored flag when the permission check fails.
            startProtection = preferenceStore.preferences.getBoolean("protection", false);
        }

        if(startProtection) {
            RunningService.start(context);
        }

    }
}
