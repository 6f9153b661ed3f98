/* Stand-in for the kd.bos host platform: runs a named operation on bills of the in-memory store. */
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.concurrent.ConcurrentHashMap;

public class OperationServiceHelper {

    /**
     * A check the host runs before an operation, keyed "entity/operation" (entity "*" for any entity);
     * it answers an error text for a bill it refuses, or null. The runner registers them from the data file.
     */
    public static final Map<String, BiFunction<String, DynamicObject, String>> CHECKS = new ConcurrentHashMap<>();

    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject obj : objects) {
            String error = check(operation, entity, obj);
            if (error != null) {
                result.addError(error);
                continue;
            }
            switch (operation) {
                case "delete":
                    Store.delete(entity, obj.getPkValue());
                    break;
                case "submit":
                    obj.set("billstatus", "B");
                    break;
                case "audit":
                    obj.set("billstatus", "C");
                    break;
                case "unsubmit":
                    obj.set("billstatus", "A");
                    break;
                default:
                    break;
            }
            if (!"delete".equals(operation)) {
                Store.save(obj);
            }
            done.add(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        Store.note(operation + " " + entity + " " + (result.isSuccess() ? "ok" : "failed: " + result.getMessage()));
        return result;
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.find(entity, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        if (rows.size() < pks.length) {
            OperationResult result = executeOperate(operation, entity, rows.toArray(new DynamicObject[0]), option);
            result.addError("bill not found in " + entity);
            return result;
        }
        return executeOperate(operation, entity, rows.toArray(new DynamicObject[0]), option);
    }

    private static String check(String operation, String entity, DynamicObject obj) {
        BiFunction<String, DynamicObject, String> c = CHECKS.get(entity + "/" + operation);
        if (c == null) {
            c = CHECKS.get("*/" + operation);
        }
        return c == null ? null : c.apply(entity, obj);
    }
}
