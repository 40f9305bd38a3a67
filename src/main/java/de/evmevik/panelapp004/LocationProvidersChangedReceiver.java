/*
 * Starts or stops PanelGeofenceService each time this receiver fires. The service is started only
 * when fine location is granted, location is enabled, "use_geolocation" is true and
 * "hotspot_quantity" is above 0. Any failed check falls through to stopService.
 */
package de.evmevik.panelapp004;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

public class LocationProvidersChangedReceiver extends BroadcastReceiver {
    /**
     * Start and stop both use an explicit intent for the same class, so the stop reaches the
     * instance that the start launched.
     */
    private Intent createServiceIntent(Context context) {
        return new Intent(context, PanelGeofenceService.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) && AppUtils.isLocationEnabled(context)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if(sp.getBoolean("use_geolocation", false) && sp.getInt("hotspot_quantity", 0) > 0 &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)  == PackageManager.PERMISSION_GRANTED) {
                // If the service is already running, Android does not call onCreate again, so the
                // hotspot loading in PanelGeofenceService.onCreate runs only on a fresh start.
                context.startService(createServiceIntent(context));
                return;
            }
        }
        AppUtils.log("LocationProvidersChangedReceiver.onReceive: eigentlich sollte jetzt der Dienst gestoppt werden");
        // Stopping runs PanelGeofenceService.onDestroy, which removes the location updates and the
        // registered geofences.
        context.stopService(createServiceIntent(context));
    }
}
