/* Stand-in for Play services' geofencing client: the geofences are kept per pending intent. */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GeofencingClient {
    public static final Map<PendingIntent, List<Geofence>> registered = new ConcurrentHashMap<>();

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        // Replaces the intent's earlier geofences; Play services adds to them.
        registered.put(intent, request.geofences);
        return new Task<>(null, null);
    }

    public Task<Void> removeGeofences(PendingIntent intent) {
        registered.remove(intent);
        return new Task<>(null, null);
    }
}
