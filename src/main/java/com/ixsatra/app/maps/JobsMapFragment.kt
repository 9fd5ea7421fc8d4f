/*
 * Shows jobs on a clustered Google map, using the jobs behind the time slots that pass a timespan
 * filter and a state filter, with a bottom sheet for the selected marker or job. onViewCreated
 * reads the filters and starts LoadTask, which runs loadJobs on a worker thread. loadJobs fills in
 * missing coordinates through GeocodeCache and the geocoder, then splits the jobs into mappable
 * and unmapped lists. Both onMapReady and the task's onPostExecute call tryInitMap, and it only
 * builds the map once both have happened. rebuildMarkers groups mappable jobs by exact LatLng into
 * mapJobsByLocation, with one MarkerItem per position, and the renderer draws icons from that map
 * and from selectedMarker and selectedJob. Unmapped jobs are reached through a picker dialog from
 * the overlay or the bottom sheet.
 */
package com.ixsatra.app.maps

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.data.Selected
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.db.stores.JobDbStore
import com.ixsatra.app.data.db.stores.TimeSlotDbStore
import com.ixsatra.app.data.models.Job
import com.ixsatra.app.data.models.Location
import com.ixsatra.app.jobs.JobDetailsActivity
import com.ixsatra.app.jobs.JobListActivity
import com.ixsatra.app.jobs.JobOverviewActivity
import com.ixsatra.app.maps.MapItemMarkerGenerator.Companion.MarkerType
import com.ixsatra.app.utils.CrashReporting
import com.ixsatra.app.utils.DateUtils
import com.ixsatra.app.utils.LocationUtils
import com.ixsatra.app.utils.StringUtils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.TimeZone
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.Cluster
import hirondelle.date4j.DateTime
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.google.android.gms.maps.model.Marker

/**
 * The listener interfaces are wired up in setupClusterManager, and onClick handles the views that
 * updateUnmappedSection registers with this fragment.
 */
