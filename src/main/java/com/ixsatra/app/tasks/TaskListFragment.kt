/*
 * Shows tasks and task groups from the task content provider in a RecyclerView, using an inner
 * cursor adapter with two row kinds. After each load finishes, per-task associate counts are
 * fetched, and each task row shows and colours its own count. Group rows instead total the tasks,
 * products and attachments found in the group's JSON task list. Clicks on task rows move the
 * adapter's selected position and call setSelectedTask; clicks on group rows go through
 * onTaskGroupClicked. Both report to the hosting activity only when it implements
 * ModelListFragmentListener.
 */
package com.ixsatra.app.tasks

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView
import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.base.ModelListFragment
import com.ixsatra.app.data.adapters.CursorRecyclerViewAdapter
import com.ixsatra.app.data.db.TaskContentProvider
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Task
import com.ixsatra.app.data.models.TaskGroup
import com.ixsatra.app.listeners.ModelListFragmentListener
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.JsonUtils
import com.ixsatra.app.utils.UIUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Fragment representing a list of tasks and task groups. In two-pane mode
 * the row currently shown in the detail pane is marked as selected.
 * Selections are reported to the hosting activity when it implements
 * [ModelListFragmentListener].
 */
class TaskListFragment : ModelListFragment() {
    /**
     * Returned through loaderId to tell this fragment's loader apart from others.
     */
    private val taskLoaderId = 5
    private var taskAdapter: TaskRecyclerViewCursorAdapter? = null
    private val iconRes = R.drawable.ic_task_list_item
    /**
     * Maps a task uuid to its associate count. It is null until the first load finishes, and while
     * it is null task rows leave their count views unchanged.
     */
    private var associateCounts: Map<String, Int>? = null
    override val iconResId: Int
        get() {
        return iconRes
    }

    override val loaderId: Int
        get() {
        return taskLoaderId
    }

    override val isSyncVisible: Boolean
        get() {
        // Sync is hidden in selection mode, and also whenever the fragment has no arguments.
        val args = arguments
        return args != null && !args.getBoolean("selection_list", false)
    }

    override fun onLoadFinished(loader: Loader<Cursor?>, cursor: Cursor?) {
        super.onLoadFinished(loader, cursor)
        // Counts are refreshed after every finished load, and task rows read them only at bind
        // time.
        loadAssociateCounts()
    }

    private fun loadAssociateCounts() {
        associateCounts = FaDataStores.getInstance().associateStore.countByTask()
    }

    fun setSelectedTask(taskUuid: String?, scroll: Boolean = false) {
        // Stores the uuid first. It then reports a "task" selection to the activity only when the
        // adapter exists and the uuid is non-null, so passing null just clears the stored
        // selection.
        selectedUuid = taskUuid
        if (activity is ModelListFragmentListener) {
            val adapter = taskAdapter
            if (adapter != null && taskUuid != null)
                (activity as ModelListFragmentListener).onModelSelected("task", taskUuid)
        }
    }

    override fun getMenuTitle(): String {
        return resources.getString(R.string.menu_add_task)
    }

    override val isSearchEnabled: Boolean
        get() {
        return true
    }

    override fun shouldShowActionItem(): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_item -> {
                // Creating a task needs CREATE permission on Task. The new-task screen is started
                // with request code 100.
                if (Entities.getInstance().hasPermission("Task", Entities.Permissions.CREATE, true)) {
                    if (context != null) {
                        startActivityForResult(Intent(context, TaskNewActivity::class.java), 100)
                    }
                } else {
                    // Without CREATE permission, an alert listing the required permissions is
                    // shown when a fragment manager is available.
                    if (fragmentManager != null)
                        AlertDialogFragment.newInstance(R.array.required_permissions).show(fragmentManager!!, "Alert")
                }
            }

