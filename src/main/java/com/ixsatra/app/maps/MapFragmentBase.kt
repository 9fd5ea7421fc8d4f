/*
 * Hosts a Google map with a bottom sheet, an optional overlay, a map-type button and a locate
 * button, and serves as the base class for map screens. onCreateView inflates the layout and
 * creates the handler, then onViewCreated finds the MapView, forwards lifecycle calls to it and
 * gets the map through onMapReady. Showing or hiding the sheet or overlay goes through
 * updatePadding, which sets a target bottom padding; a runnable on the handler then steps the
 * map's padding toward that target. Sync events reach onEvent only between onResume and onPause,
 * and a success is passed to onSyncSuccess.
 */
package com.ixsatra.app.maps

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.ixsatra.app.FAConstants
import com.ixsatra.app.R
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.utils.SyncUtils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Subclasses can override onSyncSuccess, onLocate and onClick to add their own behaviour on top of
 * this shared map, sheet and button handling.
 */
open class MapFragmentBase : Fragment(), OnMapReadyCallback, View.OnClickListener {
    var rootView: View? = null
        private set
    /**
     * Stays null until onViewCreated finds it, and every lifecycle forward checks for null, so
     * calls made before then are skipped.
     */
    private var mapView: MapView? = null
    /**
     * Set in onMapReady, and each use checks for null, so map actions taken before the map is
     * ready do nothing.
     */
    var googleMap: GoogleMap? = null
        private set
    var bottomSheetBehavior: BottomSheetBehavior<View>? = null
        private set
    var bottomSheetContainer: ViewGroup? = null
        private set
    private var locateFab: FloatingActionButton? = null
    private var optionsFab: FloatingActionButton? = null
    var overlayView: View? = null
        private set
    /**
     * showOverlay returns at once while this is false; hideOverlay does not check it.
     */
    var overlayEnabled: Boolean = false
    /**
     * While true, tapping the sheet container no longer switches it between collapsed and
     * expanded.
     */
    var sheetInteractive: Boolean = false
        private set

    /**
     * Modes for updatePadding: hidden gives 0 padding, sheet gives peek height plus 32 dp, overlay
     * gives 48 dp.
     */
    private val stateHidden: Int = 0
    private val stateSheet: Int = 1
    private val stateOverlay: Int = 2

