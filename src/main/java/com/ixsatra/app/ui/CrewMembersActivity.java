/*
 * Hosts a single CrewMembersFragment and turns the events it sends into this screen's result.
 * registerEventReceivers ties each fragment event class to a receiver. Start, pause and travel
 * events close the screen with a fresh result intent, while complete, remove and pick events
 * return the event intent itself. Both finishing paths copy the launching intent's job_uuid into
 * the result unless it is blank, then finish with RESULT_OK. A reassign pick first shows a popup
 * under request code 38. onActivityResult finishes with the popup's returned data only when that
 * data reports the positive action.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

public class CrewMembersActivity extends FASinglePaneActivity {

    /**
     * The start, pause, travel start and travel end receivers ignore the event's contents and only
     * close the screen through finishFromActivity.
     */
    private FAReceiver<CrewMembersFragment.CrewStarted> crewStartedReceiver = new FAReceiver<CrewMembersFragment.CrewStarted>() {
        @Override
        public void deliver(CrewMembersFragment.CrewStarted event) {
            finishFromActivity();
        }
    };

    private FAReceiver<CrewMembersFragment.CrewPaused> crewPausedReceiver = new FAReceiver<CrewMembersFragment.CrewPaused>() {
        @Override
        public void deliver(CrewMembersFragment.CrewPaused event) {
            finishFromActivity();
        }
    };

    private FAReceiver<CrewMembersFragment.CrewTravelStarted> travelStartedReceiver = new FAReceiver<CrewMembersFragment.CrewTravelStarted>() {
        @Override
        public void deliver(CrewMembersFragment.CrewTravelStarted event) {
            finishFromActivity();
        }
    };

    private FAReceiver<CrewMembersFragment.CrewTravelEnded> travelEndedReceiver = new FAReceiver<CrewMembersFragment.CrewTravelEnded>() {
        @Override
        public void deliver(CrewMembersFragment.CrewTravelEnded event) {
            finishFromActivity();
        }
    };


    /**
     * The complete, remove and pick receivers pass the event on as the result, so the extras the
     * fragment put on it reach the caller, with job_uuid added.
     */
    private FAReceiver<CrewMembersFragment.CrewToComplete> crewToCompleteReceiver = new FAReceiver<CrewMembersFragment.CrewToComplete>() {
        @Override
        public void deliver(CrewMembersFragment.CrewToComplete event) {
            finishWithResultFrom(event);
        }
    };

    private FAReceiver<CrewMembersFragment.CrewToRemove> crewToRemoveReceiver = new FAReceiver<CrewMembersFragment.CrewToRemove>() {
        @Override
        public void deliver(CrewMembersFragment.CrewToRemove event) {
            finishWithResultFrom(event);
        }
    };

    private FAReceiver<CrewMembersFragment.CrewPicked> crewPickedReceiver = new FAReceiver<CrewMembersFragment.CrewPicked>() {
        @Override
        public void deliver(CrewMembersFragment.CrewPicked event) {
            finishWithResultFrom(event);
        }
    };

    private FAReceiver<CrewMembersFragment.CrewPickedToReassign> reassignReceiver = new FAReceiver<CrewMembersFragment.CrewPickedToReassign>() {
        @Override
        public void deliver(CrewMembersFragment.CrewPickedToReassign event) {
            // A null user selects the unassign wording; otherwise the reassign wording is
            // formatted with the user's name.
            User user = event.getUser();
            String description = user == null
                    ? getString(R.string.crew_members_unassign_task_description)
                    : getString(R.string.crew_members_reassign_task_description, user.getUserName());
            String[] buttons = {
                    null,
                    description,
                    getString(R.string.cancel_action),
                    getString(R.string.more)
            };
            // Request code 38 must match the case in onActivityResult, the only place that acts on
            // this popup's answer.
            new Popup(buttons).fillInFromIntent(event)
                    .showPopup(CrewMembersActivity.this, 38);
        }
    };

    /**
     * Builds an empty result intent, so the caller gets nothing but the optional job_uuid.
     */
    private void finishFromActivity() {
        Intent returnIntent = new Intent();

        String job_uuid = getIntent().getStringExtra("job_uuid");

        // The extra is copied only when StringUtils.isBlank says it is not blank, so the result
        // may lack job_uuid entirely.
        if (!StringUtils.isBlank(job_uuid)) {
            returnIntent.putExtra("job_uuid", job_uuid);
        }

        setResult(RESULT_OK, returnIntent);

        finish();
    }

    private void finishWithResultFrom(Intent resultIntent) {
        // The given intent is not copied: job_uuid is written onto the event or the returned data
        // itself before it becomes the result.
        Intent returnIntent = resultIntent;

        String job_uuid = getIntent().getStringExtra("job_uuid");

        if (!StringUtils.isBlank(job_uuid)) {
            returnIntent.putExtra("job_uuid", job_uuid);
        }

        setResult(RESULT_OK, returnIntent);

        finish();
    }

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();

        registerReceiver(CrewMembersFragment.CrewStarted.class, crewStartedReceiver);
        registerReceiver(CrewMembersFragment.CrewPaused.class, crewPausedReceiver);
        registerReceiver(CrewMembersFragment.CrewTravelStarted.class, travelStartedReceiver);
        registerReceiver(CrewMembersFragment.CrewTravelEnded.class, travelEndedReceiver);
        registerReceiver(CrewMembersFragment.CrewToComplete.class, crewToCompleteReceiver);
        registerReceiver(CrewMembersFragment.CrewToRemove.class, crewToRemoveReceiver);
        registerReceiver(CrewMembersFragment.CrewPicked.class, crewPickedReceiver);
        registerReceiver(CrewMembersFragment.CrewPickedToReassign.class, reassignReceiver);
    }

    /**
     * Reads operation from the saved state only to validate it; the parsed value is discarded and
     * no state is kept.
     */
    @Override
    protected void initActivityState(Bundle savedInstanceState) {
        // Throws if the operation is not a known CREW_OPERATION
        FAConstants.CREW_OPERATION.valueOf(savedInstanceState.getString("operation"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including a cancelled popup, goes to the superclass unchanged.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 38:
                // A missing alert_positive_action extra counts as false, so the screen stays open
                // unless the popup reported the positive action.
                if (data.getBooleanExtra("alert_positive_action", false)) {
                    finishWithResultFrom(data);
                }

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The check runs before the fragment is created, so an unknown or missing operation fails
     * here; the fragment then receives the launching intent unchanged.
     */
    @Override
    protected void createInitialFragment() {
        // Throws if the operation is not a known CREW_OPERATION
        FAConstants.CREW_OPERATION
                .valueOf(getIntent().getStringExtra("operation"));

        CrewMembersFragment f = new CrewMembersFragment();

        showFragment(f, getIntent());
    }

    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }
}
