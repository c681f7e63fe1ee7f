/*
 * Robolectric tests of Home's page navigation and status header, of back handling with a
 * collapsible app bar, and of CustomDialogBuilder. Every step is followed by idle, which runs 400
 * ms of main-looper work so page changes, bar animations and dialog posts settle before the
 * assertions. assertStatus compares the two status text views with string resources. The store is
 * reset after each test, and only the first test makes the user pro.
 */
package com.garbeto.microblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.StoreStandIn;
import com.garbeto.microblocker.ProUser;
import com.garbeto.microblocker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.blocker.CustomDialogBuilder;

@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {

    // Home: the menu rows open their pages with their titles; back and the status button return
    // home; back from Ignored apps (opened from Settings) returns to Settings.
    @Test
    public void menuOpensPagesAndBackReturns() {
        Context context = RuntimeEnvironment.getApplication();
        // Makes the user pro before Home is built, so Home's start finds both the stored tier and
        // the owned purchase.
        ProUser.set(context);
        // Stores one ignored app as a plain string, which is the single-item case of
        // PreferenceStore's joined list.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("ignored_apps", "com.example.recorder").commit();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        idle();
        assertStatus(home, R.string.status, R.string.device_unsafe);

        // Page 0 is the menu, and its RecyclerView holds one row per title below, in the same
        // order.
        RecyclerView menu = home.pagerAdapter.pages.get(0).getView().findViewById(R.id.recyclerView);
        int[] titles = {R.string.menu_reports, R.string.menu_whitelist, R.string.menu_logs, R.string.menu_settings};
        assertEquals(titles.length, menu.getChildCount());
        for (int row = 0; row < titles.length; row++) {
            View item = menu.getChildAt(row);
            assertEquals(home.getString(titles[row]), ((TextView) item.findViewById(R.id.title)).getText().toString());
            item.performClick();
            idle();
            // Row r opens page r + 1, so pages 1 to 4 are reports, whitelist, logs and settings.
            assertEquals(row + 1, home.viewPager.getCurrentItem());
            assertStatus(home, R.string.menu, titles[row]);
            // Even rows go home with back and odd rows with the status button, so both routes home
            // are covered.
            if (row % 2 == 0) {
                home.onBackPressed();
            } else {
                home.statusFab.performClick();
            }
            idle();
            assertEquals(0, home.viewPager.getCurrentItem());
            assertStatus(home, R.string.status, R.string.device_unsafe);
        }

        // Row 3 opens settings on page 4, and its ignored-apps entry then opens page 5.
        menu.getChildAt(3).performClick();
        idle();
        home.pagerAdapter.pages.get(4).getView().findViewById(R.id.settingsIgnoredApps).performClick();
        idle();
        assertEquals(5, home.viewPager.getCurrentItem());
        assertStatus(home, R.string.menu, R.string.menu_ignored_apps);
        home.onBackPressed();
        idle();
        // Back from page 5 goes to 4, not home, because page 5 was opened from settings.
        assertEquals(4, home.viewPager.getCurrentItem());
        assertStatus(home, R.string.menu, R.string.menu_settings);
        assertFalse(home.isFinishing());
    }

    // Home: back on a collapsed app bar first re-expands it; the next back leaves the app.
    @Test
    public void backExpandsCollapsedBarFirst() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Collapsed without animation, so the bar's top is negative at once and the status button
        // is showing.
        home.appBar.setExpanded(false, false);
        idle();
        assertTrue(home.appBar.getTop() < 0);
        assertEquals(View.VISIBLE, home.statusFab.getVisibility());

        // The first back only re-expands the bar: its top returns to 0 and the activity stays
        // open.
        home.onBackPressed();
        idle();
        assertEquals(0, home.appBar.getTop());
        assertFalse(home.isFinishing());
        // The second back finishes the activity, and isFinishing is already true without an idle.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    // Dialogs: the custom view shows only the parts given; a button runs its listener and dismisses.
    @Test
    public void dialogShowsCustomViewAndButtonDismisses() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // A one-element array, so the lambda can count clicks through an effectively final
        // variable.
        final int[] clicks = {0};
        CustomDialogBuilder builder = new CustomDialogBuilder(home).withTitle("Notice").withPositiveButton(
                android.R.string.ok, (dialog, which) -> clicks[0]++);
        AlertDialog dialog = builder.showDialog();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals("Notice", ((TextView) dialog.findViewById(R.id.mTitle)).getText().toString());
        // No message and no negative button were given, so both of those views are GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.mMessage).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.mButtonNeg).getVisibility());

        // The positive button was given, so it is visible, and the click runs the listener once.
        dialog.findViewById(R.id.mButtonPos).performClick();
        assertEquals(1, clicks[0]);
        assertFalse(dialog.isShowing());
    }

    @After
    public void resetStore() {
        StoreStandIn.reset();
    }

    /**
     * type is the string expected in the header's type view, content the one expected in its
     * content view.
     */
    private static void assertStatus(Home home, int type, int content) {
        assertEquals(home.getString(type), home.statusTypeView.getText().toString());
        assertEquals(home.getString(content), home.statusContentView.getText().toString());
    }

    /**
     * 400 ms covers the page switches and bar animations that each step above waits for.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }
}
