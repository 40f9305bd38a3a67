/* Stand-in for Play services' Geofence and its builder. */
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    final String requestId;
    double latitude;
    double longitude;
    float radius;
    long expiration;
    int transitionTypes;

    Geofence(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public static class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expiration;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long expiration) {
            this.expiration = expiration;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            // Nothing is checked, unlike Play services, whose build throws when the request id,
            // region, transition types or expiration are not set.
            Geofence geofence = new Geofence(requestId);
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            geofence.expiration = expiration;
            geofence.transitionTypes = transitionTypes;
            return geofence;
        }
    }
}
