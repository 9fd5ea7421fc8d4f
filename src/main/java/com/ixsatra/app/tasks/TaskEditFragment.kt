/*
 * Edits one stored task: onCreate loads it from the task store by the "item_id" argument, and
 * onViewCreated binds the inputs and fills them from it. The save menu item starts disabled and is
 * turned on only when an input differs from the stored task and the name is non-empty. Every text
 * watcher, the switch, the tax pickers and the items table callback lead to updateSaveEnabled,
 * which calls hasChanges. Choosing save validates the name, copies the inputs onto the task,
 * reconciles item associations in the associate store, saves the task, then notifies the host
 * activity, which must implement ITaskEditListener. Items are picked in a separate activity whose
 * returned uuids are loaded into the items table.
 */
package com.ixsatra.app.tasks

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
import com.ixsatra.app.data.models.Associate
import com.ixsatra.app.data.models.Task
import com.ixsatra.app.items.ItemSelectionListActivity
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.DecimalUtils
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.Taxes
import com.ixsatra.app.widgets.TaskItemsTableLayout
import com.ixsatra.app.R

import java.math.BigDecimal
import java.util.Locale

/**
 * Form for editing a task's name, description, prices, taxes and associated items.
 */
class TaskEditFragment : Fragment(), TaskItemsTableLayout.ITaskItemsListener {

    /**
     * Callbacks the host activity receives after save or cancel; onAttach requires the host to
     * implement it.
     */
    interface ITaskEditListener {
        fun onSave()
        fun onCancel()
    }

    private var listener: ITaskEditListener? = null
    private var task: Task? = null
    private var rootView: View? = null
    private var saveMenuItem: MenuItem? = null
    /**
     * Stays false until populateFields has finished, so the setText calls made while filling the
     * form return early in updateSaveEnabled; with no task it never turns true and save stays
     * disabled.
     */
    private var formLoaded = false

    private var nameInput: EditText? = null
    private var descriptionInput: EditText? = null
    private var unitPriceInput: EditText? = null
    private var unitCostInput: EditText? = null
    private var taxableSwitch: SwitchCompat? = null
    private var primaryTaxPicker: AutoCompleteTextView? = null
    private var secondaryTaxPicker: AutoCompleteTextView? = null
    private var itemsTable: TaskItemsTableLayout? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A failed cast is rethrown with a message naming the interface, so a host without it
        // fails as soon as the fragment attaches.
        listener = try {
            context as ITaskEditListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement ITaskEditListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the task stays null, and populateFields and hasChanges then return
        // early.
        arguments?.let { args ->
            task = FaDataStores.getInstance().taskStore.get(args.getString("item_id"))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_entity_save, menu)
        saveMenuItem = menu.findItem(R.id.save)
        // Starts disabled; updateSaveEnabled turns it on once the form differs from the task.
        saveMenuItem?.isEnabled = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        rootView = inflater.inflate(R.layout.fragment_edit_task, container, false)
        // Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls.
        setHasOptionsMenu(true)
        return rootView!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
        // Views must be bound before populateFields writes to them, and bindViews also installs
        // the tax adapters that populateFields reads labels from.
        populateFields()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save -> {
                // If the name is empty, the alert is shown and control falls through to the final
                // return without saving or notifying the host.
                if (validateName()) {
                    // saveTask finishes writing to the stores before onSave is called.
                    saveTask()
                    listener?.onSave()
                    return super.onOptionsItemSelected(item)
                }
            }
            R.id.cancel -> {
                listener?.onCancel()
                return super.onOptionsItemSelected(item)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun validateName(): Boolean {
        val name = nameInput?.text?.toString()
        // Only an empty string fails; a null text passes.
        if (name != null && name.isEmpty()) {
            AlertDialogFragment.newInstance(R.string.required_name_message).show(fragmentManager!!, "Alert")
            return false
        }
        return true
    }

    private fun bindViews() {
        nameInput = rootView?.findViewById<View>(R.id.name) as EditText
        descriptionInput = rootView?.findViewById<View>(R.id.description) as EditText
        unitPriceInput = rootView?.findViewById<View>(R.id.price) as EditText
        unitCostInput = rootView?.findViewById<View>(R.id.cost) as EditText
        taxableSwitch = rootView?.findViewById<View>(R.id.text_active) as SwitchCompat
        primaryTaxPicker = rootView?.findViewById<View>(R.id.tax_tax1) as AutoCompleteTextView
        secondaryTaxPicker = rootView?.findViewById<View>(R.id.tax_tax2) as AutoCompleteTextView

        nameInput?.addTextChangedListener(textWatcher)
        descriptionInput?.addTextChangedListener(textWatcher)
        unitPriceInput?.addTextChangedListener(textWatcher)
        unitCostInput?.addTextChangedListener(textWatcher)
        taxableSwitch?.setOnCheckedChangeListener { _, _ -> updateSaveEnabled() }

        if (Taxes.isTaxEnabled()) {
            val labels = Taxes.getTaxRateLabels()
            val adapter = ArrayAdapter(requireContext(), R.layout.list_item_text, labels)
            primaryTaxPicker?.setAdapter(adapter)
            secondaryTaxPicker?.setAdapter(adapter)
            // Removing the key listener stops typing, so the text changes only by picking from the
            // dropdown and stays in step with the tag.
            primaryTaxPicker?.setKeyListener(null)
            secondaryTaxPicker?.setKeyListener(null)
            // The tag holds the chosen position in the labels list, starting at 0; choosing the
            // third label sets it to 2. hasChanges and saveTask read it back as the tax index.
            primaryTaxPicker?.tag = 0
            secondaryTaxPicker?.tag = 0
            primaryTaxPicker?.onItemClickListener = primaryTaxClickListener
            secondaryTaxPicker?.onItemClickListener = secondaryTaxClickListener
        }

        setupItemsTable()
    }

    /**
     * Records the picked position and rechecks whether save is allowed; the secondary listener
     * below does the same for the second picker.
     */
    private val primaryTaxClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        primaryTaxPicker?.tag = position
        updateSaveEnabled()
    }

    private val secondaryTaxClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        secondaryTaxPicker?.tag = position
        updateSaveEnabled()
    }

