package com.ixsatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.android.gms.maps.model.LatLng;

import stubserver.StubServer;
import unnamed.BaseAuthWebActivity;

/**
 * The host's part of a run, for the start command and the tests: the stand-in server on a loopback
 * port, the launcher started as Android starts it, the sign-in page's browser (its form posted, the
 * reply handed to the page's script bridge), and the activities and services the app starts, run
 * in turn.
 */
public class AppHost {
    public final StubServer server;
    public final Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public AppHost() throws IOException {
        server = new StubServer(0, null, 100).start();
        app = RuntimeEnvironment.getApplication();
    }

    /** The launcher (the manifest's MAIN activity), opened by a link naming the server's sign-in page; signed out, the user agrees to switch to that server. */
    public Activity launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("ixsatra://auth?url=" + Uri.encode(server.url() + "auth")));
        Activity screen = start(intent);
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (!com.ixsatra.app.FAApplication.isSettingsComplete() && ask != null && ask.isShowing()) {
            ((androidx.appcompat.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            screen = start(shadowOf(app).getNextStartedActivity());
        }
        return screen;
    }

    public Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Signs in on the page the sign-in screen shows; returns the server's reply. */
    public String signIn(Activity signInScreen, String email, String password) throws IOException {
        WebView page = find(signInScreen.getWindow().getDecorView());
        String reply = post(shadowOf(page).getLastLoadedUrl().replaceAll("\\?.*", "") + "/login",
                "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
        ((BaseAuthWebActivity.AuthBridge) shadowOf(page).getJavascriptInterface(BaseAuthWebActivity.BRIDGE_NAME)).onResult(reply);
        idle();
        return reply;
    }

    /** Launches the app, signs in as the stand-in server's crew member and runs what that starts; returns the screen on top. */
    public Activity signedIn() throws Exception {
        Activity screen = launch();
        signIn(screen, "crew@example.com", "secret");
        return settle(screen);
    }

    /** Puts on the server a job the signed-in crew member added and started (and, when finished, completed), naming the given references (field, uuid, ...). */
    public void serverJob(String uuid, String jobId, boolean finished, String... refs) throws Exception {
        String crew = com.ixsatra.app.FAApplication.getSettings().getUserUuid();
        org.json.JSONArray log = new org.json.JSONArray().put(new org.json.JSONObject("{ts:1700000000,what:add,time:1700000000}").put("who", crew))
                .put(new org.json.JSONObject("{ts:1700000060,what:start}").put("who", crew));
        if (finished) log.put(new org.json.JSONObject("{ts:1700000120,what:complete}").put("who", crew));
        org.json.JSONObject job = new org.json.JSONObject().put("uuid", uuid).put("job_id", jobId).put("assignee_ref", crew).put("action_log", new org.json.JSONObject().put(crew, log));
        for (int i = 0; i < refs.length; i += 2) job.put(refs[i], refs[i + 1]);
        server.store.put("Activities", com.google.gson.JsonParser.parseString(job.toString()).getAsJsonObject());
    }

    /** Taps the first job row of a history list, once the server's answer has filled it; returns the screen it opens. */
    public Activity openHistoryRow(Activity history) throws Exception {
        android.view.View row = Screens.found(() -> { Screens.layOut(history.getWindow().getDecorView()); return history.findViewById(com.ixsatra.app.R.id.job_item_job_id); });
        while (!(row instanceof com.ixsatra.app.ui.foundation.cell.Cell.CellView)) row = (android.view.View) row.getParent();
        row.performClick();
        return settle(history);
    }

    /** The server's copy of a record after the list's sync item has run a sync. */
    public com.google.gson.JsonObject synced(Activity list, String type, String uuid) throws Exception {
        Screens.tapMenu(list, "Sync");
        settle(list);
        return server.store.record(type, uuid);
    }

    /** Runs what the app started (services, then activities) until nothing is left; returns the screen on top. */
    public Activity settle(Activity top) throws Exception {
        List<Activity> screens = new ArrayList<>();
        screens.add(top);
        for (int i = 0; i < 50; i++) {
            idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                run(service);
                continue;
            }
            if (download()) {
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                break;
            }
            if (next.getComponent() != null) {
                top = start(next);
                screens.add(top);
            }
        }
        // a screen that has finished shows the one it was started from
        for (int i = screens.size() - 1; i > 0 && top != null && top.isFinishing(); i--) {
            top = screens.get(i - 1);
        }
        return top;
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
        } else {
            // As on a device, a start reaches the running instance; one that stopped itself is made anew.
            ServiceController<? extends Service> running = services.get(type);
            if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                running = Robolectric.buildService(type, intent).create();
                services.put(type, running);
            }
            running.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Carries out the next download the app handed to DownloadManager, as the device would: the file is
     * fetched to the request's destination, marked successful, and the completion is broadcast.
     */
    private boolean download() throws IOException {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor queued = manager.query(new DownloadManager.Query())) {
            while (queued.moveToNext()) {
                long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
                if (request.getStatus() != 0) { // 0: not carried out yet
                    continue;
                }
                HttpURLConnection c = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                if (c.getResponseCode() >= 400) {
                    request.setStatus(DownloadManager.STATUS_FAILED);
                } else {
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(request.getDestination().getPath())) {
                        in.transferTo(out);
                    }
                    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                }
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                return true;
            }
        }
        return false;
    }

    /** DownloadManager as the host answers it: Robolectric's query cursor can't say whether a column is null, a device's can (these never are). */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public boolean isNull(int column) {
                    return false;
                }
            };
        }
    }

    /** The device's geocoding service as the host answers it: an address a test placed is found there, any other nowhere. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /** Places by address; TestApplication empties it for each test. */
        public static final Map<String, LatLng> places = new HashMap<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            LatLng place = places.get(name);
            if (place != null && maxResults > 0) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(place.latitude);
                address.setLongitude(place.longitude);
                found.add(address);
            }
            return found;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows, drawn into a PNG (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private String post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
