/*
 * Gives activities a shared shell: a toolbar, an optional navigation drawer and an optional detail
 * pane. init() builds it from onCreate, and onResume rebuilds it when the screen width changes.
 * Subclasses supply the titles, say whether they want a drawer, and get onPreInit before the
 * layout is set and onPostInit after the views are bound. A drawer pick either starts another
 * screen and finishes this one, or reopens the drawer when nothing is launched. From its first
 * resume until onDestroy the activity is on the default EventBus, and it refreshes its data and
 * titles when a sync succeeds.
 */
package com.ixsatra.app.base

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.ixsatra.app.Actions
import com.ixsatra.app.AnalyticSingleton
import com.ixsatra.app.FAApplication
import com.ixsatra.app.FAConstants
import com.ixsatra.app.R
import com.ixsatra.app.clockedTimes.ClockedTimeListActivity
import com.ixsatra.app.data.Selected
import com.ixsatra.app.intents.IntentGeneratorKt.assetListIntent
import com.ixsatra.app.intents.IntentGeneratorKt.customerListIntent
import com.ixsatra.app.intents.IntentGeneratorKt.itemListIntent
import com.ixsatra.app.intents.IntentGeneratorKt.taskListIntent
import com.ixsatra.app.jobs.JobBaseActivity
import com.ixsatra.app.jobs.JobOverviewActivity
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.timesheets.TimeSheetsActivity
import com.ixsatra.app.ui.SettingsActivity
import com.ixsatra.app.utils.SyncUtils
import com.ixsatra.app.utils.SystemUtils
import com.google.android.material.navigation.NavigationView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The class is its own drawer item listener, so init() passes this to the NavigationView and every
 * subclass shares the same drawer targets.
 */
