/*
 * Drives Home from its Settings page into the ignored-apps page and back again, on a Robolectric
 * application. Two fake packages are installed through the shadow package manager, the user is
 * made Pro, and both package names are put under ignored_apps before Home is built, so the page
 * can read them when it opens. After every click the UI looper is drained, so the pager position
 * and the store are up to date before each assertion. StoreStandIn is reset after the test so its
 * billing state does not carry into other tests.
 */
package com.garbeto.microblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;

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

import java.util.Arrays;

import app.blocker.AppUtils;

import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class IgnoredAppsPageTest {
    /**
     * Both fields share the one test application, so the store writes the same preferences that
     * Home later reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = new PreferenceStore(context);

    // Ignored apps: Settings opens the list sorted by label; each cross removes its app from the
    // store, and the last removal returns to Settings.
    @Test
    public void removesAppsAndReturnsToSettings() {
        // The labels run opposite to the package names, so the expected order Alpha then Zulu can
        // only come from sorting by label.
        install("com.example.a", "Zulu");
        install("com.example.z", "Alpha");
        ProUser.set(context);
        store.putList("ignored_apps", Arrays.asList("com.example.a", "com.example.z"));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.navigateTo(HomePagerAdapter.MainPage.MenuItem.PageSection.Settings);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        // Page index 4 is Settings and index 5 is the ignored-apps page, as the pager assertions
        // below show.
        home.pagerAdapter.pages.get(4).getView().findViewById(R.id.settingsIgnoredApps).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals(5, home.viewPager.getCurrentItem());
        HomePagerAdapter.IgnoredAppsPage page = (HomePagerAdapter.IgnoredAppsPage) home.pagerAdapter.pages.get(5);
        assertEquals("Alpha", row(page, 0).label.getText().toString());
        assertEquals("Zulu", row(page, 1).label.getText().toString());
        // Both rows fit on screen, so the list has no more content to scroll to.
        assertFalse(AppUtils.hasMoreContent(page.recyclerView));

        // Row 0 is Alpha, which is com.example.z, so removing it leaves only com.example.a in the
        // store.
        row(page, 0).cross.performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals(Arrays.asList("com.example.a"), store.getList("ignored_apps"));
        // A removal that leaves apps in the list keeps the pager on the ignored-apps page.
        assertEquals(5, home.viewPager.getCurrentItem());

        // The remaining Zulu row has moved up to adapter position 0.
        row(page, 0).cross.performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertTrue(store.getList("ignored_apps").isEmpty());
        // Once the list is empty, the pager goes back to Settings at index 4.
        assertEquals(4, home.viewPager.getCurrentItem());
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Registers the package and also gives it an icon drawable, so the package manager can
        // answer both label and icon lookups for it.
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable());
    }

    private static HomePagerAdapter.IgnoredAppsPage.IgnoredAppsAdapter.IgnoredAppViewHolder row(HomePagerAdapter.IgnoredAppsPage page, int position) {
        // findViewHolderForAdapterPosition returns null when the row is not laid out, and callers
        // dereference the result at once, so they must drain the looper before calling this.
        return (HomePagerAdapter.IgnoredAppsPage.IgnoredAppsAdapter.IgnoredAppViewHolder) page.recyclerView.findViewHolderForAdapterPosition(position);
    }

    @After
    public void resetStore() {
        StoreStandIn.reset();
    }
}
