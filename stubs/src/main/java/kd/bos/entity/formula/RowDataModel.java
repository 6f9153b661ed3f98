/* Stand-in for the kd.bos host platform: reads field values of the row it is pointed at. */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

    private final String entityKey;
    private final MainEntityType entityType;
    private DynamicObject row;

    public RowDataModel(String entityKey, MainEntityType entityType) {
        this.entityKey = entityKey;
        this.entityType = entityType;
    }

    public void setRowContext(DynamicObject row) {
        this.row = row;
    }

    public Object getValue(String key) {
        return row == null ? null : row.get(key);
    }
}
