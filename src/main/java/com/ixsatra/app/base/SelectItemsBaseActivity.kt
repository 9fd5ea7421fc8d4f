package com.ixsatra.app.base

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixsatra.app.ui.foundation.FABaseActivity
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.SystemUtils
import com.ixsatra.app.utils.ViewUtils
import com.google.android.material.snackbar.Snackbar
import com.ixsatra.app.R

abstract class SelectItemsBaseActivity : FABaseActivity() {

    /**
     * The rows form a flattened tree in depth-first order. A row's descendants are the contiguous
     * rows after it with a greater level, and its parent is the nearest earlier row with a lower
     * level. The check cascades below depend on this ordering.
     */
    @JvmField
    var rows: ArrayList<Row> = ArrayList()
    protected var itemsAdapter: SelectedItemsAdapter? = null
        private set
    private var snackbar: Snackbar? = null
    private var recyclerView: RecyclerView? = null

    private val actionClickListener = View.OnClickListener { onSnackbarActionClick() }
    protected abstract fun onSnackbarActionClick()

    val handler = Handler()
    /**
     * Rebinds every row, because one toggle can change rows both above and below the clicked one.
     * It then shows or hides the bar to match.
     */
    val updateRunnable = Runnable {
        itemsAdapter?.notifyItemRangeChanged(0, rows.size)
        updateSnackbarVisibility()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_items)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SystemUtils.lockOrientationToRotation(this)
        }

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            subtitle = "SelectItemsBaseActivity"
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }

        findViewById<View>(R.id.emptyViewLabel).visibility = View.GONE
        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = LinearLayoutManager(this)

        itemsAdapter = SelectedItemsAdapter()
        recyclerView?.adapter = itemsAdapter
        createSnackbar()
    }

    override fun onResume() {
        super.onResume()
        // Re-evaluated on resume so the bar matches the current checked state.
        updateSnackbarVisibility()
    }

    protected open fun updateSnackbarVisibility() {
        // Determine which items are checked and show the floating bar if one or more items are checked
        val anyChecked = rows.any { it.isChecked }
        if (anyChecked) {
            showSnackbar()
        } else {
            dismissSnackbar()
        }
    }

    protected abstract fun onItemClicked(position: Int)

    protected fun setActionBarTitle(title: String?) {
        supportActionBar?.title = title
    }

    protected fun setActionBarSubtitle(subtitle: String?) {
        supportActionBar?.subtitle = subtitle
    }

    protected fun createSnackbar() {
        // Needs recyclerView, so onCreate calls this only after the list is set up. Without it no
        // snackbar is created, and show, dismiss and setSnackbarAction do nothing.
        val recycler = recyclerView ?: return

        // Created once with indefinite length. It is shown and dismissed only through the checked
        // state, never by a timeout.
        snackbar = Snackbar.make(recycler, "", Snackbar.LENGTH_INDEFINITE).apply {
            setAction("Action", actionClickListener)
            setActionTextColor(ContextCompat.getColor(applicationContext, R.color.nearlyWhite))
            // While the snackbar is shown, pad the bottom of the list by its height so
            // that no items are hidden behind it
            addCallback(object : Snackbar.Callback() {
                override fun onShown(sb: Snackbar) {
                    super.onShown(sb)
                    recycler.setPadding(0, 0, 0, sb.view.height)
                }

                override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    recycler.setPadding(0, 0, 0, 0)
                }
            })
        }
    }

    protected fun showSnackbar() {
        snackbar?.show()
    }

    protected fun dismissSnackbar() {
        snackbar?.dismiss()
    }

    protected fun setSnackbarAction(action: String?) {
        snackbar?.setAction(action, actionClickListener)
    }

    /**
     * Represents an entry in the list.
     */
    class Row {
        var title: String? = null
        var subtitle: String? = null
        var detail: String? = null
        @JvmField
        var isChecked = false
        var tag: String? = null
        var isEnabled = true
        var level = 0

        var isSelectable = false
        var isExpanded = false

        private val extras = HashMap<String, Any>()

        /**
         * Puts the object in the extras for the row. The extras are useful when you need
         * to attach extra data to a row.
         * @param key The key can be any string you want, but should be a unique key
         * @param data The data object to attach
         * @return the current row instance for fluency
         */
        fun putExtra(key: String, data: Any): Row {
            // A value already stored under the same key is replaced.
            extras[key] = data
            return this
        }

        /**
         * Returns the saved data from the given key or null if there was no data saved for the
         * key in the extras.
         * @param key the key used to store the data
         * @return returns the object that was stored in the extras or null
         */
        fun getExtra(key: String): Any? {
            return extras[key]
        }
    }

    interface RowHolderListener {
        /**
         * Notifies that the row has been clicked by the user
         * @param position The position in the dataset
         */
        fun onRowClicked(position: Int)

        /**
         * Notifies that the row has been checked by the user
         * @param position The position in the dataset
         */
        fun onRowChecked(position: Int)
    }

    class RowViewHolder(itemView: View, private val mListener: RowHolderListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private var position = 0
        val titleView: TextView = itemView.findViewById(R.id.title)
        val subtitleView = itemView.findViewById<TextView>(R.id.subtitle)
        val detailView = itemView.findViewById<TextView>(R.id.detail)
        val checkBox = itemView.findViewById<CheckBox>(R.id.checkbox)
        val iconView = itemView.findViewById<View>(R.id.icon)
        val indentView = itemView.findViewById<View>(R.id.indent)
        val guideView = itemView.findViewById<View>(R.id.guide)

        init {
            itemView.setOnClickListener(this)
            checkBox?.setOnClickListener(this)
        }

        /**
         * The position reported on click is the one last set here by onBindViewHolder.
         */
        fun setPosition(position: Int) {
            this.position = position
        }

        /**
         * A checkbox tap toggles the row's check state. A tap anywhere else on the row goes to
         * onItemClicked.
         */
        override fun onClick(v: View) {
            if (v.id == R.id.checkbox) {
                mListener.onRowChecked(position)
            } else {
                mListener.onRowClicked(position)
            }
        }
    }

    inner class SelectedItemsAdapter : RecyclerView.Adapter<RowViewHolder>(), RowHolderListener {
        private val selectedColor: Int
        private val unselectedColor: Int
        private val indentWidth: Int

        init {
            val resources = this@SelectItemsBaseActivity.resources
            selectedColor = ContextCompat.getColor(applicationContext, R.color.material_gray_700)
            ContextCompat.getColor(applicationContext, R.color.dark_grey)
            unselectedColor = ContextCompat.getColor(applicationContext, R.color.material_gray_300)
            indentWidth = resources.getDimension(R.dimen.row_indent_width).toInt()
        }

        override fun onRowClicked(position: Int) {
            onItemClicked(position)
        }

        /**
         * Flips the clicked row, copies the new state to its descendants, then updates ancestors.
         * For levels 0,1,1,0, clicking row 0 checks rows 0 to 2 and stops at row 3.
         */
        override fun onRowChecked(position: Int) {
            val checked = !rows[position].isChecked
            rows[position].isChecked = checked

            //Check if has children and modify their check status
            val rowLevel = rows[position].level
            var index = position + 1
            while (index < rows.size && rows[index].level > rowLevel) {
                // Disabled descendants keep their own state.
                if (rows[index].isEnabled) {
                    rows[index].isChecked = checked
                }
                index++
            }

            // Unchecking one row unchecks every ancestor up to level 0, since none of them still
            // has all children checked.
            if (!checked) {
                //We only need to deselect parents
                deselectAncestors(position)
            }
            if (checked) {
                //Check if has parents and modify their check status
                selectAncestors(position)
            }
            // Posted rather than run here, so the refresh happens after this click handler has
            // returned.
            handler.post(updateRunnable)
        }

        override fun getItemCount(): Int {
            return rows.size
        }

        /**
         * The view type is the row level, so holders are only reused for rows of the same level.
         */
        override fun getItemViewType(position: Int): Int {
            return rows[position].level
        }

        /**
         * Selects any ancestors if there exists an ancestor (direct or indirect) whose
         * children are all selected.
         * @param position the position of the current row to be checked
         */
        fun selectAncestors(position: Int) {
            //If the current position isn't checked, do not select any ancestors.
            //Do the below check here so the below recursive call does not have to be checked
            if (!rows[position].isChecked) return

            // A level 0 row finds no parent, which ends the recursion.
            val level = rows[position].level
            var parentIndex = -1
            //Get the index of the parent
            for (i in position - 1 downTo 0) {
                if (rows[i].level < level) {
                    parentIndex = i
                    break
                }
            }
            //Check if all parent's children are checked only if the index was found of at
            // least one parent
            if (parentIndex != -1) {
                //Check to see if all children of parent are checked
                //Loop through all children, if a child of the same level as the
                // current position isn't checked, return immediately
                var index = parentIndex + 1
                // Scans the parent's whole subtree but only compares rows at the clicked row's
                // level, i.e. the direct siblings. For a parent at index 2 with levels 1,2,1 at
                // indexes 3 to 5 and level 0 at 6, rows 3 and 5 are compared and row 4 is skipped.
                // An unchecked disabled sibling also keeps the parent unchecked.
                while (index < rows.size && rows[index].level >= level) {
                    if (rows[index].level == level &&
                            !rows[index].isChecked) {
                        return
                    }
                    index++
                }
                //If all children are checked, that means we can select
                // this parent
                rows[parentIndex].isChecked = true
                //We might need to select the ancestors of the parent we selected
                selectAncestors(parentIndex)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            val view: View
            // Levels 1 and 2 have their own layouts. Level 0 and any level above 2 use row_item_0.
            when (viewType) {
                1 -> {
                    view = LayoutInflater.from(parent.context).inflate(R.layout.row_item_1, parent, false)
                }
                2 -> {
                    view = LayoutInflater.from(parent.context).inflate(R.layout.row_item_2, parent, false)
                }
                else -> {
                    // Create a new view, which defines the UI of the list item
                    view = LayoutInflater.from(parent.context).inflate(R.layout.row_item_0, parent, false)
                }
            }
            return RowViewHolder(view, this)
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            val row = rows[position]
            holder.setPosition(position)
            holder.titleView.text = row.title
            holder.titleView.setTextColor(if (row.isEnabled) selectedColor else unselectedColor)

            holder.subtitleView?.let {
                if (row.subtitle.isNullOrEmpty()) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    it.text = row.subtitle
                    it.setTextColor(if (row.isEnabled) selectedColor else unselectedColor)
                }
            }

            holder.detailView?.let {
                if (row.detail.isNullOrEmpty()) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    it.text = row.detail
                    it.setTextColor(if (row.isEnabled) selectedColor else unselectedColor)
                }
            }

            if (row.isSelectable) {
                holder.checkBox?.visibility = View.VISIBLE
                holder.checkBox?.isChecked = row.isChecked
                holder.checkBox?.isEnabled = row.isEnabled
                if (!StringUtils.isBlank(row.tag)) {
                    holder.checkBox?.tag = row.tag
                }
            } else {
                holder.checkBox?.visibility = View.GONE
                holder.checkBox?.tag = null
            }

            holder.iconView?.let {
                if (row.isExpanded) {
                    it.visibility = View.VISIBLE
                    if (holder.indentView != null) {
                        ViewUtils.setMargins(holder.indentView, indentWidth, -1)
                        ViewUtils.setMargins(holder.guideView, indentWidth, -1)
                    }
                } else {
                    it.visibility = View.GONE
                    if (holder.indentView != null) {
                        ViewUtils.setMargins(holder.indentView, 0, -1)
                        ViewUtils.setMargins(holder.guideView, 0, -1)
                    }
                }
            }

            // INVISIBLE hides the indent but keeps its space. Rows above level 1 leave the indent
            // visibility as it is.
            if (row.level == 0) {
                //The indent of the first row in the list is hidden if it's level 0
                if (position == 0) {
                    holder.indentView?.visibility = View.INVISIBLE
                } else {
                    holder.indentView?.visibility = View.VISIBLE
                }
            } else if (row.level == 1) {
                //Hide the indent on the first row or directly below a level 0 row
                if (position == 0 || (position > 0 && rows[position - 1].level == 0)) {
                    holder.indentView?.visibility = View.INVISIBLE
                } else {
                    holder.indentView?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Deselects the ancestors of the row at the given position
         * @param position the position of the row that was deselected
         */
        fun deselectAncestors(position: Int) {
            // Recursion stops at a row with no lower-level row above it.
            val level = rows[position].level
            //Loop backwards until we reach a level lower than our current level
            for (i in position - 1 downTo 0) {
                if (rows[i].level < level) {
                    rows[i].isChecked = false
                    //We might need to deselect the ancestors of the parent we deselected
                    deselectAncestors(i)
                    break
                }
            }
        }
    }

    companion object
}
