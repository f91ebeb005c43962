// Host stand-in: the in-process H2 database behind kd.bos.db.DB, one for the whole run; its tables
// come from the product's schema file (sql/schema.sql on the class path) when it is first used.
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Sql {

    private static Connection connection;

    private Sql() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:tmc;DB_CLOSE_DELAY=-1");
                createTables();
            } catch (SQLException e) {
                throw failure(e);
            }
        }
        return connection;
    }

    private static void createTables() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("runscript from 'classpath:/sql/schema.sql'");
        }
    }

    /** Empties the database, once open, back to the schema's empty tables. */
    public static synchronized void clear() {
        if (connection == null) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("drop all objects");
            createTables();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Runs the statements of a data file, in order. */
    public static void run(List<String> statements) {
        for (String sql : statements) {
            try (Statement statement = connection().createStatement()) {
                statement.execute(sql);
            } catch (SQLException e) {
                throw failure(e);
            }
        }
    }

    /** Sets a statement's parameters in order (a java.util.Date goes in as a timestamp). */
    public static void set(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof Date && !(param instanceof java.sql.Date || param instanceof Timestamp)
                    ? new Timestamp(((Date) param).getTime()) : param);
        }
    }

    /** The rows of a query, each keyed by its column labels in lower case. */
    public static List<Map<String, Object>> query(String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            set(statement, params);
            ResultSet rs = statement.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw failure(e);
        }
        return rows;
    }

    /** The rows of every table that has rows, tables by name, rows in the order of their first column. */
    public static Map<String, List<Map<String, Object>>> tables() {
        Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
        for (Map<String, Object> table : query("select table_name from information_schema.tables"
                + " where table_schema = 'PUBLIC' order by table_name", null)) {
            String name = table.get("table_name").toString().toLowerCase();
            List<Map<String, Object>> rows = query("select * from " + name + " order by 1", null);
            if (!rows.isEmpty()) {
                tables.put(name, rows);
            }
        }
        return tables;
    }

    public static RuntimeException failure(SQLException e) {
        return new IllegalStateException(e.getMessage(), e);
    }
}
