/*
 * Shows a set of stored locations as clustered markers on a Google map, with a bottom sheet of
 * details for the one the user selects. Location keys from the fragment arguments are resolved on
 * a background task, and addresses without coordinates are geocoded through a cache. The map
 * drawing step runs only after both the map is ready and the first load has finished; whichever
 * finishes second triggers it. Selection lives in selectedLocation and selectedMarker, and
 * selected or deselected items are swapped for fresh copies so the cluster renderer redraws them
 * with the right icon. The locations list is written by the background load and read during marker
 * population, both under a lock on the list.
 */
package com.ixsatra.app.maps

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ixsatra.app.R
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Location
import com.ixsatra.app.utils.LocationUtils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlin.math.max
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.maps.android.ui.IconGenerator
import com.google.maps.android.clustering.Cluster

class LocationMapFragment : MapFragmentBase(),
    GoogleMap.OnMapClickListener,
    ClusterManager.OnClusterClickListener<LocationMapFragment.MarkerItem>,
    ClusterManager.OnClusterItemClickListener<LocationMapFragment.MarkerItem> {

    /**
     * Rebuilt on the worker thread by loadLocationsFromArguments and read by populateMarkers, both
     * inside synchronized(locations).
     */
    private val locations = ArrayList<Location>()
    private var clusterManager: ClusterManager<MarkerItem>? = null
    /**
     * The item drawn with the SELECTED icon. MarkerItem does not override equals, so comparisons
     * against this field match only this exact instance.
     */
    private var selectedMarker: MarkerItem? = null
    private val markerItems = ArrayList<MarkerItem>()
    private var selectedLocation: Location? = null
    /**
     * Both this flag and mapLoaded must be true before refreshIfReady sets up and draws the map.
     */
    private var dataLoaded = false
    private var mapLoaded = false
    private var unmappedTipEnabled = false
    /**
     * Counts loaded locations still without coordinates after geocoding; it is reset to 0 at the
     * start of each load.
     */
    private var unmappedCount = 0

    /**
     * A reload after sync: because dataLoaded is already true by then, onPostExecute only rebuilds
     * the markers instead of repeating the map setup.
     */
    override fun onSyncSuccess() {
        LoadLocationsTask(WeakReference(this)).execute()
    }

    /**
     * Holds the fragment weakly so a pending load does not keep it alive; if the fragment is gone,
     * both the background step and the post step do nothing.
     */
    private class LoadLocationsTask(private val fragmentRef: WeakReference<LocationMapFragment>) :
        AsyncTask<Void, Void, Unit>() {
        /**
         * Runs the store lookups and the geocoding off the main thread.
         */
        override fun doInBackground(vararg params: Void?) =
            fragmentRef.get()?.let {
                it.loadLocationsFromArguments()
                Unit
            }

        override fun onPostExecute(result: Unit?) {
            val fragment = fragmentRef.get() ?: return
            // The first completion marks the data as loaded and tries the full refresh. Later
            // completions only redraw the markers.
            if (fragment.dataLoaded) {
                fragment.populateMarkers()
            } else {
                fragment.dataLoaded = true
                fragment.refreshIfReady()
            }
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        LoadLocationsTask(WeakReference(this)).execute()
    }

    /**
     * The map-ready half of the readiness handshake with LoadLocationsTask.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        mapLoaded = true
        refreshIfReady()
    }

    /**
     * Fills in coordinates only when they are null or all zero. The cache is checked by address
     * first; on a miss, the geocoder result is cached, even when it is null. The Location object
     * is changed in place.
     */
    private fun geocodeLocation(location: Location) {
        if ((context == null) ) {
            return
        }
        val context = this.context!!
        val loc = location.latLng
        if (loc == null || isZeroLatLng(loc)) {
            var latLng = GeocodeCache.getLatLng(context, location.address)
            if (latLng == null) {
                latLng = LocationUtils.geocodeAddress(activity, location.address)
                GeocodeCache.putLatLng(context, location.address, latLng)
            }
            location.latLng = latLng
        }
    }

    /**
     * Keys with no stored location are skipped. If the argument list is absent, the previous
     * contents of locations and unmappedCount are kept.
     */
    private fun loadLocationsFromArguments() {
        val locationKeys = arguments?.getStringArrayList(LOCATIONS_ARRAY_KEY)
        val store = FaDataStores.getInstance().locationStore
        selectedLocation = store.get(arguments?.getString(SELECTED_LOCATION_KEY, null)) as Location?
        synchronized(locations) {
            if (locationKeys != null) {
                locations.clear()
                unmappedCount = 0
                for (key in locationKeys) {
                    val location = store.get(key) as Location?
                    if (location != null) {
                        geocodeLocation(location)
                        locations.add(location)
                        if (location.latLng == null) {
                            unmappedCount++
                        }
                    }
                }
            }
        }
    }

    /**
     * The second setOnMapLoadedCallback replaces the one set in setupMap, so the first zoom goes
     * to the selected marker when there is one and to all markers otherwise.
     */
    fun refreshIfReady() {
        if (!isAdded) return

        if (mapLoaded && dataLoaded) {
            rootView?.findViewById<ProgressBar>(R.id.progress_layout)?.visibility = View.GONE
            setupMap()
            populateMarkers()
            googleMap?.setOnMapLoadedCallback {
                if (selectedMarker != null) {
                    // filterIsInstance turns the nullable single-element list into a
                    // List<MarkerItem>.
                    zoomToMarkers(listOf(selectedMarker).filterIsInstance<MarkerItem>())
                } else {
                    zoomToMarkers(markerItems)
                }
            }
            enableMyLocation()
        }
    }

    /**
     * Removes the item and adds a copy, then re-clusters, so the renderer builds a new marker and
     * picks its icon again. The caller stores the returned copy as selectedMarker.
     */
    private fun swapMarker(markerItem: MarkerItem?): MarkerItem? {
        val oldMarker = markerItem
        val newMarker = oldMarker?.copy()
        clusterManager?.removeItem(oldMarker)
        clusterManager?.addItem(newMarker)
        clusterManager?.cluster()
        return newMarker
    }

    /**
     * Any exception is ignored, for example a SecurityException when location permission is
     * missing; the map then has no my-location layer.
     */
    private fun enableMyLocation() {
        try {
            googleMap?.setMyLocationEnabled(true)
        } catch (e: Exception) {
        }
    }

    /**
     * The text comes from selectedLocation, not from the marker; the marker is used only for the
     * final zoom. With no selection, nothing changes.
     */
    private fun showLocationDetails(marker: MarkerItem?) {

        if (selectedLocation == null) {
            return
        }

        val title = bottomSheetContainer!!.findViewById<TextView>(R.id.title)
        val address = bottomSheetContainer!!.findViewById<TextView>(R.id.address)
        val taskCard = bottomSheetContainer!!.findViewById<LinearLayout>(R.id.task_card)
        val buttonLayout = rootView!!.findViewById<LinearLayout>(R.id.button_bar)
        val unmappedTipCard = bottomSheetContainer!!.findViewById<LinearLayout>(R.id.unmapped_tip_card)

        taskCard.visibility = View.GONE
        buttonLayout.visibility = View.GONE
        unmappedTipCard.visibility = View.GONE

        bottomSheetContainer?.findViewById<View>(R.id.task_list_card)?.visibility = View.VISIBLE

        title.text = selectedLocation?.shortName
        address.text = selectedLocation?.getFormattedAddress(", ")

        // With no formatted address, the coordinates are shown instead, e.g. 12.5 and 3.25 become
        // "{12.500000, 3.250000}".
        if (address.text.isEmpty() && selectedLocation?.latLng != null) {
            address.text = String.format("{%f, %f}", selectedLocation?.latLng?.latitude, selectedLocation?.latLng?.longitude)
        }

        // The locate button makes sense only when there are coordinates to zoom to.
        if (selectedLocation?.latLng != null) {
            showLocateFab()
        } else {
            hideLocateFab()
        }

        // Show the unmapped address tip.
        if (unmappedTipEnabled && unmappedCount > 0) {
            val unmappedTipButton = bottomSheetContainer!!.findViewById<Button>(R.id.unmapped_tip_button)
            unmappedTipButton.text = String.format(
                getString(R.string.location_tipcell_unmapped),
                unmappedCount
            )
            unmappedTipButton.setOnClickListener(this)
            bottomSheetContainer?.findViewById<View>(R.id.unmapped_tip_card)?.visibility = View.VISIBLE
            bottomSheetContainer?.findViewById<View>(R.id.unmapped_tip_card)?.setOnClickListener(this)
        }

        showBottomSheet(false)

        marker?.let { zoomToMarkers(listOf(it)) }
    }

    /**
     * With no locations or no context, the host activity is closed. Otherwise markers are rebuilt
     * from scratch; locations without coordinates get no marker. A location equal to
     * selectedLocation becomes selectedMarker and opens its details.
     */
    private fun populateMarkers() {
        if (locations.isEmpty() || context == null) {
            activity?.finish()
            return
        }
        markerItems.clear()
        clusterManager?.clearItems()
        synchronized(locations) {
            for (loc in locations) {
                if (loc.latLng != null) {
                    val markerItem = MarkerItem(loc)
                    clusterManager?.addItem(markerItem)
                    markerItems.add(markerItem)
                    if (loc == selectedLocation) {
                        selectedMarker = markerItem
                        showLocationDetails(selectedMarker)
                        showLocateFab()
                    }
                }
            }
        }
        clusterManager?.cluster()
    }

    /**
     * Must run before populateMarkers, which adds items through clusterManager. Registering the
     * manager as the camera-idle and marker-click listener lets it re-cluster after camera moves
     * and pass taps to onClusterClick and onClusterItemClick.
     */
    private fun setupMap() {
        googleMap?.setOnMapClickListener(this)
        googleMap?.uiSettings?.setZoomControlsEnabled(true)

        // Initialize the manager with the context and map.
        clusterManager = ClusterManager(activity, googleMap)
        googleMap?.setOnCameraIdleListener(clusterManager)
        googleMap?.setOnMarkerClickListener(clusterManager)
        clusterManager?.setOnClusterClickListener(this)
        clusterManager?.setOnClusterItemClickListener(this)
        clusterManager?.setRenderer(LocationsClusterRenderer(activity, googleMap, clusterManager))
        googleMap?.setOnMapLoadedCallback {
            zoomToMarkers(markerItems)
        }
    }

    fun setDataLoaded(dataLoaded: Boolean) {
        this.dataLoaded = dataLoaded
    }

    inner class LocationsClusterRenderer(
        private val context: Context?,
        googleMap: GoogleMap?,
        clusterManager: ClusterManager<MarkerItem>?
    ) :
        DefaultClusterRenderer<MarkerItem>(context, googleMap, clusterManager) {

        private val clusterIconGenerator = IconGenerator(context)

        /**
         * The cluster bubble shows the item count, e.g. a cluster of 5 markers is labelled "5".
         */
        override fun onBeforeClusterRendered(cluster: Cluster<MarkerItem>?, options: MarkerOptions?) {
            clusterIconGenerator.setBackground(context?.getDrawable(R.drawable.round_marker_background))
            clusterIconGenerator.setTextAppearance(R.style.MarkerClusterText)
            val bitmap = clusterIconGenerator.makeIcon(
                (cluster?.size ?: 0).toString()
            )
            options?.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        }

        /**
         * Any group of two or more items is drawn as a cluster; a lone item gets its own marker.
         */
        override fun shouldRenderAsCluster(cluster: Cluster<MarkerItem>?) =
            (cluster?.size ?: 0) > 1

        /**
         * Items without coordinates keep the default options from super. Otherwise the icon is
         * SELECTED only for the exact selectedMarker instance and SINGLE_SCHEDULED for every other
         * item.
         */
        override fun onBeforeClusterItemRendered(
            item: MarkerItem?,
            options: MarkerOptions?
        ) {
            super.onBeforeClusterItemRendered(item, options)
            item?.location?.latLng?.let {
                val label = item.location.shortName

                val icon: MapItemMarkerGenerator.Companion.MarkerType =
                    if (item == selectedMarker) {
                        MapItemMarkerGenerator.Companion.MarkerType.SELECTED
                    } else {
                        MapItemMarkerGenerator.Companion.MarkerType.SINGLE_SCHEDULED
                    }

                val bitmap = MapItemMarkerGenerator(activity, icon).createMarkerBitmap(label, "")

                options?.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
            }
        }
    }

    /**
     * Animation time grows with the distance from the current camera target (0,0 when there is no
     * map). For one marker, zoom is at least 12: 8 becomes 12, while 15 stays 15. A move of
     * 11,000,000 m takes 11e6*600/22e6+400 = 700 ms. For several markers the bounds get 100dp of
     * padding, and the same distance takes 11e6*2000/22e6+400 = 1400 ms. An empty list does
     * nothing.
     */
    private fun zoomToMarkers(markerList: Collection<MarkerItem>) {

        val locationFrom = android.location.Location("locationFrom")
        locationFrom.latitude = googleMap?.cameraPosition?.target?.latitude ?: 0.0
        locationFrom.longitude = googleMap?.cameraPosition?.target?.longitude ?: 0.0
        val locationTo = android.location.Location("locationTo")

        if (markerList.size == 1) {
            val currentZoom = googleMap?.cameraPosition?.zoom ?: 12f
            val newZoom = max(currentZoom, 12f)
            val marker = markerList.first()
            locationTo.latitude = marker.position.latitude
            locationTo.longitude = marker.position.longitude

            // Change the duration of animation depending on the
            // distance the map is moving in (in meters).
            val duration = (locationFrom.distanceTo(locationTo) * 600.0 / 22000000).toInt() + 400

            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, newZoom), duration, null)

        } else if (markerList.size > 1) {
            val builder = LatLngBounds.builder()
            for (marker in markerList) {
                builder.include(marker.position)
            }
            val bounds = builder.build()
            val padding = (100 * resources.displayMetrics.density).toInt()
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
            locationTo.latitude = bounds.center.latitude
            locationTo.longitude = bounds.center.longitude

            // Change the duration of animation depending on the
            // distance the map is moving in (in meters).
            val duration = (locationFrom.distanceTo(locationTo) * 2000.0 / 22000000).toInt() + 400

            googleMap?.animateCamera(cu, duration, null)
        }
    }

    /**
     * selectedMarker is cleared before its copy is added, so the re-clustered copy is drawn with
     * the normal icon. The re-cluster runs even when nothing was selected.
     */
    private fun clearSelection() {
        hideBottomSheetContainer()
        val oldMarker = selectedMarker
        if (oldMarker != null) {
            val newMarker = oldMarker.copy()
            clusterManager?.removeItem(oldMarker)
            selectedMarker = null
            clusterManager?.addItem(newMarker)
        }
        clusterManager?.cluster()

        hideLocateFab()
        showOverlay()
    }

    override fun onMapClick(latLng: LatLng) {
        selectedLocation = null
        clearSelection()
    }

    /**
     * Zooms to fit the cluster's items. Returning true marks the click as handled.
     */
    override fun onClusterClick(cluster: Cluster<MarkerItem>?): Boolean {
        zoomToMarkers(cluster?.items ?: emptyList())
        return true
    }

    /**
     * Tapping another marker moves the selection to it; tapping the selected marker again only
     * deselects it. clearSelection shows the overlay, which the new selection then hides.
     */
    override fun onClusterItemClick(item: MarkerItem?): Boolean {
        if (item != selectedMarker) {
            clearSelection()
            if (item != null) {
                selectedLocation = item.location
                hideOverlay()
                showLocationDetails(item)
                selectedMarker = swapMarker(item)
                showLocateFab()
            }
        } else {
            clearSelection()
        }
        return true
    }

    /**
     * Does nothing when no marker is selected.
     */
    override fun onLocate() {
        selectedMarker?.let { zoomToMarkers(listOf(it)) }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Opens directions to the selected location's coordinates; all other views go to the
            // base handler.
            R.id.schedule_button -> openDirections(selectedLocation?.latLng)
            else -> super.onClick(view)
        }
    }

    /**
     * Built only for locations with non-null latLng. Its position is read live from the Location,
     * and copy() gives a distinct instance for the same location.
     */
    class MarkerItem(val location: Location) : ClusterItem {
        override fun getPosition(): LatLng = location.latLng
        override fun getTitle(): String = location.shortName
        override fun getSnippet() = ""
        fun copy() = MarkerItem(location)
    }

    companion object {
        val LOCATIONS_ARRAY_KEY = "locationsArray"
        val SELECTED_LOCATION_KEY = "selectedLocation"

        /**
         * When selectedLocation is null the key is left out, so the later getString on that key
         * returns null.
         */
        fun newInstance(locationStrings: ArrayList<String>, selectedLocation: String?): LocationMapFragment {
            val locationMapFragment = LocationMapFragment()
            val bundle = Bundle()
            bundle.putStringArrayList(LOCATIONS_ARRAY_KEY, locationStrings)
            if (selectedLocation != null) {
                bundle.putString(SELECTED_LOCATION_KEY, selectedLocation)
            }
            locationMapFragment.arguments = bundle
            return locationMapFragment
        }
    }
}
