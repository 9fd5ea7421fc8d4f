/*
 * Shows a card with a list of Accomplished items and an empty-state text. Each row shows the task
 * name, the attachment count, the bind count and a done or not-done icon. The caller hands in the
 * list, the click listener, the interaction provider and the edit flag through the setters.
 * Tapping a row passes that item to the listener. Tapping the icon, when editing is allowed, flips
 * its completion through JobActions, reloads the model and puts it back at the same index.
 */
package com.ixsatra.app.jobs

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixsatra.app.R
import com.ixsatra.app.data.Selected
import com.ixsatra.app.data.models.Accomplished
import com.ixsatra.app.ui.IUIInteractionProvider
import com.ixsatra.app.utils.Attachments
import com.ixsatra.app.utils.JobUtils
import com.ixsatra.app.utils.ModelUtils
import com.ixsatra.app.utils.UIUtils

class AccomplishedCard(context: Context, attrs: AttributeSet?) : LinearLayout(
    context, attrs
) {
    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Stays null until setAccomplishedList is called, and the adapter counts null as zero rows.
     */
    private var accomplishedList: ArrayList<Accomplished>? = null

    private var adapter: AccomplishedAdapter? = null

    private var uiInteractionProvider: IUIInteractionProvider? = null

    private var listener: AccomplishedListener? = null

    /**
     * Read only when a row is bound, so changing it does nothing to rows already on screen until
     * they are bound again.
     */
    private var editAttachmentsEnabled = true

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        rootView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.card_accomplished, this)
        recyclerView = (rootView?.findViewById<View>(R.id.list) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(this@AccomplishedCard.context)
        }
        adapter = AccomplishedAdapter()
        recyclerView?.adapter = adapter

        // Only the text is set here; whether the empty view shows is decided each time
        // setAccomplishedList runs.
        rootView?.findViewById<TextView>(R.id.empty)?.apply {
            text = context.getString(R.string.text_no_accomplished)
        }
    }

    /**
     * Posted to the RecyclerView's queue, so the toggle runs after the current click has been
     * handled. The index i is the row's position when it was bound.
     */
    private fun toggleCompletedAt(i: Int) {
        recyclerView?.post {
            val acc = accomplishedList?.get(i)
            // If no provider has been set, let yields null, which is not true, so nothing is
            // toggled or reloaded.
            if (acc != null && uiInteractionProvider?.let {
                    JobActions.toggleTaskComplete(
                        Selected.selectedJob,
                        acc,
                        !acc.isDone,
                        it
                    )
                } == true) {
                (ModelUtils.reloadModel(acc) as Accomplished?)?.let {
                    // The list is only updated when the toggle reports true and the reload returns
                    // an Accomplished; otherwise the old item and display stay as they are.
                    accomplishedList?.set(i, it)
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * An index outside the current list makes ArrayList.get throw instead of returning null.
     */
    fun notifyAccomplishedClicked(i: Int) {
        // Note that the passed in accomplished may be an old reference
        // Should reload accomplished from source before sending it to UI elements
        accomplishedList?.get(i)?.let { listener?.onAccomplishedClicked(it) }
    }

    fun setAccomplishedCardListener(listener: AccomplishedListener?) {
        this.listener = listener
    }

    /**
     * The caller's list is stored, not copied, and every row is refreshed. The empty view's
     * visibility comes from whether the list is null or empty.
     */
    fun setAccomplishedList(accomplishedList: ArrayList<Accomplished>) {
        this.accomplishedList = accomplishedList
        rootView?.findViewById<View>(R.id.empty)?.visibility =
            UIUtils.toVisibility(this.accomplishedList.isNullOrEmpty())
        adapter?.notifyDataSetChanged()
    }

    /**
     * Does not rebind rows, so the new value only reaches rows bound afterwards.
     */
    fun setEditAttachmentsEnabled(enabled: Boolean) {
        editAttachmentsEnabled = enabled
    }

    fun setUiInteractionProvider(provider: IUIInteractionProvider) {
        uiInteractionProvider = provider
    }

    interface AccomplishedListener {
        fun onAccomplishedClicked(accomplished: Accomplished)
    }

    private inner class AccomplishedAdapter : RecyclerView.Adapter<AccomplishedAdapter.ViewHolder>() {

        inner class ViewHolder (val rootView: View) : RecyclerView.ViewHolder(rootView) {
            val titleView: TextView = itemView.findViewById(R.id.title)
            val attachmentsView: TextView = itemView.findViewById(R.id.tasks_attachments)
            val itemsView: TextView = itemView.findViewById(R.id.tasks_items)
            val completedIcon: ImageView = itemView.findViewById(R.id.task_completed)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.view_accomplished,
                    parent, false
                )
            )
        }

        /**
         * Click listeners capture the bind-time position i, not the item. This means a later
         * change to the list can make a tap act on a different item.
         */
        override fun onBindViewHolder(holder: ViewHolder, i: Int) {
            accomplishedList?.get(i)?.let { acc ->
                holder.titleView.text = acc.task.name
                val attachmentsCount = Attachments.getAttachmentsFor(acc).size
                // getQuantityString picks the plural form from the count and also puts the count
                // into the text. For example, a count of 3 is used both to choose the form and as
                // the shown number.
                holder.attachmentsView.text = resources.getQuantityString(
                    R.plurals.plurals_attachments, attachmentsCount, attachmentsCount
                )
                val binds = JobUtils.instance.countBinds(acc)
                holder.itemsView.text = resources.getQuantityString(
                    R.plurals.plurals_items, binds, binds
                )
                holder.completedIcon.setImageResource(if (acc.isDone)
                    R.drawable.check_circle
                else
                    R.drawable.placeholder_circle)
                if (editAttachmentsEnabled && JobUtils.instance.canViewAccomplished(Selected.selectedJob, acc)) {
                    holder.completedIcon.setOnClickListener { toggleCompletedAt(i) }
                } else {
                    // View holders are recycled, so the listener must be cleared here. Otherwise a
                    // row that may not be edited would keep the previous row's toggle.
                    holder.completedIcon.setOnClickListener(null)
                }
                holder.rootView.setOnClickListener { notifyAccomplishedClicked(i) }
            }
        }

        /**
         * A null list is shown as zero rows.
         */
        override fun getItemCount() = accomplishedList?.size ?: 0
    }
}
