/*
 * Shows the sync log screen. The toolbar title reports whether the last sync succeeded by
 * comparing two Settings timestamps, and the subtitle shows when the last sync ran. The log list
 * is provided by a SyncDetailsActivityFragment added on first creation.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Settings;

public class SyncDetailsActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync_details);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        View v2Toolbar = findViewById(R.id.sync_details_header);

        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);

            String title;
            String subTitle;
            Settings settings = FAApplication.getSettings();
            long lastSyncSuccess = settings.getLastSyncSuccessfulTime();
            long lastSync = settings.getLastSyncTime();
            // A sync counts as successful only when the last successful time equals the last
            // attempt time. For example, an attempt at 1000 with a last success at 900 gives
            // "Failed Synchronization".
            if(lastSyncSuccess == lastSync){
                title = "Successful Synchronization";
            }else{
                title = "Failed Synchronization";
            }

            // lastSync is read as epoch seconds and shown as a weekday and date.
            subTitle = DateUtils.formatDateTimeOrder(this, DateUtils.fromEpochSeconds(lastSync), DateUtils.DateTimeOrder.WEEKDAY_DATE);

            actionBar.setTitle(title);
            actionBar.setSubtitle(subTitle);

        }

        if(toolbar != null){
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar's navigation arrow behaves the same as the back button.
                    onBackPressed();
                }
            });
        }

        // After a recreation, a layout that has the sync_details_header view closes the activity
        // instead of restoring it.
        if (savedInstanceState != null && v2Toolbar != null) {
            finish();
        }
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The layout must hold a view with the fragment_container id.
            transaction.add(R.id.fragment_container, new SyncDetailsActivityFragment());
            transaction.commit();
        }
    }

}
