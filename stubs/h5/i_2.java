/* Stand-in for Play services' Task: a finished task that answers its success or failure listener. */
package h5;

public class i_2 {
    private final Object result;
    private final Exception exception;

    public i_2(Object result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** addOnSuccessListener */
    public i_2 h(f_2 listener) {
        if (exception == null) {
            listener.b(result);
        }
        return this;
    }

    /** addOnFailureListener */
    public i_2 e(e_2 listener) {
        if (exception != null) {
            listener.e(exception);
        }
        return this;
    }
}
