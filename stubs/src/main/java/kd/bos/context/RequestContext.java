/* Stand-in for the kd.bos host platform: the current user and tenant; the runner sets them from the data file. */
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private final String clientFullContextPath = "http://127.0.0.1/ierp/";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
