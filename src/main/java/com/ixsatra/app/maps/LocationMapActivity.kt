/*
 * Shows a map of customer locations whose uuids arrive in the EXTRA_LOCATIONS intent extra, with
 * an optional title extra that falls back to a string resource. setupViews closes the screen when
 * the list is empty or when none of its locations has coordinates. Otherwise it adds a
 * LocationMapFragment given all the uuids plus the first one with a latLng. Both onCreate
 * overloads run setupViews after the superclass call.
 */
package com.ixsatra.app.maps

import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Location
import com.ixsatra.app.R

class LocationMapActivity : AppCompatActivity() {
    private var fragment: Fragment? = null
    private var actionBar: ActionBar? = null

    fun setupViews() {
        setContentView(R.layout.activity_general_map)
        val intent = intent
        val locationUuids = intent?.getStringArrayListExtra(EXTRA_LOCATIONS)
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: getString(R.string.customer_locations_map)

        // A null list is not treated as empty: the screen then opens with only the toolbar and no
        // fragment.
        if (locationUuids != null && locationUuids.isEmpty()) {
            finish()
            return
        }

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.title = title
        toolbar.setNavigationOnClickListener { onBackPressed() }

        if (locationUuids != null && locationUuids.isNotEmpty()) {
            // use the first location that has a latlng
            val locationStore = FaDataStores.getInstance().locationStore
            // An empty string means no match. For example, with uuids [a, b] where only b has a
            // latLng, the result is b.
            var firstLocationUuid = ""
            for (uuid in locationUuids) {
                val location = locationStore.get(uuid) as Location
                if (location.latLng != null) {
                    firstLocationUuid = location.uuid
                    break
                }
            }

            if (firstLocationUuid.isNotEmpty()) {
                // Reuses a fragment restored after recreation instead of adding a second one.
                fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                if (fragment == null) {
                    fragment = LocationMapFragment.newInstance(locationUuids, firstLocationUuid)
                    supportFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, fragment as Fragment)
                        .commit()
                }
            } else {
                finish()
                return
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        setupViews()
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        const val EXTRA_LOCATIONS = "locationsArray"

        /**
         * Exposes the private title key so that callers can set the title extra.
         */
        fun getTitleExtraKey(): String {
            return EXTRA_TITLE
        }
    }
}
