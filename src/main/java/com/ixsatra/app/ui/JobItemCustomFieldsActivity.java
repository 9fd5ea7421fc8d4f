/*
 * Hosts JobItemCustomFieldsFragment in a toolbar activity for one item of a job. onCreate reads
 * the item, bind, job and acc from the launching intent's extras and titles the action bar with
 * the job id and the item name. It passes the same values on to the fragment, with the job reduced
 * to its uuid.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.utils.ParamUtils;

import com.ixsatra.app.R;

public class JobItemCustomFieldsActivity extends AppCompatActivity implements JobItemCustomFieldsFragment.OnFragmentInteractionListener {
    Job job;
    Item item;
    Bind bind;

    Accomplished acc;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Replaces the default transition with the two given animation resources when leaving.
        overridePendingTransition(2130772065, 2130772066);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_job_item_custom_fields);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The intent must carry an extras bundle, and the job and item must be present for the
        // action bar titles below.
        item = getIntent().getExtras().getParcelable("item");
        bind = getIntent().getExtras().getParcelable("bind");
        job = ParamUtils.getJobFromBundle(getIntent().getExtras());
        acc = getIntent().getExtras().getParcelable("acc");

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(job.getJobId() + " - " + getString(R.string.item_custom_fields_title));
            ab.setSubtitle(item.getName());
        }

        if (toolbar != null) {
            // Routing up-navigation through onBackPressed gives it the same exit transition as the
            // back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        // Only runs on first creation. After recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new JobItemCustomFieldsFragment();
            Bundle b = new Bundle();

            b.putParcelable("item", item);
            b.putParcelable("bind", bind);
            // The fragment gets the job's uuid rather than the parcelled job.
            b.putString("job_uuid", Job.uuidOf(job));
            b.putParcelable("acc", acc);

            fragment.setArguments(b);

            fm.add(R.id.fragment_container, fragment);
            fm.commit();
        }
    }
}
