/*
 * Orders app-list entries by their label, alphabetically and ignoring case, so "apple" sorts
 * before "Banana".
 */
package com.garbeto.microblocker.activity;

import java.util.Comparator;

public class ItemNameComparator implements Comparator {
    public ItemNameComparator (HomePagerAdapter.AppListFragment.AppListTaskImpl appListTaskImpl) {}

    @Override
    public int compare(Object o1, Object o2) {
        final HomePagerAdapter.AppListFragment.AppEntry object1 = (HomePagerAdapter.AppListFragment.AppEntry) o1;
        final HomePagerAdapter.AppListFragment.AppEntry object2 = (HomePagerAdapter.AppListFragment.AppEntry) o2;
        // Both arguments must be AppEntry with non-null labels; anything else throws from the cast
        // or the call.
        return object1.label.compareToIgnoreCase(object2.label);
    }


}
