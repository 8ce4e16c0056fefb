/*
 * Builds one SELECT over the change log history table that lists every history column, with
 * optional value filters, a row limit and shortening of verbose columns. generateSql assembles the
 * column list and FROM target, then appends the WHERE, ORDER BY and row-limit clauses in the order
 * SQL requires. SQL Server instead gets TOP right after SELECT. Names are escaped under a
 * temporarily forced LEGACY quoting strategy.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.statement.SelectFromDatabaseChangeLogHistoryStatement;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.TempObjectQuotingStrategy;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.util.StringUtil;

public class SelectFromDatabaseChangeLogHistoryGenerator extends AbstractSqlGenerator<SelectFromDatabaseChangeLogHistoryStatement> {
    /**
     * The number of characters that verbose columns are cut down to when verbose output is off.
     */
    public static final int MAX_NON_VERBOSE_COLUMN_LENGTH = 500;

    @Override
    public ValidationErrors validate(SelectFromDatabaseChangeLogHistoryStatement statement, Database database, SqlGeneratorChain<SelectFromDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
        // Every statement is accepted on every database; no errors are ever produced.
        return new ValidationErrors();
    }

    @Override
    public Sql[] generateSql(SelectFromDatabaseChangeLogHistoryStatement statement, Database database, SqlGeneratorChain<SelectFromDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
        StringBuilder sql;
        // try-with-resources restores the previous quoting strategy when the block ends; sql is
        // declared outside the block so it can still be read afterwards.
        try (TempObjectQuotingStrategy ignored = database.temporarilySetObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY)) {
            sql = new StringBuilder();

            sql.append("SELECT ");

            // For SQL Server, apply TOP if limit is set
            if (database instanceof MSSQLDatabase && statement.getLimit() != null) {
                // SQL Server takes the row cap here as TOP n, and appendLimitClause skips it for
                // that database.
                sql.append("TOP ").append(statement.getLimit()).append(" ");
            }

            // Columns appear in the enum's declaration order, each escaped as a bare column name.
            sql.append(StringUtil.join(
                            DatabaseChangeLogHistoryColumns.values(),
                            ", ",
                            obj -> {

                                Boolean verbose = statement.getVerbose();
                                String escapedColumnName = database.escapeColumnName(null, null, null, obj.toString());
                                // Only an explicit FALSE shortens columns, so a null verbose flag
                                // keeps them whole. With the limit of 500, a column becomes
                                // SUBSTRING(col, 1, 501) AS col, keeping one character past the
                                // limit; Oracle gets SUBSTR.
                                if (Boolean.FALSE.equals(verbose) && ((DatabaseChangeLogHistoryColumns) obj).isVerboseColumn()) {
                                    return getSubstringFunction(database) + "(" + escapedColumnName + ", 1, " + (MAX_NON_VERBOSE_COLUMN_LENGTH + 1) + ") AS " + escapedColumnName;
                                } else {
                                    return escapedColumnName;
                                }
                            }))

                    .append(" FROM ")
                    .append(database.escapeTableName(
                            database.getLiquibaseCatalogName(),
                            database.getLiquibaseSchemaName(),
                            DatabaseChangelogHistoryConfiguration.getTableName(database)
                    ));

            appendWhereClause(sql, statement, database);

            appendOrderByClause(sql, statement, database);

            appendLimitClause(sql, statement, database);

        }

        return new Sql[]{new UnparsedSql(sql.toString())};
    }

    private void appendWhereClause(StringBuilder sql, SelectFromDatabaseChangeLogHistoryStatement statement, Database database) {
        Map<String, List<String>> filters = statement.getFilters();

        // A null or empty filter map adds no WHERE clause.
        if (filters != null && !filters.isEmpty()) {
            sql.append(" WHERE ");

            StringJoiner andJoiner = new StringJoiner(" AND ");

            // Each entry becomes one IN condition, and the conditions are joined with AND, so a
            // row must match every filtered column.
            for (Map.Entry<String, List<String>> entry : filters.entrySet()) {
                String columnName = entry.getKey();
                List<String> values = entry.getValue();

                String escapedColumn = database.escapeColumnName(null, null, null, columnName);

                // A key that is not a known history column is treated as non-date and compared
                // case-insensitively.
                DatabaseChangeLogHistoryColumns column = DatabaseChangeLogHistoryColumns.findByColumnName(columnName);
                boolean isDateColumn = column != null && column.isDate();

                StringJoiner valueJoiner = new StringJoiner(", ");
                for (String val : values) {
                    if (isDateColumn) {
                        // Date values are compared as plain quoted literals; other values are
                        // wrapped in UPPER to match the UPPER applied to the column.
                        valueJoiner.add("'" + escapeSqlValue(val) + "'");
                    } else {
                        valueJoiner.add("UPPER('" + escapeSqlValue(val) + "')");
                    }
                }

                if (isDateColumn) {
                    andJoiner.add(escapedColumn + " IN (" + valueJoiner + ")");
                } else {
                    // Example, escaping aside: {AUTHOR: [bob, o'neil]} gives UPPER(AUTHOR) IN
                    // (UPPER('bob'), UPPER('o''neil')).
                    andJoiner.add("UPPER(" + escapedColumn + ") IN (" + valueJoiner + ")");
                }
            }

            sql.append(andJoiner);
        }
    }

    private void appendOrderByClause(StringBuilder sql, SelectFromDatabaseChangeLogHistoryStatement statement, Database database) {
        // Add ORDER BY only if --limit is set
        if (statement.getLimit() != null) {
            // Always order by START DESC when limit is used
            String startColumn = database.escapeColumnName(null, null, null, DatabaseChangeLogHistoryColumns.START.getColumnName());
            // The newest rows by START come first, so the limit keeps the most recent entries.
            sql.append(" ORDER BY ").append(startColumn).append(" DESC");
        }
    }

    private void appendLimitClause(StringBuilder sql, SelectFromDatabaseChangeLogHistoryStatement statement, Database database) {
        if (statement.getLimit() != null && !(database instanceof MSSQLDatabase)) {
            // Oracle and DB2 get FETCH FIRST n ROWS ONLY; every other database except SQL Server
            // gets LIMIT n, so a limit of 10 appends " LIMIT 10".
            if (database instanceof OracleDatabase || database instanceof AbstractDb2Database) {
                sql.append(" FETCH FIRST ")
                        .append(statement.getLimit())
                        .append(" ROWS ONLY");
            } else {
                sql.append(" LIMIT ")
                        .append(statement.getLimit());
            }
        }
    }

    // Basic SQL injection prevention by escaping single quotes
    static String escapeSqlValue(String value) {
        // A null value renders as '' rather than the text null; o'neil becomes o''neil.
        if (value == null) {
            return "";
        }
        return value.replace("'", "''"); // Escape single quotes by doubling them
    }

    private String getSubstringFunction(Database database) {
        // Oracle's substring function is SUBSTR; every other database here gets SUBSTRING.
        if (database instanceof OracleDatabase) {
            return "SUBSTR";
        } else {
            return "SUBSTRING";
        }
    }
}
