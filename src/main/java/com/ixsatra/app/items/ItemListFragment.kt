/*
 * Shows the item list as a RecyclerView fed by a cursor over ItemContentProvider.ITEMS_URI,
 * plugging item-specific settings into ModelListFragment through its overrides. The inner adapter
 * turns each cursor row into an Item and fills a row view. A row click redraws the old and new
 * selected rows and passes the row's uuid to selectItem, which tells a host activity that
 * implements ModelListFragmentListener. Selection lives in selectedUuid and selectedIndex, which
 * bindViewHolder reads, so rebinding after refreshList keeps the highlight in two-pane layouts.
 * The new-item menu action opens the creation screen only when the "Product" create permission is
 * granted.
 */
package com.ixsatra.app.items

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.base.ModelListFragment
import com.ixsatra.app.data.adapters.CursorRecyclerViewAdapter
import com.ixsatra.app.data.db.ItemContentProvider
import com.ixsatra.app.data.models.Item
import com.ixsatra.app.intents.IntentGeneratorKt.itemNewIntent
import com.ixsatra.app.listeners.ModelListFragmentListener
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.StringUtils
import org.json.JSONObject

class ItemListFragment : ModelListFragment() {
    private var cache: HashMap<*, *>? = null
    private var itemAdapter: ItemRecyclerViewCursorAdapter? = null
    private var itemLoaderId: Int = 6
    override val iconResId: Int = R.drawable.ic_action_items

    public override fun addQueryParams(selectionParams: JSONObject?) {
    }

    override fun getContentUri(): Uri {
        return ItemContentProvider.ITEMS_URI
    }

    /**
     * Keeps a reference to the adapter it returns so that refreshList and selectItem can reach it.
     * It falls back to the application context when the fragment has no context.
     */
    override fun createAdapter(): CursorRecyclerViewAdapter<*> {
        val context: Context = this.context ?: FAApplication.getAppContext()
        val adapter = ItemRecyclerViewCursorAdapter(context, null)
        itemAdapter = adapter
        return adapter
    }

    override fun getCountPluralRes(): Int {
        return R.plurals.n_items
    }

    override fun getEmptyTextRes(): Int {
        return R.string.no_items
    }

    override val loaderId: Int
        get() {
        return itemLoaderId
    }

    override fun getMenuTitle(): String {
        return resources.getString(R.string.actionbar_label_new_item)
    }

    override val isSearchEnabled: Boolean
        get() {
        return true
    }

    /**
     * The list counts as having data only when the user holds list permission on the "Product"
     * entity.
     */
    override fun hasData(): Boolean {
        return Entities.getInstance().hasPermission("Product", Entities.Permissions.LIST, true)
    }

    override val isSyncVisible: Boolean
        get() {
        return true
    }

    override val isSearchVisible: Boolean
        get() {
        return true
    }

    override fun shouldShowActionItem(): Boolean {
        return true
    }

    inner class ItemRecyclerViewCursorAdapter(context: Context, cursor: Cursor?) : CursorRecyclerViewAdapter<ItemRecyclerViewCursorAdapter.ItemViewHolder?>(context, cursor) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_item, parent, false)
            return ItemViewHolder(itemView)
        }

        override fun bindViewHolder(holder: ItemViewHolder?, cursor: Cursor) {
            // The adapter's holder type is nullable, so a null holder is skipped rather than
            // bound.
            if (holder !is ItemViewHolder) return
            val item = Item(cursor)
            holder.titleView.text = item.name
            // A blank part number still shows the label, with "--" in place of the value, so the
            // info line is visible on every row.
            if (!StringUtils.isBlank(item.partNumber)) {
                holder.infoView.text = "${getString(R.string.partnumber)}: ${item.partNumber}"
            } else {
                holder.infoView.text = "${getString(R.string.partnumber)}: --"
            }
            holder.infoView.visibility = View.VISIBLE
            // Rows without a description hide the note view with GONE so it takes no space.
            // Because row views are recycled, both branches must set the visibility.
            if (!StringUtils.isBlank(item.description)) {
                holder.noteView.text = item.description
                holder.noteView.visibility = View.VISIBLE
            } else {
                holder.noteView.visibility = View.GONE
            }
            // The uuid comes from the cursor's "uuid" column. The click handler and the selection
            // check below both compare it.
            holder.uuid = cursor.getString(cursor.getColumnIndex("uuid"))
            holder.rootView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Redraws the previously selected row so it loses its highlight, then records
                    // and redraws the clicked row. selectItem then stores its uuid as selectedUuid
                    // for the next bind.
                    notifyItemChanged(selectedIndex)
                    selectedIndex = holder.getAdapterPosition()
                    notifyItemChanged(selectedIndex)
                    selectItem(holder.uuid, true)
                }
            })
            // A row is highlighted only in two-pane mode and only when its uuid matches
            // selectedUuid. For example, after selecting uuid "a" at position 4, rebinding that
            // row marks it selected and resets selectedIndex to 4, which keeps the index correct
            // after rows shift.
            holder.rootView.isSelected = if (isTwoPane && selectedUuid != null && holder.uuid == selectedUuid) true else false
            if (holder.rootView.isSelected) selectedIndex = holder.getAdapterPosition()
        }

        /**
         * Finds the row views once, when the holder is created. The !! asserts that list_item_item
         * contains title, info and text views; if one is missing, creating a row throws.
         */
        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var uuid: String? = null
            var titleView: TextView = itemView.findViewById<TextView>(R.id.title)!!
            var infoView: TextView = itemView.findViewById<TextView>(R.id.info)!!
            var noteView: TextView = itemView.findViewById<TextView>(R.id.text)!!

            val rootView: View
                get() = itemView
        }
    }

    /**
     * Redraws the row of the given item, or every row when the uuid is null or not in the list.
     */
    fun refreshList(uuid: String?) {
        // A uuid found at position 3 redraws only row 3. A null uuid, or one for which
        // findPositionByUuid gives null, becomes -1 and redraws every row. Nothing happens before
        // createAdapter has set itemAdapter.
        val position = if (uuid != null) findPositionByUuid(uuid) ?: -1 else -1
        if (position >= 0) itemAdapter?.notifyItemChanged(position) else itemAdapter?.notifyDataSetChanged()
    }

    fun selectItem(uuid: String?, finish: Boolean = false) {
        // The uuid is stored even when the host is not told, so a later bind still highlights the
        // row. The host is notified with model type "item" only if it implements
        // ModelListFragmentListener, the adapter exists and the uuid is non-null.
        selectedUuid = uuid
        val activity = this.activity
        if (activity is ModelListFragmentListener && itemAdapter != null && uuid != null) {
            (activity as? ModelListFragmentListener)?.onModelSelected("item", uuid)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_item -> {
                // Without "Product" create permission an alert is shown instead. Both paths report
                // the menu item as handled, and request code 100 tags the creation result.
                if (Entities.getInstance().hasPermission("Product", Entities.Permissions.CREATE, true)) {
                    context?.let { ctx -> startActivityForResult(itemNewIntent(ctx), 100) }
                } else {
                    fragmentManager?.let { fm -> AlertDialogFragment.newInstance(R.array.generic_action_not_allowed).show(fm, "Alert") }
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object
}
