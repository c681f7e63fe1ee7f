/*
 * Checks that Settings-page controls write their preference keys, and that free users are sent to
 * ActivityInApp instead. Each test optionally makes the user Pro, opens Home on Settings (pager
 * index 4), then clicks views by id and drains the UI looper after each click. Values are read
 * back through ProtectionPrefs, the raw preferences and the package manager's component state.
 * StoreStandIn is reset afterwards.
 */
package com.garbeto.microblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.View;
import android.widget.SeekBar;

import com.android.vending.billing.StoreStandIn;
import com.garbeto.microblocker.ProUser;
import com.garbeto.microblocker.R;
import com.garbeto.microblocker.receiver.BootUpReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import prefs.PreferenceStore;
import prefs.ProtectionPrefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = new PreferenceStore(context);
    /**
     * The boot switch enables or disables this receiver component, which the test reads back from
     * the package manager.
     */
    private final ComponentName bootReceiver = new ComponentName(context, BootUpReceiver.class);
    private Home home;
    private View root;

    // Settings (pro): each switch row stores its key; boot also switches BootUpReceiver's component.
    @Test
    public void proSwitchesStoreTheirKeys() {
        ProUser.set(context);
        // The usage-stats app op is allowed for this app's uid before Settings opens, so the page
        // sees that access as granted.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        openSettings();

        click(R.id.settingsAuto);
        click(R.id.settingsRealTime);
        click(R.id.systemApps);
        // Boot starts out enabled, so this first click turns it off, as the assertions below
        // expect.
        click(R.id.settingsBoot);

        assertTrue(ProtectionPrefs.isAutoProtectionOn(context));
        assertTrue(ProtectionPrefs.isRealTimeOn(context));
        assertTrue(store.preferences.getBoolean("allow_system", false));
        assertFalse(ProtectionPrefs.isBootEnabled(context));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(bootReceiver));
        click(R.id.settingsBoot);
        assertTrue(ProtectionPrefs.isBootEnabled(context));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(bootReceiver));
    }

    // Settings (pro): the seekbar starts at the default AUTO_TIMES[1]; min5..min60 store AUTO_TIMES[0..4].
    @Test
    public void timeButtonsStoreAutoTimes() {
        ProUser.set(context);
        openSettings();
        // Progress 1 is the default auto time, AUTO_TIMES[1].
        assertEquals(1, ((SeekBar) root.findViewById(R.id.seekbarAutoProtection)).getProgress());

        int[] buttons = {R.id.min5, R.id.min10, R.id.min15, R.id.min30, R.id.min60};
        // Going from min60 down to min5 means the first click stores AUTO_TIMES[4], not the
        // default, and every later click changes the stored value.
        for (int i = buttons.length - 1; i >= 0; i--) {
            click(buttons[i]);
            // The AUTO_TIMES entry is cast because the key is read back with getInt.
            assertEquals((int) ProtectionPrefs.AUTO_TIMES[i], store.preferences.getInt("auto_time", 0));
        }
    }

    // Settings (not pro): a pro row opens ActivityInApp, and the time buttons store nothing.
    @Test
    public void nonProRowsOpenInApp() {
        openSettings();

        // For a free user this click starts ActivityInApp, and the min30 click after it stores
        // nothing.
        click(R.id.settingsAuto);
        click(R.id.min30);

        assertEquals(ActivityInApp.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Neither key exists at all, so no default was written on the free user's behalf.
        assertFalse(store.preferences.contains("auto_protection"));
        assertFalse(store.preferences.contains("auto_time"));
    }

    private void openSettings() {
        home = Robolectric.buildActivity(Home.class).setup().get();
        home.navigateTo(HomePagerAdapter.MainPage.MenuItem.PageSection.Settings);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        root = home.pagerAdapter.pages.get(4).getView();
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    @After
    public void resetStore() {
        StoreStandIn.reset();
    }
}
