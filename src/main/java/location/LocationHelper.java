package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Location aid for NP devices: answers each requested provider at once with its last known fix,
 * until the request is marked finished.
 */
public class LocationHelper {
    public interface Callback {
        void onLocation(String provider, Location location);
    }

    private final Callback callback;
    private volatile boolean finished = false;

    public LocationHelper(Callback callback) {
        this.callback = callback;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public void start(Context context, List providers) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (Object provider : new ArrayList(providers)) {
            Location location = locationManager.getLastKnownLocation((String) provider);
            if (location != null && !finished) {
                callback.onLocation((String) provider, location);
            }
        }
    }
}
