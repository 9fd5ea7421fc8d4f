/*
 * Dual-pane screen with the tasks list first and the single-task detail second. Both fragments
 * receive the launching intent's extras as arguments, so a "task" extra both marks the list
 * selection and sets the task the detail shows.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.ui.foundation.FADualPaneActivity;

import java.util.ArrayList;
import java.util.List;

public class TasksActivity extends FADualPaneActivity {
	@Override
	protected void initActivityState(final Bundle savedInstanceState) {
	}
	
	@Override
	protected List<Fragment> createFragments() {
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		Fragment f;
		
		f = new TasksFragment();
		f.setArguments(getIntent().getExtras());
		fragments.add(f);
		
		f = new TaskFragment();
		f.setArguments(getIntent().getExtras());
		fragments.add(f);
		
		return fragments;
	}
	
	@Override
	protected boolean showsSubtitle() {
		return false;
	}
}
