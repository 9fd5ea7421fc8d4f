/*
 * Shows a list of assets in the master container and, in two-pane mode, an asset detail fragment
 * in the detail container; in single-pane mode it opens a separate details screen instead.
 * onPostInit copies the intent extras (customer, selected asset, asset uuid list, slot) into the
 * list fragment's arguments, and the fragment uses them to filter its query. onModelSelected
 * handles a picked row: it checks view permission, then either swaps the detail fragment through
 * openModel, opens a nested list, or starts details for a result. Results from the overview and
 * detail request codes make the list reload.
 */
package com.ixsatra.app.assets

import android.content.Intent
import android.os.Bundle
import com.ixsatra.app.R
import com.ixsatra.app.base.ModelListActivity
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.intents.IntentGeneratorKt.assetDetailsIntent
import com.ixsatra.app.intents.IntentGeneratorKt.assetListIntent
import com.ixsatra.app.listeners.OnModelChangeListener
import com.ixsatra.app.locations.LocationListActivity
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.StringUtils

class AssetListActivity :ModelListActivity(), OnModelChangeListener  {

    /**
     * Request codes shared with AssetListFragment; 96 and 98 trigger a list reload in
     * onActivityResult, while 100 is passed on to super.
     */
    companion object{
        const val REQUEST_CODE_ASSET_OVERVIEW = 96
        const val REQUEST_CODE_ASSET_DETAIL_UPDATE = 98
        const val REQUEST_CODE_ADD_NEW_ASSET = 100
    }
    /**
     * Set from the intent in onPostInit; forwarded to the fragment's arguments and to nested list
     * intents in onModelSelected.
     */
    private var customerUuid: String? = null

    override fun isJobActivity(): Boolean {
        // True whenever the intent carries a non-blank slot uuid, meaning the list is scoped to
        // one time slot.
        return StringUtils.isNotBlank(intent?.getStringExtra("slot_uuid"))
    }

    fun hasSlotUuid(): Boolean {
        return StringUtils.isNotBlank(intent?.getStringExtra("slot_uuid"))
    }

    /**
     * The fragment's arguments are filled in before the commit, so the fragment already has its
     * filters when its loader first builds a query.
     */
    override fun onPostInit() {
        customerUuid = intent.getStringExtra("customer_uuid")

        modelListFragment = AssetListFragment()
        selectedUuid = intent.getStringExtra("asset_uuid")
        modelListFragment?.selectedUuid= selectedUuid

        val args = Bundle()
        args.putBoolean("args_two_pane", isDetailPane)
        if (customerUuid != null) args.putString("customer_uuid", customerUuid)

        val assetUuidList = intent.getStringArrayListExtra("asset_uuid_list")
        // An empty list is left out, so the fragment falls back to the slot-based filter in
        // addQueryParams.
        if (assetUuidList != null && !assetUuidList.isEmpty()) {
            args.putStringArrayList("asset_uuid_list", assetUuidList)
        }

        val slotUuid = intent.getStringExtra("slot_uuid")
        if (StringUtils.isNotBlank(slotUuid))
            args.putString("slot_uuid", slotUuid)

        modelListFragment?.arguments = args
        // replace, not add, so running this again swaps the fragment in the master container
        // instead of stacking a second list.
        supportFragmentManager.beginTransaction().replace(R.id.master_container, modelListFragment!!).commit()
    }

    override fun hasNavigationDrawer(): Boolean {
        // The drawer is enabled unless the caller explicitly passes false.
        return intent.getBooleanExtra("extra_drawer_enabled", true)
    }

    override fun onModelChanged(uuid: String) {
        // In two-pane mode nothing happens here, since the detail pane is already on screen.
        if (!isDetailPane)
            startActivity(assetDetailsIntent(this@AssetListActivity, uuid, null))
    }

    override fun isModelSelectable(uuid: String?): Boolean {
        // A uuid is selectable only if it is non-null and the asset store still returns an asset
        // for it.
        return uuid != null && FaDataStores.getInstance().assetStore.get(uuid) != null
    }

