// Stand-in for the host platform: SQL text built in pieces with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String part, Object... values) {
        sql.append(part);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "field in (?, ?, ...)" with one parameter per value. */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values.length == 0) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(field).append(" in (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
        sql.append(") ");
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
