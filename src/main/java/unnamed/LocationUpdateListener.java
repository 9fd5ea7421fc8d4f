package unnamed;

import android.location.Location;

/**
 * Told each new position of the device (FAApplication keeps it as the current location).
 */
public interface LocationUpdateListener {
    void onLocationUpdate(Location location);
}
