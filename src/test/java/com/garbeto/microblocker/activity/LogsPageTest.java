/*
 * Checks the Logs page of Home against day logs written through EventStore and BlockLog before
 * Home is built. Two earlier days are saved directly: one holds a log entry and the other only a
 * blocked app. Two more events are logged for today. The test then opens Logs, drains the UI
 * looper and reads each row's event text out of the page's RecyclerView.
 */
package com.garbeto.microblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garbeto.microblocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import app.blocker.BlockLog;
import app.blocker.EventStore;

@RunWith(RobolectricTestRunner.class)
public class LogsPageTest {

    // Logs: one row per stored day with entries, one "time - event" line per entry, newest first.
    @Test
    public void showsOnlyDaysWithEntries() {
        Context context = RuntimeEnvironment.getApplication();
        EventStore.DayLog twoDaysBack = day(2);
        twoDaysBack.logEntries.add(new EventStore.LogEntry("old event"));
        // The day two days back gets a log entry, so it gets a row.
        EventStore.saveEvent(context, twoDaysBack);
        EventStore.DayLog yesterday = day(1);
        // Yesterday has only a blocked app and no log entries, so it gets no row, which leaves 2
        // rows rather than 3.
        yesterday.blockedApps.add("a.app");
        EventStore.saveEvent(context, yesterday);
        // Both events go into today's log, which puts today first because it is the newest day.
        BlockLog.logEvent(context, "first");
        BlockLog.logEvent(context, "second");

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.navigateTo(HomePagerAdapter.MainPage.MenuItem.PageSection.Logs);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        HomePagerAdapter.LogsPage page = (HomePagerAdapter.LogsPage) home.pagerAdapter.pages.get(3);

        RecyclerView list = page.recyclerView;
        assertEquals(2, list.getChildCount());
        // Entries within a day are also newest first, so second comes before first, joined by a
        // newline.
        assertTrue(event(list, 0).matches("\\d\\d:\\d\\d - second\n\\d\\d:\\d\\d - first"));
        assertTrue(event(list, 1).matches("\\d\\d:\\d\\d - old event"));
        // With rows present, the empty-state view is GONE.
        assertEquals(View.GONE, page.getView().findViewById(R.id.empty).getVisibility());
    }

    private static String event(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.event)).getText().toString();
    }

    private static EventStore.DayLog day(int daysBack) {
        Calendar calendar = Calendar.getInstance();
        // Stepping back DAY_OF_YEAR with a negative amount rolls correctly across month and year
        // boundaries.
        calendar.add(Calendar.DAY_OF_YEAR, -daysBack);
        return new EventStore.DayLog(calendar.getTime());
    }
}
