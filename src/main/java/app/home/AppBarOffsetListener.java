/*
 * Shows the status FAB only when the pager is on its first page and the app bar is fully
 * collapsed, turning it to 270 degrees as it appears and back to 0 as it hides.
 */
package app.home;

import com.garbeto.microblocker.activity.Home;
import com.google.android.material.appbar.AppBarLayout;

public class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {

    public final Home home;

    public AppBarOffsetListener(Home home) {
        this.home = home;
    }

    @Override
    public void onOffsetChanged(AppBarLayout layout, int i) {
        // On every other page the FAB is left exactly as it is.
        if (home.viewPager.getCurrentItem() == 0) {
            // The offset runs from 0 down to minus the scroll range, so an offset of -300 with a
            // range of 300 gives 1.0, which counts as fully collapsed.
            float ratio = (float) Math.abs(i) / (float) layout.getTotalScrollRange();
            if (ratio == 1.0F) {
                home.statusFab.setRotation(270.0F);
                home.statusFab.show();
            } else {
                home.statusFab.hide();
                home.statusFab.setRotation(0.0F);
            }

        }
    }
}