    override fun onModelSelected(modelType: String, uuid: String) {
        super.onModelSelected(modelType, uuid)
        // super.onModelSelected runs before this check, so base-class handling happens even when
        // the user lacks Asset view permission.
        if (!Entities.getInstance().hasPermission("Asset",
                Entities.Permissions.VIEW,
                true)) {
            val alert: AlertDialogFragment = AlertDialogFragment.newInstance(R.string.no_permissions)
            alert.show(supportFragmentManager, "Alert")
            return
        }
        when(modelType){
            "asset" -> {
                if(selectedUuid != null) {
                    if (isDetailPane) {
                        // With a custom fragment layout, the tap opens a new list activity for the
                        // asset and customer instead of filling the detail pane.
                        if(modelListFragment?.hasCustomLayout == true) {
                            startActivity(assetListIntent(this@AssetListActivity, selectedUuid, customerUuid, false))
                            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out)
                        }
                        else
                            openModel(selectedUuid!!) // master detail view
                    }
                    else {
                        val slotUuid = intent.getStringExtra("slot_uuid")
                        // Started with code 98, so coming back from details reloads the list.
                        startActivityForResult(assetDetailsIntent(this@AssetListActivity,selectedUuid,slotUuid), AssetListActivity.REQUEST_CODE_ASSET_DETAIL_UPDATE)
                        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out)
                    }
                }
            }
        }
    }
    override fun onModelReloaded() {
        // Restarting with the current search query keeps the user's filter text after a reload.
        modelListFragment?.restartLoader(modelListFragment?.searchQuery)
    }



    override fun onModelCleared() {
        modelListFragment?.restartLoader(modelListFragment?.searchQuery)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode){
            REQUEST_CODE_ASSET_OVERVIEW , REQUEST_CODE_ASSET_DETAIL_UPDATE ->{
                modelListFragment?.reloadData()
            }
            else ->{
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Only acts in two-pane mode; for a uuid that is no longer selectable, such as a removed
     * asset, it clears the detail pane and returns.
     */
    override fun openModel(uuid: String?) {
        if (isDetailPane) {
            if (!isModelSelectable(uuid)) {

                val details = supportFragmentManager.findFragmentById(R.id.detail_container)
                if (details != null) {
                    supportFragmentManager.beginTransaction().remove(details).commit()
                }
                return
            }
            var fragment = supportFragmentManager.findFragmentById(R.id.detail_container)

            // Compares against selectedUuid, not the uuid argument, and skips the replace when the
            // pane already shows that asset.
            if (fragment is AssetDetailsFragment
                    && fragment.getAssetUuid() == selectedUuid) {
                return
            }
            fragment = AssetDetailsFragment()
            val args = Bundle()
            args.putString("asset_uuid", uuid)
            val slotUuid = intent.getStringExtra("slot_uuid")
            if (slotUuid != null && !slotUuid.isEmpty()) {
                args.putString("slot_uuid", slotUuid)
            }
            fragment.arguments = args
            supportFragmentManager.beginTransaction().replace(R.id.detail_container, fragment).commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val isTablet = resources.getBoolean(R.bool.isTablet)

        // On a tablet outside two-pane mode, an existing selection opens the details screen right
        // away.
        if (isTablet && !isDetailPane && selectedUuid != null) {
            startActivity(assetDetailsIntent(this@AssetListActivity, selectedUuid, null))
        }
    }

    override fun getTitleText(): String? {
        // The title is the customer's name when a known customer uuid is passed; otherwise it is
        // the generic assets label.
        val customerUuid = intent.getStringExtra(LocationListActivity.EXTRA_CUSTOMER_UUID)
        if (customerUuid != null) {
            val customer = FaDataStores.getInstance().customerStore.get(customerUuid)
            if (customer != null) return customer.name
        }
        return resources.getString(R.string.product_assets)
    }

    override fun getSubtitleText(): String? {
        val customerUuid = intent.getStringExtra(LocationListActivity.EXTRA_CUSTOMER_UUID)
        // The assets label moves to the subtitle only when a customer uuid is present, so it is
        // never shown twice.
        return if (customerUuid != null) resources.getString(R.string.product_assets) else null
    }
}
