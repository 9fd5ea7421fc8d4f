/*
 * Applies a sort choice made in the main screen's popup menu. It updates the sort button label and
 * the fragment's two sort fields, saves the mode to settings, and notifies the page fragments
 * created so far.
 */
package com.instabug.featuresrequest.ui.featuresmain;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.settings.FeatureRequestSettings;
import com.instabug.featuresrequest.utils.TextUtils;

/**
 * a {@link PopupMenu.OnMenuItemClickListener} that is used to change sorting from {@link FeaturesMainFragment}
 */
class SortMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final FeaturesMainFragment fragment;

    SortMenuItemClickListener(FeaturesMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false leaves the click unhandled; without a sort button nothing is changed or
        // saved.
        if (fragment.sortButton == null) return false;
        item.setChecked(true);
        int itemId = item.getItemId();
        if (itemId == R.id.sortBy_topRated) {
            fragment.sortButton.setText(TextUtils.formatText(fragment.getLocalizedString(R.string.sort_by_top_rated)));
            fragment.sortByTopRated = true;
            fragment.sortMode = FeaturesMainFragment.SORT_BY_TOP_RATED;
        } else if (itemId == R.id.sortBy_recentlyUpdated) {
            fragment.sortButton.setText(TextUtils.formatText(fragment.getLocalizedString(R.string.sort_by_recently_updated)));
            fragment.sortByTopRated = false;
            fragment.sortMode = FeaturesMainFragment.SORT_BY_RECENTLY_UPDATED;
        } else {
            // Unknown items return false before anything is saved or broadcast, so only the two
            // known items reach the code below.
            return false;
        }

        // Saving the mode means the next onCreate restores it; the boolean is then sent to each
        // created page.
        FeatureRequestSettings.setSortMode(fragment.sortMode);
        fragment.notifySortChanged(fragment.sortByTopRated);

        return true;
    }
}
