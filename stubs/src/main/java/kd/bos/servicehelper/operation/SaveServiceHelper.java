/* Stand-in for the kd.bos host platform: writes bills into the in-memory store. */
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.save(obj);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }
}
