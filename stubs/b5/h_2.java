/* Stand-in for Play services' LocationCallback. */
package b5;

import com.google.android.gms.location.LocationResult;

public class h_2 {
    /** onLocationResult */
    public void b(LocationResult result) {
    }
}