abstract class BaseActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private var toolbar: Toolbar? = null
    private var navigationView: NavigationView? = null
    private var headerView: View? = null
    private var drawerLayout: DrawerLayout? = null
    /**
     * Recomputed at the end of every init(), so it always matches the layout that is currently
     * inflated.
     */
    private var hasDetailPane: Boolean = false
    /**
     * Width in pixels at the last init(). It stays zero only until the first init(), and the zero
     * guard in onResume relies on that.
     */
    private var screenWidth = 0
    /**
     * Set once the header texts are written. onResume clears it before a rebuild so the new header
     * view gets bound.
     */
    private var headerBound = false

    /**
     * Called last in init(), once the toolbar, drawer and detail-pane check are done, so
     * subclasses can look up views here. It runs again on each width-triggered rebuild.
     */
    abstract fun onPostInit()

    /**
     * Read once per init(), before setContentView, to choose between the two base layouts.
     */
    open fun useAlternateLayout(): Boolean = false

    protected fun isDetailPane(): Boolean = hasDetailPane

    abstract fun getTitleText(): String?
    abstract fun getSubtitleText(): String?
    abstract fun hasNavigationDrawer(): Boolean
    abstract fun refreshData()

    /**
     * Order matters here. The toolbar must become the support action bar before the titles are
     * set, because supportActionBar is null until then and the titles would be skipped.
     * drawerLayout and toolbar must also be assigned before setupDrawer builds its toggle from
     * them.
     */
    fun init() {
        screenWidth = resources.displayMetrics.widthPixels
        onPreInit()

        setContentView(if (useAlternateLayout()) R.layout.base_activity_alternate_layout else R.layout.base_activity)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        updateActionBarTitles()

        navigationView = findViewById(R.id.nav_view)

        val hasNavigationDrawer = hasNavigationDrawer()
        if (hasNavigationDrawer) {
            navigationView?.setNavigationItemSelectedListener(this)
            navigationView?.itemIconTintList = null
            headerView = navigationView?.getHeaderView(0)
            drawerLayout = findViewById(R.id.base_activity)
            setupDrawer()
        } else {
            navigationView?.visibility = View.GONE
            toolbar?.setNavigationOnClickListener { onBackPressed() }
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        hasDetailPane = findViewById<View?>(R.id.container_detail) != null

        onPostInit()
    }

    /**
     * Runs before setContentView, so none of the base views can be found yet.
     */
    open fun onPreInit() {}

    fun updateActionBarTitles() {
        supportActionBar?.title = getTitleText()
        supportActionBar?.subtitle = getSubtitleText()
    }

    /**
     * Each branch either sets targetIntent, calls finish(), or does nothing. A non-null intent is
     * launched and this activity is finished; otherwise the drawer is reopened. Returning false
     * keeps the tapped item from being shown as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        var targetIntent: Intent? = null
        // -1 means a plain startActivity. Only the settings branch sets a request code.
        var requestCode = -1

        when (item.itemId) {

            R.id.nav_timesheet -> targetIntent = Intent(applicationContext, TimeSheetsActivity::class.java)
            R.id.nav_time_list -> targetIntent = Intent(applicationContext, ClockedTimeListActivity::class.java)
            // With a selected job and a detail pane, finishing returns to the screen below;
            // without a pane, the job overview is opened. With no selected job, targetIntent stays
            // null and the drawer reopens.
            R.id.nav_current_job -> if (Selected.selectedJob != null) {
                if (findViewById<View?>(R.id.container_detail) != null) {
                    finish()
                } else {
                    targetIntent = Intent(applicationContext, JobOverviewActivity::class.java)
                }
            }
            R.id.nav_jobs -> {
                AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_JOBS)
                finish()
            }
            R.id.nav_assets -> {
                AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_ASSETS)
                targetIntent = assetListIntent(this, null, null, true)
            }
            R.id.nav_customers -> {
                AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_CUSTOMERS)
                targetIntent = customerListIntent(this, null, true)
            }
            R.id.nav_items -> {
                AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_ITEMS)
                targetIntent = itemListIntent(this, true)
            }
            R.id.nav_tasks -> {
                AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_TASKS)
                targetIntent = taskListIntent(this, null, true)
            }
            R.id.nav_settings -> {
                targetIntent = Intent(applicationContext, SettingsActivity::class.java)
                // Settings are opened for a result
                requestCode = 95
            }
            R.id.nav_forms -> {
                // Tries the forms app through its URL scheme. startActivity throws when no app
                // handles the scheme. This branch leaves targetIntent null, so the drawer stays
                // open.
                val formsSchemaIntent = Intent(Intent.ACTION_VIEW, Uri.parse("faprontoforms://x-callback-url/open?"))
                try {
                    startActivity(formsSchemaIntent)
                } catch (e: Exception) {
                    // Forms app not available, open its store page instead
                    val formsUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixsatra.forms"))
                    startActivity(formsUrlIntent)
                }
            }
        }

        if (targetIntent != null) {

            if (requestCode != -1)
                startActivityForResult(targetIntent, requestCode)
            else
                startActivity(targetIntent)

            finish()
        } else {
            // Reached for forms, jobs, and a current-job tap that launched nothing.
            openDrawer()
        }

        return false
    }

    /**
     * Looks the DrawerLayout up again instead of using drawerLayout, and opens the left drawer
     * with animation.
     */
    protected open fun openDrawer() {
        (findViewById<View>(R.id.base_activity) as DrawerLayout).openDrawer(Gravity.LEFT, true)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so that the dont_move/go_down pair applies to the transition started
        // by back.
        overridePendingTransition(R.anim.dont_move, R.anim.go_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView
        // Orientation is locked before super.onCreate, and init() runs after it, once the window
        // can take content.
        SystemUtils.lockOrientationToRotation(this)
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.blank, menu)
        return true
    }

    override fun onDestroy() {
        // The isRegistered check covers activities that were destroyed without ever being resumed,
        // which never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only action_sync is consumed here. Every other id goes to the superclass.
        if (item.itemId == R.id.action_sync) {
            SyncUtils.checkAndStartSync(this)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Records which activity was resumed last, by its name relative to the package.
        FAApplication.currentActivityName = localClassName

        // Rebuild the layout when the screen width has changed
        if (screenWidth > 0 && screenWidth != resources.displayMetrics.widthPixels) {
            // For example, 1080 at the last init() and 1920 now: the width is stored, the header
            // flag is cleared so the new header view gets the names, and the whole layout is
            // rebuilt.
            screenWidth = resources.displayMetrics.widthPixels
            headerBound = false
            init()
        }
        // EventBus rejects a second registration, and onResume runs on every return. Registration
        // lasts until onDestroy, so events also arrive while the activity is paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Settings may have changed while another screen was open, so the drawer items are
        // re-evaluated on every resume.
        if (hasNavigationDrawer()) {
            updateFormsMenuItem()
            updateTimeListMenuItem()
            updateTimeSheetsMenuItem()
            updateJobMenuTitle()
        }
        updateActionBarTitles()
    }

    /**
     * MAIN thread mode delivers on the UI thread, so views can be updated directly. A null event
     * or an unlisted kind does nothing.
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

            // Only activities that are JobBaseActivity subclasses react to job actions.
            FAConstants.SYNC_EVENT.JOB_ACTION ->
                if (this is JobBaseActivity) {
                    this.updateMenuIcon()
                }

            else -> {}
        }
    }

    /**
     * Used only for activities that persist across reboots. It locks the orientation itself, and
     * super then routes into onCreate(Bundle?).
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        SystemUtils.lockOrientationToRotation(this)
        super.onCreate(savedInstanceState, persistentState)
    }

    /**
     * Called from init() only when a drawer is wanted, so headerView and drawerLayout are set by
     * then.
     */
    private fun setupDrawer() {
        bindDrawerHeader()
        updateJobMenuTitle()
        updateFormsMenuItem()
        updateTimeListMenuItem()
        updateTimeSheetsMenuItem()

        // Passing the toolbar lets the toggle own its navigation icon. The listener keeps the icon
        // in step with drawer slides.
        val toggle = object : ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
            }
        }
        drawerLayout?.addDrawerListener(toggle)
        // Sets the icon to match the drawer's current open or closed state after the build.
        toggle.syncState()
    }

    private fun bindDrawerHeader() {
        // Header text is written at most once per layout build. Without a drawer, headerView
        // is null and nothing is bound.
        if (headerBound) return
        val header = headerView ?: return
        val nameView = header.findViewById<TextView>(R.id.nav_header_name)
        nameView.text = FAApplication.getSettings().realName
        val usernameView = header.findViewById<TextView>(R.id.nav_header_email)
        usernameView.text = FAApplication.getSettings().userName
        headerBound = true
    }

    /**
     * A job from FAApplication.getCurrentJob() wins over Selected.selectedJob. When neither is
     * set, the item shows the no-job string.
     */
    private fun updateJobMenuTitle() {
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

    /**
     * Shown only when the timesheets-on-mobile setting is on. A layout without this item is
     * skipped.
     */
    private fun updateTimeSheetsMenuItem() {
        val timeSheetsItem = navigationView?.menu?.findItem(R.id.nav_timesheet)
        timeSheetsItem?.let {
            it.isVisible = FAApplication.getSettings().isTimesheetsOnMobile
        }
    }

    /**
     * Shown only when the clock-in/out setting is on.
     */
    private fun updateTimeListMenuItem() {
        val timeListItem = navigationView?.menu?.findItem(R.id.nav_time_list)
        timeListItem?.let {
            it.isVisible = FAApplication.getSettings().isCicoEnabled
        }
    }

    /**
     * Hidden when the forms setting is off. Otherwise the title depends on whether the forms
     * package is installed, matching the store fallback in onNavigationItemSelected.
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
