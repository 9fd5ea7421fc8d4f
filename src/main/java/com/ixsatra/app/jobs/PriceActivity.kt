/*
 * Hosts PriceActivityFragment for one job under a toolbar. It copies the job uuid from the
 * launching intent into the fragment's arguments, using the key that the fragment itself defines.
 */
package com.ixsatra.app.jobs

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ixsatra.app.R

class PriceActivity : AppCompatActivity() {

    private var isTwoPane = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_price)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { this@PriceActivity.onBackPressed() }
        // If the inflated layout contains job_detail_container, the activity finishes at once
        // without adding the fragment.
        if (findViewById<View>(R.id.job_detail_container) != null) { isTwoPane = true }
        if (isTwoPane) {finish(); return}
        val arguments = Bundle()
        arguments.putString(PriceActivityFragment.getJobUuidKey(), intent.getStringExtra(PriceActivityFragment.getJobUuidKey()))
        val fragment = PriceActivityFragment()
        fragment.arguments = arguments
        supportFragmentManager
            .beginTransaction()
            .add(R.id.price_container, fragment)
            .commit()
    }

    /**
     * The toolbar's up arrow also routes here, so both ways out play the same slide-out animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this@PriceActivity.overridePendingTransition(R.anim.stay_still_pop, R.anim.slide_out_right)
    }
}
