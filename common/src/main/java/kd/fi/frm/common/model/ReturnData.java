/*
 * Result record for a rule call: a success status plus the row index, entity name, data text, form
 * id and message that locate and explain the outcome. It offers a no-argument constructor with
 * setters, and an all-fields constructor that builds a filled result in one call.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;

/**
 * 勾稽调用规则返回数据
 */


public class ReturnData implements Serializable {
    /**
     * Fixed serialization version id; serialized instances read back only while it matches.
     */
    private static final long serialVersionUID = 2559729518171636316L;
    /**返回状态**/
    private boolean status;
    /**行索引**/
    private Integer rowIndex;
    /**实体名**/
    private String entryName;
    /**数据信息**/
    private String dataStr;
    /**单据标识**/
    private String formId;

    private String message;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getDataStr() {
        return dataStr;
    }

    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ReturnData() {
    }

    /**
     * Takes its arguments in field order: status, rowIndex, entryName, dataStr, formId, message;
     * rowIndex is a boxed Integer and may be null.
     */
    public ReturnData(boolean status, Integer rowIndex, String entryName, String dataStr, String formId, String message) {
        super();
        this.status = status;
        this.rowIndex = rowIndex;
        this.entryName = entryName;
        this.dataStr = dataStr;
        this.formId = formId;
        this.message = message;
    }

    /**
     * Prints every field, and null fields appear as the text null.
     */
    @Override
    public String toString() {
        return "VchReturnData [status=" + status + ", rowIndex=" + rowIndex + ", entryName=" + entryName + ", dataStr="
                + dataStr + ", formId=" + formId + ", message=" + message + "]";
    }
}
