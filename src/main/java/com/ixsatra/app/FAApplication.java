/*
 * Android Application subclass that, at process start, prepares settings, temporary storage, the
 * writable database, a cache store and the sync service, and starts crash reporting, analytics,
 * push, Intercom, Sentry and optionally Instabug. Settings and temp storage are created in
 * attachBaseContext, which runs before onCreate, so calls early in onCreate can already read them.
 * Screens read and change the selected job and time slot through static helpers that keep uuids in
 * TempStorage and reload models from FaDataStores. Location comes from the Google API client: once
 * it connects, onConnected seeds the current location and starts fused updates, and each update
 * passes through setCurrentLocation, which broadcasts it.
 */
package com.ixsatra.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.IxsaTraDatabase;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.events.JobSelectedEvent;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.receivers.ApplicationLifecycleHandler;
import com.ixsatra.app.services.SyncServiceNew;
import com.ixsatra.app.tracking.LocationTrackingService;
import com.ixsatra.app.ui.AuthWebActivity;
import com.ixsatra.app.ui.JobsActivity;
import com.ixsatra.app.ui.cells.JobListHeaderCell;
import com.ixsatra.app.urbanAirship.UAChannelListener;
import com.ixsatra.app.urbanAirship.UANotificationListener;
import com.ixsatra.app.urbanAirship.UAPushListener;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.FileUtils;
import com.ixsatra.app.utils.IntercomUtils;
import com.ixsatra.app.utils.LocationUtils;
import com.ixsatra.app.utils.SentryUtils;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.SyncNotificationUtils;
import com.ixsatra.app.utils.SyncUtils;
import com.ixsatra.app.utils.TempStorage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.instabug.bug.BugReporting;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.ui.onboarding.WelcomeMessage;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.IOException;
import java.util.TimeZone;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

import unnamed.CacheStore;
import hirondelle.date4j.DateTime;

/**
 * Process-wide holder of settings, storage, database, sync service and location state, all kept in
 * static fields. It is also the listener for the Google API client and for location updates;
 * requestLocationUpdates casts appContext to LocationListener, which holds because
 * appContext is this instance.
 */
