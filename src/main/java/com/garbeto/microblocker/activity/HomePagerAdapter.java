/*
 * Supplies a ViewPager2 with the fragments held in the public pages list, and defines those pages:
 * a navigation menu, settings, an installed-app whitelist, daily block reports with a bar chart,
 * recent event logs and an ignored-apps list. Every page extends HomePage, whose onResume
 * re-applies the host's collapsing-toolbar scroll flags whenever a NavigationHost is set, and code
 * here casts that host to Home. Navigation runs through Home.navigateTo with a
 * MenuItem.PageSection value, called from menu rows, from the settings ignored-apps row and from
 * the ignored-apps adapter when its list becomes empty. The settings, whitelist and reports pages
 * read a pro flag from SubscriptionActivity.isPro and, when it is false, hide switches, blank
 * report data or open ActivityInApp instead of acting. Settings and lists persist through
 * PreferenceStore keys such as auto_protection, whitelisted_apps and ignored_apps, while reports
 * and logs read DayLog records from EventStore.
 */
package com.garbeto.microblocker.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.garbeto.microblocker.R;
import com.garbeto.microblocker.SubscriptionActivity;
import com.garbeto.microblocker.receiver.BootUpReceiver;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.switchmaterial.SwitchMaterial;

import async.AsyncLoader;
import async.ExecutorHolder;

import prefs.PreferenceStore;
import prefs.ProtectionPrefs;

import app.blocker.AppUtils;
import app.blocker.BlockLog;
import app.blocker.CustomDialogBuilder;
import app.blocker.EventStore;
import app.blocker.EventStore.DayLog;
import app.blocker.EventStore.LogEntry;
import util.IgnoredAppsListener;
import util.NavigationHost;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Has no pages until callers add HomePage instances to pages. Position i maps directly to
 * pages.get(i), so the order of that list is the order of the pager.
 */
public class HomePagerAdapter extends FragmentStateAdapter {
    /**
     * getItemCount and createFragment read this list directly. After it changes once the pager is
     * showing, the adapter's notify methods must be called, because ViewPager2 does not watch the
     * list.
     */
    public final ArrayList<HomePage> pages = new ArrayList<>();

    public HomePagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * Returns the stored instance instead of building a new fragment. Whatever state the caller
     * set on that object before adding it, such as host, is therefore what the pager shows.
     */
    @Override
    public HomePage createFragment(int position) {
        return pages.get(position);
    }

    /**
     * Common base-class for section pages.
     */
    public static class HomePage extends Fragment {
        /**
         * Set from outside the page. When it is null, menu rows and the ignored-apps page skip
         * navigation. Every non-null host is cast to Home in this file, so it must be a Home or
         * the cast throws ClassCastException.
         */
        public NavigationHost host;

        /**
         * Subclasses call super.onResume(). With no host it does nothing beyond that.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (host != null) {
                // Failures in this block are swallowed so the toolbar reset below still runs.
                // Examples are getView() returning null, or an id that resolves to a view of
                // another type.
                try {
                    NestedScrollView scrollView = (NestedScrollView) getView().findViewById(R.id.nestedScrollView);
                    if (scrollView != null) {
                        // childHeight is the content height plus the scroll view's top and bottom
                        // padding, and outerHeight is the viewport height. With 800 px of content,
                        // 16 px padding on each side and a 600 px viewport, these come to 832 and
                        // 600.
                        View view = scrollView.getChildAt(0);
                        if (view != null) {
                            int childHeight = view.getHeight() + scrollView.getPaddingTop()
                                    + scrollView.getPaddingBottom();
                            int outerHeight = scrollView.getHeight();
                        }
                    } else {
                        // Layouts without a nestedScrollView are looked up for a recyclerView
                        // instead, and it is handed to AppUtils.hasMoreContent. If that view is
                        // missing too, the null goes to hasMoreContent, and any exception it
                        // throws is caught below.
                        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
                        AppUtils.hasMoreContent(recyclerView);
                    }
                } catch (Throwable ignored) {
                }
                // Resets the toolbar's scroll flags (scroll | exitUntilCollapsed | snap)
                Home home = (Home) host;
                // The cast and the layout-param lookup sit outside the try block. A host that is
                // not a Home, or a toolbar whose parent is not an AppBarLayout, makes onResume
                // throw.
                AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) home.collapsingToolbar.getLayoutParams();
                toolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
                // The params object is written back with setLayoutParams so the toolbar is laid
                // out again with the new flags. Changing the object in place does not request a
                // layout.
                home.collapsingToolbar.setLayoutParams(toolbarParams);
            }
        }

        /**
         * Hook for callers that want a page to redraw its data. The base version does nothing.
         * ReportsPage overrides it to redraw the current day, and AppListFragment overrides it
         * with an empty body.
         */
        public void refresh() {
        }
    }

    /**
     * Implementation of the menu page
     */
    public static class MainPage extends HomePage {
        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
            View view = layoutInflater.inflate(R.layout.fragment_main_menu, viewGroup, false);
            // Four rows in fixed order: reports, whitelist, logs and settings. The IgnoredApps
            // section has no row in this menu and is reached from the settings page instead.
            MenuAdapter menuAdapter = new MenuAdapter(getContext(), host, new MenuItem[]{
                    new MenuItem(MenuItem.PageSection.Reports, R.drawable.vector_report, getString(R.string.menu_reports)),
                    new MenuItem(MenuItem.PageSection.Whitelist, R.drawable.vector_whitelist, getString(R.string.menu_whitelist)),
                    new MenuItem(MenuItem.PageSection.Logs, R.drawable.vector_log, getString(R.string.menu_logs)),
                    new MenuItem(MenuItem.PageSection.Settings, R.drawable.vector_settings, getString(R.string.menu_settings))
            });

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(menuAdapter);

            return view;
        }

        /**
         * Menu item view adapter
         */
        public static class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            public final MenuItem[] items;
            public final Context context;
            public final NavigationHost host;
            public final LayoutInflater inflater;
            /**
             * Base gap of 3 dp converted to pixels once. onBindViewHolder gives the first and last
             * rows six times this on their outer side.
             */
            public final int spacing;

            public MenuAdapter(Context context, NavigationHost navigationHost, MenuItem[] menuItems) {
                items = menuItems;
                this.context = context;
                this.host = navigationHost;
                inflater = LayoutInflater.from(context);
                spacing = AppUtils.dpToPx(context, 3);
            }

