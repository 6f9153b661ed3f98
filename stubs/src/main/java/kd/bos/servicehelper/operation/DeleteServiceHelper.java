/* Stand-in for the kd.bos host platform: deletes rows from the in-memory store. */
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.select(entity, filters)) {
            count += Store.delete(entity, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
