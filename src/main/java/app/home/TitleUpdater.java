/*
 * Refreshes a title view on click with the fixed app name, adding " Premium" when
 * SubscriptionActivity.isPro reports a pro user for this Home.
 */
package app.home;

import android.view.View;
import android.widget.TextView;

import com.garbeto.microblocker.SubscriptionActivity;
import com.garbeto.microblocker.activity.Home;

public final class TitleUpdater implements View.OnClickListener {

    public final Home home;
    /**
     * The view being updated; it is not required to be the view that was clicked.
     */
    public final TextView titleView;

    @Override
    public final void onClick(View view) {
        // The pro check runs on every click, so a purchase made in the meantime shows up on the
        // next tap.
        try {
            this.titleView.setText(new StringBuilder().append("Acme Studio")
                    .append(SubscriptionActivity.isPro(this.home) ? " Premium" : "").toString());
        } catch (Throwable e) {
            // title stays unchanged
        }
    }

    public TitleUpdater(Home home, TextView titleView) {
        this.home = home;
        this.titleView = titleView;
    }
}
