/*
 * Hosts the job times screen as a plain activity, without a navigation drawer or options menu,
 * titled with the current job's id followed by - Times. After the base class initialises,
 * onPostInit builds a JobTimesFragment, copies the job and filter settings it needs into the
 * fragment's arguments and adds it to the job_times_container view.
 */
package com.ixsatra.app.jobs;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;

public final class JobTimesActivity extends JobBaseActivity {
   @Override
   public String getTitleText() {
      Job job = this.getCurrentJob();
      StringBuilder builder = new StringBuilder();
      String jobId = null;
      if (job != null) {
         jobId = job.getJobId();
      }

      builder.append(jobId);
      builder.append(" - Times");
      return builder.toString();
   }

   @Override
   public boolean hasNavigationDrawer() {
      return false;
   }

   @Override
   public boolean hasOptionsMenu() {
      return false;
   }

   @Override
   public boolean isJobActivity() {
      return false;
   }

   @Override
   public void onPostInit() {
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      Fragment fragment = new JobTimesFragment();
      Bundle arguments = new Bundle();
      Model model = this.getCurrentJob();
      // job_uuid is passed only for a current job whose isDirty() is true; otherwise the key is
      // left out.
      if (model != null && model.isDirty()) {
         Model currentJob = this.getCurrentJob();
         arguments.putString("job_uuid", currentJob != null ? currentJob.getUuid() : null);
      }

      Intent intent = this.getIntent();
      Bundle extras = intent.getExtras();
      // A screen that names the job (a timesheet's job line) passes its uuid on to the fragment.
      if (extras != null && extras.containsKey("activity_job_uuid")) {
         arguments.putString("activity_job_uuid", extras.getString("activity_job_uuid"));
      }

      intent = this.getIntent();
      extras = intent.getExtras();
      if (extras != null) {
         // Copied whenever extras exist. Bundle.getBoolean returns false for an absent key, so the
         // fragment then receives false explicitly.
         arguments.putBoolean("show_only_current_user", extras.getBoolean("show_only_current_user"));
      }

      // The arguments are attached before the add and commit, so the fragment can read them when
      // it is created.
      fragment.setArguments(arguments);
      transaction.add(R.id.job_times_container, fragment);
      transaction.commit();
   }

   @Override
   public boolean useAlternateLayout() {
      return true;
   }
}
