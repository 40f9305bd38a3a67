/*
 * Registers geofences for hotspots near the device. On creation the service requests the last
 * known location; if that is null or fails, it starts high-accuracy updates and uses the first
 * fix. The location goes to ObtainHotspotsTask, which sends the coordinates to the server and
 * parses the "hotspots" JSON into geofences. It then replaces the earlier registration, adding the
 * geofences with a PendingIntent that delivers transitions to GeofenceTransitionsIntentService.
 * The service stops itself when permission is missing or no hotspot qualifies, and onDestroy
 * removes both updates and geofences.
 */
package de.evmevik.panelapp004;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.mobrog.surveys.app01.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint permission check is silenced for the whole class; the only runtime permission check
 * here is in requestLastLocation.
 */
@SuppressLint("MissingPermission")
public class PanelGeofenceService extends Service {

    private GeofencingClient geofencingClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Cached so that add and remove use the same PendingIntent; the geofencing client matches
     * registrations for removal by that PendingIntent.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * Created on first use, from removeGeofences or addGeofences, and reused afterwards.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);

        int pendingIntentFlags = 0;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        // FLAG_UPDATE_CURRENT specifies that if a previous
        // PendingIntent already exists with the current geofence, update that PendingIntent.
        geofencePendingIntent = PendingIntent.getService(this, 0, intent, pendingIntentFlags);
        return geofencePendingIntent;
    }

    /**
     * Fallback path: continuous updates start here, and locationCallback stops them after the
     * first fix.
     */
    private void onLocationFailed(String message) {
        AppUtils.logFormat("lastLocationIsNullOrFailed: %s", message);
        startLocationUpdates();
    }

    private void requestLastLocation() {
        // Without permission the service ends before any location request; onDestroy still runs
        // stopLocationUpdates and removeGeofences.
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }
        fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                    onLastLocation(location);
                } else {
                    onLocationFailed("location is null");
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onLocationFailed("getLastLocation failed");
            }
        });
    }

    /**
     * Only logs; setup waits for onCreate, where the service context is ready.
     */
    public PanelGeofenceService() {
        AppUtils.log("PanelGeofenceService: construct");
    }

    @Override
    public IBinder onBind(Intent intent) {return null;}

    @Override
    public void onCreate() {
        geofencingClient = LocationServices.getGeofencingClient(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Interval 10 s, fastest 5 s, so the first fix on the fallback path can take about ten
        // seconds.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // One callback instance serves both request and removal, because removeLocationUpdates
        // matches that same instance.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if(locationResult == null) {
                    AppUtils.log("onLocationResult: locationResult is null");
                    return;
                }
                // The body runs at most once: the first location is used, updates are stopped and
                // the loop breaks. An empty list changes nothing, and updates continue.
                for(Location loc : locationResult.getLocations()) {
                    onLastLocation(loc);
                    stopLocationUpdates();
                    break;
                }
            }
        };

        // onCreate runs once per service instance, so hotspots are loaded once each time a stopped
        // service is started.
        requestLastLocation();
    }

    @Override
    public void onDestroy() {
        // Stopping the service, for example from LocationProvidersChangedReceiver, ends a live
        // location update still waiting for a fix and removes the geofences registered through
        // the cached PendingIntent.
        stopLocationUpdates();
        removeGeofences();
        AppUtils.log("PanelGeofenceService: onDestroy");
    }

    /**
     * Both the last-location path and the update callback end here, and each call starts a new
     * task.
     */
    private void onLastLocation(Location location) {
        AppUtils.log("onLastLocation: " + location.getLatitude() + ", " + location.getLongitude());
        AppUtils.log("onLastLocation: starte jetzt das laden der hotspots");
        new ObtainHotspotsTask().execute(location);
    }

    private void removeGeofences() {
        // Only geofences registered with the cached PendingIntent are removed; success or failure
        // is only logged.
        geofencingClient.removeGeofences(getGeofencePendingIntent())
        .addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                AppUtils.log("Geofences removed");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AppUtils.log("Failed to remove geofences");
            }
        });
    }

    private void startLocationUpdates() {
        AppUtils.log("startLocationUpdates (wird sicher 10 Sekunden dauern)");
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private void stopLocationUpdates() {
        AppUtils.log("stopLocationUpdates");
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * doInBackground runs off the main thread, so the network call and JSON parsing happen there.
     * No onPostExecute is defined, so the Boolean result is not used.
     */
    private class ObtainHotspotsTask extends AsyncTask<Location, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Location... locations) {
            return obtainHotspots(locations);
        }
        protected Boolean obtainHotspots(Location... locations) {
            // Only the first argument is read; onLastLocation always passes exactly one.
            Location location = locations[0];
            HttpRequest hr = new HttpRequest(AppUtils.getServerUrl(getApplicationContext()));
            hr.putInt("m", 6051);
            hr.putString("action", "obtain_hotspots");
            hr.putInt("app_id", getResources().getInteger(R.integer.app_id));
            hr.putString("lat", String.valueOf(location.getLatitude()));
            hr.putString("lon", String.valueOf(location.getLongitude()));
            String result = hr.execute();
            AppUtils.log("ObtainHotspotsTask: " + result);
            // Any request error ends the task before parsing, and the service keeps running.
            if(hr.getError() != null) {
                return false;
            }
            JSONArray hotspots;

            ArrayList<Geofence> geofenceList = new ArrayList<>();

            try {
                JSONObject root = new JSONObject(result);
                // Missing "hotspots" key or non-JSON text returns false without stopping the
                // service.
                if(!root.has("hotspots")) {
                    return false;
                }
                hotspots = root.getJSONArray("hotspots");
                for(int i = 0; i < hotspots.length(); i++) {
                    JSONObject h = hotspots.getJSONObject(i);
                    int transitionTypes = 0;
                    // Android's getString converts any value to text, so "enter" counts as set for
                    // true, "true" or the string or number 1. For example, {"enter":1} fails
                    // getBoolean, but getString yields "1", so enter becomes true.
                    if(h.has("enter")) {

                        boolean enter = false;
                        try {
                            enter = h.getBoolean("enter");
                        } catch(JSONException e) {
                        }
                        try {
                            if("1".equals(h.getString("enter"))) {
                                enter = true;
                            }
                        } catch(JSONException e) {
                        }
                        if (enter) {
                            // The same transition codes are stored by
                            // GeofenceTransitionsIntentService.
                            transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
                        }
                    }
                    if(h.has("exit")) {
                        boolean exit = false;
                        try {
                            exit = h.getBoolean("exit");
                        } catch(JSONException e) {

                        }
                        try {
                            if("1".equals(h.getString("exit"))) {
                                exit = true;
                            }
                        } catch(JSONException e) {
                        }

                        if(exit) {
                            transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
                        }
                    }
                    // Hotspots with neither flag get no geofence. With both flags, ENTER (1) |
                    // EXIT (2) gives 3.
                    if(transitionTypes != 0) {
                        // H_ID 42 and name "Station" give "42|Station". A missing H_ID, name, lat,
                        // lon or radius throws JSONException and discards the whole list.
                        geofenceList.add(new Geofence.Builder()
                                .setRequestId(String.format("%d|%s", h.getInt("H_ID"), h.getString("name")))
                                .setCircularRegion(h.getDouble("lat"), h.getDouble("lon"), h.getInt("radius"))
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(transitionTypes)
                                .build());
                    }
                }
            }
            catch(JSONException e) {
                AppUtils.logException(e);
                return false;
            }
            // With nothing to register, the service stops; onDestroy then removes the geofences
            // registered earlier.
            if(geofenceList.isEmpty()) {
                AppUtils.log("geofenceList is empty");
                PanelGeofenceService.this.stopSelf();
                return false;
            }
            // Create an instance of GeofencingRequest and add them to the ArrayList.
            // The INITIAL_TRIGGER_ENTER flag automatically checks to see if the device triggered any matching geofences when it has been activated

            GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(geofenceList)
                    .build();

            // Removal and the add below both run asynchronously, with the same PendingIntent.
            removeGeofences();// simply to delete old geofences

            geofencingClient.addGeofences(geofencingRequest, getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            AppUtils.log("Geofences added!");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            AppUtils.log("Failed to add geofences!");
                        }
                    });
            // true means the add request was issued; its outcome is only logged.
            return true;
        }
    }

}
