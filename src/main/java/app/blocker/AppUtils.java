/*
 * Static helpers used across the app: converting dp to pixels and resetting a view's margins,
 * checking the usage-access grant and a package's permissions, estimating the day the device was
 * set up, testing whether a package is installed or a service class is running, and telling
 * whether a RecyclerView holds more items than it fully shows. The helpers do not depend on each
 * other, except that getInstallDate builds on startOfDay. Most lookups catch their failures and
 * answer false or a fallback date instead of throwing.
 */
package app.blocker;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils
{
	public static final String[] streamingApps =
			{
					"com.netflix.mediaclient",
					"com.google.android.youtube",
                    "com.facebook.katana",
			};

	public static int dpToPx(Context context, double dp)
	{
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5.0, so 5 instead of the truncated 4.
		return (int) (dp * density + 0.5f);
	}

	public static void setMargins (View v, int l, int t, int r, int b) {
			// The view's existing layout params are replaced rather than edited, so any earlier
			// width, height or weight is lost; width becomes MATCH_PARENT and height WRAP_CONTENT.
			ViewGroup.MarginLayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			p.setMargins(l, t, r, b);
			v.setLayoutParams(p);
	}

	/**
	 * Wraps the PackageInfo of one package, loaded with its requested permissions and their grant
	 * flags.
	 */
	public static class AppPermissions {

		public final Context context;
		public PackageInfo packageInfo;

		public AppPermissions(Context context, String packageName)
		{
			this.context = context;
			// A failed lookup is swallowed and leaves packageInfo null, so every later
			// hasPermission call returns false.
			try {
				packageInfo = context.getPackageManager().getPackageInfo(
						packageName,
						PackageManager.GET_PERMISSIONS);
			}
			catch (Exception ignored) {

			}
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		public static boolean hasUsageStatsPermission(Context context) {

			
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
					android.os.Process.myUid(), context.getPackageName());
			// Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
			// give false.
			return (mode == AppOpsManager.MODE_ALLOWED);

		}

		public boolean hasPermission(String permission) {
			if (packageInfo != null) {
				try {
					// For this app's own package the live grant state is checked through the
					// Context instead of the flags stored in PackageInfo.
					if (packageInfo.packageName.equals(context.getPackageName())) {
						return context.checkCallingOrSelfPermission(permission) ==
								PackageManager.PERMISSION_GRANTED;
					}

					String[] requestedPermissions = packageInfo.requestedPermissions;
					// requestedPermissions is null when the package requests no permissions.
					if (requestedPermissions == null) {
						return false;
					}

					ArrayList<String> list = new ArrayList<>(Arrays.asList(requestedPermissions));

					if(!list.contains(permission)) {
						return false;
					}

					// requestedPermissions and requestedPermissionsFlags are parallel arrays: if
					// the requested list is [A, B] and B is asked about, its index 1 selects
					// flags[1], and the GRANTED bit of that entry decides the result.
					int di = list.indexOf(permission);
					return (packageInfo.requestedPermissionsFlags[di] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;

				}
				catch (Exception ignored) {
					return false;
				}
			}
			return false;
		}
	}

	public static Date installDate;

	/**
	 * Tries six system packages in turn and uses the first-install time of the first one found,
	 * reduced to local midnight; each NameNotFoundException moves on to the next package.
	 */
	public static Date getInstallDate(PackageManager packageManager)
	{
		try {
			return startOfDay(packageManager.getPackageInfo("com.android.settings", 0).firstInstallTime);
		} catch (PackageManager.NameNotFoundException e) {
			try {
				return startOfDay(packageManager.getPackageInfo("com.android.systemui", 0).firstInstallTime);
			} catch (PackageManager.NameNotFoundException ex) {
				try {
					return startOfDay(packageManager.getPackageInfo("com.android.bluetooth", 0).firstInstallTime);
				} catch (PackageManager.NameNotFoundException exc) {
					try {
						return startOfDay(packageManager.getPackageInfo("com.android.mtp", 0).firstInstallTime);
					} catch (PackageManager.NameNotFoundException excp) {
						try {
							return startOfDay(packageManager.getPackageInfo("com.android.shell", 0).firstInstallTime);
						} catch (PackageManager.NameNotFoundException excpt) {
							try {
								return startOfDay(packageManager.getPackageInfo("com.android.phone", 0).firstInstallTime);
							} catch (PackageManager.NameNotFoundException exceptio) {
								// If none of the packages is found, the result is the current
								// moment, not reduced to midnight.
								return new Date();
							}
						}
					}
				}
			}
		}
	}

	public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
		try {
			packageManager.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Formatting to yyyyMMdd in the default time zone and parsing that text back drops the time of
	 * day, so an instant at 14:30 becomes 00:00 of the same local day.
	 */
	public static Date startOfDay(long msecs)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(msecs);
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		try {
			return f.parse(f.format(c.getTime()));
		} catch (ParseException e) {
			// If the text cannot be parsed back, the original instant is returned unchanged.
			return new Date(msecs);
		}
	}

	public static boolean isServiceRunning(Context context, Class<?> serviceClass){
		try {
			final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

			if (activityManager != null) {
				// Integer.MAX_VALUE asks for every running service; each entry is matched by the
				// fully qualified class name.
				final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
				for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
					if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
						return true;
					}
				}
			}
		} catch (Throwable e) {

		}
		return false;
	}

	/**
	 * Answers whether the list holds items beyond those fully on screen, in either direction.
	 */
	public static boolean hasMoreContent(RecyclerView recyclerView) {

		boolean hasMoreContent = true;
		// If the list can still scroll down, more content exists and the layout manager is not
		// consulted.
		if (recyclerView.canScrollVertically(1)) {
			return true;
		}

		try {
			LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
			// These positions are -1 when no item is fully visible.
			int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			// For 10 items with items 3 to 7 fully visible, 7 < 9 gives true. With no items at
			// all, -1 < -1 and -1 > 0 are both false, which gives false.
			if (lastVisibleItem < recyclerView.getAdapter().getItemCount() - 1 || firstVisibleItem > 0) {
				hasMoreContent = true;
			} else {
				hasMoreContent = false;
			}

		} catch (Exception ignored) {
			// A layout manager that is not a LinearLayoutManager, or a missing adapter, throws
			// here and gives false.
			return false;
		}

		return hasMoreContent;
	}

}