            else -> {
                // Other menu items go to the base class; the action item always returns true as
                // handled.
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    fun onTaskGroupClicked(groupUuid: String?) {
        // Group clicks are reported with the "taskgroup" type; a null uuid is ignored.
        if (activity is ModelListFragmentListener && groupUuid != null)
            (activity as ModelListFragmentListener).onModelSelected("taskgroup", groupUuid)
    }

    override val isSearchVisible: Boolean
        get() {
        return true
    }

    override fun createAdapter(): CursorRecyclerViewAdapter<*> {
        // Falls back to the application context when the fragment is not attached, so the adapter
        // can still be built.
        val context = this.context ?: FAApplication.getAppContext()
        // Kept in taskAdapter because setSelectedTask reports selections only once the adapter
        // exists.
        taskAdapter = TaskRecyclerViewCursorAdapter(context, null)
        return taskAdapter!!
    }

    override fun addQueryParams(selectionParams: JSONObject?) {
        if (selectionParams == null) return

    }

    override fun getCountPluralRes(): Int {
        return R.plurals.taskCount
    }

    override fun hasData(): Boolean {
        // Whether the list has data depends on LIST permission for Task.
        return Entities.getInstance().hasPermission("Task", Entities.Permissions.LIST, true)
    }

    /**
     * Text resource shown when the list has no rows.
     */
    override fun getEmptyTextRes(): Int {
        return R.string.no_tasks
    }

    override fun getContentUri(): Uri {
        return TaskContentProvider.contentUri
    }

    inner class TaskRecyclerViewCursorAdapter(context: Context, cursor: Cursor?) :
        CursorRecyclerViewAdapter<RecyclerView.ViewHolder>(context, cursor) {

        /**
         * Adapter position of the highlighted row. It is updated on task clicks and whenever a
         * bound row matches selectedUuid in two-pane mode.
         */
        var selectedPosition = 0

        private val taskViewType = 0
        private val groupViewType = 1



        override fun getItemViewType(position: Int): Int {
            // The cursor position is saved and restored so that peeking at the row here does not
            // move the cursor that other adapter code reads from.
            val oldPosition = cursor.position

            cursor.moveToPosition(position)
            // Group rows are recognised by their "tasks" column.
            val type = if (cursor.getColumnIndex("tasks") > 0) groupViewType else taskViewType
            cursor.moveToPosition(oldPosition)
            return type

        }

        override fun bindViewHolder(viewHolder: RecyclerView.ViewHolder?, record: Cursor?) {
            if (record == null) return
            val type = viewHolder?.itemViewType
            if (type != null && type == taskViewType) {
                // Built from the cursor row the adapter has positioned for this holder.
                val task = Task(record)
                val holder = viewHolder as TaskViewHolder
                holder.taskUuid = task.uuid
                holder.task = task

                holder.titleView.text = task.name
                UIUtils.hideIfEmpty(holder.titleView)
                holder.subtitleView.text = task.description
                UIUtils.hideIfEmpty(holder.subtitleView)

                val associateCounts = this@TaskListFragment.associateCounts
                if (associateCounts != null) {
                    // A task missing from the map counts as 0.
                    val count = associateCounts[task.uuid] ?: 0
                    holder.countView.text = "" + count
                    // The icon and the count text share a colour from UIUtils.getStatusColor for
                    // the same count.
                    holder.iconView.setColorFilter(UIUtils.getStatusColor(count))
                    holder.countView.setTextColor(UIUtils.getStatusColor(count))
                }

                holder.view.setOnClickListener {
                    // The old row is redrawn before the position moves, and the new row after, so
                    // the highlight follows the click. Example: with row 2 selected, clicking row
                    // 5 notifies row 2, sets the position to 5, calls setSelectedTask and notifies
                    // row 5.
                    this.notifyItemChanged(this.selectedPosition)
                    selectedPosition = holder.adapterPosition
                    onTaskBound(holder.task)
                    setSelectedTask(holder.task?.uuid)
                    this.notifyItemChanged(this.selectedPosition)
                }

                // Rows are highlighted only in two-pane mode and only when their uuid equals
                // selectedUuid. Binding that row also re-syncs selectedPosition.
                holder.view.isSelected = isTwoPane && holder.taskUuid == selectedUuid
                if (holder.view.isSelected)
                    selectedPosition = holder.adapterPosition
            }
            else if (type != null && type == groupViewType) {
                    val taskGroup = TaskGroup(record)
                    val holder = viewHolder as TaskGroupViewHolder
                    holder.groupUuid = taskGroup.uuid

                    holder.bindGroup(taskGroup)

                    holder.titleView.text = taskGroup.name
                    UIUtils.hideIfEmpty(holder.titleView)

                    // The group's tasks JSON becomes a list, and each task's "attachments" and
                    // "products" arrays are summed; a missing array counts as empty. Example: two
                    // tasks with 3 and 1 products, where only one has 2 attachments, give products
                    // 4, attachments 2 and tasks 2.
                    val groupTaskList = JsonUtils.toJsonObjectList(taskGroup.tasks)
                    var productCount = 0
                    var attachmentCount = 0
                    for (task in groupTaskList) {
                        val attachmentArray = JsonUtils.optJsonArray(task, "attachments", JSONArray())
                        attachmentCount += attachmentArray.length()
                        val productArray = JsonUtils.optJsonArray(task, "products", JSONArray())
                        productCount += productArray.length()
                    }

                    val taskCount = groupTaskList.size
                    holder.taskCountView.text = "" + taskCount
                    holder.productCountView.text = "" + productCount
                    holder.attachmentCountView.text = "" + attachmentCount
                    holder.productIconView.setColorFilter(UIUtils.getStatusColor(productCount))
                    holder.productCountView.setTextColor(UIUtils.getStatusColor(productCount))
                    holder.taskIconView.setColorFilter(UIUtils.getStatusColor(taskCount))
                    holder.taskCountView.setTextColor(UIUtils.getStatusColor(taskCount))
                    holder.attachmentIconView.setColorFilter(UIUtils.getStatusColor(attachmentCount))
                    holder.attachmentCountView.setTextColor(UIUtils.getStatusColor(attachmentCount))


                    // The same two-pane highlight rule as task rows, matched against the group's
                    // uuid.
                    holder.view.isSelected =
                        isTwoPane && holder.groupUuid == selectedUuid
                    if (holder.view.isSelected)
                        selectedPosition = holder.adapterPosition

                    // Group clicks report the group but do not move selectedPosition or redraw
                    // rows.
                    holder.view.setOnClickListener {
                        onTaskGroupClicked(holder.groupUuid)
                    }
                }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            // Both kinds inflate the same layout. Task rows show one icon and count pair; group
            // rows show three pairs and hide the subtitle.
            if (viewType == taskViewType) {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_simple_icon_right, parent, false)
                val holder = TaskViewHolder(itemView)
                val iconHost = itemView.findViewById<ViewGroup>(R.id.icon_host)
                iconHost?.visibility = View.VISIBLE
                holder.iconView.visibility = View.VISIBLE
                holder.iconView.setImageResource(R.drawable.fa_ic_product_icon)
                holder.countView.visibility = View.VISIBLE
                return holder
            } else {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_simple_icon_right, parent, false)
                val holder = TaskGroupViewHolder(itemView)
                // Group titles get the primary dark colour so they stand apart from task rows.
                holder.titleView.setTextColor(parent.context.getColor(R.color.colorPrimaryDark))
                holder.subtitleView.visibility = View.GONE
                val iconHost = itemView.findViewById<ViewGroup>(R.id.icon_host)
                iconHost?.visibility = View.VISIBLE
                holder.productIconView.visibility = View.VISIBLE
                holder.productIconView.setImageResource(R.drawable.fa_ic_product_icon)
                holder.productCountView.visibility = View.VISIBLE
                holder.taskIconView.visibility = View.VISIBLE
                holder.taskIconView.setImageResource(R.drawable.fa_ic_task_icon)
                holder.taskCountView.visibility = View.VISIBLE
                holder.attachmentIconView.visibility = View.VISIBLE
                holder.attachmentIconView.setImageResource(R.drawable.fa_ic_attach)
                holder.attachmentCountView.visibility = View.VISIBLE
                return holder
            }
        }

