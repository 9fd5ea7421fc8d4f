package com.ixsatra.app.locations

import android.content.Intent
import android.os.Bundle

import com.ixsatra.app.R
import com.ixsatra.app.base.ModelListActivity
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.intents.IntentGeneratorKt.locationDetailIntent
import com.ixsatra.app.intents.IntentGeneratorKt.locationListIntent
import com.ixsatra.app.listeners.OnModelChangeListener
import com.ixsatra.app.ui.LocationDetailFragment
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.ui.foundation.FACustomerBaseActivity
import com.ixsatra.app.utils.Entities

/**
 * Lists locations, scoped to one customer when EXTRA_CUSTOMER_UUID is present. In two-pane mode
 * the chosen location's detail is shown in R.id.content_secondary beside the list.
 */
class LocationListActivity : ModelListActivity(), OnModelChangeListener {
    private var customerUuid: String? = null
    /**
     * Request code for the child activities started from onModelSelected. Any result carrying it
     * reloads the list, whatever the result code.
     */
    private val requestCode = 1

    /**
     * Subtitle text for the action bar.
     */
    override fun getSubtitleText(): String? = intent.getStringExtra(LocationListActivity.EXTRA_CUSTOMER_UUID)?.let {
            // A subtitle is shown only when the list is scoped to a customer, where the title
            // becomes the customer name. Otherwise this is null.
            resources.getString(R.string.locations)
        }

    /**
     * Title text for the action bar.
     */
    override fun getTitleText(): String? {
            // Falls back to the generic title when there is no customer extra or the store has no
            // customer for that UUID.
            val customerUuid = intent.getStringExtra(LocationListActivity.EXTRA_CUSTOMER_UUID)
            if (customerUuid != null) {
                val customer = FaDataStores.getInstance().customerStore[customerUuid]

                if (customer != null) {
                    return customer.name
                }
            }

            return resources.getString(R.string.locations)
        }

    public override fun onPostInit() {
        // The customer UUID is kept on the activity so child intents built in onModelSelected stay
        // scoped to the same customer.
        customerUuid = intent.getStringExtra(LocationListActivity.EXTRA_CUSTOMER_UUID)
        modelListFragment = LocationListFragment()
        selectedUuid = intent.getStringExtra(LocationListActivity.EXTRA_LOCATION_UUID)

        modelListFragment?.selectedUuid = selectedUuid
        // A fresh Bundle must be assigned before the puts below, since arguments is null on a new
        // fragment.
        modelListFragment?.arguments = Bundle()

        if (customerUuid != null) {
            modelListFragment?.arguments?.putString(LocationListFragment.ARG_CUSTOMER_UUID, customerUuid)
        }

        // Tells the list whether it runs beside a detail pane; it uses this to highlight the
        // selected row.
        modelListFragment?.arguments?.putBoolean("args_two_pane", isDetailPane)

        // The fragment is created a few lines above, so the non-null assertion holds here.
        supportFragmentManager.beginTransaction().replace(R.id.content, modelListFragment!!).commit()
    }

    override fun hasNavigationDrawer(): Boolean {
        // The drawer stays enabled unless the caller passes false explicitly.
        return intent.getBooleanExtra(EXTRA_DRAWER_ENABLED, true)
    }

    /**
     * Checks if a selected location is selectable.
     *
     * @param uuid the location UUID
     * @return true if the location exists within the data store
     */
    override fun isModelSelectable(uuid: String?): Boolean {
        // A null UUID, or one the location store cannot resolve, is never selectable.
        return uuid != null && FaDataStores.getInstance().locationStore[uuid] != null
    }

