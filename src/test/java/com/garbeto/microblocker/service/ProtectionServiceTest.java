/*
 * Drives RunningService built by Robolectric, with "protection" on and a Pro subscription stored
 * in setUp. The real-time watch is stopped, so a test brings an app to the front by adding a usage
 * event and running the update timer's task itself. Notification actions are fired through their
 * PendingIntents, and screen changes through broadcasts. The tests read whitelistStore, the status
 * notification (id 1000), the per-app notifications (the package's hashCode), toasts and the
 * EventStore day log.
 */
package com.garbeto.microblocker.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.garbeto.microblocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import app.blocker.EventStore;

@RunWith(RobolectricTestRunner.class)
public class ProtectionServiceTest {
    /**
     * RECORDER is never whitelisted; ALLOWED is whitelisted in the tests that write it to
     * "whitelisted_apps".
     */
    private static final String RECORDER = "com.example.recorder";
    private static final String ALLOWED = "com.example.allowed";

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    /**
     * Counts usage events so each one gets a distinct, later timestamp.
     */
    private int events;

    @Before
    public void setUp() {
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The subscription is stored as the JSON string form of Pro, the form PreferenceStoreTest
        // shows the app reads.
        prefs.edit().putBoolean("protection", true).putString("subscription", "\"Pro\"").apply();
    }

