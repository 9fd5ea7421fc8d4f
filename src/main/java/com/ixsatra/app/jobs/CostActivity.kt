/*
 * Hosts CostActivityFragment inside the create_form container. It copies the job id extra from its
 * launching Intent into the fragment's arguments under the fragment's own argument key. When the
 * layout contains a pane_container view, the activity calls finish().
 */
package com.ixsatra.app.jobs

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.ixsatra.app.R

class CostActivity : AppCompatActivity() {
    private var hasDualPane = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cost_list)

        // Set the toolbar
        val toolbar = findViewById<View>(R.id.job_toolbar) as Toolbar
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Toolbar navigation goes through onBackPressed, so the up button and the back button both
        // play the slide animation.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val detailsView = findViewById<View?>(R.id.pane_container)
        if (detailsView != null) {
            hasDualPane = true
        }

        if (hasDualPane) {
            finish()
        }

        // Add the proper fragment
        val args = Bundle()
        val identifier = CostActivityFragment.argumentKey
        args.putString(identifier, intent.getStringExtra(identifier))

        val fragment: Fragment = CostActivityFragment()
        fragment.arguments = args

        supportFragmentManager.beginTransaction().add(R.id.create_form, fragment).commit()

    }

    override fun onBackPressed() {
        // Custom transition animation
        super.onBackPressed()
        // Called after super.onBackPressed so that the slide animation applies to the transition
        // that finishing starts.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
