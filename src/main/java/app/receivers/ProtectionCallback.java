/*
 * Reacts to the auto-protection controller's result: only when it reports a find does it show a
 * toast and log that the microphone is protected again, using the service reached through the
 * holder.
 */
package app.receivers;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garbeto.microblocker.R;

import app.blocker.BlockLog;

import autoprotection.AutoProtectionController;

public class ProtectionCallback implements AutoProtectionController.Callback {
    public final ServiceCallback holder;

    public ProtectionCallback(ServiceCallback holder) {
        this.holder = holder;
    }

    @Override
    public void onResult(boolean foundOne) {
        if (foundOne) {
            // Posting to the main looper lets onResult run on any thread, because the toast needs
            // a looper thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(holder.service, holder.service.getString(R.string.microphone_protected_again), Toast.LENGTH_SHORT).show();
                    BlockLog.logEvent(holder.service, holder.service.getString(R.string.microphone_protected_again));
                }
            });
        }
    }
}
