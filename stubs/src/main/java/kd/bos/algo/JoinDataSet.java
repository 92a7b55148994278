// Stand-in for the host platform: an inner join of two data sets, built with on / select / finish.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.RowFactory;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] select;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** Field names (with optional alias) are looked up in the left set first, then in the right. */
    public JoinDataSet select(String[] fields) {
        this.select = fields;
        return this;
    }

    /**
     * Rows are only ever paired as an inner join: a left row with a null key value, or with no
     * matching right row, is dropped, whereas the platform's join can also keep unmatched rows for
     * outer join types such as LEFT.
     */
    public DataSet finish() {
        RowMeta lm = left.getRowMeta(), rm = right.getRowMeta();
        int ln = lm.getFields().length, rn = rm.getFields().length;
        int[] lk = new int[on.size()], rk = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            lk[i] = lm.fieldIndex(on.get(i)[0]);
            rk[i] = rm.fieldIndex(on.get(i)[1]);
        }
        Map<List<Object>, List<Row>> byKey = new HashMap<>();
        for (Row r : right.rest()) {
            List<Object> key = key(r, rk);
            if (key != null) {
                byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        String[] names = new String[ln + rn];
        DataType[] types = new DataType[ln + rn];
        for (int i = 0; i < ln + rn; i++) {
            Field f = i < ln ? lm.getFields()[i] : rm.getFields()[i - ln];
            names[i] = f.getName();
            types[i] = f.getDataType();
        }
        RowMeta meta = RowMetaFactory.createRowMeta(names, types);
        List<Row> out = new ArrayList<>();
        for (Row l : left.rest()) {
            List<Object> key = key(l, lk);
            for (Row r : key == null ? List.<Row>of() : byKey.getOrDefault(key, List.of())) {
                Object[] v = new Object[ln + rn];
                System.arraycopy(DataSet.values(l, ln), 0, v, 0, ln);
                System.arraycopy(DataSet.values(r, rn), 0, v, ln, rn);
                out.add(RowFactory.createRow(meta, v));
            }
        }
        DataSet joined = new DataSet(meta, out);
        return select == null ? joined : joined.select(select);
    }

    /** Join key of a row; null when a key value is null (null never matches). */
    private static List<Object> key(Row r, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            Object v = r.get(i);
            if (v == null) {
                return null;
            }
            k.add(Expr.norm(v));
        }
        return k;
    }
}
