// Stand-in for the host platform: a stored condition (expression text and/or filter rows) turned into QFilter text.
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

public class CRCondition implements Serializable {
    private static final long serialVersionUID = 1L;
    private String expression;
    private String exprDesc;
    private FilterCondition filterCondition = new FilterCondition();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * The expression text (already in QFilter grammar) and the filter rows, joined by "and":
     * "(expression) and (rows)", or just the one present; "" when neither is.
     */
    public String buildFullFormula(IDataEntityType entityType) {
        String expr = expression == null ? "" : expression.trim();
        String rows = buildRows(entityType);
        if (expr.isEmpty() || rows.isEmpty()) {
            return expr.isEmpty() ? rows : expr;
        }
        return "(" + expr + ") and (" + rows + ")";
    }

    private String buildRows(IDataEntityType entityType) {
        StringBuilder sb = new StringBuilder();
        String logic = null;
        List<SimpleFilterRow> rows = filterCondition == null ? null : filterCondition.getFilterRow();
        for (SimpleFilterRow row : rows == null ? new ArrayList<SimpleFilterRow>() : rows) {
            if (row == null || row.getFieldName() == null || row.getFieldName().trim().isEmpty()) {
                continue;
            }
            if (logic != null) {
                sb.append(' ').append(logic).append(' ');
            }
            sb.append(buildRow(row, entityType));
            logic = "or".equalsIgnoreCase(row.getLogic()) ? "or" : "and";
        }
        return sb.toString();
    }

    private static String buildRow(SimpleFilterRow row, IDataEntityType entityType) {
        String field = row.getFieldName().trim();
        String type = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        List<String> values = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterValue v : row.getValue()) {
                if (v != null && v.getValue() != null) {
                    values.add(v.getValue());
                }
            }
        }
        String first = values.isEmpty() ? "" : values.get(0);
        IDataEntityProperty prop = entityType == null ? null : resolve(entityType, field);
        switch (type) {
            case "=":
            case "<>":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=":
                return field + " " + type + " " + literal(first, prop);
            case "like":
            case "not like":
                return field + " " + type + " " + literal(first, null);
            case "in":
            case "not in":
                StringBuilder list = new StringBuilder();
                for (String v : values) {
                    list.append(list.length() == 0 ? "" : ", ").append(literal(v, prop));
                }
                return field + " " + type + " (" + list + ")";
            case "is null":
            case "is not null":
                return field + " " + type;
            default:
                throw new IllegalArgumentException("unknown compare type '" + row.getCompareType() + "' for field " + field);
        }
    }

    /** Numbers stay bare unless the field holds text; booleans become true/false; the rest is quoted. */
    private static String literal(String value, IDataEntityProperty prop) {
        if (prop instanceof BooleanProp && value.matches("(?i)true|false|1|0")) {
            return String.valueOf("1".equals(value) || "true".equalsIgnoreCase(value));
        }
        if (prop != null && !(prop instanceof TextProp) && !(prop instanceof ComboProp) && value.matches("-?\\d+(\\.\\d+)?")) {
            return value;
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /** The property a dotted path ends at, through basedata references and entries; null if unknown. */
    private static IDataEntityProperty resolve(IDataEntityType type, String path) {
        IDataEntityProperty prop = null;
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            if (i > 0) {
                if (prop instanceof BasedataProp) {
                    type = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                } else if (prop instanceof EntryProp) {
                    type = ((EntryProp) prop).getItemType();
                } else {
                    return null;
                }
            }
            prop = type instanceof MainEntityType ? ((MainEntityType) type).findProperty(segs[i]) : type.getProperties().get(segs[i]);
        }
        return prop;
    }
}
