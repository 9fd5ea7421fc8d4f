package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

/**
 * Hosts SendFragment for the job its intent names ("job_uuid") and the SendFragment operation it
 * asks for ("operation": a work order, a quote or the job's attachments sent by e-mail, or
 * attachments embedded in the viewed work order). It closes once the fragment reports the send
 * done. Reached from the job screen's send and view-work-order menu items (JobActivity).
 */
public class SendActivity extends FASinglePaneActivity {

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(SendFragment.SentWorkOrder.class, event -> sent());
        registerReceiver(SendFragment.SentQuote.class, event -> sent());
        registerReceiver(SendFragment.SentAttachmentsJob.class, event -> sent());
        registerReceiver(SendFragment.EmbeddedAttachmentsJob.class, event -> sent());
    }

    private void sent() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void initActivityState(Bundle savedInstanceState) {
    }

    @Override
    protected void createInitialFragment() {
        showFragment(new SendFragment(), getIntent());
    }
}
