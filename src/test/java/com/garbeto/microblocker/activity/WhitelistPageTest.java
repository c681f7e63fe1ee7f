/*
 * Robolectric tests of Home's whitelist page. The helpers install fake packages through the shadow
 * package manager, each holding a granted RECORD_AUDIO permission. Each test builds a fresh Home,
 * switches to the whitelist page, and waits for the shared pool's loaders before reading the
 * adapter's entries. Rows are tapped as real views, and the result is checked through
 * RunningService.isWhitelisted, the latest dialog or the next started activity. The tests share
 * the application's preferences through PreferenceStore, and StoreStandIn is reset after every
 * test.
 */
package com.garbeto.microblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.android.vending.billing.StoreStandIn;
import com.garbeto.microblocker.ProUser;
import com.garbeto.microblocker.R;
import com.garbeto.microblocker.service.RunningService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import async.ExecutorHolder;
import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class WhitelistPageTest {
    /**
     * The one application context is used for package installs, app ops and preferences alike, so
     * the page and the service read what the test writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Writes go to the same preferences that RunningService.isWhitelisted reads, which is how the
     * seeded whitelist entry reaches the page.
     */
    private final PreferenceStore store = new PreferenceStore(context);

    // Whitelist: installed apps are listed, whitelisted first, each group by name; a pro tap needs
    // usage access, then adds the app to the list RunningService reads, and a second tap removes it.
    @Test
    public void proTapsAddAndRemove() throws InterruptedException {
        install("com.example.zulu", "Zulu");
        install("com.example.mike", "Mike");
        install("com.example.alpha", "Alpha");
        // Called before the page is opened, so the Home built inside openWhitelist already sees a
        // pro user.
        ProUser.set(context);
        store.putList("whitelisted_apps", Arrays.asList("com.example.zulu"));
        HomePagerAdapter.AppListFragment page = openWhitelist();

        // The apps were installed as zulu, mike, alpha, so the expected order is not install
        // order: zulu comes first as the only whitelisted app, then Alpha before Mike by label.
        assertEquals(Arrays.asList("com.example.zulu", "com.example.alpha", "com.example.mike"), packages(page));

        // With usage access ignored, the tap must stop at the dialog and leave the list unchanged.
        usageAccess(AppOpsManager.MODE_IGNORED);
        tap(page, "com.example.alpha");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(RunningService.isWhitelisted(context, "com.example.alpha"));

        usageAccess(AppOpsManager.MODE_ALLOWED);
        tap(page, "com.example.alpha");
        assertTrue(RunningService.isWhitelisted(context, "com.example.alpha"));
        // The second tap on the same row removes alpha, while the seeded zulu entry stays, so
        // removal touches only the tapped package.
        tap(page, "com.example.alpha");
        assertFalse(RunningService.isWhitelisted(context, "com.example.alpha"));
        assertTrue(RunningService.isWhitelisted(context, "com.example.zulu"));
    }

    // Whitelist: a tap by a user without pro opens ActivityInApp and changes nothing.
    @Test
    public void nonProTapOpensInApp() throws InterruptedException {
        install("com.example.alpha", "Alpha");
        HomePagerAdapter.AppListFragment page = openWhitelist();

        tap(page, "com.example.alpha");

        // getNextStartedActivity gives the intent the page's activity started, and its component
        // names the class that was opened.
        assertEquals(ActivityInApp.class.getName(),
                shadowOf(page.requireActivity()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(RunningService.isWhitelisted(context, "com.example.alpha"));
    }

    // Whitelist: a system app holding the microphone is listed only once Settings' system-apps
    // switch is on and the page is started again.
    @Test
    public void systemAppsListedWhenSettingsAllow() throws InterruptedException {
        // FLAG_SYSTEM marks this package as a system app, while the next one, installed with flags
        // 0, is a user app.
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.user", "User");
        ProUser.set(context);
        HomePagerAdapter.AppListFragment page = openWhitelist();
        // With the system-apps switch at its default, only the user app is listed.
        assertEquals(Arrays.asList("com.example.user"), packages(page));

        Home home = (Home) page.requireActivity();
        home.navigateTo(HomePagerAdapter.MainPage.MenuItem.PageSection.Settings);
        // The navigation's UI tasks must run before the Settings page's view exists to be looked
        // up.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        // Index 4 of the adapter's pages is taken as the Settings page here, just as openWhitelist
        // takes index 2 as the whitelist page.
        home.pagerAdapter.pages.get(4).getView().findViewById(R.id.systemApps).performClick();

        // openWhitelist builds a new Home, which is what "started again" means here, and the
        // system app is now listed first.
        assertEquals(Arrays.asList("com.example.system", "com.example.user"), packages(openWhitelist()));
    }

    /**
     * Sets the usage-stats app op for this app's own uid and package on the shadow AppOpsManager,
     * which is what the page checks before a tap takes effect.
     */
    private void usageAccess(int mode) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), mode);
    }

    /** Installs an app that holds a granted microphone permission, so the page lists it. */
    private void install(String packageName, String label) {
        // Flags 0 leaves FLAG_SYSTEM unset, so the app counts as a user app.
        install(packageName, label, 0);
    }

    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        // nonLocalizedLabel supplies the label that the expected name order is based on.
        info.applicationInfo.nonLocalizedLabel = label;
        // requestedPermissions and requestedPermissionsFlags are parallel arrays, so index 0 marks
        // RECORD_AUDIO as granted.
        info.requestedPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Opens the page through Home and waits until the loaders on the shared pool have posted their lists. */
    private static HomePagerAdapter.AppListFragment openWhitelist() throws InterruptedException {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.navigateTo(HomePagerAdapter.MainPage.MenuItem.PageSection.Whitelist);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        // The loaders run on the shared pool stored under this key, and the test reads its task
        // counts to know when they are done.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ExecutorHolder.SharedExecutor.pools.get(new ExecutorHolder.PoolKey(3, "default"));
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++) {
            // Polls every 10 ms, at most 500 times (about 5 seconds), until every submitted task
            // has completed; after that it goes on without failing.
            Thread.sleep(10);
        }
        // Runs the UI tasks a second time so the lists the loaders posted reach the adapter before
        // it is read.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return (HomePagerAdapter.AppListFragment) home.pagerAdapter.pages.get(2);
    }

    private static List<String> packages(HomePagerAdapter.AppListFragment page) {
        List<String> packages = new ArrayList<>();
        for (HomePagerAdapter.AppListFragment.AppEntry entry : page.adapter.entries) {
            packages.add(entry.info.packageName);
        }
        return packages;
    }

    private static void tap(HomePagerAdapter.AppListFragment page, String packageName) {
        // The position comes from the adapter's own entries, so it matches the RecyclerView. An
        // unlisted package gives index -1, which finds no view holder and throws.
        page.recyclerView.findViewHolderForAdapterPosition(packages(page).indexOf(packageName)).itemView.performClick();
        // Runs the UI work the click posted, such as a dialog, a list update or a started
        // activity, before the test checks the result.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    @After
    public void resetStore() {
        // Clears StoreStandIn after every test so no billing state carries into the next one.
        StoreStandIn.reset();
    }
}
