// Stand-in for the host platform: an in-memory data set read once through its cursor;
// filter, select, join, union and copy make new data sets from the rows not yet read.
package kd.bos.algo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.dataset.RowFactory;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Row> rows;
    private int pos;

    DataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(pos++);
    }

    /**
     * The body is empty, so closing releases nothing and a data set left unclosed shows no effect
     * here, unlike the platform's DataSet, whose close frees the resources held behind it.
     */
    @Override
    public void close() {
    }

    List<Row> rest() {
        return rows.subList(pos, rows.size());
    }

    public DataSet filter(String expr) {
        return filter(expr, Collections.emptyMap());
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        Expr.Node cond = Expr.parse(expr, rowMeta, params);
        List<Row> out = new ArrayList<>();
        for (Row r : rest()) {
            if (Boolean.TRUE.equals(cond.eval(r))) {
                out.add(r);
            }
        }
        return new DataSet(rowMeta, out);
    }

    /** Each item is "expr [alias]"; expr is a field name or a constant (or a condition). */
    public DataSet select(String[] items) {
        String[] names = new String[items.length];
        DataType[] types = new DataType[items.length];
        Expr.Node[] nodes = new Expr.Node[items.length];
        for (int i = 0; i < items.length; i++) {
            List<String> toks = Expr.tokenize(items[i]);
            String last = toks.isEmpty() ? "" : toks.get(toks.size() - 1);
            boolean alias = toks.size() > 1 && Character.isLetter(last.charAt(0));
            names[i] = alias ? last : items[i].trim();
            nodes[i] = Expr.parse(items[i], alias ? toks.subList(0, toks.size() - 1) : toks, rowMeta, Collections.emptyMap());
            if (nodes[i] instanceof Expr.FieldRef) {
                types[i] = rowMeta.getFields()[((Expr.FieldRef) nodes[i]).index()].getDataType();
            } else {
                types[i] = nodes[i] instanceof Expr.Const ? typeOf(((Expr.Const) nodes[i]).value()) : DataType.BooleanType;
            }
        }
        RowMeta meta = RowMetaFactory.createRowMeta(names, types);
        List<Row> out = new ArrayList<>();
        for (Row r : rest()) {
            Object[] values = new Object[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                values[i] = nodes[i].eval(r);
            }
            out.add(RowFactory.createRow(meta, values));
        }
        return new DataSet(meta, out);
    }

    /**
     * The join type is ignored and the result is always an inner join, unlike the platform's join,
     * which follows the type it is given.
     */
    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right);
    }

    /** Rows of both sets, matched by column position; names and types are this set's. */
    public DataSet union(DataSet other) {
        int n = rowMeta.getFields().length;
        if (other.rowMeta.getFields().length != n) {
            throw new AlgoException("union of " + rowMeta + " and " + other.rowMeta + ": column counts differ");
        }
        List<Row> out = new ArrayList<>(rest());
        for (Row r : other.rest()) {
            out.add(RowFactory.createRow(rowMeta, values(r, n)));
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rest()));
    }

    static Object[] values(Row r, int n) {
        Object[] v = new Object[n];
        for (int i = 0; i < n; i++) {
            v[i] = r.get(i);
        }
        return v;
    }

    static DataType typeOf(Object v) {
        if (v instanceof Long) {
            return DataType.LongType;
        } else if (v instanceof Integer) {
            return DataType.IntegerType;
        } else if (v instanceof Number) {
            return DataType.BigDecimalType;
        } else if (v instanceof Timestamp) {
            return DataType.TimestampType;
        } else if (v instanceof Date) {
            return DataType.DateType;
        } else if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        return DataType.StringType;
    }
}
