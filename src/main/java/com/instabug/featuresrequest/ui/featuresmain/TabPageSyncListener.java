/*
 * Moves the pager to the page of whichever tab is selected, completing the two-way link set up in
 * setupTabs. Reselecting or unselecting a tab does nothing.
 */
package com.instabug.featuresrequest.ui.featuresmain;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * needed to sync view pager pages with tabs
 */
class TabPageSyncListener implements TabLayout.BaseOnTabSelectedListener {
    final ViewPager pager;

    TabPageSyncListener(FeaturesMainFragment fragment, ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions equal pager page indexes, so selecting tab 1 shows page 1.
        if (pager != null)
            pager.setCurrentItem(tab.getPosition());
    }
}