    /**
     * Loads a location detail fragment into the detail pane or clears the secondary fragment if the object is not selectable.
     *
     * @param uuid the location UUID
     */
    override fun openModel(uuid: String?) {
        if (isDetailPane) {
            // Clears the detail pane so it does not keep showing a location that is no longer
            // selectable.
            if (!isModelSelectable(uuid)) {
                val fragment = supportFragmentManager.findFragmentById(R.id.content_secondary)
                if (fragment != null) {
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                }
            } else {
                val fragment = LocationDetailFragment()
                val location = FaDataStores.getInstance().locationStore[uuid]

                val args = Bundle()
                // The detail fragment receives the whole location as a Parcelable under the
                // "location" key.
                args.putParcelable("location", location)

                fragment.arguments = args

                supportFragmentManager.beginTransaction().replace(R.id.content_secondary, fragment).commit()
            }
        }
    }

    /**
     * Hands the given intent to the customer base activity.
     *
     * @param intent the intent to start a new activity (location)
     */
    fun launchCustomerIntent(intent: Intent): Boolean {
        return FACustomerBaseActivity.launchSyncDialog(this, null, intent, false, 0)
    }

    /**
     * Opens the location detail when the detail pane is not shown.
     */
    override fun onModelChanged(modelUuid: String) {
        // In two-pane mode the detail pane already covers changes, so a separate detail activity
        // is started only on single-pane layouts.
        if (!isDetailPane) {
            startActivity(locationDetailIntent(this, modelUuid, null))
        }
    }

    /**
     * When an item is selected and the handler is registered within a list fragment.
     *
     * @param modelType the type of object
     * @param uuid      the UUID for the specific model. Used to select the item
     */
    override fun onModelSelected(modelType: String, uuid: String) {
        // The branches below act on selectedUuid, not on the uuid argument.
        super.onModelSelected(modelType, uuid)

        // Without VIEW permission, an alert is shown and nothing is opened.
        if (!Entities.getInstance().hasPermission("Location", Entities.Permissions.VIEW, true)) {
            AlertDialogFragment.newInstance(R.array.required_permissions).show(supportFragmentManager, "Alert")
            return
        }

        when (modelType) {
            "location" -> {
                if (selectedUuid != null) {
                    if (isDetailPane) {
                        // A list with a custom layout cannot host the detail inline, so a new list
                        // activity is opened for the selection.
                        if (modelListFragment?.hasCustomLayout == true) {
                            val intent = locationListIntent(this, selectedUuid, customerUuid)
                            startActivityForResult(intent, requestCode)
                            overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_slide_out_to_bottom)
                        } else {
                            // selectedUuid is a mutable property, so the null check above does not
                            // smart-cast it; the assertion restates that check.
                            openModel(selectedUuid!!)
                        }
                    } else {
                        val intent = locationDetailIntent(this, selectedUuid, customerUuid)
                        startActivityForResult(intent, requestCode)
                        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_slide_out_to_bottom)
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Reloads the list with the current search query.
     */
    override fun onModelCleared() {
        modelListFragment?.restartLoader(modelListFragment?.searchQuery)
    }

    /**
     * Method for intent/activity results
     *
     * @param requestCode Request from previous activity
     * @param resultCode Result of previous activity
     * @param data Intent data passed back
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Returning from any child started with this request code reloads the list with the
            // current search query, whether or not anything changed.
            this.requestCode -> modelListFragment?.restartLoader(modelListFragment?.searchQuery)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Copied into a local so the null check smart-casts. On a tablet without a detail pane, an
        // existing selection is opened as its own detail activity.
        val uuid = selectedUuid
        if (resources.getBoolean(R.bool.isTablet) && !isDetailPane && uuid != null) {
            startActivity(locationDetailIntent(this, uuid, null))
        }
    }

    /**
     * Reloads the list with the current search query.
     */
    override fun onModelReloaded() {
        modelListFragment?.restartLoader(modelListFragment?.searchQuery)
    }

    companion object {
        @JvmField
        val EXTRA_DRAWER_ENABLED = "extra_drawer_enabled"
        @JvmField
        val EXTRA_CUSTOMER_UUID = "customer_uuid"
        @JvmField
        val EXTRA_LOCATION_UUID = "location_uuid"
    }
}
