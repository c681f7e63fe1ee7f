package com.garbeto.microblocker.activity;

import java.util.Comparator;

public class ItemNameComparatorAlt implements Comparator {
    public ItemNameComparatorAlt (MainActivity.AppListPage.AppListTaskImpl appListTaskImpl) {}

    /**
     * Gives the same case-insensitive name order as ItemNameComparator. The constructor argument
     * is not kept.
     */
    @Override
    public int compare(Object obj, Object obj2) {
        return ((MainActivity.AppListPage.AppEntry) obj).name.compareToIgnoreCase(((MainActivity.AppListPage.AppEntry) obj2).name);
    }
}
