/*
 * Fills an Index from its metadata row and builds its column list during snapshotting, with
 * branches for specific databases. enrichIndex sets uniqueness and tablespace, the access method
 * on PostgreSQL, and SQL Server index options as attributes. handleColumn and handleIncludedColumn
 * run once per column and decide whether it is a plain column or an expression. postProcessIndexes
 * runs afterwards over all found indexes and clears the computed=false marker that handleColumn
 * puts on plain columns.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.IndexExpressionServiceFactory;
import liquibase.snapshot.jvm.IndexEnrichmentService;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.util.StringUtil;

/**
 * Pro enrichment service for indexes.
 * Populates index attributes from the index metadata row, with extra handling
 * for PostgreSQL, MSSQL and Oracle.
 */
public class ProIndexEnrichmentService implements IndexEnrichmentService {

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        return 2;
    }

    @Override
    public void enrichIndex(Index index, CachedRow indexInfo, Database database) {
        // The row reports non-uniqueness, so the value is inverted: NON_UNIQUE false gives unique
        // true. A null value leaves the unique flag unchanged.
        Boolean nonUnique = indexInfo.getBoolean("NON_UNIQUE");
        if (nonUnique != null) {
            index.setUnique(!nonUnique);
        }

        if (database instanceof PostgresDatabase) {
            index.setUsing(indexInfo.getString("INDEX_TYPE"));
        }

        String tablespace = indexInfo.getString("TABLESPACE_NAME");
        if ((tablespace != null) && database.supportsTablespaces()) {
            index.setTablespace(tablespace);
        }

        if (database instanceof MSSQLDatabase) {
            enrichMssqlAttributes(index, indexInfo);
        }
    }

    private void enrichMssqlAttributes(Index index, CachedRow indexInfo) {
        // NO_RECOMPUTE is inverted into recomputeStatistics
        Boolean noRecompute = (Boolean) indexInfo.get("NO_RECOMPUTE");
        // A null value stays null instead of being inverted, so recomputeStatistics is null when
        // the row has no value. The cast above expects a Boolean or null.
        if (noRecompute != null) {
            noRecompute = !noRecompute;
        }

        index.setAttribute("padIndex", indexInfo.get("IS_PADDED"));
        index.setAttribute("fillFactor", indexInfo.get("FILL_FACTOR"));
        index.setAttribute("ignoreDuplicateKeys", indexInfo.get("IGNORE_DUP_KEY"));
        index.setAttribute("recomputeStatistics", noRecompute);
        index.setAttribute("incrementalStatistics", indexInfo.get("IS_INCREMENTAL"));
        index.setAttribute("allowRowLocks", indexInfo.get("ALLOW_ROW_LOCKS"));
        index.setAttribute("allowPageLocks", indexInfo.get("ALLOW_PAGE_LOCKS"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleIncludedColumn(Index index, String columnName, CachedRow indexInfo, Database database) {
        // Included columns are only recognised for SQL Server; other databases get false and the
        // index is not touched.
        if (!(database instanceof MSSQLDatabase)) {
            return false;
        }
        // The list is created on the first included column, stored as an attribute and then
        // appended to in call order; a repeated name is added again.
        List<String> includedColumns = index.getAttribute("includedColumns", List.class);
        if (includedColumns == null) {
            includedColumns = new ArrayList<>();
            index.setAttribute("includedColumns", includedColumns);
        }
        includedColumns.add(columnName);
        return true;
    }

    @Override
    public boolean handleColumn(Index index, String columnName, Boolean descending,
                                CachedRow indexInfo, Database database) {
        // Double quotes are stripped from the expression except on Oracle, so lower("NAME")
        // becomes lower(NAME). Oracle keeps the quotes for the identifier check below.
        String filterCondition = StringUtil.trimToNull(indexInfo.getString("FILTER_CONDITION"));
        if ((filterCondition != null) && !(database instanceof OracleDatabase)) {
            filterCondition = filterCondition.replaceAll("\"", "");
        }
        if ((columnName == null) && (filterCondition == null)) {
            return true;
        }

        // Oracle: detect quoted simple column expressions
        if ((database instanceof OracleDatabase oraDb) && (filterCondition != null) && (columnName != null)) {
            // Removes one optional quote at each end, so "EMAIL" becomes EMAIL. If the result is a
            // valid identifier and not a function, it is treated as a plain column name.
            String unquoted = filterCondition.replaceFirst("^\"?(.*?)\"?$", "$1");
            if (oraDb.isValidOracleIdentifier(unquoted, Index.class) && !oraDb.isFunction(unquoted)) {
                columnName = unquoted;
                filterCondition = null;
            }
        }

        // On PostgreSQL a column counts as simple when its name has no parenthesis, and a null
        // name also counts as simple. On SQL Server every column is simple. Elsewhere a column
        // becomes an expression whenever a filter condition remains.
        boolean isSimpleColumn = (database instanceof PostgresDatabase)
                ? (columnName == null) || !columnName.contains("(")
                : (database instanceof MSSQLDatabase) || (filterCondition == null);
        if (isSimpleColumn) {
            index.addColumn(new Column(columnName)
                    .setComputed(Boolean.FALSE)
                    .setDescending(descending)
                    .setRelation(index.getRelation()));
        } else {
            // The filter condition takes priority over the column name, and the text is passed
            // through the database's IndexExpressionService. setName with true marks the column as
            // computed.
            String expression = (filterCondition != null) ? filterCondition : columnName;
            expression = IndexExpressionServiceFactory.getInstance()
                    .getService(database).processExpression(expression, database);
            index.addColumn(new Column()
                    .setRelation(index.getRelation())
                    .setName(expression, true));
        }
        return true;
    }

    @Override
    public void postProcessIndexes(Map<String, Index> foundIndexes, Database database) {
        // Resets computed FALSE to null on every column, including the plain columns marked by
        // handleColumn; TRUE and null are left alone.
        for (Index index : foundIndexes.values()) {
            for (Column column : index.getColumns()) {
                if (Boolean.FALSE.equals(column.getComputed())) {
                    column.setComputed(null);
                }
            }
        }
    }
}
