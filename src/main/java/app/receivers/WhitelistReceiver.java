/*
 * Dismisses the notification that carried the action, then, for pro users only, toggles the
 * intent's package in the service's whitelisted_apps list and writes the list back. A long toast
 * and a log entry, posted to the main looper, report whether the app was added or removed. The
 * toast also includes the restart hint; the log entry does not.
 */
package app.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garbeto.microblocker.R;
import com.garbeto.microblocker.service.RunningService;
import com.garbeto.microblocker.SubscriptionActivity;

import app.blocker.BlockLog;

import java.util.ArrayList;
import java.util.Locale;

public class WhitelistReceiver extends BroadcastReceiver {
    public final RunningService service;

    public WhitelistReceiver(final RunningService service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        NotificationManager notificationManager = service.notificationManager;
        // A missing package-id extra cancels notification id 0.
        notificationManager.cancel(intent.getIntExtra("package-id", 0));

        if (SubscriptionActivity.isPro(context)) {
            final String packageName = intent.getStringExtra("package-name");
            // The label is used only in messages; the list itself is keyed by package name.
            final String packageLabel = intent.getStringExtra("package-label");

            // remove returns true when the app was present, making isAdded false; otherwise add
            // runs and an ArrayList add returns true, so isAdded is true.
            ArrayList<String> apps = service.protectionStatus.getList("whitelisted_apps");
            // removes the app if it was whitelisted, otherwise adds it
            final boolean isAdded = !apps.remove(packageName)
                    ? apps.add(packageName)
                    : false;
            service.protectionStatus.putList("whitelisted_apps", apps);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // display message to user
                    StringBuilder message = new StringBuilder();

                    // Both parts are formatted with the app label, joined by a period and a space.
                    message.append(String.format(Locale.getDefault(), service.getString(isAdded ? R.string.whitelist_toast_added : R.string.whitelist_toast_removed), packageLabel))
                            .append(". ")
                            .append(String.format(Locale.getDefault(), service.getString(R.string.notification_action_whitelistRestart), packageLabel));

                    Toast.makeText(context, message.toString(), Toast.LENGTH_LONG).show();

                    BlockLog.logEvent(context, String.format(Locale.getDefault(), service.getString(isAdded ? R.string.whitelist_toast_added : R.string.whitelist_toast_removed), packageLabel));
                }
            });
        }
    }
}
