/*
 * Gives job activities a shared toolbar, optional navigation drawer and optional detail pane,
 * built by init() from onCreate and rebuilt in onResume when the screen width changes. Subclasses
 * supply the titles, choose whether to have a drawer, and get onPostInit once the views are bound.
 * Drawer item clicks go to this, so their handling comes from the FAJobBaseActivity superclass.
 * While registered on the default EventBus, a successful sync reloads the subclass data and
 * refreshes the titles. The drawer's job, forms, time-list and timesheet items follow the current
 * settings on each resume.
 */
package com.ixsatra.app.base

import android.os.Bundle
import android.os.PersistableBundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.ixsatra.app.FAApplication
import com.ixsatra.app.FAConstants
import com.ixsatra.app.R
import com.ixsatra.app.data.Selected
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.ui.foundation.FAJobBaseActivity
import com.ixsatra.app.utils.SyncUtils
import com.ixsatra.app.utils.SystemUtils
import com.google.android.material.navigation.NavigationView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * init() passes this as the NavigationView item listener, which compiles only because
 * FAJobBaseActivity supplies that interface.
 */
abstract class BaseActivityOld : FAJobBaseActivity() {

    private var toolbar: Toolbar? = null
    private var navigationView: NavigationView? = null
    private var headerView: View? = null
    private var drawerLayout: DrawerLayout? = null
    /**
     * Recomputed at the end of each init() from the inflated layout.
     */
    private var hasDetailPane = false
    /**
     * Captured in onCreate after super.onCreate and refreshed in onResume. init() never touches
     * it.
     */
    private var screenWidth = 0
    /**
     * Cleared by init() whenever a drawer header is fetched, so each new header view gets its
     * names once.
     */
    private var headerBound = false

    abstract fun onPostInit()

    protected fun isDetailPane(): Boolean = hasDetailPane

    abstract fun getTitleText(): String?
    abstract fun getSubtitleText(): String?
    abstract fun hasNavigationDrawer(): Boolean
    abstract fun refreshData()

