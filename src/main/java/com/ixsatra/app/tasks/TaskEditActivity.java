/*
 * Hosts TaskEditFragment for the task whose id arrives in the task_id extra, and finishes with a
 * result when the fragment reports save or cancel. The task is looked up once in onCreate, and if
 * none is found the activity finishes before building the toolbar or the fragment.
 */
package com.ixsatra.app.tasks;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Task;

public final class TaskEditActivity extends AppCompatActivity implements TaskEditFragment.ITaskEditListener {
    private Task task;

    static {
        new Companion();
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
        Task task;
        String taskId = getIntent().getStringExtra("task_id");
        this.task = FaDataStores.getInstance().taskStore.get(taskId);
        // Finishing without setResult leaves the caller with RESULT_CANCELED, the same result as
        // an explicit cancel.
        if (this.task == null) {
            finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.drawer_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
            }
            if (!(supportActionBar == null || (task = this.task) == null)) {
                supportActionBar.setTitle(task.getName());
            }
        }
        // After recreation the fragment manager restores the existing fragment, so adding it only
        // on a fresh start avoids a second copy. The fragment receives the task's UUID under
        // item_id.
        if (savedInstanceState == null) {
            Bundle arg = new Bundle();
            task = this.task;
            arg.putString("item_id", task.getUuid());
            Fragment fragment = new TaskEditFragment();
            fragment.setArguments(arg);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onSave() {
        // Save reports result code 95 with no data intent.
        setResult(95);
        finish();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
