/*
 * Shows the selected job's crew as a list, with the assignee under one header and the other
 * members under a second. loadCrew rebuilds selectedMember and otherMembers from
 * Selected.selectedJob when the view is created and on every data change. CrewAdapter then sizes
 * and fills its rows from those two fields. Each crew row can expand into a set of action buttons
 * that pass the job, the member and this fragment to JobActions, and the menu's add and remove
 * items go through JobActions the same way.
 */
package com.ixsatra.app.jobs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.data.Selected
import com.ixsatra.app.utils.ActivityHelper
import com.ixsatra.app.utils.CrewMember
import com.ixsatra.app.utils.JobUtils
import com.ixsatra.app.utils.StringUtils
import com.google.android.material.button.MaterialButton

class CrewFragment : JobBaseFragment() {
    /**
     * The crew member whose user uuid matches the job's assigneeRef, shown at row 1. It stays null
     * when no member matches or no job is selected. Only loadCrew writes it.
     */
    var selectedMember: CrewMember? = null
        private set
    private var adapter: CrewAdapter? = null
    lateinit var linearLayoutManager: LinearLayoutManager
    private var cache: HashMap<*, *>? = null
    /**
     * The non-assignee members who are not no-shows, in crew order. The adapter maps row 3 and up
     * onto this list, so it must be refreshed before the adapter is notified.
     */
    val otherMembers = ArrayList<CrewMember>()
    /**
     * The current user's uuid or mobile value, read from settings once in init. A row's edit
     * button is always enabled when its member's user uuid equals this value.
     */
    private val userId: String

