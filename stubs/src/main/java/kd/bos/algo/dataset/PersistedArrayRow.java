// Stand-in for the host platform: a row holding its values in an array.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.DataStore;

public class PersistedArrayRow implements Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    PersistedArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        int i = rowMeta.indexOf(field);
        if (i < 0) {
            throw new AlgoException("Field not found: " + field + " in " + rowMeta);
        }
        return values[i];
    }

    @Override
    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v.toString();
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValueExact();
    }

    @Override
    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString().trim()).intValueExact();
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null || v instanceof Boolean ? (Boolean) v : DataStore.isTrue(v);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
