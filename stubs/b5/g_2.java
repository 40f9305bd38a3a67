/* Stand-in for Play services' GeofencingRequest and its builder. */
package b5;

import java.util.ArrayList;
import java.util.List;

public class g_2 {
    final List<c_2> geofences = new ArrayList<>();
    int initialTrigger;

    public static class a_2 {
        private final g_2 request = new g_2();

        /** setInitialTrigger */
        public a_2 d(int initialTrigger) {
            request.initialTrigger = initialTrigger;
            return this;
        }

        /** addGeofences */
        public a_2 b(List<c_2> geofences) {
            request.geofences.addAll(geofences);
            return this;
        }

        /** build */
        public g_2 c() {
            return request;
        }
    }
}
