/*
 * Lists assets from AssetContentProvider in a RecyclerView, filtered through addQueryParams using
 * the fragment arguments: a customer uuid, and either an explicit asset uuid list or the assets of
 * the time slot named by slot_uuid. Each cursor row becomes an Asset for binding, and tapping a
 * row moves the highlight and calls selectAsset, which reports the pick to a host that implements
 * ModelListFragmentListener. The arguments also change the UI: a customer uuid shows a map button
 * on each row and hides the customer name, while a slot uuid adds the asset menu and hides the
 * action item. Menu items start asset creation, gated by permission, or the add-to-job wizard,
 * using AssetListActivity's request codes.
 */
package com.ixsatra.app.assets

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsatra.app.Actions
import com.ixsatra.app.AnalyticSingleton
import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.base.ModelListFragment
import com.ixsatra.app.data.Selected
import com.ixsatra.app.data.adapters.CursorRecyclerViewAdapter
import com.ixsatra.app.data.db.AssetContentProvider
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Asset
import com.ixsatra.app.intents.IntentGeneratorKt.assetNewIntent
import com.ixsatra.app.intents.IntentGeneratorKt.locationMapIntent
import com.ixsatra.app.listeners.ModelListFragmentListener
import com.ixsatra.app.ui.AssetWizardAddToJobActivity
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.UIUtils
import org.json.JSONArray
import org.json.JSONObject

class AssetListFragment : ModelListFragment(){

    /**
     * Kept so that selectAsset can require an adapter before it notifies the host.
     */
    private var recyclerAdapter: AssetRecyclerViewCursorAdapter? = null

    override fun getContentUri(): Uri = AssetContentProvider.contentUri

    override val loaderId: Int = 0

    override fun getEmptyTextRes(): Int = R.string.asset_empty

    override fun getCountPluralRes(): Int = R.plurals.assets_count

    override fun hasData(): Boolean {
        // The list has data only when the user holds Asset LIST permission.
        return Entities.getInstance().hasPermission("Asset", Entities.Permissions.LIST, true)
    }

    override val iconResId: Int
        get() = R.drawable.ic_asset_new

    val searchQueryHint: Int
        get() = R.string.search_hint_assets

    override val isSearchEnabled: Boolean
        get() {
        return true
    }
    override val isSearchVisible: Boolean
        get() {
        return true
    }
    override val isSyncVisible: Boolean
        get() {
        return true
    }

    override fun getMenuTitle(): String = resources.getString(R.string.actionbar_label_new_asset)
    override fun shouldShowActionItem(): Boolean{
        // The action item is hidden when the list shows a slot's assets; that case uses the asset
        // menu instead.
        return !hasSlotUuid()
    }

    override fun createAdapter(): CursorRecyclerViewAdapter<*> {
        // Falls back to the application context when the fragment is not attached.
        val context: Context = context ?: FAApplication.getAppContext()
        recyclerAdapter = AssetRecyclerViewCursorAdapter(context, null)
        return recyclerAdapter!!
    }

