/*
 * Handles a tap on the protection toggle in Home. Without microphone permission it only explains
 * and offers to request it. With permission, the first tap while protection is off only shows a
 * one-time battery notice, and later taps switch protection off or on. Turning it on either
 * signals the bound RunningService to resume or starts protection anew. Each state change is
 * written to BlockLog and usually followed by home.refreshStatus().
 */
package app.home;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.garbeto.microblocker.R;
import com.garbeto.microblocker.activity.Home;
import com.garbeto.microblocker.service.RunningService;

import app.blocker.AppUtils;
import app.blocker.BlockLog;
import app.blocker.CustomDialogBuilder;

public class ProtectionToggleClickListener implements View.OnClickListener {

    public final Home home;

    public ProtectionToggleClickListener(Home home) {
        this.home = home;
    }

    @Override
    public void onClick(View v) {
        // Before Android M there is no runtime permission to ask for, so a tap without permission
        // does nothing on those versions.
        if (!home.permissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CustomDialogBuilder dialog = new CustomDialogBuilder(home);
                dialog.withTitle(R.string.app_name);
                dialog.withMessage(home.getString(R.string.need_permissions2));
                // Confirming the dialog triggers the runtime request through
                // PermissionRequestListener; the negative button only closes it.
                dialog.withPositiveButton(R.string.permit, new PermissionRequestListener(home));
                dialog.withNegativeButton(android.R.string.no, null);
                dialog.showDialog();
            }
        } else {
            boolean cb_batteryOptimization = home.prefs.preferences.getBoolean("hint_battery", true);
            // The notice shows at most once, because the hint_battery flag is cleared before the
            // dialog appears; that tap then returns without starting protection, so the user must
            // tap again.
            if (cb_batteryOptimization && !home.protectionChecker.isActive()) {
                home.prefs.putBoolean("hint_battery", false);
                CustomDialogBuilder dialog = new CustomDialogBuilder(home);
                dialog.withTitle(R.string.notice);
                dialog.withMessage(R.string.notice_battery);
                dialog.withPositiveButton(R.string.got_it, null);
                dialog.showDialog();
                return;
            }

            // Active protection is switched off: the service is stopped, the status redrawn and an
            // unprotected event logged.
            if (home.protectionChecker.isActive()) {
                Home.stopRunningService(home);
                home.refreshStatus();
                BlockLog.logEvent(home, home.getString(R.string.mic_unrotected));
            } else {
                // Both checks are needed: the service may be running while Home has no bound
                // runningService, and in that case protection is started anew below.
                if (AppUtils.isServiceRunning(home, RunningService.class) && home.runningService != null) {
                    // A non-null executor on the auto-protection monitor decides whether the
                    // running service is told to resume by broadcast or is stopped instead.
                    if (home.runningService.autoProtectionMonitor.executor != null) {
                        Intent intent = new Intent("com.garbeto.microblocker.auto_protection_run");
                        // The broadcast action must match the one the service listens for, or
                        // protection will not resume.
                        home.sendBroadcast(intent);
                        BlockLog.logEvent(home, home.getString(R.string.mic_protected));
                    } else {
                        Home.stopRunningService(home);
                        BlockLog.logEvent(home, home.getString(R.string.mic_unrotected));
                    }
                    home.refreshStatus();
                } else {
                    // startProtection is not followed by refreshStatus here, unlike the other
                    // branches.
                    home.startProtection();
                    BlockLog.logEvent(home, home.getString(R.string.mic_protected));
                }
            }
        }
    }
}
