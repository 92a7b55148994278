// Stand-in for the host platform: collects rows and caches them as a CachedDataSet.
package kd.bos.algo.dataset.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;

public class CachedDataSetBuilder {
    private final RowMeta rowMeta;
    private final CacheHint cacheHint;
    private final String name;
    private final List<Row> rows = new ArrayList<>();

    public CachedDataSetBuilder(RowMeta rowMeta, CacheHint cacheHint, String name) {
        this.rowMeta = rowMeta;
        this.cacheHint = cacheHint;
        this.name = name;
    }

    public void append(Iterator<Row> it) {
        int n = rowMeta.getFields().length;
        while (it.hasNext()) {
            Row r = it.next();
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            rows.add(RowFactory.createRow(rowMeta, v));
        }
    }

    public CachedDataSet build() {
        return Algo.cacheRows(name, rowMeta, new ArrayList<>(rows), cacheHint.getTimeoutMillis());
    }
}
