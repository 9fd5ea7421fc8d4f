/*
 * Lists the accomplished tasks of the current job and sums them up in a header showing the task
 * count, the mandatory count and the completion progress. The fragment owns accomplishedList, and
 * the inner adapter and updateSummary read that list directly, so every replacement or edit of it
 * is followed by notifyDataSetChanged and updateSummary. onDataChanged reloads the list from
 * getJob() and runs from onCreateView and again on every onResume. Tapping a row opens
 * AccomplishedDetailsActivity, while tapping its status icon, where allowed, toggles completion
 * through JobActions and then reloads that single entry.
 */
package com.ixsatra.app.jobs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixsatra.app.R
import com.ixsatra.app.base.BaseFragment
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Accomplished
import com.ixsatra.app.utils.Attachments
import com.ixsatra.app.utils.JobUtils
import com.ixsatra.app.utils.ModelUtils
import com.ixsatra.app.utils.UIUtils

/**
 * Fragment for showing information about a job.
 */
class AccomplishedListFragment : BaseFragment() {

    lateinit var recyclerView: RecyclerView
    lateinit var rootView: View
    /**
     * Created in onCreateView, so onDataChanged and toggleAccomplished can only run after that
     * method has started.
     */
    lateinit var adapter: AccomplishedListAdapter
    /**
     * Filled in onDataChanged and patched one position at a time in toggleAccomplished; adapter
     * positions index straight into it.
     */
    lateinit var accomplishedList: ArrayList<Accomplished>
    private var viewCache: HashMap<*, *>? = null

    /**
     * Declared inner so it can read the fragment's accomplishedList, which means the row count
     * always follows the list's current size.
     */
    inner class AccomplishedListAdapter : RecyclerView.Adapter<AccomplishedListAdapter.AccomplishedViewHolder>() {
        override fun getItemCount(): Int {
            return accomplishedList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccomplishedViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.task_list_item, parent, false)
            return AccomplishedViewHolder(v)
        }

        override fun onBindViewHolder(holder: AccomplishedViewHolder, position: Int) {
            val accomplished = accomplishedList[position]
            val task = accomplished.task

            // Rows are recycled, so the click listener is set again on every bind and captures the
            // position of the row just bound.
            holder.itemView.setOnClickListener { openDetails(position) }

            holder.title.text = task.name
            holder.description.text = task.description

            // Hide the description if empty
            UIUtils.hideIfEmpty(holder.description)

            // Only the number of attachments is shown, so three attachments display as "3".
            val attachmentsCount = Attachments.getAttachmentsFor(accomplished).size
            holder.tasksAttachments.text = attachmentsCount.toString()
            val itemCount = JobUtils.instance.countBinds(accomplished)
            holder.tasksItems.text = itemCount.toString()
            // A done entry shows the check-circle icon and an open entry shows the empty radio
            // icon.
            val completedRes = if (accomplished.isDone) R.drawable.ic_check_circle_black_24dp else R.drawable.ic_radio_button_unchecked_black_24dp
            holder.taskCompleted.setImageResource(completedRes)
            // Both branches set a background because recycled rows would otherwise keep the
            // highlighted background of an earlier done entry.
            if (accomplished.isDone) {
                holder.itemView.setBackgroundResource(R.drawable.card_row_background_selected)
            } else {
                holder.itemView.setBackgroundColor(resources.getColor(R.color.white, activity?.theme))
            }
            // The listener is cleared when viewing is not allowed, so that a recycled holder does
            // not keep the toggle from a previous row.
            if (JobUtils.instance.canViewAccomplished(getJob(), accomplished)) {
                holder.taskCompleted.setOnClickListener { toggleAccomplished(position) }
            } else {
                holder.taskCompleted.setOnClickListener(null)
            }
            // Asset text is only written when there is an asset, and the container below is hidden
            // otherwise, so any stale text left in a reused row stays out of sight.
            val asset = accomplished.asset
            if (asset != null) {
                holder.assetName.text = asset.name
                holder.assetDescription.text = asset.description
                // Hide the description if empty
                UIUtils.hideIfEmpty(holder.assetDescription)
            }
            // Hide assets if no assets
            holder.assetContainer.visibility = UIUtils.toVisibility(asset != null)
            // With an assignee reference the field stays visible even when the user store has no
            // match, in which case it shows empty text.
            val assigneeId = accomplished.assigneeRef
            if (assigneeId != null) {
                holder.assignee.visibility = View.VISIBLE
                val user = FaDataStores.getInstance().userStore.get(assigneeId)
                if (user != null) {
                    val userName = user.userName
                    holder.assignee.text = userName
                } else {
                    holder.assignee.text = ""
                }
            } else {
                holder.assignee.visibility = View.GONE
            }

            holder.mandatory.visibility = UIUtils.toVisibility(task.isMandatory)
        }

