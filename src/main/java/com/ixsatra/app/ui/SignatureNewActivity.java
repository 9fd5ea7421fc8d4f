/*
 * Hosts SignatureNewActivityFragment and passes it the job uuid, the is_presignature flag and the
 * crew member list from the launching intent. On screens where the is_ten_inch resource is false,
 * the orientation is locked to reverse landscape.
 */
package com.ixsatra.app.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.utils.ParamUtils;

public class SignatureNewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_new);

        final boolean singlePaneLayout = !getResources().getBoolean(R.bool.is_ten_inch);
        if (singlePaneLayout) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }

        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            final Job job = ParamUtils.getJobFromBundle(getIntent().getExtras());
            boolean isPresignature = getIntent().getBooleanExtra("is_presignature", false);

            // Only the uuid is passed on, and the fragment resolves the job again from its
            // arguments through ParamUtils.
            arguments.putString("job_uuid", Job.uuidOf(job));
            arguments.putBoolean("is_presignature", isPresignature);
            arguments.putParcelableArrayList("crew_members", getIntent().getParcelableArrayListExtra("crew_members"));

            Fragment fragment = new SignatureNewActivityFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.signature_activity_container, fragment)
                    .commit();
        }
    }

}
