/*
 * Hosts ItemNewFragment in a screen that outside touches cannot close. It turns the fragment's
 * callbacks into this activity's result: the saved item's uuid with RESULT_OK, or RESULT_CANCELED
 * with no data.
 */
package com.ixsatra.app.items

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.ixsatra.app.R

/**
 * The Activity that hosts the ItemNewFragment.
 */
class ItemNewActivity : AppCompatActivity(), ItemNewFragment.IItemNewListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new)

        // Prevent closing the dialog on outside touch
        setFinishOnTouchOutside(false)

        // Setup the toolbar
        val toolbar: Toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setTitle(getString(R.string.actionbar_label_new_item))

        // Set the toolbar navigation button click listener
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The toolbar's navigation button behaves exactly like the back button.
                onBackPressed()
            }
        })
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val args = Bundle()
            val fragment: Fragment = ItemNewFragment()
            fragment.arguments = args
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment, ItemNewFragment.TAG).commit()
        }
    }

    override fun onItemSaved(uuid: String?) {
        val i = Intent()
        // The caller reads the new item's uuid from the "model_uuid" extra.
        i.putExtra("model_uuid", uuid)
        setResult(RESULT_OK, i)
        finish()
    }

    override fun onCancel() {
        // A cancel returns only RESULT_CANCELED, with no intent, before closing.
        setResult(RESULT_CANCELED)
        finish()
    }
}
