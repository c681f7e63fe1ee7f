/*
 * A click listener built from a blocked-apps adapter and a flag; its onClick body is empty.
 */
package com.garbeto.microblocker.activity;

import android.view.View;

public class OptionClickListener implements View.OnClickListener {

    public OptionClickListener(HomePagerAdapter.ReportsPage.BlockedAppsAdapter blockedAppsAdapter, boolean b) {
    }

    @Override
    public void onClick(View view) {
    }
}
