package com.ixsatra.app.tasks

import com.ixsatra.app.base.ModelListActivity
import com.ixsatra.app.base.ModelListFragment
import com.ixsatra.app.R

/**
 * This class is responsible for allowing a user to select a task.
 */
class TaskSelectionActivity : ModelListActivity() {
	override fun onPostInit() {
		// The fragment is assigned before being added to the container.
		modelListFragment = TaskListFragment()
		supportFragmentManager.beginTransaction()
			.replace(R.id.fragment_container, modelListFragment as ModelListFragment)
			.commit()
	}

	override fun openModel(uuid: String) {}

	/**
	 * Every task can be selected.
	 */
	override fun isModelSelectable(uuid: String): Boolean {
		return true
	}
}
