/*
 * Asks for the microphone permission once the user confirms the explanation dialog.
 */
package app.home;

import android.Manifest;
import android.content.DialogInterface;

import com.garbeto.microblocker.activity.Home;

public class PermissionRequestListener implements DialogInterface.OnClickListener {

    public final Home home;

    public PermissionRequestListener(Home home) {
        this.home = home;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 410 is the request code Home gets back with the permission result.
        home.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 410);
    }
}
