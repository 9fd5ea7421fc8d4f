package com.ixsatra.app.tasks

import android.content.Intent
import android.view.View

import com.ixsatra.app.items.ItemSelectionListActivity
import com.ixsatra.app.widgets.TaskItemsTableLayout

/**
 * An [View.OnClickListener] implementation responsible for opening the item picker whenever the add button in the
 * task items table has been pressed.
 */
internal class ItemPickerClickListener(private val itemsTable: TaskItemsTableLayout, private val fragment: TaskNewFragment) : View.OnClickListener {
	override fun onClick(view: View) {
		// Request code 31 and the "item_uuids" key must match TaskNewFragment.onActivityResult.
		// The current selection goes out under the same key.
		val chooseItemsIntent = Intent(fragment.activity, ItemSelectionListActivity::class.java)
		chooseItemsIntent.putStringArrayListExtra("item_uuids", itemsTable.getCurrentItemsAssociated())
		fragment.startActivityForResult(chooseItemsIntent, 31)
	}
}
