/*
 * Forwards a tap on a job overview card to the card's listener, passing the card's id; the tap is
 * ignored if no listener is set when it happens.
 */
package com.ixsatra.app.jobs;

import android.view.View;

final class JobOverviewCardClickListener implements View.OnClickListener {
    final JobOverviewCardBase card;

    @Override
    public final void onClick(View v) {
        JobOverviewCardBase.OnJobOverviewCardListener listener = this.card.getListener();
        if (listener != null) {
            listener.onCardClicked(this.card.getCardId());
        }
    }

    JobOverviewCardClickListener(JobOverviewCardBase jobOverviewCardBase) {
        this.card = jobOverviewCardBase;
    }
}
