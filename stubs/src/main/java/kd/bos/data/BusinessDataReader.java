/* Stand-in for the kd.bos host platform: reloads the base-data references of objects from the store. */
package kd.bos.data;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {

    /**
     * Unlike the platform, this ignores dType and swaps each reference for its stored row when the
     * store has one.
     */
    public static void loadRefence(Object[] objs, IDataEntityType dType) {
        for (Object o : objs) {
            fill((DynamicObject) o);
        }
    }

    private static void fill(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(BusinessDataReader::fill);
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject row = Store.find(ref.getDynamicObjectType().getName(), ref.getPkValue());
                if (row != null) {
                    e.setValue(row);
                }
            }
        }
    }
}
