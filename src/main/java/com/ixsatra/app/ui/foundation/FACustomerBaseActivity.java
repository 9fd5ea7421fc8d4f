/*
 * Base for activities that show a customer: it can start a SyncDialog activity that carries a sync
 * service intent, and it calls the subclass's onSyncSuccess when a successful sync message arrives
 * on the EventBus. The activity registers with the default EventBus in onResume and stays
 * registered through pauses until onDestroy unregisters it. Sync messages are delivered on the
 * main thread. On Android 7.0 and later the orientation is locked in onCreate.
 */
package com.ixsatra.app.ui.foundation;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.SyncDialog;
import com.ixsatra.app.utils.SystemUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * An abstract level for activities relative to a customer
 */
public abstract class FACustomerBaseActivity extends AppCompatActivity {

    /**
     * Kept for subclasses; this class never reads or writes it.
     */
    protected Customer customer;

    /**
     * Runs on the main thread for each SYNC_SUCCESS message that arrives while the activity is
     * registered on the event bus.
     */
    protected abstract void onSyncSuccess();
    public final FaDataStores dataStores;

    public FACustomerBaseActivity() {
        super();
        FAApplication.getSettings();
        dataStores = FaDataStores.getInstance();
    }

    /**
     * Launches a sync dialog if needed
     * @param intent the sync intent to run, or null for the default sync
     * @return true if the sync dialog was started, false otherwise
     */
    public static boolean launchSyncDialog(Activity activity, Fragment fragment, Intent intent, boolean startForResult, int requestCode) {

        // Nothing is started when settings are incomplete or there is no network. It is also
        // skipped when the caller is itself a SyncDialog, which keeps the dialog from launching
        // another copy of itself.
        if (!FAApplication.isSettingsComplete() || !SystemUtils.isNetworkConnected() || activity instanceof SyncDialog) {
            return false;
        }

        // Build default sync intent
        if (intent == null) {
            intent = new Intent(activity.getApplicationContext(), SyncService.class);
            intent.setAction("com.ixsatra.app.ACTION_SYNC");
        }

        // Add intent data to initial bundle
        Bundle bundle = new Bundle();
        // The sync intent is nested twice: it sits in a bundle under "syncIntent", and that bundle
        // goes into the dialog intent under "sync_bundle". Both keys are needed to get the intent
        // back.
        bundle.putParcelable("syncIntent", intent);
        Intent dialogIntent = new Intent(activity, SyncDialog.class);
        dialogIntent.putExtra("sync_bundle", bundle);

        // Start sync activity
        if (!startForResult) {
            if (fragment != null) { // From fragment
                fragment.startActivity(dialogIntent);
            }
            else  {
                activity.startActivity(dialogIntent);
            }
        }
        else {
            // Starting through the fragment sends the result to that fragment's onActivityResult
            // instead of the activity's.
            if (fragment != null) { // From fragment
                fragment.startActivityForResult(dialogIntent, requestCode);
            }
            else  {
                activity.startActivityForResult(dialogIntent, requestCode);
            }
        }
        return true;
    }

    public boolean startSyncIfNeeded(Intent resultIntent) {
        // No fragment is passed and no result is requested, so the request code 0 is never used. A
        // null resultIntent selects the default ACTION_SYNC service intent.
        return FACustomerBaseActivity.launchSyncDialog(this, null, resultIntent, false, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SystemUtils.lockOrientationToRotation(this);
        }
    }

    @Override
    protected void onDestroy() {

        // If the event bus subscribe is active
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the event bus subscribe isn't active
        if (!EventBus.getDefault().isRegistered(this)) {
            // onResume runs on every return to the foreground, and registering the same subscriber
            // twice makes EventBus throw, so registration is checked first.
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncEvent(SyncService.SyncMessage eventMessage) {

        // Any other sync event is ignored.
        if (eventMessage.event == FAConstants.SYNC_EVENT.SYNC_SUCCESS) {
            onSyncSuccess();
        }
    }

    protected void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }
}
