/*
 * Serializable holder for one dynamic dimension column of a scheme entry: base data entity id,
 * column key, localized column name and a type code kept as a string. Only getters and setters,
 * with no checks.
 */
package kd.fi.frm.formplugin;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 方案分录的动态维度列：基础资料标识、列标识、列名与数据类型（0 基础资料，1 维度，3 核算维度）
 */
public class DSField implements Serializable {
    /**
     * A fixed serial version keeps already serialized instances readable while the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private String entityId;

    private String fieldKey;

    private LocaleString fieldName;

    private String dataType;

    public DSField() {
    }

    public DSField(String entityId, String fieldKey, LocaleString fieldName, String dataType) {
        this.entityId = entityId;
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
