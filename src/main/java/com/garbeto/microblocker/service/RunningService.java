/*
 * Runs a foreground service that keeps an ongoing status notification, connects broadcast
 * receivers to an auto-protection controller and monitor, and reports microphone accesses as
 * notifications and log entries. onCreate builds the stores and posts the status notification
 * through startForeground. It then starts the update timer, starts auto-protection and registers
 * the receivers, and onDestroy undoes these steps. notifyMicrophoneAccess is static and shares the
 * "<package>_preferences" file with isWhitelisted; per-package access timestamps, the whitelist
 * and an overall blocked count live there as separator-joined strings and an int. UI refreshes go
 * straight to a bound Home activity when homeRef holds one, and otherwise through a local
 * broadcast.
 */
package com.garbeto.microblocker.service;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import autoprotection.AutoProtectionController;
import autoprotection.AutoProtectionMonitor;
import autoprotection.DeviceStatus;

import app.blocker.EventStore;
import app.blocker.Priority;

import com.garbeto.microblocker.R;
import com.garbeto.microblocker.SubscriptionActivity;
import com.garbeto.microblocker.activity.Home;

import app.receivers.AutoProtectionReceiver;
import app.receivers.IgnoredAppReceiver;
import app.receivers.LockStateReceiver;
import app.receivers.ScreenStateReceiver;
import app.receivers.ServiceCallback;
import app.receivers.WhitelistReceiver;

import prefs.PreferenceStore;
import state.ProtectionState;

