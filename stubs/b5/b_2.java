/*
 * Stand-in for Play services' fused location client: the last location and updates come from
 * Android's LocationManager (GPS, else network provider).
 */
package b5;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b_2 {
    private static final Map<h_2, LocationListener> listeners = new ConcurrentHashMap<>();
    private final LocationManager locationManager;

    b_2(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** getLastLocation */
    public h5.i_2 p() {
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return new h5.i_2(location, null);
        } catch (RuntimeException e) {
            return new h5.i_2(null, e);
        }
    }

    /** requestLocationUpdates */
    public h5.i_2 r(LocationRequest request, final h_2 callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.b(new LocationResult(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                listener, looper != null ? looper : Looper.getMainLooper());
        return new h5.i_2(null, null);
    }

    /** removeLocationUpdates */
    public h5.i_2 q(h_2 callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return new h5.i_2(null, null);
    }
}
