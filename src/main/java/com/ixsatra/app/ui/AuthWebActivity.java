/*
 * Runs the login web flow and, once the stored settings are complete, forwards to one of the app's
 * list screens. onCreate resets SyncUtils.pendingAuthUrl and lets handleIntent react to a launcher
 * start or an incoming VIEW link. It then runs the base class setup, applies the orientation and
 * analytics, and, if the settings are already complete, goes through onAuthRequired to
 * proceedWithSync and launchTargetActivity. The overridden hooks of BaseAuthWebActivity cover the
 * rest. onAuthSuccess writes the auth result into the shared Settings and starts sync,
 * device-token registration and analytics, and onAuthFlowFinished moves on without forcing sync.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.assets.AssetListActivity;
import com.ixsatra.app.customers.CustomerListActivity;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.items.ItemListActivity;
import com.ixsatra.app.jobs.JobListActivity;
import com.ixsatra.app.tasks.TaskListActivity;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.IntercomUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.SyncJobScheduler;
import com.ixsatra.app.utils.SyncUtils;
import com.ixsatra.app.utils.UIUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import unnamed.AuthConfig;
import unnamed.BaseAuthWebActivity;
import unnamed.DeviceInfo;

public class AuthWebActivity extends BaseAuthWebActivity {
    static {
        new HashMap<>();
    }

    /**
     * Picks the screen from launchParam and starts it as the top of a new task, with any earlier
     * copies cleared. It passes the autosync flag, adds launchParamCurrentJob=true for
     * "sectionCurrentJob", schedules background sync, and then finishes this activity.
     */
    private void launchTargetActivity(boolean isAutoSync) {

        Class<?> targetClass = resolveTargetActivity();

        Intent intent = new Intent(getApplicationContext(), targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("autosync", isAutoSync);

        String param = getIntent().getStringExtra("launchParam");
        if (param != null) {
            if (param.equals("sectionCurrentJob")) {
                intent.putExtra("launchParamCurrentJob", true);
            }
        }
        SyncJobScheduler.schedule(getApplicationContext());
        startActivity(intent);

        finish();
    }

    /**
     * A launchParam of "sectionSync" turns sync on even when the caller passed false. For example,
     * onAuthFlowFinished passes false, so sync stays off unless that parameter is present. The
     * result is saved as the autosync setting before the target screen opens.
     */
    private void proceedWithSync(boolean sync){
        String param = getIntent().getStringExtra("launchParam");
        if (param != null) {
            if (param.equals("sectionSync")) {
                sync = true;
            }
        }
        FAApplication.getSettings().setAutosync(sync);

        launchTargetActivity(sync);
    }

    /**
     * Called from onCreate before the base class's onCreate; a null intent or a null action leaves
     * everything unchanged.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent == null)
            return;

        String action = intent.getAction();
        if (action == null)
            return;

        if (action.equals(Intent.ACTION_MAIN)) {
            //don't hold old current job id
            FAApplication.setCurrentJob(null);
        } else if (action.equals(Intent.ACTION_VIEW)) {
            Uri incomingUrl = intent.getData();

            // For a VIEW link, the "url" query parameter names the auth server to switch to, once
            // the user agrees.
            String authUrl = incomingUrl.getQueryParameter("url");

            // A link without a url parameter stores null here, which is the same value onCreate
            // reset it to.
            SyncUtils.pendingAuthUrl = authUrl;

            // If the session info is there, get it out and quit
            if (FAApplication.isSettingsComplete()) {

                // With settings saved and the first sync done, the link marks the session active
                // and closes; in either case onCreate goes on to the target screen with sync.
                if (!SyncUtils.initialSync.isInProgress()) {
                    SyncUtils.sessionActive = true;
                    finish();
                }

            } else { //not logged in
                // If the settings are not complete, the link's URL is handed to
                // UIUtils.openAuthUrl straight away.
                UIUtils.Companion.openAuthUrl(this, authUrl);
            }
        }
    }

    /**
     * Defaults to JobListActivity; a missing or unknown launchParam keeps that default. Besides
     * choosing the class, it starts a sync whenever the intent carries a packageFrom extra.
     */
    private Class<?> resolveTargetActivity() {
        Class<?> ACTIVITY_TO_CALL = JobListActivity.class;
        Intent intent = getIntent();
        String param = intent.getStringExtra("launchParam");
        if (param != null) {
            if (param.equals("sectionCustomers"))
                ACTIVITY_TO_CALL = CustomerListActivity.class;
            else if (param.equals("sectionTasks"))
                ACTIVITY_TO_CALL = TaskListActivity.class;
            else if (param.equals("sectionItems"))
                ACTIVITY_TO_CALL = ItemListActivity.class;
            else if (param.equals("sectionAssets"))
                ACTIVITY_TO_CALL = AssetListActivity.class;
            else if (param.equals("sectionSettings"))
                ACTIVITY_TO_CALL = SettingsActivity.class;
        }

        String from = intent.getStringExtra("packageFrom");
        if (from != null) {
            SyncUtils.startSync(this, true);
        }
        return ACTIVITY_TO_CALL;
    }

    /**
     * Both key getters read the shared Settings on every call; the business key is the value
     * onAuthSuccess stores there.
     */
    @Override
    protected String getAuthUrl() {
        Settings settings = FAApplication.getSettings();
        return settings.getAuthUrl();
    }

    @Override
    protected String getBusinessKey() {
        Settings settings = FAApplication.getSettings();
        return settings.getBusinessKey();
    }

    @Override
    protected String getUserAgent() {
        // Puts a fixed app token in front of the WebView's own user-agent string.
        return "IxsaTraBrowser " + webView.getSettings().getUserAgentString();
    }

    @Override
    public AuthConfig getAuthConfig() {
        //our settings are loaded from the auth result
        final Settings settings = FAApplication.getSettings();

        // The anonymous config reads Settings and FAApplication on each call rather than copying
        // the values, so it reflects later changes.
        return new AuthConfig() {
            @Override
            public String getUserEmail() {
                return FAApplication.getUserEmail();
            }

            @Override
            public URL getSyncUrl() {
                // A malformed sync URL is logged through printStackTrace, and the method returns
                // null instead of throwing.
                try {
                    return new URL(settings.getSyncUrlWithScheme());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public boolean isHttps() {
                return settings.isHttps();
            }

            @Override
            public boolean isWrapped() {
                return FAApplication.isMobileIronWrapped();
            }
        };
    }

    /**
     * In this class it is reached from onCreate when the settings are already complete, and it
     * continues with sync switched on.
     */
    @Override
    protected void onAuthRequired() {
        proceedWithSync(true);
    }

    @Override
    protected boolean isAuthenticated() {
        return FAApplication.isSettingsComplete();
    }

    @Override
    public void onCreate(Bundle bundle) {
        SyncUtils.pendingAuthUrl = null;
        handleIntent();
        super.onCreate(bundle);

        // Orientation is forced only on API 24 and later; an orientation setting of 0 selects
        // landscape, and any other value selects portrait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (FAApplication.getSettings().getOrientation() == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        trackSectionAnalytics();

        // A user whose settings are complete skips the web login and goes straight on to the
        // target screen.
        if (FAApplication.isSettingsComplete()) {
            onAuthRequired();
        }
    }

    @Override
    protected void onPause() {
        CrashReporting.log(Log.INFO, BaseAuthWebActivity.TAG, "onPause for activity: " + getClass().getSimpleName());

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashReporting.log(Log.INFO, BaseAuthWebActivity.TAG, "onResume for activity: " + getClass().getSimpleName());

        Log.i(TAG, "Wrapped: " + FAApplication.isMobileIronWrapped());
    }

    @Override
    protected void onAuthFailure(String str) {
        // Hides the progress indicator, writes the failure text together with the app version,
        // device model and OS version to the cache store's log, and shows a popup built from the
        // strings "Error" and the failure text.
        hideProgress();

        String[] items = {"Error", str};

        FAApplication.getCacheStore().log("Auth failure: " + str + " app_version: " + DeviceInfo.getAppVersion(getApplicationContext())
                + " device_model: " + DeviceInfo.getDeviceModel() + " os_version: " + DeviceInfo.getOsVersion());
        Popup popup = new Popup(items);
        popup.startPopup(this);
    }

    @Override
    protected void onAuthSuccess(BaseAuthWebActivity.AuthResult authResult) {
        // Validation runs first, before any field of the result is written to Settings.
        authResult.validate();
        hideProgress();

        FAApplication.getCacheStore().log("Auth successful: user_uuid: " + authResult.userUuid + " sync_url: " + authResult.syncUrl
                + " app_version: " + DeviceInfo.getAppVersion(getApplicationContext())
                + " device_model: " + DeviceInfo.getDeviceModel() + " os_version: " + DeviceInfo.getOsVersion());

        // The settings are written before sync is initialised and before the code below reads them
        // back, for example getAuthToken during device registration.
        Settings settings = FAApplication.getSettings();
        settings.setUserUuid(authResult.userUuid);
        settings.setUserName(authResult.userName);
        settings.setRealName(authResult.realName);
        settings.setAuthToken(authResult.authToken);
        settings.setBusinessKey(authResult.businessKey);
        settings.setSyncUrl(authResult.syncUrl);
        settings.setUserAuthKey(authResult.userAuthKey);
        settings.setAppApiKey(authResult.appApiKey);
        settings.setTotalPages(authResult.totalPages);

        // init sync
        FAApplication.initSyncService();

        // Intercom login
        IntercomUtils.INSTANCE.login(authResult.userUuid);

        CrashReporting.reportSettings(settings);

        //initialize analytics framework once the user logs in
        AnalyticSingleton.INSTANCE.initialize();

        //we now have the user uuid so propagate it to stores, replacing "mobile" fake uuid
        FaDataStores.getInstance().propagateUuid("mobile", authResult.userUuid);


        // Autosync is switched on after every successful login.
        FAApplication.getSettings().setAutosync(true);

        String apid = settings.getApid();

        // The device token is registered only when the apid, the sync service, the user uuid (or
        // its fallback) and the auth token are all present. If the apid exists but any other piece
        // is missing, nothing happens.
        if (apid != null && FAApplication.syncService != null && settings.getUserUuidOrMobile() != null && settings.getAuthToken() != null) {

            SyncUtils.registerDeviceToken(apid);

        } else if (apid == null) {
            //we no longer have the apid in the settings so request its re-registration
            ((FAApplication) getApplication()).registerApid();
        }
    }

    @Override
    protected void onAuthFlowFinished() {
        proceedWithSync(false);
    }

    /**
     * Does nothing when analytics is disabled. Otherwise it logs the geo-ordering event only when
     * geo ordering is on, and always logs exactly one of the two job-list events, by asset or by
     * customer.
     */
    protected void trackSectionAnalytics() {
        AnalyticSingleton analytics = AnalyticSingleton.INSTANCE;
        if (!analytics.isEnabled())
            return;

        Settings settings = FAApplication.getSettings();

        if (settings.isGeoOrdering()) {
            analytics.logEvent(Actions.GEO_ORDERING_ENABLED);
        }

        if (settings.isAssetNameInJobsList()) {
            analytics.logEvent(Actions.JOB_LIST_BY_ASSET);
        } else {
            analytics.logEvent(Actions.JOB_LIST_BY_CUSTOMER);
        }
    }
}
