/*
 * Single-screen tasks list that records the current search text from Search and SearchClear
 * events. When a task is selected or created, it opens TasksActivity using that event as the
 * launching intent, with the search text added as "search_string", so the next screen receives
 * both the event's extras and the search.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class TasksListOnlyActivity extends FASinglePaneActivity {
	//
	//  Event listeners
	//
	
	@Override
	protected void registerEventReceivers() {
		super.registerEventReceivers();

		registerReceiver(FAActivity.Search.class, new FAReceiver<FAActivity.Search>() {
			@Override
			public void deliver(final FAActivity.Search event) {
				searchString = event.getSearchString();
			}
		});

		registerReceiver(FAActivity.SearchClear.class, new FAReceiver<FAActivity.SearchClear>() {
			@Override
			public void deliver(final FAActivity.SearchClear event) {
				searchString = null;
			}
		});

		// These two receivers are fields declared below; both end in startTasksActivity.
		registerReceiver(TasksFragment.TaskSelected.class, taskSelectedReceiver);
		registerReceiver(TaskFormFragment.TaskCreated.class, taskCreatedReceiver);
	}
	
	//
	//  Data fields
	//
	
	private String searchString;
	
	//
	//  Basics
	//
	
	@Override
	protected boolean isSingleScreen() {
		return true;
	}
	
	@Override
	protected void initActivityState(final Bundle savedInstanceState) {
		// no-op
	}
	
	@Override
	protected void createInitialFragment() {
		// Unlike TaskPickWizardActivity, no launching intent is passed to the fragment.
		showFragment(new TasksFragment(), null);
	}
	
	//
	//  Intent handling
	//
	
	private FAReceiver<TasksFragment.TaskSelected> taskSelectedReceiver = new FAReceiver<TasksFragment.TaskSelected>() {
		@Override
		public void deliver(final TasksFragment.TaskSelected intent) {
			startTasksActivity(intent);
		}
	};
	
	private FAReceiver<TaskFormFragment.TaskCreated> taskCreatedReceiver = new FAReceiver<TaskFormFragment.TaskCreated>() {
		@Override
		public void deliver(final TaskFormFragment.TaskCreated intent) {
			startTasksActivity(intent);
		}
	};
	
	private void startTasksActivity(final FAINTENT startIntent) {
		// The search text is null when nothing was searched or the search was cleared. For
		// TaskSelected the "task" extra travels along, and TasksActivity passes it to both of its
		// fragments as arguments.
		startIntent.putExtra("search_string", searchString);
		startIntent.launch(this, TasksActivity.class);
	}
}
