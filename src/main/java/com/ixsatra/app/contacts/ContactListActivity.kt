/*
 * Shows a contact list, optionally limited to one customer whose uuid arrives as an intent extra,
 * and reacts when a contact is picked. In single-pane mode a pick starts a contact-details
 * activity. In two-pane mode it shows a details fragment in the detail container, or opens a new
 * list activity when the list fragment has a custom layout. Picks are refused with an alert unless
 * the user has Contact view permission. The list reloads after results from the details activity
 * and after the model is reloaded or cleared.
 */
package com.ixsatra.app.contacts

import android.content.Intent
import android.os.Bundle
import com.ixsatra.app.R
import com.ixsatra.app.base.ModelListActivity
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.intents.IntentGeneratorKt.contactDetailsIntent
import com.ixsatra.app.intents.IntentGeneratorKt.contactListIntent
import com.ixsatra.app.listeners.OnModelChangeListener
import com.ixsatra.app.ui.ContactDetailsFragment
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.Entities

/**
 * A ContactListActivity is an activity containing a list of contacts.
 */
class ContactListActivity : ModelListActivity(), OnModelChangeListener {

    /**
     * Customer filter read from the intent in onPostInit and forwarded to the list fragment and to
     * nested list activities; null means all contacts.
     */
    private var customerUuid: String? = null

    /**
     * Request code for the details activity, matched again in onActivityResult.
     */
    private val contactRequestCode = 1

    /**
     * @return true if enable navigation drawer for this activity.
     */
    override fun hasNavigationDrawer(): Boolean {
        return intent.getBooleanExtra(EXTRA_DRAWER_ENABLED, true)
    }

    override fun onPostInit() {
        // The extras are read here rather than in onCreate, and the fragment is fully configured
        // before the transaction below commits it.
        customerUuid = intent.getStringExtra(EXTRA_CUSTOMER_UUID)
        modelListFragment = ContactListFragment()
        selectedUuid = intent.getStringExtra(EXTRA_CONTACT_UUID)

        modelListFragment?.selectedUuid = selectedUuid
        // A fresh Bundle is required: arguments start out null, so the safe-call puts below would
        // otherwise do nothing.
        modelListFragment?.arguments = Bundle()

        if (customerUuid != null) {
            val arguments = modelListFragment?.arguments
            arguments?.putString(ContactListFragment.ARG_CUSTOMER_UUID, customerUuid)
        }

        modelListFragment?.arguments?.putBoolean("args_two_pane", isDetailPane);

        supportFragmentManager.beginTransaction().replace(R.id.list_container, modelListFragment!!).commit()
    }

    /**
     * open a contact
     *
     * @param uuid the uuid of the contact
     */
    override fun openModel(uuid: String?) {
        // In single-pane mode this does nothing; onModelSelected starts an activity instead.
        if (isDetailPane) {
            // An unknown or null uuid removes any details fragment already shown, so it no longer
            // displays a contact that is not selected.
            if (!isModelSelectable(uuid)) {
                val fragment = supportFragmentManager.findFragmentById(R.id.detail_container)
                if (fragment != null) {
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                }
                return
            }
            val fragment = ContactDetailsFragment()
            val fas = FaDataStores.getInstance()
            val contactStore = fas.contactStore
            val contact = contactStore[uuid]
            val arguments = Bundle()
            // The contact is passed whole as a Parcelable under "contact" rather than by uuid.
            arguments.putParcelable("contact", contact)
            fragment.arguments = arguments
            supportFragmentManager.beginTransaction().replace(R.id.detail_container, fragment).commit()
        }
    }

    override fun isModelSelectable(uuid: String?): Boolean {
        // A uuid counts as selectable only if the contact store can resolve it.
        return uuid != null && FaDataStores.getInstance().contactStore.get(uuid) != null
    }

    /**
     * Called when a model is selected in the list.
     *
     * @param modelType the type of the selected model.
     * @param modelUUid the uuid of the selected model.
     */
    override fun onModelSelected(modelType: String, modelUUid: String) {
        super.onModelSelected(modelType, modelUUid)

        val mgr = Entities.getInstance()
        // The permission check runs after super has handled the selection, so the base-class work
        // happens even when the alert is shown.
        if (!mgr.hasPermission("Contact", Entities.Permissions.VIEW, true)) {
            AlertDialogFragment.newInstance(R.string.alert_dialog_no_view_permission).show(supportFragmentManager, "Alert")
            return
        }


        when (modelType) {
            "contact" -> {
                // This acts on the activity's selectedUuid, not on the modelUUid parameter.
                if (selectedUuid != null) {
                    if (!isDetailPane) {
                        startActivityForResult(contactDetailsIntent(this, selectedUuid!!), contactRequestCode)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    } else {
                        var relativeFragment = modelListFragment
                        // A list fragment with a custom layout cannot host details beside it, so a
                        // new list activity opens with the same selection and customer filter.
                        if (relativeFragment != null && relativeFragment.hasCustomLayout) {
                            startActivity(contactListIntent(this, selectedUuid, customerUuid))
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        } else
                            openModel(selectedUuid!!)


                    }
                }
            }
        }
    }

    override fun onModelReloaded() {
        modelListFragment?.let { modelListFragment ->
            modelListFragment.restartLoader(modelListFragment.searchQuery)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == contactRequestCode) {
            // Only these two result codes reload the list; any other result for this request is
            // ignored and not passed to super.
            if (resultCode == 95 || resultCode == 96) {
                modelListFragment?.restartLoader(modelListFragment?.searchQuery)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onModelChanged(modelUuid: String) {
        // In two-pane mode a changed model triggers nothing here.
        if (!isDetailPane)
            startActivity(contactDetailsIntent(this, modelUuid))
    }

    override fun onModelCleared() {
        if (modelListFragment != null) {
            modelListFragment!!.restartLoader(modelListFragment!!.searchQuery)
        }
    }

    override fun getTitleText(): String? {
        val customerUuid = intent.getStringExtra(EXTRA_CUSTOMER_UUID)
        if (customerUuid != null) {
            val customer = FaDataStores.getInstance().customerStore.get(customerUuid)
            // The customer's name becomes the title; if the customer is missing from the store,
            // the generic title is used.
            return if (customer != null) customer.name else getString(R.string.contact_list_title)
        }
        return getString(R.string.contact_list_title)
    }


    override fun getSubtitleText(): String? {
        val customerUuid = intent.getStringExtra(EXTRA_CUSTOMER_UUID)
        // The generic title moves to the subtitle only when filtered, under the customer's name;
        // otherwise there is no subtitle.
        return if (customerUuid != null) {
            getString(R.string.contact_list_title)
        } else null

    }

    companion object {

        const val EXTRA_DRAWER_ENABLED = "extra_drawer_enabled"
        const val EXTRA_CUSTOMER_UUID = "customer_uuid"
        const val EXTRA_CONTACT_UUID = "contact_uuid"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a tablet in single-pane mode with a preselected contact, details open at once on top
        // of the list.
        if (resources.getBoolean(R.bool.isTablet) && !isDetailPane && selectedUuid != null)
            startActivity(contactDetailsIntent(this, selectedUuid!!))
    }

}
