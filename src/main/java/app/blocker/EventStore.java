/*
 * Stores per-day event logs as Gson JSON in the app's default SharedPreferences under the key
 * "events", with one DayLog per yyyyMMdd date. loadEvents and getDayLog read the raw string, split
 * it on a delimiter and parse each part. saveEvent writes through PreferenceStore's list helpers:
 * it replaces the log that has the same date in place, or puts a new day at the front and trims
 * the list toward five days, unless logging is disabled. isIgnoredApp reads a second delimited
 * list from the same preferences.
 */
package app.blocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import prefs.PreferenceStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class EventStore {

    /**
     * One day's events and app lists; its identity is the date string alone.
     */
    public static class DayLog {

        @SerializedName("date")
        public String date;
        /**
         * The JSON key "logfile" differs from the field name; renaming a key would stop earlier
         * stored data from being read.
         */
        @SerializedName("logfile")
        public ArrayList<LogEntry> logEntries = new ArrayList<>();
        @SerializedName("blockedApps")
        public ArrayList<String> blockedApps = new ArrayList<>();
        @SerializedName("notBlockedApps")
        public ArrayList<String> notBlockedApps = new ArrayList<>();
        @SerializedName("newDetectedApps")
        public ArrayList<String> newDetectedApps = new ArrayList<>();

        public DayLog(Date date) {
            // Stores the day as yyyyMMdd text in the default locale; every lookup compares this
            // exact text.
            this.date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
        }

        /**
         * Turns the stored yyyyMMdd text into dd.MM.yyyy for display, and returns the raw text if
         * it does not parse.
         */
        public String getFormattedDate() {
            try {
                SimpleDateFormat baseFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat myFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                return myFormat.format(baseFormat.parse(date));
            } catch (ParseException e) {
                return date;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DayLog dayLog = (DayLog) o;
            // Two logs for the same day are equal even when their entries differ; hashCode uses
            // the same date, so both agree.
            return Objects.equals(date, dayLog.date);
        }

        @Override
        public int hashCode() {
            return Objects.hash(date);
        }
    }

    public static class LogEntry {

		@SerializedName("mTime")
		private final String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());

		@SerializedName("mEvent")
		private final String event;

		public LogEntry(String event) {
			this.event = event;
		}

		public String getEvent() {
			return event;
		}

		/**
		 * Shows only hours and minutes: a stored 14:05 shows as 14:05 in 24-hour mode and as 02:05
		 * in 12-hour mode, since hh:mm has no AM/PM marker.
		 */
		public String formatTime(Context context) {
			try {
                Boolean is24h = DateFormat.is24HourFormat(context);
                String pattern = is24h ? "HH:mm" : "hh:mm";
				SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
				Date date = inputFormat.parse(time);
				return dateFormat.format(date);
			} catch (ParseException e) {
				// Text that does not parse is returned as stored.
				return time;
			}
		}
	}

    /**
     * Results are copied out only after every part has parsed, so one
     * malformed part yields an empty list. An empty preference string splits into no parts.
     */
    public static ArrayList<DayLog> loadEvents(Context context) {
		ArrayList<DayLog> logFile = new ArrayList<>();
		try {
			// packageName + "_preferences" is the file name of the app's default
			// SharedPreferences.
			SharedPreferences preferences = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
			Gson gson = new Gson();
            // The same delimiter literal is repeated in isIgnoredApp and getDayLog; all three must
            // match the stored format.
            final String DELIM = "‚‗‚";
            ArrayList<String> jsonArray = new ArrayList<>(
                    Arrays.asList(TextUtils.split(preferences.getString("events", ""), DELIM)));
            ArrayList<DayLog> events = new ArrayList<>();
            for (String s : jsonArray) {
                events.add(gson.fromJson(s, DayLog.class));
            }
			for (EventStore.DayLog dayLog : events) {
				logFile.add(dayLog);
			}
		} catch (Exception ex) {

		}
		return logFile;
	}
    
    /**
     * Replaces the stored log that has the same date, or adds the log as a new day.
     */
    public static void saveEvent(Context context, EventStore.DayLog dayLog) {
        PreferenceStore store = new PreferenceStore(context);
        ArrayList<Object> logFile = store.getList("events", DayLog.class);
        int ix = -1;

        // does entry exist
        for (int i = 0; i < logFile.size(); i++) {
            if (dayLog.date.equals(((DayLog) logFile.get(i)).date)) {
                ix = i;
                break;
            }
        }

        if (ix >= 0)
        { // update existing entry
            // Inserting at ix pushes the old log to ix + 1, and removing that index leaves the new
            // log in its place, with the order unchanged.
            logFile.add(ix, dayLog);
            logFile.remove(ix + 1);
            // Updating an existing day is not affected by the disable_logging setting.
            store.putList("events", logFile);
        }
        else
        { // add new entry, keeping at most five days
            PreferenceStore store1 = new PreferenceStore(context);
            // When logging is disabled, new days are never stored, but days already stored still
            // get updated.
            boolean disableLogging = store1.preferences.getBoolean("disable_logging", false);
            if (!disableLogging) {
                ArrayList<Object> logFile1 = store1.getList("events", EventStore.DayLog.class);
                logFile1.add(0, dayLog);
                if (logFile1.size() > 5) {
                    // Only one element is removed: with five stored days, adding a sixth gives
                    // six, and the last one is dropped to leave five.
                    logFile1.remove(logFile1.size() - 1);
                }
                store1.putList("events", logFile1);
            }
        }
    }

    /**
     * Exact match against the delimited ignored_apps list; an empty or missing value gives an
     * empty list and false.
     */
    public static boolean isIgnoredApp(Context context, String packageName) {
            SharedPreferences preferences = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            final String DELIM = "‚‗‚";
            ArrayList<String> ignoredApps = new ArrayList<>(
                    Arrays.asList(TextUtils.split(preferences.getString("ignored_apps", ""), DELIM)));

            return ignoredApps.contains(packageName);
    }

    /**
     * Returns the stored log whose date text matches, or a new empty log for that day.
     */
    public static EventStore.DayLog getDayLog(Context context, Date date) {
        SharedPreferences preferences = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        final String DELIM = "‚‗‚";
        ArrayList<String> jsonArray = new ArrayList<>(
                Arrays.asList(TextUtils.split(preferences.getString("events", ""), DELIM)));
        ArrayList<DayLog> events = new ArrayList<>();
        for (String s : jsonArray) {
            // Unlike loadEvents, there is no try here, so a malformed stored part makes Gson throw
            // to the caller.
            events.add(gson.fromJson(s, DayLog.class));
        }

        String dateAsString = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
        for (int i = 0; i < events.size(); i++) {
            if (dateAsString.equals(events.get(i).date)) {
                return events.get(i);
            }
        }
        // The new log is not persisted until it is passed to saveEvent.
        return new EventStore.DayLog(date);
    }
}
