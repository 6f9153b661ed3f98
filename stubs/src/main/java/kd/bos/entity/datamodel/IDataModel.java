/* Stand-in for the kd.bos host platform: the data model of an open form (header fields and entry rows). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey, int parentRow);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int insertEntryRow(String entryKey, int row);

    void deleteEntryRow(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
