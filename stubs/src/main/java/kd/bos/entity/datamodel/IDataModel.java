// Stand-in for the host platform: the data model of a form: one data entity with its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);
    Object getValue(String key, int row);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
    int createNewEntryRow(String entryKey);
    void deleteEntryData(String entryKey);
    DynamicObjectCollection getEntryEntity(String entryKey);
    DynamicObject[] getEntryEntity(String entryKey, int start, int count);
    int getEntryRowCount(String entryKey);
    DynamicObject getEntryRowEntity(String entryKey, int row);
    int getEntryCurrentRowIndex(String entryKey);
    void setEntryCurrentRowIndex(String entryKey, int row);
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntry);
    MainEntityType getDataEntityType();
    void beginInit();
    void endInit();
    void setDataChanged(boolean changed);
    boolean getDataChanged();
}
