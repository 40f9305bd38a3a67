/* Stand-in for Play services' LocationServices: the fused location and geofencing clients. */
package b5;

import android.content.Context;

public class i_2 {
    /** getFusedLocationProviderClient */
    public static b_2 a(Context context) {
        return new b_2(context);
    }

    /** getGeofencingClient */
    public static e_2 b(Context context) {
        return new e_2();
    }
}
