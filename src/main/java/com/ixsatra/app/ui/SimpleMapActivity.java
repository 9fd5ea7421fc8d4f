/*
 * Single-pane activity that shows LocationsMapFragment with the launching intent. Window setup is
 * skipped on screens where is_ten_inch is false, and the width is scaled by a percentage taken
 * from a resource.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

/**
 * Simple activity with just the locations map fragment.
 */
public class SimpleMapActivity extends FASinglePaneActivity {

    @Override
    protected void initActivityState(Bundle savedInstanceState) {

    }

    @Override
    protected boolean shouldSkipWindowSetup() {
        return !getResources().getBoolean(R.bool.is_ten_inch);
    }

    @Override
    protected int scaleWidth(final int displayWidth) {
        // twoInLand is used as a percent: a 1200 px display with a value of 80 gives (int)(96000 /
        // 100f) = 960.
        final int widthScale = getResources().getInteger(R.integer.twoInLand);
        return (int) (displayWidth * widthScale / 100f);
    }

    @Override
    protected void createInitialFragment() {
        Intent intent = getIntent();
        showFragment(new LocationsMapFragment(), intent);
    }

    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }
}