        fun onTaskBound(task: Task?) {}

        /**
         * Looks up the row's views once per holder. taskUuid and task are set at bind time and
         * read by the click listener and the highlight check.
         */
        inner class TaskViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
            val view: View
            val titleView: TextView
            val subtitleView: TextView
            val countView: TextView
            val iconView: ImageView

            var taskUuid: String? = null
            var task: Task? = null

            init {
                view = rootView
                titleView = rootView.findViewById<View>(R.id.title) as TextView
                subtitleView = rootView.findViewById<View>(R.id.text) as TextView
                countView = rootView.findViewById<View>(R.id.count) as TextView
                iconView = rootView.findViewById<View>(R.id.icon) as ImageView
            }

        }

        /**
         * Maps the layout's count/icon, count_2/icon_2 and count_3/icon_3 pairs to products, tasks
         * and attachments respectively.
         */
        inner class TaskGroupViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
            val view: View
            val titleView: TextView
            val taskCountView: TextView
            val productCountView: TextView
            val attachmentCountView: TextView
            val productIconView: ImageView
            val taskIconView: ImageView
            val attachmentIconView: ImageView

            val  subtitleView: TextView
            var groupUuid: String? = null

            init {
                view = rootView
                titleView = rootView.findViewById<View>(R.id.title) as TextView
                subtitleView = rootView.findViewById<View>(R.id.text) as TextView

                productCountView = rootView.findViewById<View>(R.id.count) as TextView
                taskCountView = rootView.findViewById<View>(R.id.count_2) as TextView
                attachmentCountView = rootView.findViewById<View>(R.id.count_3) as TextView
                productIconView = rootView.findViewById<View>(R.id.icon) as ImageView
                taskIconView = rootView.findViewById<View>(R.id.icon_2) as ImageView
                attachmentIconView = rootView.findViewById<View>(R.id.icon_3) as ImageView
            }

            fun bindGroup(group: TaskGroup?) {
            }
        }
    }
}
