package com.garbeto.microblocker.activity;

import java.util.Comparator;

public class ItemNameComparator implements Comparator {
    public ItemNameComparator (MainActivity.AppListPage.AppListTaskImpl appListTaskImpl) {}

    /**
     * Sorts entries by name, ignoring case. Elements that are not AppEntry throw
     * ClassCastException.
     */
    @Override
    public int compare(Object o1, Object o2) {
        final MainActivity.AppListPage.AppEntry object1 = (MainActivity.AppListPage.AppEntry) o1;
        final MainActivity.AppListPage.AppEntry object2 = (MainActivity.AppListPage.AppEntry) o2;
        return object1.name.compareToIgnoreCase(object2.name);
    }


}
