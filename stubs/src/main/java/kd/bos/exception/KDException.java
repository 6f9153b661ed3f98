/* Stand-in for the kd.bos host platform: the platform's runtime exception. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, String message) {
        super(message, cause);
    }
}
