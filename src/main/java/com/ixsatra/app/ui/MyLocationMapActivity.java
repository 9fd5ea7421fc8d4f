/*
 * Hosts MyLocationMapFragment as a single pane and returns the location the user saves: it waits
 * for the fragment's LocationLatLongSave broadcast, passes it back as an OK result and finishes.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class MyLocationMapActivity extends FASinglePaneActivity {

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        // The broadcast intent itself becomes the result data, so the caller reads the location
        // from its "location_current" extra.
        registerReceiver(MyLocationMapFragment.LocationLatLongSave.class, new FAReceiver<MyLocationMapFragment.LocationLatLongSave>() {
            @Override
            public void deliver(MyLocationMapFragment.LocationLatLongSave update) {
                setResult(RESULT_OK, update);
                finish();
            }
        });
    }

    @Override
    protected void initActivityState(Bundle bundle) { }

    @Override
    protected boolean shouldSkipWindowSetup() {
        // Window setup is skipped whenever the use_app_title resource is false.
        return !getResources().getBoolean(R.bool.use_app_title);
    }

    @Override
    protected int scaleWidth(int width) {
        // the resource holds the pane width as a percentage
        return (int) (width * getResources().getInteger(R.integer.my_location_map_width_percent) / 100.0F);
    }

    @Override
    protected void createInitialFragment() {
        this.showFragment(new MyLocationMapFragment(), getIntent());
    }

    @Override
    protected boolean usesDetailLayout() { return isUseTwoPane(); }
}
