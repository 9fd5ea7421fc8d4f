/*
 * Hosts a TasksFragment for picking, passing its own launching intent to the fragment as
 * arguments. When the fragment broadcasts TaskPicked or TaskGroupPicked, the activity finishes
 * with RESULT_OK and uses that event as the result data.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class TaskPickWizardActivity extends FASinglePaneActivity {
	@Override
	protected boolean usesDetailLayout() {
		// The detail layout is used only when the device runs two panes.
		return isUseTwoPane();
	}
	
	@Override
	protected void registerEventReceivers() {
		super.registerEventReceivers();
		
		registerReceiver(TasksFragment.TaskGroupPicked.class, new FAReceiver<TasksFragment.TaskGroupPicked>() {
			@Override
			public void deliver(final TasksFragment.TaskGroupPicked event) {
				// The event itself becomes the result intent, so the caller reads the picked value
				// from its "taskgroup" extra (or "task" for TaskPicked).
				setResult(Activity.RESULT_OK, event);
				finish();
			}
		});
		
		registerReceiver(TasksFragment.TaskPicked.class, new FAReceiver<TasksFragment.TaskPicked>() {
			@Override
			public void deliver(final TasksFragment.TaskPicked event) {
				setResult(Activity.RESULT_OK, event);
				finish();
			}
		});
	}
	
	@Override
	protected void initActivityState(final Bundle savedInstanceState) {
		// no-op
	}
	
	@Override
	protected void createInitialFragment() {
		showFragment(new TasksFragment(), getIntent());
	}
}
