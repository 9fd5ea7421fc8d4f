/*
 * Edits an existing Item found by the "item_id" argument. onCreate fetches the item from the item
 * store, onViewCreated binds the inputs and copies the item's fields into them, and every text or
 * switch change checks again whether the save menu entry may be enabled. The save entry stays
 * disabled until populateFields has run for a found item, because updateSaveEnabled does nothing
 * while dataLoaded is false. Saving checks the name, writes the visible price and cost fields back
 * into editedItem and stores it, then tells the host through IItemEditListener. The barcode button
 * asks for camera permission and starts a scanner whose result fills the barcode field.
 */
package com.ixsatra.app.items

import android.Manifest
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
import android.widget.EditText
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.ixsatra.app.R
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Item
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.DecimalUtils
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.permissions.PermissionUtilsKt
import com.google.android.material.textfield.TextInputEditText
import me.dm7.barcodescanner.zxing.sample.ScannerActivity
import java.math.BigDecimal
import java.util.Locale

/**
 * The host activity must implement IItemEditListener, because onAttach throws otherwise.
 */
class ItemEditFragment : Fragment(), View.OnClickListener {
    /* ============================ Member Variables ============================ */
    private var listener: IItemEditListener? = null

    private var rootView: View? = null
    private var viewCache: HashMap<Any, Any?>? = null

    private var saveMenuItem: MenuItem? = null

    private var nameInput: EditText? = null
    private var codeInput: TextInputEditText? = null
    private var barcodeInput: EditText? = null
    private var priceInput: EditText? = null
    private var costInput: EditText? = null
    private var taxSwitch: SwitchCompat? = null

    /**
     * Null when no arguments were given or the store has no item for the id. In that case the form
     * stays empty and the save entry never turns on.
     */
    private var editedItem: Item? = null
    /**
     * Only populateFields sets this, after it has put a found item's values in the inputs. Its own
     * setText calls fire the text watcher before this is true, so they cannot enable saving.
     */
    private var dataLoaded = false


    /* ============================== Interface =============================== */
    interface IItemEditListener {
        /**
         * Called after the save entry passes the name check, even when saveChanges found nothing
         * to write.
         */
        fun onSaved()
        /**
         * Called from the cancel entry, which writes nothing to the store first.
         */
        fun onCancel()
    }


    /* ============================= Life-Cycle =============================== */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            val id = args.getString("item_id")
            // The item is read once here, before the view exists, so populateFields can copy it
            // into the inputs later.
            this.editedItem = FaDataStores.getInstance().itemStore[id]
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // A context that doesn't implement the interface becomes a ClassCastException naming
            // that context, so the fragment cannot attach without a listener.
            listener = context as IItemEditListener?
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement IItemEditListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.rootView = inflater.inflate(R.layout.fragment_item_edit, container, false)

        // Without this, onCreateOptionsMenu is not called and the save and cancel entries do not
        // appear.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Inflate the menu
        inflater.inflate(R.menu.menu_edit_item_contact, menu)
        this.saveMenuItem = menu.findItem(R.id.save)
        // The entry starts disabled and only updateSaveEnabled turns it on, once the data is
        // loaded and a field differs from the item.
        if (saveMenuItem != null) saveMenuItem!!.isEnabled = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save -> {
                // Validate the name is non-empty
                if (validateName()) {
                    // saveChanges skips the store write when nothing differs, but onSaved below is
                    // still sent.
                    saveChanges()
                    if (listener != null) listener!!.onSaved()
                }
            }

