// Stand-in for the host platform: data set factories and the process-wide cache of data sets.
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.dataset.RowFactory;

public class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    /** Reads all rows; field names are the column labels in lower case, types follow the JDBC types. */
    public static DataSet createDataSet(ResultSet rs) {
        try {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] names = new String[n];
            DataType[] types = new DataType[n];
            for (int i = 0; i < n; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                types[i] = jdbcType(md.getColumnType(i + 1));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] v = new Object[n];
                for (int i = 0; i < n; i++) {
                    v[i] = value(rs, i + 1, types[i]);
                }
                rows.add(v);
            }
            return createDataSet(RowMetaFactory.createRowMeta(names, types), rows);
        } catch (SQLException e) {
            throw new AlgoException("reading the result set failed: " + e.getMessage(), e);
        }
    }

    public static DataSet createDataSet(RowMeta rowMeta, List<Object[]> rows) {
        List<Row> list = new ArrayList<>(rows.size());
        for (Object[] v : rows) {
            list.add(RowFactory.createRow(rowMeta, v));
        }
        return new DataSet(rowMeta, list);
    }

    /** @throws AlgoException when no data set is cached under the id or it has expired */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cds = cacheId == null ? null : CACHE.get(cacheId);
        if (cds == null || cds.expiresAt < System.currentTimeMillis()) {
            throw new AlgoException("No cached data set: " + cacheId);
        }
        return cds;
    }

    /** Keeps the rows under a fresh cache id for timeoutMillis (0 = no end); used by CachedDataSetBuilder. */
    public static CachedDataSet cacheRows(String name, RowMeta rowMeta, List<Row> rows, long timeoutMillis) {
        long now = System.currentTimeMillis();
        CACHE.values().removeIf(c -> c.expiresAt < now);
        String id = name + "#" + SEQ.incrementAndGet();
        CachedDataSet cds = new CachedDataSet(id, rowMeta, rows, timeoutMillis > 0 ? now + timeoutMillis : Long.MAX_VALUE);
        CACHE.put(id, cds);
        return cds;
    }

    private static DataType jdbcType(int t) {
        switch (t) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    private static Object value(ResultSet rs, int col, DataType type) throws SQLException {
        Object v;
        if (type == DataType.LongType) {
            v = rs.getLong(col);
        } else if (type == DataType.IntegerType) {
            v = rs.getInt(col);
        } else if (type == DataType.BigDecimalType) {
            v = rs.getBigDecimal(col);
        } else if (type == DataType.DateType) {
            v = rs.getDate(col);
        } else if (type == DataType.TimestampType) {
            v = rs.getTimestamp(col);
        } else if (type == DataType.BooleanType) {
            v = rs.getBoolean(col);
        } else {
            v = rs.getString(col);
        }
        return rs.wasNull() ? null : v;
    }
}
