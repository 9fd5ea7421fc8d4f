/*
 * Shows rows from a content URI in a RecyclerView and loads them through a CursorLoader whose
 * selection string is a JSON object of query parameters: the search text, a row limit, and
 * whatever subclasses add. restartLoader is the common entry point for reloads. It checks hasData
 * through updateViewsForData, creates the adapter if needed and restarts the loader.
 * onCreateLoader then builds the query, and onLoadFinished swaps the cursor and updates the count,
 * visibility and scroll position. Search submits, scan results, activity results, sync-success
 * events and scrolling to the bottom all lead into restartLoader, and when the host is a
 * ModelListActivity the selected uuid is kept in step with it.
 */
package com.ixsatra.app.base

import android.Manifest
import android.content.Intent
import android.database.Cursor
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixsatra.app.FAApplication
import com.ixsatra.app.FAConstants
import com.ixsatra.app.R
import com.ixsatra.app.data.adapters.CursorRecyclerViewAdapter
import com.ixsatra.app.intents.IntentGeneratorKt.scannerIntent
import com.ixsatra.app.jobs.JobBaseActivity
import com.ixsatra.app.listeners.OnModelChangeListener
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.SyncUtils
import com.ixsatra.app.utils.permissions.PermissionUtilsKt

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

import androidx.loader.content.Loader
import androidx.core.view.MenuItemCompat
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.loader.content.CursorLoader

/**
 * Subclasses supply the content URI, the adapter, the texts and extra query keys, and this class
 * runs the load cycle through its LoaderCallbacks implementation.
 */
