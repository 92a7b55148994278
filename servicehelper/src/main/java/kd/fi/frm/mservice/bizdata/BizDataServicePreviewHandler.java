/*
 * Holds the inputs and outputs of a data-rule preview. The constructor fixes the entity name and
 * amount expression, and setters supply the optional filters, row limit and assist map. Callers
 * build the result in place through the lists returned by getColumns and getDataLst.
 */
package kd.fi.frm.mservice.bizdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;

/**
 * 取数规则预览的参数与结果：每行数据为 rk、序号，其后按列顺序的值
 */
public class BizDataServicePreviewHandler {
    private final String entityName;
    private final String amountExpr;
    /**
     * Optional inputs. Each stays null until its setter is called, so readers must handle the
     * unset case.
     */
    private QFilter diffFilter;
    private Integer queryTop;
    private Map<String, Set<Long>> bizAssistMap;
    /**
     * Final lists are shared with callers through their getters. Rows and columns are appended to
     * these same instances rather than replaced.
     */
    private final List<Column> columns = new ArrayList<>();
    private final List<List<Object>> dataLst = new ArrayList<>();
    /**
     * Starts as an empty array, so getOriginalFilter returns no null until setOriginalFilter is
     * given one.
     */
    private QFilter[] originalFilter = new QFilter[0];

    public BizDataServicePreviewHandler(String entityName, String amountExpr) {
        this.entityName = entityName;
        this.amountExpr = amountExpr;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getAmountExpr() {
        return amountExpr;
    }

    public QFilter getDiffFilter() {
        return diffFilter;
    }

    public void setDiffFilter(QFilter diffFilter) {
        this.diffFilter = diffFilter;
    }

    public Integer getQueryTop() {
        return queryTop;
    }

    public void setQueryTop(Integer queryTop) {
        this.queryTop = queryTop;
    }

    public Map<String, Set<Long>> getBizAssistMap() {
        return bizAssistMap;
    }

    public void setBizAssistMap(Map<String, Set<Long>> bizAssistMap) {
        this.bizAssistMap = bizAssistMap;
    }

    public List<Column> getColumns() {
        return columns;
    }

    /**
     * Wraps the plain display text in a LocaleString. Columns keep the order in which they were
     * added, and that order matches the value order within each data row.
     */
    public void addColumn(String name, String displayName) {
        columns.add(new Column(name, new LocaleString(displayName)));
    }

    public List<List<Object>> getDataLst() {
        return dataLst;
    }

    public QFilter[] getOriginalFilter() {
        return originalFilter;
    }

    public void setOriginalFilter(QFilter[] originalFilter) {
        this.originalFilter = originalFilter;
    }

    public static class Column {
        public String name;
        public LocaleString displayName;

        public Column(String name, LocaleString displayName) {
            this.name = name;
            this.displayName = displayName;
        }
    }
}
