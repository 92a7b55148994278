// Stand-in for the host platform: SQL on one embedded H2 database (in memory, or the file named by -Dfrm.db).
package kd.bos.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.DataStore;

public class DB {
    private static Connection conn;

    /** The one database; on first open every table of the metadata on the classpath is created. */
    public static synchronized Connection getConnection() {
        if (conn == null) {
            String file = System.getProperty("frm.db");
            String url = file == null ? "jdbc:h2:mem:frm;DB_CLOSE_DELAY=-1" : "jdbc:h2:" + new File(file).getAbsolutePath();
            try {
                Connection c = DriverManager.getConnection(url, "sa", "");
                try (Statement st = c.createStatement()) {
                    st.execute("CREATE SEQUENCE IF NOT EXISTS frm_id_seq START WITH 100000000001");
                }
                DataStore.createTables(c);
                conn = c;
            } catch (SQLException e) {
                throw error(url, e);
            }
        }
        return conn;
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            throw error(sql, e);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw error(sql, e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return query(route, sql, params, Algo::createDataSet);
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = query(null, "SELECT NEXT VALUE FOR frm_id_seq", null, rs -> rs.next() ? rs.getLong(1) : 0L);
        }
        return ids;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof LocaleString) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
        return ps;
    }

    private static RuntimeException error(String sql, SQLException e) {
        return new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
    }
}