abstract class ModelListFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    private var rootView: View? = null
    private var resultCountView: TextView? = null

    private var emptyLayout: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: CursorRecyclerViewAdapter<*>? = null

    /**
     * Reused across loads, so a key that addQueryParams puts stays in every later query unless a
     * subclass removes it; only "search" and "limit" are rewritten here on each load.
     */
    private val queryParams = JSONObject()
    private var menu: Menu? = null
    /**
     * Set true in onCreateView so the first onResume loads data, and also by activity results so
     * the next resume reloads again.
     */
    var needsReload: Boolean = false
    var isTwoPane: Boolean = false
        private set
    var selectedUuid: String? = null
    /**
     * Written by scrollToSelected; it holds -1 when the selected uuid is not in the current
     * cursor.
     */
    var selectedIndex: Int = 0
    var searchQuery: String? = null
    val hasCustomLayout: Boolean = id == R.id.list_custom_layout
    /**
     * Row cap sent as "limit"; it starts at 500 and grows by 500 with each loadNextPage, so the
     * first page asks for 500 rows and the next for 1000.
     */
    private var itemLimit = 500
    /**
     * Position to scroll to after the next load finishes; -1 means none is pending, and the
     * selected row is used instead.
     */
    private var pendingScrollIndex = -1

    /** Icon of the action menu item; subclasses may override it. */
    open val iconResId = R.drawable.ic_menu
    protected abstract fun getContentUri(): Uri
    protected abstract fun getEmptyTextRes(): Int
    protected abstract fun getCountPluralRes(): Int
    abstract fun shouldShowActionItem(): Boolean
    protected abstract fun createAdapter(): CursorRecyclerViewAdapter<*>?
    abstract fun addQueryParams(queryParams: JSONObject?)
    abstract fun hasData(): Boolean
    abstract fun getMenuTitle(): String

    /**
     * Whether expanding the search view shows the scan menu item.
     */
    abstract val isSearchEnabled: Boolean

    /**
     * Controls visibility of the search menu item.
     */
    abstract val isSearchVisible: Boolean

    /**
     * Controls visibility of the sync menu item.
     */
    abstract val isSyncVisible: Boolean
    abstract val loaderId: Int
    /**
     * Guards loadNextPage against repeated bottom-of-list triggers and is cleared in
     * onLoadFinished once a load with data arrives.
     */
    private var loadingMore = false
    private var searchView: SearchView? = null

    /** Stored search menu item, used to expand search from barcode scan result. */
    private var searchItem: MenuItem? = null

    /** Query applied to the search view when the options menu is created. */
    var pendingQuery: String? = null

    private var cacheMap: HashMap<Any?, Any?>? = null
    init {
        isTwoPane = arguments?.getBoolean("args_two_pane", false) == true
    }
    /**
     * If the camera permission is denied and the system will no longer show a rationale (the user
     * chose not to be asked again), a dialog is shown instead of a silent failure.
     */
    private val permissionLauncher = registerForActivityResult(
        RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) launchBarcodeScanner() else if (!shouldShowRequestPermissionRationale(
                Manifest.permission.CAMERA
            )
        ) PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(
            requireContext()
        ) {}
    }


    /**
     * Returns hasData(), and callers use the result to decide whether to load at all. When it is
     * false the list and the buttons bar are hidden, the generic no-data container is shown and
     * the per-query empty layout is hidden, so only one of the two empty states is visible.
     */
    private fun updateViewsForData(): Boolean {
        if (this.hasData()) {
            val listView = rootView?.findViewById<View?>(R.id.recycler_view)
            listView?.setVisibility(View.VISIBLE)
            val buttonsBar = rootView?.findViewById<View?>(R.id.buttons_bar_list)
            buttonsBar?.setVisibility(View.VISIBLE)
            val noDataContainer = rootView?.findViewById<View?>(R.id.no_data_container)
            noDataContainer?.setVisibility(View.GONE)
        } else {
            val listView = rootView?.findViewById<View?>(R.id.recycler_view)
            listView?.setVisibility(View.GONE)
            val buttonsBar = rootView?.findViewById<View?>(R.id.buttons_bar_list)
            buttonsBar?.setVisibility(View.GONE)
            val noDataContainer = rootView?.findViewById<View?>(R.id.no_data_container)
            noDataContainer?.setVisibility(View.VISIBLE)
            val noDataLabel = rootView?.findViewById<TextView?>(R.id.no_data_label)
            noDataLabel?.setText(getString(R.string.list_no_data))
            emptyLayout?.setVisibility(View.GONE)
            return false
        }
        return true
    }

    /**
     * Must run after rootView is inflated, because the casts on the lookups fail if a view is
     * missing; the progress bar starts invisible and is shown only while a loader is being
     * created.
     */
    protected fun initViews() {
        resultCountView = rootView?.findViewById<TextView?>(R.id.result_count) as TextView
        emptyLayout = rootView?.findViewById<LinearLayout?>(R.id.empty) as LinearLayout
        progressBar = rootView?.findViewById<ProgressBar?>(R.id.progressbar) as ProgressBar
        progressBar!!.setVisibility(View.INVISIBLE)

        val addBtn = rootView?.findViewById<TextView?>(R.id.btn_add)
        addBtn?.setText(getText(getEmptyTextRes()))
        recyclerView = rootView?.findViewById<RecyclerView?>(R.id.recycler_view) as RecyclerView
        setupRecyclerView(recyclerView!!)
        updateViewsForData()
    }

    override fun onResume() {
        super.onResume()
        // The registration check lets onResume run many times while registering the subscriber at
        // most once; onPause removes it, so sync events arrive only while the fragment is resumed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        this.updateViewsForData()
        // The activity's selection is taken as the source of truth on each resume, so a choice
        // made elsewhere while paused is picked up.
        if (this.activity is ModelListActivity) {
            selectedUuid = (this.activity as ModelListActivity?)!!.selectedUuid
        }
        if (needsReload) {
            reloadData()
            needsReload = false
        }
    }

    override fun onPause() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_modellist, container, false)
        // Re-read each time the view is created, so two-pane mode follows the current arguments.
        isTwoPane = arguments?.getBoolean("args_two_pane", false) == true

        if (this.activity is ModelListActivity) {
            selectedUuid = (this.activity as ModelListActivity?)!!.selectedUuid
        }
        // Views are bound only when attached to an activity; otherwise the view fields stay null
        // and the later calls through safe calls do nothing.
        if (this.activity != null) {
            initViews()
        }

        setHasOptionsMenu(true)
        needsReload = true

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clearing first removes any items already in the menu before main is inflated, so
        // rebuilding the menu after invalidateOptionsMenu does not duplicate items.
        menu.clear()
        inflater.inflate(R.menu.main, menu)
        // The clear_data item is used as the scan item; it starts hidden and is shown only while
        // the search view is expanded.
        menu.findItem(R.id.clear_data)?.setVisible(false)
        menu.findItem(R.id.menu_action_item)?.setVisible(this.shouldShowActionItem())


        val search = menu.findItem(R.id.search)
        search?.setVisible(this.isSearchVisible)

        menu.findItem(R.id.sync)?.setVisible(this.isSyncVisible)

        val info = menu.findItem(R.id.current_aircraft)
        if (info != null) {
            // Shown only when the host is a JobBaseActivity that reports it has an options menu;
            // any other host hides it.
            info.setVisible(this.activity is JobBaseActivity && (this.activity as JobBaseActivity).hasOptionsMenu())
        }

        menu.findItem(R.id.menu_action_item)?.setIcon(this.iconResId)
        menu.findItem(R.id.menu_action_item)?.setTitle(getMenuTitle())

        // Search wiring happens only when the search item is visible, so searchItem and searchView
        // stay null otherwise and scan results cannot expand search.
        if (this.isSearchVisible) setupSearchMenu(menu)
    }

    /** Cache and style the search menu item + wire up the SearchView listener. */
    private fun setupSearchMenu(menu: Menu) {
        this.menu = menu
        searchItem = menu.findItem(R.id.search)

        // Tint the search icon
        val ctx = context ?: FAApplication.getAppContext()
        val searchIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_search_v2)
        if (searchIcon != null) {
            searchIcon.setColorFilter(
                ContextCompat.getColor(ctx,R.color.search_icon),
                PorterDuff.Mode.SRC_ATOP
            )
        }
        searchItem?.setIcon(searchIcon)

        // Wire up the SearchView
        searchView = MenuItemCompat.getActionView(searchItem) as SearchView?
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Filtering happens only on submit, because onQueryTextChange does nothing. Returning
            // false keeps the SearchView's default submit handling.
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchQuery = query
                if (searchQuery != null) this@ModelListFragment.restartLoader(searchQuery)
                return false
            }

            override fun onQueryTextChange(query: String?): Boolean {
                return false
            }
        })

        // Apply a pending query
        if (pendingQuery != null) {
            // setQuery with submit set to true calls onQueryTextSubmit, which restarts the loader
            // with this query; pendingQuery is cleared so a later menu rebuild does not apply it
            // again.
            searchItem?.expandActionView()
            searchView?.setQuery(pendingQuery, true)
            pendingQuery = null
        }

        // Show the scan item only while the search view is expanded
        searchItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                if (this@ModelListFragment.isSearchEnabled) applyScanItemVisibility(true)
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // On collapse the menu is invalidated, which runs onCreateOptionsMenu again and
                // returns every item to its default visibility.
                if (this@ModelListFragment.isSearchEnabled) {
                    applyScanItemVisibility(false)
                    this@ModelListFragment.activity?.invalidateOptionsMenu()
                }
                return true
            }
        })
    }

    private fun launchBarcodeScanner() {
        // Request code 79 is matched in onActivityResult, where the scanned barcode becomes the
        // search query.
        startActivityForResult(scannerIntent(requireContext()), 79)
    }

    private fun applyScanItemVisibility(visible: Boolean) {
        val scanItem = menu?.findItem(R.id.clear_data)
        scanItem?.setVisible(visible)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            79 -> {
                // The scanner result is read from the "barcode" extra; without one, nothing
                // changes.
                val barcode: String? = data?.getStringExtra("barcode")
                if (barcode != null) {
                    searchItem?.expandActionView()
                    searchView?.setQuery(barcode, true)
                    this.restartLoader(barcode)
                }
            }
            // For these codes and 100, a nonzero result code is needed; code 101 reloads whatever
            // the result code is.
            98, 99 -> if (resultCode != 0) {
                this.needsReload = true
                this.restartLoader(searchQuery)
            }
            100 -> if (resultCode != 0) {
                // A returned "model_uuid" becomes the new selection for both this fragment and the
                // host activity, and an OnModelChangeListener host is told about the change before
                // the reload.
                val result = data?.getStringExtra("model_uuid")
                if (result != null) {
                    this.selectedUuid = result
                    if (this.activity is ModelListActivity) {
                        (this.activity as ModelListActivity?)!!.selectedUuid = result
                    }
                    if (this.activity is OnModelChangeListener) {
                        (this.activity as OnModelChangeListener?)!!.onModelChanged(result)
                    }
                }
                this.needsReload = true
                this.restartLoader(searchQuery)
            }
            101 -> {
                // The selection is cleared in both places, so the next onLoadFinished selects and
                // opens the first row again.
                this.selectedUuid = null
                if (this.activity is ModelListActivity) {
                    (this.activity as ModelListActivity?)!!.selectedUuid = null
                }
                this.needsReload = true
                this.restartLoader(searchQuery)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.clear_data -> {
                // If the camera permission is already granted, the callback starts the scanner;
                // otherwise permissionLauncher asks for it, and its result handler starts the
                // scanner or shows the denied dialog.
                PermissionUtilsKt.INSTANCE.requestPermission(
                    this.context, Manifest.permission.CAMERA, permissionLauncher
                ) { isGranted: Boolean -> if (isGranted) launchBarcodeScanner() }
            }
            R.id.sync -> {
                SyncUtils.checkAndStartSync(context)
            }
        }

        // Always falls through to the superclass, so the host can also handle the same items,
        // menu_action_item included.
        return super.onOptionsItemSelected(item)
    }

    fun reloadData() {
        this.restartLoader(searchQuery)
    }

    /**
     * The query is saved before the data check, so it is used by the next load even when this call
     * returns early. Returning early when hasData() is false leaves the no-data views in place and
     * starts no loader.
     */
    fun restartLoader(query: String?) {
        this.searchQuery = query
        if (!this.updateViewsForData()) return

        if (adapter == null) {
            adapter = this.createAdapter()
            recyclerView?.setAdapter(adapter)
        }
        val bundle = Bundle()

        // Restarted whether or not the adapter holds a cursor, so the new query and limit apply.
        this.activity?.getSupportLoaderManager()?.restartLoader(loaderId, bundle, this)
    }

    /**
     * Called from onDestroyView; subclasses may override it to drop their own cached values.
     */
    open fun clearCache() {
        if (cacheMap != null) {
            cacheMap!!.clear()
        }
    }

    /**
     * Delivered on the main thread, where the view updates done by restartLoader have to run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(syncMessage: SyncService.SyncMessage) {
        if (syncMessage.event == FAConstants.SYNC_EVENT.SYNC_SUCCESS) {
            this.restartLoader(searchQuery)
        }
    }


    override fun onCreateLoader(loaderId: Int, args: Bundle?): Loader<Cursor?> {
        // Shown at the start of every load and hidden again at the end of onLoadFinished.
        progressBar!!.setVisibility(View.VISIBLE)

        val uri: Uri? = getContentUri()

        try {
            // An empty or null query removes the key, so an earlier search does not keep filtering
            // the list after it is cleared.
            if (!StringUtils.isEmpty(searchQuery)) {
                queryParams.put("search", searchQuery)
            } else {
                queryParams.remove("search")
            }

            queryParams.put("limit", itemLimit)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        this.addQueryParams(queryParams)

        var context = getContext()
        if (context == null) {
            context = FAApplication.getAppContext()
        }

        // The JSON text of queryParams is passed as the selection string, with no projection,
        // selection arguments or sort order; getContentUri must not return null here.
        return CursorLoader(
            context, uri!!, null, queryParams.toString(), null, null
        )
    }

    fun loadNextPage() {
        if (!loadingMore) {
            loadingMore = true
            // For example, with 500 rows loaded the limit becomes 1000. The item count is read
            // while the adapter still holds the old cursor, so pendingScrollIndex is 500, the
            // first row of the new page.
            itemLimit += 500
            this.restartLoader(searchQuery)
            val itemCount = recyclerView?.getAdapter()?.getItemCount() ?: 0
            pendingScrollIndex = itemCount
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor?>) {
        adapter?.swapCursor(null)
    }

    override fun onLoadFinished(loader: Loader<Cursor?>, data: Cursor?) {
        // Results that arrive after the fragment is removed are dropped, and so is a null cursor.
        if (!this.isAdded || this.isDetached) return
        if (data == null) return

        val isDataAvailable = this.updateViewsForData()
        if (!isDataAvailable) return

        loadingMore = false

        if (emptyLayout != null) {
            // A query that returns zero rows shows the empty layout instead of the list; this is
            // separate from the no-data state of updateViewsForData.
            if (data.getCount() == 0) {
                emptyLayout!!.setVisibility(View.VISIBLE)
                recyclerView!!.setVisibility(View.GONE)
            } else {
                emptyLayout!!.setVisibility(View.INVISIBLE)
                recyclerView!!.setVisibility(View.VISIBLE)
            }
        }

        // With nothing selected, the first row's uuid becomes the selection for both this fragment
        // and a ModelListActivity host. After a 500 ms delay the host opens it, provided the
        // fragment is then still attached to a ModelListActivity.
        if (selectedUuid == null && data.getCount() > 0) {
            // select first item automatically
            data.moveToFirst()
            val uuidColumn = data.getColumnIndex("uuid")
            if (uuidColumn != -1) {
                val uuid = data.getString(uuidColumn)

                if (this.activity is ModelListActivity) {
                    (this.activity as ModelListActivity?)!!.selectedUuid = uuid
                    this.selectedUuid = uuid
                    Handler().postDelayed({
                        if (this@ModelListFragment.activity is ModelListActivity) {
                            (activity as ModelListActivity?)!!.openModel(this.selectedUuid)
                        }
                    }, 500)
                }
            }
        }

        if (adapter == null) {
            adapter = this.createAdapter()
            recyclerView?.setAdapter(adapter)
        }
        // The adapter is created here too, because the first load can finish before any
        // restartLoader call has set it up.
        adapter?.swapCursor(data)

        resultCountView?.setText(
            resources.getQuantityString(getCountPluralRes(), data.getCount(), data.getCount())
        )
        progressBar!!.setVisibility(View.INVISIBLE)

        val idx = pendingScrollIndex
        // A pending page scroll wins over the selection, so after paging the list shows the new
        // rows rather than jumping back to the selected one.
        if (idx > -1) {
            recyclerView?.scrollToPosition(idx)
            pendingScrollIndex = -1
        } else {
            scrollToSelected()
        }
    }

    /**
     * Walks the adapter's cursor from the first row, comparing the uuid column, and returns the
     * 0-based index of the first match. It returns -1 when there is no cursor, when the cursor is
     * empty or when no row matches, and it leaves the cursor moved.
     */
    open fun findPositionByUuid(modelUUid: String): Int? {
        val cursor = adapter?.getCursor()
        if (cursor == null || !cursor.moveToFirst()) {
            return -1
        }
        val uuidColumn = cursor.getColumnIndex("uuid")
        var idx = 0
        while (true) {
            if (modelUUid == cursor.getString(uuidColumn)) return idx
            if (!cursor.moveToNext()) {
                break
            }
            idx++
        }

        return -1
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        recyclerView.setLayoutManager(LinearLayoutManager(getContext()))

        val context = getContext()
        if (context != null) {
            val divider = DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL)
            divider.setDrawable(context.getDrawable(R.drawable.recyclerview_divider)!!)
            recyclerView.addItemDecoration(divider)
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                // A value of false from canScrollVertically(1) means the list cannot scroll
                // further down. Together with the idle state, this asks for the next page only
                // once scrolling has stopped at the bottom.
                if (!rv.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    this@ModelListFragment.loadNextPage()
                }
            }
        })
    }

    open fun scrollToSelected() {
        if (selectedUuid == null) return

        // Uses -1 when the lookup returns null, and stores the position in selectedIndex even when
        // the row is not found.
        val position: Int = findPositionByUuid(selectedUuid!!) ?: -1
        selectedIndex = position

        if (position >= 0) recyclerView?.scrollToPosition(position)
    }


    companion object
}
