/*
 * Serializable holder for one converted multi-dimension assist setting, pairing an assist id with
 * a condition tag; only the two getters carry SimplePropertyAttribute.
 */
package kd.fi.frm.common.model.mulassist;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 多维度辅助核算转换后的配置
 *
 */
public class MulassistConfigModel implements Serializable {
	private static final long serialVersionUID = -4507505448775710772L;
	/**
	 * Both fields start null and no method here gives them a default.
	 */
	private String assistId;

    private String conditionTag;

    @SimplePropertyAttribute
    public String getAssistId() {
        return assistId;
    }

    public void setAssistId(String assistId) {
        this.assistId = assistId;
    }

    // flag表示0辅助核算字段或1维度字段
    @SimplePropertyAttribute
    public String getConditionTag() {
        return conditionTag;
    }

    public void setConditionTag(String conditionTag) {
        this.conditionTag = conditionTag;
    }
}
