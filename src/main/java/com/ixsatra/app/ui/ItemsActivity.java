/*
 * Builds the two panes of a dual-pane screen, an item list and a single-item view, and gives each
 * the launching intent's extras as its arguments.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.ui.foundation.FADualPaneActivity;

import java.util.ArrayList;
import java.util.List;

public class ItemsActivity extends FADualPaneActivity {

    @Override
    protected void initActivityState(Bundle initialState) {
    }

    @Override
    protected boolean showsSubtitle() {
        return false;
    }

    @Override
    protected List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<>();

        // The list fragment is added first and the item fragment second, and both receive the
        // intent's extras, so a value such as "item" reaches both panes.
        Fragment lst = new ItemsFragment();
        lst.setArguments(getIntent().getExtras());
        fragments.add(lst);

        Fragment itemFragment = new ItemFragment();
        itemFragment.setArguments(getIntent().getExtras());
        fragments.add(itemFragment);

        return fragments;
    }
}
