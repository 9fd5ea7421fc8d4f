/*
 * Hosts TaskNewFragment for creating a task and returns the outcome to the caller: result code 95
 * with the new task's UUID on save, or RESULT_CANCELED on cancel.
 */
package com.ixsatra.app.tasks;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.items.ItemNewFragment;

public final class TaskNewActivity extends AppCompatActivity implements TaskNewFragment.ITaskNewListener {

    @Override
    public void onTaskSaved(String taskUuid) {
        Intent resultIntent = new Intent();
        // A null UUID still yields result 95, just without the model_uuid extra, so callers cannot
        // assume the extra is present.
        if (taskUuid != null) {
            resultIntent.putExtra("model_uuid", taskUuid);
        }
        setResult(95, resultIntent);
        finish();
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer);
        // Touches outside the window do not dismiss the activity when it is shown as a dialog.
        this.setFinishOnTouchOutside(false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.drawer_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
            }
            if (supportActionBar != null) {
                supportActionBar.setTitle(R.string.new_task);
            }
        }
        // The fragment is added only on a fresh start because the fragment manager restores it
        // after recreation, and it is tagged with ItemNewFragment.TAG.
        if (savedInstanceState == null) {
            Fragment fragment = new TaskNewFragment();
            fragment.setArguments(new Bundle());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, ItemNewFragment.TAG).commit();
        }
    }
}
