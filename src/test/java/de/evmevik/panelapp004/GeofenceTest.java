/*
 * Robolectric tests of the geofence chain. LocationProvidersChangedReceiver starts or stops
 * PanelGeofenceService, the service registers hotspots near the last location,
 * GeofenceTransitionsIntentService stores enter events, and DataSyncTask sends them and deletes
 * the accepted rows. Setup writes the preference keys the login sets: geolocation on, two hotspots
 * and tid 501. It also turns location on with the GPS provider enabled. Registered geofences are
 * read from GeofencingClient.registered, and stored events from the triggered_events table.
 */
package de.evmevik.panelapp004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends TestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final LocationManager lm = app.getSystemService(LocationManager.class);

    @Before
    public void geolocationEnabledByLogin() {
        prefs.edit().putBoolean("use_geolocation", true).putInt("hotspot_quantity", 2).putInt("tid", 501).commit();
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void locate(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf(lm).simulateLocation(location);
    }

    private static List<String> geofenceIds() {
        List<String> ids = new ArrayList<>();
        // Flattens all the registered lists into one list of request ids, in the map's iteration
        // order.
        GeofencingClient.registered.values().forEach(list -> list.forEach(g -> ids.add(g.getRequestId())));
        return ids;
    }

    private long rows() {
        // Opens and closes through the helper, so its use count ends where it started.
        SQLiteDatabase db = DatabaseHelper.getInstance(app).openDatabase();
        long n = DatabaseUtils.queryNumEntries(db, "triggered_events");
        DatabaseHelper.getInstance(app).close();
        return n;
    }

    @Test
    public void receiverStartsTheServiceWhichRegistersNearHotspotsUntilNoneIsNear() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Sets the last known GPS location before the service starts, since the service looks for
        // hotspots near it.
        locate(52.5201, 13.4051);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // started service can be read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PanelGeofenceService.class.getName(), started.getComponent().getClassName());

        ServiceController<PanelGeofenceService> service = Robolectric.buildService(PanelGeofenceService.class, started).create();
        // The service registers in the background, so the count is waited for rather than asserted
        // at once.
        await(() -> geofenceIds().size() == 2);
        assertEquals(List.of("42|Cafe", "43|Markt"), geofenceIds());

        // From a location far from the hotspots, a new service finds none near, removes the
        // geofences and stops itself.
        locate(0, 0);
        ServiceController<PanelGeofenceService> far = Robolectric.buildService(PanelGeofenceService.class).create();
        await(() -> shadowOf(far.get()).isStoppedBySelf());
        far.destroy();
        assertTrue(geofenceIds().isEmpty());
        service.destroy();
    }

    @Test
    public void withoutPermissionTheServiceStopsAndTheReceiverStopsIt() {
        // Without the location permission, the service stops itself during create.
        ServiceController<PanelGeofenceService> service = Robolectric.buildService(PanelGeofenceService.class).create();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Called directly, the receiver asks to stop the service when the permission is missing.
        new LocationProvidersChangedReceiver().onReceive(app, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(PanelGeofenceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutALastLocationTheServiceWaitsForAFixUntilItIsDestroyed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<PanelGeofenceService> service = Robolectric.buildService(PanelGeofenceService.class).create();
        // With no last location, the service asks for updates with one listener, and destroying
        // the service removes that listener.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        service.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void enterEventsAreStoredAndDeliveredToTheServer() throws Exception {
        Intent event = new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_IDS, new String[]{"42|Cafe", "43|Markt"});
        // With tid 0 in the preferences, nothing is left stored after the event.
        prefs.edit().putInt("tid", 0).commit();
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, event).handleIntent();
        assertEquals(0, rows());

        prefs.edit().putInt("tid", 501).commit();
        int before = server.events.size();
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, event).handleIntent();
        // Storing the events starts a sync thread, so both the server's received list and the
        // emptied table are waited for. The stored order follows the order of the event's ids.
        await(() -> server.events.size() == before + 2);
        assertEquals(42, server.events.get(before).getInt("H_ID"));
        assertEquals(43, server.events.get(before + 1).getInt("H_ID"));
        await(() -> rows() == 0);
    }

    @Test
    public void eventsTheServerRefusesStayStored() {
        SQLiteDatabase db = DatabaseHelper.getInstance(app).openDatabase();
        // The two rows differ only in TID, and the sync must leave exactly one of them stored.
        for (int tid : new int[]{501, 999}) {
            ContentValues row = new ContentValues();
            row.put("H_ID", 42);
            row.put("event_type", 2);
            row.put("TID", tid);
            row.put("ts", "1700000001");
            db.insert("triggered_events", null, row);
        }
        DatabaseHelper.getInstance(app).close();
        // run is called on the test thread, so its result is in the table when it returns.
        new DataSyncTask(app).run();
        assertEquals(1, rows());
    }
}
