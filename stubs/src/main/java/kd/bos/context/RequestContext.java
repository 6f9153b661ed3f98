/* Stand-in for the kd.bos host platform: the current user and tenant; the runner sets them from the data file. */
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private String userName = "demo_user";
    private long orgId = 1L;
    private String clientFullContextPath = "http://127.0.0.1/ierp/";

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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String path) {
        this.clientFullContextPath = path;
    }
}
