/* Stand-in for the kd.bos host platform: a business error shown to the user. */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
