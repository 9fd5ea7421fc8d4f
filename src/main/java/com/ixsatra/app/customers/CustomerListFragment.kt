/*
 * Lists customers from CustomerContentProvider in a RecyclerView, with a dial button and
 * per-customer counts of locations, contacts and assets on each row. The base ModelListFragment
 * drives loading through the loader id and content uri supplied here. When a load finishes,
 * customerStats is refreshed from the customer store, and the adapter reads that map as it binds
 * each row. A row click moves the adapter's highlighted position and reports the uuid to the
 * hosting activity through ModelListFragmentListener.onModelSelected. The action menu item opens
 * the new-customer screen when the Customer CREATE permission is held and shows a permission alert
 * otherwise.
 */
package com.ixsatra.app.customers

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
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView
import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.base.ModelListFragment
import com.ixsatra.app.data.adapters.CursorRecyclerViewAdapter
import com.ixsatra.app.data.db.CustomerContentProvider
import com.ixsatra.app.data.db.stores.CustomerDbStore
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Customer
import com.ixsatra.app.listeners.ModelListFragmentListener
import com.ixsatra.app.ui.CustomerNewActivity
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.ActivityHelper
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.UIUtils
import org.json.JSONObject

class CustomerListFragment : ModelListFragment() {
    private val iconRes = R.drawable.ic_customer
    /**
     * Returned as loaderId, so the base class identifies this fragment's loader by it.
     */
    private var customerLoaderId = 3
    /**
     * Readable from outside but set only in onLoadFinished; it stays null until the first load,
     * and rows bound before then show blank counts.
     */
    var customerStats: Map<String, CustomerDbStore.CustomerStats>? = null
        private set
    private var customerAdapter: CustomerRecyclerViewCursorAdapter? = null

    override fun createAdapter(): CursorRecyclerViewAdapter<*> {
        // When the fragment is not attached, the application context is used so an adapter can
        // still be built.
        val safeContext = context ?: FAApplication.getAppContext()
        // The typed reference is kept because selectItem requires an adapter to exist before it
        // notifies the activity.
        return CustomerRecyclerViewCursorAdapter(safeContext, null).also {
            customerAdapter = it
        }
    }

    override fun getEmptyTextRes(): Int {
        return R.string.no_customers
    }

    override fun getCountPluralRes(): Int {
        return R.plurals.count_customers
    }

    override fun getMenuTitle(): String {
        return resources.getString(R.string.actionbar_label_new_customer)
    }

    override val loaderId: Int
        get() {
        return customerLoaderId
    }

    override val iconResId: Int
        get() {
        return iconRes
    }

    override fun shouldShowActionItem(): Boolean {
        return true
    }

    override fun getContentUri(): Uri {
        return CustomerContentProvider.contentUri
    }

    override val isSearchEnabled: Boolean
        get() {
        return false
    }

    override fun addQueryParams(selectionParams: JSONObject?) {
        if (selectionParams == null) return
    }

    override fun hasData(): Boolean {
        // The list has data only when the Customer LIST permission is held.
        return Entities.getInstance().hasPermission("Customer", Entities.Permissions.LIST, true)
    }

    override fun onLoadFinished(loader: Loader<Cursor?>, cursor: Cursor?) {
        super.onLoadFinished(loader, cursor)
        // This runs after super.onLoadFinished, so the base class handles the new cursor first,
        // and rows use whichever stats map is current when they bind.
        customerStats = FaDataStores.getInstance().customerStore.customerStats
    }

    // Marks the customer as selected and tells a listening activity about it
    fun selectItem(uuid: String?, force: Boolean = false) {
        // selectedUuid is updated even when the uuid is null or no listener is notified.
        selectedUuid = uuid
        // The activity hears about the selection only if it implements ModelListFragmentListener,
        // the adapter exists and the uuid is non-null.
        if (activity is ModelListFragmentListener && customerAdapter != null && uuid != null) {
            (activity as ModelListFragmentListener).onModelSelected("customer", uuid)
        }
    }

    inner class CustomerRecyclerViewCursorAdapter(context: Context, cursor: Cursor?) : CursorRecyclerViewAdapter<CustomerRecyclerViewCursorAdapter.CustomerViewHolder>(context, cursor) {
        /**
         * Position of the highlighted row; it starts at 0 and is updated by clicks and by binding
         * the row that matches selectedUuid.
         */
        var selectedPosition = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_customer_list_item, parent, false)
            val vh = CustomerViewHolder(view)

            // Every row shows these views, so they are made visible once per holder and the icons
            // get their drawables here; binding only changes text and colours.
            vh.text2View.visibility = View.VISIBLE
            vh.actionButton.visibility = View.VISIBLE
            vh.statAView.visibility = View.VISIBLE
            vh.statBView.visibility = View.VISIBLE
            vh.statCView.visibility = View.VISIBLE
            view.findViewById<ViewGroup>(R.id.statuses)?.visibility = View.VISIBLE

            vh.iconAView.visibility = View.VISIBLE
            vh.iconAView.setImageDrawable(resources.getDrawable(R.drawable.marker_ic, this@CustomerListFragment.context?.theme))