class JobsMapFragment : MapFragmentBase(), GoogleMap.OnMapClickListener,
    ClusterManager.OnClusterClickListener<JobsMapFragment.MarkerItem>,
    ClusterManager.OnClusterItemClickListener<JobsMapFragment.MarkerItem>,
    ClusterManager.OnClusterItemInfoWindowClickListener<JobsMapFragment.MarkerItem> {
    private var selectButton: Button? = null
    private var clusterManager: ClusterManager<MarkerItem>? = null
    private val useInfoWindow = false
    /**
     * The marker drawn as SELECTED by the renderer; it is null when nothing is highlighted.
     */
    var selectedMarker: MarkerItem? = null
        private set
    /**
     * Comes from Selected.selectedJob at view creation, from a marker holding exactly one job, or
     * from the picker; clearing the selection sets it back to null.
     */
    var selectedJob: Job? = null
        private set
    /**
     * mapReady and dataLoaded can become true in either order; tryInitMap needs both.
     */
    private var mapReady = false
    private var dataLoaded = false
    private var markerCache: HashMap<Any, Any>? = null
    /**
     * Jobs at identical coordinates share one list and therefore one marker. The renderer,
     * MarkerItem.getTitle, the info panel and the click handlers all read this map, and it is
     * rebuilt on every rebuildMarkers.
     */
    val mapJobsByLocation = HashMap<LatLng, ArrayList<MapJob>>()
    /**
     * loadJobs puts each loaded job into either mappableJobs or unmappedJobs, never both.
     */
    private val mappableJobs = ArrayList<MapJob>()
    /**
     * Holds one item per mapJobsByLocation key, kept for the initial camera fit over all markers.
     */
    private val markerItems = ArrayList<MarkerItem>()
    private val unmappedJobs = ArrayList<MapJob>()
    /**
     * Reloads from the stores and then redraws; rebuildMarkers calls loadJobs again only if the
     * reload left no mappable jobs.
     */
    override fun onSyncSuccess() {
        loadJobs()
        rebuildMarkers()
    }

    /**
     * Index 1 is only the default until onViewCreated reads the fragment arguments; a stateFilter
     * of -1 is passed unchanged to getSlotCursor.
     */
    private var timespanFilter = JobDbStore.TimespanFilter.values()[1]
    private var stateFilter = -1
    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        mapReady = true
        tryInitMap()
    }

    /**
     * Init map only when the map is ready and the data has been loaded
     */
    fun tryInitMap() {
        // The load callback can arrive after the fragment has been detached, so the method does
        // nothing in that case.
        if (!isAdded) {
            return
        }
        if (mapReady && dataLoaded) {
            rootView?.findViewById<View>(R.id.progress)?.visibility = View.GONE
            setupClusterManager()
            rebuildMarkers()
            // The camera fit waits for the map-loaded callback because newLatLngBounds with
            // padding needs the map view to have been laid out.
            googleMap?.setOnMapLoadedCallback(object : GoogleMap.OnMapLoadedCallback {
                override fun onMapLoaded() {
                    // If rebuildMarkers restored a selection, the camera zooms to that marker;
                    // otherwise it fits all markers.
                    if (selectedMarker != null) {
                        animateCameraTo(ArrayList<MarkerItem>().apply {
                            selectedMarker?.let { add(it) }
                        })
                    } else {
                        animateCameraTo(markerItems)
                    }
                }
            })
            enableMyLocation()
        }
    }

    /**
     * The current job is cleared first, and selectMarker sets it again only for a single-job
     * location. Tapping the already selected marker deselects it. Returning true consumes the tap,
     * so the cluster manager's default handling does not run.
     */
    override fun onClusterItemClick(item: MarkerItem): Boolean {
        FAApplication.setCurrentJob(null)
        selectedJob = null
        if (item != selectedMarker) {
            selectMarker(item)
        } else {
            clearSelection()
        }
        return true
    }

    /** Callback that fires after async load  */
    protected fun setDataLoaded(loaded: Boolean) {
        dataLoaded = loaded
    }

    /**
     * A tap on empty map area drops both the job and the marker selection.
     */
    override fun onMapClick(latLng: LatLng) {
        FAApplication.setCurrentJob(null)
        selectedJob = null
        clearSelection()
    }

    /**
     * The selected item is removed and a copy is re-added, which equals the original by position.
     * selectedMarker is nulled before cluster() re-renders, so the renderer redraws that position
     * with its normal icon instead of SELECTED.
     */
    private fun clearSelection() {
        hideBottomSheetContainer()
        if (selectedMarker != null) {
            val m = selectedMarker!!.copy()
            clusterManager?.removeItem(selectedMarker)
            selectedMarker = null
            clusterManager?.addItem(m)
        }
        clusterManager?.cluster()
        hideLocateFab()
        showOverlay()
    }

    private fun enableMyLocation() {
        // Enabling the location layer throws without location permission; the exception is
        // swallowed so the map still works.
        try {
            googleMap?.isMyLocationEnabled = true
        } catch (e: Exception) {
            // Ignored when the location layer cannot be enabled
        }
    }

    /**
     * Camera-idle and marker-click events go to the cluster manager, which re-clusters on pan and
     * zoom and forwards taps to the cluster and item listeners. Each call creates a new
     * ClusterManager.
     */
    private fun setupClusterManager() {
        googleMap?.setOnMapClickListener(this)
        googleMap?.uiSettings?.isMyLocationButtonEnabled = true
        clusterManager = ClusterManager(activity, googleMap)
        googleMap?.setOnCameraIdleListener(clusterManager)
        googleMap?.setOnMarkerClickListener(clusterManager)
        clusterManager?.setOnClusterClickListener(this)
        clusterManager?.setOnClusterItemClickListener(this)
        clusterManager?.renderer = JobsClusterRenderer(activity, googleMap, clusterManager)
        if (useInfoWindow) {
            clusterManager?.markerCollection?.setInfoWindowAdapter(
                JobInfoWindow(activity, LayoutInflater.from(activity))
            )
            googleMap?.setInfoWindowAdapter(clusterManager?.markerManager)
            clusterManager?.setOnClusterItemInfoWindowClickListener(this)
        }
        enableMyLocation()
    }

    /**
     * loadJobs also runs from LoadTask on a worker thread; both methods synchronize on the
     * fragment so the job lists are not rebuilt while being read.
     */
    @Synchronized
    private fun rebuildMarkers() {
        // Load the jobs if none have been loaded yet
        if (mappableJobs.size == 0) {
            loadJobs()
        }
        for (latLng in mapJobsByLocation.keys) {
            mapJobsByLocation[latLng]?.clear()
        }
        mapJobsByLocation.clear()
        var selectedPosition: LatLng? = null
        for (job in mappableJobs) {
            val position = job.location?.latLng
            if (position != null) {
                if (mapJobsByLocation[position] == null) {
                    mapJobsByLocation[position] = ArrayList<MapJob>()
                }
                mapJobsByLocation[position]?.add(job)
                // Selection is matched by jobId (MapJob.title), not uuid. If the selected job's
                // jobId is "J-7", the position of the MapJob titled "J-7" becomes
                // selectedPosition.
                if (job.title == selectedJob?.jobId) {
                    selectedPosition = position
                }
            }
        }
        val keys = mapJobsByLocation.keys
        clusterManager?.clearItems()
        markerItems.clear()
        for (latLng in keys) {
            val m = MarkerItem(latLng)
            clusterManager?.addItem(m)
            markerItems.add(m)
            // After a rebuild, the new MarkerItem at the remembered position becomes
            // selectedMarker again, so the panel and the locate button come back.
            if (latLng == selectedPosition) {
                selectedMarker = m
                updateInfoPanel(m)
                showLocateFab()
            }
        }
        clusterManager?.cluster()
    }

    /**
     * which is the dialog index into overlappingJobs. If the chosen job is not among the jobs at
     * the selected marker, for example when it was picked from the unmapped list, the marker
     * selection is dropped and the sheet hidden. Otherwise the marker is redrawn so its label
     * names the chosen job.
     */
    private fun selectJob(overlappingJobs: List<MapJob>, which: Int) {
        selectedJob = overlappingJobs[which].job
        FAApplication.setCurrentJob(selectedJob)
        FAApplication.setCurrentSlot(selectedJob?.currentTimeSlot)
        if (selectedMarker != null) {
            var showEmptyCard = true
            for (mj in mapJobsByLocation[selectedMarker!!.position] ?: emptyList<MapJob>()) {
                if (mj.jobUuid == selectedJob?.uuid) {
                    showEmptyCard = false
                }
            }
            if (showEmptyCard) {
                val marker = selectedMarker
                selectedMarker = null
                replaceMarker(marker)
                hideBottomSheetContainer()
                hideLocateFab()
            } else {
                replaceMarker(selectedMarker)
                updateInfoPanel(selectedMarker)
            }
        }

        // Open job details when the job has no position on the map
        val mj = overlappingJobs[which]
        // A job without coordinates cannot be shown on the map, so its details screen opens
        // directly.
        if (mj.location?.latLng == null) {
            // The details screen shows the selected job, as openJobFromList selects it for the
            // overview
            Selected.selectJob(selectedJob?.uuid)
            val intent = Intent(activity, JobDetailsActivity::class.java)
            intent.putExtra("job_uuid", selectedJob?.uuid)
            intent.putExtra("customer_uuid", selectedJob?.location?.customer?.uuid)
            startActivity(intent)
        }
    }

    /**
     * Titles are added in list order, so the clicked index maps straight back to jobs.
     */
    private fun showJobPicker(jobs: List<MapJob>) {
        val builder = AlertDialog.Builder(activity)
        val titles = ArrayList<String>()
        for (mj in jobs) {
            titles.add(mj.title)
        }
        builder.setItems(titles.toTypedArray<CharSequence>(),
            DialogInterface.OnClickListener { _, which ->
                selectJob(jobs, which)
            })
        builder.create().show()
    }

    /**
     * The animation duration grows with the distance from the current camera target. One marker at
     * 2,200 km (2.2e6 m) gives 2.2e6*600/2.2e7 = 60, so 460 ms. Several markers whose bounds
     * centre is that far away give 200 + 400 = 600 ms. An empty collection does nothing.
     */
    private fun animateCameraTo(markers: Collection<MarkerItem>) {
        val locationFrom = android.location.Location("locationFrom")
        val currentLat: Double = googleMap?.cameraPosition?.target?.latitude ?: 0.0
        locationFrom.latitude = currentLat
        val currentLng: Double = googleMap?.cameraPosition?.target?.longitude ?: 0.0
        locationFrom.longitude = currentLng
        val locationTo = android.location.Location("locationTo")
        if (markers.size == 1) {
            // Zoom is at least 12; if the camera is already closer, its current zoom is kept.
            val zoom = Math.max(googleMap?.cameraPosition?.zoom ?: 12f, 12f)
            // Duration grows linearly with the distance, starting at 400 ms
            val singleMarker = markers.first()
            locationTo.latitude = singleMarker.position.latitude
            locationTo.longitude = singleMarker.position.longitude
            val distance: Float = locationFrom.distanceTo(locationTo)
            val duration = (distance * 600.0 / 2.2E7).toInt() + 400
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(singleMarker.position, zoom), duration, null)
        } else if (markers.size > 1) {
            val builder = LatLngBounds.builder()
            for (m in markers) {
                builder.include(m.position)
            }
            val bounds = builder.build()
            // 100 dp converted to pixels, used as padding around the fitted bounds.
            val pad = (100 * resources.displayMetrics.density).toInt()
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, pad)
            val center = bounds.center
            locationTo.latitude = center.latitude
            locationTo.longitude = center.longitude
            val distance: Float = locationFrom.distanceTo(locationTo)
            val duration = (distance * 2000.0 / 2.2E7).toInt() + 400
            googleMap?.animateCamera(cu, duration, null)
        }
    }

    /**
     * Removing and re-adding an equal copy, then clustering, forces the renderer to rebuild this
     * marker's icon after the selection changes.
     */
    private fun replaceMarker(m: MarkerItem?) {
        val replacement = m?.copy()
        clusterManager?.removeItem(m)
        clusterManager?.addItem(replacement)
        clusterManager?.cluster()
    }

    /**
     * clearSelection resets the previous marker first. Only a location with exactly one job sets
     * the current job; with several jobs selectedJob stays null and the panel lists them.
     * selectedMarker is assigned before replaceMarker so the redraw uses the SELECTED type.
     */
    private fun selectMarker(m: MarkerItem?) {
        clearSelection()
        if (m == null) {
            return
        }
        if (mapJobsByLocation[m.position] != null && mapJobsByLocation[m.position]!!.size == 1) {
            val selected = mapJobsByLocation[m.position]!![0]
            FAApplication.setCurrentJob(selected.job)
            selectedJob = selected.job
            try {
                // An exception while setting the current slot is sent to crash reporting instead
                // of aborting the selection.
                FAApplication.setCurrentSlot(selected.job?.currentTimeSlot)
            } catch (e: Exception) {
                CrashReporting.recordException(e)
            }
        }
        hideOverlay()
        updateInfoPanel(m)
        selectedMarker = m
        replaceMarker(m)
        showLocateFab()
    }

    /**
     * Inside JobListActivity the host opens the job and refreshes its list. Elsewhere the slot and
     * job are stored in Selected before the overview activity starts.
     */
    private fun openJobFromList(timeslotUUID: String?, jobUUID: String?) {
        if (activity is JobListActivity) {
            Selected.selectTimeSlot(timeslotUUID)
            val jobListActivity = activity as JobListActivity?
            jobListActivity!!.onJobOpened(timeslotUUID, jobUUID)
            jobListActivity.refreshJobList()
        } else {
            // The overview shows the selected job, as the job list selects it when it opens one
            Selected.selectSlotAndJob(timeslotUUID, jobUUID)
            startActivity(Intent(context, JobOverviewActivity::class.java))
        }
    }

    /**
     * Returns early when the marker has no jobs. When selectedJob is set, the panel shows the
     * customer name (or the jobId if the name is blank), the address and the scheduled date. For
     * several jobs with no selection, it shows the address and the comma-joined job titles. In any
     * other case the fields keep their previous text, but the sheet is still collapsed and the
     * camera moved.
     */
    private fun updateInfoPanel(m: MarkerItem?) {
        val mapJobs = m?.let { mapJobsByLocation[it.position] } ?: emptyList<MapJob>()
        if (mapJobs.isEmpty()) {
            return
        }
        val title = bottomSheetContainer!!.findViewById<TextView>(R.id.title)
        val address = bottomSheetContainer!!.findViewById<TextView>(R.id.address)
        val desc = bottomSheetContainer!!.findViewById<TextView>(R.id.content)
        val buttonText = bottomSheetContainer!!.findViewById<TextView>(R.id.mNavButtonText)
        if (selectedJob != null) {
            val customer = selectedJob!!.location?.customer
            title.text = customer?.name
            if (StringUtils.isBlank(title.text.toString())) {
                title.text = selectedJob!!.jobId
            }
            address.text = selectedJob!!.location?.formatAddress(getString(R.string.location_string_separator), true)
            address.visibility = View.VISIBLE
            buttonText.text = getString(R.string.open_job)
            val scheduledTime = selectedJob!!.effectiveScheduledTime
            // effectiveScheduledTime is treated as seconds and multiplied by 1000 to get the
            // millisecond instant that DateTime.forInstant expects.
            val dateTime = DateTime.forInstant(scheduledTime * 1000, TimeZone.getDefault())
            val date = DateUtils.formatDateTimeOrder(activity, dateTime, DateUtils.DateTimeOrder.DATE_TIME)
            desc.text = selectedJob!!.jobId + " " + date
            if (bottomSheetContainer != null) {
                val openBtn = bottomSheetContainer!!.findViewById<View>(R.id.open_job_icon)
                openBtn?.visibility = View.VISIBLE
            }
        } else if (mapJobs.size > 1) {
            val mj = mapJobs[0]
            val dash = getString(R.string.location_string_separator)
            val addressStr = mj.location?.formatAddress(dash, true)
            // With separator S, the address "A S B S C" gives the title "A" and the second line "B
            // S C". If S does not occur, substringAfter returns the whole string, so secondLine
            // equals addressStr and the address line is hidden.
            val firstLine = addressStr?.substringBefore(dash)
            val secondLine = if (addressStr != null) addressStr.substringAfter(dash) else null
            title.text = firstLine
            if (secondLine != addressStr) {
                address.text = secondLine
                address.visibility = View.VISIBLE
            } else {
                address.text = ""
                address.visibility = View.GONE
            }
            buttonText.text = getString(R.string.select_job)
            val buffer = StringBuilder()
            var isFirst = true
            for (j in mapJobs) {
                if (!isFirst) {
                    buffer.append(", ")
                }
                buffer.append(j.title)
                isFirst = false
            }
            desc.text = buffer.toString()
            if (bottomSheetContainer != null) {
                val openBtn = bottomSheetContainer!!.findViewById<ImageView>(R.id.open_job_icon)
                openBtn?.visibility = View.GONE
            }
        }
        collapseBottomSheet()
        if (m != null) {
            animateCameraTo(listOf(m))
        }
    }

    private fun updateUnmappedSection() {
        // The overlay and the bottom-sheet button exist only when at least one job could not be
        // placed on the map. Both show the unmapped count and open the picker through onClick.
        overlayEnabled = unmappedJobs.isNotEmpty()
        if (overlayEnabled) {
            selectButton = overlayView?.findViewById<View>(R.id.mCallButtonText) as Button
            selectButton!!.text = String.format(
                getString(R.string.jobs_select_tipcell_unmapped),
                unmappedJobs.size
            )
            selectButton?.setOnClickListener(this)
            overlayView?.setOnClickListener(this)
            var isSelectedJobInGroup = false
            for (mj in unmappedJobs) {
                if (mj.jobUuid == selectedJob?.uuid) {
                    isSelectedJobInGroup = true
                }
            }
            // The overlay appears only with no selection or when the selected job is itself
            // unmapped, so it does not cover a selected mapped job.
            if (selectedJob == null || isSelectedJobInGroup) {
                showOverlay()
            }
            val btn = bottomSheetContainer?.findViewById<View>(R.id.mCallButtonText) as Button
            btn.text = String.format(getString(R.string.jobs_select_tipcell_unmapped), unmappedJobs.size)
            btn.setOnClickListener(this)

            // Show the unmapped jobs button in the bottom sheet
            bottomSheetContainer?.findViewById<View>(R.id.unmapped_jobs_button)?.visibility = View.VISIBLE
            bottomSheetContainer?.findViewById<View>(R.id.unmapped_jobs_button)?.setOnClickListener(this)
        } else {
            overlayView?.visibility = View.GONE
            bottomSheetContainer?.findViewById<View>(R.id.unmapped_jobs_button)?.visibility = View.GONE
        }
    }

    /**
     * Called on a worker thread by LoadTask and on the main thread by onSyncSuccess and
     * rebuildMarkers. It returns without changes when the fragment has no context.
     */
    @Synchronized
    fun loadJobs() {
        if (context == null) {
            return
        }
        val mContext = context!!

        // Load mappable jobs
        val tStore = FaDataStores.getInstance().timeSlotStore
        val jStore = FaDataStores.getInstance().jobStore
        val jobs: MutableMap<String, Job> = HashMap()
        // TimespanFilter is mapped to TimespanFilterSlots by ordinal, so both enums must list
        // their values in the same order.
        val range = TimeSlotDbStore.TimespanFilterSlots.values()[timespanFilter.ordinal]
        val cFiltered = tStore.getSlotCursor(stateFilter, range, "")
        while (cFiltered.moveToNext()) {
            val job_uuid = cFiltered.getString(cFiltered.getColumnIndex("job_uuid"))
            // Several slots can point at the same job; the map keyed by job uuid keeps each job
            // once, and blank uuids or missing jobs are skipped.
            if (StringUtils.isNotBlank(job_uuid) && !jobs.containsKey(job_uuid)) {
                val job = jStore[job_uuid] as Job?
                if (job != null) {
                    jobs[job_uuid] = job
                }
            }
        }
        cFiltered.close()

        // Setup the cached location
        val jobEnum: Collection<Job> = jobs.values
        mappableJobs.clear()
        unmappedJobs.clear()
        var alreadyWarnedQuotaExceeded = false
        for (job in jobEnum) {
            val mj = MapJob(job.uuid)
            var latLng = mj.location?.latLng

            // Try geocoding
            if (job.location != null && (latLng == null || isZeroLatLng(latLng))) {

                // If the Activity is no longer valid, stop geocoding
                if (activity == null) {
                    // Returns immediately when the activity is gone; jobs not yet processed end up
                    // in neither list.
                    return
                }
                // The persistent cache is tried first, then the network geocoder. After the first
                // IOException, no further network lookups are made in this load, but the cache is
                // still used for later jobs. Successful network results are cached only while the
                // activity is still attached.
                val g = GeocodeCache
                latLng = g.getLatLng(mContext, job.location!!.address)
                if (latLng == null) {
                    if (!StringUtils.isBlank(job.location?.address) && !alreadyWarnedQuotaExceeded) {
                        try {
                            latLng = LocationUtils.geocodeAddress(mContext, job.location?.address)
                        } catch (e: IOException) {
                            // Skip geocoding for the remaining jobs of this load
                            alreadyWarnedQuotaExceeded = true
                        }
                        if (activity != null) {
                            if (latLng != null) {
                                val g = GeocodeCache
                                g.putLatLng(mContext, job.location!!.address, latLng)
                            }
                        }
                    }
                }
                // The result, which may still be null, is written onto the location and decides
                // which list the job joins.
                mj.location?.latLng = latLng
            }
            if (mj.location?.latLng != null) {
                mappableJobs.add(mj)
            } else {
                unmappedJobs.add(mj)
            }
        }
    }

    /**
     * Tapping a cluster zooms to fit its items; returning true stops the default cluster handling.
     */
    override fun onClusterClick(cluster: Cluster<MarkerItem>?): Boolean {
        animateCameraTo(cluster?.items ?: emptyList())
        return true
    }

    override fun onLocate() {
        selectedMarker?.let { animateCameraTo(listOf(it)) }
    }

    /**
     * With a selected job, the action button opens its current slot and does nothing if there is
     * none. With no selected job and several jobs at the marker, it opens the picker. The overlay
     * and its buttons always open the picker over the unmapped jobs.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.mNavButton -> openDirections(selectedMarker?.position)
            R.id.action -> {
                if (selectedMarker != null) {
                    val overlappingJobs = mapJobsByLocation[selectedMarker!!.position] ?: emptyList<MapJob>()
                    if (selectedJob != null) {
                        val slot = selectedJob?.currentTimeSlot
                        if (slot != null) {
                            openJobFromList(slot.uuid, selectedJob?.uuid)
                        }
                    } else if (overlappingJobs.size > 1) {
                        showJobPicker(overlappingJobs)
                    }
                }
            }
            R.id.mCallButtonText, R.id.overlay, R.id.unmapped_jobs_button -> showJobPicker(
                unmappedJobs
            )
            else -> super.onClick(view)
        }
    }

    override fun onClusterItemInfoWindowClick(m: MarkerItem?) {
        // Lists several jobs when none is chosen yet; otherwise opens the selected job, passing
        // empty strings for missing uuids.
        val overlappingJobs = mapJobsByLocation[m!!.position]!!
        if (overlappingJobs.size > 1 && selectedJob == null) {
            showJobPicker(overlappingJobs)
        } else {
            openJobFromList(selectedJob?.currentTimeSlot?.uuid.orEmpty(), selectedJob?.uuid.orEmpty())
        }
        FAApplication.setCurrentJob(selectedJob)
        FAApplication.setCurrentSlot(selectedJob?.currentTimeSlot)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectedJob = Selected.selectedJob
        val args = arguments
        // Without arguments the timespan index defaults to 1; with arguments but no such key,
        // Bundle.getInt returns 0.
        val timespanFilterValue = args?.getInt(timeSpanFilterKey) ?: 1
        timespanFilter = JobDbStore.TimespanFilter.values()[timespanFilterValue]
        stateFilter = args?.getInt(stateFilterKey, -1) ?: -1
        // Jobs load off the main thread; the task reports back through setDataLoaded, tryInitMap
        // and updateUnmappedSection.
        LoadTask(this).execute()
    }

    fun clearCache() {
        markerCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Rendering reads the fragment's mapJobsByLocation and selection, so redraws always reflect
     * the current grouping and selection.
     */
    inner class JobsClusterRenderer(
        private val context: Context?,
        googleMap: GoogleMap?,
        clusterManager: ClusterManager<MarkerItem>?
    ) : DefaultClusterRenderer<MarkerItem>(context, googleMap, clusterManager) {
        private val iconGenerator: IconGenerator = IconGenerator(context)
        /**
         * Examples: (1, 0) gives "1 Job", (0, 3) gives "3 Quotes", (2, 1) gives "3 Jobs & Quotes",
         * and (0, 0) gives an empty label.
         */
        private fun buildClusterLabel(jobNum: Int, quoteNum: Int): String {
            if (jobNum == 1 && quoteNum == 0) {
                return "1 Job"
            }
            if (jobNum > 1 && quoteNum == 0) {
                return "$jobNum Jobs"
            }
            if (jobNum == 0 && quoteNum == 1) {
                return "1 Quote"
            }
            if (jobNum == 0 && quoteNum > 1) {
                return "$quoteNum Quotes"
            }
            return if (jobNum > 0 && quoteNum > 0) {
                "${jobNum + quoteNum} Jobs & Quotes"
            } else ""
        }

        /**
         * The cluster icon shows the total number of jobs, not markers. A cluster of two markers
         * holding 3 and 1 jobs shows "4".
         */
        override fun onBeforeClusterRendered(cluster: Cluster<MarkerItem>?, options: MarkerOptions?) {
            iconGenerator.setBackground(context?.getDrawable(R.drawable.clustered_icon_bg_green))
            iconGenerator.setTextAppearance(R.style.MapMarkerGeneratorText)
            val clusteredItems = cluster?.items ?: emptyList()
            var clusteredItemsJobCount = 0
            for (item in clusteredItems) {
                clusteredItemsJobCount += mapJobsByLocation[item.position]?.size ?: 0
            }
            val clusteredItemsSize = clusteredItemsJobCount.toString()
            val bitmap = iconGenerator.makeIcon(clusteredItemsSize)
            options?.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        }

        override fun shouldRenderAsCluster(cluster: Cluster<MarkerItem>?): Boolean {
            // Any two or more markers are grouped into a cluster; a lone marker is drawn as an
            // item.
            return (cluster?.size ?: 0) > 1
        }

        /**
         * Marker type precedence: SELECTED first, then a single job's state 1 to 4 mapped to the
         * matching SINGLE_ type, then MULTIPLE for several jobs or SINGLE otherwise. A position
         * missing from the map counts as one job.
         */
        override fun onBeforeClusterItemRendered(item: MarkerItem?, options: MarkerOptions?) {
            super.onBeforeClusterItemRendered(item, options)
            val overlappingMarkers = item?.let { mapJobsByLocation[it.position] }
            val markerCount = overlappingMarkers?.size ?: 1
            var markerQuoteCount = 0
            if (overlappingMarkers != null) {
                for (current in overlappingMarkers) {
                    if (current.job != null && current.job!!.isQuote) {
                        markerQuoteCount++
                    }
                }
            }
            val markerType: MarkerType
            markerType = if (selectedMarker == item) {
                MarkerType.SELECTED
            } else if (markerCount == 1 && overlappingMarkers != null && overlappingMarkers[0].job?.state == 1) {
                MarkerType.SINGLE_SCHEDULED
            } else if (markerCount == 1 && overlappingMarkers != null && overlappingMarkers[0].job?.state == 2) {
                MarkerType.SINGLE_ACTIVE
            } else if (markerCount == 1 && overlappingMarkers != null && overlappingMarkers[0].job?.state == 3) {
                MarkerType.SINGLE_PAUSED
            } else if (markerCount == 1 && overlappingMarkers != null && overlappingMarkers[0].job?.state == 4) {
                MarkerType.SINGLE_COMPLETED
            } else {
                if (markerCount > 1) MarkerType.MULTIPLE else MarkerType.SINGLE
            }
            val firstLine: String?
            val secondLine: String?

            // Find the selected item so we can label markers clearly when user has selected a job
            var selectedItem: Int? = null
            if (selectedJob != null && overlappingMarkers != null) {
                var i = 0
                while (overlappingMarkers != null && i < overlappingMarkers.size) {
                    if (overlappingMarkers[i].title == selectedJob?.jobId) {
                        selectedItem = i
                    }
                    i++
                }
            }

            // Example: three jobs with one quote and no selection give buildClusterLabel(2, 1), "3
            // Jobs & Quotes". If one of the three is selected, the label is its title plus the
            // second line "+ 2 jobs".
            if (markerCount == 1) {
                firstLine = overlappingMarkers?.get(0)?.title
            } else if (markerCount > 1 && selectedItem != null) {
                firstLine = overlappingMarkers?.get(selectedItem)?.title
            } else if (markerCount > 1 && selectedItem == null) {
                // No job selected at this location
                firstLine = buildClusterLabel(markerCount - markerQuoteCount, markerQuoteCount)
            } else {
                firstLine = overlappingMarkers?.get(0)?.title
            }
            secondLine = if (markerCount == 2 && selectedItem != null) {
                "+ 1 job"
            } else if (markerCount > 2 && selectedItem != null) {
                "+ " + (markerCount - 1) + " jobs"
            } else {
                null
            }
            val iconGenerator = MapItemMarkerGenerator(activity, markerType)
            val icon = iconGenerator.createMarkerBitmap(firstLine, secondLine)
            options?.icon(BitmapDescriptorFactory.fromBitmap(icon))
        }
    }

    /**
     * Used only when the info-window setup in setupClusterManager runs. Both methods fall back to
     * a plain "Info" TextView when there is no inflater.
     */
    class JobInfoWindow(private val context: Context?, private val inflater: LayoutInflater?) : GoogleMap.InfoWindowAdapter {
        override fun getInfoWindow(marker: Marker): View? {
            val view = inflater?.inflate(R.layout.infowindow, null)
            if (view == null) {
                val text = TextView(context)
                text.text = "Info"
                return text
            }
            val titleUi = view.findViewById<View>(R.id.info_window_title)
            if (titleUi is TextView) {
                titleUi.text = marker.title
            }
            return view
        }

        override fun getInfoContents(marker: Marker): View? {
            val view = inflater?.inflate(R.layout.infowindow, null)
            if (view == null) {
                val text = TextView(context)
                text.text = "Info"
                return text
            }
            val titleUi = view.findViewById<View>(R.id.info_window_title)
            if (titleUi is TextView) {
                titleUi.text = marker.title
            }
            return view
        }
    }

    /**
     * The weak reference keeps a pending task from holding a destroyed fragment. doInBackground
     * runs on a worker thread and onPostExecute on the main thread, and each step re-reads the
     * reference because the fragment may have been collected in between.
     */
    private class LoadTask(fragment: JobsMapFragment) : AsyncTask<Void?, Void?, Void?>() {
        private val fragmentRef: WeakReference<JobsMapFragment?>
        override fun doInBackground(vararg params: Void?): Void? {
            val fragment = fragmentRef.get()
            if (fragment != null) {
                fragment.loadJobs()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            fragmentRef.get()?.setDataLoaded(true)
            fragmentRef.get()?.tryInitMap()
            fragmentRef.get()?.updateUnmappedSection()
        }

        init {
            fragmentRef = WeakReference(fragment)
        }
    }

    /**
     * The job is looked up once by uuid at construction, and title falls back to an empty string
     * without a job. The location is cached on first read; if it is null, the job is asked again
     * on the next read.
     */
    inner class MapJob(uuid: String) {
        private var cachedLocation: Location? = null
        val jobUuid: String = uuid
        val job = FaDataStores.getInstance().jobStore[uuid] as Job?
        val title = job?.jobId ?: ""

        init {
            job?.effectiveScheduledTime
        }

        val location: Location?
            get() {
                if (cachedLocation == null) {
                    cachedLocation = job?.location
                }
                return cachedLocation
            }
    }

    /**
     * Equality and hash use only the position, so copies made by copy() replace their originals in
     * the cluster manager. The title is computed live from mapJobsByLocation: one job gives its
     * jobId, three give "3 jobs", and none gives an empty string.
     */
    inner class MarkerItem(private val position: LatLng) : ClusterItem {
        val latLng: LatLng
            get() = position

        override fun getTitle(): String {
            val mapJobs = mapJobsByLocation[position] ?: emptyList()
            if (mapJobs.size == 1) {
                return mapJobs[0].title
            } else if (mapJobs.size > 1) {
                return "${mapJobs.size} jobs"
            } else {
                return ""
            }
        }

        override fun getSnippet(): String? {
            return getTitle()
        }

        fun copy(): MarkerItem {
            return MarkerItem(position)
        }

        override fun equals(other: Any?): Boolean {
            return if (other is MarkerItem) {
                position.latitude == other.position.latitude &&
                        position.longitude == other.position.longitude
            } else {
                false
            }
        }

        override fun hashCode(): Int {
            return position.hashCode()
        }

        override fun getPosition(): LatLng {
            return position
        }
    }

    companion object {
        val timeSpanFilterKey = "timeSpanFilter"
        val stateFilterKey = "stateFilter"

        @JvmStatic
        fun newInstance(timeFilter: Int, stateFilter: Int): JobsMapFragment {
            val fragment = JobsMapFragment()
            val args = Bundle()
            args.putInt(timeSpanFilterKey, timeFilter)
            args.putInt(stateFilterKey, stateFilter)
            fragment.arguments = args
            return fragment
        }
    }
}
