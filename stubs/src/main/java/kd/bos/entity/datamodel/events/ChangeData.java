/* Stand-in for the kd.bos host platform: one changed value of a property change. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final int parentRowIndex;
    private final Object oldValue;
    private final Object newValue;
    private final DynamicObject dataEntity;

    public ChangeData(int rowIndex, int parentRowIndex, Object oldValue, Object newValue, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