    private fun setupItemsTable() {
        itemsTable = (rootView?.findViewById<View>(R.id.tableLayout) as TaskItemsTableLayout).also { table ->
            table.setListener(this)
            table.setVisibility(View.VISIBLE)
            // Rows come from the task; additions and deletions made here are written to the
            // associate store only when saveItemAssociations runs on save.
            table.setTask(task, false)
            table.setDeletionEnabled(true)
            table.setAutoSave(false)
            // Opens item selection with the uuids currently in the table.
            rootView?.findViewById<ImageButton>(R.id.addProductButton)?.setOnClickListener(
                ItemSelectionClickListener(table, this),
            )
        }
    }

    private fun populateFields() {
        val t = task ?: return
        nameInput?.setText(t.name)
        descriptionInput?.setText(t.description)
        taxableSwitch?.isChecked = t.isTaxable

        // Price and cost are each gated by attribute permissions: without view the input is
        // hidden, and without update it is shown but disabled.
        val canViewPrice = Entities.getInstance().hasAttributePermission("Task", "unit_price", Entities.Permissions.VIEW, true)
        val canUpdatePrice = Entities.getInstance().hasAttributePermission("Task", "unit_price", Entities.Permissions.UPDATE, true)
        if (!canViewPrice) {
            unitPriceInput?.setVisibility(View.GONE)
        } else {
            unitPriceInput?.isEnabled = canUpdatePrice
            unitPriceInput?.setText(formatAmount(t.unitPrice))
            unitPriceInput?.setVisibility(View.VISIBLE)
        }

        val canViewCost = Entities.getInstance().hasAttributePermission("Task", "unit_cost", Entities.Permissions.VIEW, true)
        val canUpdateCost = Entities.getInstance().hasAttributePermission("Task", "unit_cost", Entities.Permissions.UPDATE, true)
        if (!canViewCost) {
            unitCostInput?.setVisibility(View.GONE)
        } else {
            unitCostInput?.setText(formatAmount(t.unitCost))
            unitCostInput?.isEnabled = canUpdateCost
            unitCostInput?.setVisibility(View.VISIBLE)
        }

        if (Taxes.isTaxEnabled()) {
            // The label is read from the adapter at the stored index, so that index must lie
            // within the labels list; false sets the text without filtering the dropdown.
            primaryTaxPicker?.setText(
                primaryTaxPicker?.adapter?.getItem(t.taxIndex1)?.toString(),
                false,
            )
            secondaryTaxPicker?.setText(
                secondaryTaxPicker?.adapter?.getItem(t.taxIndex2)?.toString(),
                false,
            )
            // Tags are set to the stored indices so hasChanges sees no tax difference right after
            // loading.
            primaryTaxPicker?.tag = t.taxIndex1
            secondaryTaxPicker?.tag = t.taxIndex2
        }
        formLoaded = true
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            updateSaveEnabled()
        }
    }

    private fun updateSaveEnabled() {
        if (!formLoaded || saveMenuItem == null) return
        // Save is enabled only when something differs and the name is non-empty; clearing the name
        // disables it even though that is a change.
        saveMenuItem!!.isEnabled = hasChanges() && !(nameInput?.text.isNullOrEmpty())
    }

    /**
     * Compares every field with the stored task. An empty or unparseable price or cost counts as
     * zero. Amounts are compared by value, so 10.0 and 10.00 count as equal.
     */
    private fun hasChanges(): Boolean {
        val t = task ?: return false
        if (!StringUtils.equalsNullSafe(nameInput?.text?.toString(), t.name)) return true
        if (!StringUtils.equalsNullSafe(descriptionInput?.text?.toString(), t.description)) return true
        val price = DecimalUtils.parseOrDefault(unitPriceInput?.text.toString(), BigDecimal.ZERO)
        // If the stored price is null, let yields null, which is not 0, so the form counts as
        // changed; the cost check below works the same way.
        if (t.unitPrice?.let { price.compareTo(it) } != 0) return true
        val cost = DecimalUtils.parseOrDefault(unitCostInput?.text.toString(), BigDecimal.ZERO)
        if (t.unitCost?.let { cost.compareTo(it) } != 0) return true
        if (taxableSwitch?.isChecked != t.isTaxable) return true
        // Item additions and removals in the table count as changes too.
        if (itemsTable != null && itemsTable!!.hasChanges()) return true
        if (Taxes.isTaxEnabled()) {
            // The picker tags hold the positions picked and are compared directly with the stored
            // indices; with taxes disabled the tags are never compared.
            val tax1 = primaryTaxPicker?.tag as? Int
            if (tax1 != t.taxIndex1) return true
            val tax2 = secondaryTaxPicker?.tag as? Int
            if (tax2 != t.taxIndex2) return true
        }
        return false
    }

    private fun saveTask() {
        // Returns without touching the task or the stores when nothing differs.
        if (!hasChanges()) return
        task?.name = nameInput?.text.toString()
        task?.description = descriptionInput?.text.toString()
        // An empty or unparseable amount is saved as zero.
        task?.unitPrice = DecimalUtils.parseOrDefault(unitPriceInput?.text.toString(), BigDecimal.ZERO)
        task?.unitCost = DecimalUtils.parseOrDefault(unitCostInput?.text.toString(), BigDecimal.ZERO)
        task?.isTaxable = taxableSwitch?.isChecked == true
        if (Taxes.isTaxEnabled()) {
            // A missing or non-Int tag falls back to index 0.
            task?.taxIndex1 = primaryTaxPicker?.tag as? Int ?: 0
            task?.taxIndex2 = secondaryTaxPicker?.tag as? Int ?: 0
        }
        // Associations are reconciled before the task itself is saved.
        saveItemAssociations()
        FaDataStores.getInstance().taskStore.save(task)
    }

    /**
     * Diffs the table's current item uuids against the ones it started with: uuids only in the
     * current list get a new associate, and uuids only in the original list lose theirs. With
     * original [A, B] and current [B, C], an associate for C is created, the one whose productRef
     * is A is deleted, and B is untouched.
     */
    private fun saveItemAssociations() {
        val s = FaDataStores.getInstance()
        val currentUuids = itemsTable!!.getCurrentItemsAssociated()
        val originalUuids = itemsTable!!.getOriginalItemsArrayList()

        val originalAssociates = ArrayList<Associate>()
        // Existing associates are read once up front, so removed uuids can be matched to their
        // records by productRef.
        val cursor = s.associateStore.queryByTask(task!!.uuid)
        if (cursor.getCount() > 0) {
            while (cursor.hasNext()) {
                originalAssociates.add(cursor.next())
            }
        }
        // The cursor is closed before any associate is created or deleted.
        cursor.close()

        for (uuid in currentUuids) {
            if (!originalUuids.contains(uuid)) {
                val item = s.itemStore.get(uuid)
                s.associateStore.createAssociate(item, task)
            }
        }
        for (uuid in originalUuids) {
            if (!currentUuids.contains(uuid)) {
                for (a in originalAssociates) {
                    if (a.productRef == uuid) {
                        s.associateStore.delete(a)
                        // Only the first associate matching a removed uuid is deleted.
                        break
                    }
                }
            }
        }
    }

    /**
     * Called by the items table when a row is removed, so save availability is rechecked.
     */
    override fun onItemRemoved() {
        updateSaveEnabled()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            // 31 is the request code that ItemSelectionClickListener starts the selection activity
            // with.
            if (requestCode == 31) {
                val uuids = data?.getStringArrayListExtra("item_uuids")
                // Only an OK result carrying a non-null list changes the table; anything else
                // leaves it as it was.
                if (uuids != null) {
                    itemsTable?.loadItems(uuids)
                    updateSaveEnabled()
                }
            }
        } else {
            // Results that are not OK are passed on to the base class.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun formatAmount(value: BigDecimal?): String {
        // Always two decimals with a point, so 12.5 gives "12.50" and DecimalUtils reads it back.
        return String.format(Locale.US, "%.02f", value)
    }

    /**
     * Sends the table's current uuids to the selection screen and starts it with the request code
     * that onActivityResult checks.
     */
    private class ItemSelectionClickListener(
        private val table: TaskItemsTableLayout,
        private val fragment: TaskEditFragment,
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            val intent = Intent(fragment.activity, ItemSelectionListActivity::class.java)
            intent.putStringArrayListExtra("item_uuids", table.getCurrentItemsAssociated())
            fragment.startActivityForResult(intent, 31)
        }
    }
}
