/*
 * Records geofence enter and exit transitions as rows in a local SQLite table. The geofencing
 * event is decoded from the incoming intent, and the method returns early when the event is
 * missing, reports an error, or the stored "tid" is 0. Otherwise it writes one "triggered_events"
 * row per triggering geofence, holding the hotspot id, transition code, tid and a shared
 * timestamp. It then closes the helper and calls PanelApplication.onTriggeredEventsStored. The
 * intents are sent through the PendingIntent that PanelGeofenceService builds for this class.
 */
package de.evmevik.panelapp004;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.mobrog.surveys.app01.R;

import java.util.List;

import database.DatabaseHelper;

public class GeofenceTransitionsIntentService extends IntentService {
    public GeofenceTransitionsIntentService() {
        // The name passed to super names the IntentService worker thread; onHandleIntent runs on
        // that thread, so the database writes below stay off the main thread.
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            AppUtils.log("onHandleIntent: geofencingEvent is null");
            return;
        }
        if (geofencingEvent.hasError()) {
            AppUtils.log("onHandleIntent error: " + geofencingEvent.getErrorCode());
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A tid of 0, which is also the default when the key is absent, means no value was stored,
        // so the event is dropped rather than written with a zero TID.
        int tid = prefs.getInt("tid", 0);
        if (tid == 0) {
            return;
        }
        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        AppUtils.log("geofenceTransition: " + geofenceTransition);
        // Only enter and exit are stored. Any other code leaves the switch without
        // touching the database.
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT: {
                // Taken once before the loop, so every row from one event shares the same
                // whole-second value, stored as a string; for example, 12,345 ms becomes "12".
                String t = String.valueOf(System.currentTimeMillis() / 1000);
                // Get the geofences that were triggered.
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                if(triggeringGeofences == null) {
                    break;
                }
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
                SQLiteDatabase db = dbHelper.openDatabase();
                for(Geofence gf : triggeringGeofences) {
                    AppUtils.log("transition " + gf.getRequestId());
                    // Request ids are built by PanelGeofenceService as "H_ID|name", so
                    // "42|Station" splits into ["42", "Station"] and only "42" is stored; the pipe
                    // is escaped because split takes a regex.
                    String[] parts = gf.getRequestId().split("\\|");
                    ContentValues data = new ContentValues();
                    String hid = parts[0];
                    data.put("H_ID", hid);
                    // Stores the raw transition code, the same value as geofenceTransition above.
                    data.put("event_type", geofencingEvent.getGeofenceTransition());
                    data.put("TID", tid);
                    data.put("ts", t);
                    db.insert("triggered_events", null, data);
                    getResources().getBoolean(R.bool.showNotificationForHotspotInDebug);
                }
                dbHelper.close();
                // Reached after the helper is closed, even when the triggering list was empty and
                // no row was inserted.
                PanelApplication.onTriggeredEventsStored();
            }
        }
    }

}
