/*
 * Checks the Reports page of Home against three saved day logs and a stored overall count, once
 * for a Pro user and once for a free one. Before each test, logs are saved for today, yesterday
 * and two days back, and detected_overall is set to 6. Pro comes from StoreStandIn owning the Pro
 * product, because Home syncs the tier with the store when it starts. Assertions read the page's
 * texts, the bar chart's data set and axis formatter, and the two app lists, then step between
 * days with the arrow buttons.
 */
package com.garbeto.microblocker.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garbeto.microblocker.R;
import com.android.vending.billing.StoreStandIn;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.blocker.EventStore;

@RunWith(RobolectricTestRunner.class)
public class ReportsPageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private View view;

    @Before
    public void logsOnThreeDays() {
        // Two days back: b.app is blocked twice, giving a bar height of 2.
        EventStore.saveEvent(context, day(2, "b.app", "b.app"));
        EventStore.saveEvent(context, day(1, "a.app"));
        // Today: a.app twice and b.app once, giving 3 blocks, while c.app is allowed twice.
        EventStore.DayLog today = day(0, "a.app", "b.app", "a.app");
        today.notBlockedApps.addAll(Arrays.asList("c.app", "c.app"));
        EventStore.saveEvent(context, today);
        // The Totally figure is read from this stored count, not summed from the logs.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putInt("detected_overall", 6).commit();
    }

    // Reports (pro): counts, bar heights, weekday labels, deduplicated rows with counts, stepping.
    @Test
    public void proUserSeesTheStoredDays() {
        // Home's start syncs the tier with the store: the user owns Pro there.
        StoreStandIn.own("com.garbeto.microblocker.pro", "pro-token", true);
        openReports();

        assertEquals("6", text(R.id.totally));
        assertEquals("3", text(R.id.today));
        assertEquals(day(0).getFormattedDate(), text(R.id.graph_title));
        // Bars are indexed by x: index 7 is today (3), 6 is yesterday (1), 5 is two days back (2),
        // and older days are 0.
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 2, 1, 3}, barHeights(), 0f);
        XAxis xAxis = ((BarChart) view.findViewById(R.id.barChart)).getXAxis();
        assertEquals(weekday(0), xAxis.valueFormatter.getFormattedValue(7f, xAxis));
        assertEquals(weekday(1), xAxis.valueFormatter.getFormattedValue(6f, xAxis));
        // x 8 lies beyond today, so its label is empty.
        assertEquals("", xAxis.valueFormatter.getFormattedValue(8f, xAxis));
        // Repeated blocks collapse into one row with a count: a.app appears twice today, so it
        // shows as 2x.
        assertEquals(Arrays.asList("a.app 2x", "b.app 1x"), rows(R.id.appsRecyclerView));
        assertEquals(Arrays.asList("c.app 2x"), rows(R.id.appsAllowedRecyclerView));

        click(R.id.navigateLeft);
        assertEquals(day(1).getFormattedDate(), text(R.id.graph_title));
        assertEquals("1", text(R.id.today));
        assertEquals(Arrays.asList("a.app 1x"), rows(R.id.appsRecyclerView));
        // Once the page has stepped back a day, the right arrow is fully opaque because a later
        // day exists.
        assertEquals(1f, view.findViewById(R.id.navigateRight).getAlpha(), 0f);

        click(R.id.navigateRight);
        assertEquals(day(0).getFormattedDate(), text(R.id.graph_title));
        assertEquals("3", text(R.id.today));
        // Back on today, the right arrow dims to 0.3 because there is nothing later to step to.
        assertEquals(0.3f, view.findViewById(R.id.navigateRight).getAlpha(), 0f);
    }

    // Reports (not pro): zeros and "requires premium", and the arrows do not step.
    @Test
    public void nonProUserSeesZeros() {
        // The store owns nothing here, so Home's sync leaves the user free.
        openReports();

        assertEquals("0", text(R.id.totally));
        assertEquals("0", text(R.id.today));
        assertEquals(context.getString(R.string.requires_premium), text(R.id.graph_title));
        // All eight bars are zero even though the logs hold blocks.
        assertArrayEquals(new float[8], barHeights(), 0f);
        assertEquals(context.getString(R.string.requires_premium), text(R.id.noneBlocked));
        assertEquals(View.VISIBLE, view.findViewById(R.id.noneBlocked).getVisibility());

        click(R.id.navigateLeft);
        assertEquals(context.getString(R.string.requires_premium), text(R.id.graph_title));
        // The left arrow did not step: the title still reads requires_premium and the right arrow
        // stays dimmed.
        assertEquals(0.3f, view.findViewById(R.id.navigateRight).getAlpha(), 0f);
    }

    @After
    public void resetStore() {
        StoreStandIn.reset();
    }

    private void openReports() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Home's start-up tasks, including the tier sync, run before navigating, so Reports is
        // built with the synced tier.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        home.navigateTo(HomePagerAdapter.MainPage.MenuItem.PageSection.Reports);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        // Page index 1 is Reports.
        view = home.pagerAdapter.pages.get(1).getView();
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private float[] barHeights() {
        float[] heights = new float[8];
        for (BarEntry entry : ((BarChart) view.findViewById(R.id.barChart)).data.dataSet.entries) {
            // Each entry's x becomes the array index, so a bar with x outside 0 to 7 would throw.
            heights[(int) entry.x] = entry.y;
        }
        return heights;
    }

    /** Each row's title and count, as shown. */
    private List<String> rows(int id) {
        RecyclerView list = view.findViewById(id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Joins the title and count texts with a space, for example "a.app 2x".
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.blockedCount)).getText());
        }
        return rows;
    }

    private static EventStore.DayLog day(int daysBack, String... blockedApps) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysBack);
        EventStore.DayLog log = new EventStore.DayLog(calendar.getTime());
        log.blockedApps.addAll(Arrays.asList(blockedApps));
        return log;
    }

    private String weekday(int daysBack) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysBack);
        int[] names = {R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
                R.string.thursday, R.string.friday, R.string.saturday};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes names,
        // which starts at Sunday.
        return context.getString(names[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
    }
}