            vh.iconBView.visibility = View.VISIBLE
            vh.iconBView.setImageDrawable(resources.getDrawable(R.drawable.icbb_contacts, this@CustomerListFragment.context?.theme))

            vh.iconCView.visibility = View.VISIBLE
            vh.iconCView.setImageDrawable(resources.getDrawable(R.drawable.icbb_locations, this@CustomerListFragment.context?.theme))

            return vh
        }

        override fun bindViewHolder(holder: CustomerViewHolder?, cursor: Cursor) {
            // A null holder is skipped without binding.
            if (holder !is CustomerViewHolder) return
            val customer = Customer(cursor)
            holder.customerUuid = customer.uuid
            holder.customer = customer
            holder.titleView.text = customer.name
            holder.textView.text = "${getString(R.string.label_phone)} ${(StringUtils.orDash(customer.telno))}"
            holder.text2View.text = "${getString(R.string.label_email)} ${(StringUtils.orDash(customer.email))}"

            holder.view.setOnClickListener {
                // The previous row is notified before the position moves, so it redraws
                // unhighlighted and the new row redraws highlighted; moving from row 2 to row 5
                // rebinds both rows.
                notifyItemChanged(selectedPosition)
                selectedPosition = holder.adapterPosition
                onCustomerSelected(holder.customer)
                selectItem(holder.customer?.uuid)
                notifyItemChanged(selectedPosition)
            }

            // The button is disabled when the phone number is null or empty, so the dial listener
            // below cannot fire for such customers.
            holder.actionButton.isEnabled = !customer.telno.isNullOrEmpty()
            holder.actionButton.setOnClickListener {
                ActivityHelper.dialNumber(this@CustomerListFragment.context, customer.telno)
            }

            // A row is highlighted only in two-pane mode when its uuid matches selectedUuid.
            // Binding that row also resets selectedPosition, so after a reload the next click
            // clears the right row.
            holder.view.isSelected = isTwoPane && holder.customerUuid == selectedUuid
            if (holder.view.isSelected) selectedPosition = holder.adapterPosition

            // Counts and colours are set when stats exist for this customer's uuid and cleared otherwise.
            val stats = customerStats?.get(customer.uuid)
            if (stats != null) {
                holder.statAView.text = stats.numLocations.toString()
                holder.statBView.text = stats.numContacts.toString()
                holder.statCView.text = stats.numAssets.toString()
                // Each icon and its count share the colour UIUtils.getStatusColor gives for that
                // count.
                holder.iconAView.setColorFilter(UIUtils.getStatusColor(stats.numLocations))
                holder.statAView.setTextColor(UIUtils.getStatusColor(stats.numLocations))

                holder.iconBView.setColorFilter(UIUtils.getStatusColor(stats.numContacts))
                holder.statBView.setTextColor(UIUtils.getStatusColor(stats.numContacts))

                holder.iconCView.setColorFilter(UIUtils.getStatusColor(stats.numAssets))
                holder.statCView.setTextColor(UIUtils.getStatusColor(stats.numAssets))
            } else {
                // Holders are recycled, so without this reset a row with no stats would keep the
                // previous customer's counts and colours.
                holder.statAView.text = ""
                holder.statBView.text = ""
                holder.statCView.text = ""
                holder.iconAView.clearColorFilter()
                holder.iconBView.clearColorFilter()
                holder.iconCView.clearColorFilter()
            }
        }

        fun onCustomerSelected(customer: Customer?) {
        }

        inner class CustomerViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = itemView.findViewById<TextView>(R.id.title)!!
            val textView: TextView = itemView.findViewById<TextView>(R.id.text)!!
            val text2View: TextView = itemView.findViewById<TextView>(R.id.text2)!!
            val actionButton: ImageButton = itemView.findViewById<ImageButton>(R.id.dialButton)!!
            val statAView: TextView = itemView.findViewById<TextView>(R.id.stat_a)!!
            val statBView: TextView = itemView.findViewById<TextView>(R.id.stat_b)!!
            val statCView: TextView = itemView.findViewById<TextView>(R.id.stat_c)!!
            val iconAView: ImageView = itemView.findViewById<ImageView>(R.id.notif_a)!!
            val iconBView: ImageView = itemView.findViewById<ImageView>(R.id.notif_b)!!
            val iconCView: ImageView = itemView.findViewById<ImageView>(R.id.notif_c)!!
            var customer: Customer? = null
            var customerUuid: String? = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Handle action bar item clicks here.
        return if (id == R.id.menu_action_item) {
            // Request code 100 identifies the new-customer screen's result.
            if (Entities.getInstance().hasPermission("Customer", Entities.Permissions.CREATE, true)) {
                val i = Intent(context, CustomerNewActivity::class.java)
                startActivityForResult(i, 100)
            } else {
                // When the fragment has no fragmentManager, no alert is shown, but the item is
                // still reported as handled.
                fragmentManager?.also {
                    AlertDialogFragment.newInstance(R.array.required_permissions).show(it, "Alert")
                }

            }
            // The "new" item counts as handled in both branches.
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override val isSearchVisible: Boolean
        get() = true

    override val isSyncVisible: Boolean
        get() = true

}
