/*
 * Builds the app list for an AppListFragment on a background thread and hands it to the UI. It
 * reads the installed packages, falling back to the shell's package list if the PackageManager
 * call throws, and drops system apps unless the settings allow them. Apps judged preinstalled are
 * kept only when they hold a granted microphone permission. Whitelisted entries are sorted and
 * placed ahead of the rest, and a Runnable posted to the main thread installs a new adapter over
 * them. The cancelled flag is checked before the work, before posting, and again on the main
 * thread.
 */
package async;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.blocker.AppUtils;

import com.garbeto.microblocker.R;
import com.garbeto.microblocker.activity.HomePagerAdapter.AppListFragment;
import com.garbeto.microblocker.activity.HomePagerAdapter.AppListFragment.AppEntry;
import com.garbeto.microblocker.activity.HomePagerAdapter.AppListFragment.AppListAdapter;
import com.garbeto.microblocker.activity.HomePagerAdapter.AppListFragment.AppListTaskImpl;
import com.garbeto.microblocker.activity.ItemNameComparator;
import com.garbeto.microblocker.activity.ItemNameComparatorAlt;

import prefs.PreferenceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AppListLoader<Result> extends CancellableRunnable {
    /**
     * Bound to the main looper, so posted Runnables run on the UI thread; being static, one
     * instance serves every loader.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void run() {
        // Checked again before posting and inside the posted Runnable, since the public flag can
        // be set while this thread is still scanning packages.
        if (!this.cancelled) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // The cast requires the concrete loader to be an AppListTaskImpl; any other subclass
            // throws ClassCastException here.
            AppListFragment appListFragment = ((AppListTaskImpl) this).fragment;
            // Preferences are created lazily from the application context when the fragment has
            // none yet.
            if (appListFragment.preferences == null) {
                appListFragment.preferences = new PreferenceStore(appListFragment.getAppContext());
            }
            ArrayList<String> whitelistedApps = appListFragment.preferences.getList("whitelisted_apps");
            // With no stored value, system apps are excluded.
            boolean allowSystem = appListFragment.preferences.preferences.getBoolean("allow_system", false);
            // Whitelisted entries collect here and later absorb the others, so this list is what
            // the UI finally shows; it is final so the posted Runnable can capture it.
            final ArrayList whitelistedEntries = new ArrayList();
            ArrayList otherEntries = new ArrayList();
            PackageManager packageManager = ((AppListTaskImpl) this).fragment.getAppContext().getPackageManager();
            List<ApplicationInfo> installedApplications;
            try {
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            } catch (Exception listError) {
                // fall back to the package list printed by the shell
                installedApplications = new ArrayList<>();
                BufferedReader bufferedReader = null;
                try {
                    Process process = Runtime.getRuntime().exec("pm list packages");
                    bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        // Each output line has the form package:name, and the text after the first
                        // colon is taken, e.g. package:com.example.app gives com.example.app; a
                        // line without a colon is used whole. An exception on any line, such as an
                        // unknown name in getApplicationInfo, ends the loop and keeps the packages
                        // read so far.
                        installedApplications.add(packageManager.getApplicationInfo(readLine.substring(readLine.indexOf(':') + 1), PackageManager.GET_META_DATA));
                    }
                    // Waits for the shell process only after its output has been read to the end.
                    process.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
            for (ApplicationInfo applicationInfo : installedApplications) {
                // System apps are listed only when the settings allow them.
                if (applicationInfo != null && (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 && !allowSystem) {
                    continue;
                }
                // system apps and apps installed no later than the reference date
                boolean preinstalled;
                // Packages in AppUtils.streamingApps are never treated as preinstalled, so once
                // past the system filter they skip the microphone check and are always listed.
                if (applicationInfo != null && !Arrays.asList(AppUtils.streamingApps).contains(applicationInfo.packageName)) {
                    if ((applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                        try {
                            // The reference date is computed once and cached in a static field
                            // that every later run reuses.
                            if (AppUtils.installDate == null) {
                                AppUtils.installDate = AppUtils.getInstallDate(packageManager);
                            }
                            // Both sides are compared by day, so an app first installed on the
                            // reference day itself counts as preinstalled (compareTo returns 0).
                            preinstalled = AppUtils.startOfDay(packageManager.getPackageInfo(applicationInfo.packageName, 0).firstInstallTime)
                                    .compareTo(AppUtils.installDate) <= 0;
                        } catch (Exception e) {
                            // A failed lookup marks the app as not preinstalled, so it is listed
                            // without the microphone check.
                            preinstalled = false;
                        }
                    } else {
                        preinstalled = true;
                    }
                } else {
                    preinstalled = false;
                }
                // Preinstalled apps are listed only when RECORD_AUDIO is granted; every other app
                // reaching this point is listed unconditionally.
                if (preinstalled) {
                    Context appContext = ((AppListTaskImpl) this).fragment.getAppContext();
                    String packageName = applicationInfo.packageName;
                    PackageInfo packageInfo = null;
                    try {
                        // GET_PERMISSIONS fills requestedPermissions and
                        // requestedPermissionsFlags; a failed lookup leaves packageInfo null,
                        // which counts as not granted.
                        packageInfo = appContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                    } catch (Exception ignored) {
                    }
                    boolean microphoneGranted;
                    if (packageInfo != null) {
                        try {
                            if (packageInfo.packageName.equals(appContext.getPackageName())) {
                                // For this app itself, the live permission state of its own
                                // process is checked rather than the package flags.
                                microphoneGranted = appContext.checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
                            } else {
                                String[] requestedPermissions = packageInfo.requestedPermissions;
                                if (requestedPermissions == null) {
                                    microphoneGranted = false;
                                } else {
                                    ArrayList<String> permissions = new ArrayList<>(Arrays.asList(requestedPermissions));
                                    if (!permissions.contains("android.permission.RECORD_AUDIO")) {
                                        microphoneGranted = false;
                                    } else {
                                        // requestedPermissionsFlags runs parallel to
                                        // requestedPermissions: if RECORD_AUDIO sits at index 1,
                                        // flags[1] must carry the REQUESTED_PERMISSION_GRANTED
                                        // bit. A null or too-short flags array throws and lands in
                                        // the catch, giving false.
                                        microphoneGranted = (packageInfo.requestedPermissionsFlags[permissions.indexOf("android.permission.RECORD_AUDIO")] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            microphoneGranted = false;
                        }
                    } else {
                        microphoneGranted = false;
                    }
                    if (microphoneGranted) {
                        if (whitelistedApps.contains(applicationInfo.packageName)) {
                            whitelistedEntries.add(new AppEntry(applicationInfo, applicationInfo.loadLabel(packageManager).toString(), true));
                        } else {
                            otherEntries.add(new AppEntry(applicationInfo, applicationInfo.loadLabel(packageManager).toString(), false));
                        }
                    }
                } else if (whitelistedApps.contains(applicationInfo.packageName)) {
                    whitelistedEntries.add(new AppEntry(applicationInfo, applicationInfo.loadLabel(packageManager).toString(), true));
                } else {
                    otherEntries.add(new AppEntry(applicationInfo, applicationInfo.loadLabel(packageManager).toString(), false));
                }
            }
            // Each group is sorted on its own with a different comparator, so after the append
            // below, whitelisted apps always come before the others.
            Collections.sort(whitelistedEntries, new ItemNameComparator((AppListTaskImpl) this));
            Collections.sort(otherEntries, new ItemNameComparatorAlt((AppListTaskImpl) this));
            whitelistedEntries.addAll(otherEntries);
            if (!this.cancelled) {
                // Views may only be touched on the main thread, so the UI update goes through
                // mainHandler.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppListLoader appListLoader = AppListLoader.this;
                        // Rechecked here because cancellation can arrive between posting and
                        // running.
                        if (!appListLoader.cancelled) {
                            List entries = whitelistedEntries;
                            AppListTaskImpl mainProcess = (AppListTaskImpl) appListLoader;
                            // Hides the emptyText view, replaces the adapter with one over the
                            // combined list, then shows the RecyclerView.
                            mainProcess.fragment.rootView.findViewById(R.id.emptyText).setVisibility(View.GONE);
                            AppListFragment adapterFragment = mainProcess.fragment;
                            adapterFragment.adapter = new AppListAdapter(adapterFragment.getAppContext(), entries);
                            AppListFragment listFragment = mainProcess.fragment;
                            listFragment.recyclerView.setAdapter(listFragment.adapter);
                            mainProcess.fragment.recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }
}