            R.id.cancel -> if (listener != null) listener!!.onCancel()
        }

        // The base result is returned even for the save and cancel entries handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set up the views
        setupViews()

        // Populate the fields
        populateFields()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    /* ============================ Click Handlers ============================ */
    override fun onClick(v: View) {
        val id = v.id

        when (id) {
            // The callback starts the scan on a granted result. permissionLauncher also starts it
            // when a launcher request is granted.
            R.id.btn_barcode_scanner -> PermissionUtilsKt.INSTANCE.requestPermission(context, Manifest.permission.CAMERA, permissionLauncher) { granted ->
                if (granted) startBarcodeScan()
            }
        }
    }


    /* ============================= Activity Result ========================== */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 79 matches the request code in startBarcodeScan. A cancelled scan or missing data goes
        // to the superclass and leaves the field as it was. A filled field fires the text watcher
        // and can enable save.
        if (requestCode == 79 && resultCode == Activity.RESULT_OK && data != null) {
            barcodeInput?.setText(data.getStringExtra("barcode"))
            barcodeInput?.invalidate()
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * This is a property initialiser, so registration happens while the fragment is built, before
     * it starts. On denial, the denied dialog is shown only when
     * shouldShowRequestPermissionRationale is false for the camera.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startBarcodeScan()
        } else {
            // Handle permission denial.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(this.requireContext()) {}
        }
    }


    /* =============================== Methods ============================== */
    private fun clearViewCache() {
        if (viewCache != null) viewCache!!.clear()
    }

    /**
     * All five text inputs share this watcher, so each edit works out again whether saving is
     * allowed.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            //save menu item shouldn't be enabled until data has been loaded into the UI
            updateSaveEnabled()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Returns true when the name has text, and also when the view or its text is missing, so only
     * a present but empty field blocks saving. For example, an empty name shows the alert and
     * returns false, so the save entry neither saves nor calls onSaved.
     */
    private fun validateName(): Boolean {
        // Check that the name field is non-empty.
        if (nameInput == null || nameInput!!.text == null || nameInput!!.text.length != 0)
            return true

        // Show a message
        if (fragmentManager != null)
            AlertDialogFragment.newInstance(R.string.contact_enter_name).show(fragmentManager!!, "Alert")

        return false
    }

    private fun setupViews() {
        findViews()
    }

    private fun findViews() {
        // These casts do not allow null, so a layout lacking any of these ids throws here rather
        // than leaving the field null.
        nameInput = rootView?.findViewById<View>(R.id.et_item_name) as EditText
        codeInput = rootView?.findViewById<View>(R.id.et_code) as TextInputEditText
        barcodeInput = rootView?.findViewById<View>(R.id.et_barcode) as EditText
        priceInput = rootView?.findViewById<View>(R.id.et_price) as EditText
        costInput = rootView?.findViewById<View>(R.id.et_cost) as EditText
        taxSwitch = rootView?.findViewById<View>(R.id.tax_switch) as SwitchCompat

        nameInput?.addTextChangedListener(textWatcher)
        codeInput?.addTextChangedListener(textWatcher)
        barcodeInput?.addTextChangedListener(textWatcher)
        priceInput?.addTextChangedListener(textWatcher)
        costInput?.addTextChangedListener(textWatcher)
        // The switch has no text, so it gets its own listener that runs the same check.
        taxSwitch?.setOnCheckedChangeListener { _, _ -> updateSaveEnabled() }

        rootView?.findViewById<ImageButton>(R.id.btn_barcode_scanner)?.setOnClickListener(this)
    }

    private fun updateSaveEnabled() {
        // Save needs both a difference from the item and a non-empty name. For example, clearing
        // the name after changing the price disables save even though hasChanges is true.
        if (dataLoaded && saveMenuItem != null) saveMenuItem!!.isEnabled = hasChanges() && (nameInput != null) && !(nameInput!!.text.isNullOrEmpty())
    }

    private fun populateFields() {
        if (this.editedItem != null) {
            nameInput?.setText(editedItem!!.name)
            codeInput?.setText(editedItem!!.description)
            barcodeInput?.setText(editedItem!!.partNumber)
            taxSwitch?.isChecked = editedItem!!.isTaxable

            // Set the price
            val canViewPrice: Boolean = Entities.getInstance().hasAttributePermission("Product", "unit_price", Entities.Permissions.VIEW, true)
            val canUpdatePrice: Boolean = Entities.getInstance().hasAttributePermission("Product", "unit_price", Entities.Permissions.UPDATE, true)

            if (!canViewPrice) {
                priceInput?.visibility = View.GONE
            } else {
                priceInput?.setText(formatPrice(editedItem!!.unitPrice))
                priceInput?.visibility = View.VISIBLE
                // When the user may view but not update the price, the field is shown but
                // disabled. Its value is still compared and written back.
                priceInput?.isEnabled = canUpdatePrice
            }

            // Set the cost
            val canViewCost: Boolean = Entities.getInstance().hasAttributePermission("Product", "unit_cost", Entities.Permissions.VIEW, true)
            val canUpdateCost: Boolean = Entities.getInstance().hasAttributePermission("Product", "unit_cost", Entities.Permissions.UPDATE, true)

            if (!canViewCost) {
                costInput?.visibility = View.GONE
            } else {
                costInput?.setText(formatPrice(editedItem!!.unitCost))
                costInput?.visibility = View.VISIBLE
                costInput?.isEnabled = canUpdateCost
            }

            dataLoaded = true
        }
    }

    private fun formatPrice(price: BigDecimal?): String {
        // Two decimal places with a point, so 3.5 becomes "3.50" and DecimalUtils reads it back.
        return String.format(Locale.US, "%.02f", price)
    }

    private fun startBarcodeScan() {
        // The scanner starts for result with code 79, which onActivityResult checks before it
        // reads the "barcode" extra.
        val intent = Intent(context, ScannerActivity::class.java)
        startActivityForResult(intent, 79)
    }

    /**
     * Compares each input with the item in turn and returns at the first difference. With no item
     * it reports no changes. Price and cost are parsed with zero as the fallback, so text that
     * won't parse, such as "abc", is compared as zero.
     */
    private fun hasChanges(): Boolean {
        if (editedItem == null) return false

        if (!StringUtils.equalsNullSafe(nameInput?.text?.toString(), editedItem!!.name)) return true

        if (!StringUtils.equalsNullSafe(codeInput?.text?.toString(), editedItem!!.description)) return true

        if (!StringUtils.equalsNullSafe(barcodeInput?.text?.toString(), editedItem!!.partNumber)) return true

        if (priceInput?.visibility == View.VISIBLE && DecimalUtils.parseOrDefault(priceInput?.text.toString(), BigDecimal.ZERO) != editedItem!!.unitPrice) return true

        if (costInput?.visibility == View.VISIBLE && DecimalUtils.parseOrDefault(costInput?.text.toString(), BigDecimal.ZERO) != editedItem!!.unitCost) return true

        // When every text and number field matches, the tax switch alone decides the result.
        return taxSwitch?.isChecked != editedItem!!.isTaxable
    }

    private fun saveChanges() {
        // Nothing is written when hasChanges is false, so a save without changes leaves the store
        // alone.
        if (hasChanges()) {
            if (editedItem != null) {
                editedItem!!.name = nameInput?.text.toString()
                editedItem!!.description = codeInput?.text.toString()
                editedItem!!.partNumber = barcodeInput?.text.toString()
                // Hidden price and cost inputs leave the item's existing values in place. A
                // visible entry that won't parse is saved as zero.
                if (priceInput?.visibility == View.VISIBLE) editedItem!!.unitPrice = DecimalUtils.parseOrDefault(priceInput?.text.toString(), BigDecimal.ZERO)
                if (costInput?.visibility == View.VISIBLE) editedItem!!.unitCost = DecimalUtils.parseOrDefault(costInput?.text.toString(), BigDecimal.ZERO)
                // A missing switch saves the item as not taxable.
                editedItem!!.isTaxable = taxSwitch?.isChecked ?: false
            }

            // editedItem, changed in place above, is passed to the store's save.
            FaDataStores.getInstance().itemStore.save(editedItem)
        }
    }


    /* ================================ Statics ================================= */
    companion object
}
