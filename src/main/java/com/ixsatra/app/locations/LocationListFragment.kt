/*
 * Lists locations from a content provider in a RecyclerView, optionally limited to one customer
 * whose UUID arrives in the fragment arguments, and lets the user add, select or map a location.
 * The base ModelListFragment drives loading: createAdapter supplies the cursor adapter,
 * getContentUri names the source, addQueryParams adds the customer filter and loaderId picks the
 * loader. Each bound row builds a Location from the cursor and shows its address or coordinates
 * and its asset count. A row click records the row's position and may report the selection to the
 * host activity. Returning from the create screen with request code 100 reloads the list with the
 * current search query.
 */
package com.ixsatra.app.locations

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.base.ModelListFragment
import com.ixsatra.app.data.adapters.CursorRecyclerViewAdapter
import com.ixsatra.app.data.db.LocationContentProvider
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Location
import com.ixsatra.app.intents.IntentGeneratorKt.locationMapIntent
import com.ixsatra.app.listeners.ModelListFragmentListener
import com.ixsatra.app.ui.LocationNewActivity
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.UIUtils

import java.util.Locale

import org.json.JSONObject

class LocationListFragment : ModelListFragment() {
    /**
     * The loader id, so changing it starts a separate loader.
     */
    private var locationLoaderId = 1
    /**
     * Returned by iconResId.
     */
    private val emptyIconRes = R.drawable.ic_watermark_location
    private var locationAdapter: LocationRecyclerViewCursorAdapter? = null

    override fun hasData(): Boolean {
        // Listing needs the LIST permission on "Location".
        return Entities.getInstance().hasPermission("Location", Entities.Permissions.LIST, true)
    }

    override val iconResId: Int
        get() {
        return emptyIconRes
    }

    override val isSearchEnabled: Boolean
        get() {
        return false
    }

    override val isSearchVisible: Boolean
        get() {
        return true
    }

    override val isSyncVisible: Boolean
        get() {
        return true
    }

    override val loaderId: Int
        get() {
        return locationLoaderId
    }