    private RunningService start() {
        // create() runs onCreate, which posts the status notification read through id 1000.
        RunningService service = Robolectric.buildService(RunningService.class).create().get();
        // the real-time watch is run by hand below
        service.updateTimer.executor.shutdownNow();
        return service;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.requestedPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void toFront(RunningService service, String packageName) {
        UsageStatsManager usageStats = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Each timestamp is 3000 ms in the past plus the counter, so the first event is at
        // now-2999 and the third at now-2997, keeping events in order within one test.
        shadowOf(usageStats).addEvent(packageName, System.currentTimeMillis() - 3000 + (++events), UsageEvents.Event.ACTIVITY_RESUMED);
        // Running the task by hand makes the service read the new event now, instead of on its own
        // schedule.
        service.updateTimer.task.run();
        // Idles the main looper so the notifications and toasts the task posted are in place
        // before the asserts.
        shadowOf(getMainLooper()).idle();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private void send(Notification notification, int action) throws Exception {
        (action < 0 ? notification.contentIntent : notification.actions[action].actionIntent).send();
        shadowOf(getMainLooper()).idle();
    }

    // Job: in toggle mode a tap on the status notification lifts protection, the monitor's task
    // re-protects after the unlock period, and a second tap restores it at once.
    @Test
    public void statusNotificationTapTogglesProtection() throws Exception {
        // auto_protection with auto_time puts the status notification into toggle mode, which the
        // press_toggle text below checks.
        prefs.edit().putBoolean("auto_protection", true).putInt("auto_time", 5).apply();
        RunningService service = start();
        assertTrue(service.whitelistStore.isSafe());
        Notification status = notification(1000);
        assertEquals(app.getString(R.string.press_toggle), status.extras.getString(Notification.EXTRA_TEXT));

        send(status, -1);
        assertFalse(service.whitelistStore.isSafe());
        assertFalse(service.whitelistStore.isEnabled());
        // A non-null executor shows the tap scheduled the monitor that will re-protect.
        assertNotNull(service.autoProtectionMonitor.executor);
        assertEquals(app.getString(R.string.device_unsafe), notification(1000).extras.getString(Notification.EXTRA_TITLE));

        // Runs the monitor's task at once instead of waiting out the unlock period.
        service.autoProtectionMonitor.task.run();
        shadowOf(getMainLooper()).idle();
        assertTrue(service.whitelistStore.isSafe());
        // After it re-protects, the monitor's executor is cleared.
        assertNull(service.autoProtectionMonitor.executor);
        assertEquals(app.getString(R.string.microphone_protected_again), ShadowToast.getTextOfLatestToast());

        // The first tap lifts protection again, and the immediate second tap restores it without
        // the monitor.
        send(status, -1);
        assertFalse(service.whitelistStore.isSafe());
        send(status, -1);
        assertTrue(service.whitelistStore.isSafe());
        assertTrue(service.whitelistStore.isEnabled());
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
    }

    // Job: screen off switches protection on, also after a whitelisted app had the microphone; with
    // a client bound, the next screen-on tells that the microphone is protected again, once.
    @Test
    public void screenOffSwitchesProtectionOn() {
        prefs.edit().putBoolean("real_time", true).putString("whitelisted_apps", ALLOWED).apply();
        install(ALLOWED);
        RunningService service = start();
        // Binds a client, which the screen-on message needs.
        service.onBind(new Intent(app, RunningService.class));
        toFront(service, ALLOWED);
        // A whitelisted app at the front lifts protection.
        assertFalse(service.whitelistStore.isSafe());

        screen(Intent.ACTION_SCREEN_OFF);
        assertTrue(service.whitelistStore.isSafe());
        screen(Intent.ACTION_SCREEN_ON);
        // Exactly one toast after the first screen-on.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.microphone_protected_again), ShadowToast.getTextOfLatestToast());

        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        // The count is still 1 after a second off/on cycle, so the message is shown once.
        assertEquals(1, ShadowToast.shownToastCount());
        // screen-on restarted the real-time watch
        service.updateTimer.executor.shutdownNow();
    }

    // Job: with real time on, an app coming to the front is reported once as blocked, a
    // whitelisted one as allowed (with the microphone released), and not again within ten minutes.
    @Test
    public void realTimeReportsAppsComingToTheFront() {
        prefs.edit().putBoolean("real_time", true).putString("whitelisted_apps", ALLOWED).apply();
        install(RECORDER);
        install(ALLOWED);
        RunningService service = start();

        toFront(service, RECORDER);
        assertTrue(service.whitelistStore.isSafe());
        // The per-app notification uses the package's hashCode as its id, and its text names the
        // blocked package.
        assertEquals(app.getString(R.string.micro_blocked_for) + " " + RECORDER + ".",
                notification(RECORDER.hashCode()).extras.getString(Notification.EXTRA_TEXT));
        // "detected_overall" counts block reports.
        assertEquals(1, prefs.getInt("detected_overall", 0));

        toFront(service, ALLOWED);
        assertFalse(service.whitelistStore.isSafe());
        assertEquals(app.getString(R.string.device_unsafe), notification(1000).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ALLOWED + " " + app.getString(R.string.micro_access) + ".",
                notification(ALLOWED.hashCode()).extras.getString(Notification.EXTRA_TEXT));

        // RECORDER comes back within ten minutes: protection comes on again, yet the day log keeps
        // one blocked entry and "detected_overall" stays at 1.
        toFront(service, RECORDER);
        assertTrue(service.whitelistStore.isSafe());
        assertEquals(app.getString(R.string.device_safe), notification(1000).extras.getString(Notification.EXTRA_TITLE));
        // Reads today's log from EventStore.
        EventStore.DayLog day = EventStore.getDayLog(app, new Date());
        assertEquals(1, day.blockedApps.size());
        assertEquals(RECORDER, day.blockedApps.get(0));
        assertEquals(ALLOWED, day.notBlockedApps.get(0));
        assertEquals(1, prefs.getInt("detected_overall", 0));
    }

    // Job: the access notification's actions toggle the app in the whitelist and add it to the
    // ignored apps for a pro user; a non-pro user's tap only dismisses.
    @Test
    public void accessNotificationActions() throws Exception {
        prefs.edit().putBoolean("real_time", true).apply();
        install(RECORDER);
        RunningService service = start();
        toFront(service, RECORDER);
        Notification access = notification(RECORDER.hashCode());

        // The subscription is removed after the notification was posted, so the same actions are
        // tried first as a non-pro user.
        prefs.edit().remove("subscription").apply();
        send(access, 0);
        // Action 0 toggles the whitelist and action 1 ignores the app; as non-pro, both only
        // dismiss the notification.
        send(access, 1);
        assertNull(notification(RECORDER.hashCode()));
        assertFalse(RunningService.isWhitelisted(app, RECORDER));
        assertFalse(EventStore.isIgnoredApp(app, RECORDER));

        prefs.edit().putString("subscription", "\"Pro\"").apply();
        // The PendingIntents kept from the dismissed notification still fire, now as a pro user.
        send(access, 0);
        assertTrue(RunningService.isWhitelisted(app, RECORDER));
        send(access, 0);
        assertFalse(RunningService.isWhitelisted(app, RECORDER));
        send(access, 1);
        assertTrue(EventStore.isIgnoredApp(app, RECORDER));
    }
}
