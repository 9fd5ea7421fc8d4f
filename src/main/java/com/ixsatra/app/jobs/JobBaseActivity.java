package com.ixsatra.app.jobs;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ixsatra.app.base.BaseActivity;
import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.ui.JobActivity;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.Popup;

/**
 * Base of the job screens built on BaseActivity. The screen shows the selected job; its title is
 * the job id and its subtitle the job's customer.
 */
public abstract class JobBaseActivity extends BaseActivity {

    public abstract boolean isJobActivity();

    /**
     * Whether the job's options (the job info item of the list menus) show on this screen.
     */
    public boolean hasOptionsMenu() {
        return true;
    }

    public boolean isTitleBarVisible() {
        return true;
    }

    public Job getCurrentJob() {
        return Selected.selectedJob;
    }

    public Customer getCustomer() {
        Job job = getCurrentJob();
        Location location = job != null ? job.getLocation() : null;
        return location != null ? location.getCustomer() : null;
    }

    @Override
    public String getTitleText() {
        Job job = getCurrentJob();
        return job != null ? job.getJobId() : null;
    }

    @Override
    public String getSubtitleText() {
        Customer customer = getCustomer();
        return customer != null ? customer.getName() : null;
    }

    @Override
    public boolean hasNavigationDrawer() {
        return true;
    }

    @Override
    public void refreshData() {
        Selected.refresh();
        updateActionBarTitles();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!isTitleBarVisible() && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * The lists' "View work order" item (R.id.current_aircraft) opens the selected job's work order
     * as the job screen's item does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.current_aircraft && getCurrentJob() != null) {
            JobActivity.viewWorkOrder(this, getCurrentJob());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the menu, whose icon reflects the job's state, after a job action.
     */
    public void updateMenuIcon() {
        invalidateOptionsMenu();
    }

    /**
     * Tells why the job can't be completed: it is locked, it has open work, or it is not ready.
     */
    public void showCannotCompleteMessage() {
        Job job = getCurrentJob();
        if (job != null && job.isLockedForCurrentUser() && !FAWorkflowPermissions.isCrewStateControlEnabled(job)) {
            new Popup(R.array.sync_pending).startPopup(this);
        } else if (job != null && job.getActiveAccomplished().size() > 0) {
            new Popup(R.array.job_has_warnings).startPopup(this);
        } else {
            Toast.makeText(this, R.string.job_cannot_complete, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the message of an array resource: [0] title, [1] message, optional [2] negative and [3]
     * positive labels, as FAJobBaseActivity.showActionDialog reads them. With showPositive, the
     * positive button acts on the code: 105 (completing while not clocked in) clocks the user in.
     */
    public void showMessageDialog(int messagesArrayResourceId, boolean showPositive, final int code) {
        String[] options = getResources().getStringArray(messagesArrayResourceId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(options[0]);
        builder.setMessage(options[1]);
        builder.setPositiveButton(options.length > 3 ? options[3] : getString(R.string.label_ok),
                !showPositive ? null : (dialog, which) -> {
                    if (code == 105) {
                        FaDataStores.getInstance().timeEntryStore.clockIn("clockin");
                    }
                });
        if (showPositive) {
            builder.setNegativeButton(options.length > 2 ? options[2] : getString(R.string.label_cancel), null);
        }
        builder.show();
    }
}