    /**
     * Created in onCreateView on the thread that runs it, and carries the expand and padding
     * runnables; posts made before then are skipped.
     */
    var handler: Handler? = null
        private set
    /**
     * Current bottom map padding in pixels, moved toward targetMapPadding by paddingRunnable.
     */
    var mapPadding: Int = 0
    var targetMapPadding: Int = 0
        private set
    /**
     * Read from display metrics in onViewCreated; before that the padding step falls back to 10
     * px.
     */
    var density: Float = 1f
        private set

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Inflates main_menu only if the refresh item is not already in the menu, so the items are
        // not added twice.
        if (menu.findItem(R.id.menu_refresh) == null) {
            inflater.inflate(R.menu.main_menu, menu)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.map_base, container, false)
        this.rootView = view
        // The options button must be in map_base, since the next line dereferences it with !!.
        optionsFab = if (view != null) view.findViewById(R.id.map_options_fab) else null
        optionsFab!!.setOnClickListener(this)
        handler = Handler()
        setHasOptionsMenu(true)
        // The fallback to super is used only if inflation returned null.
        return rootView ?: super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mapView != null) {
            mapView!!.onDestroy()
        }
    }

    /**
     * Only SYNC_SUCCESS leads to an action; every other sync event and a null event are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SyncService.SyncMessage) {
        if (event.syncEvent != null) {
            when (event.syncEvent) {
                FAConstants.SYNC_EVENT.SYNC_SUCCESS -> onSyncSuccess()
                else -> {
                }
            }
        }
    }

    /**
     * Does nothing here; subclasses override it to reload after a successful sync.
     */
    open fun onSyncSuccess() {}

    override fun onLowMemory() {
        super.onLowMemory()
        if (mapView != null) {
            mapView!!.onLowMemory()
        }
    }

    /**
     * Stores the map for the type dialog, padding and slide code, and turns on the zoom buttons.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        val settings = if (googleMap != null) googleMap.uiSettings else null
        if (settings != null) {
            settings.setZoomControlsEnabled(true)
        }
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so nothing happens.
        when (if (v != null) v.getId() else null) {
            R.id.map_options_fab -> showMapOptionsDialog()
            R.id.map_locate_fab -> onLocate()
            R.id.map_sheet_cancel -> hideBottomSheetContainer()
        }
    }

    /** The locate button, shown while a marker is selected: the camera goes back to it. */
    open fun onLocate() {}

    /**
     * The list position picks the type: 0 normal, 1 satellite, 2 hybrid; if the map is not ready
     * yet, the choice is dropped.
     */
    private fun showMapOptionsDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.map_options_title)
        builder.setItems(arrayOf<CharSequence>(getString(R.string.map_normal),
                getString(R.string.map_satellite),
                getString(R.string.map_hybrid))) { dialog, which ->
            when (which) {
                0 -> if (googleMap != null) {
                    googleMap!!.setMapType(GoogleMap.MAP_TYPE_NORMAL)
                }

                1 -> if (googleMap != null) {
                    googleMap!!.setMapType(GoogleMap.MAP_TYPE_SATELLITE)
                }

                2 -> if (googleMap != null) {
                    googleMap!!.setMapType(GoogleMap.MAP_TYPE_HYBRID)
                }
            }
        }
        builder.create().show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // Refresh starts the sync check, but the result still comes from super, so the item is
            // not marked as consumed here.
            R.id.menu_refresh -> SyncUtils.checkAndStartSync(context)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Registration is paired with onResume; the isRegistered checks stop EventBus from
        // throwing when a subscriber registers twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        if (mapView != null) {
            mapView!!.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (mapView != null) {
            mapView!!.onResume()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mapView != null) {
            mapView!!.onSaveInstanceState(outState)
        }
    }

    override fun onStart() {
        super.onStart()
        if (mapView != null) {
            mapView!!.onStart()
        }
    }

    override fun onStop() {
        super.onStop()
        if (mapView != null) {
            mapView!!.onStop()
        }
    }

    /**
     * MapView.onCreate must get the saved state before getMapAsync; the locate button must exist,
     * since it is dereferenced with !!.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        density = resources.displayMetrics.density
        mapView = if (rootView != null) rootView!!.findViewById(R.id.map_view) as MapView? else null
        if (mapView != null) {
            mapView!!.onCreate(savedInstanceState)
        }
        if (mapView != null) {
            mapView!!.getMapAsync(this)
        }
        locateFab = if (rootView != null) rootView!!.findViewById(R.id.map_locate_fab) else null
        locateFab!!.setOnClickListener(this)
        if (view is ViewGroup) {
            // The peek height is 60 dp, so at density 2 it is 120 px; the sheet starts hidden and
            // this callback drives the map padding while it slides.
            bottomSheetContainer = view.findViewById(R.id.map_bottom_sheet) as ViewGroup
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer!!)
            bottomSheetBehavior?.setPeekHeight((resources.displayMetrics.density * 60.0).toInt())
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
            bottomSheetBehavior?.setBottomSheetCallback(bottomSheetCallback)
            bottomSheetBehavior?.setHideable(false)
            if (bottomSheetContainer != null) {
                // Tapping the sheet toggles it between collapsed and expanded
                bottomSheetContainer!!.setOnClickListener(View.OnClickListener {
                    if (!sheetInteractive) {
                        // A null state or any state other than collapsed or expanded, such as one
                        // while dragging, leaves the tap with no effect.
                        val state = if (bottomSheetBehavior != null) bottomSheetBehavior!!.state else null
                        if (state != null && state == BottomSheetBehavior.STATE_COLLAPSED) {
                            if (bottomSheetBehavior != null) {
                                bottomSheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED)
                            }
                        } else if (state != null && state == BottomSheetBehavior.STATE_EXPANDED) {
                            if (bottomSheetBehavior != null) {
                                bottomSheetBehavior!!.setState(BottomSheetBehavior.STATE_COLLAPSED)
                            }
                        }
                    }
                })
            }
            val bottomSheetCancelButton = view.findViewById(R.id.map_sheet_cancel) as LinearLayout?
            if (bottomSheetCancelButton != null) {
                bottomSheetCancelButton.setOnClickListener(this)
            }
            // The sheet's buttons go to onClick too, where each map screen handles its own.
            for (id in intArrayOf(R.id.action, R.id.mNavButton, R.id.schedule_button)) {
                view.findViewById<View>(id)?.setOnClickListener(this)
            }
        }
        // May be null if the layout has no overlay; every overlay method checks for null before
        // using it.
        overlayView = if (rootView != null) rootView!!.findViewById(R.id.map_layout_overlay) else null
    }

    fun openDirections(coords: LatLng?) {
        if (coords == null) {
            return
        }
        val directionsUri = "http://maps.google" + ".com/maps?daddr=@" + coords.latitude + "," + coords.longitude
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(directionsUri))
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        startActivity(intent)
    }

    /**
     * This still makes the sheet visible and slides it up, but leaves it collapsed and posts no
     * expand.
     */
    fun collapseBottomSheet() {
        showBottomSheet(false)
    }

    /**
     * The visible check stops the slide-up from replaying when the overlay is already showing.
     */
    protected fun showOverlay() {
        if (!overlayEnabled) return
        if (overlayView != null && overlayView!!.visibility == View.VISIBLE) return
        if (overlayView != null) {
            overlayView!!.visibility = View.VISIBLE
        }
        if (overlayView != null) {
            overlayView!!.startAnimation(AnimationUtils.loadAnimation(activity,
                    R.anim.slide_up))
        }
        updatePadding(stateOverlay)
    }

    /**
     * The padding target goes to 0 even if the bottom sheet is still shown.
     */
    protected fun hideOverlay() {
        if (overlayView != null) {
            overlayView!!.startAnimation(AnimationUtils.loadAnimation(
                    activity, R.anim.slide_down))
        }
        if (overlayView != null) {
            overlayView!!.visibility = View.GONE
        }
        updatePadding(stateHidden)
    }

    /**
     * The sheet always starts collapsed at the peek height, and the map padding target becomes
     * peek plus 32 dp; when asked to, it expands 1000 ms later.
     */
    fun showBottomSheet(shouldExpand: Boolean) {
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior!!.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }
        if (bottomSheetContainer != null) {
            bottomSheetContainer!!.visibility = View.VISIBLE
        }
        if (bottomSheetContainer != null) {
            bottomSheetContainer!!.startAnimation(AnimationUtils.loadAnimation(
                    activity, R.anim.slide_up))
        }
        updatePadding(stateSheet)
        if (shouldExpand) {
            // This is posted to the handler field, so hideBottomSheetContainer can remove it
            // before the 1000 ms pass.
            handler?.postDelayed(expandRunnable, 1000)
        }
    }

    /**
     * It sets the container visible again before expanding, so the sheet shows even if it was
     * hidden in between.
     */
    private val expandRunnable: Runnable = object : Runnable {
        override fun run() {
            if (bottomSheetContainer != null) {
                bottomSheetContainer!!.visibility = View.VISIBLE
            }
            if (bottomSheetBehavior != null) {
                bottomSheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        }
    }

    /**
     * The slide-down plays only if the sheet was visible; padding then returns to the overlay's 48
     * dp if the overlay is showing, otherwise to 0.
     */
    fun hideBottomSheetContainer() {
        handler?.removeCallbacks(expandRunnable)
        if (bottomSheetContainer != null && bottomSheetContainer!!.visibility == View.VISIBLE) {
            if (bottomSheetContainer != null) {
                bottomSheetContainer!!.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_down))
            }
            if (bottomSheetContainer != null) {
                bottomSheetContainer!!.visibility = View.GONE
            }
        }
        val overlayIsVisible = overlayView != null && overlayView!!.visibility == View.VISIBLE
        updatePadding(if (overlayIsVisible) stateOverlay else stateHidden)
    }

    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // Resources throw when the fragment is not attached, so a slide after detaching
            // returns here.
            if (!isAdded || isDetached) return
            // At offset 0 the padding equals the sheet target, peek plus 32 dp. With density 2,
            // peek 120 and container height 600, max is 184 and min is 480, so offset 0.5 gives
            // 184 + 240 = 424.
            val min = bottomSheetContainer!!.height - bottomSheetBehavior!!.peekHeight
            val max = bottomSheetBehavior!!.peekHeight + (32 * resources.displayMetrics.density).toInt()
            val bottom = max + (min * slideOffset).toInt()
            if (googleMap != null) {
                googleMap!!.setPadding(0, 0, 0, bottom)
            }
        }
    }

    private val paddingRunnable: Runnable = object : Runnable {
        override fun run() {
            // We crawl slowly from the current padding value to the target padding value.
            val delta = (10 * density).toInt()
            // min and max clamp the step so padding never overshoots the target, and the loop ends
            // by equality.
            if (mapPadding < targetMapPadding) {
                mapPadding = Math.min(mapPadding + delta, targetMapPadding)
            } else if (mapPadding > targetMapPadding) {
                mapPadding = Math.max(mapPadding - delta, targetMapPadding)
            }
            if (googleMap != null) {
                googleMap!!.setPadding(0, 0, 0, mapPadding)
            }
            // Keep doing this until the current padding matches the target padding
            if (mapPadding != targetMapPadding) {
                if (handler != null) {
                    handler!!.postDelayed(this, 50)
                }
            }
        }
    }

    /**
     * Removing the pending runnable first keeps only one stepping chain alive, and a new target
     * carries on from the current mapPadding.
     */
    private fun updatePadding(mode: Int) {
        when (mode) {
            stateHidden -> targetMapPadding = 0
            // Needs bottomSheetBehavior, which is set only when the root view is a ViewGroup.
            stateSheet -> targetMapPadding = bottomSheetBehavior!!.peekHeight + (32 * resources.displayMetrics.density).toInt()
            stateOverlay -> targetMapPadding = (density * 48.0).toInt()
            else -> targetMapPadding = 0
        }
        if (handler != null) {
            handler!!.removeCallbacks(paddingRunnable)
        }
        if (handler != null) {
            handler!!.postDelayed(paddingRunnable, 50)
        }
    }

    /**
     * Both parts must be exactly 0.0, so (0.0, 0.0) is true but (0.0, 1e-9) is false.
     */
    fun isZeroLatLng(latLng: LatLng): Boolean {
        return latLng.latitude == 0.0 && latLng.longitude == 0.0
    }

    fun showLocateFab() {
        if (locateFab != null && locateFab!!.visibility == View.VISIBLE) return
        // Cancelling a running animation, such as a fade-out begun by hideLocateFab, lets the
        // fade-in start cleanly.
        if (locateFab != null && locateFab!!.getAnimation() != null) {
            locateFab!!.getAnimation().cancel()
        }
        if (locateFab != null) {
            locateFab!!.visibility = View.VISIBLE
        }
        val fadeIn: Animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        fadeIn.setDuration(500)
        if (locateFab != null) {
            locateFab!!.startAnimation(fadeIn)
        }
    }

    /**
     * Only acts if the button is visible; it is set GONE first, and the 500 ms fade-out then plays
     * on it.
     */
    fun hideLocateFab() {
        if (locateFab != null && locateFab!!.visibility == View.VISIBLE) {
            if (locateFab != null) {
                locateFab!!.visibility = View.GONE
            }
            val fadeOut: Animation = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
            fadeOut.setDuration(500)
            if (locateFab != null) {
                locateFab!!.startAnimation(fadeOut)
            }
        }
    }
}
