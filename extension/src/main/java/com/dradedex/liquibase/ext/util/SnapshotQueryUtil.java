package com.dradedex.liquibase.ext.util;

import java.sql.ResultSet;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;

/**
 * Row-by-row queries, timing messages and the EDB dialect check used by the snapshot generators
 * (liquibase-core 4.33.0 has no Executor.query with a row callback, no StringUtil.printTimingMessage
 * and no EnterpriseDBDatabase.isRedwoodEnabled).
 */
public final class SnapshotQueryUtil {

    private SnapshotQueryUtil() {
    }

    /** Receives each row of a query as it is read. */
    @FunctionalInterface
    public interface RowCallbackHandler {
        void processRow(ResultSet rs);
    }

    /** Runs the statement on the JDBC executor and hands each row to the handler. */
    public static void query(Executor executor, SqlStatement statement, RowCallbackHandler handler) throws DatabaseException {
        ((JdbcExecutor) executor).query(statement, (rs, rowNum) -> {
            handler.processRow(rs);
            return null;
        });
    }

    /** Logs how long a step took, from two System.nanoTime() readings. */
    public static void printTimingMessage(long startNanos, long endNanos, String message, Class<?> source) {
        Scope.getCurrentScope().getLog(source).fine(String.format("%s took %.3f ms", message, (endNanos - startNanos) / 1_000_000.0));
    }

    /** Whether an EDB database runs in its Oracle-compatible ("redwood") dialect. */
    public static boolean isRedwoodEnabled(Database database) {
        try {
            String dialect = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                    .queryForObject(new RawParameterizedSqlStatement("SELECT setting FROM pg_settings WHERE name = ?", "db_dialect"), String.class);
            return "redwood".equalsIgnoreCase(dialect);
        } catch (DatabaseException e) {
            return false;
        }
    }
}
