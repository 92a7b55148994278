// Stand-in for the host platform: rows kept in memory under a cache id (see Algo.getCacheDataSet).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {
    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Row> rows;
    final long expiresAt;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Row> rows, long expiresAt) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.expiresAt = expiresAt;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Up to count rows from row index start (0-based); a new list the caller may change. */
    public List<Row> getList(int start, int count) {
        int from = Math.max(0, Math.min(start, rows.size()));
        int to = (int) Math.min(rows.size(), (long) from + Math.max(0, count));
        return new ArrayList<>(rows.subList(from, to));
    }
}
