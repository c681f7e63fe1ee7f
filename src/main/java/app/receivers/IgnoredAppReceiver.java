/*
 * Dismisses the notification that sent the intent, then, for pro users only, appends the intent's
 * package name to the ignored_apps list kept as one delimited string in the app's default-named
 * shared preferences.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garbeto.microblocker.SubscriptionActivity;
import com.garbeto.microblocker.service.RunningService;

import java.util.ArrayList;
import java.util.Arrays;

public class IgnoredAppReceiver extends BroadcastReceiver {
    public final RunningService service;

    public IgnoredAppReceiver(final RunningService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing package-id extra cancels notification id 0.
        service.notificationManager.cancel(intent.getIntExtra("package-id", 0));

        if (SubscriptionActivity.isPro(context)) {
            final String packageName = intent.getStringExtra("package-name");

            final String packageSplitKey = "‚‗‚";

            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            // TextUtils.split returns an empty array for an empty string, so a first-time read
            // gives an empty list, not one blank entry.
            ArrayList<String> ignoredPackages = new ArrayList<>(Arrays.asList(TextUtils.split(prefs.getString("ignored_apps", ""), packageSplitKey)));
            // The contains check keeps each package at most once, so a repeated broadcast writes
            // nothing.
            if (!ignoredPackages.contains(packageName)) {
                ignoredPackages.add(packageName);
                String[] packages = ignoredPackages.toArray(new String[0]);
                prefs.edit().putString("ignored_apps", TextUtils.join(packageSplitKey, packages)).apply();
            }
        }
    }
}
