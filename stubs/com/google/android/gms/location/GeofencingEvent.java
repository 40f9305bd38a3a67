/*
 * Stand-in for Play services' GeofencingEvent, read from the intent the location service sends:
 * the extras EXTRA_TRANSITION (1 enter, 2 exit), EXTRA_IDS (the triggering geofences' ids) and,
 * on failure, EXTRA_ERROR.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "geofence_transition";
    public static final String EXTRA_IDS = "geofence_ids";
    public static final String EXTRA_ERROR = "geofence_error";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return intent.hasExtra(EXTRA_ERROR);
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR, 0);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        if (ids == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        for (String id : ids) {
            // Only the id is filled and the region stays zero, unlike the triggering geofences
            // Play services gives.
            geofences.add(new Geofence(id));
        }
        return geofences;
    }
}
