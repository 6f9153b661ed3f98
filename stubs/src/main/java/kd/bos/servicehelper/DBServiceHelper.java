/* Stand-in for the kd.bos host platform: global ids. */
package kd.bos.servicehelper;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return host.Store.nextId();
    }
}