    /**
     * The support action bar is set before the titles because supportActionBar is null until then.
     * drawerLayout and toolbar are assigned before setupDrawer uses them.
     */
    fun init() {
        setContentView(R.layout.base_activity)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        updateActionBarTitles()

        navigationView = findViewById(R.id.nav_view)

        val hasNavigationDrawer = hasNavigationDrawer()
        if (hasNavigationDrawer) {
            navigationView?.setNavigationItemSelectedListener(this)
            navigationView?.itemIconTintList = null
            headerView = navigationView?.getHeaderView(0)
            // A rebuild produces a new header view, so the bound flag must start over with it.
            headerBound = false
            drawerLayout = findViewById(R.id.base_activity)
            setupDrawer()
        } else {
            // Without a drawer, the toolbar shows an up arrow that behaves like back.
            navigationView?.visibility = View.GONE
            toolbar?.setNavigationOnClickListener { onBackPressed() }
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        hasDetailPane = findViewById<View?>(R.id.container_detail) != null

        // Runs last, so subclasses can find every view; it repeats on each rebuild.
        onPostInit()
    }

    fun updateActionBarTitles() {
        supportActionBar?.title = getTitleText()
        supportActionBar?.subtitle = getSubtitleText()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applied after super so that the dont_move/go_down pair animates the back transition.
        overridePendingTransition(R.anim.dont_move, R.anim.go_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView
        super.onCreate(savedInstanceState)
        // This width is the baseline that onResume compares against.
        screenWidth = resources.displayMetrics.widthPixels
        init()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.blank, menu)
        return true
    }

    /**
     * The isRegistered check handles destruction before any resume.
     */
    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_sync) {
            SyncUtils.checkAndStartSync(this)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Rebuild the layout when the screen width has changed
        if (screenWidth > 0 && screenWidth != resources.displayMetrics.widthPixels) {
            // For example, 720 stored and 1280 now: the new width is kept and the layout rebuilt,
            // which reruns onPostInit.
            screenWidth = resources.displayMetrics.widthPixels
            init()
        }
        // A second EventBus registration is rejected, and this runs on every resume. The
        // registration stays until onDestroy, including while paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (hasNavigationDrawer()) {
            updateFormsMenuItem()
            updateTimeListMenuItem()
            updateTimeSheetsMenuItem()
            updateJobMenuTitle()
        }
        updateActionBarTitles()
    }

    /**
     * Delivered on the UI thread. Null events and any event other than SYNC_SUCCESS are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSyncEvent(event: SyncService.SyncMessage) {
        val syncEvent = event.event
        if (syncEvent != null) when (syncEvent) {
            FAConstants.SYNC_EVENT.SYNC_SUCCESS -> {
                refreshData()
                updateActionBarTitles()
                updateJobMenuTitle()
            }
            else -> {}
        }
    }

    /**
     * The persistable-state overload gets the width capture and init() from onCreate(Bundle?),
     * which super calls.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    /**
     * Called only from the drawer branch of init(), after headerView and drawerLayout are set.
     */
    private fun setupDrawer() {
        bindDrawerHeader()
        updateJobMenuTitle()
        updateFormsMenuItem()
        updateTimeListMenuItem()
        updateTimeSheetsMenuItem()

        // Tying the toggle to the toolbar gives it the navigation icon, and the listener animates
        // that icon as the drawer slides.
        val toggle = object : ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
            }
        }
        drawerLayout?.addDrawerListener(toggle)
        toggle.syncState()
    }

    private fun bindDrawerHeader() {
        // Header is bound once per header view, and only when a drawer header exists.
        if (headerBound) return
        val header = headerView ?: return
        val nameView = header.findViewById<TextView>(R.id.nav_header_name)
        nameView.text = FAApplication.getSettings().realName
        val usernameView = header.findViewById<TextView>(R.id.nav_header_email)
        usernameView.text = FAApplication.getSettings().userName
        headerBound = true
    }

    /**
     * Public, so other classes can ask for the title refresh. The current job from FAApplication
     * takes priority over Selected.selectedJob.
     */
    fun updateJobMenuTitle() {
        val job = FAApplication.getCurrentJob() ?: Selected.selectedJob
        val currentJob = navigationView?.menu?.findItem(R.id.nav_current_job)
        if (job == null) {
            currentJob?.let {
                it.title = getString(R.string.general_no_job)
            }
        } else {
            currentJob?.let {
                it.title = job.getTitleWithDate(this)
            }
        }
    }

    private fun updateTimeSheetsMenuItem() {
        val timeSheetsItem = navigationView?.menu?.findItem(R.id.nav_timesheet)
        timeSheetsItem?.let {
            it.isVisible = FAApplication.getSettings().isTimesheetsOnMobile
        }
    }

    /**
     * Visible only when the clock-in/out setting is on.
     */
    private fun updateTimeListMenuItem() {
        val timeListItem = navigationView?.menu?.findItem(R.id.nav_time_list)
        timeListItem?.let {
            it.isVisible = FAApplication.getSettings().isCicoEnabled
        }
    }

    /**
     * Hidden when the forms setting is off. When it is on, the title shows either the open text or
     * the install text, depending on whether the forms package is installed.
     */
    private fun updateFormsMenuItem() {
        val formsItem = navigationView?.menu?.findItem(R.id.nav_forms)
        formsItem?.let {
            if (FAApplication.getSettings().isProntoFormsEnabled) {
                if (SystemUtils.isPackageInstalled(this, FAConstants.formsPackage)) {
                    it.title = getString(R.string.nav_menu_forms)
                } else {
                    it.title = getString(R.string.nav_menu_install_forms)
                }
                it.isVisible = true
            } else {
                it.isVisible = false
            }
        }
    }
}