public class FAApplication extends Application implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    private final static String tag = FAApplication.class.getSimpleName();

    /**
     * Set to this instance at the start of onCreate; getAppContext and getInstance return null
     * before that.
     */
    private static Context appContext;
    private static String userEmail;
    private static SQLiteDatabase database = null;
    private static boolean signOnRequired;
    private static JSONArray pendingSyncData;
    /**
     * Latest location; replaced by setCurrentLocation on each update and, on connect, by the fused
     * provider's last known fix.
     */
    private static Location currentLocation;
    private static Location lastKnownLocation;

    private static Settings settings;
    private static TempStorage tempStorage;
    /**
     * Built lazily by initSyncService once settings are complete; stays null until then.
     */
    public static SyncServiceNew syncService;
    public static String currentActivityName = "";
    public static String currentScreenName = "";

    private static CacheStore cacheStore;

    private static SSLSocketFactory sslSocketFactory;
    private static X509TrustManager trustManager;

    /**
     *  Google API client.
     */
    public static GoogleApiClient googleApiClient;

    /**
     *  Used to store location request parameters.
     */
    public static LocationRequest locationRequest;

    /**
     * In setCurrentLocation it is only built and handed to crash reporting, not thrown, so a
     * location with zero time appears as a logged exception.
     */
    public static class SetLocationZeroTimeException extends Exception
    {
        public SetLocationZeroTimeException(String message)
        {
            super(message);
        }
    }

    /**
     * Intent carrying a Location under the "location_current" extra; setCurrentLocation broadcasts
     * one per update, and getLocation returns null when the extra is absent, as with the
     * no-argument constructor.
     */
    @SuppressLint("ParcelCreator")
    public static class LocationCurrentUpdated extends FAINTENT
    {
        public LocationCurrentUpdated()
        {
            super();
        }

        public LocationCurrentUpdated(Location location)
        {
            super();
            this.putExtra("location_current", location);
        }

        public Location getLocation()
        {
            return this.getParcelableExtra("location_current");
        }
    }

    /**
     * Always returns true; a null bundle leaves the stored email unchanged, otherwise the email
     * becomes the bundle's "email" value, which is null if that key is missing.
     */
    public static boolean readUserEmail(Bundle bundle)
    {
        if (bundle == null)
        {
            return true;
        }
        userEmail = bundle.getString("email");
        return true;
    }

    public static boolean is24HourFormat()
    {
        return DateFormat.is24HourFormat(appContext);
    }

    public static void initSyncService()
    {
        // Builds the service only while it is null and settings are complete; if creation throws
        // IOException, syncService stays null and a later call tries again. clearSyncService sets
        // it back to null so the next call rebuilds it.
        if (syncService == null && isSettingsComplete())
        {
            try
            {
                syncService = ServiceGenerator.instance.createService(SyncServiceNew.class);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static boolean isSignOnRequired() {
        return signOnRequired;
    }

    public static boolean isSettingsComplete()
    {
        // All three must hold: settings loaded, an auth token and a user name. Analytics, sync
        // service creation and the Intercom login all depend on this check.
        return settings != null && settings.getAuthToken() != null && settings.getUserName() != null;
    }

    public static  void clearSyncService() { syncService = null; }

    public static void setCurrentJob(Job job)
    {
        // The crash-report value records the job uuid, or "null" when clearing, together with the
        // current millisecond time.
        CrashReporting.recordKey("FAApplication_SetCurrentJob", "job_" + (job == null ? "null" : job.getUuid()) + "_timestamp_" + System.currentTimeMillis());

        // A dirty job is ignored entirely: the stored uuid is not changed and no JobSelectedEvent
        // is posted. Only a null job clears temp storage, through resetAll.
        if (job != null && !job.isDirty())
        {
            tempStorage.setCurrentJobUuid(job.getUuid());

            EventBus.getDefault().post(new JobSelectedEvent(job.getUuid()));
        }
        else if (job == null)
        {
            tempStorage.resetAll();
        }
    }

    public static void setCurrentJobUuid(String jobUuid)
    {
        // Unlike setCurrentJob, a null uuid is ignored rather than clearing anything, and no event
        // is posted.
        if (jobUuid != null)
        {
            tempStorage.setCurrentJobUuid(jobUuid);
        }
    }

    public static void setCurrentSlot(TimeSlot slot)
    {
        CrashReporting.recordKey("FAApplication_SetCurrentSlot", "slot_" + (slot == null ? "null" : slot.getUuid()) + "_timestamp_" + System.currentTimeMillis());

        // Any non-null slot is stored; null resets all of temp storage, as setCurrentJob(null)
        // does.
        if (slot != null)
        {
            tempStorage.setCurrentSlotUuid(slot.getUuid());
        }
        else if (slot == null)
        {
            tempStorage.resetAll();
        }
    }

    public static void setCurrentSlotUuid(String slotUuid)
    {
        if (slotUuid != null)
        {
            tempStorage.setCurrentSlotUuid(slotUuid);
        }
    }

    public static void setDatabase(SQLiteDatabase db)
    {
        database = db;
    }

    public static void setSignOnRequired(boolean signOnRequired)
    {
        FAApplication.signOnRequired = signOnRequired;
    }

    public static void setPendingSyncData(JSONArray pendingSyncData)
    {
        FAApplication.pendingSyncData = pendingSyncData;
    }

    /**
     *  Helper to set current location and broadcast notification.
     */
    public static void setCurrentLocation(Location loc)
    {
        currentLocation = loc;

        Log.i("ExampleApp", loc != null ?
                "using location from " + loc.getProvider() + " with accuracy:" + loc.getAccuracy()
                : "location set to null");

        // A fix with a zero timestamp is given the current time and reported, so the broadcast
        // below never carries a zero time; the change is made on the passed Location object
        // itself.
        if (currentLocation != null && currentLocation.getTime() == 0L)
        {
            currentLocation.setTime(System.currentTimeMillis());
            CrashReporting.logException(new FAApplication.SetLocationZeroTimeException("Location.getTime() is zero! Setting it to current time " + currentLocation.getTime()));
        }

        // Sent after the time fix; a null location is still broadcast, and receivers then get null
        // from getLocation.
        new LocationCurrentUpdated(currentLocation).broadcast();
    }

    private void showLocationSettingsNotification()
    {
        // Notification that opens the location source settings
        final PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                .addAction(R.drawable.open_settings_icon, getText(R.string.open_settings), pIntent)
                .setContentTitle(getText(R.string.location_settings))
                .setContentText(getText(R.string.app_name) + " - " + getText(R.string.location_settings_description))
                .setSmallIcon(R.drawable.location_settings_icon)
                .setContentIntent(pIntent);

        Notification notification = builder.build();
        // Auto-cancel dismisses it on tap; both the action button and the notification body open
        // the location settings screen.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id, so a later call replaces the earlier notification instead of adding a second
        // one.
        notificationManager.notify(1, notification);
    }

    private void notifyIfLocationOff()
    {
        // We should check if location is enabled in settings, if it is not, we notify user

        boolean shouldNotify = false;
        // If location is enabled, no need to show notification
        if (!LocationUtils.isLocationEnabled(this))
        {
            // Reminds at most once per calendar day while location is off: a reminder last stored
            // yesterday shows again, one from earlier today does not. When location is on, nothing
            // is read or written.
            final DateTime lastTime = settings.getLocationLastTime();
            if (lastTime == null)
            {
                // If never notified before, notify now
                shouldNotify = true;
            }
            else
            {
                // Compare the date of the last notification with today
                shouldNotify = !DateUtils.toLocal(lastTime).isSameDayAs(DateUtils.todayIn(TimeZone.getDefault()));
            }
        }

        if (shouldNotify)
        {
            showLocationSettingsNotification();
            // The date is stored only when the notification is shown, so days with location on
            // leave the previous date in place.
            settings.setLocationLastTime(DateUtils.today());
        }
    }

    public static synchronized void buildGoogleApiClient(FAApplication application)
    {
        // The application is both the connection and the failure listener; connect() does not
        // block, so location setup happens later in onConnected. The method is synchronized on the
        // class so two threads cannot interleave building and assigning the client.
        googleApiClient = new GoogleApiClient.Builder(application)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(application)
                .addOnConnectionFailedListener(application)
                .build();

        googleApiClient.connect();
    }

    /**
     *  Helper to request location updates.
     */
    public static void requestLocationUpdates(final int interval, final int priority)
    {
        // Does nothing until the client exists and is connected.
        if (googleApiClient == null || !googleApiClient.isConnected())
            return;

        // Updates for this listener are removed first, so calling again with new values replaces
        // the subscription instead of adding a second one.
        LocationServices.FusedLocationApi.removeLocationUpdates(FAApplication.googleApiClient, (LocationListener) appContext);

        // The shared request is created on first use and otherwise reused; interval and priority
        // are overwritten in place, e.g. an interval of 60000 ms asks for updates about once a
        // minute.
        if (locationRequest == null)
            locationRequest = LocationRequest.create();

        locationRequest.setInterval(interval);
        locationRequest.setPriority(priority);

        // Either fine or coarse permission is enough; with neither, updates stay removed after the
        // call above.
        if (androidx.core.content.ContextCompat.checkSelfPermission(FAApplication.getAppContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(FAApplication.getAppContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
        {
            LocationServices.FusedLocationApi.requestLocationUpdates(FAApplication.googleApiClient, locationRequest, (LocationListener) appContext);
        }
    }

    public static Class<?> getAuthActivityClass()
    {
        return AuthWebActivity.class;
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    public static Context getContext()
    {
        return appContext;
    }

    public static FAApplication getInstance()
    {
        // Cast of appContext, so it returns null before onCreate.
        return (FAApplication) appContext;
    }

    public static FAApplication getApp()
    {
        return getInstance();
    }

    /**
     * Sync can run once signed in: the sync service is built from complete settings.
     */
    public static boolean isSyncEnabled()
    {
        return isSettingsComplete();
    }

    /**
     * The push channel id is the device token: kept in settings and sent to the server, which
     * SyncUtils does once the user is signed in.
     */
    public static void setApid(String apid)
    {
        // Needs settings to exist, which attachBaseContext ensures before any other code runs.
        settings.setApid(apid);
        SyncUtils.registerDeviceToken(apid);
    }

    /**
     * Asks the push channel for its id again; UAChannelListener hands it to setApid.
     */
    public void registerApid()
    {
        try
        {
            // An IllegalStateException from the push library is recorded instead of propagating.
            UAirship.G().l().register();
        }
        catch (IllegalStateException e)
        {
            CrashReporting.recordException(e);
        }
    }

    public void requestApid()
    {
        registerApid();
    }

    public static Job getCurrentJob()
    {
        Job result = null;
        // The uuid comes from Selected.selectedJob, not from the uuid setCurrentJob stores in temp
        // storage; the job is then reloaded from the job store by that uuid.
        String currentJobUuid = Selected.selectedJob != null ? Selected.selectedJob.getUuid() : null;
        if (currentJobUuid != null)
        {
            try
            {
                result = FaDataStores.getInstance().jobStore.get(currentJobUuid);
            }
            catch (SQLException ex)
            {
                // On a database error, the in-memory selected job is returned as it is instead of
                // null.
                return Selected.selectedJob;
            }

            if (result == null)
            {
                // A uuid the store no longer knows clears temp storage's current job uuid and
                // returns null; Selected.selectedJob itself is left unchanged.
                tempStorage.setCurrentJobUuid(null);
                CrashReporting.log(Log.DEBUG, tag, "sCurrentJob null after reloading it!");
            }
        }
        return result;
    }

    public static boolean isJobsLocationsExpanded()
    {
        return tempStorage.isJobsLocationsExpanded();
    }

    public static boolean isOrderDescending()
    {
        return tempStorage.isOrderDescending();
    }

    public static TimeSlot getCurrentSlot()
    {
        TimeSlot result = null;
        // Unlike getCurrentJob, the slot uuid is read from temp storage, and a slot missing from
        // the store clears that uuid.
        String currentSlotUuid = tempStorage.getCurrentSlotUuid();
        if (currentSlotUuid != null)
        {
            result = FaDataStores.getInstance().timeSlotStore.get(currentSlotUuid);
            if (result == null)
            {
                tempStorage.setCurrentSlotUuid(null);
                CrashReporting.log(Log.DEBUG, tag, "sCurrentSlot null after reloading it!");
            }
        }
        return result;
    }

    public static int getStateFilter()
    {
        return tempStorage.getStateFilter();
    }

    public static JobsActivity.TAB getCurrentTab()
    {
        return tempStorage.getTab();
    }

    public static void setSelectedJobsTab(String tab)
    {
        tempStorage.setTab(tab);
    }

    public static JobListHeaderCell.ORDER_BY getCurrentOrderBy()
    {
        return tempStorage.getOrderBy();
    }

    public static SQLiteDatabase getDatabase()
    {
        return FAApplication.database;
    }

    public static JSONArray getPendingSyncData()
    {
        return pendingSyncData;
    }

    /**
     *  Helper to get current location.
     */
    public static Location getCurrentLocation()
    {
        return currentLocation;
    }

    public static CacheStore getCacheStore()
    {
        return cacheStore;
    }

    public static String getUserEmail() { return userEmail; }

    public static boolean isMobileIronWrapped() {
        // Reads a JVM system property; when it is absent, or set to anything other than "true"
        // ignoring case, the result is false.
        return Boolean.parseBoolean(System.getProperty("com.mobileiron.wrapped", "false"));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Assigned first so the static getters used by the calls below already see this instance.
        appContext = this;

        CrashReporting.startCrashlytics(this);
        // Runs before the settings null check below; this works because attachBaseContext already
        // created settings, and analytics is enabled only if a user id is stored.
        AnalyticSingleton.INSTANCE.initialize();

        if (settings == null)
            settings = new Settings(this);

        CrashReporting.reportSettings(settings);

        if (settings.isInstabugEnabled())
        {
            initInstabug();
        }

        if (tempStorage == null)
        {
            tempStorage = new TempStorage(this);
        }

        // The database is opened once per process; write-ahead logging is enabled on every
        // onCreate, whether or not the database was just opened.
        if (database == null)
        {
            final IxsaTraDatabase db = new IxsaTraDatabase(this);
            database = db.getWritableDatabase();
        }

        database.enableWriteAheadLogging();

        initUrbanAirship();

        try
        {
            // If opening fails, the error is printed and cacheStore stays null for getCacheStore
            // callers.
            cacheStore = CacheStore.open(
                    getApplicationContext(),
                    false,
                    true,
                    false,
                    null,
                    0,
                    getString(R.string.cache_dir),
                    true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        notifyIfLocationOff();

        registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());

        CrashReporting.recordKey("FAApplication_onCreate_timestamp_", Long.toString(System.currentTimeMillis()));

        // Builds the sync service now when the user is already signed in; otherwise it stays null
        // until a later initSyncService call.
        initSyncService();

        // Initialize sync service notification channel
        SyncNotificationUtils.createChannel(getAppContext());

        SentryUtils.companion.initialize();

        // Registered for the life of the process; nothing in this class unregisters it.
        EventBus.getDefault().register(LocationTrackingService.Companion);

        final IntercomUtils intercomUtils = IntercomUtils.INSTANCE;
        intercomUtils.initialize(this);

        // When signed in, Intercom logs in with the same user id analytics uses; otherwise it is
        // logged out.
        if (FAApplication.isSettingsComplete())
        {
            Settings settings = FAApplication.getSettings();
            intercomUtils.login(settings.getUserUuidOrMobile());
        }
        else
        {
            intercomUtils.logout();
        }

        // Clean old attachments if any
        Attachments.clearOldOfflineFilesAsync();

        // Temporary files and old offline attachments are cleared at every process start.
        FileUtils.clearTempDirectory();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // Runs before onCreate, so settings and temp storage exist for everything onCreate calls;
        // the null checks keep instances that already exist.
        super.attachBaseContext(base);
        if (settings == null)
        {
            settings = new Settings(this);
        }
        if (tempStorage == null)
        {
            tempStorage = new TempStorage(this);
        }
    }

    public void initInstabug()
    {
        final InstabugInvocationEvent invocationEvent = InstabugInvocationEvent.SCREENSHOT;
        new Instabug.Builder(FAApplication.this, getString(R.string.no_internet_dialog_try_again)).setInvocationEvents(invocationEvent).build();
        Instabug.setWelcomeMessageState(WelcomeMessage.State.DISABLED);
        BugReporting.setReportTypes(0, 1);
        // Instabug is invoked by screenshot, its welcome message is off, and its own crash
        // reporting is disabled, leaving crashes to CrashReporting.
        com.instabug.crash.CrashReporting.setState(Feature.State.DISABLED);
    }

    public void disconnectGoogleApi()
    {
        try
        {
            // A client that was never built throws NullPointerException, which is recorded instead
            // of propagating.
            googleApiClient.disconnect();
        }
        catch (NullPointerException e)
        {
            CrashReporting.recordException(e);
        }
    }

    public void initUrbanAirship()
    {
        try
        {
            // Initialize UA.
            final AirshipConfigOptions options = new AirshipConfigOptions.b()
                    .p0(getString(R.string.ua_app_key))
                    .q0(getString(R.string.ua_app_secret))
                    .j0(true)
                    .d0(getString(R.string.gcm_sender_id))
                    .e0(getString(R.string.ua_channel_value))
                    .Q(false)
                    .M();

            // Uses the options built above, whose keys, secret, sender id and channel value come
            // from string resources; a failure anywhere in this block is recorded and onCreate
            // continues without push.
            UAirship.H(this, options);

            // Set the channel listener.
            UAirship.G().l().w(new UAChannelListener());

            // Set the push listener.
            final PushManager push = UAirship.G().w();
            push.s(new UAPushListener());

            // Set the notification listener.
            push.U(new UANotificationListener());

            UAirship.G().v().d(4);
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException is also written to logcat; other exceptions are only
            // recorded.
            Log.e(tag, "error starting UA", e);
            CrashReporting.recordException(e);
        }
        catch (Exception e)
        {
            CrashReporting.recordException(e);
        }
    }

    /**
     *  Helper to create a locaction request.
     */
    protected void createLocationRequest()
    {
        // Same two setters (interval, priority) as in requestLocationUpdates;
        // 300000 ms is five minutes.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(300000L);
        locationRequest.setPriority(100);
    }

    /**
     *  Helper to start location updates.
     */
    protected void startLocationUpdates()
    {
        // Returns quietly without permission; googleApiClient must be non-null here, as it is when
        // reached from onConnected.
        if (!LocationUtils.hasLocationPermission(this))
        {
            return;
        }

        if (googleApiClient.isConnected())
        {
            // Registers this application as the listener, the same object requestLocationUpdates
            // removes by casting appContext.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
        else
        {
            CrashReporting.log(Log.ERROR, tag, "Google API client not connected. GPS not working.");
        }
    }

    public static X509TrustManager getTrustManager()
    {
        return trustManager;
    }

    public static void handleDeepLink(Uri data) {
    }

    public static SSLSocketFactory getSslSocketFactory()
    {
        return sslSocketFactory;
    }

    public static Settings getSettings()
    {
        return settings;
    }

    public static TempStorage getTempStorage() {
        return tempStorage;
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        if (!LocationUtils.hasLocationPermission(this))
        {
            return;
        }

        // The last fix is assigned to currentLocation directly, so unlike setCurrentLocation no
        // broadcast is sent and a zero time is kept as is.
        lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if (lastKnownLocation != null)
        {
            currentLocation = lastKnownLocation;
        }

        // The request must exist before startLocationUpdates uses it; recreating it here resets
        // interval and priority, replacing any values set by requestLocationUpdates.
        createLocationRequest();
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Every fused update passes through setCurrentLocation, which fixes a zero time and
        // broadcasts the result.
        setCurrentLocation(location);
    }
}