    override fun shouldShowActionItem(): Boolean {
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 100 matches the startActivityForResult call for a new location in
        // onOptionsItemSelected; any other code goes to the base class.
        when (requestCode) {
        // New location created so refresh list
            100 -> restartLoader(searchQuery)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Handles click on the menu add button.
     * @param item the toolbar menu item click.
     * @return boolean - true if navigation was handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        // Menu item (+) to create a new location only
            R.id.menu_action_item -> {
                // Creating needs the CREATE permission. Without a customer UUID argument, or when
                // the customer is not in the store, nothing opens, yet the item still counts as
                // handled.
                if (Entities.getInstance().hasPermission("Location", Entities.Permissions.CREATE, true)) {
                    val customerUuid = arguments?.getString(ARG_CUSTOMER_UUID)
                    if (customerUuid != null) {
                        val customer = FaDataStores.getInstance().customerStore[customerUuid]
                        if (customer != null) {
                            val intent = Intent(context, LocationNewActivity::class.java)
                            // The whole customer object is passed under the "customer" extra.
                            intent.putExtra("customer", customer)
                            startActivityForResult(intent, 100)
                        }
                    }
                } else {
                    val fragmentManager = fragmentManager
                    // If the fragment manager is null, the permission alert is silently skipped.
                    fragmentManager?.let {
                        AlertDialogFragment.newInstance(R.array.required_permissions).show(it, "Alert")
                    }
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Reached for the add item on every branch, so that menu click is always consumed.
        return true
    }

    /**
     * Selects and sets the selected position on the list.
     *
     * @param uuid       the location UUID
     */
    fun selectLocation(uuid: String?, scrollToIt: Boolean = false) {
        // Stored even when no listener is told, so bindViewHolder can highlight this row on its
        // next bind in two-pane mode.
        selectedUuid = uuid

        // The host is told only if it implements ModelListFragmentListener, the adapter exists and
        // uuid is non-null; "location" is the model type LocationListActivity acts on.
        if (getActivity() is ModelListFragmentListener && locationAdapter != null && uuid != null) {
            (getActivity() as ModelListFragmentListener).onModelSelected("location", uuid)
        }
    }

    /**
     * Adds the customer UUID to the query parameters.
     *
     * @param selectionParams the JSON object with query parameters
     */
    override fun addQueryParams(selectionParams: JSONObject?) {
        // A null object gets no customer filter and is left as is.
        if (selectionParams == null) return
        val customerUuid = arguments?.getString(ARG_CUSTOMER_UUID)
        if (customerUuid != null) {
            // Uses the same key string as ARG_CUSTOMER_UUID.
            selectionParams.put("customer_uuid", customerUuid)
        }
    }

    override fun createAdapter(): CursorRecyclerViewAdapter<*> {
        // context is null while the fragment is detached, so the application context stands in to
        // build the adapter.
        val safeContext = context ?: FAApplication.getAppContext()

        // Built with no cursor yet; the field is kept so selectLocation can check that an adapter
        // exists.
        locationAdapter = LocationRecyclerViewCursorAdapter(safeContext, null)
        return locationAdapter as CursorRecyclerViewAdapter<*>
    }

    override fun getContentUri(): Uri {
        return LocationContentProvider.contentUri
    }

    protected override fun getCountPluralRes(): Int {
        return R.plurals.locations
    }

    protected override fun getEmptyTextRes(): Int {
        return R.string.label_no_results
    }

    override fun getMenuTitle(): String {
        return resources.getString(R.string.actionbar_label_new_location)
    }

    inner class LocationRecyclerViewCursorAdapter(context: Context, cursor: Cursor?) :
            CursorRecyclerViewAdapter<LocationRecyclerViewCursorAdapter.LocationViewHolder>(context, cursor) {

        fun getSelectedPosition(): Int {
            return selectedPosition
        }

        /**
         * Bind the cursor to the view holder
         *
         * @param holder view holder
         * @param cursor cursor that has data
         */
        public override fun bindViewHolder(holder: LocationViewHolder?, cursor: Cursor) {
            // The parameter is nullable in this signature; a null holder returns without binding
            // anything.
            if (holder !is LocationViewHolder) {
                return
            }

            // geocode runs before latLng is read further down, where the action button is enabled.
            val location = Location(cursor)
            location.geocode()

            holder.locationUuid = location.uuid
            holder.location = location
            holder.titleView?.text = location.name

            val subtitle = location.getFormattedAddress(", ")

            // Subtitle order: formatted address joined with ", "; else, if isUseLatLng, lat and
            // lng with "%f", e.g. 12.5 and -3.25 give "12.500000 -3.250000" (the decimal mark
            // follows the default locale); otherwise empty text.
            if (StringUtils.isNotBlank(subtitle)) {
                holder.subtitleView?.text = subtitle
            } else if (location.isUseLatLng) {
                // If address is empty show latitude and longitude
                holder.subtitleView?.text = String.format(Locale.getDefault(), "%f", location.lat) + " " +
                        String.format(Locale.getDefault(), "%f", location.lng)
            } else {
                holder.subtitleView?.text = ""
            }

            UIUtils.hideIfEmpty(holder.subtitleView)

            // Click listener for the entire item
            holder.itemView.setOnClickListener(
                    object : View.OnClickListener {
                        /**
                         * Called when the user presses the row.
                         * @param v view of the clicked list item
                         */
                        override fun onClick(v: View) {
                            // The old row is refreshed before selectedPosition is overwritten, so
                            // its highlight is cleared; the new row is refreshed after.
                            notifyItemChanged(selectedPosition)
                            selectedPosition = holder.adapterPosition
                            // setSelectedLocation has an empty body, so only selectLocation
                            // changes any state here.
                            setSelectedLocation(holder.location)
                            selectLocation(holder.location?.uuid)
                            notifyItemChanged(selectedPosition)
                        }
                    })

            if (location.latLng != null) {
                // Enabled only when latLng is set; holders are recycled, so both branches must set
                // the button state on every bind.
                holder.actionButton.isEnabled = true
                holder.actionButton.setOnClickListener(
                        object : View.OnClickListener {
                            /**
                             * Handles the action button.
                             * @param v view of the clicked list item
                             */
                            override fun onClick(v: View) {
                                // Reads the holder's UUID at click time, so a recycled row opens
                                // the location bound most recently.
                                holder.locationUuid?.let {
                                    val context = getContext()
                                    if (context != null) {
                                        val intent = locationMapIntent(context, it)
                                        startActivity(intent)
                                    }
                                }
                            }
                        })
            } else {
                holder.actionButton.isEnabled = false
            }

            // Highlighted only in two-pane mode and only when the row matches selectedUuid.
            holder.itemView.isSelected = isTwoPane && holder.locationUuid == selectedUuid

            if (holder.itemView.isSelected) {
                // Rebinding the highlighted row refreshes selectedPosition, so it follows the row
                // after list changes.
                selectedPosition = holder.adapterPosition
            }

            // The asset count is queried again on every bind; the same count sets the text and the
            // colours of both the count and the icon.
            val assets = FaDataStores.getInstance().assetStore.queryByLocation(location)
            val count = assets.count

            holder.countView?.text = count.toString()
            holder.countView?.setTextColor(UIUtils.getStatusColor(count))
            holder.iconView?.setColorFilter(UIUtils.getStatusColor(count))
        }

        public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
            val view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_image_info, parent, false)
            val viewHolder = LocationViewHolder(view)

            // Visibility and images are set once per holder here and never reset in
            // bindViewHolder.
            viewHolder.actionButton.visibility = View.VISIBLE
            viewHolder.actionButton.setImageResource(R.drawable.ic_directions)

            viewHolder.countView.visibility = View.VISIBLE
            viewHolder.iconView.visibility = View.VISIBLE
            viewHolder.iconView.setImageResource(R.drawable.ic_asset)

            viewHolder.itemView.findViewById<ViewGroup>(R.id.counter_container).visibility = View.VISIBLE

            return viewHolder
        }

        fun setSelectedPosition(selectedPosition: Int) {
            this.selectedPosition = selectedPosition
        }

        fun setSelectedLocation(selectedLocation: Location?) {
        }

        /**
         * Starts at 0, so the first click also refreshes row 0 even if that row was never
         * selected.
         */
        private var selectedPosition: Int = 0

        // Holds the views of a location row
        inner class LocationViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            /**
             * Kept so the row click can pass the whole location to setSelectedLocation.
             */
            var location: Location? = null

            // UUID of the bound location, used by the action button
            var locationUuid: String? = null
            val titleView: TextView
            val subtitleView: TextView
            val countView: TextView
            val iconView: ImageView
            val actionButton: ImageButton

            init {
                // Views are looked up once per holder; a layout missing any of these ids makes the
                // cast fail when the holder is created.
                this.titleView = mView.findViewById<View>(R.id.title) as TextView
                this.subtitleView = mView.findViewById<View>(R.id.text) as TextView
                this.countView = mView.findViewById<View>(R.id.text_count) as TextView
                this.iconView = mView.findViewById<View>(R.id.image_count) as ImageView
                this.actionButton = mView.findViewById<View>(R.id.action_button) as ImageButton
            }
        }
    }

    companion object {
        /**
         * Argument key read by addQueryParams and onOptionsItemSelected, and written by
         * LocationListActivity.
         */
        @JvmField
        val ARG_CUSTOMER_UUID = "customer_uuid"
    }
}
