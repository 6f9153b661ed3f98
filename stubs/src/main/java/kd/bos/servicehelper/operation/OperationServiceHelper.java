/* Stand-in for the kd.bos host platform: runs a named operation on bills of the in-memory store. */
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

import java.util.ArrayList;
import java.util.List;

public class OperationServiceHelper {

    /**
     * Unlike the platform's operation service, which runs the operation's validators and operation
     * plug-ins, this stub runs none: every object passed is counted as a success, submit, audit
     * and unsubmit only set billstatus before saving, and any other operation key just saves the
     * object unchanged.
     */
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objects) {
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
}
