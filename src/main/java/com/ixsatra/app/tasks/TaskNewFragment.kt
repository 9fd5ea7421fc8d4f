/*
 * Collects a new task's name, notes, price, cost, taxable flag, two tax-rate choices and
 * associated items, then creates the task through the task store and links each chosen item to it.
 * The host activity must implement ITaskNewListener, which onAttach enforces; it is told when the
 * task is saved or the user cancels. Views are bound in onViewCreated from the root view that
 * onCreateView inflated, so initViews depends on that order. The save menu item is enabled only
 * while the name has text, and text edits, switch toggles, item removals and picker results all
 * recheck that through updateSaveState. Items are picked in ItemSelectionListActivity under
 * request code 31, and the returned UUIDs are loaded into the items table.
 */
package com.ixsatra.app.tasks

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Task
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.DecimalUtils
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.Taxes
import com.ixsatra.app.widgets.TaskItemsTableLayout
import com.ixsatra.app.R

import java.math.BigDecimal

import org.json.JSONArray

/**
 * A [Fragment] for creating a new task.
 */
class TaskNewFragment : Fragment(),
		TaskItemsTableLayout.ITaskItemsListener
{

    private var rootView: View? = null
    private var listener: ITaskNewListener? = null
    private var saveMenuItem: MenuItem? = null
    private var itemsTable: TaskItemsTableLayout? = null
    private var nameInput: EditText? = null
    private var notesInput: EditText? = null
    private var priceInput: EditText? = null
    private var costInput: EditText? = null
    private var taxableSwitch: SwitchCompat? = null
    private var taxOneSelector: AutoCompleteTextView? = null
    private var taxTwoSelector: AutoCompleteTextView? = null

    // One shared watcher on all four inputs, so even a notes or price edit rechecks the save
    // state, which depends only on the name.
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            updateSaveState()
        }
    }

    // The tag holds the chosen label's index, and saveTask reads it back as the tax value.
    private val taxOneItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        taxOneSelector?.tag = position
    }

    private val taxTwoItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        taxTwoSelector?.tag = position
    }

    // onTaskSaved can receive null, because saveTask returns null for a blank name.
    interface ITaskNewListener {
        fun onTaskSaved(taskUuid: String?)
        fun onCancel()
    }

    override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
        rootView = inflater.inflate(R.layout.fragment_add_task, container, false)
        // Without this, onCreateOptionsMenu is never called and the save and cancel items do not
        // appear.
        setHasOptionsMenu(true)
        return rootView
    }
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		initViews()
	}

    // The non-null casts throw if rootView is null or a layout view is missing.
    private fun initViews() {
        nameInput = rootView?.findViewById<View>(R.id.add_task_name) as EditText
        notesInput = rootView?.findViewById<View>(R.id.add_task_notes) as EditText
        priceInput = rootView?.findViewById<View>(R.id.add_task_price) as EditText
        costInput = rootView?.findViewById<View>(R.id.add_task_discount) as EditText
        taxableSwitch = rootView?.findViewById<View>(R.id.add_task_taxable) as SwitchCompat
        taxOneSelector = rootView?.findViewById<View>(R.id.add_task_tax1) as AutoCompleteTextView
        taxTwoSelector = rootView?.findViewById<View>(R.id.add_task_tax2) as AutoCompleteTextView

        nameInput?.addTextChangedListener(textWatcher)
        notesInput?.addTextChangedListener(textWatcher)
        priceInput?.addTextChangedListener(textWatcher)
        costInput?.addTextChangedListener(textWatcher)

        taxableSwitch?.setOnCheckedChangeListener { _, _ -> updateSaveState() }

        // When tax is disabled, the selectors get no adapter and no tag, so saveTask falls back to
        // index 0 for both.
        if (Taxes.isTaxEnabled()) {
            val labels = Taxes.getTaxRateLabels()

            val adapter = ArrayAdapter(
                requireContext(), R.layout.task_new_spinner_item, labels
            )

            taxOneSelector?.setAdapter(adapter)
            taxTwoSelector?.setAdapter(adapter)

            // Turn off keyboard when using a spinner
            taxOneSelector?.setKeyListener(null)
            taxTwoSelector?.setKeyListener(null)

            // Use the zero index and initialize current tag position
            taxOneSelector?.tag = 0
            taxTwoSelector?.tag = 0

            taxOneSelector?.setOnItemClickListener(taxOneItemClickListener)
            taxTwoSelector?.setOnItemClickListener(taxTwoItemClickListener)

            // Passing false shows the first label without filtering the dropdown list.
            taxOneSelector?.setText(taxOneSelector?.getAdapter()?.getItem(0)?.toString(), false)
            taxTwoSelector?.setText(taxTwoSelector?.getAdapter()?.getItem(0)?.toString(), false)
        }

        setupItemsTable()
    }

    private fun setupItemsTable() {
        // Set up for a task that does not exist yet: no task, deletion allowed and no auto-save,
        // so associations are written only by linkItemsToTask after the save.
        itemsTable = (rootView?.findViewById<View>(R.id.add_task_item_table) as TaskItemsTableLayout).also {
            it.setEmptyText(getString(R.string.task_associated_items_none_new))
            it.setListener(this@TaskNewFragment)
            it.setTask(null, false)
            it.setDeletionEnabled(true)
            it.setAutoSave(false)
        }

        // The listener sends the table's current UUIDs with request code 31, which
        // onActivityResult matches.
        val addItemTableBtn = rootView?.findViewById<View>(R.id.add_item_to_table) as ImageButton?
        addItemTableBtn?.setOnClickListener(ItemPickerClickListener(itemsTable!!, this))
    }

    // Returns the new task's UUID, or null when the name is blank. Unparseable price or cost
    // becomes zero.
    private fun saveTask(): String? {
        val name = nameInput?.text.toString()

        // validateName rejects a whitespace-only name first; a blank name still returns null
        // here.
        if (StringUtils.isBlank(name)) return null

        val notes = notesInput?.text.toString()

        val price = DecimalUtils.parse(priceInput?.text.toString()) ?: BigDecimal.ZERO
        val cost = DecimalUtils.parse(costInput?.text.toString()) ?: BigDecimal.ZERO
        val taxable = taxableSwitch?.isChecked ?: false

        // For example, with tax enabled and the second label picked, the tag is 1 and taxOne is 1.
        // With tax disabled or no Int tag, taxOne is 0.
        val taxOne = (if (Taxes.isTaxEnabled()) {
            taxOneSelector?.let { it.tag as? Int }
        } else {
            null
        }) ?: 0

        val taxTwo = (if (Taxes.isTaxEnabled()) {
            taxTwoSelector?.let { it.tag as? Int }
        } else {
            null
        }) ?: 0

        val task: Task = FaDataStores.getInstance().taskStore.createTask(
            name, notes,
            false, price,
            cost, taxable,
            taxOne, taxTwo, JSONArray()
        )

        // Runs after createTask because each association needs the created task.
        linkItemsToTask(task)

        return task.uuid
    }

    // Creates one associate per UUID in the table, looking each item up in the item store. A null
    // UUID list links nothing.
    private fun linkItemsToTask(task: Task) {
        itemsTable?.getCurrentItemsAssociated()?.let { uuids ->
            FaDataStores.getInstance().let { stores ->
                for (uuid in uuids) {
                    stores.associateStore.createAssociate(stores.itemStore[uuid], task)
                }
            }
        }
    }

	// Removing an item from the table rechecks whether save may be enabled.
	override fun onItemRemoved() = updateSaveState()

	// An OK result under any request code other than 31 is ignored and does not reach super. Only
	// non-OK results go to super.
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 31) {
				data?.getStringArrayListExtra("item_uuids")?.let {
					itemsTable!!.loadItems(it)
					updateSaveState()
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data)
		}
	}

    // A host that does not implement the interface fails here, with a message naming the activity.
    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        listener = try {
            activity as ITaskNewListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement ITaskNewListener")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_save_cancel, menu)
        saveMenuItem = menu.findItem(R.id.save)
        // Save starts disabled until the name has text.
        saveMenuItem?.isEnabled = false
    }

    private fun updateSaveState() {
        // isNotEmpty accepts a whitespace-only name, so save can be enabled for it; validateName
        // then blocks that name with a dialog.
        saveMenuItem?.isEnabled = nameInput?.text?.isNotEmpty() ?: false
    }

    // Save validates, then creates the task, then notifies the host. Every selection still returns
    // the superclass result.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save -> {
				if (validateName()) {
					val taskUuid: String? = saveTask()
					listener?.onTaskSaved(taskUuid)
				}
			}

            R.id.cancel -> {
				listener?.onCancel()
			}
        }

        return super.onOptionsItemSelected(item)
    }

    // Shows the alert through fragmentManager, which must be non-null, and returns false so no
    // task is created.
    private fun validateName(): Boolean {
        val name = nameInput?.text

        // A null text counts as valid; only an empty or whitespace-only name blocks the save.
        if (name != null && name.isBlank()) {
            val dialog = AlertDialogFragment.newInstance(R.array.task_name_required)
            dialog.show(fragmentManager!!, "Alert")
            return false
        }

        return true
    }
}
