/* Stand-in for Play services' Geofence and its builder. */
package b5;

public class c_2 {
    final String requestId;
    double latitude;
    double longitude;
    float radius;
    long expiration;
    int transitionTypes;

    c_2(String requestId) {
        this.requestId = requestId;
    }

    /** getRequestId */
    public String d() {
        return requestId;
    }

    public static class a_2 {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expiration;
        private int transitionTypes;

        /** setRequestId */
        public a_2 d(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /** setCircularRegion */
        public a_2 b(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** setExpirationDuration */
        public a_2 c(long expiration) {
            this.expiration = expiration;
            return this;
        }

        /** setTransitionTypes */
        public a_2 e(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** build */
        public c_2 a() {
            c_2 geofence = new c_2(requestId);
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            geofence.expiration = expiration;
            geofence.transitionTypes = transitionTypes;
            return geofence;
        }
    }
}
