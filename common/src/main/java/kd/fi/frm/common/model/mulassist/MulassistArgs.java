/*
 * Serializable result of a multi-dimension configuration: a list of MulassistConfigModel entries
 * plus a text description.
 */
package kd.fi.frm.common.model.mulassist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 多维度配置返回值：维度配置列表及其描述
 */
public class MulassistArgs implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The list starts empty, and getList returns this same list, so changes made in place are
     * kept.
     */
    private List<MulassistConfigModel> list = new ArrayList<>();
    private String desc;

    @SimplePropertyAttribute
    public List<MulassistConfigModel> getList() {
        return list;
    }

    public void setList(List<MulassistConfigModel> list) {
        this.list = list;
    }

    @SimplePropertyAttribute
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
