/*
 * Tests Home's protection button: starting and stopping RunningService, asking for RECORD_AUDIO,
 * and the one-time battery notice. The app keeps no real service, so each test hands Home's bind a
 * binder from a service built by Robolectric, and switchOnAndOff drives that same service through
 * start and stop with the intents Home sent. Assertions read the default shared preferences, the
 * shadow notification manager, today's EventStore log and Home's own views.
 */
package com.garbeto.microblocker.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.garbeto.microblocker.R;
import com.garbeto.microblocker.service.RunningService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import app.blocker.EventStore;

@RunWith(RobolectricTestRunner.class)
public class ProtectionToggleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // This is the default shared-preferences file, where the protection and hint_battery keys
        // live.
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private Home home() {
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    // Job: switching protection on from Home starts RunningService, which posts the status
    // notification; the switch is logged and Home shows the safe state. Switching off stops it.
    @Test
    public void switchOnAndOff() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Setting hint_battery to false stops the battery notice from taking the first switch-on,
        // as it does in firstSwitchOnShowsBatteryNoticeOnce.
        prefs.edit().putBoolean("hint_battery", false).apply();
        // The service instance the system creates for the start below, handed to Home's binding
        ServiceController<RunningService> system = Robolectric.buildService(RunningService.class);
        // Binding to RunningService now returns this instance's binder, so Home's runningService
        // ends up the same object as system.get().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunningService.class), system.get().binder);
        Home home = home();

        // With the permission granted and the notice turned off, the click starts RunningService
        // at once.
        home.mainButton.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RunningService.class.getName(), start.getComponent().getClassName());
        // Creates the service and delivers Home's start intent with start id 1.
        system.withIntent(start).create().startCommand(0, 1);
        // Clearing the list keeps the binding's intent from being read as the stop intent later.
        shadowOf(app).clearStartedServices(); // the binding's intent is listed too
        // Idling the main looper delivers the service connection and the UI updates that follow
        // it.
        shadowOf(getMainLooper()).idle();
        assertSame(system.get(), home.runningService);
        assertTrue(prefs.getBoolean("protection", false));
        // Notification id 1000 is the status notification that the started service posts.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000));
        // Entry 0 of today's log holds the mic_protected event written on switch-on.
        assertEquals(app.getString(R.string.mic_protected), EventStore.getDayLog(app, new Date()).logEntries.get(0).getEvent());
        assertEquals(app.getString(R.string.device_safe), home.statusContentView.getText().toString());
        assertEquals(app.getString(R.string.unprotect_mic), home.mainButton.getText().toString());

        // Stopping goes through the same button: Home sends a start intent whose Command extra is
        // stop.
        home.mainButton.performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(RunningService.ServiceCommand.stop, stop.getSerializableExtra("Command"));
        // The stop intent goes in as start id 2 and the service is then destroyed, which is what
        // resets the stored protection flag and the screen.
        system.withIntent(stop).startCommand(0, 2).destroy();
        shadowOf(getMainLooper()).idle();
        assertFalse(prefs.getBoolean("protection", true));
        assertEquals(app.getString(R.string.device_unsafe), home.statusContentView.getText().toString());
        assertEquals(app.getString(R.string.protect_mic), home.mainButton.getText().toString());
    }

    // Job: without RECORD_AUDIO the button shows the permission dialog, whose Permit asks for it.
    @Test
    public void withoutPermissionPermitAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Home home = home();
        home.mainButton.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.need_permissions2), ((TextView) dialog.findViewById(R.id.mMessage)).getText().toString());
        // Clicking Permit requests the permission without starting the service.
        dialog.findViewById(R.id.mButtonPos).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // 410 is the request code that Home uses for the microphone permission;
        // onRequestPermissionsResult takes the same code in the next test.
        assertEquals(410, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());
    }

    // Job: the first switch-on with the permission granted shows the battery notice once.
    @Test
    public void firstSwitchOnShowsBatteryNoticeOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Home home = home();
        // Calls the permission result directly, as if the system had just granted the request.
        home.onRequestPermissionsResult(410, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});

        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.notice_battery), ((TextView) notice.findViewById(R.id.mMessage)).getText().toString());
        // While the notice is showing, no service has been started.
        assertNull(shadowOf(app).getNextStartedService());

        // A binder must be ready before the second click, because that click now starts and binds
        // the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunningService.class), Robolectric.buildService(RunningService.class).get().binder);
        home.mainButton.performClick();
        // The second click opens no new dialog, so the notice is shown only once.
        assertSame(notice, ShadowDialog.getLatestDialog());
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
