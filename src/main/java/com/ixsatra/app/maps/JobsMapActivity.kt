/*
 * Hosts a jobs map screen: it sets up a toolbar with up navigation, then attaches a
 * JobsMapFragment built from the time-span and state filters passed in the launching intent.
 * Creating the activity sets the shared jobs fragment type setting to 1, and destroying it outside
 * landscape resets it to 0, so code that reads that setting sees 1 while this screen is alive.
 */
package com.ixsatra.app.maps

import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.ixsatra.app.FAApplication
import com.ixsatra.app.utils.Settings
import com.ixsatra.app.R

class JobsMapActivity : AppCompatActivity() {
    private var fragment: Fragment? = null

    fun setupViews() {
        setContentView(R.layout.activity_jobs_map)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = getString(R.string.jobs_on_a_map)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // If the extras are missing, the defaults are time span 1 and state 0.
        val timeSpanOption = intent.getIntExtra("timeSpanFilter", 1)
        val stateOption = intent.getIntExtra("stateFilter", 0)

        // After recreation the fragment manager already holds the restored fragment, so a new one
        // is added only when none is found, which avoids stacking two maps.
        fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment == null) {
            fragment = JobsMapFragment.newInstance(timeSpanOption, stateOption)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment as Fragment)
                .commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val orientation = resources.configuration.orientation
        val settings: Settings = FAApplication.getSettings()
        settings.setJobsFragmentType(1)
        setupViews()
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        val settings: Settings = FAApplication.getSettings()
        settings.setJobsFragmentType(1)
        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // When the activity is destroyed in landscape, for example during rotation, the setting
        // stays 1.
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            val settings: Settings = FAApplication.getSettings()
            settings.setJobsFragmentType(0)
        }
    }

    companion object {
    }
}
