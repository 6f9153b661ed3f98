/* Stand-in for the kd.bos host platform: the rows of an entry (or a query result). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType type;

    public DynamicObjectCollection() {
        this(DynamicObjectType.of("query"), null);
    }

    /**
     * The parent argument is ignored in this stub, while the platform's collection keeps it as the
     * parent of its rows.
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
