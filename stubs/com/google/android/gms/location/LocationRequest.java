/* Stand-in for Play services' LocationRequest (device service not available here): interval and priority. */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    long fastestInterval;
    int priority;

    /** create */
    public static LocationRequest e() {
        return new LocationRequest();
    }

    /** setInterval */
    public LocationRequest h(long millis) {
        interval = millis;
        return this;
    }

    /** setFastestInterval */
    public LocationRequest g(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** setPriority */
    public LocationRequest i(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
