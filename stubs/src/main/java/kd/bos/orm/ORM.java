/* Stand-in for the kd.bos host platform: primary keys for new rows. */
package kd.bos.orm;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public void setPrimaryKey(DynamicObject obj) {
        obj.set("id", Store.nextId());
    }
}
