// Stand-in for the host platform: one filter row "field compareType values", joined to the next row by logic (JSON bean).
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    /** = <> != > >= < <= like, not like, in, not in, is null, is not null. */
    private String compareType;
    /** "and" or "or": how this row joins the next one. */
    private String logic;
    private List<FilterValue> value = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
