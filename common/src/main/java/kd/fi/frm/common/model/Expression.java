/*
 * Serializable holder for a condition editor's three texts. Jackson skips unknown JSON properties
 * when reading it, and each field starts as an empty string.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 条件编辑器返回的表达式：表达式、描述及翻译后的文本
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Expression implements Serializable {
    private static final long serialVersionUID = 1L;
    private String expression = "";
    private String description = "";
    private String exprTran = "";

    public String getExpression() {
        return expression;
    }

    /**
     * Unlike the other two setters, this one stores null as given instead of mapping it to an
     * empty string.
     */
    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran == null ? "" : exprTran;
    }
}
