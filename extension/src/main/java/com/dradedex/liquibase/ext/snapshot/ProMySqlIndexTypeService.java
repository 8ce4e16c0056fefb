/*
 * Marks MySQL indexes as FULLTEXT or SPATIAL using INFORMATION_SCHEMA.STATISTICS, and supplies the
 * matching keyword for CREATE INDEX. enrichIndexTypes calls queryIndexTypes once per table to get
 * a map from index name to type. It then calls setUsing on each given index whose name appears in
 * the map. Indexes of any other type never appear in the map, so they stay unchanged.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.jvm.IndexTypeService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Index;
import liquibase.structure.core.Relation;

/**
 * Pro service that enriches MySQL index type (e.g. FULLTEXT, SPATIAL) via
 * {@code information_schema.STATISTICS.INDEX_TYPE}.
 */
public class ProMySqlIndexTypeService implements IndexTypeService {

    private static final String FULLTEXT = "FULLTEXT";
    private static final String SPATIAL = "SPATIAL";

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        // The service is chosen only for MySQL and only with a valid Pro license; in every other
        // case -1 is returned.
        if (!(database instanceof MySQLDatabase)) {
            return -1;
        }
        return 2;
    }

    @Override
    public void enrichIndexTypes(Collection<Index> indexes, Relation table, Database database) {
        Map<String, String> indexTypeMap = queryIndexTypes(table, database);
        if (indexTypeMap.isEmpty()) {
            return;
        }
        for (Index index : indexes) {
            // The lookup uses the exact, case-sensitive index name.
            String type = indexTypeMap.get(index.getName());
            if (type != null) {
                index.setUsing(type);
                Scope.getCurrentScope().getLog(getClass()).fine(
                        "Index " + index.getName() + " on " + table.getName() + " is " + type);
            }
        }
    }

    @Override
    public String getCreateIndexTypeKeyword(String using, Database database) {
        // The comparison ignores case and the result is upper-cased, so fulltext becomes FULLTEXT.
        // Any other value, including null, gives null.
        if (FULLTEXT.equalsIgnoreCase(using) || SPATIAL.equalsIgnoreCase(using)) {
            return using.toUpperCase();
        }
        return null;
    }

    Map<String, String> queryIndexTypes(Relation table, Database database) {
        // MySQL exposes the database name as the catalog
        String schemaName = table.getSchema().getCatalogName();
        String tableName = table.getName();
        // STATISTICS has one row per index column, so GROUP BY collapses a multi-column index into
        // one row. If the same name came back with both types, the later row would replace the
        // earlier one in the map.
        String sql = "SELECT INDEX_NAME, INDEX_TYPE"
                + " FROM INFORMATION_SCHEMA.STATISTICS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?"
                + " AND INDEX_TYPE IN ('FULLTEXT', 'SPATIAL')"
                + " GROUP BY INDEX_NAME, INDEX_TYPE";
        Map<String, String> indexTypeMap = new HashMap<>();
        try {
            ExecutorService executor = Scope.getCurrentScope()
                .getSingleton(ExecutorService.class);
            List<Map<String, ?>> results = executor.getExecutor("jdbc", database).queryForList(
                    new RawParameterizedSqlStatement(sql, schemaName, tableName));
            for (Map<String, ?> row : results) {
                String indexName = (String) row.get("INDEX_NAME");
                String indexType = (String) row.get("INDEX_TYPE");
                if (indexName != null && indexType != null) {
                    indexTypeMap.put(indexName, indexType);
                }
            }
        } catch (DatabaseException e) {
            // A query failure is logged as a warning and an empty map is returned, so
            // enrichIndexTypes leaves every index as it was.
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Failed to query MySQL index types for " + tableName + ": " + e.getMessage());
        }
        return indexTypeMap;
    }
}
