/*
 * Produces x-axis labels for the reports bar chart. The host's showDateLabels flag is checked on
 * every call: when false, each value is a day offset from today, shown as a localized weekday
 * name; when true, it indexes the day-log list and shows a five-character date. The shared
 * Calendar is reset to the current time before each weekday lookup.
 */
package com.garbeto.microblocker.activity;

import com.garbeto.microblocker.R;

import app.blocker.EventStore;

import java.util.Calendar;
import java.util.List;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;

public class WeekdayAxisFormatter extends ValueFormatter {

    public final XAxis axis;
    /**
     * Expected to hold EventStore.DayLog items, eight of them to cover axis values 0 to 7.
     */
    public final List schedules;
    public final HomePagerAdapter.ReportsPage host;
    public final Calendar calendar;

    public WeekdayAxisFormatter(HomePagerAdapter.ReportsPage host, XAxis sAxis, Calendar simCal, List schedules) {
        super();
        this.host = host;
        this.axis = sAxis;
        this.calendar = simCal;
        this.schedules = schedules;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Labels at the exact axis bounds are left blank.
        if (value == this.axis.axisMaximum || value == this.axis.axisMinimum) {
            return "";
        }
        if (!host.showDateLabels) {
            // Resetting first keeps earlier offsets from piling up, e.g. value 2 on a Monday gives
            // Wednesday.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.DAY_OF_WEEK, Math.round(value));
            // Calendar numbers days 1 (Sunday) through 7 (Saturday).
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case 1: return host.requireContext().getString(R.string.sunday);
                case 2: return host.requireContext().getString(R.string.monday);
                case 3: return host.requireContext().getString(R.string.tuesday);
                case 4: return host.requireContext().getString(R.string.wednesday);
                case 5: return host.requireContext().getString(R.string.thursday);
                case 6: return host.requireContext().getString(R.string.friday);
                case 7: return host.requireContext().getString(R.string.saturday);
            }
        } else {
            try {
                // axis values 0..7 map to list indices 7..0, as the bars do
                EventStore.DayLog curr = (EventStore.DayLog) schedules.get(7 + (-1 * (int) value));
                // A short date, wrong item type or out-of-range index throws, is swallowed, and
                // yields the empty label below.
                return curr.getFormattedDate().substring(0, 5);
            } catch (Throwable ignored) {

            }
        }
        return "";
    }
}
