/*
 * Main screen that shows whether microphone protection is on and hosts six pages in a ViewPager2
 * with swiping disabled, so only navigateTo changes pages. Index 0 is the status page with the
 * main toggle button; indexes 1 to 5 are reports, whitelist, logs, settings and ignored apps, each
 * shown with the back FAB and a title. Protection is started by setting the "protection"
 * preference, starting RunningService and binding to it, and stopped by clearing the preference,
 * unbinding and sending a stop command. refreshStatus recolours the screen from ProtectionChecker
 * and runs on resume and on every local update broadcast.
 */
package com.garbeto.microblocker.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.garbeto.microblocker.R;
import com.garbeto.microblocker.SubscriptionActivity;
import com.garbeto.microblocker.service.RunningService;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.blocker.AppUtils;
import util.NavigationHost;
import app.core.BaseActivity;
import prefs.PreferenceStore;
import app.home.AppBarOffsetListener;
import app.home.BackClickListener;
import app.home.ProtectionToggleClickListener;
import app.home.TitleUpdater;
import app.protection.ProtectionChecker;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class Home extends BaseActivity implements NavigationHost {

    @Override
    public void onBackPressed() {
        // Back first returns a sub page to home (or to settings from ignored apps), then on home
        // expands a collapsed bar, and only after that lets the system handle it.
        if (viewPager != null && viewPager.getCurrentItem() > 0) {
            // Ignored apps are opened from the settings page, so return there
            if (viewPager.getCurrentItem() == 5) {
                navigateTo(HomePagerAdapter.MainPage.MenuItem.PageSection.Settings);
            } else {
                navigateTo(null);
            }
            return;
        } else if (viewPager != null && viewPager.getCurrentItem() == 0) {
            AppBarLayout appBarLayout = appBar;
            // The bar moves up as it collapses, so a negative top means it is not fully expanded
            if (appBarLayout != null && appBarLayout.getTop() < 0) {
                appBarLayout.setExpanded(true, true);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Clears the stored flag before stopping, so onCreate will not resume protection next time.
     * Unbinding while not bound throws IllegalArgumentException, which is ignored. The stop
     * command goes through a start call, using the foreground variant on Android O and later.
     */
    public static void stopRunningService(Home instance) {
        instance.prefs.putBoolean("protection", false);
        try {
            instance.unbindService(instance.serviceConnection);
        } catch (IllegalArgumentException ignored) {}

        Intent intentForeground = new Intent(instance, RunningService.class);
        intentForeground.putExtra("Command", RunningService.ServiceCommand.stop);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            instance.startForegroundService(intentForeground);
        } else {
            instance.startService(intentForeground);
        }
    }

    /**
     * Sets the starting alpha at once and animates to the other end over 150 ms: fading in runs
     * from 0 to endAlpha, fading out from endAlpha to 0.
     */
    public final void fadeView(boolean fadeIn, final View view, final float endAlpha) {
        view.setAlpha(fadeIn ? 0.0f : endAlpha);
        view.animate().alpha(fadeIn ? endAlpha : 0.0f).setDuration(150L);
    }

    /**
     * A known section sets its title, jumps to its page without animation and shows the menu
     * controls; null lands in the catch block, which restores the home page.
     */
    public void navigateTo(HomePagerAdapter.MainPage.MenuItem.PageSection item) {
        try {
            // A null item throws here and falls through to the home page below
            switch (item) {
                case Reports -> {
                    animateStatusText(getString(R.string.menu_reports), statusContentView, 1);
                    viewPager.setCurrentItem(1, false);
                    showMenu();
                }
                case Whitelist -> {
                    animateStatusText(getString(R.string.menu_whitelist), statusContentView, 1);
                    viewPager.setCurrentItem(2, false);
                    showMenu();
                }
                case Logs -> {
                    animateStatusText(getString(R.string.menu_logs), statusContentView, 1);
                    viewPager.setCurrentItem(3, false);
                    showMenu();
                }
                case Settings -> {
                    animateStatusText(getString(R.string.menu_settings), statusContentView, 1);
                    viewPager.setCurrentItem(4, false);
                    showMenu();
                }
                case IgnoredApps -> {
                    animateStatusText(getString(R.string.menu_ignored_apps), statusContentView, 1);
                    viewPager.setCurrentItem(5, false);
                    showMenu();
                }
                default -> throw new NullPointerException("Item does not exist");
            }
        } catch (Throwable ignored) {
            { // Navigate to home
                AppBarLayout appBarLayout = appBar;
                // Any collapse at all is undone here, as in the back handler.
                if (appBarLayout.getTop() < 0) {
                    appBarLayout.setExpanded(true, true);
                }
                statusFab.hide();
                statusFab.setRotation(0.0f);
                ExtendedFloatingActionButton mainFab = mainButton;
                mainFab.show();
                // The button label and status text both follow ProtectionChecker, the same source
                // refreshStatus uses.
                mainButton.setText(getString(protectionChecker.isProtected() ? R.string.unprotect_mic : R.string.protect_mic));
                animateStatusText(getString(R.string.status), statusTypeView, 0.87f);
                animateStatusText(getString((protectionChecker.isProtected() ? R.string.device_safe : R.string.device_unsafe)), statusContentView, 1);

                // Fetched before the index changes, so this is the page being left; its scroll
                // view and list are returned to the top, and a missing view or list is ignored.
                Fragment pagerItem = pagerAdapter.createFragment(viewPager.getCurrentItem());
                Objects.requireNonNull(pagerItem);
                try {
                    NestedScrollView nestedScrollView = pagerItem.getView().findViewById(R.id.nestedScrollView);
                    if (nestedScrollView != null) {
                        nestedScrollView.smoothScrollTo(0, 0, 250);
                    }

                    RecyclerView recyclerView = pagerItem.getView().findViewById(R.id.recyclerView);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(0, 0);
                } catch (Throwable ignored1) {}
            }

            viewPager.setCurrentItem(0, false);
        }
    }

    /**
     * Shows the back FAB, hides the main button, switches the small heading to the menu label and
     * refreshes the current page; callers set the page index first so the right page is refreshed.
     */
    public final void showMenu() {
        FloatingActionButton leftFab = statusFab;
        leftFab.setRotation(0.0f);
        leftFab.show();

        ExtendedFloatingActionButton mainFab = mainButton;
        mainFab.hide();
        animateStatusText(getString(R.string.menu), statusTypeView, 0.87f);
        statusContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

        // The page fetched at the current index is the one just selected, since every caller
        // changes the index before calling this.
        pagerAdapter.createFragment(viewPager.getCurrentItem()).refresh();
    }

    public final void animateStatusText(final String text, final TextView textView, final float endAlpha) {
        // Nothing happens when the text already matches, so repeated refreshes do not flicker.
        if (!textView.getText().toString().equals(text)) {
            fadeView(false, textView, endAlpha);
            // The text is swapped after the same 150 ms the fade-out takes, then faded back in to
            // endAlpha.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    textView.setText(text);
                    fadeView(true, textView, endAlpha);
                }
            }, 150L);
        }
    }

    /**
     * Registered in onCreate for the update_home action and unregistered in onDestroy; each
     * broadcast reruns refreshStatus.
     */
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshStatus();
        }
    };

    public final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service gets only a weak reference, so it does not keep a destroyed activity
            // alive.
            runningService = ((RunningService.LocalBinder) service).getService();
            runningService.homeRef = new WeakReference<>(Home.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            runningService = null;
        }
    };

    /**
     * The preference is written first, the service is started only if it is not running, and the
     * bind always happens; BIND_AUTO_CREATE would create the service even if the start were
     * skipped.
     */
    public final void startProtection() {
        prefs.putBoolean("protection", true);
        if (!AppUtils.isServiceRunning(this, RunningService.class)) {
            RunningService.start(this);
        }
        Intent intentForeground = new Intent(this, RunningService.class);
        bindService(intentForeground, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Set and cleared by serviceConnection; null whenever the activity is not bound.
     */
    public RunningService runningService;

    public ProtectionChecker protectionChecker;

    public LocalBroadcastManager localBroadcastManager;

    public ExtendedFloatingActionButton mainButton;
    public FloatingActionButton statusFab;
    public TextView statusTypeView;
    public View statusShadow;
    public TextView statusContentView;
    public LinearLayout statusBackgroundPrimary;
    public LinearLayout statusBackgroundSecondary;
    public CollapsingToolbarLayout collapsingToolbar;
    public AppBarLayout appBar;

    public AppUtils.AppPermissions permissionChecker;

    public ViewPager2 viewPager;
    public HomePagerAdapter pagerAdapter;
    public HomePagerAdapter.AppListFragment whitelistPage;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        TextView companyTitle = findViewById(R.id.company);
        // Billing sync runs asynchronously, so the title set below reflects the tier stored by an
        // earlier sync, and TitleUpdater receives the completion callback.
        SubscriptionActivity.connectBilling(getApplicationContext(), new TitleUpdater(this, companyTitle));
        companyTitle.setText("Example Studio" + (SubscriptionActivity.isPro(Home.this) ? " Premium" : ""));

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(updateReceiver, new IntentFilter("com.garbeto.microblocker.update_home"));
        try {
            // Clears this app's notifications on launch; any failure is ignored.
            NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.cancelAll();
        } catch (Exception ignored) {}

        protectionChecker = new ProtectionChecker(this);
        permissionChecker = new AppUtils.AppPermissions(this, getPackageName());

        mainButton = findViewById(R.id.mainButton);
        mainButton.setOnClickListener(new ProtectionToggleClickListener(this));

        statusFab = findViewById(R.id.statusBack);
        statusFab.setOnClickListener(new BackClickListener(this));
        statusTypeView = findViewById(R.id.statusType);
        statusShadow = findViewById(R.id.statusShadow);
        statusContentView = findViewById(R.id.statusContent);
        statusBackgroundPrimary = findViewById(R.id.statusBackground1);
        statusBackgroundSecondary = findViewById(R.id.statusBackground2);

        // Toolbar height is 40% of the screen height without system bars. Example: bounds of 2000
        // px with insets 100 and 50 leave 1850, giving a 740 px toolbar. Before Android R,
        // heightPixels is used without subtracting insets.
        int heightWithoutInsets;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            heightWithoutInsets = windowMetrics.getBounds().height() - (insets.top + insets.bottom);
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            heightWithoutInsets = displayMetrics.heightPixels;
        }
        collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setLayoutParams((new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, ((int) (heightWithoutInsets * 0.4)))));
        appBar = findViewById(R.id.appBarLayout);
        appBar.addOnOffsetChangedListener(new AppBarOffsetListener(this));

        // Each page gets this activity as host before it is added; the order of the adds fixes the
        // indexes 0 to 5 that navigateTo and onBackPressed rely on.
        HomePagerAdapter.MainPage mainPage = new HomePagerAdapter.MainPage();
        mainPage.host = this;

        HomePagerAdapter.ReportsPage reportsPage = new HomePagerAdapter.ReportsPage();
        reportsPage.host = this;

        whitelistPage = new HomePagerAdapter.AppListFragment();
        whitelistPage.host = this;

        HomePagerAdapter.LogsPage logsPage = new HomePagerAdapter.LogsPage();
        logsPage.host = this;

        HomePagerAdapter.SettingsPage settingsPage = new HomePagerAdapter.SettingsPage();
        settingsPage.host = this;

        HomePagerAdapter.IgnoredAppsPage ignoredPage = new HomePagerAdapter.IgnoredAppsPage();
        ignoredPage.host = this;

        pagerAdapter = new HomePagerAdapter(this);
        pagerAdapter.pages.add(mainPage);
        pagerAdapter.pages.add(reportsPage);
        pagerAdapter.pages.add(whitelistPage);
        pagerAdapter.pages.add(logsPage);
        pagerAdapter.pages.add(settingsPage);
        pagerAdapter.pages.add(ignoredPage);

        viewPager = findViewById(R.id.customViewPager);
        boolean protectionBySystem = false;
        // Swiping is off so only navigateTo moves between pages, and the offscreen limit equals
        // the page count, so all six pages stay created.
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(pagerAdapter.getItemCount());

        // Passing null opens the home page and sets the initial button and status text.
        navigateTo(null);

        PreferenceStore pref = new PreferenceStore(this);
        AppUtils.AppPermissions audioPermissionChecker = new AppUtils.AppPermissions(Home.this, getPackageName());

        try {
            // Protection resumes only when the stored flag is set and RECORD_AUDIO is granted; if
            // the permission check throws, the stored flag alone decides.
            protectionBySystem = (
                            audioPermissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO)
                                    && pref.preferences.getBoolean("protection", false));
        } catch (Exception ignored) {
            protectionBySystem = pref.preferences.getBoolean("protection", false);
        }
        if (protectionBySystem) {
            startProtection();
            refreshStatus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unbinding while not bound throws IllegalArgumentException, which is ignored.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException ignored) {}
        try {
            localBroadcastManager.unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException ignored) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the result for request code 410 is handled; on grant the main button is clicked
        // again to retry the toggle, otherwise a toast asks for permissions.
        if (requestCode == 410) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mainButton.performClick();
            } else {
                Toast.makeText(Home.this, getString(R.string.need_permissions), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Protection is checked again on every resume, since it may have changed while the screen
        // was hidden.
        refreshStatus();
    }

    /**
     * Uses the green resources when ProtectionChecker reports protection and the red ones
     * otherwise, applied to the FAB, shadow, both status backgrounds, toolbar and status bar.
     */
    public void refreshStatus() {
        boolean protectionBySystem = protectionChecker.isProtected();
        mainButton.setText(getString(protectionBySystem ? R.string.unprotect_mic : R.string.protect_mic));

        // On other pages the status line holds the page title, so it is overwritten only on the
        // home page.
        if (viewPager.getCurrentItem() == 0) {
            statusContentView.setText(getString((protectionChecker.isProtected() ? R.string.device_safe : R.string.device_unsafe)));
        }

        int primaryColor = protectionBySystem ? R.color.accentGreen : R.color.accentRed;
        statusFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, primaryColor)));
        statusShadow.setBackgroundResource((protectionBySystem ? R.drawable.shadow_safe : R.drawable.shadow_threat));
        statusBackgroundPrimary.setBackgroundColor(ContextCompat.getColor(this, primaryColor));
        statusBackgroundSecondary.setBackgroundColor(ContextCompat.getColor(this, primaryColor));
        collapsingToolbar.setBackgroundColor(ContextCompat.getColor(this, primaryColor));

        Window window = getWindow();
        // setStatusBarColor takes effect only while this flag is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, (protectionBySystem ? R.color.accentGreen : R.color.accentRed)));
    }
}