import timer.UpdateTask;
import timer.UpdateTimer;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RunningService extends Service {
    public boolean started = false;
    public PreferenceStore protectionStatus;
    public DeviceStatus whitelistStore;
    public NotificationManager notificationManager;
    public final IBinder binder = new LocalBinder();
    public UpdateTimer updateTimer;
    public AutoProtectionMonitor autoProtectionMonitor;
    public AutoProtectionController autoProtectionController;
    public BroadcastReceiver autoProtectionRunReceiver;
    public BroadcastReceiver protectionReceiver;
    public BroadcastReceiver screenStateReceiver;
    public BroadcastReceiver ignoreReceiver;
    public BroadcastReceiver whitelistReceiver;
    public boolean bound = false;
    /**
     * Held weakly and cleared in onUnbind; refreshUi falls back to a broadcast when it is null or
     * empty.
     */
    public WeakReference<Home> homeRef;
    public LocalBroadcastManager localBroadcastManager;

    /**
     * Posts a notification and logs one microphone access by packageName, reported as allowed
     * (allowed channel, "_canAccess" history, notBlockedApps) or else as blocked.
     */
    public static void notifyMicrophoneAccess(RunningService service, String packageName, boolean allowed) {
        // Nothing happens unless protection is enabled, the package is not in protectedPackages,
        // and the keyguard is not restricting input, that is, the device is not on its lock
        // screen.
        if (ProtectionState.isEnabled(service) && !service.protectedPackages.contains(packageName) && !((KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
            boolean result = false;
            PackageInfo packageInfo = null;
            try {
                // A package that cannot be found leaves packageInfo null, so result stays false
                // and the method ends without any output.
                packageInfo = service.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            } catch (Exception ignored) {
            }

            // Only apps holding a granted microphone permission are handled
            if (packageInfo != null) {
                try {
                    // For this app itself, the runtime permission check is used instead of the
                    // requested-permission flags.
                    if (packageInfo.packageName.equals(service.getPackageName())) {
                        result = service.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                    } else {
                        String[] permissions = packageInfo.requestedPermissions;
                        if (permissions == null) {
                            result = false;
                        } else {
                            List<String> permissionList = Arrays.asList(permissions);
                            ArrayList<String> list = new ArrayList<>(permissionList);
                            if (!list.contains(Manifest.permission.RECORD_AUDIO)) {
                                result = false;
                            } else {
                                // requestedPermissionsFlags runs parallel to requestedPermissions,
                                // so the index of RECORD_AUDIO in the copied list picks its flag;
                                // the grant bit must be set for the access to count.
                                int flags = packageInfo.requestedPermissionsFlags[list.indexOf(Manifest.permission.RECORD_AUDIO)];
                                result = (flags & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading the permission data counts as not granted.
                    result = false;
                }
            }

            if (result) {

                boolean report = false;
                // For ignored apps report stays false, so they get neither a notification nor any
                // log or history entry.
                if (!EventStore.isIgnoredApp(service, packageName)) {
                    SharedPreferences applicationPrefs = service.getSharedPreferences(service.getPackageName() + "_preferences", Context.MODE_PRIVATE);

                    Date dateBlocked;
                    // Both histories are newest-first, separator-joined timestamps; an empty
                    // stored string splits to an empty list, so the matching time keeps its
                    // sentinel.
                    List<String> listOfAccessesToBlock = new ArrayList<>(Arrays.asList(TextUtils.split(applicationPrefs.getString(packageName, ""), "‚‗‚")));
                    List<String> listOfAccessesToAllow = new ArrayList<>(Arrays.asList(TextUtils.split(applicationPrefs.getString(packageName + "_canAccess", ""), "‚‗‚")));
                    // Integer.MAX_VALUE marks "no earlier record"; it is far above the 600000 ms
                    // window, so a package with no history in either list is reported.
                    long blockedTime = Integer.MAX_VALUE;
                    long allowedTime = Integer.MAX_VALUE;

                    // Handle the access only if none was logged within the last ten minutes
                    try {
                        if (!listOfAccessesToBlock.isEmpty()) {
                            // Only the first, newest entry is parsed, with the same pattern used
                            // when logging below, giving the milliseconds since the last recorded
                            // block.
                            dateBlocked = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())).parse(listOfAccessesToBlock.get(0));
                            Date dn = new Date();
                            blockedTime = dn.getTime() - dateBlocked.getTime();
                        }
                        if (!listOfAccessesToAllow.isEmpty()) {
                            dateBlocked = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())).parse(listOfAccessesToAllow.get(0));
                            Date dn = new Date();
                            allowedTime = dn.getTime() - dateBlocked.getTime();
                        }
                        // A negative gap, where the stored block time lies in the future, is
                        // treated like having no block record.
                        if (blockedTime < 0) blockedTime = Integer.MAX_VALUE;

                        // Example: last block 5 minutes ago gives blockedTime = 300000, which is
                        // under 600000, so report = false and the access is dropped.
                        report = blockedTime > 600000 && allowedTime > 600000;
                    } catch (ParseException ignored) {
                        // A stored entry that cannot be parsed makes the access be reported rather
                        // than dropped.
                        report = true;
                    }
                }

                if (report) {
                    String name;
                    // The package of the first activity that answers ACTION_DIAL is compared with
                    // packageName; with no such activity the name falls back to com.android.phone.
                    Intent intent = new Intent(Intent.ACTION_DIAL, null);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    String packageName2 = "com.android.phone";
                    try {
                        name = service.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.packageName;
                    } catch (IndexOutOfBoundsException e){
                        name = packageName2;
                    }
                    // The default dialer is always reported as allowed
                    if (packageName.equals(name)) {
                        allowed = true;
                    }
                    String label;
                    try {
                        // The visible app label is used in every text; an app whose info cannot be
                        // found is shown by its package name instead.
                        ApplicationInfo applicationInfo = service.getPackageManager().getApplicationInfo(packageName, 0);
                        label = service.getPackageManager().getApplicationLabel(applicationInfo).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        label = packageName;
                    }

                    if (!EventStore.isIgnoredApp(service, packageName)) {
                        // Allowed and blocked accesses go to separate channels;
                        // buildChannelNotification creates the channel on API 26 and above.
                        NotificationCompat.Builder builder = buildChannelNotification(service, allowed ? "real_time_allowed" : "real_time_blocked", allowed ? "Allowed Access" : "Blocked Access", Priority.DEFAULT);
                        builder.setContentTitle(label);

                        // The text is the micro_blocked_for string followed by the label, or the
                        // label followed by the micro_access string, ending in a period; the big
                        // text below repeats it so the expanded view shows it whole.
                        StringBuilder stringBuilder = new StringBuilder();
                        if (!allowed) {
                            stringBuilder.append(service.getString(R.string.micro_blocked_for));
                            stringBuilder.append(" ");
                            stringBuilder.append(label);
                        } else {
                            stringBuilder.append(label);
                            stringBuilder.append(" ");
                            stringBuilder.append(service.getString(R.string.micro_access));
                        }
                        stringBuilder.append(".");

                        builder.setContentText(stringBuilder.toString());

                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        StringBuilder sb = new StringBuilder();
                        if (!allowed) {
                            sb.append(service.getString(R.string.micro_blocked_for));
                            sb.append(" ");
                            sb.append(label);
                        } else {
                            sb.append(label);
                            sb.append(" ");
                            sb.append(service.getString(R.string.micro_access));
                        }
                        sb.append(".");
                        bigTextStyle.bigText(sb.toString());
                        builder.setStyle(bigTextStyle);

                        builder.setContentIntent(buildHomeIntent(service, Home.class));
                        builder.setGroup("real_time");
                        builder.setGroupSummary(true);

                        // The package name's hash is the notification id, so a newer access by the
                        // same app replaces its earlier notification; it is also the request code
                        // of both action intents.
                        int id = packageName.hashCode();

                        // The whitelist and ignore buttons are added only when
                        // SubscriptionActivity.isPro returns true.
                        if(SubscriptionActivity.isPro(service)) {
                            Intent ignoreIntent = new Intent("com.garbeto.microblocker.notification_ignore");
                            Intent whitelistIntent = new Intent("com.garbeto.microblocker.notification_whitelist");

                            // Both intents carry the same extras, so the receivers registered in
                            // onCreate for these two actions get the id, name and label of the
                            // app.
                            Bundle bundle = new Bundle();
                            bundle.putInt("package-id", id);
                            bundle.putString("package-name", packageName);
                            bundle.putString("package-label", label);
                            bundle.putBoolean("notification", true);
                            ignoreIntent.putExtras(bundle);
                            whitelistIntent.putExtras(bundle);

                            // FLAG_UPDATE_CURRENT makes a reused PendingIntent carry the latest
                            // extras; the two intents differ by action, so they stay distinct
                            // despite the shared request code.
                            int flag = PendingIntent.FLAG_UPDATE_CURRENT;

                            PendingIntent ignorePendingIntent = PendingIntent.getBroadcast(service, id, ignoreIntent, flag);
                            PendingIntent whitelistPendingIntent = PendingIntent.getBroadcast(service, id, whitelistIntent, flag);

                            // The whitelist button label follows the current whitelist state and
                            // offers removal for an app that is already listed.
                            int whitelistString = isWhitelisted(service, packageName) ? R.string.remove_from_whitelist : R.string.notification_action_whitelist;

                            NotificationCompat.Action whitelist = new NotificationCompat.Action(0, service.getString(whitelistString), whitelistPendingIntent);
                            builder.addAction(whitelist);
                            NotificationCompat.Action ignore = new NotificationCompat.Action(0, service.getString(R.string.notification_action_ignoreAlways), ignorePendingIntent);
                            builder.addAction(ignore);
                        }

                        service.notificationManager.notify(id, builder.build());
                    }

                    SharedPreferences applicationPrefs = service.getSharedPreferences(service.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    // With logging disabled, the timestamp history and the overall count are not
                    // written, but the day log entry below is still saved.
                    boolean logging = !applicationPrefs.getBoolean("disable_logging", false);

                    if (logging) {
                        // Allowed accesses go to "<package>_canAccess" and blocked ones to the
                        // bare package key, the two lists read by the ten-minute check above.
                        String key = allowed ? packageName + "_canAccess" : packageName;
                        List<String> listOfAccesses = new ArrayList<>(Arrays.asList(TextUtils.split(applicationPrefs.getString(key, ""), "‚‗‚")));
                        // The new timestamp goes to index 0, keeping each history newest-first as
                        // the check above expects.
                        listOfAccesses.add(0, new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));
                        applicationPrefs.edit().putString(key, TextUtils.join("‚‗‚", listOfAccesses.toArray(new String[0]))).apply();
                    }
                    // Today's day log gets a text entry at the front and the package added to
                    // notBlockedApps or blockedApps, then is written back through saveEvent.
                    EventStore.DayLog dayLog = EventStore.getDayLog(service, new Date());

                    List<EventStore.LogEntry> logEntries = dayLog.logEntries;
                    StringBuilder logEntry = new StringBuilder();
                    if (!allowed) {
                        logEntry.append(service.getString(R.string.micro_blocked_for));
                        logEntry.append(" ");
                        logEntry.append(label);
                    } else {
                        logEntry.append(label);
                        logEntry.append(" ");
                        logEntry.append(service.getString(R.string.micro_access));
                    }
                    logEntry.append(".");
                    logEntries.add(0, new EventStore.LogEntry(
                            logEntry.toString()
                    ));

                    if (allowed) {
                        dayLog.notBlockedApps.add(0, packageName);
                    } else {
                        SharedPreferences applicationPrefs2 = service.getSharedPreferences(service.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                        boolean logging2 = !applicationPrefs2.getBoolean("disable_logging", false);

                        if (logging2) {
                            // detected_overall counts blocked accesses only, starting from 0 when
                            // the key is absent.
                            int detectedOverall = applicationPrefs2.getInt("detected_overall", 0) + 1;
                            applicationPrefs2.edit().putInt("detected_overall", detectedOverall).apply();
                        }
                        dayLog.blockedApps.add(0, packageName);
                    }
                    EventStore.saveEvent(service, dayLog);

                }
            }
        }
    }


    /**
     * Splits whitelisted_apps on the same separator used for access histories and checks for an
     * exact match; an empty or missing value gives an empty list and so false.
     */
    public static boolean isWhitelisted(Context context, String packageName) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        return new ArrayList<>(Arrays.asList(TextUtils.split(preferences.getString("whitelisted_apps", ""), "‚‗‚"))).contains(packageName);
    }

    public static NotificationCompat.Builder buildChannelNotification(Context context, String channelId, String channelName, Priority priority) {
        // Channel id is "<package>_<channelId>". The same id is set on the builder below for API 26+.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName() + "_" + channelId);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setWhen(System.currentTimeMillis());
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        // The priority applies before API 26; from API 26 the channel importance, taken from the
        // same Priority, decides instead.
        builder.setPriority(priority.getPriority());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getPackageName() + "_" + channelId, channelName, priority.getImportance());
            // Only the widget channel, used by the ongoing status notification, hides its launcher
            // badge.
            if (channelId.equals("widget")) {
                channel.setShowBadge(false);
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager the channel is not created, but the builder is still
            // returned with the channel id set.
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
            builder.setChannelId(context.getPackageName() + "_" + channelId);
        }
        return builder;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every call for the same activity class yields
     * one shared PendingIntent that opens that activity.
     */
    public static PendingIntent buildHomeIntent(Context context, Class<?> activityClass) {
        return PendingIntent.getActivity(context, 0, new Intent(context, activityClass), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sends the start command; on API 26 and above the service must enter the foreground, which
     * onCreate does through updateStatusNotification(false).
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RunningService.class);
        intent.putExtra("Command", ServiceCommand.start);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void showNotification(Context context, String title, String text) {
        // Uses the general "other" channel, and the id comes from the current time cast to int, so
        // calls made in different milliseconds do not replace each other.
        NotificationCompat.Builder builder = buildChannelNotification(context, "other", "Other", Priority.DEFAULT);
        builder.setContentIntent(buildHomeIntent(context, Home.class));
        builder.setContentTitle(title);
        builder.setContentText(text);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(text);
        builder.setStyle(bigText);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Values carried in the "Command" extra; onStartCommand acts only on stop, and anything else
     * keeps the service running.
     */
    public enum ServiceCommand {
        start,
        stop
    }

    /**
     * Lets a client bound in the same process call methods on this service instance directly.
     */
    public class LocalBinder extends Binder {
        public RunningService getService() {
            return RunningService.this;
        }
    }

    /**
     * Packages whose microphone accesses notifyMicrophoneAccess never reports; this app's own
     * package is among them.
     */
    public final ArrayList<String> protectedPackages = new ArrayList<>(Arrays.asList("com.device.faceunlock", "com.android.systemui", "com.garbeto.microblocker", "com.protectstar.microguardfree","com.protectstar.microguardprofessional"));

    @Override
    public IBinder onBind(Intent intent) {
        // Marks the service as bound and hands back the single LocalBinder created with the
        // instance.
        bound = true;
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters: whitelistStore and notificationManager must exist before
        // updateStatusNotification(false), which reads the store and calls startForeground.
        protectionStatus = new PreferenceStore(this);
        whitelistStore = new DeviceStatus(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        updateStatusNotification(false);

        // updateTimer must be created before startScheduler, which configures and schedules it.
        updateTimer = new UpdateTimer(this);
        startScheduler();

        // The monitor is created before startAutoProtection, whose first step, stopMonitor, reads
        // its executor field.
        autoProtectionMonitor = new AutoProtectionMonitor();
        autoProtectionMonitor.listener = new ServiceCallback(this);

        autoProtectionRunReceiver = new AutoProtectionReceiver(this);
        protectionReceiver = new LockStateReceiver(this);
        // protectionReceiver listens on the in-process LocalBroadcastManager, so onDestroy
        // unregisters it there rather than through the context.
        localBroadcastManager.registerReceiver(protectionReceiver, new IntentFilter("com.garbeto.microblocker.auto_protection"));
        // Not exported, so only this app can send auto_protection_run, which is the broadcast
        // fired by tapping the status notification in toggle mode.
        ContextCompat.registerReceiver(this, autoProtectionRunReceiver, new IntentFilter("com.garbeto.microblocker.auto_protection_run"), ContextCompat.RECEIVER_NOT_EXPORTED);

        autoProtectionController = new AutoProtectionController(this);
        // Passing false lets the controller's result refresh the UI; no extra callback is needed.
        startAutoProtection(false, null);

        screenStateReceiver = new ScreenStateReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.USER_PRESENT");
        // Screen on, screen off and user present are system broadcasts, registered with the plain
        // context call.
        registerReceiver(screenStateReceiver, intentFilter);

        ignoreReceiver = new IgnoredAppReceiver(this);
        whitelistReceiver = new WhitelistReceiver(this);
        // These actions match the broadcasts sent by the whitelist and ignore buttons on access
        // notifications.
        ContextCompat.registerReceiver(this, ignoreReceiver, new IntentFilter("com.garbeto.microblocker.notification_ignore"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, whitelistReceiver, new IntentFilter("com.garbeto.microblocker.notification_whitelist"), ContextCompat.RECEIVER_NOT_EXPORTED);

        FirebaseService.setTopicSubscription("android_all", true);
        FirebaseService.setTopicSubscription("android_micro_blocker", true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown mirrors onCreate: protection is switched off and the UI refreshed first, then
        // the monitor and timer executors are stopped.
        setProtectionEnabled(false);
        stopMonitor();

        // The timer's executor is shut down and cleared and its task and last value are reset, so
        // a later startScheduler would build a fresh executor.
        UpdateTimer timer = updateTimer;
        ScheduledExecutorService scheduledExecutorService = timer.executor;
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
            timer.executor = null;
        }
        timer.task = null;
        timer.lastValue = "";

        try {
            NotificationManager notificationManagerCompat = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // 1000 is the id under which updateStatusNotification posts the status notification.
            notificationManagerCompat.cancel(1000);
        } catch (Exception ignored) {
        }

        try {
            // Each unregister is guarded on its own, so one receiver that is not registered, which
            // throws IllegalArgumentException, does not keep the others registered.
            unregisterReceiver(screenStateReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        try {
            unregisterReceiver(autoProtectionRunReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        try {
            localBroadcastManager.unregisterReceiver(protectionReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        try {
            unregisterReceiver(ignoreReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        try {
            unregisterReceiver(whitelistReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, as delivered on a sticky restart, throws here and is swallowed,
            // falling through to START_STICKY.
            ServiceCommand id = (ServiceCommand) intent.getSerializableExtra("Command");
            if (id == ServiceCommand.stop) {
                // The foreground notification is removed before stopSelf, and START_NOT_STICKY
                // keeps the system from restarting the service.
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }

        } catch (Throwable ignored) {
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping homeRef makes refreshUi use the local broadcast while no activity is bound.
        homeRef = null;
        return super.onUnbind(intent);
    }

    /**
     * Starts the update timer with a one second interval.
     */
    public final void startScheduler() {
        UpdateTimer timer = updateTimer;
        timer.interval = 1000;
        timer.listener = new UpdateTimer.Listener() {
        };
        // The executor is created only when none exists, so repeated calls do not start a second
        // one; the task is scheduled once, one interval after this call.
        if (timer.executor == null) {
            timer.task = new UpdateTask(timer);
            ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            timer.executor = scheduledThreadPoolExecutor;
            scheduledThreadPoolExecutor.schedule(timer.task, timer.interval, TimeUnit.MILLISECONDS);
        }
    }


    public final void updateStatusNotification(boolean update) {
        // The title reflects whitelistStore.isSafe(), while the text and the tap action depend on
        // toggle mode.
        boolean whitelisted = whitelistStore.isSafe();

        NotificationCompat.Builder builder = buildChannelNotification(this, "widget", "Status", Priority.LOW);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setContentTitle(getString(whitelisted ? R.string.device_safe : R.string.device_unsafe));
        builder.setOngoing(true);
        builder.setShowWhen(false);
        builder.setGroup("Widget");
        builder.setGroupSummary(false);
        builder.setContentIntent(buildHomeIntent(this, Home.class));

        if (ProtectionState.isToggleMode(this)) {
            builder.setContentText(getString(R.string.press_toggle));
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(getString(R.string.press_toggle));
            builder.setStyle(bigText);
            // In toggle mode a tap sends auto_protection_run to autoProtectionRunReceiver instead
            // of opening Home.
            builder.setContentIntent(PendingIntent.getBroadcast(this, 0, new Intent("com.garbeto.microblocker.auto_protection_run"), 0));
        } else {
            builder.setContentText(getString(R.string.is_watching));
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(getString(R.string.is_watching));
            builder.setStyle(bigText);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Home.class), 0));
        }

        // true reposts under id 1000 while the service runs; false is the first post from onCreate
        // and moves the service to the foreground.
        if (update) {
            notificationManager.notify(1000, builder.build());
        } else {
            startForeground(1000, builder.build());
        }
    }

    public void startAutoProtection(final boolean skipRefresh, final AutoProtectionController.Callback callback) {
        // The monitor is stopped before every check.
        stopMonitor();
        AutoProtectionController controller = this.autoProtectionController;
        if (controller != null) {
            // The wrapper refreshes the notification and Home unless skipRefresh is set, then
            // passes the controller's result on to callback.
            controller.check(new AutoProtectionController.Callback() {
                @Override
                public void onResult(boolean result) {
                    if (!skipRefresh) {
                        refreshUi();
                    }
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
        } else if (callback != null) {
            // With no controller the caller still gets a result, false, and no UI refresh happens.
            callback.onResult(false);
        }
    }

    public void stopMonitor() {
        AutoProtectionMonitor autoProtectionMonitor = this.autoProtectionMonitor;
        ScheduledExecutorService service = autoProtectionMonitor.executor;
        // Shutting down and nulling the executor makes a second call do nothing.
        if (service != null) {
            service.shutdownNow();
            autoProtectionMonitor.executor = null;
        }
    }

    public void setProtectionEnabled(boolean enabled) {
        AutoProtectionController controller = autoProtectionController;
        if (controller != null) {
            controller.setActive(enabled);
        }
        // Only disabling triggers a refresh here.
        if (!enabled) {
            refreshUi();
        }
    }

    public final void refreshUi() {
        // Reposts the status notification first, then updates Home directly when homeRef holds it;
        // a null homeRef throws inside the try and, like a cleared reference, ends in the
        // update_home broadcast.
        updateStatusNotification(true);
        Intent intent = new Intent("com.garbeto.microblocker.update_home");
        try {
            if (homeRef.get() != null) {
                homeRef.get().refreshStatus();
            } else {
                localBroadcastManager.sendBroadcast(intent);
            }
        } catch (Exception e) {
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}