            @Override
            public int getItemCount() {
                return items.length;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                return new MenuViewHolder(inflater.inflate(R.layout.adapter_main, viewGroup, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final MenuItem item = items[position];
                MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
                menuViewHolder.title.setText(item.title);
                menuViewHolder.icon.setImageResource(item.iconRes);
                // The detections label is hidden on every menu row, so rows show only the icon,
                // the title and the chevron.
                menuViewHolder.detections.setVisibility(View.GONE);

                // Forces the chevron tint to plain black regardless of the theme's tint for that
                // view.
                ImageViewCompat.setImageTintList(menuViewHolder.next, ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.black)));
                // item is final so each listener keeps its own row's item. host is read when the
                // click happens, so a host assigned after binding still works.
                menuViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (host != null) {
                            ((Home) host).navigateTo(item.section);
                        }
                    }
                });

                // With spacing at 9 px (3 dp at density 3), the first row gets 54 px above and 9
                // px below, the last row 9 px above and 54 px below, and the middle rows 9 px on
                // each side.
                AppUtils.setMargins(menuViewHolder.itemView, 0, position == 0 ? spacing * 6 : spacing, 0, position == items.length - 1 ? spacing * 6 : spacing);
            }

            /**
             * Holds the views for a menu item
             */
            public static class MenuViewHolder extends RecyclerView.ViewHolder {
                /**
                 * Finds the four child views once per holder, so binding a recycled row does not
                 * search the view tree again.
                 */
                public final ImageView icon;
                public final ImageView next;
                public final TextView title;
                public final TextView detections;

                public MenuViewHolder(View itemView) {
                    super(itemView);

                    icon = (ImageView) itemView.findViewById(R.id.icon);
                    next = (ImageView) itemView.findViewById(R.id.next);
                    title = (TextView) itemView.findViewById(R.id.title);
                    detections = (TextView) itemView.findViewById(R.id.detections);
                }
            }
        }

        /**
         * Holds the status of one entry in the main menu.
         */
        public static class MenuItem {
            /**
             * Values passed to Home.navigateTo. MainPage uses the first four. The settings page
             * uses IgnoredApps, and the ignored-apps adapter uses Settings when its list becomes
             * empty.
             */
            public enum PageSection {
                Reports,
                Whitelist,
                Logs,
                Settings,
                IgnoredApps
            }

            public final PageSection section;
            public final int iconRes;
            public final String title;

            public MenuItem(PageSection section, int iconRes, String title) {
                this.section = section;
                this.iconRes = iconRes;
                this.title = title;
            }
        }
    }

    /**
     * Implementation of the settings page
     */
    public static class SettingsPage extends HomePage {
        /**
         * Stays null until getPreferences creates it. Read it through that method, never this
         * field directly.
         */
        public PreferenceStore preferences;

        /**
         * Cached pro state. All setup methods and listeners read this field, so it must be set
         * before they run. onResume() re-reads it.
         */
        public boolean isPro = false;
        /**
         * Assigned in onCreateView before setupAutoProtection installs the listener that sends the
         * broadcast, so that listener always finds it set.
         */
        public LocalBroadcastManager localBroadcastManager;

        @Override
        public View onCreateView(LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle savedInstanceState) {
            final View view = layoutInflater.inflate(R.layout.fragment_main_settings, viewGroup, false);
            isPro = SubscriptionActivity.isPro(getContext());
            localBroadcastManager = LocalBroadcastManager.getInstance(getContext());

            setupNotification(view);
            // setupPremium must run after setupNotification, because it reads the notification
            // row's visibility to decide whether card_top is shown.
            setupPremium(view);
            setupRealTime(view);
            setupBoot(view);
            setupSystemApps(view);
            setupAutoProtection(view);
            setupIgnoredApps(view);

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Only a change from pro to non-pro re-runs the setups. That resets visibilities and
            // badges to the non-pro layout. A change the other way leaves the views as they are,
            // although every listener reads the updated isPro field.
            boolean wasPro = isPro;
            isPro = SubscriptionActivity.isPro(getContext());

            if (wasPro && !isPro) {
                View view = getView();
                if (view != null) {
                    setupNotification(view);
                    setupPremium(view);
                    setupRealTime(view);
                    setupBoot(view);
                    setupSystemApps(view);
                    // setupIgnoredApps is left out here because it runs on every resume below,
                    // whatever the pro state.
                    setupAutoProtection(view);
                }
            }

            // getView() can be null here, which setupIgnoredApps checks.
            setupIgnoredApps(getView());
        }

        /**
         * Lazily creates the preference store
         */
        public final PreferenceStore getPreferences() {
            // getContext() must be non-null on the first call, so the first call must come while
            // the fragment is attached. Later calls reuse the same store.
            if (preferences == null) {
                preferences = new PreferenceStore(getContext());
            }

            return preferences;
        }

        /**
         * Setup auto protection view
         */
        @SuppressLint("ClickableViewAccessibility")
        public final void setupAutoProtection(final View root) {
            final SwitchMaterial switchView = (SwitchMaterial) root.findViewById(R.id.settingsAutoSwitch);
            // The initial state is applied before the listener is attached. On first setup this
            // setChecked therefore neither writes auto_protection nor sends the broadcast.
            switchView.setChecked(ProtectionPrefs.isAutoProtectionOn(getContext()));
            switchView.setVisibility(isPro ? View.VISIBLE : View.GONE);
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Writes only for pro users. The switch is hidden otherwise, but it can still
                    // be changed in code, and this guard keeps those changes from being stored.
                    if (isPro) {
                        getPreferences().putBoolean("auto_protection", b);
                        // The intent has only an action and no extras, so any local receiver must
                        // read the stored auto_protection value back itself.
                        localBroadcastManager.sendBroadcast(new Intent("com.garbeto.microblocker.auto_protection"));
                        root.findViewById(R.id.settingsAutoBottom).setVisibility(b ? View.VISIBLE : View.GONE);
                    }
                }
            });
            // The bottom panel follows the switch here at setup time. Afterwards the listener
            // keeps it in step, but only when isPro is true.
            root.findViewById(R.id.settingsAutoBottom).setVisibility(switchView.isChecked() ? View.VISIBLE : View.GONE);

            final AppCompatSeekBar seekBar = (AppCompatSeekBar) root.findViewById(R.id.seekbarAutoProtection);
            final Integer[] choices = ProtectionPrefs.AUTO_TIMES;
            List<Integer> choicesList = Arrays.asList(choices);
            Context context = getContext();
            // auto_time is read from the default shared-preferences file, named after the package
            // plus _preferences, with choices[1] as the fallback.
            int time = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                    .getInt("auto_time", choices[1]);
            // A stored value missing from AUTO_TIMES is overwritten with choices[1], so the
            // indexOf below never returns -1. For example, a stored 7 that is not among the
            // choices becomes choices[1], and the bar opens at progress 1.
            if (!Arrays.asList(choices).contains(time)) {
                // Unknown stored value: reset it to the default choice
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName()
                        + "_preferences", Context.MODE_PRIVATE);
                int defaultTime = choices[1];
                sharedPreferences.edit().putInt("auto_time", defaultTime).apply();
                time = defaultTime;
            }
            seekBar.setProgress(choicesList.indexOf(time));
            // setProgress above runs before the change listener is attached, so positioning the
            // bar at setup writes nothing.
            seekBar.setClickable(isPro);
            // For non-pro users the touch listener returns true, consuming every touch before the
            // SeekBar's own handling, so the thumb cannot be dragged. For pro users it returns
            // false and the bar behaves normally.
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return !isPro;
                }
            });
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if (isPro) {
                        // Progress i indexes choices directly, so the bar's maximum must not
                        // exceed choices.length - 1. Every progress change by a pro user, whether
                        // dragged or set by the labels below, is saved at once.
                        getPreferences().putInt("auto_time", choices[i]);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // The five labels set progress 0 to 4, and each change is saved through
            // onProgressChanged. They assume AUTO_TIMES has at least five entries in that order.
            root.findViewById(R.id.min5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPro) {
                        seekBar.setProgress(0);
                    }
                }
            });
            root.findViewById(R.id.min10).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPro) {
                        seekBar.setProgress(1);
                    }
                }
            });
            root.findViewById(R.id.min15).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPro) {
                        seekBar.setProgress(2);
                    }
                }
            });
            root.findViewById(R.id.min30).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPro) {
                        seekBar.setProgress(3);
                    }
                }
            });
            root.findViewById(R.id.min60).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPro) {
                        seekBar.setProgress(4);
                    }
                }
            });
            // The pro badge and the switch are opposites: the badge shows only for non-pro users
            // and the switch only for pro users.
            root.findViewById(R.id.settingsAutoPro).setVisibility(isPro ? View.GONE : View.VISIBLE);
            root.findViewById(R.id.settingsAuto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPro) {
                        switchView.performClick();
                    } else {
                        startActivity(new Intent(getContext(), ActivityInApp.class));
                    }
                }
            });
        }

        /**
         * Setup ignored apps button
         */
        public final void setupIgnoredApps(View root) {
            // onResume() passes getView(), which may be null.
            if (root == null) {
                // Called with getView(), which may be null. Returning early means the row simply
                // isn't refreshed until the next call with a view.
                return;
            }

            // Read once per call. The click listener keeps this snapshot, so whether a click
            // navigates depends on the list as of the last setup, which each onResume refreshes.
            final ArrayList<String> ignoredList = getPreferences().getList("ignored_apps");

            Context ctx = getContext();
            View ignoredApps = root.findViewById(R.id.settingsIgnoredApps);
            // A non-empty list gets the theme's selectable-item background, so the row shows touch
            // feedback. An empty list clears the background with resource 0, so the row gives no
            // feedback.
            if (!ignoredList.isEmpty()) {
                TypedValue outValue = new TypedValue();
                ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                ignoredApps.setBackgroundResource(outValue.resourceId);
            } else {
                ignoredApps.setBackgroundResource(0);
            }
            // Dimmed to 30 % only for a pro user with no ignored apps. Non-pro users always see
            // the row at full opacity next to the pro badge.
            root.findViewById(R.id.settingsIgnoredApps).setAlpha(isPro && ignoredList.isEmpty() ? 0.3f : 1.0f);

            root.findViewById(R.id.settingsIgnoredApps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPro) {
                        if (!ignoredList.isEmpty()) {
                            if (host != null) {
                                ((Home) host).navigateTo(MainPage.MenuItem.PageSection.IgnoredApps);
                            }
                        }
                    } else {
                        startActivity(new Intent(getContext(), ActivityInApp.class));
                    }
                }
            });

            root.findViewById(R.id.settingsIgnoredAppsPro).setVisibility(isPro ? View.GONE : View.VISIBLE);
        }

        /**
         * Setup notification button
         */
        public final void setupNotification(View root) {
            // The per-app notification settings screen exists from Android 8.0 (API 26). The row
            // is hidden below that, and the click checks the version again before building the
            // intent.
            root.findViewById(R.id.settingsNotification).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.settingsNotification).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // The intent opens the notification screen for this package.
                            // FLAG_ACTIVITY_NEW_TASK lets it start as its own task, and any
                            // failure to start it becomes a short error toast instead of a crash.
                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                            startActivity(intent);
                        }
                    } catch (Throwable e) {
                        Toast.makeText(getContext(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * Setup premium button
         */
        public final void setupPremium(View root) {
            root.findViewById(R.id.premium).setVisibility(isPro ? View.GONE : View.VISIBLE);
            root.findViewById(R.id.premium).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getContext(), ActivityInApp.class));
                }
            });

            // When both the notification and premium rows are hidden, card_top is hidden too and
            // settingsCage gets 10 dp of top padding. Otherwise card_top is shown with no top
            // padding. Bottom padding is 40 dp in both cases.
            if (root.findViewById(R.id.settingsNotification).getVisibility() == View.GONE &&
                    root.findViewById(R.id.premium).getVisibility() == View.GONE) {
                root.findViewById(R.id.card_top).setVisibility(View.GONE);
                root.findViewById(R.id.settingsCage).setPadding(0, AppUtils.dpToPx(getContext(), 10), 0, AppUtils.dpToPx(getContext(), 40));
            } else {
                root.findViewById(R.id.card_top).setVisibility(View.VISIBLE);
                root.findViewById(R.id.settingsCage).setPadding(0, 0, 0, AppUtils.dpToPx(getContext(), 40));
            }
        }

        /**
         * Setup real time button
         */
        public final void setupRealTime(View root) {
            final SwitchMaterial switchView = (SwitchMaterial) root.findViewById(R.id.settingsRealTimeSwitch);
            switchView.setChecked(ProtectionPrefs.isRealTimeOn(getContext()));
            switchView.setVisibility(isPro ? View.VISIBLE : View.GONE);
            // Uses a click listener instead of a checked-change listener. The setChecked calls at
            // setup and inside this handler therefore never write real_time; only user clicks and
            // performClick are handled.
            switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPro) {
                        // Turning the switch on needs usage-stats permission. Without it, the
                        // switch is turned back off, nothing is saved, and a dialog offers the
                        // system usage-access screen, with a toast if that screen cannot be
                        // opened.
                        if (switchView.isChecked() && !AppUtils.AppPermissions.hasUsageStatsPermission(getContext())) {
                            switchView.setChecked(false);
                            CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(getContext());
                            customDialogBuilder.withTitle(R.string.notice);
                            customDialogBuilder.withMessage(R.string.notice_usagestats_2);
                            customDialogBuilder.withPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    try {
                                        getContext().startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                    } catch (Exception e) {
                                        Toast.makeText(getContext(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            customDialogBuilder.withNegativeButton(android.R.string.cancel, null);
                            customDialogBuilder.showDialog();
                        } else {
                            getPreferences().putBoolean("real_time", switchView.isChecked());
                        }
                    } else {
                        // Reached when the cached isPro is false, for example through performClick
                        // from the row below. The switch is turned back off and nothing is saved.
                        switchView.setChecked(false);
                    }
                }
            });
            root.findViewById(R.id.settingsRealTimePro).setVisibility(isPro ? View.GONE : View.VISIBLE);
            root.findViewById(R.id.settingsRealTime).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the pro state fresh instead of using the cached field. If the two
                    // differ, performClick reaches the switch listener, which still goes by the
                    // cached isPro.
                    if (SubscriptionActivity.isPro(getContext())) {
                        switchView.performClick();
                    } else {
                        startActivity(new Intent(getContext(), ActivityInApp.class));
                    }
                }
            });
        }

        /**
         * Setup boot button
         */
        public final void setupBoot(View root) {
            // Has no pro check: every user can toggle the start-on-boot setting.
            final SwitchMaterial switchView = (SwitchMaterial) root.findViewById(R.id.settingsBootSwitch);
            final ComponentName receiver = new ComponentName(getContext(), BootUpReceiver.class);
            switchView.setChecked(ProtectionPrefs.isBootEnabled(getContext()));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    getPreferences().putBoolean("device_boot", b);
                    // Besides saving device_boot, this enables or disables the BootUpReceiver
                    // component in the package manager, so the boot broadcast reaches that
                    // receiver only while the switch is on. DONT_KILL_APP keeps the app's process
                    // running through the change.
                    getContext().getPackageManager().setComponentEnabledSetting(receiver, b ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            });
            root.findViewById(R.id.settingsBoot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchView.performClick();
                }
            });
        }

        /**
         * Setup system apps button
         */
        public final void setupSystemApps(View root) {
            final SwitchMaterial switchView = (SwitchMaterial) root.findViewById(R.id.settingsSystemAppsSwitch);
            // Reads allow_system straight from the store's underlying SharedPreferences,
            // defaulting to false. The other switches get their initial state from
            // ProtectionPrefs.
            switchView.setChecked(getPreferences().preferences.getBoolean("allow_system", false));
            switchView.setVisibility(isPro ? View.VISIBLE : View.GONE);

            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (isPro) {
                        getPreferences().putBoolean("allow_system", b);
                    }
                }
            });
            root.findViewById(R.id.settingsSystemAppsPro).setVisibility(isPro ? View.GONE : View.VISIBLE);
            root.findViewById(R.id.systemApps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPro) {
                        switchView.performClick();
                    } else {
                        startActivity(new Intent(getContext(), ActivityInApp.class));
                    }
                }
            });
        }
    }

    /**
     * Implementation of the app list page
     */
    public static class AppListFragment extends HomePage {
        /**
         * The load in progress, an AppListLoader. onStop cancels it, and loadApps starts a new one
         * each time.
         */
        public AppListTaskImpl loader;

        public RecyclerView recyclerView;
        public AppListAdapter adapter;
        public PreferenceStore preferences;
        public View rootView;

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
            View view = layoutInflater.inflate(R.layout.fragment_whitelist, viewGroup, false);
            // Kept in a field so code outside onCreateView can reach the page's layout.
            rootView = view;
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            loadApps();
            return view;
        }

        @Override
        public void onStop() {
            super.onStop();
            // loader is non-null here, because the first loadApps, called from onCreateView, sees
            // a null adapter and assigns it. Later onStart calls only replace it.
            loader.cancelled = true;
        }

        @Override
        public void onStart() {
            super.onStart();
            loadApps();
        }

        /**
         * Loads the installed apps in the background
         */
        public void loadApps() {
            // Reloads only when no list is shown yet or the current adapter changed the whitelist.
            // Those changes alter the sort order. The list is hidden until the loader shows it.
            if (adapter == null || adapter.stale) {
                // On the call from onCreateView, getView() is still null because the view has not
                // been returned yet. The visibility change is skipped then, and the layout's own
                // initial visibilities apply.
                View view = getView();
                if (view != null) {
                    view.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

                // loader keeps the newest task so onStop can mark it cancelled. A task it replaces
                // gets no cancel flag from this page.
                loader = new AppListTaskImpl(this);
                new ExecutorHolder.SharedExecutor().execute(loader);
            }
        }

        /**
         * The fragment's context. The loader reads it on its pool thread while the fragment is
         * attached.
         */
        public Context getAppContext() {
            // requireContext throws IllegalStateException when the fragment is detached, instead
            // of returning null.
            return requireContext();
        }

        /**
         * Runs AppListLoader.run() over this fragment.
         */
        public static class AppListTaskImpl extends AsyncLoader<List<AppEntry>, String> {
            /**
             * Gives the loader access to the page's public fields and to getAppContext.
             */
            public final AppListFragment fragment;

            public AppListTaskImpl(AppListFragment fragment) {
                this.fragment = fragment;
            }
        }

        /**
         * Does nothing. The list is reloaded through onStart and loadApps instead, based on the
         * adapter's stale flag.
         */
        @Override
        public void refresh() {
        }

        /**
         * Holds one installed app and whether it is whitelisted.
         */
        public static class AppEntry {
            /**
             * Flipped by the adapter's click handler when the app is added or removed, so the lock
             * icon redraws from it.
             */
            public boolean whitelisted = false;
            public ApplicationInfo info;
            public String label;

            public AppEntry(ApplicationInfo info, String label, boolean whitelisted) {
                this.info = info;
                this.label = label;
                this.whitelisted = whitelisted;
            }
        }

        /**
         * App list adapter.
         */
        public static class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            /**
             * Set by any whitelist change that succeeds, and never cleared in this class. While it
             * is true, each loadApps call starts a new loader.
             */
            public boolean stale = false;
            public final Context context;
            public final PreferenceStore prefs;
            public final PackageManager packageManager;
            public final LayoutInflater inflater;
            public final List<AppEntry> entries;
            /**
             * Snapshot of whitelisted_apps read once, at construction. Each change edits this list
             * and writes the whole list back, so the stored list always matches this snapshot
             * after a click.
             */
            public final ArrayList<String> whitelisted;
            public final int spacing;
            /**
             * Read once, when the adapter is created. Rows keep this value until a new adapter
             * replaces this one.
             */
            public final boolean isPro;

            public AppListAdapter(Context context, List<AppEntry> apps) {
                this.context = context;
                prefs = new PreferenceStore(context);
                packageManager = context.getPackageManager();
                inflater = LayoutInflater.from(context);
                entries = apps;
                whitelisted = prefs.getList("whitelisted_apps");
                spacing = AppUtils.dpToPx(context, 3);
                isPro = SubscriptionActivity.isPro(context);
            }

            @Override
            public int getItemCount() {
                return entries.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                return new AppListViewHolder(inflater.inflate(R.layout.adapter_whitelist, viewGroup, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                AppListViewHolder viewHolder = (AppListViewHolder) holder;
                final AppEntry entry = entries.get(position);

                try {
                    // The icon drawable is fetched from the package manager and passed to Glide
                    // with disk caching turned off. Both Glide's error image and the
                    // NameNotFoundException catch fall back to the system default app icon.
                    Drawable applicationIcon = packageManager.getApplicationIcon(entry.info.packageName);
                    Glide.with(context).load(applicationIcon).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                            .error(android.R.drawable.sym_def_app_icon).into(viewHolder.icon);
                } catch (PackageManager.NameNotFoundException e) {
                    viewHolder.icon.setImageResource(android.R.drawable.sym_def_app_icon);
                }

                viewHolder.title.setText(entry.label);
                viewHolder.subtitle.setText(entry.info.packageName);

                // Non-pro rows show the pro badge and hide the lock. Pro rows show an open lock
                // for whitelisted apps and a closed lock for the rest.
                viewHolder.pro.setVisibility(isPro ? View.GONE : View.VISIBLE);
                viewHolder.lock.setVisibility(isPro ? View.VISIBLE : View.GONE);
                viewHolder.lock.setImageResource(entry.whitelisted ? R.drawable.vector_lock_open : R.drawable.vector_lock_closed);

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isPro) {
                            if (entry.whitelisted) {
                                // remove returns false when the package is missing from the
                                // snapshot. Nothing is then saved, logged or toasted, but the row
                                // is still redrawn below.
                                if (whitelisted.remove(entry.info.packageName)) {
                                    prefs.putList("whitelisted_apps", whitelisted);
                                    entry.whitelisted = false;
                                    stale = true;
                                    BlockLog.logEvent(context, String.format(context.getString(R.string.removed_whitelist), entry.label));
                                    Toast.makeText(context, String.format(context.getString(R.string.removed_whitelist), entry.label), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Adding to the whitelist needs usage-stats permission. Without
                                // it, a dialog links to the system usage-access screen and the
                                // click ends with no change and no redraw.
                                if (!AppUtils.AppPermissions.hasUsageStatsPermission(context)) {
                                    CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(context);
                                    customDialogBuilder.withTitle(R.string.notice);
                                    customDialogBuilder.withMessage(R.string.notice_usagestats);
                                    customDialogBuilder.withPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            try {
                                                context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                            } catch (Exception e) {
                                                Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    customDialogBuilder.withNegativeButton(android.R.string.cancel, null);
                                    customDialogBuilder.showDialog();

                                    return;
                                }

                                // The contains check keeps duplicates out of the stored list.
                                // ArrayList.add returns true for every add, so the inner test
                                // passes whenever the outer one does.
                                if (!whitelisted.contains(entry.info.packageName)) {
                                    if (whitelisted.add(entry.info.packageName)) {
                                        prefs.putList("whitelisted_apps", whitelisted);
                                        entry.whitelisted = true;
                                        stale = true;
                                        BlockLog.logEvent(context, String.format(context.getString(R.string.added_whitelist), entry.label));
                                        Toast.makeText(context, String.format(context.getString(R.string.added_whitelist), entry.label), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            // position is the value captured at bind time. Redrawing that row
                            // swaps its lock icon to match entry.whitelisted.
                            notifyItemChanged(position);
                        } else {
                            context.startActivity(new Intent(context, ActivityInApp.class));
                        }
                    }
                });

                // Only the first row gets a top margin and only the last a bottom margin, each six
                // times spacing, for example 54 px when spacing is 9 px. A list of one row gets
                // both.
                AppUtils.setMargins(viewHolder.itemView, 0, position == 0 ? spacing * 6 : 0, 0, position == getItemCount() - 1 ? spacing * 6 : 0);
            }

            public static class AppListViewHolder extends RecyclerView.ViewHolder {
                public final TextView title;
                public final TextView subtitle;
                public final ImageView icon;
                public final ImageView lock;
                public final ImageView pro;

                public AppListViewHolder(View itemView) {
                    super(itemView);

                    title = (TextView) itemView.findViewById(R.id.title);
                    subtitle = (TextView) itemView.findViewById(R.id.subtitle);
                    icon = (ImageView) itemView.findViewById(R.id.icon);
                    lock = (ImageView) itemView.findViewById(R.id.lock);
                    pro = (ImageView) itemView.findViewById(R.id.pro);
                }
            }
        }
    }

    /**
     * Implementation of the reports page
     */
    public static class ReportsPage extends HomePage {
        public PreferenceStore preferenceStore;
        /**
         * The day being shown. onCreateView sets it to the log for the current date, and the
         * arrows move it through the list from EventStore.loadEvents, locating it with indexOf,
         * which relies on DayLog.equals.
         */
        public DayLog currentDay;
        public boolean isPro = false;
        /** WeekdayAxisFormatter labels the bars with dates when set, else with weekdays. */
        public boolean showDateLabels;

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
            final View view = layoutInflater.inflate(R.layout.fragment_reports, viewGroup, false);

            isPro = SubscriptionActivity.isPro(getContext());
            currentDay = EventStore.getDayLog(getContext(), new Date());

            // The left arrow is fully opaque only for a pro user with more than one stored day.
            // The right arrow starts at 30 %.
            view.findViewById(R.id.navigateLeft).setAlpha(isPro && EventStore.loadEvents(getContext()).size() > 1 ? 1.0f : 0.3f);
            view.findViewById(R.id.navigateLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    ArrayList<DayLog> logs = EventStore.loadEvents(getContext());
                    if (isPro && logs.size() > 1) {
                        // If currentDay is not in the list, indexOf returns -1, and the left arrow
                        // moves to index 0, since -1 is below size - 1 and ++index gives 0.
                        int index = logs.indexOf(currentDay);
                        if (index < logs.size() - 1) {
                            currentDay = logs.get(++index);
                            showDay(currentDay);
                            // The left arrow dims once the last index is reached. For example,
                            // with 3 logs, moving from index 1 to 2 dims it, and the right arrow
                            // is lit.
                            view.findViewById(R.id.navigateLeft).setAlpha(index == logs.size() - 1 ? 0.3f : 1.0f);
                            view.findViewById(R.id.navigateRight).setAlpha(1.0f);
                        } else {
                            view.findViewById(R.id.navigateLeft).setAlpha(0.3f);
                            view.findViewById(R.id.navigateRight).setAlpha(1.0f);
                        }
                    }
                }
            });
            view.findViewById(R.id.navigateRight).setAlpha(0.3f);
            view.findViewById(R.id.navigateRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    ArrayList<DayLog> logs = EventStore.loadEvents(getContext());
                    if (isPro && logs.size() > 1) {
                        // At index 0, or at -1 when currentDay is not found, nothing moves: the
                        // right arrow is dimmed and the left one lit.
                        int index = logs.indexOf(currentDay);
                        if (index > 0) {
                            currentDay = logs.get(--index);
                            showDay(currentDay);
                            view.findViewById(R.id.navigateRight).setAlpha(index == 0 ? 0.3f : 1.0f);
                            view.findViewById(R.id.navigateLeft).setAlpha(1.0f);
                        } else {
                            view.findViewById(R.id.navigateRight).setAlpha(0.3f);
                            view.findViewById(R.id.navigateLeft).setAlpha(1.0f);
                        }
                    }
                }
            });

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Requires the view to exist (getView() non-null).
            TextView detected = (TextView) getView().findViewById(R.id.totally);
            String numberDetected;
            if (isPro) {
                if (preferenceStore == null) {
                    preferenceStore = new PreferenceStore(getContext());
                }
                // The overall count is read from detected_overall in the raw SharedPreferences,
                // defaulting to 0. Non-pro users always see 0.
                numberDetected = String.valueOf(preferenceStore.preferences.getInt("detected_overall", 0));
            } else {
                numberDetected = "0";
            }
            detected.setText(numberDetected);

            // Needs a view and a non-null currentDay, both set in onCreateView before the first
            // onResume. The day is redrawn on every resume, so newly stored events show up.
            showDay(currentDay);
        }

        @Override
        public void refresh() {
            showDay(currentDay);
        }

        /**
         * Redraws the whole page for dayLog: the titles, the count for the day, an eight-bar chart
         * and two app lists. It calls getView() many times, so it must run only while the view
         * exists.
         */
        public final void showDay(final DayLog dayLog) {
            TextView graph_title = (TextView) getView().findViewById(R.id.graph_title);
            graph_title.setText(!isPro ? getString(R.string.requires_premium) : dayLog.getFormattedDate());

            TextView blocked_today_title = (TextView) getView().findViewById(R.id.blocked_today);
            blocked_today_title.setText(!isPro ? getString(R.string.blocked_today) : String.format(getString(R.string.blocked_dated), dayLog.getFormattedDate()));

            TextView blocked_today = (TextView) getView().findViewById(R.id.today);
            // The count comes from currentDay, not from the dayLog argument. Every caller in this
            // class passes currentDay, so the two are the same object here.
            blocked_today.setText(isPro ? String.valueOf(currentDay.blockedApps.size()) : "0");

            BarChart barChart = (BarChart) getView().findViewById(R.id.barChart);
            ArrayList<BarEntry> entries = new ArrayList<>();
            ArrayList<DayLog> logs = EventStore.loadEvents(getContext());

            // Bars run from x = 7 down to x = 0, and bar x shows logs.get(7 - x): x = 7 shows
            // logs[0] and x = 0 shows logs[7]. With fewer than eight logs, the missing indexes
            // throw IndexOutOfBoundsException, which becomes zero-height bars. Non-pro users get
            // all zeros.
            for (int day = 7; day >= 0; day--) {
                try {
                    entries.add(new BarEntry(day, isPro ? logs.get(Math.abs(day - 7)).blockedApps.size() : 0.0f));
                } catch (IndexOutOfBoundsException e) {
                    entries.add(new BarEntry(day, 0.0f));
                }
            }

            BarDataSet barDataSet = new BarDataSet(entries, "");
            // Value labels are turned off, and the colour list is reduced to the single accent
            // colour, so every bar is drawn in that colour.
            barDataSet.drawValues = false;
            int accentColor = ContextCompat.getColor(getContext(), R.color.accentGreen);
            if (barDataSet.colors == null) {
                barDataSet.colors = new ArrayList<>();
            }
            barDataSet.colors.clear();
            barDataSet.colors.add(Integer.valueOf(accentColor));

            Description description = new Description();
            description.text = "";

            barChart.setData(new BarData(barDataSet));
            barChart.setDescription(description);
            barChart.setNoDataText("");
            barChart.setDrawGridBackground(false);
            barChart.setDrawBorders(false);

            barChart.getLegend().enabled = false;
            barChart.getAxisRight().enabled = false;

            barChart.setDoubleTapToZoomEnabled(false);
            barChart.setPinchZoom(false);

            // The y axis is pinned to start at 0 so bars grow from the baseline. The fields are
            // assigned directly, so axisRange, which derives from them, is recomputed here as
            // well.
            AxisBase yAxis = barChart.getAxisLeft();
            yAxis.customAxisMinimum = true;
            yAxis.axisMinimum = 0f;
            yAxis.axisRange = Math.abs(yAxis.axisMaximum - yAxis.axisMinimum);

            Calendar calendar = Calendar.getInstance();
            XAxis xAxis = barChart.getXAxis();
            // The x axis spans -1 to 8, leaving one empty unit on each side of the bars at 0 and
            // 7.
            xAxis.position = XAxis.XAxisPosition.BOTTOM;
            xAxis.customAxisMinimum = true;
            xAxis.axisMinimum = -1f;
            xAxis.axisRange = Math.abs(xAxis.axisMaximum - xAxis.axisMinimum);
            xAxis.customAxisMaximum = true;
            xAxis.axisMaximum = 8f;
            // axisRange is derived from axisMaximum and axisMinimum, so it is recomputed after
            // axisMaximum is set. Here it is |8 - (-1)| = 9.
            xAxis.axisRange = Math.abs(xAxis.axisMaximum - xAxis.axisMinimum);
            // Nine labels over the nine-unit range. Their text comes from the formatter on the
            // next line.
            xAxis.labelCount = 9;
            // The formatter gets this page, so it can read showDateLabels, plus a fresh Calendar
            // and the same logs list the bars were built from.
            xAxis.valueFormatter = new WeekdayAxisFormatter(this, xAxis, calendar, logs);
            barChart.invalidate();

            RecyclerView appsAllowedRecyclerView = (RecyclerView) getView().findViewById(R.id.appsAllowedRecyclerView);
            appsAllowedRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Both lists sit inside the page's scroll view. Nested scrolling is off so the outer
            // view does all the scrolling, the item animator is removed so replacing the adapter
            // does not animate, and focus is disabled so the list cannot take focus.
            appsAllowedRecyclerView.setNestedScrollingEnabled(false);
            appsAllowedRecyclerView.setItemAnimator(null);
            appsAllowedRecyclerView.setFocusable(false);

            // LinkedHashSet drops duplicates but keeps first-seen order, so [a, b, a, c] becomes
            // [a, b, c]. The adapter also gets the raw list, so a's row can show 2x.
            ArrayList<String> notBlockedApps = new ArrayList<>(new LinkedHashSet<>(dayLog.notBlockedApps));
            if (!isPro) {
                notBlockedApps.clear();
            }
            if (notBlockedApps.isEmpty()) {
                // The placeholder shows the requires_premium string for non-pro users and the none
                // string for pro users with no entries.
                getView().findViewById(R.id.noneAllowed).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.noneAllowed)).setText(!isPro ? R.string.requires_premium : R.string.none);
                appsAllowedRecyclerView.setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.noneAllowed).setVisibility(View.GONE);
                appsAllowedRecyclerView.setVisibility(View.VISIBLE);
                appsAllowedRecyclerView.setAdapter(new BlockedAppsAdapter(getContext(), notBlockedApps, dayLog.notBlockedApps));
            }

            RecyclerView appsRecyclerView = (RecyclerView) getView().findViewById(R.id.appsRecyclerView);
            appsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            appsRecyclerView.setNestedScrollingEnabled(false);
            appsRecyclerView.setItemAnimator(null);
            appsRecyclerView.setFocusable(false);

            ArrayList<String> blockedApps = new ArrayList<>(new LinkedHashSet<>(dayLog.blockedApps));
            if (!isPro) {
                blockedApps.clear();
            }

            if (blockedApps.isEmpty()) {
                getView().findViewById(R.id.noneBlocked).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.noneBlocked)).setText(isPro ? R.string.none : R.string.requires_premium);
                appsRecyclerView.setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.noneBlocked).setVisibility(View.GONE);
                appsRecyclerView.setVisibility(View.VISIBLE);
                appsRecyclerView.setAdapter(new BlockedAppsAdapter(getContext(), blockedApps, dayLog.blockedApps));
            }
        }

        public static class BlockedAppsAdapter extends RecyclerView.Adapter {
            public final Context context;
            public final PackageManager packageManager;
            public final LayoutInflater inflater;
            /**
             * Distinct package names, one per row, in first-seen order.
             */
            public final ArrayList<String> packages;
            /**
             * The raw list with repeats, used only to count how often each package occurs.
             */
            public final ArrayList<String> history;

            public BlockedAppsAdapter(Context context, ArrayList<String> blockedApps, ArrayList<String> blockedAppsHistory) {
                this.context = context;
                packageManager = context.getPackageManager();
                inflater = LayoutInflater.from(context);

                packages = blockedApps;
                history = blockedAppsHistory;
            }

            @Override
            public int getItemCount() {
                return packages.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                return new BlockedAppViewHolder(inflater.inflate(R.layout.adapter_reports_blocked, viewGroup, false));
            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                BlockedAppViewHolder viewHolder = (BlockedAppViewHolder) holder;
                final String appPackage = packages.get(position);

                try {
                    viewHolder.icon.setImageDrawable(packageManager.getApplicationIcon(appPackage));
                } catch (PackageManager.NameNotFoundException e) {
                    viewHolder.icon.setImageResource(android.R.drawable.sym_def_app_icon);
                }

                try {
                    ApplicationInfo info = packageManager.getApplicationInfo(appPackage, 0);
                    viewHolder.title.setText(info.loadLabel(packageManager));
                } catch (Exception e) {
                    viewHolder.title.setText(appPackage);
                }
                // The pro state is read fresh on every bind, so it can differ from the page's
                // cached isPro.
                boolean isPro = SubscriptionActivity.isPro(context);
                viewHolder.pro.setVisibility(isPro ? View.GONE : View.VISIBLE);
                viewHolder.lock.setVisibility(View.GONE);
                viewHolder.blockedCount.setVisibility(isPro ? View.VISIBLE : View.GONE);
                // Counts exact matches in history. With history [a, b, a] the row for a shows 2x
                // and the row for b shows 1x. The text is set even when the label is hidden for
                // non-pro users.
                int count = 0;
                for (String blocked : history) {
                    if (blocked.equals(appPackage)) {
                        count++;
                    }
                }
                viewHolder.blockedCount.setText(new StringBuilder().append(String.valueOf(count)).append("x").toString());

                // Clears the row background, so tapping the row shows no background feedback.
                viewHolder.itemView.setBackgroundResource(0);

                // Click handling is delegated to OptionClickListener, which gets this adapter and
                // the pro state read for this bind.
                viewHolder.itemView.setOnClickListener(new OptionClickListener(this, isPro));
            }

            public static class BlockedAppViewHolder extends RecyclerView.ViewHolder {
                public final TextView title;
                public final TextView blockedCount;
                public final ImageView icon;
                public final ImageView lock;
                public final ImageView pro;

                public BlockedAppViewHolder(View itemView) {
                    super(itemView);

                    title = (TextView) itemView.findViewById(R.id.title);
                    blockedCount = (TextView) itemView.findViewById(R.id.blockedCount);
                    icon = (ImageView) itemView.findViewById(R.id.icon);
                    lock = (ImageView) itemView.findViewById(R.id.lock);
                    pro = (ImageView) itemView.findViewById(R.id.pro);
                }
            }
        }
    }

    /**
     * Implementation of the logs page
     */
    public static class LogsPage extends HomePage {
        public RecyclerView recyclerView;

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
            View view = layoutInflater.inflate(R.layout.fragment_main_logs, viewGroup, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            return view;
        }

        @Override
        public void onResume() {
            // Takes only the first five DayLogs from loadEvents and keeps those that have entries.
            // Fewer than five days may show even when more are stored, if some of those first five
            // are empty.
            ArrayList<DayLog> dayLog = EventStore.loadEvents(getContext());
            ArrayList<DayLog> newLog = new ArrayList<>();
            for (int index = 0; index < Math.min(dayLog.size(), 5); index++) {
                DayLog dayLogItem = dayLog.get(index);
                if (!dayLogItem.logEntries.isEmpty()) {
                    newLog.add(dayLogItem);
                }
            }
            // getView() is non-null here because onCreateView has run before any onResume. The
            // empty message shows only when no kept day has entries.
            getView().findViewById(R.id.empty).setVisibility(newLog.isEmpty() ? View.VISIBLE : View.GONE);
            // A new adapter is built on every resume, so the list reflects events stored since the
            // last visit.
            recyclerView.setAdapter(new LogsAdapter(getContext(), newLog));
            // Called after the adapter is set. If the layout has no nestedScrollView, HomePage.onResume()
            // then passes this RecyclerView, now holding the new list, to AppUtils.hasMoreContent.
            super.onResume();
        }

        /**
         * Logs list adapter.
         */
        public static class LogsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            /**
             * Taken from the layout direction of the context's configuration at construction. Rows
             * align their text to START for left-to-right and to END otherwise.
             */
            public boolean isLtr = true;
            public final ArrayList<DayLog> entries;
            public final Context context;
            public final LayoutInflater inflater;
            public final SimpleDateFormat dateParser;
            public final SimpleDateFormat displayFormat;

            public LogsAdapter(Context context, ArrayList<DayLog> entries) {
                this.context = context;
                this.entries = entries;
                inflater = LayoutInflater.from(context);
                isLtr = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;

                // Dates are parsed with yyyyMMdd and shown as weekday, two-digit day, full month
                // name and year in the default locale. A string that fails to parse is shown as it
                // is stored.
                dateParser = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                displayFormat = new SimpleDateFormat("E, dd MMMM yyyy", Locale.getDefault());
            }

            @Override
            public int getItemCount() {
                return entries.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                return new LogViewHolder(inflater.inflate(R.layout.adapter_events, viewGroup, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                LogViewHolder viewHolder = (LogViewHolder) holder;

                viewHolder.date.setGravity(isLtr ? Gravity.START : Gravity.END);
                viewHolder.event.setGravity(isLtr ? Gravity.START : Gravity.END);

                // The ParseException catch covers only date strings that do not match yyyyMMdd.
                // The raw string is then shown in the same view.
                try {
                    Date date = dateParser.parse(entries.get(position).date);
                    viewHolder.date.setText(displayFormat.format(date));
                } catch (ParseException e) {
                    viewHolder.date.setText(entries.get(position).date);
                }

                // Each entry becomes one line of "time - event", in the order the DayLog holds
                // them. The trailing newline is removed by trim.
                StringBuilder text = new StringBuilder();
                for (LogEntry logEntry : entries.get(position).logEntries) {
                    text.append(String.format("%1$s - %2$s", logEntry.formatTime(context), logEntry.getEvent()));
                    text.append("\n");
                }
                viewHolder.event.setText(text.toString().trim());

                // Every row after the first gets -10 dp of top padding, for example -20 px at
                // density 2. The last row gets 40 dp of bottom padding.
                viewHolder.itemView.setPadding(0, position == 0 ? 0 : AppUtils.dpToPx(context, -10), 0, position == getItemCount() - 1 ? AppUtils.dpToPx(context, 40) : 0);
            }

            public static class LogViewHolder extends RecyclerView.ViewHolder {
                public final TextView date;
                public final TextView event;

                public LogViewHolder(View itemView) {
                    super(itemView);

                    date = (TextView) itemView.findViewById(R.id.date);
                    event = (TextView) itemView.findViewById(R.id.event);
                }
            }
        }
    }

    /**
     * Implementation of the ignored apps page
     */
    public static class IgnoredAppsPage extends HomePage implements IgnoredAppsListener {
        public PreferenceStore preferenceStore;
        public RecyclerView recyclerView;

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
            View view = layoutInflater.inflate(R.layout.fragment_main_ignoredapps, viewGroup, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            loadIgnoredApps(true);
        }

        /**
         * fullReload rebuilds the adapter from the stored ignored_apps list. false skips that and
         * only repeats the hasMoreContent call and the toolbar reset, which the adapter does after
         * each removal.
         */
        public void loadIgnoredApps(boolean fullReload) {
            // Returns at once if onCreateView has not run yet, so an early call does nothing.
            if (recyclerView == null) {
                return;
            }

            if (fullReload) {
                if (preferenceStore == null) {
                    preferenceStore = new PreferenceStore(getContext());
                }
                final ArrayList<String> ignoredApps = preferenceStore.getList("ignored_apps");

                final PackageManager packageManager = getContext().getPackageManager();
                try {
                    // Sorts by app label, ignoring case. If either package cannot be looked up,
                    // that pair is compared by package name instead. Mixing the two rules can make
                    // the ordering inconsistent, for which Collections.sort may throw
                    // IllegalArgumentException; that is caught, and the list is used in whatever
                    // order it then has.
                    Collections.sort(ignoredApps, new Comparator<String>() {
                        @Override
                        public int compare(String item1, String item2) {
                            try {
                                ApplicationInfo ai1 = packageManager.getApplicationInfo(item1, 0);
                                ApplicationInfo ai2 = packageManager.getApplicationInfo(item2, 0);
                                return ai1.loadLabel(packageManager).toString().compareToIgnoreCase(ai2.loadLabel(packageManager).toString());
                            } catch (Exception e) {
                                return item1.compareToIgnoreCase(item2);
                            }
                        }
                    });
                } catch (IllegalArgumentException e) {
                }

                // The page passes itself as the listener, so the adapter can call loadIgnoredApps
                // or navigate away after a removal.
                IgnoredAppsAdapter adapter = new IgnoredAppsAdapter(getContext(), ignoredApps, this);
                recyclerView.setAdapter(adapter);
            }

            // Runs for both full and partial reloads, giving the same toolbar state after a
            // removal as after a resume.
            if (host != null) {
                if (recyclerView != null) {
                    AppUtils.hasMoreContent(recyclerView);
                    Home home = (Home) host;
                    AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) home.collapsingToolbar.getLayoutParams();
                    // The same scroll flags HomePage.onResume() sets.
                    toolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
                    home.collapsingToolbar.setLayoutParams(toolbarParams);
                }
            }
        }

        /**
         * Ignored apps list adapter.
         */
        public static class IgnoredAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            public PreferenceStore preferenceStore;
            public final Context context;
            /**
             * The same list object the page sorted. Removals edit it in place, and it is then
             * saved whole under ignored_apps.
             */
            public final ArrayList<String> ignoredApps;
            public final PackageManager packageManager;
            public final LayoutInflater inflater;
            public final IgnoredAppsListener listener;
            public final int spacing;

            public IgnoredAppsAdapter(Context context, ArrayList<String> ignoredApps, IgnoredAppsListener listener) {
                this.context = context;
                this.ignoredApps = ignoredApps;
                this.packageManager = context.getPackageManager();
                this.inflater = LayoutInflater.from(context);
                this.listener = listener;
                spacing = AppUtils.dpToPx(context, 3);
            }

            @Override
            public int getItemCount() {
                return ignoredApps.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
                IgnoredAppViewHolder holder = (IgnoredAppViewHolder) viewHolder;
                final String appPackage = ignoredApps.get(position);
                AppUtils.setMargins(holder.itemView, 0, position == 0 ? spacing * 6 : 0, 0, position == getItemCount() - 1 ? spacing * 6 : 0);

                try {
                    // A package that is no longer installed throws NameNotFoundException. The row
                    // then shows the package name as its label, with the default activity icon.
                    ApplicationInfo appInfo = packageManager.getApplicationInfo(appPackage, 0);
                    holder.icon.setImageDrawable(packageManager.getApplicationIcon(appPackage));
                    holder.label.setText(packageManager.getApplicationLabel(appInfo));
                    holder.packageName.setText(appPackage);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    holder.label.setText(appPackage);
                    holder.icon.setImageDrawable(packageManager.getDefaultActivityIcon());
                    holder.packageName.setText(appPackage);
                }

                holder.cross.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Look the app up again, positions shift after earlier removals
                            int index = ignoredApps.indexOf(appPackage);
                            // If the package is already gone, for example after a double tap,
                            // indexOf returns -1 and remove throws IndexOutOfBoundsException. The
                            // catch below ends the click without saving.
                            ignoredApps.remove(index);
                            // Removes one row, then rebinds the first and last rows so their extra
                            // outer margins move to the new ends of the list.
                            notifyItemRangeRemoved(index, 1);
                            notifyItemChanged(0);
                            notifyItemChanged(getItemCount() - 1);
                            if (preferenceStore == null) {
                                preferenceStore = new PreferenceStore(context);
                            }
                            preferenceStore.putList("ignored_apps", ignoredApps);
                            if (listener != null) {
                                int count = getItemCount();
                                // The listener is cast to IgnoredAppsPage, so any other
                                // IgnoredAppsListener passed in would make this throw
                                // ClassCastException.
                                IgnoredAppsPage page = (IgnoredAppsPage) listener;
                                // An empty list sends the user back to settings when the page has
                                // a host. Otherwise loadIgnoredApps(false) re-applies the toolbar
                                // state without rebuilding the adapter.
                                if (count == 0) {
                                    NavigationHost host = page.host;
                                    if (host != null) {
                                        ((Home) host).navigateTo(MainPage.MenuItem.PageSection.Settings);
                                    }
                                } else {
                                    page.loadIgnoredApps(false);
                                }
                            }
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }
                });
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                return new IgnoredAppViewHolder(inflater.inflate(R.layout.adapter_ignored, viewGroup, false));
            }

            public static class IgnoredAppViewHolder extends RecyclerView.ViewHolder {
                public final ImageView icon;
                public final TextView label;
                public final TextView packageName;
                public final AppCompatImageView cross;

                public IgnoredAppViewHolder(View itemView) {
                    super(itemView);

                    icon = (ImageView) itemView.findViewById(R.id.mIcon);
                    label = (TextView) itemView.findViewById(R.id.appLabel);
                    packageName = (TextView) itemView.findViewById(R.id.appPackage);
                    cross = (AppCompatImageView) itemView.findViewById(R.id.cross);
                }
            }
        }
    }
}
