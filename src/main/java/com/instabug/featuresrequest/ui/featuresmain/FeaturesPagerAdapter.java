/*
 * Supplies the two pages of the main screen's pager, delegating page creation to a
 * FeaturesMainListener and returning fixed titles.
 */
package com.instabug.featuresrequest.ui.featuresmain;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.instabug.featuresrequest.listeners.FeaturesMainListener;

import androidx.fragment.app.FragmentPagerAdapter;

public class FeaturesPagerAdapter extends FragmentPagerAdapter {
    FeaturesMainListener listener;

    public FeaturesPagerAdapter(FragmentManager fm, FeaturesMainListener listener) {
        super(fm);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Fixed at two pages; in the main fragment, position 0 maps to all features and position 1
        // to my features.
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        return listener.getPageFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Features";

            case 1:
                return "My features";

        }
        // Any position other than 0 or 1 gets an empty title.
        return "";
    }
}
