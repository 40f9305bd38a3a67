/*
 * Stand-in for Play services' GeofencingEvent, read from the intent the location service sends:
 * the extras EXTRA_TRANSITION (1 enter, 2 exit), EXTRA_IDS (the triggering geofences' ids) and,
 * on failure, EXTRA_ERROR.
 */
package b5;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class f_2 {
    public static final String EXTRA_TRANSITION = "geofence_transition";
    public static final String EXTRA_IDS = "geofence_ids";
    public static final String EXTRA_ERROR = "geofence_error";

    private final Intent intent;

    private f_2(Intent intent) {
        this.intent = intent;
    }

    /** fromIntent */
    public static f_2 a(Intent intent) {
        return intent == null ? null : new f_2(intent);
    }

    /** hasError */
    public boolean e() {
        return intent.hasExtra(EXTRA_ERROR);
    }

    /** getErrorCode */
    public int b() {
        return intent.getIntExtra(EXTRA_ERROR, 0);
    }

    /** getGeofenceTransition */
    public int c() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /** getTriggeringGeofences */
    public List<c_2> d() {
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        if (ids == null) {
            return null;
        }
        List<c_2> geofences = new ArrayList<>();
        for (String id : ids) {
            geofences.add(new c_2(id));
        }
        return geofences;
    }
}
