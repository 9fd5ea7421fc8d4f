/*
 * Shows the customer list by placing a CustomerListFragment in modellist_container and, in
 * two-pane mode, a CustomerOverviewFragment in the detail container beside it. onPostInit builds
 * the list fragment from the intent's customer uuid and the two-pane flag. Selections come back
 * from the fragment through onModelSelected. That method checks the Customer VIEW permission, then
 * fills the detail pane, opens another customer list, or starts the overview activity for a
 * result. Returned results, reloads and clears all restart the fragment's loader with its current
 * search query.
 */
package com.ixsatra.app.customers

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.ixsatra.app.R
import com.ixsatra.app.base.ModelListActivity
import com.ixsatra.app.base.ModelListFragment
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.intents.IntentGeneratorKt.customerListIntent
import com.ixsatra.app.intents.IntentGeneratorKt.customerOverviewIntent
import com.ixsatra.app.listeners.OnModelChangeListener
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.Entities

class CustomerListActivity : ModelListActivity(), OnModelChangeListener {
    /**
     * Request code for the overview activity started in onModelSelected; onActivityResult matches
     * it to decide when to reload.
     */
    private val listRequestCode: Int = 1

    override fun onModelReloaded() {
        // Passing the fragment's own searchQuery keeps the current filter across the reload.
        modelListFragment?.restartLoader(modelListFragment?.searchQuery)
    }

    override fun getTitleText(): String {
        return resources.getString(R.string.customers_list_name)
    }

    override fun onPostInit() {
        modelListFragment = CustomerListFragment()
        // The uuid extra may be absent, in which case no uuid is put into the fragment's arguments
        // below.
        selectedUuid = intent.getStringExtra(customerUuidKey)
        modelListFragment?.selectedUuid = selectedUuid

        val arguments = Bundle()
        arguments.putBoolean("args_two_pane", isDetailPane)
        selectedUuid?.also { arguments.putString(customerUuidKey, it) }
        modelListFragment?.setArguments(arguments)
        // replace swaps out any list fragment already in the container rather than stacking a
        // second one.
        supportFragmentManager.beginTransaction().replace(R.id.modellist_container, modelListFragment!!).commit()
    }

    override fun hasNavigationDrawer(): Boolean {
        return intent.getBooleanExtra("extra_drawer_enabled", true)
    }

    override fun isModelSelectable(uuid: String?): Boolean {
        // A null uuid skips the store lookup and counts as not selectable, as does a uuid the
        // customer store has no entry for.
        val customer = uuid?.let { FaDataStores.getInstance().customerStore[it] }
        return (customer != null)
    }

    override fun openModel(uuid: String?) {
        // Outside two-pane mode this does nothing; the overview activity is started from
        // onModelSelected or onModelChanged instead.
        if (isDetailPane) {
            // In two-pane mode, show the customer overview next to the list
            if (!isModelSelectable(uuid)) {
                // Not selectable, remove overview fragment
                supportFragmentManager.findFragmentById(R.id.model_detail_document)?.let {
                    supportFragmentManager.beginTransaction().remove(it).commit()
                }
            } else {
                // A new overview fragment is built for each selection and replaces whatever
                // overview is shown.
                val fragment: Fragment = CustomerOverviewFragment()
                val arguments = Bundle()
                arguments.putString(customerUuidKey, uuid)
                fragment.setArguments(arguments)
                supportFragmentManager.beginTransaction().replace(R.id.model_detail_document, fragment).commit()
            }
        }
    }

    override fun hasOptionsMenu(): Boolean {
        return false
    }

    override fun onModelChanged(modelUuid: String) {
        // Don't do this if we're in detail pane
        if (!isDetailPane) {
            // Open customer details activity
            startActivity(customerOverviewIntent(this, modelUuid))
        }
    }

    override fun onModelSelected(modelType: String, modelUUid: String) {
        super.onModelSelected(modelType, modelUUid)

        // The base onModelSelected has already run by now, so its handling happens even when the
        // permission check fails.
        if (!Entities.getInstance().hasPermission("Customer", Entities.Permissions.VIEW, true)) {
            AlertDialogFragment.newInstance(R.array.required_permissions).show(supportFragmentManager, "Alert")
            return
        }

        // Only the "customer" type is handled, and only when selectedUuid is set; anything else
        // stops after the base call.
        when (modelType) {
            "customer" -> if (selectedUuid != null) {
                if (isDetailPane) {
                    // Get the custom view fragment
                    val fragment: ModelListFragment? = modelListFragment

                    // With a custom list layout, another customer list screen is started for the
                    // uuid instead of filling the detail pane here.
                    if (fragment?.hasCustomLayout == true) {
                        startActivity(customerListIntent(this, selectedUuid, false))
                        overridePendingTransition(R.anim.ft_in, R.anim.ft_out)
                    } else {
                        openModel(selectedUuid!!)
                    }
                } else {
                    // Started for a result so that onActivityResult can reload the list when the
                    // overview reports one of the handled codes.
                    startActivityForResult(customerOverviewIntent(this, selectedUuid!!), listRequestCode)
                    overridePendingTransition(R.anim.ft_in, R.anim.ft_out)
                }
            }
        }
    }

    override fun onModelCleared() {
        modelListFragment?.restartLoader(modelListFragment?.searchQuery)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Refresh the list when a started screen reports a change
        if (requestCode == listRequestCode || requestCode == 98) {
            // Result codes 95, 96 and 97 restart the loader; any other result code for these
            // requests is ignored.
            when (resultCode) {
                95, 96, 97
                -> {
                        modelListFragment?.restartLoader(modelListFragment?.searchQuery)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // On tablets outside two-pane mode, open the selected customer's overview directly
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (resources.getBoolean(R.bool.isTablet) && !isDetailPane) {
            selectedUuid?.also {
                startActivity(customerOverviewIntent(this, it))
            }
        }
    }

    companion object {
        /**
         * The same key is used for the intent extra read in onPostInit and for the uuid in
         * fragment arguments.
         */
        val customerUuidKey: String = "customer_uuid"
    }

}
