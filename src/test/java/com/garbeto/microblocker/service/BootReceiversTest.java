/*
 * Sends ACTION_BOOT_COMPLETED and ACTION_MY_PACKAGE_REPLACED to the app and reports which service,
 * if any, its receivers started. The outcome depends on the RECORD_AUDIO grant and on the
 * "protection" and "device_boot" flags in the default preferences file.
 */
package com.garbeto.microblocker.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // "<package>_preferences" is the file Android's default SharedPreferences use, so the
        // receivers see these flags.
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private String startedBy(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to the receivers before the
        // started-service queue is read.
        shadowOf(getMainLooper()).idle();
        // getNextStartedService removes the entry it returns, so the next broadcast starts from an
        // empty queue.
        Intent started = shadowOf(app).getNextStartedService();
        // Null means no receiver started a service for this broadcast.
        return started == null ? null : started.getComponent().getClassName();
    }

    // Job: after boot the service starts only with RECORD_AUDIO and "protection" on, and not when
    // "device_boot" is off.
    @Test
    public void bootStartsProtectionOnlyWhenSwitchedOn() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Even with the permission granted, no service starts while "protection" has not been set.
        assertNull(startedBy(Intent.ACTION_BOOT_COMPLETED));
        prefs.edit().putBoolean("protection", true).apply();
        assertEquals(RunningService.class.getName(), startedBy(Intent.ACTION_BOOT_COMPLETED));
        prefs.edit().putBoolean("device_boot", false).apply();
        assertNull(startedBy(Intent.ACTION_BOOT_COMPLETED));
        // "device_boot" is turned back on, so the last null comes from the denied permission
        // alone.
        prefs.edit().putBoolean("device_boot", true).apply();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertNull(startedBy(Intent.ACTION_BOOT_COMPLETED));
    }

    // Job: after an app update the service restarts only with RECORD_AUDIO and "protection" on.
    @Test
    public void packageReplacedRestartsProtectionOnlyWhenSwitchedOn() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertNull(startedBy(Intent.ACTION_MY_PACKAGE_REPLACED));
        prefs.edit().putBoolean("protection", true).apply();
        assertEquals(RunningService.class.getName(), startedBy(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The permission is denied while "protection" stays on, so only the permission can keep
        // the service from starting.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertNull(startedBy(Intent.ACTION_MY_PACKAGE_REPLACED));
    }
}