    override fun onDataChanged() {
        super.onDataChanged()
        loadCrew()
        // Refreshes only once the view has built the adapter.
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears any items already in the menu, so the crew menu's items are the only ones shown.
        menu.clear()
        inflater.inflate(R.menu.menu_crew, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_crew, container, false)
        // Loads the crew before the adapter exists, so getItemCount has filled lists on the first
        // layout.
        loadCrew()
        val context = context
        // Without a context, the list and adapter are not set up, adapter stays null, and
        // onDataChanged skips the notify.
        if (context != null) {
            linearLayoutManager = LinearLayoutManager(context)
            val list = view.findViewById<RecyclerView>(R.id.crewList)
            list.layoutManager = linearLayoutManager
            adapter = CrewAdapter(context)
            list.adapter = adapter
            (list.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        }
        setHasOptionsMenu(true)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add -> JobActions.addCrewMember(getJob(), this)
            R.id.remove -> JobActions.removeCrewMember(getJob(), this)
        }
        // Returns the superclass result even when add or remove was handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun clearCache() {
        // Clears the map only when one has been set; otherwise it does nothing.
        if (cache != null) {
            cache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the cache each time the view is torn down.
        clearCache()
    }

    // Splits the selected job's crew into the job's assignee and the remaining members
    private fun loadCrew() {
        val activeCrew = if (Selected.selectedJob != null) Selected.selectedJob!!.activeCrew else null
        // A crew that exists but is empty closes the host activity and leaves both fields as they
        // were. A null job or crew instead falls through and clears them.
        if (activeCrew != null && activeCrew.isEmpty()) {
            val activity = activity
            activity?.finish()
            return
        }
        otherMembers.clear()
        selectedMember = null
        for (crewMember in activeCrew ?: listOf<CrewMember>()) {
            // If more than one member matches assigneeRef, the last one wins. The assignee is kept
            // even when marked as a no-show, while other no-shows are dropped.
            if (((crewMember.user)!!.uuid) == (getJob()?.assigneeRef)) {
                selectedMember = crewMember
            } else if (!crewMember.isNoShow) {
                otherMembers.add(crewMember)
            }
        }
    }

    // Rows: 0 = header, 1 = assignee, 2 = header, 3 and up = other crew members
    inner class CrewAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // Counts the job's whole activeCrew, no-shows included, so this only chooses which
            // case applies. The rows themselves come from otherMembers.
            val crewSize = Selected.selectedJob?.activeCrew?.size ?: 0
            // Two headers and the assignee, then one row per member in otherMembers (no-shows are
            // left out), e.g. 3 members give 5 rows. A single member who is the assignee gives
            // 2 rows, a header and the assignee, with no second header.
            return when (crewSize) {
                0 -> 0
                1 -> if (otherMembers.isEmpty()) 2 else otherMembers.size + 3
                else -> otherMembers.size + 3
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // Headers are told apart by position: row 0 gets the user title and row 2 gets the
            // crew title.
            if (viewHolder is HeaderViewHolder) {
                when (position) {
                    0 -> viewHolder.titleView.text = context.getString(R.string.user_informations)
                    2 -> viewHolder.titleView.text = context.getString(R.string.crew_members)
                }
            } else {
                if (viewHolder is CrewViewHolder) {
                    // Row 1 binds selectedMember, which may be null; bind then changes nothing.
                    // Any other crew row maps to otherMembers[position - 3], for example row 4 to
                    // index 1.
                    if (position == 1) {
                        viewHolder.bind(selectedMember)
                    } else {
                        viewHolder.bind(otherMembers[position - 3])
                    }
                    // Storing the holder in the button's tag lets the click handler find the row's
                    // views from the clicked view alone.
                    viewHolder.editButton.tag = viewHolder
                    viewHolder.editButton.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View) {
                            val holder = v.tag as CrewViewHolder
                            // Toggles the row's state buttons and swaps the expand or collapse
                            // icon. Expanding also scrolls the row to the top of the list, using
                            // the position captured at bind time.
                            if (holder.stateButtonsContainer.visibility == View.VISIBLE) {
                                holder.stateButtonsContainer.visibility = View.GONE
                                (holder.editButton as MaterialButton).setIconResource(R.drawable.ic_expand_more_black_24dp)
                            } else {
                                holder.stateButtonsContainer.visibility = View.VISIBLE
                                (holder.editButton as MaterialButton).setIconResource(R.drawable.ic_expand_less_black_24dp)
                                linearLayoutManager.scrollToPositionWithOffset(position, 0)
                            }
                            notifyItemChanged(position)
                        }

                    })
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 0 builds a header row and anything else builds a crew row, matching
            // getItemViewType.
            return if (viewType == 0) {
                HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_list_header, parent, false))
            } else {
                CrewViewHolder(LayoutInflater.from(context).inflate(R.layout.item_list_crew, parent, false))
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Rows 0 and 2 are headers (type 0); every other row is a crew row (type 1).
            return if (position == 0 || position == 2) 0 else 1
        }
    }

    /**
     * Inner so that bind can use the fragment's context, getJob and userId. The view lookups run
     * once per holder and are reused when the holder is recycled.
     */
    inner class CrewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView = itemView.findViewById<TextView>(R.id.name)
        private val phoneView = itemView.findViewById<TextView>(R.id.crew_phone)
        private val emailView = itemView.findViewById<TextView>(R.id.crew_email)
        private val jobStateIcon = itemView.findViewById<ImageView>(R.id.job_state_icon)
        private val jobStateText = itemView.findViewById<TextView>(R.id.job_state)
        /**
         * Public so that onBindViewHolder can wire the expand toggle and its icon.
         */
        val editButton = itemView.findViewById<Button>(R.id.edit_state)
        /**
         * Starts in whatever visibility the layout gives it. The edit button's click handler
         * switches it between VISIBLE and GONE.
         */
        val stateButtonsContainer = itemView.findViewById<ViewGroup>(R.id.state_buttons_container)
        private val callButton = itemView.findViewById<ImageButton>(R.id.call_button)
        private val startButton = itemView.findViewById<Button>(R.id.action_start)
        private val pauseButton = itemView.findViewById<Button>(R.id.action_pause)
        private val completeButton = itemView.findViewById<Button>(R.id.action_complete)
        private val beginTravelButton = itemView.findViewById<Button>(R.id.action_begin_travel)
        private val endTravelButton = itemView.findViewById<Button>(R.id.action_end_travel)

        fun bind(crewMember: CrewMember?) {
            // A null member leaves the row's views as they were.
            if (crewMember != null) {
                val user = crewMember.user
                nameView.text = user.userName
                phoneView.text = StringUtils.orDash(user.telno)
                emailView.text = StringUtils.orDash(user.emailAddress)
                // The dial listener is attached only when the phone number is not blank. The
                // button is disabled otherwise.
                callButton.isEnabled = StringUtils.isNotBlank(user.telno)
                if (callButton.isEnabled) {
                    callButton.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(view: View) {
                            ActivityHelper.dialNumber(context, user.telno)
                        }
                    })
                }
                // State flag 16 appends the missing-info note and icon
                when (crewMember.stateCode) {
                    // Codes 4, 3 and 2 pick completed, paused and started. Flag 16 swaps in the
                    // shared missing-info icon and adds the note to the text. Code 1 shows
                    // forwarded, and any other code leaves the text and icon unchanged.
                    4 -> {
                        if (crewMember.stateFlags == 16) {
                            jobStateText.text = context?.getString(R.string.job_completed) + " - " + context?.getString(R.string.missing_info)
                            jobStateIcon.setImageResource(R.drawable.job_state_completed_missing_info)
                        } else {
                            jobStateText.text = context?.getString(R.string.job_completed)
                            jobStateIcon.setImageResource(R.drawable.job_state_dark_green)
                        }
                    }
                    3 -> {
                        if (crewMember.stateFlags == 16) {
                            jobStateText.text = context?.getString(R.string.job_paused) + " - " + context?.getString(R.string.missing_info)
                            jobStateIcon.setImageResource(R.drawable.job_state_completed_missing_info)
                        } else {
                            jobStateText.text = context?.getString(R.string.job_paused)
                            jobStateIcon.setImageResource(R.drawable.job_state_orange)
                        }
                    }
                    2 -> {
                        if (crewMember.stateFlags == 16) {
                            jobStateText.text = context?.getString(R.string.job_started) + " - " + context?.getString(R.string.missing_info)
                            jobStateIcon.setImageResource(R.drawable.job_state_completed_missing_info)
                        } else {
                            jobStateText.text = context?.getString(R.string.job_started)
                            jobStateIcon.setImageResource(R.drawable.job_state_purple)
                        }
                    }
                    1 -> {
                        jobStateText.text = context?.getString(R.string.job_forwarded)
                        jobStateIcon.setImageResource(R.drawable.job_state_forwarded)
                    }
                }
                // The edit button is enabled when the member is blocked for this job or is the
                // current user (userId).
                editButton.isEnabled = crewMember.isBlocked(getJob()) || (((crewMember.user)!!.uuid)== (userId))
                val currentJob = this@CrewFragment.getJob()
                // Each action button's enabled state comes from a separate JobUtils check on the
                // job and member. With no current job, the buttons keep their previous enabled
                // state.
                if (currentJob != null) {
                    startButton.isEnabled = JobUtils.instance.canApprove(currentJob, crewMember)
                    pauseButton.isEnabled = JobUtils.instance.canAssign(currentJob, crewMember)
                    completeButton.isEnabled = JobUtils.instance.canManageMember(currentJob, crewMember)
                    beginTravelButton.isEnabled = JobUtils.instance.canComplete(currentJob, crewMember)
                    endTravelButton.isEnabled = JobUtils.instance.canEditCrewMember(currentJob, crewMember)
                }
                // The listeners capture this bind's crewMember and read the job again at click
                // time.
                startButton.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View) {
                        JobActions.startCrew(this@CrewFragment.getJob(), crewMember, this@CrewFragment)
                    }
                })
                pauseButton.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View) {
                        JobActions.pauseCrew(this@CrewFragment.getJob(), crewMember, this@CrewFragment)
                    }

                })
                completeButton.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View) {
                        JobActions.completeCrew(this@CrewFragment.getJob(), crewMember, this@CrewFragment)
                    }

                })
                beginTravelButton.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View) {
                        JobActions.startTravelCrew(this@CrewFragment.getJob(), crewMember, this@CrewFragment)
                    }

                })
                endTravelButton.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View) {
                        JobActions.endTravelCrew(this@CrewFragment.getJob(), crewMember, this@CrewFragment)
                    }

                })
            }
        }
    }

    /**
     * Nested rather than inner, since header rows need nothing from the fragment.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView

        init {
            titleView = itemView.findViewById(R.id.title)
        }
    }

    companion object {}

    init {
        // Runs during construction, so userId is fixed for the fragment's lifetime and does not
        // follow later settings changes.
        userId = FAApplication.getSettings().getUserUuidOrMobile();
    }
}
