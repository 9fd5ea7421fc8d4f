/*
 * Collects a new item's name, description, part number, price, cost and tax flag, saves it through
 * the item store, and hands the new uuid to the host through IItemNewListener. The view is
 * inflated in onCreateView and its inputs are bound in onViewCreated. The save menu action starts
 * disabled and is enabled by a text watcher on the name field. Tapping the scan button asks for
 * camera permission and then starts ScannerActivity, whose result fills the part number field.
 * onAttach requires the host to implement IItemNewListener.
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
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.ixsatra.app.R
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.DecimalUtils
import com.ixsatra.app.utils.permissions.PermissionUtilsKt
import com.google.android.material.textfield.TextInputEditText
import me.dm7.barcodescanner.zxing.sample.ScannerActivity
import org.json.JSONArray
import java.math.BigDecimal

/**
 * Fragment containing the views for adding a new item.
 */
class ItemNewFragment : Fragment(), View.OnClickListener {
    private var listener: IItemNewListener? = null

    private var rootView: View? = null
    private var nameInput: EditText? = null
    private var descriptionInput: TextInputEditText? = null
    private var barcodeInput: EditText? = null
    private var priceInput: EditText? = null
    private var costInput: EditText? = null
    private var taxSwitch: SwitchCompat? = null
    private var saveMenuItem: MenuItem? = null
    private var cache: HashMap<*, *>? = null
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created. A grant starts the scanner, and a denial with no rationale
     * to show opens the denied dialog.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            launchScanner()
        } else {
            // Show the denied dialog only when no rationale should be shown
            val shouldShow =
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
            if (!shouldShow) {
                PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(requireContext()) {}
            }
        }
    }

    /**
     * Re-evaluates the save button after every edit of the name field, the only input it is
     * attached to.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            updateSaveEnabled()
        }
    }

    /**
     * Quick field validation for essential fields.
     *
     * @return true if validation passed, false otherwise.
     */
    private fun validateName(): Boolean {
        // If name is empty, don't save
        val nameText = nameInput?.text
        // A null text, as before bindViews has run, passes. Only a zero-length name fails, so a
        // name made only of spaces is accepted.
        if (nameText != null && nameText.length == 0) {
            AlertDialogFragment.newInstance(R.array.please_enter_item_name).show(requireFragmentManager(), "Alert")
            return false
        }
        return true
    }

    private fun updateSaveEnabled() {
        // Text can change before the menu exists, since the menu is created separately from the
        // views. In that case nothing happens, and onCreateOptionsMenu sets the initial state.
        if (saveMenuItem == null) return
        val nameText = nameInput?.text
        val enabled = (nameText != null && nameText.length > 0)
        saveMenuItem?.isEnabled = enabled
    }

    /**
     * Save the new item.
     *
     * @return the saved item's UUID.
     */
    private fun saveItem(): String {
        val name = nameInput?.text.toString()
        val description = descriptionInput?.text.toString()
        val partNumber = barcodeInput?.text.toString()
        // Price and cost are parsed by DecimalUtils.parseOrDefault, with BigDecimal.ZERO as the
        // supplied default.
        val price = DecimalUtils.parseOrDefault(priceInput?.text.toString(), BigDecimal.ZERO)
        val cost = DecimalUtils.parseOrDefault(costInput?.text.toString(), BigDecimal.ZERO)
        val isTaxed = taxSwitch?.isChecked ?: false
        val quantity = 0

        // The store creates the record and returns it. Only its uuid is passed back to the caller.
        val item = FaDataStores.getInstance().itemStore.createItem(name,
                description, partNumber, price, cost, isTaxed, quantity, 0, JSONArray(), false)
        return item.uuid
    }

    private fun launchScanner() {
        startActivityForResult(Intent(context, ScannerActivity::class.java), BARCODE_REQUEST)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful scanner result that carries data is consumed here; its "barcode" extra
        // replaces the part number text. Every other result goes to the superclass.
        if (requestCode == BARCODE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // Copy scanned barcode data into input field
            barcodeInput!!.setText(data.getStringExtra("barcode"))
            barcodeInput!!.invalidate()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    public override fun onAttach(activity: Context) {
        super.onAttach(activity)
        try {
            // The host must implement IItemNewListener. A failed cast is rethrown with a message
            // naming the host, so a wrong host fails at attach time rather than on save.
            listener = activity as IItemNewListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString()
                    + " must implement IItemNewListener")
        }
    }

    public override fun onClick(v: View) {
        if (v.id == R.id.barcode_imagebutton) {
            // The callback starts the scanner when it receives true. A request that goes through
            // permissionLauncher reports back in that launcher's own callback instead.
            PermissionUtilsKt.INSTANCE.requestPermission(
                context,
                Manifest.permission.CAMERA,
                permissionLauncher
                ) {
                if (it)
                    launchScanner()
            }
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.modal_menu, menu)
        saveMenuItem = menu.findItem(R.id.save)
        // Save starts disabled and is enabled by the name watcher once text is entered. A
        // recreated menu also stays disabled until the name changes again.
        saveMenuItem?.isEnabled = false
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_new_item, container, false)
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.cancel -> listener?.onCancel()
            // Save runs only after validateName passes. The item is stored before the listener is
            // told, and ItemNewActivity finishes on either callback.
            R.id.save -> if (validateName()) {
                val uuid = saveItem()
                listener?.onItemSaved(uuid)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * Configure view dependencies and interactions.
     */
    fun setupViews() {
        bindViews()
    }

    fun bindViews() {
        // Relies on rootView, which is set in onCreateView, so this must run after it, as
        // onViewCreated ensures. The casts throw if fragment_new_item lacks any of these ids or
        // has a view of another type.
        nameInput = rootView!!.findViewById<View>(R.id.name_edittext) as EditText
        descriptionInput = rootView!!.findViewById<View>(R.id.description_edittext) as TextInputEditText
        barcodeInput = rootView!!.findViewById<View>(R.id.barcode_edittext) as EditText
        priceInput = rootView!!.findViewById<View>(R.id.price_edittext) as EditText
        costInput = rootView!!.findViewById<View>(R.id.cost_edittext) as EditText
        taxSwitch = rootView!!.findViewById<View>(R.id.checkSwitch) as SwitchCompat

        // Only the name field is watched, because it alone decides whether save is enabled.
        nameInput?.addTextChangedListener(textWatcher)

        val scanImageButton = rootView?.findViewById<ImageButton>(R.id.barcode_imagebutton)
        scanImageButton?.setOnClickListener(this)
    }

    /**
     * Clear the cache.
     */
    fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * onItemSaved receives the uuid returned by saveItem, and onCancel follows the cancel menu
     * action.
     */
    interface IItemNewListener {
        fun onItemSaved(uuid: String?)
        fun onCancel()
    }

    /**
     * TAG is the fragment-transaction tag that ItemNewActivity uses when adding this fragment.
     * BARCODE_REQUEST is the request code that lets onActivityResult recognise the scanner's
     * result.
     */
    companion object {
        // Fragment transaction tag
        @JvmField
        val TAG: String = ItemNewFragment::class.java.name

        // Activity results
        const private val BARCODE_REQUEST: Int = 79
    }
}
