// Stand-in for the host platform's raw SQL access: runs the SQL with its parameters on the in-process
// H2 database (host.Sql); the route is only logged. Ids come from the store's one generator.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import host.Sql;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class DB {

    private static final Log logger = LogFactory.getLog(DB.class);

    /** Reads a query's result set and returns what it makes of it. */
    public interface ResultSetCallback<T> {
        T handle(ResultSet rs) throws SQLException;
    }

    private DB() {
    }

    public static <T> T query(Object route, String sql, ResultSetCallback<T> callback) {
        logger.info("{}: {}", route, sql);
        try (Statement statement = Sql.connection().createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            return callback.handle(rs);
        } catch (SQLException e) {
            throw Sql.failure(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, Object route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, Object route, String sql, Object[] params) {
        logger.info("{} {}: {}", algoKey, route, sql);
        return new DataSet(Sql.query(sql, params).stream().map(Row::new).collect(Collectors.toList()));
    }

    public static void executeBatch(Object route, String sql, List<Object[]> paramsList) {
        logger.info("{}: {} x{}", route, sql, paramsList.size());
        try (PreparedStatement statement = Sql.connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                Sql.set(statement, params);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw Sql.failure(e);
        }
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
