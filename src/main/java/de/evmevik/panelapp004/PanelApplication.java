/*
 * Stores itself in a static field on creation, so static code can reach an application context.
 * Each call to onTriggeredEventsStored starts a fresh thread running one DataSyncTask with the
 * application as its context.
 */
package de.evmevik.panelapp004;

import android.app.Application;

/**
 * The manifest's application. Stored geofence events are handed on to the sync from here.
 */
public class PanelApplication extends Application {
    private static PanelApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    static void onTriggeredEventsStored() {
        new Thread(new DataSyncTask(instance)).start();
    }
}
