/*
 * Robolectric tests of EventStore's daily log list through saveEvent and loadEvents. They cover
 * the five-day cap and its newest-first order, replacement in place of a day that is already
 * stored, and the disable_logging switch. Each DayLog is built from a date a given number of days
 * back. The assertions compare only the date strings and blockedApps.
 */
package app.blocker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // At most five days are kept, newest first; the oldest is dropped.
    @Test
    public void keepsTheFiveNewestDaysFirst() {
        // Saves from six days back to yesterday, oldest first. The cap drops day(6), and yesterday
        // ends up at index 0.
        for (int back = 6; back >= 1; back--) {
            EventStore.saveEvent(context, day(back));
        }

        assertEquals(Arrays.asList(day(1).date, day(2).date, day(3).date, day(4).date, day(5).date), dates());
    }

    // Saving a stored day again replaces it where it is.
    @Test
    public void replacesTheSameDayInPlace() {
        for (int back = 3; back >= 1; back--) {
            EventStore.saveEvent(context, day(back));
        }
        // A fresh DayLog that shares only its date with the stored one. Saving it shows that the
        // stored entry is found by its day.
        EventStore.DayLog update = day(2);
        update.blockedApps.add("a.app");
        EventStore.saveEvent(context, update);

        assertEquals(Arrays.asList(day(1).date, day(2).date, day(3).date), dates());
        // Index 1 is day(2) in newest-first order, and it now carries the added app.
        assertEquals(Arrays.asList("a.app"), EventStore.loadEvents(context).get(1).blockedApps);
    }

    // "disable_logging" stops new days but a stored day is still updated.
    @Test
    public void disableLoggingStopsOnlyNewDays() {
        EventStore.saveEvent(context, day(2));
        // Written straight into the same preferences file that PreferenceStore uses, with commit
        // so the flag is set before the next save.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("disable_logging", true).commit();
        EventStore.saveEvent(context, day(1));
        EventStore.DayLog update = day(2);
        update.blockedApps.add("a.app");
        EventStore.saveEvent(context, update);

        // day(1) was refused, so only day(2) remains, yet its update still went through.
        assertEquals(Arrays.asList(day(2).date), dates());
        assertEquals(Arrays.asList("a.app"), EventStore.loadEvents(context).get(0).blockedApps);
    }

    private List<String> dates() {
        List<String> dates = new ArrayList<>();
        for (EventStore.DayLog log : EventStore.loadEvents(context)) {
            dates.add(log.date);
        }
        return dates;
    }

    /**
     * Built from the current clock, so calls with the same daysBack within one test give the same
     * date string.
     */
    private static EventStore.DayLog day(int daysBack) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysBack);
        return new EventStore.DayLog(calendar.getTime());
    }
}