        /**
         * Looks up each child view once per inflated row so that binding does no findViewById
         * calls.
         */
        inner class AccomplishedViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val view: View = v
            val title: TextView = v.findViewById(R.id.title)
            val description: TextView = v.findViewById(R.id.description)
            val tasksAttachments: TextView = v.findViewById(R.id.tasks_attachments)
            val tasksItems: TextView = v.findViewById(R.id.tasks_items)
            val taskCompleted: ImageView = v.findViewById(R.id.task_completed)
            val assetContainer: ViewGroup = v.findViewById(R.id.asset_container)
            val assetName: TextView = v.findViewById(R.id.asset_name)
            val assetDescription: TextView = v.findViewById(R.id.asset_description)
            val assignee: TextView = v.findViewById(R.id.assignee)
            val mandatory: TextView = v.findViewById(R.id.mandatory)
        }

    }


    /**
     * Flips the done state of the entry at position. It is posted to the RecyclerView's queue, so
     * it runs on the UI thread after the click callback has returned. For example, an open entry
     * is sent to JobActions with completed = true. On success the entry is reloaded and written
     * back at the same index. If the reload returns null, the old object stays in the list, but
     * the summary is still refreshed.
     */
    private fun toggleAccomplished(position: Int) {

        recyclerView.post {
            val accomplished = accomplishedList[position]
            val completed: Boolean = !accomplished.isDone
            val success = JobActions.toggleTaskComplete(
                getJob(),
                accomplished,
                completed,
                this@AccomplishedListFragment
            )
            if (success) {
                val reloadedAccomplished = ModelUtils.reloadModel(accomplished) as Accomplished?
                if (reloadedAccomplished != null) {
                    accomplishedList[position] = reloadedAccomplished
                    adapter.notifyDataSetChanged()
                }
                updateSummary()
            }
        }
    }

    /**
     * Passes the entry's uuid under the extra key "accomplishe_id"; the receiving activity must
     * read that exact key.
     */
    fun openDetails(i: Int) {
        val intent = Intent(context, AccomplishedDetailsActivity::class.java)
        val accomplished = accomplishedList[i]
        intent.putExtra("accomplishe_id", accomplished.getUuid())
        startActivity(intent)
    }

    /**
     * Recounts everything from accomplishedList on each call and writes the results into views
     * found on rootView, so rootView must already be inflated.
     */
    private fun updateSummary() {
        val list = accomplishedList
        val tasksCount = list.size
        val taskListByCount = rootView.findViewById<TextView>(R.id.item_count)
        // The plural resource picks its wording from tasksCount, and the same count fills the
        // placeholder.
        taskListByCount.text = resources.getQuantityString(R.plurals.x_tasks, tasksCount, tasksCount)

        var mandatoryCount = 0
        var completedCount = 0
        for (accomplished in list) {
            val task = accomplished.task
            if (task.isMandatory) {
                mandatoryCount += 1
            }
            if (accomplished.isDone) {
                completedCount += 1
            }
        }

        val mandatoryTasksInfo = rootView.findViewById<TextView>(R.id.mandatory_tasks_info)
        val mandatoryIcon = rootView.findViewById<ImageView>(R.id.mandatory_icon)
        // The mandatory text and icon appear only when at least one task is mandatory.
        if (mandatoryCount > 0) {
            val mandatoryTaskInfoPattern =
                resources.getString(R.string.job_overview_tasks_format)
            mandatoryTasksInfo.text = String.format(mandatoryTaskInfoPattern, mandatoryCount)
            mandatoryTasksInfo.visibility = View.VISIBLE
            mandatoryIcon.visibility = View.VISIBLE
        } else {
            mandatoryTasksInfo.visibility = View.GONE
            mandatoryIcon.visibility = View.GONE
        }

        val progressBar = rootView.findViewById<ProgressBar>(R.id.accomplished_list_progress_bar)
        // Integer percentage that is truncated, not rounded: 3 done out of 8 gives 300 / 8 = 37.
        // An empty list gives 0 instead of dividing by zero.
        val progress = if (tasksCount > 0) completedCount * 100 / tasksCount else 0
        progressBar.progress = progress

        val taskCompletedText = rootView.findViewById<TextView>(R.id.task_completed_text)
        val taskCompletedPattern = resources.getString(R.string.tasks_completed_format)
        taskCompletedText.text = String.format(taskCompletedPattern, completedCount, tasksCount)
        // The "completed" text is hidden when there are no tasks.
        taskCompletedText.visibility = UIUtils.toVisibility(tasksCount > 0)
    }


    override fun onDataChanged() {
        // A missing job yields an empty list. The cast requires the job's list to actually be an
        // ArrayList.
        accomplishedList = (getJob()?.accomplishedList ?: ArrayList<Accomplished>()) as ArrayList<Accomplished>
        adapter.notifyDataSetChanged()
        updateSummary()
    }

    /**
     * Finishes the host activity when there is no job, leaving no list to show.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancel the activity if there is no job
        if (getJob() == null) {
            activity?.finish()
            return
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The adapter must exist before the onDataChanged call below, because that call notifies
        // it.
        adapter = AccomplishedListAdapter()

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_accomplished_list, container, false)

        recyclerView = rootView.findViewById(R.id.item_list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        // Remove the progress bar
        val progressBar = rootView.findViewById<ProgressBar>(R.id.progress_bar)
        // The safe call tolerates a layout without this progress bar.
        progressBar?.visibility = View.GONE

        // Loads the list and the summary once the views are ready; onResume repeats this on every
        // return to the fragment.
        onDataChanged()
        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Update tasks
        onDataChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    fun clearCache() {
        viewCache?.clear()
    }
}
