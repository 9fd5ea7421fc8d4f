/*
 * Single-pane host for CustomerFormFragment that turns the fragment's events into an activity
 * result. It registers one receiver per event. Created, edited and deleted events finish with
 * RESULT_OK and the event itself as the result intent, while a cancel finishes with
 * RESULT_CANCELED and no data. The fragment is shown with the launching intent, and the detail
 * layout is used only in two-pane mode.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class CustomerFormActivity extends FASinglePaneActivity {

    private FAReceiver<CustomerFormFragment.CustomerCreated> customerCreatedReceiver = new FAReceiver<CustomerFormFragment.CustomerCreated>() {
        @Override
        public void deliver(CustomerFormFragment.CustomerCreated event) {
            // The event serves as the result intent, so its extras reach the caller's
            // onActivityResult.
            CustomerFormActivity.this.setResult(RESULT_OK, event);
            CustomerFormActivity.this.finish();
        }
    };

    private FAReceiver<CustomerFormFragment.CustomerEdited> customerEditedReceiver = new FAReceiver<CustomerFormFragment.CustomerEdited>() {
        @Override
        public void deliver(CustomerFormFragment.CustomerEdited event) {
            CustomerFormActivity.this.setResult(RESULT_OK, event);
            CustomerFormActivity.this.finish();
        }
    };

    private FAReceiver<CustomerFormFragment.CustomerFormCanceled> customerCanceledReceiver = new FAReceiver<CustomerFormFragment.CustomerFormCanceled>() {
        @Override
        public void deliver(CustomerFormFragment.CustomerFormCanceled event) {
            // No data is attached on cancel.
            CustomerFormActivity.this.setResult(RESULT_CANCELED);
            CustomerFormActivity.this.finish();
        }
    };

    private FAReceiver<CustomerFormFragment.CustomerDeleted> customerDeletedReceiver = new FAReceiver<CustomerFormFragment.CustomerDeleted>() {
        @Override
        public void deliver(CustomerFormFragment.CustomerDeleted event) {
            CustomerFormActivity.this.setResult(RESULT_OK, event);
            CustomerFormActivity.this.finish();
        }
    };

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        // Registered after the base-class receivers, with one receiver keyed by each event class.
        registerReceiver(CustomerFormFragment.CustomerCreated.class,        customerCreatedReceiver);
        registerReceiver(CustomerFormFragment.CustomerEdited.class,         customerEditedReceiver);
        registerReceiver(CustomerFormFragment.CustomerFormCanceled.class,   customerCanceledReceiver);
        registerReceiver(CustomerFormFragment.CustomerDeleted.class,        customerDeletedReceiver);
    }

    @Override
    protected void initActivityState(Bundle savedInstanceState) {

    }

    @Override
    protected void createInitialFragment() {
        // getIntent() is whichever intent started this activity, such as one spawned for
        // CustomerEdit with request code 24.
        showFragment(new CustomerFormFragment(), getIntent());
    }

    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }
}