    inner class AssetRecyclerViewCursorAdapter(context: Context, c: Cursor?) : CursorRecyclerViewAdapter<AssetRecyclerViewCursorAdapter.AssetViewHolder>(context, c) {

        @SuppressLint("SetTextI18n")
        override fun bindViewHolder(vh: AssetViewHolder, cursor: Cursor) {

            if (vh !is AssetViewHolder) return
            val asset = Asset(cursor)
            val arguments = arguments?:Bundle()
            vh.titleView.text = asset.name?:""
            vh.statusView.text = getString(R.string.asset_serial)+" "+StringUtils.orDash(asset.serialNumber)
            // The customer name is left out when the list is already scoped to one customer;
            // otherwise a newline follows it, so the name and the address "A, B" become two lines.
            val customer = if(arguments.containsKey("customer_uuid")) "" else asset.location?.customer?.name?.let { it + "\n" } ?: ""
            vh.locationView.text = customer + (asset.location?.getFormattedAddress(", ")?:"")
            // Hides the location line when the row has neither a customer name nor an address.
            UIUtils.hideIfEmpty(vh.locationView)
            vh.uuid = cursor.getString(cursor.getColumnIndex("uuid"))
            // Both the old and the new selectedIndex are redrawn, so the old highlight is cleared
            // before the tapped row is marked.
            vh.rootView.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View) {
                    notifyItemChanged(selectedIndex)
                    selectedIndex = vh.adapterPosition
                    notifyItemChanged(selectedIndex)
                    selectAsset(vh.uuid, true)
                }
            })

            // Recomputed on every bind and only in two-pane mode; a bound selected row records its
            // position so a later tap can clear it.
            vh.rootView.isSelected = isTwoPane && selectedUuid != null && vh.uuid == selectedUuid
            if (vh.rootView.isSelected) {
                selectedIndex = vh.adapterPosition
            }

            vh.actionButton.visibility = if(arguments.containsKey("customer_uuid")) View.VISIBLE else View.GONE
            if(arguments.containsKey("customer_uuid")){
                vh.actionButton.visibility = View.VISIBLE
                // In a customer-scoped list, the map button is enabled only when the asset has a
                // non-blank location reference; otherwise it stays visible but disabled.
                if (StringUtils.isNotBlank(asset.locationRef)) {
                    vh.actionButton.isEnabled = true
                    vh.actionButton.setOnClickListener(object :View.OnClickListener{
                        override fun onClick(v: View) {
                            val context = this@AssetListFragment.context
                            // The fragment may be detached by the time of the click, so there is
                            // nothing to start from without a context.
                            if (context != null) {
                                startActivity(locationMapIntent(context, asset.locationRef))
                            }
                        }
                    }) }
                else {
                    vh.actionButton.isEnabled = false
                }
            }else{
                vh.actionButton.visibility = View.GONE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssetViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_asset, parent, false) as View
            val viewHolder = AssetViewHolder(view)
            // Each row shows a serial line, so the status view is forced visible.
            viewHolder.statusView.visibility = View.VISIBLE
            viewHolder.actionButton.setImageResource(R.drawable.navigation)
            return viewHolder
        }

        /**
         * Holds the row_asset views; the !! and the cast throw if the layout lacks title, status,
         * text or action_button.
         */
        inner class AssetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal val rootView: View
            internal val titleView: TextView
            internal val statusView: TextView
            internal val locationView: TextView
            internal var uuid: String? = null
            internal val actionButton: ImageButton

            init {
                rootView = itemView
                titleView = itemView.findViewById<TextView>(R.id.title)!!
                statusView = itemView.findViewById<TextView>(R.id.status)!!
                locationView =itemView.findViewById<TextView>(R.id.text)!!
                actionButton = itemView.findViewById<View>(R.id.action_button) as ImageButton
            }
        }

    }
    /**
     * Runs only while attached and with a selected job; the wizard opens only if the job is
     * paused, travelling or not started, and any other state shows wizard_no_add.
     */
    private fun startAddAssetToJob() {
        if (activity != null) {
            AnalyticSingleton.INSTANCE.logEvent(Actions.ADD_ASSET_FROM_JOB_OVERVIEW)
            val job = Selected.selectedJob
            if (job != null) {
                if (!(job.isPaused() || job.hasTravelStarted() || job.isNotStarted)) {
                    showMessage(R.string.wizard_no_add)
                } else {
                    val location = Selected.selectedJob?.getLocation()
                    // The result returns under REQUEST_CODE_ASSET_OVERVIEW, one of the codes the
                    // activity reloads on.
                    AssetWizardAddToJobActivity.AssetAddToJob(Selected.selectedJob, location, true).launchForResult(activity, AssetWizardAddToJobActivity::class.java, AssetListActivity.REQUEST_CODE_ASSET_OVERVIEW)
                }
            }
        }
    }

    fun selectAsset(assetUuid: String?, notifyListener: Boolean) {
        // selectedUuid is updated even for a null uuid, but the host is notified only when the
        // uuid is non-null and the adapter exists.
        selectedUuid = assetUuid
        if (activity is ModelListFragmentListener && recyclerAdapter != null && assetUuid != null) {
            (activity as ModelListFragmentListener).onModelSelected("asset", assetUuid)
        }
    }

    override fun addQueryParams(json: JSONObject?) {
        // The customer filter is added on its own; an explicit uuid list takes priority over the
        // slot, and an unknown slot uuid adds no asset filter.
        if (json == null) return
        val customerUuid = arguments?.getString("customer_uuid")
        if (customerUuid != null) {
            json.put("customer_uuid", customerUuid)
        }

        val assetUuids = arguments?.getStringArrayList("asset_uuid_list")
        if (assetUuids != null && !assetUuids.isEmpty()) {
            val uuids = JSONArray()
            for (uuid in assetUuids) {
                uuids.put(uuid)
            }
            json.put("asset_uuid_list", uuids)
        } else {
            val slotUuid = arguments?.getString("slot_uuid")
            if (StringUtils.isNotBlank(slotUuid)) {
                val slot = FaDataStores.getInstance().timeSlotStore.get(slotUuid)
                if (slot != null) {
                    val assets = slot.assets
                    val uuids = JSONArray()
                    for (asset in assets) {
                        uuids.put(asset?.uuid)
                    }
                    json.put("asset_uuid_list", uuids)
                }
            }
        }
    }
    private fun hasSlotUuid(): Boolean {
        return StringUtils.isNotBlank(arguments?.getString("slot_uuid"))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The asset menu with the create and wizard items appears only for slot-scoped lists.
        if (hasSlotUuid()) {
            inflater.inflate(R.menu.menu_assets, menu)
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_create_asset, R.id.menu_action_item -> {
                // Returns true either way, so super is skipped both when creation starts and when
                // the no-permission alert is shown.
                if(Entities.getInstance().hasPermission("Asset", Entities.Permissions.CREATE,true)){
                    val context = context
                    if (context != null) {
                        val customerUuid = arguments?.getString("customer_uuid")
                        startActivityForResult(assetNewIntent(context, customerUuid), AssetListActivity.REQUEST_CODE_ADD_NEW_ASSET)
                    }
                }
                else{
                    // fragmentManager is null once detached, in which case no alert is shown.
                    val fm = fragmentManager
                    if(fm!=null){
                        val alert: AlertDialogFragment = AlertDialogFragment.newInstance(R.string.no_permissions)
                        alert.show(fm, "Alert")
                    }
                }
                return true
            }
            R.id.action_asset_wiz -> {
                // Falls through to super.onOptionsItemSelected after the wizard check.
                startAddAssetToJob()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object

}
