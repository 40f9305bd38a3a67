/* Stand-in for Play services' geofencing client: the geofences are kept per pending intent. */
package b5;

import android.app.PendingIntent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class e_2 {
    public static final Map<PendingIntent, List<c_2>> registered = new ConcurrentHashMap<>();

    /** addGeofences */
    public h5.i_2 p(g_2 request, PendingIntent intent) {
        registered.put(intent, request.geofences);
        return new h5.i_2(null, null);
    }

    /** removeGeofences */
    public h5.i_2 q(PendingIntent intent) {
        registered.remove(intent);
        return new h5.i_2(null, null);
    }
}
