/*
 * Static helpers that report device, build and app-package details, check hardware, storage, GPS
 * and network state, and set or release an activity's requested orientation. Most helpers get
 * their Context from FAApplication.getAppContext(), so the application must already be running.
 * isTablet, isPackageInstalled and the orientation helpers take the Context or Activity from the
 * caller instead. The only shared state is the skipNetworkCheck flag, which isNetworkConnected
 * reads. unlockOrientation undoes what lockOrientationToRotation requests by handing orientation
 * back to the sensor.
 */
package com.ixsatra.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.ixsatra.app.FAApplication;

import java.lang.reflect.Field;
import java.util.Locale;

public class SystemUtils {
    private static String TAG = "SystemUtils";
    /**
     * When true, isNetworkConnected reports no connection without asking the ConnectivityManager.
     * The flag is public and mutable, so any caller can change it at any time.
     */
    public static boolean skipNetworkCheck = false;

    public static String getDeviceInfo() {
        // Joins manufacturer, model, brand and device with slashes and turns spaces into
        // underscores, so the result stays a single token; a model of "My Phone" comes out as
        // My_Phone.
        return String.format(Locale.US, "%s/%s/%s/%s", Build.MANUFACTURER, Build.MODEL, Build.BRAND, Build.DEVICE).replace(' ', '_');
    }

    public static Intent createPhoneSettingsIntent() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        // Targets the phone app's settings activity by explicit package and class name. On a
        // device without that component, starting the intent throws ActivityNotFoundException,
        // which callers need to expect.
        i.setClassName("com.android.phone", "com.android.phone.Settings");
        return i;
    }

    public static String getSystemInfo() {
        // VM name, CPU architecture, Android release, SDK level and kernel version, separated by
        // slashes with spaces replaced by underscores. A missing system property prints as the
        // text null.
        return String.format(Locale.US, "%s/%s/%s/%d/%s",
                System.getProperty("java.vm.name"),
                System.getProperty("os.arch"),
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                System.getProperty("os.version")
        ).replace(' ', '_');
    }

    public static String getBlankText() {
        return "";
    }

    /**
     * Reads a static int field by reflection; getInt ignores its object argument for static
     * fields. A missing field, a non-int field or one this class cannot access throws inside the
     * try, and the caller gets -1. That -1 looks the same as a field whose value really is -1.
     */
    public static int getStaticIntField(String key, Class<?> clas) {
        try {
            Field f = clas.getDeclaredField(key);
            return f.getInt(f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Reads versionName from the app's own package info. The "unknown" fallback applies only when
     * the package lookup fails, and that failure is also sent to crash reporting.
     */
    public static String getAppVersionName() {
        Context ctx = FAApplication.getAppContext();

        String appVersion;
        try {
            PackageInfo pInfo;
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CrashReporting.recordException(e);
            appVersion = "unknown";
        }

        return appVersion;
    }

    public static boolean hasCameraFeature() {
        PackageManager packageManager = FAApplication.getAppContext().getPackageManager();
        // Either a back camera or a front camera is enough for a true result.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean isPackageInstalled(Context context, String pName) {
        PackageManager pm = context.getPackageManager();
        try {
            // The lookup only tests whether the package exists; the returned info is discarded,
            // and NameNotFoundException means not installed.
            pm.getPackageInfo(pName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when shared external storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From Android N a file:// Uri handed to another app throws; an empty VM policy lets the
     * activity's intents carry them as before.
     */
    public static void applyFileUriPolicy(Activity activity) {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    public static boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) FAApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location being on does not make this
        // true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected() {
        if (skipNetworkCheck)
            return false;

        ConnectivityManager cm = (ConnectivityManager) FAApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports connected when the Wi-Fi or the mobile network info is in state CONNECTED. Each
        // type is queried twice, the first time for the null check that covers network types the
        // device lacks. Other transports are never checked.
        return (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) || (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED);
    }

    public static String getEmptyString() {
        return "";
    }

    public static boolean isTablet(Context context) {
        if (null == context)
            return false;

        // Works from physical size, dividing pixels by the x and y dpi to get inches. For example,
        // 1600 by 2560 pixels at 320 dpi is 5 by 8 inches, a 9.43 inch diagonal and a 1.6 ratio,
        // so it counts as a tablet. 1080 by 1920 at 400 dpi is 2.7 by 4.8 inches with a 5.51 inch
        // diagonal, so it does not. The ratio test rejects screens of 2:1 or taller even when the
        // diagonal passes. A null context returns false.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenWidth  = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
        double ratio = screenWidth > screenHeight ? screenWidth / screenHeight : screenHeight / screenWidth;

        return size > 6.5 && ratio < 2;
    }

    public static void lockOrientationToRotation(Activity activity) {
        // The base orientation comes from settings when one is stored, otherwise from the app
        // configuration. Rotation 0 or 90 then requests the normal form of that base and 180 or
        // 270 the reverse form; for example, a portrait base at ROTATION_270 requests
        // REVERSE_PORTRAIT.
        int deviceDefaultOrientation = FAApplication.getSettings().getOrientation();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // -1 means no orientation stored in the settings
        int currentScreenOrientation  = deviceDefaultOrientation == -1 ? FAApplication.getAppContext().getResources().getConfiguration().orientation : deviceDefaultOrientation;
        try {
            switch(rotation){
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                    // portrait
                    if (currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else
                        // landscape
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    // inverted portrait
                    if (currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    else
                        // inverted landscape
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        } catch (IllegalStateException e) {
            // If setRequestedOrientation throws IllegalStateException, the exception is logged and
            // reported rather than rethrown, and the requested orientation stays as it was.
            Log.d(TAG, "IllegalStateException: " + e.getMessage());
            CrashReporting.logException(e);
        }
    }

    public static void unlockOrientation(Activity activityContext) {
        if (null != activityContext) {
            // Returns orientation to the sensor, releasing a lock set by
            // lockOrientationToRotation. A null activity is ignored.
            activityContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
