/*
 * Single-pane host for LocationFormFragment that ends as soon as the form reports an outcome. It
 * shows the fragment with the launching intent and registers one receiver for each form event.
 * Created, edited and deleted each call setResult with RESULT_OK and the event object, a cancel
 * sets RESULT_CANCELED, and every receiver then finishes the activity.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class LocationFormActivity extends FASinglePaneActivity {

    @Override
    protected void initActivityState(Bundle savedInstanceState) {


    }

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        // Each event class maps to its own receiver, after the base receivers registered through
        // super.
        registerReceiver(LocationFormFragment.LocationCreated.class, createdReceiver);
        registerReceiver(LocationFormFragment.LocationEdited.class, editedReceiver);
        registerReceiver(LocationFormFragment.LocationFormCanceled.class, canceledReceiver);
        registerReceiver(LocationFormFragment.LocationDeleted.class, deletedReceiver);
    }

    @Override
    protected void createInitialFragment() {
        // The fragment is shown with the activity's own launching intent.
        showFragment(new LocationFormFragment(), getIntent());
    }

    @Override
    protected boolean usesDetailLayout() {
        // The detail layout is used exactly when the app is in two-pane mode.
        return isUseTwoPane();
    }

    private FAReceiver<LocationFormFragment.LocationCreated> createdReceiver =
            new FAReceiver<LocationFormFragment.LocationCreated>() {
                @Override
                public void deliver(LocationFormFragment.LocationCreated locationCreated) {
                    setResult(RESULT_OK, locationCreated);
                    finish();
                }
            };

    private FAReceiver<LocationFormFragment.LocationEdited> editedReceiver =
            new FAReceiver<LocationFormFragment.LocationEdited>() {
                @Override
                public void deliver(LocationFormFragment.LocationEdited locationEdited) {
                    setResult(RESULT_OK, locationEdited);
                    finish();
                }
            };

    private FAReceiver<LocationFormFragment.LocationFormCanceled> canceledReceiver =
            new FAReceiver<LocationFormFragment.LocationFormCanceled>() {
                @Override
                public void deliver(LocationFormFragment.LocationFormCanceled locationFormCanceled) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            };

    private FAReceiver<LocationFormFragment.LocationDeleted> deletedReceiver =
            new FAReceiver<LocationFormFragment.LocationDeleted>() {
                @Override
                public void deliver(LocationFormFragment.LocationDeleted locationDeleted) {
                    // Deletion also returns RESULT_OK, so a caller tells it apart only by the
                    // event object passed with it.
                    setResult(RESULT_OK, locationDeleted);
                    finish();
                }
            };
}
