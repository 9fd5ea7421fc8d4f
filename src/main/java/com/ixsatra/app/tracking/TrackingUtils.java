/*
 * Records device location fixes and turns the recorded trail into a GPX track. sendLocation is the
 * entry point for each new fix. It publishes the fix as the application's current location,
 * appends it to a JSON array of positions kept as a string in Settings, and passes it to
 * SyncUtils.sendLocationUpdate. buildGpx later reads that same stored array back and writes one
 * track point per entry, so both sides depend on the keys time, lat and long. JSON errors in
 * either direction surface as unchecked throws rather than being caught.
 */
package com.ixsatra.app.tracking;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.SyncUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TrackingUtils {

    /**
     * Shared instance through which the static getGpxTrack reaches buildGpx; the null argument
     * selects the public constructor.
     */
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * The public constructor only delegates to the private one; the marker argument is
         * ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void sendLocation(Context context, Location location) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(location, "location");

            Log.d("TrackingUtils", "sendLocation(). Time: " + location.getTime()
                    + ", Accuracy: " + location.getAccuracy() + ", Lat: " + location.getLatitude() + ", Long: " + location.getLongitude());

            // This is set before recording and syncing, so the current location is already the new
            // fix even if a later step throws.
            FAApplication.setCurrentLocation(location);

            trackLocation(location);
            // The last-sent time is stored only when sendLocationUpdate returns true. A false
            // result leaves the previous timestamp in place, while the fix stays recorded.
            if (SyncUtils.sendLocationUpdate(location)) {
                Settings settings = FAApplication.getSettings();
                Intrinsics.checkNotNullExpressionValue(settings, "FAApplication.getSettings()");
                // This is the wall-clock time of the send in epoch milliseconds, not the fix's own
                // location.getTime().
                settings.setLocationLastTimeSent(new Date().getTime());
            }
        }

        public final void trackLocation(Location location) {
            // Adds the fix to the positions that buildGpx reads.
            TrackingUtils.recordLocation(location);
        }

        // Builds a GPX document from the tracking positions saved in the settings.
        public final String buildGpx() {
            try {
                StringBuilder sb = new StringBuilder();

                Settings settings = FAApplication.getSettings();
                Intrinsics.checkNotNullExpressionValue(settings, "settings");
                // This is the JSON array string written by recordLocation. A string that does not
                // parse as an array makes the constructor below throw JSONException.
                String positions = settings.getLocationTrackingPositions();

                JSONArray array = new JSONArray(positions);
                // The format has seconds precision and a literal Z suffix, which is correct only
                // because the formatter is set to UTC on the next line. Milliseconds in the stored
                // time are dropped, so 1999 ms and 1000 ms past the same second format
                // identically.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                  "<gpx version=\"1.1\" creator=\"exampleco.example\" xsi" +
                                  ":schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www" +
                                  ".garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin" +
                                  ".com/xmlschemas/TrackPointExtensionv1.xsd\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxtpx=\"http://www.garmin" +
                                  ".com/xmlschemas/TrackPointExtension/v1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" xmlns:xsi=\"http://www" +
                                  ".w3.org/2001/XMLSchema-instance\">\n" +
                                  "\t<metadata>\n" +
                                  "\t\t<author>\n" +
                                  "\t\t\t<name>ExampleCo</name>\n" +
                                  "\t\t</author>\n" +
                                  "\t</metadata>\n" +
                                  "\t<trk>\n" +
                                  "\t\t<trkseg>");
                sb.append("\n");
                // Writes one trkpt per stored entry, in stored order. An empty array still yields
                // a complete document with an empty trkseg. Every entry must have time, lat and
                // long, otherwise getLong or get throws JSONException.
                for (int i = 0, l = array.length(); i < l; i++) {
                    JSONObject point = array.getJSONObject(i);
                    Intrinsics.checkNotNullExpressionValue(point, "array.getJSONObject(i)");
                    long time = point.getLong("time");
                    String timeDate = sdf.format(new Date(time));
                    // The values are read as plain objects and concatenated, so the numbers appear
                    // in their JSON/Double string form, for example 12.5, rather than with a fixed
                    // number of decimals.
                    Object lat = point.get("lat");
                    Object lon = point.get("long");
                    sb.append("\t\t\t<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\">\n");
                    sb.append("\t\t\t\t<time>" + timeDate + "</time>\n");
                    sb.append("\t\t\t</trkpt>\n");
                }
                sb.append("\t\t</trkseg>\n" + "\t</trk>\n" + "</gpx>");

                String gpx = sb.toString();
                Intrinsics.checkNotNullExpressionValue(gpx, "sb.toString()");
                return gpx;
            } catch (JSONException e) {
                // Rethrows the JSONException unchanged but unchecked, so buildGpx declares no
                // checked exception.
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException at the call sites and the cast is erased, so the
            // original checked exception escapes as it is. The method never returns; its
            // RuntimeException return type only lets callers write throw.
            throw (T) thrown;
        }
    }

    /** Appends the fix to the settings' tracking positions as {time (epoch ms), lat, long}. */
    public static final void recordLocation(Location location) {
        // Each call is a read-modify-write of the whole stored array: it parses the full string,
        // adds one entry and stores the result back. The cost grows with the number of recorded
        // fixes, and nothing here removes entries.
        Settings settings = FAApplication.getSettings();
        try {
            JSONArray positions = new JSONArray(settings.getLocationTrackingPositions());
            positions.put(new JSONObject().put("time", location.getTime()).put("lat", location.getLatitude()).put("long", location.getLongitude()));
            settings.setLocationTrackingPositions(positions.toString());
        } catch (JSONException e) {
            throw Companion.sneakyThrow(e);
        }
    }

    /**
     * Static entry point that builds the GPX from the positions currently stored.
     */
    public static final String getGpxTrack() {
        return companion.buildGpx();
    }

}
