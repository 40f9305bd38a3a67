/* Stand-in for Play services' OnSuccessListener. */
package h5;

public interface f_2 {
    void b(Object result);
}
