/*
 * Hosts a ContactFormFragment in a single-pane frame and turns the fragment's broadcast outcomes
 * into an activity result. Each of the four receivers registered in registerEventReceivers
 * finishes the activity. Created, edited and deleted return RESULT_OK with the event itself as the
 * result data, and canceled returns RESULT_CANCELED with no data. The launching intent is passed
 * along when the fragment is first shown.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class ContactFormActivity extends FASinglePaneActivity {

    /**
     * The event object is handed straight to setResult, so any contact it carries under "contact"
     * reaches the caller.
     */
    private FAReceiver<ContactFormFragment.ContactCreated> contactCreatedReceiver = new FAReceiver<ContactFormFragment.ContactCreated>() {
        @Override
        public void deliver(ContactFormFragment.ContactCreated contactCreated) {

            setResult(Activity.RESULT_OK, contactCreated);
            finish();
        }
    };

    private FAReceiver<ContactFormFragment.ContactEdited> contactEditedReceiver = new FAReceiver<ContactFormFragment.ContactEdited>() {
        @Override
        public void deliver(ContactFormFragment.ContactEdited contactEdited) {

            setResult(Activity.RESULT_OK, contactEdited);
            finish();
        }
    };

    private FAReceiver<ContactFormFragment.ContactFormCanceled> contactCanceledReceiver = new FAReceiver<ContactFormFragment.ContactFormCanceled>() {
        @Override
        public void deliver(ContactFormFragment.ContactFormCanceled contactFormCanceled) {

            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

    private FAReceiver<ContactFormFragment.ContactDeleted> contactDeletedReceiver = new FAReceiver<ContactFormFragment.ContactDeleted>() {
        @Override
        public void deliver(ContactFormFragment.ContactDeleted contactDeleted) {

            setResult(Activity.RESULT_OK, contactDeleted);
            finish();
        }
    };


    /**
     * Calls super first and then adds the four contact outcomes, so each event type maps to
     * exactly one receiver here.
     */
    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();

        registerReceiver(ContactFormFragment.ContactCreated.class, contactCreatedReceiver);
        registerReceiver(ContactFormFragment.ContactEdited.class, contactEditedReceiver);
        registerReceiver(ContactFormFragment.ContactFormCanceled.class, contactCanceledReceiver);
        registerReceiver(ContactFormFragment.ContactDeleted.class, contactDeletedReceiver);
    }

    /**
     * Left empty because the activity keeps no state of its own beyond the receiver fields.
     */
    @Override
    protected void initActivityState(Bundle savedInstanceState) {
    }

    @Override
    protected void createInitialFragment() {
        showFragment(new ContactFormFragment(), getIntent());
    }

    /**
     * Uses the detail layout only when the base class reports two-pane mode.
     */
    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }
}
