/* Stand-in for Play services' OnFailureListener. */
package h5;

public interface e_2 {
    void e(Exception e);
}
