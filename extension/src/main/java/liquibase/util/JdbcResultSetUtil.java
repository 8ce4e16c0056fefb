package liquibase.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;

/**
 * Runs a metadata query on the database's JDBC connection and keeps its rows, keyed by column label.
 */
public final class JdbcResultSetUtil {

    private JdbcResultSetUtil() {
    }

    public static List<CachedRow> executeAndExtract(String sql, Database database) throws SQLException {
        List<CachedRow> rows = new ArrayList<>();
        try (Statement statement = ((JdbcConnection) database.getConnection()).createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new CachedRow(row));
            }
        } catch (DatabaseException e) {
            throw new SQLException(e);
        }
        return rows;
    }
}
