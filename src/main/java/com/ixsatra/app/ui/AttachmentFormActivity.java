/*
 * Hosts AttachmentFormFragment and turns its broadcast events into this activity's result. An edit
 * or a delete finishes with RESULT_OK and the event intent as the result data, while a cancel from
 * the details cell finishes with RESULT_CANCELED and no data. The receivers are registered by
 * event type after the base class registers its own.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.FormAttachmentDetailsInputCell;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class AttachmentFormActivity extends FASinglePaneActivity {

    private FAReceiver<AttachmentFormFragment.AttachmentEdited> editedReceiver = new FAReceiver<AttachmentFormFragment
            .AttachmentEdited>() {

        @Override
        public void deliver(AttachmentFormFragment.AttachmentEdited event) {
            // The event itself is the result intent, so the caller finds the saved attachment
            // under its attachment extra.
            setResult(Activity.RESULT_OK, event);
            finish();
        }        
    };

    private FAReceiver<FormAttachmentDetailsInputCell.AttachmentFormCanceled> canceledReceiver = new FAReceiver<FormAttachmentDetailsInputCell
            .AttachmentFormCanceled>() {

        @Override
        public void deliver(FormAttachmentDetailsInputCell.AttachmentFormCanceled event) {
            // No data is attached on cancel.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        
    };

    private FAReceiver<AttachmentFormFragment.AttachmentDeleted> deletedReceiver = new FAReceiver<AttachmentFormFragment.AttachmentDeleted>() {

        @Override
        public void deliver(AttachmentFormFragment.AttachmentDeleted event) {
            setResult(Activity.RESULT_OK, event);
            finish();
        }        
    };

    @Override
    protected void initActivityState(Bundle savedInstanceState) {
    }

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(AttachmentFormFragment.AttachmentEdited.class, editedReceiver);
        registerReceiver(FormAttachmentDetailsInputCell.AttachmentFormCanceled.class, canceledReceiver);
        registerReceiver(AttachmentFormFragment.AttachmentDeleted.class, deletedReceiver);
    }

    @Override
    protected void createInitialFragment(){
        // Passes the launching intent along with the new fragment to showFragment.
        showFragment(new AttachmentFormFragment(),getIntent());       
    }

    @Override
    protected boolean usesDetailLayout() {
        // Two-pane screens use the detail layout.
        return isUseTwoPane();
    }
}
