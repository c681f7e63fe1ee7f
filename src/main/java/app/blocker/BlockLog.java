/*
 * Puts a timestamped event at the front of today's day log and saves that log, so the newest entry
 * always comes first.
 */
package app.blocker;

import android.content.Context;

import java.util.Date;

public class BlockLog {
    public static void logEvent(Context context, String event) {
        EventStore.DayLog log = EventStore.getDayLog(context, new Date());
        log.logEntries.add(0, new EventStore.LogEntry(event));
        EventStore.saveEvent(context, log);
    }
}
