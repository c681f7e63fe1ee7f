/*
 * Sorts app entries by label without regard to case, returning the same result as
 * ItemNameComparator in a single expression.
 */
package com.garbeto.microblocker.activity;

import java.util.Comparator;

public class ItemNameComparatorAlt implements Comparator {
    public ItemNameComparatorAlt (HomePagerAdapter.AppListFragment.AppListTaskImpl appListTaskImpl) {}

    @Override
    public int compare(Object obj, Object obj2) {
        // The casts throw ClassCastException for non-AppEntry arguments.
        return ((HomePagerAdapter.AppListFragment.AppEntry) obj).label.compareToIgnoreCase(((HomePagerAdapter.AppListFragment.AppEntry) obj2).label);
    }
}
