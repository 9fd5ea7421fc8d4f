/*
 * Hosts the item list on top of ModelListActivity and, in two-pane mode, shows the selected item's
 * detail fragment beside it. onPostInit builds an ItemListFragment with the uuid from
 * EXTRA_ITEM_UUID and the two-pane flag. Selecting an item first checks view permission on
 * products, then either fills the detail pane through openModel or starts a separate detail
 * screen. As listener of the detail fragment, it refreshes the list or restarts its loader when a
 * model changes, is cleared or is reloaded.
 */
package com.ixsatra.app.items

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.ixsatra.app.R
import com.ixsatra.app.base.ModelListActivity
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.intents.IntentGeneratorKt.itemDetailIntent
import com.ixsatra.app.intents.IntentGeneratorKt.itemListIntent
import com.ixsatra.app.listeners.OnModelChangeListener
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.Entities

class ItemListActivity : ModelListActivity(), OnModelChangeListener {
    /* ============================= Lifecycle ============================ */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On a tablet outside two-pane mode, open the detail page of the item given in the intent
        if (this.selectedUuid != null && resources.getBoolean(R.bool.isTablet) && !isDetailPane) {
            startActivity(itemDetailIntent(this, selectedUuid))
        }
    }


    /* ========================= Models ======================== */
    override fun getTitleText(): String? = resources.getString(R.string.menu_title_items)

    override fun getSubtitleText(): String? = null

    override fun isModelSelectable(uuid: String?): Boolean {
        // An item can be selected only when the uuid is non-null and the item store returns an
        // item for it.
        if (uuid == null) return false

        return FaDataStores.getInstance().itemStore[uuid] != null
    }

    override fun hasNavigationDrawer(): Boolean {
        // The drawer shows unless the launching intent sets EXTRA_DRAWER_ENABLED to false.
        return intent.getBooleanExtra(EXTRA_DRAWER_ENABLED, true)
    }

    override fun hasOptionsMenu(): Boolean {
        return false
    }

    override fun onModelSelected(modelType: String, modelUuid: String) {
        super.onModelSelected(modelType, modelUuid)

        // Without view permission on products, an alert is shown and nothing opens, though the
        // base class has already handled the selection.
        if (!Entities.getInstance().hasPermission("Product", Entities.Permissions.VIEW, true)) {
            AlertDialogFragment.newInstance(R.string.error_location_permission).show(supportFragmentManager, "Alert")
            return
        }

        when (modelType) {
            "item"-> {
                if (selectedUuid == null) return

                if (isDetailPane) {
                    // A list fragment with a custom layout starts a new list screen through
                    // itemListIntent instead of filling the detail pane.
                    if (modelListFragment != null && modelListFragment!!.hasCustomLayout) {
                        startActivity(itemListIntent(this, false))
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                    } else {
                        openModel(selectedUuid!!)
                    }
                } else {
                    // On a single-pane layout the detail opens as its own activity, with request
                    // code 98 and a slide transition.
                    startActivityForResult(itemDetailIntent(this, selectedUuid), 98)
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                }
            }
        }
    }

    override fun openModel(uuid: String) {
        // Detail view will only be in the UI in detail mode
        if (!isDetailPane) return

        // An id that no longer resolves to an item removes any shown detail fragment, so the pane
        // is not left showing an item that is no longer found.
        if (!isModelSelectable(uuid)) {
            val fragment = supportFragmentManager.findFragmentById(R.id.detail)

            if (fragment != null) {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
        } else {
            // Create and add the detail fragment
            val fragment = ItemDetailFragment()
            // The activity listens to the detail fragment, so changes there reach onModelChanged.
            fragment.setModelChangeListener(this)

            val args = Bundle()
            // Uses the same "item_id" key that ItemEditFragment reads from its arguments.
            args.putString("item_id", uuid)
            fragment.arguments = args

            supportFragmentManager.beginTransaction().replace(R.id.detail, fragment).commit()
        }
    }

    override fun onModelChanged(modelUuid: String) {
        // In two-pane mode the list is refreshed with the changed uuid. Otherwise the detail page
        // is started for it.
        if (isDetailPane) {
            val itemList: Fragment? = modelListFragment
            if (itemList is ItemListFragment) {
                itemList.refreshList(modelUuid)
            }
        } else {
            // Launch the item detail page
            startActivity(itemDetailIntent(this, modelUuid))
        }
    }

    override fun onModelCleared() {
        if (modelListFragment != null)
            // Restarts the loader with the list's current search query, so the search text still
            // applies.
            modelListFragment!!.restartLoader(modelListFragment!!.searchQuery)
    }

    override fun onModelReloaded() {
        val itemList: Fragment? = modelListFragment
        if (itemList is ItemListFragment) {
            // refreshList gets null here rather than a uuid, and then the loader restarts as it
            // does in onModelCleared.
            itemList.refreshList(null)
        }
        if (modelListFragment != null)
            modelListFragment!!.restartLoader(modelListFragment!!.searchQuery)
    }

    override fun onPostInit() {
        // Create the model list
        modelListFragment = ItemListFragment()

        // Store the selected uuid
        selectedUuid = intent.getStringExtra(EXTRA_ITEM_UUID)
        // The uuid from the intent is given to the list fragment before the fragment is added.
        modelListFragment?.selectedUuid = selectedUuid

        // Set whether or not we're in 2 pane mode
        val args = Bundle()
        // The two-pane flag goes into the list fragment's arguments under "args_two_pane".
        args.putBoolean("args_two_pane", isDetailPane)
        modelListFragment?.arguments = args

        // Create the fragment
        supportFragmentManager.beginTransaction().replace(R.id.list, modelListFragment!!).commit()
    }

    /**
     * Intent extra keys read by onPostInit and hasNavigationDrawer.
     */
    companion object {
        /* ============================= Constants ============================ */
        const val EXTRA_ITEM_UUID: String  = "item_uuid"
        const val EXTRA_DRAWER_ENABLED: String  = "extra_drawer_enabled"
    }
}
