package location;

import android.location.Location;

/**
 * Posted when a new device location is known.
 */
public class LocationEvent {

    public final Location location;

    public LocationEvent(Location location) {
        this.location = location;
    }
}
