/*
 * Lets the user pick a point on a map and returns it as latitude and longitude extras. The start
 * point comes from the launching intent; if both values are 0.0, the device's last known location
 * is used once location permission is granted. The map loads asynchronously, so moveCamera skips
 * calls made before onMapReady stores the map, and onMapReady runs the camera setup again. Each
 * time the camera comes to rest, the point under the map center becomes the selection, which the
 * add button returns with RESULT_OK.
 */
package com.ixsatra.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ixsatra.app.R
import com.ixsatra.app.databinding.ActivityLocationPickerBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng

class LocationPickerActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMapClickListener {

    companion object {
        @JvmField
        var longitudeExtra: String = "longitude"
        @JvmField
        var latitudeExtra: String = "latitude"
    }

    private lateinit var map: GoogleMap
    private lateinit var binding: ActivityLocationPickerBinding
    /**
     * This is the point the add button returns. It starts from the intent extras and is replaced
     * by a last-location fetch and whenever the camera comes to rest.
     */
    private lateinit var selectedLocation: LatLng
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLocationPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        (supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync(
            this@LocationPickerActivity
        )

        // An absent extra reads as 0.0, so with no extras the start point is 0.0, 0.0, which
        // initCameraPosition treats as no start point.
        selectedLocation = LatLng(
            intent.getDoubleExtra(latitudeExtra, 0.0),
            intent.getDoubleExtra(longitudeExtra, 0.0)
        )

        setupToolbar()
        setupClickListeners()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // This can run before onMapReady. In that case a fetched location only updates
        // selectedLocation, and onMapReady later moves the camera to it.
        requestLocationPermission()
    }


    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.select_location)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupClickListeners() {
        // Because the idle listener rewrites selectedLocation, this returns the point under the
        // map center when the camera last stopped, not a tapped point the camera is still
        // animating toward.
        binding.addButton.setOnClickListener {
            val returnIntent = Intent().apply {
                putExtra(latitudeExtra, selectedLocation.latitude)
                putExtra(longitudeExtra, selectedLocation.longitude)
            }
            setResult(RESULT_OK, returnIntent)
            finish()
        }

        // Re-centers on the last known device location; if neither location permission is granted,
        // nothing happens.
        binding.thirdImage.setOnClickListener {
            fetchLastLocation()
        }
        binding.firstButton.setOnClickListener { map.animateCamera(CameraUpdateFactory.zoomIn()) }
        binding.secondButton.setOnClickListener { map.animateCamera(CameraUpdateFactory.zoomOut()) }
        binding.firstImage.setOnClickListener { view ->
            showMapTypeMenu(view)
        }
    }

    private fun showMapTypeMenu(view: View) {
        val popupMenu = PopupMenu(this, view)
        popupMenu.menuInflater.inflate(R.menu.map_type_menu, popupMenu.menu)

        // The three known items switch the map type and report true; returning false leaves any
        // other item unhandled.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.menu_normal -> map.mapType = GoogleMap.MAP_TYPE_NORMAL
                R.id.menu_satellite -> map.mapType = GoogleMap.MAP_TYPE_SATELLITE
                R.id.menu_hybrid -> map.mapType = GoogleMap.MAP_TYPE_HYBRID
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        popupMenu.show()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        initCameraPosition()
        // For example, a tap at point P animates the camera there; when it stops, the target is P,
        // so P becomes the selection and the indicator straightens.
        map.setOnCameraIdleListener {
            selectedLocation = map.cameraPosition.target
            animateIndicatorReset()
        }
        map.setOnMapClickListener(this)
        // The indicator tilts to -30 degrees over 100 ms when movement starts, and the idle
        // listener turns it back to 0.
        map.setOnCameraMoveStartedListener {
            animateIndicatorTilt(); }
    }

    private fun animateIndicatorTilt() {
        binding.secondImage.animate().rotation(-30F).setDuration(100).start()
    }

    private fun animateIndicatorReset() {
        binding.secondImage.animate().rotation(0F).setDuration(100).start()
    }

    override fun onMapClick(latLng: LatLng) {
        moveCamera(latLng)
    }

    private fun initCameraPosition() {
        // Only an exact 0.0, 0.0 counts as no start point; any other pair, even 0.0, 5.0, is shown
        // as given.
        if (selectedLocation.latitude == 0.0 && selectedLocation.longitude == 0.0) {
            fetchLastLocation()
        } else {
            moveCamera(selectedLocation)
        }
    }

    private fun requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                100
            )
        } else {
            initCameraPosition()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            // Only one permission is requested, so the first result decides. The array is empty
            // when the request is cancelled, which counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCameraPosition()
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Makes the cached device location the selection and centers the map on it. Either fine or
     * coarse permission is enough, and the manual check at the start is what the MissingPermission
     * suppression relies on.
     */
    @SuppressLint("MissingPermission")
    private fun fetchLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            if (location != null) {
                selectedLocation = LatLng(location.latitude, location.longitude)
                moveCamera(selectedLocation)
            } else {
                // No cached location: the camera stays where it is.
            }
        }
    }

    private fun moveCamera(latLng: LatLng) {
        // Calls made before onMapReady are dropped; otherwise the camera animates to zoom level
        // 15.
        if (::map.isInitialized) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up acts like Back, and finishing without setResult gives the caller RESULT_CANCELED.
        onBackPressed()
        return true
    }
}
