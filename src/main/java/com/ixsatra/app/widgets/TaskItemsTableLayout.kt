/*
 * Shows the Items linked to a Task as a vertical list of inflated rows separated by one-pixel
 * dividers, with an empty-state view when there are none. setTask reads the associations from
 * FaDataStores and fills both items and the originalItemsUuids snapshot, while loadItems only
 * appends to items. Every rebuild clears all children and re-inflates the rows from items, so
 * items alone decides what is drawn, what getCurrentItemsAssociated returns and what hasChanges
 * reports. When deletion is enabled, each row's close button removes its Item and then notifies
 * the listener.
 */
package com.ixsatra.app.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.ixsatra.app.FAApplication
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Item
import com.ixsatra.app.data.models.Model
import com.ixsatra.app.data.models.Task
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.R

internal class TaskItemsTableLayout @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    private val items = ArrayList<Item>()
    /**
     * Snapshot of the uuids that setTask loaded; hasChanges compares items against it.
     */
    private val originalItemsUuids = ArrayList<String>()
    private var model: Model? = null
    private var listener: ITaskItemsListener? = null
    private var deletionEnabled = false
    private var autoSave = true
    private var emptyText: String = ""

    interface ITaskItemsListener {
        fun onItemRemoved()
    }

    fun getListener(): ITaskItemsListener? {
        return listener
    }

    fun setListener(listener: ITaskItemsListener?) {
        this.listener = listener
    }

    fun setDeletionEnabled(deletionEnabled: Boolean) {
        this.deletionEnabled = deletionEnabled
    }

    fun setAutoSave(autoSave: Boolean) {
        this.autoSave = autoSave
    }

    fun setEmptyText(emptyText: String) {
        this.emptyText = emptyText
    }

    init {
        orientation = VERTICAL
        emptyText = context?.getString(R.string.msg_no_products_added_yet) ?: ""
    }

    /**
     * Each bound row is appended together with a fresh separator, so rows and dividers alternate
     * in child order.
     */
    private fun bindItemView(view: View, item: Item) {
        val title = view.findViewById<TextView>(R.id.title)
        title.text = item.name

        val number = view.findViewById<TextView>(R.id.number)
        // A blank partNumber renders as the lbl_part label followed by ": --".
        number?.text = if (!StringUtils.isBlank(item.partNumber))
            context.getString(R.string.lbl_part) + ": " + item.partNumber
        else
            context.getString(R.string.lbl_part) + ": --"
        number?.visibility = View.VISIBLE

        val text = view.findViewById<TextView>(R.id.text)
        if (StringUtils.isNotBlank(item.getDescription())) {
            text?.text = StringUtils.orDash(item.getDescription())
            text?.visibility = View.VISIBLE
        } else {
            text?.visibility = View.GONE
        }

        val imgClose = view.findViewById<ImageButton>(R.id.imgClose)
        if (imgClose != null) {
            if (deletionEnabled) {
                imgClose.setOnClickListener(itemClickListener)
                // The uuid tag lets itemClickListener find this row among the children.
                imgClose.tag = item.uuid
            } else {
                imgClose.visibility = View.GONE
            }
        }

        view.tag = item
        addView(view)
        addView(separator)
    }

    private fun addEmptyView(inflater: LayoutInflater) {
        val view = inflater.inflate(R.layout.layout_empty_list, null)
        val txt = view.findViewById<TextView>(R.id.txtHead)
        if (txt != null) txt.text = emptyText
        addView(view)
    }

    /**
     * A new separator is built on each access, since one View instance cannot be added to the
     * layout twice. With deletion enabled the start inset grows by 40 dp; at density 2.0 that adds
     * 80 px to the margin dimension.
     */
    private val separator: LinearLayout
        get() {
            val v = LinearLayout(context)
            val layoutParams =
                MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            val marginPx = context.resources
                .getDimension(R.dimen.margin).toInt()
            if (deletionEnabled) {
                layoutParams.marginStart =
                    marginPx + (40 * context.resources.displayMetrics.density).toInt()
            } else {
                layoutParams.marginStart = marginPx
            }
            v.layoutParams = layoutParams
            v.setBackgroundColor(resources.getColor(R.color.line_divider_color))
            return v
        }

    private fun inflateItems() {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Rows are drawn only when model is a Task or null; any other Model leaves the layout with
        // neither rows nor the empty view.
        if (model is Task || model == null) {
            if (items.size > 0) {
                for (itm in items) {
                    addItemView(itm, inflater)
                }
            } else {
                addEmptyView(inflater)
            }
        }
    }

    private fun addItemView(item: Item, inflater: LayoutInflater) {
        val view = inflater.inflate(R.layout.adapter_list_item_common_row, null)

        // Archived items are hidden only when item archival is on in settings, yet they stay in
        // items and still count for hasChanges.
        if (item.getArchived() && FAApplication.getSettings().isItemArchival()) {
            return
        }

        bindItemView(view, item)
    }

    /**
     * Appends without clearing and leaves originalItemsUuids untouched, so loaded items count as
     * changes; uuids missing from the store are skipped.
     */
    fun loadItems(itemsUuids: ArrayList<String>) {
        val store = FaDataStores.getInstance().itemStore
        for (uuid in itemsUuids) {
            val item = store[uuid] as Item?
            if (item != null) {
                this.items.add(item)
            }
        }
        refresh()
    }

    fun refresh() {
        // removeAllViews also drops the leading separator that setTask adds, so a refreshed list
        // starts directly with the first row.
        removeAllViews()
        inflateItems()
    }

    fun hasChanges(): Boolean {
        // For example, original [A, B] and items [A, C] have equal sizes, but C is not in the
        // snapshot, so the result is true.
        if (items.size != originalItemsUuids.size) {
            return true
        }
        for (item in items) {
            if (!originalItemsUuids.contains(item.uuid)) {
                return true
            }
        }
        return false
    }

    fun getCurrentItemsAssociated(): ArrayList<String> {
        val uuids = ArrayList<String>()
        for (item in items) {
            uuids.add(item.uuid)
        }
        return uuids
    }

    /**
     * Returns a copy so callers cannot change the snapshot.
     */
    fun getOriginalItemsArrayList(): ArrayList<String> {
        val uuids = ArrayList<String>()
        for (i in originalItemsUuids) {
            uuids.add(i)
        }
        return uuids
    }

    fun setTask(task: Task?, filterArchived: Boolean) {
        model = task
        removeAllViews()
        addView(separator)
        items.clear()
        originalItemsUuids.clear()
        if (task != null) {
            val associateStore = FaDataStores.getInstance().associateStore
            val associates = associateStore.queryByTask(task.uuid)
            if (associates.getCount() > 0) {
                val itemStore = FaDataStores.getInstance().itemStore
                while (associates.hasNext()) {
                    val associate = associates.next()
                    // Associations whose productRef is missing from the item store are skipped and
                    // recorded in neither list.
                    val item = itemStore[associate.productRef] as Item? ?: continue
                    items.add(item)
                    originalItemsUuids.add(item.uuid)
                }
            }
        }
        inflateItems()
    }

    /**
     * Finds the row by scanning children whose tag is an Item with the clicked uuid; separators
     * and the empty view carry no Item tag.
     */
    private val itemClickListener =
        OnClickListener { v ->
            val itemUuid = v.tag as String
            val itemCount = childCount
            var listItem: View? = null
            var item: Item? = null
            for (i in 0 until itemCount) {
                val child = getChildAt(i)
                if (child.tag == null || child.tag !is Item) {
                    continue
                }
                // item keeps the last Item scanned even when nothing matches, so removal below
                // depends on listItem being found.
                item = child.tag as Item
                if (itemUuid == item.uuid) {
                    listItem = child
                    break
                }
            }
            if (listItem != null) {
                removeView(listItem)
            }
            // The matched item is dropped from items, which is what hasChanges and
            // getCurrentItemsAssociated report.
            if (listItem != null) {
                item?.let { items.remove(it) }
            }
            // refresh rebuilds every row from items, so the removeView above only matters until
            // this call.
            refresh()
            // The listener is notified even when no row matched the uuid.
            getListener()?.onItemRemoved()
        }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Each time the view becomes visible, its rows are rebuilt from items.
        if (visibility == VISIBLE) {
            refresh()
        }
    }
}
