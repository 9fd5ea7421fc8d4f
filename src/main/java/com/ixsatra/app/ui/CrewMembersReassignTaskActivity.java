/*
 * Hosts CrewMembersReassignTaskFragment and returns the crew member picked in it. Picking a member
 * marked done broadcasts a popup and keeps the screen open. Any other pick sets
 * alert_positive_action to true on the event and returns the event as the RESULT_OK result;
 * CrewMembersActivity.onActivityResult checks that same flag before accepting returned data.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.Popup;

public class CrewMembersReassignTaskActivity extends FASinglePaneActivity {
    private FAReceiver<CrewMembersReassignTaskFragment.CrewPickedToReassignTask> reassignTaskReceiver = new FAReceiver<CrewMembersReassignTaskFragment.CrewPickedToReassignTask>() {
        @Override
        public void deliver(CrewMembersReassignTaskFragment.CrewPickedToReassignTask event) {
            CrewMember selectedMember = event.getCrewMember();
            if (selectedMember.isDone()) {
                new Popup(R.array.job_could_not_assign_task_crew_member_marked_done)
                        .broadcast();
            } else {
                // The event intent itself becomes the result, so it still carries the picked
                // member under crew_member alongside this flag.
                event.putExtra("alert_positive_action", true);
                finishWithResultFrom(event);
            }
        }
    };

    private void finishWithResultFrom(Intent resultIntent) {
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();

        registerReceiver(CrewMembersReassignTaskFragment.CrewPickedToReassignTask.class, reassignTaskReceiver);
    }

    @Override
    protected void initActivityState(Bundle savedInstanceState) {

    }

    @Override
    protected void createInitialFragment() {
        CrewMembersReassignTaskFragment f = new CrewMembersReassignTaskFragment();

        showFragment(f, getIntent());
    }


    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }
}
