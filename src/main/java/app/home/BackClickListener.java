/*
 * Makes a clicked view act like the system back action by passing the click to Home.onBackPressed.
 */
package app.home;

import android.view.View;

import com.garbeto.microblocker.activity.Home;

public class BackClickListener implements View.OnClickListener {

    public final Home home;

    public BackClickListener(Home home) {
        this.home = home;
    }

    @Override
    public void onClick(View v) {
        home.onBackPressed();
    }
}
