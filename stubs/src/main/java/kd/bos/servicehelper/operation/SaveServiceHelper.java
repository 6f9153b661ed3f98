/* Stand-in for the kd.bos host platform: writes bills into the in-memory store. */
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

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

    /** Saves the bills through the operation service (validators of the "save" operation included). */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objects, option);
    }
}
