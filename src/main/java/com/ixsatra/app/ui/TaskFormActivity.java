/*
 * Hosts TaskFormFragment and closes as soon as the fragment reports an outcome. Each receiver
 * handles one fragment event. TaskCreated, TaskEdited and TaskDeleted set RESULT_OK with the event
 * itself as the result Intent, and TaskFormCanceled sets RESULT_CANCELED. Every receiver then
 * finishes the activity, so the caller can read which action happened from the result. For created
 * and edited tasks that result carries the saved task under "task".
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class TaskFormActivity extends FASinglePaneActivity {

	private FAReceiver<TaskFormFragment.TaskCreated> createdReceiver = new FAReceiver<TaskFormFragment.TaskCreated>() {
		@Override
		public void deliver(TaskFormFragment.TaskCreated event) {
			setResult(Activity.RESULT_OK, event);
			finish();
		}
	};

	private FAReceiver<TaskFormFragment.TaskEdited> editedReceiver = new FAReceiver<TaskFormFragment.TaskEdited>() {
		@Override
		public void deliver(TaskFormFragment.TaskEdited event) {
			setResult(Activity.RESULT_OK, event);
			finish();
		}
	};

	private FAReceiver<TaskFormFragment.TaskFormCanceled> canceledReceiver = new FAReceiver<TaskFormFragment.TaskFormCanceled>() {
		@Override
		public void deliver(TaskFormFragment.TaskFormCanceled event) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};

	private FAReceiver<TaskFormFragment.TaskDeleted> deletedReceiver = new FAReceiver<TaskFormFragment.TaskDeleted>() {
		@Override
		public void deliver(TaskFormFragment.TaskDeleted event) {
			// TaskDeleted has no task attached, since the task was already removed from the store
			// before the event was queued.
			setResult(Activity.RESULT_OK, event);
			finish();
		}
	};

	@Override
	protected void registerEventReceivers() {
		super.registerEventReceivers();
		registerReceiver(TaskFormFragment.TaskCreated.class, createdReceiver);
		registerReceiver(TaskFormFragment.TaskEdited.class, editedReceiver);
		registerReceiver(TaskFormFragment.TaskFormCanceled.class, canceledReceiver);
		registerReceiver(TaskFormFragment.TaskDeleted.class, deletedReceiver);
	}

	@Override
	protected void initActivityState(Bundle savedState) {

	}

	@Override
	protected void createInitialFragment() {
		showFragment(new TaskFormFragment(), getIntent());
	}

	@Override
	protected boolean usesDetailLayout() {
		return isUseTwoPane();
	}
}
