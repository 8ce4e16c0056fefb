package com.dradedex.liquibase.ext.metadata;

import com.dradedex.liquibase.ext.util.StreamingQueryUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.license.LicenseServiceUtils;
import liquibase.metadata.DatabaseMetadataService;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Schema;
import liquibase.util.JdbcResultSetUtil;

/**
 * Pro Oracle database metadata service.
 * Provides bulk-cached and streaming database metadata access for Oracle databases.
 */
public class ProOracleDatabaseMetadataService implements DatabaseMetadataService {

    /**
     * Column names for index results in JDBC format (14 columns).
     */
    private static final String[] INDEX_RESULT_COLUMNS = {
        "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER",
        "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC",
        "CARDINALITY", "PAGES", "FILTER_CONDITION", "TABLESPACE_NAME"
    };

    /**
     * Helper to extract column names from metadata for dynamic column sets.
     */
    private static String[] extractColumnNames(ResultSetMetaData metaData) throws SQLException {
        String[] columnNames = new String[metaData.getColumnCount()];
        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = metaData.getColumnName(i + 1);
        }
        return columnNames;
    }

    /**
     * Column names for Oracle primary key results in JDBC format (7 columns).
     */
    private static final String[] PRIMARY_KEY_RESULT_COLUMNS = {
        "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME", "VALIDATED"
    };

    /**
     * Gets the priority of this service.
     * @param database The database to check
     * @return Priority level (higher = more preferred)
     */
    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }

        if (database instanceof OracleDatabase) {
            return 51;
        }
        return -1;
    }

    /**
     * Checks if this service supports the given database.
     * @param database The database to check
     * @return True if supported
     */
    @Override
    public boolean supports(Database database) {
        return database instanceof OracleDatabase && LicenseServiceUtils.isProLicenseValid();
    }

    /**
     * Gets index information for tables.
     * Uses a two-query bulk caching approach.
     * @param database The database
     * @param schema The schema
     * @param tableName Table name
     * @param indexName Index name
     * @param snapshot Database snapshot for caching
     * @return List of cached rows in JDBC metadata format
     */
    @Override
    public List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName, String indexName, DatabaseSnapshot snapshot) throws DatabaseException {
        return getIndexInfoWithBulkCaching((OracleDatabase) database, schema, tableName, indexName, snapshot);
    }

    /**
     * Gets primary key information for tables.
     * Uses a bulk caching approach.
     * @param database The database
     * @param schema The schema
     * @param tableName Table name
     * @param snapshot Database snapshot for caching
     * @return List of cached rows containing primary key information
     */
    @Override
    public List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        return getPrimaryKeysWithBulkCaching((OracleDatabase) database, schema, tableName, snapshot);
    }

    /**
     * Resolves the Oracle schema name from a Liquibase Schema object.
     * Fallback chain: schema.getName() -> schema.getCatalogName() -> database.getDefaultSchemaName().
     * @param database The Oracle database
     * @param schema The schema object
     * @return The resolved schema name
     */
    public static String resolveSchemaName(OracleDatabase database, Schema schema) {
        String schemaName = schema.getName();
        if (schemaName == null) {
            schemaName = schema.getCatalogName();
        }
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }
        return schemaName;
    }

    /**
     * Gets index information using a two-query bulk caching approach.
     * Caches all indexes for the entire schema on first call, then filters for specific requests.
     * @param database The Oracle database
     * @param schema The schema
     * @param tableName Table name (null for all indexes in schema)
     * @param indexName Index name (null for all indexes on the table)
     * @param snapshot Database snapshot for caching
     * @return List of cached rows with JDBC metadata format
     */
    private List<CachedRow> getIndexInfoWithBulkCaching(OracleDatabase database, Schema schema, String tableName, String indexName, DatabaseSnapshot snapshot) throws DatabaseException {

        // Initialize cache key for this schema
        String schemaName = resolveSchemaName(database, schema);
        String cacheKey = "ProOracleIndexes_" + schemaName;

        // Try to get cached data first
        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> cachedIndexes = (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);

        if (cachedIndexes == null) {
            // Cache miss - bulk load all indexes for the schema
            Scope.getCurrentScope().getLog(getClass()).info("Loading indexes for schema " + schemaName + "...");
            cachedIndexes = bulkLoadIndexesForSchema(database, schema);

            // Store in scratch data for future lookups in this snapshot
            snapshot.setScratchData(cacheKey, cachedIndexes);

            Scope.getCurrentScope().getLog(getClass()).info("Loaded indexes for " + cachedIndexes.size() +
                " tables in schema " + schemaName);
        }

        // Filter cached data for specific table/index request
        List<CachedRow> result = new ArrayList<>();

        if (tableName != null) {
            // Specific table requested
            List<CachedRow> tableIndexes = cachedIndexes.get(tableName.toUpperCase());
            if (tableIndexes != null) {
                for (CachedRow indexRow : tableIndexes) {
                    // Filter by index name if specified
                    if (indexName == null || indexName.equalsIgnoreCase(indexRow.getString("INDEX_NAME"))) {
                        result.add(indexRow);
                    }
                }
            }
        } else {
            // All tables requested - return all indexes that match the index name filter
            for (List<CachedRow> tableIndexes : cachedIndexes.values()) {
                for (CachedRow indexRow : tableIndexes) {
                    // Filter by index name if specified
                    if (indexName == null || indexName.equalsIgnoreCase(indexRow.getString("INDEX_NAME"))) {
                        result.add(indexRow);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Bulk loads all index metadata for the entire schema.
     * Executes a single query for all indexes and returns a Map keyed by table name.
     * @param database The Oracle database
     * @param schema The schema to load indexes for
     * @return Map of table name to list of cached rows with JDBC metadata format
     * @throws DatabaseException if query fails
     */
    private Map<String, List<CachedRow>> bulkLoadIndexesForSchema(OracleDatabase database, Schema schema) throws DatabaseException {
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            String schemaName = database.getJdbcSchemaName(schema);

            // Bulk query that returns all indexes plus one marker row (INDEX_NAME=NULL, TYPE=0) per table in the schema.
            String bulkQuery =
                    "SELECT\n" +
                            "    NULL as TABLE_CAT,\n" +
                            "    i.TABLE_OWNER as TABLE_SCHEM,\n" +
                            "    i.TABLE_NAME,\n" +
                            "    CASE WHEN i.UNIQUENESS = 'UNIQUE' THEN 0 ELSE 1 END as NON_UNIQUE,\n" +
                            "    NULL as INDEX_QUALIFIER,\n" +
                            "    i.INDEX_NAME,\n" +
                            "    3 as TYPE,\n" + // Standard tableIndexOther - match JDBC behavior
                            "    NVL(ic.COLUMN_POSITION, 0) as ORDINAL_POSITION,\n" +
                            "    ic.COLUMN_NAME,\n" +
                            "    CASE ic.DESCEND WHEN 'Y' THEN 'D' WHEN 'DESC' THEN 'D' WHEN 'N' THEN 'A' WHEN 'ASC' THEN 'A' END as ASC_OR_DESC,\n" +
                            "    NVL(i.DISTINCT_KEYS, 0) as CARDINALITY,\n" +
                            "    NVL(i.LEAF_BLOCKS, 0) as PAGES,\n" +
                            "    NULL as FILTER_CONDITION,\n" +
                            "    CASE WHEN i.TABLESPACE_NAME = (SELECT DEFAULT_TABLESPACE FROM USER_USERS) THEN NULL ELSE i.TABLESPACE_NAME END as TABLESPACE_NAME\n" +
                            "FROM ALL_INDEXES i\n" +
                            "LEFT JOIN ALL_IND_COLUMNS ic ON i.INDEX_NAME = ic.INDEX_NAME AND i.OWNER = ic.INDEX_OWNER AND i.TABLE_OWNER = ic.TABLE_OWNER\n" +
                            "WHERE i.TABLE_OWNER = ?\n" +
                            "    AND i.INDEX_TYPE NOT IN ('LOB', 'CLUSTER')\n" +
                            "UNION ALL\n" +
                            // Marker row (type=0, no index) for every table owned by the schema
                            "SELECT\n" +
                            "    NULL as TABLE_CAT,\n" +
                            "    ? as TABLE_SCHEM,\n" +
                            "    t.table_name as TABLE_NAME,\n" +
                            "    0 as NON_UNIQUE,\n" +
                            "    NULL as INDEX_QUALIFIER,\n" +
                            "    NULL as INDEX_NAME,\n" +
                            "    0 as TYPE,\n" +
                            "    0 as ORDINAL_POSITION,\n" +
                            "    NULL as COLUMN_NAME,\n" +
                            "    NULL as ASC_OR_DESC,\n" +
                            "    0 as CARDINALITY,\n" +
                            "    0 as PAGES,\n" +
                            "    NULL as FILTER_CONDITION,\n" +
                            "    NULL as TABLESPACE_NAME\n" +
                            "FROM ALL_TABLES t\n" +
                            "WHERE t.owner = ?\n" +
                            "ORDER BY TABLE_NAME, INDEX_NAME NULLS FIRST, ORDINAL_POSITION\n";

            // Execute query and process results as a stream
            Map<String, List<CachedRow>> indexesByTable = new HashMap<>();
            Set<String> processedTables = new HashSet<>();
            int totalRowsProcessed = 0;
            int tablesProcessed = 0;

            try (PreparedStatement stmt = connection.prepareStatement(bulkQuery)) {
                // Configure for streaming to avoid materializing all rows at once
                
                stmt.setFetchSize(database.getFetchSize());

                // Set parameters (schemaName used three times in UNION ALL query)
                stmt.setString(1, schemaName);
                stmt.setString(2, schemaName);
                stmt.setString(3, schemaName);

                long startTime = System.nanoTime();
                
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    printTimingMessage(startTime, endTime, bulkQuery, this.getClass());
                    
                    while (rs.next()) {
                        String tableName = rs.getString("TABLE_NAME");
                        totalRowsProcessed++;

                        // Track table-level progress
                        if (processedTables.add(tableName.toUpperCase())) {
                            tablesProcessed++;

                            // Use shared progress interval utility
                            int progressInterval = getProgressInterval(processedTables.size());

                            if (tablesProcessed % progressInterval == 0) {
                                Scope.getCurrentScope().getLog(getClass()).info("Loading indexes for table " + tablesProcessed + " (" + tableName + ")...");
                            }
                        }

                        // Create cached row directly from streaming result set
                        CachedRow cachedRow = createCachedRowFromIndexResult(rs);
                        indexesByTable.computeIfAbsent(tableName.toUpperCase(), k -> new ArrayList<>()).add(cachedRow);
                    }
                }
            }

            Scope.getCurrentScope().getLog(getClass()).info("Processed " + totalRowsProcessed + " index rows for " + tablesProcessed + " tables in schema " + resolveSchemaName(database, schema));

            // Merge in function-based index expressions from ALL_IND_EXPRESSIONS.
            mergeExpressionIndexData(connection, schemaName, indexesByTable, database.getFetchSize());

            return indexesByTable;

        } catch (SQLException e) {
            throw new DatabaseException("Error bulk loading Oracle index metadata for schema: " + resolveSchemaName(database, schema), e);
        }
    }

    /**
     * Merges function-based expression data from ALL_IND_EXPRESSIONS into the bulk-loaded index data.
     * Expressions are stored in the FILTER_CONDITION column of the matching index row; the merge
     * pass over the cached rows is skipped when the schema has no expression indexes.
     */
    private void mergeExpressionIndexData(JdbcConnection connection, String schemaName, Map<String, List<CachedRow>> indexesByTable, int fetchSize) throws DatabaseException, SQLException {
        String expressionQuery =
                "SELECT INDEX_NAME, COLUMN_POSITION, COLUMN_EXPRESSION\n" +
                        "FROM ALL_IND_EXPRESSIONS\n" +
                        "WHERE INDEX_OWNER = ?\n";

        int expressionCount = 0;
        try (PreparedStatement stmt = connection.prepareStatement(expressionQuery)) {
            // Use incremental row processing to avoid materializing all expression rows at once
            stmt.setFetchSize(fetchSize);
            stmt.setString(1, schemaName);

            try (ResultSet rs = stmt.executeQuery()) {
                // First pass: build an expression lookup map keyed by "INDEX_NAME|COLUMN_POSITION"
                Map<String, String> expressionMap = new HashMap<>();
                while (rs.next()) {
                    String key = rs.getString("INDEX_NAME") + "|" + rs.getInt("COLUMN_POSITION");
                    expressionMap.put(key, rs.getString("COLUMN_EXPRESSION"));
                    expressionCount++;
                }

                // Only merge if we found expressions, otherwise skip the second pass over all cached index rows.
                if (!expressionMap.isEmpty()) {
                    // Second pass: merge expressions into already-cached index rows
                    for (List<CachedRow> tableIndexes : indexesByTable.values()) {
                        for (CachedRow indexRow : tableIndexes) {
                            String indexName = indexRow.getString("INDEX_NAME");

                            if (indexName != null) {
                                Object ordinalObj = indexRow.get("ORDINAL_POSITION");
                                int ordinalPosition = (ordinalObj instanceof Number) ? ((Number) ordinalObj).intValue() : 0;

                                String key = indexName + "|" + ordinalPosition;
                                String columnExpression = expressionMap.get(key);
                                if (columnExpression != null) {
                                    indexRow.set("FILTER_CONDITION", columnExpression);
                                }
                            }
                        }
                    }
                }
            }
        }

        Scope.getCurrentScope().getLog(getClass()).info("Schema " + schemaName + (expressionCount > 0 ? (" has " + expressionCount + " expression index entries — merged into index data") : " has no expression indexes — skipping ALL_IND_EXPRESSIONS join for performance"));
    }

    /**
     * Creates a CachedRow directly from result set in JDBC format.
     * @param rs ResultSet from bulk index query
     * @return CachedRow in JDBC format
     */
    private CachedRow createCachedRowFromIndexResult(ResultSet rs) throws SQLException {
        // Create row with JDBC-compatible data using clean property names
        Object[] values = new Object[INDEX_RESULT_COLUMNS.length];
        values[0] = rs.getObject("TABLE_CAT");       // TABLE_CAT
        values[1] = rs.getString("TABLE_SCHEM");     // TABLE_SCHEM
        values[2] = rs.getString("TABLE_NAME");      // TABLE_NAME
        values[3] = rs.getObject("NON_UNIQUE");      // NON_UNIQUE
        values[4] = rs.getString("INDEX_QUALIFIER"); // INDEX_QUALIFIER
        values[5] = rs.getString("INDEX_NAME");      // INDEX_NAME
        values[6] = rs.getObject("TYPE");            // TYPE
        values[7] = rs.getObject("ORDINAL_POSITION"); // ORDINAL_POSITION
        values[8] = rs.getString("COLUMN_NAME");     // COLUMN_NAME
        values[9] = rs.getString("ASC_OR_DESC");     // ASC_OR_DESC
        values[10] = rs.getObject("CARDINALITY");    // CARDINALITY
        values[11] = rs.getObject("PAGES");          // PAGES
        values[12] = rs.getString("FILTER_CONDITION"); // FILTER_CONDITION
        values[13] = rs.getString("TABLESPACE_NAME"); // TABLESPACE_NAME

        return fromColumns(INDEX_RESULT_COLUMNS, values);
    }

    /**
     * Gets primary key information using a bulk caching approach.
     * Follows the same pattern as index loading.
     * @param database The Oracle database
     * @param schema The schema to load primary keys for
     * @param tableName Table name
     * @param snapshot Database snapshot for caching
     * @return List of cached rows in JDBC metadata format
     */
    private List<CachedRow> getPrimaryKeysWithBulkCaching(OracleDatabase database, Schema schema, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        // Initialize cache key for this schema
        String schemaName = resolveSchemaName(database, schema);
        String cacheKey = "ProOraclePrimaryKeys_" + schemaName;

        // Try to get cached data first
        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> cachedPrimaryKeys = (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);

        if (cachedPrimaryKeys == null) {
            // Cache miss - bulk load all primary keys for the schema
            Scope.getCurrentScope().getLog(getClass()).info("Loading primary keys for schema " + schemaName + "...");
            cachedPrimaryKeys = bulkLoadPrimaryKeysForSchema(database, schema);

            // Store in scratch data for future lookups in this snapshot
            snapshot.setScratchData(cacheKey, cachedPrimaryKeys);

            Scope.getCurrentScope().getLog(getClass()).info("Loaded primary keys for " + cachedPrimaryKeys.size() + " tables in schema " + schemaName);
        }

        // Filter cached data for specific table request
        List<CachedRow> tableKeys = cachedPrimaryKeys.get(tableName.toUpperCase());
        if (tableKeys != null) {
            return tableKeys;
        }

        return new ArrayList<>(); // No primary keys found for this table
    }

    /**
     * Bulk loads all primary key metadata for the entire schema.
     * Executes a single query for all primary keys and returns a Map keyed by table name.
     * Follows the same pattern as bulkLoadIndexesForSchema.
     * @param database The Oracle database
     * @param schema The schema to load primary keys for
     * @return Map of table name to list of cached rows with JDBC metadata format
     * @throws DatabaseException if query fails
     */
    private Map<String, List<CachedRow>> bulkLoadPrimaryKeysForSchema(OracleDatabase database, Schema schema) throws DatabaseException {
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            String schemaName = database.getJdbcSchemaName(schema);
            
            // Bulk query for all primary keys in the schema
            String bulkQuery = 
                "SELECT\n" +
                    "    NULL as TABLE_CAT,\n" +
                    "    c.OWNER as TABLE_SCHEM,\n" +
                    "    c.TABLE_NAME,\n" +
                    "    cc.COLUMN_NAME,\n" +
                    "    cc.POSITION as KEY_SEQ,\n" +
                    "    c.CONSTRAINT_NAME as PK_NAME,\n" +
                    "    c.VALIDATED\n" +
                    "FROM ALL_CONSTRAINTS c\n" +
                    "JOIN ALL_CONS_COLUMNS cc ON c.CONSTRAINT_NAME = cc.CONSTRAINT_NAME\n" +
                    "    AND c.OWNER = cc.OWNER\n" +
                    "WHERE c.OWNER = ?\n" +
                    "    AND c.CONSTRAINT_TYPE = 'P'\n" +
                    "ORDER BY c.TABLE_NAME, c.CONSTRAINT_NAME, cc.POSITION\n";

            // Execute query and process results as a stream
            Map<String, List<CachedRow>> keysByTable = new HashMap<>();
            Set<String> processedTables = new HashSet<>();
            int totalRowsProcessed = 0;
            int tablesProcessed = 0;

            try (PreparedStatement stmt = connection.prepareStatement(bulkQuery)) {
                // Configure for streaming to avoid materializing all rows at once
                
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    printTimingMessage(startTime, endTime, bulkQuery, this.getClass());
                    
                    while (rs.next()) {
                        String tableName = rs.getString("TABLE_NAME");
                        totalRowsProcessed++;
                        
                        // Track table-level progress
                        if (processedTables.add(tableName.toUpperCase())) {
                            tablesProcessed++;

                            // Use shared progress interval utility
                            int progressInterval = getProgressInterval(processedTables.size());
                            
                            if (tablesProcessed % progressInterval == 0) {
                                Scope.getCurrentScope().getLog(getClass()).info("Loading primary keys for table " + tablesProcessed + " (" + tableName + ")...");
                            }
                        }
                        
                        // Create cached row directly from streaming result set
                        Object[] values = new Object[PRIMARY_KEY_RESULT_COLUMNS.length];
                        values[0] = rs.getObject("TABLE_CAT");          // TABLE_CAT
                        values[1] = rs.getString("TABLE_SCHEM");        // TABLE_SCHEM
                        values[2] = tableName;                          // TABLE_NAME
                        values[3] = rs.getString("COLUMN_NAME");        // COLUMN_NAME
                        values[4] = rs.getObject("KEY_SEQ");            // KEY_SEQ
                        values[5] = rs.getString("PK_NAME");            // PK_NAME
                        values[6] = rs.getString("VALIDATED");          // VALIDATED

                        CachedRow cachedRow = fromColumns(PRIMARY_KEY_RESULT_COLUMNS, values);
                        keysByTable.computeIfAbsent(tableName.toUpperCase(), k -> new ArrayList<>()).add(cachedRow);
                    }
                }
            }

            Scope.getCurrentScope().getLog(getClass()).info("Processed " + totalRowsProcessed + " primary key rows for " + tablesProcessed + " tables in schema " + resolveSchemaName(database, schema));
            return keysByTable;

        } catch (SQLException e) {
            throw new DatabaseException("Error bulk loading Oracle primary key metadata for schema: " + resolveSchemaName(database, schema), e);
        }
    }

    // ========================================
    // DatabaseMetadataService Interface Implementation
    // ========================================

    /**
     * Executes Oracle-specific SQL query for column metadata
     */
    @Override
    public List<CachedRow> getColumns(String sql, Database database) throws DatabaseException {
        List<CachedRow> results = new ArrayList<>();

        Scope.getCurrentScope().getLog(getClass()).info("Executing bulk Oracle column query (this may take several minutes on large schemas)...");
        

        try (PreparedStatement stmt = ((JdbcConnection) database.getConnection()).prepareStatement(sql)) {
            // Configure for streaming to avoid materializing all rows at once
            

            stmt.setFetchSize(database.getFetchSize());

            long queryStart = System.nanoTime();
            try (ResultSet rs = stmt.executeQuery()) {
                long queryMs = (System.nanoTime() - queryStart) / 1000000L;
                Scope.getCurrentScope().getLog(getClass()).info(String.format("Bulk Oracle column query returned in %,d ms, streaming rows...", queryMs));

                // Get column names for CachedRow - extract property names from SQL aliases
                String[] columnNames = extractColumnNames(rs.getMetaData());
                int columnCount = columnNames.length;
                
                int rowCount = 0;
                while (rs.next()) {
                    Object[] values = new Object[columnCount];
                    for (int i = 1; i <= columnCount; i++) {
                        Object value = rs.getObject(i);
                        if (value instanceof String) {
                            value = ((String) value).trim();
                        }
                        values[i - 1] = value;
                    }

                    CachedRow row = fromColumns(columnNames, values);
                    results.add(row);
                    rowCount++;

                    // Progress logging at the shared progress interval
                    if (rowCount % getProgressInterval(null) == 0) {
                        Scope.getCurrentScope().getLog(getClass()).info(String.format("Streaming Oracle columns: processed %,d rows...", rowCount));
                    }
                }

                // Final summary logged at high level for visibility
                if (results.size() > 10000) {
                    Scope.getCurrentScope().getLog(getClass()).info(String.format("Successfully streamed %,d Oracle columns", results.size()));
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error executing Oracle column query", e);
        }

        return results;
    }

    /**
     * Pro implementation of Oracle NotNull constraints retrieval.
     * Bulk queries are processed row by row through the executor; single-table queries
     * use the standard extraction.
     */
    @Override
    public List<CachedRow> getNotNullConstraints(Database database, String catalogName, String schemaName, String tableName, boolean bulk) throws DatabaseException {
        
        OracleDatabase oracleDatabase = (OracleDatabase) database;
        String sql = buildOptimizedNotNullConstraintsQuery(oracleDatabase, catalogName, schemaName, tableName, bulk);
        
        if (bulk) {
            return streamingNotNullConstraintQuery(sql, database);
        } else {
            // For single-table queries, use the standard approach
            try {
                return JdbcResultSetUtil.executeAndExtract(sql, database);
            } catch (SQLException e) {
                throw new DatabaseException("Error executing not-null constraints query", e);
            }
        }
    }

    /**
     * Builds the Oracle NotNull constraint query.
     * Supports both bulk and single-table modes.
     * 
     * @param database Oracle database instance
     * @param catalogName Catalog name used for schema resolution
     * @param schemaName Schema name to query
     * @param tableName Specific table name (used only in single-table mode)
     * @param bulk Whether this is bulk mode (all tables in schema)
     * @return Complete SQL query string
     */
    private String buildOptimizedNotNullConstraintsQuery(OracleDatabase database, String catalogName, String schemaName, String tableName, boolean bulk) {

        CatalogAndSchema catalogAndSchema = new CatalogAndSchema(catalogName, schemaName).customize(database);
        String jdbcSchemaName = database.escapeStringForDatabase(database.getJdbcSchemaName(catalogAndSchema));
        String jdbcTableName = database.escapeStringForDatabase(tableName);

        String sqlToSelectNotNullConstraints = "SELECT NULL AS TABLE_CAT, " +
                                                      "atc.OWNER AS TABLE_SCHEMA, " +
                                                      "atc.OWNER, " +
                                                      "atc.TABLE_NAME, " +
                                                      "atc.COLUMN_NAME, " +
                                                      "NULLABLE, " +
                                                      "ac.VALIDATED as VALIDATED, " +
                                                      "ac.SEARCH_CONDITION, " +
                                                      "ac.CONSTRAINT_NAME " +
                "FROM all_constraints ac " + 
                "JOIN all_cons_columns acc " + 
                "ON ac.OWNER = acc.OWNER AND ac.CONSTRAINT_NAME = acc.CONSTRAINT_NAME " +
                "JOIN ALL_TAB_COLS atc ON acc.OWNER = atc.OWNER AND acc.TABLE_NAME = atc.TABLE_NAME " +
                "AND acc.COLUMN_NAME = atc.COLUMN_NAME " + 
                "WHERE ac.CONSTRAINT_TYPE='C' AND ac.search_condition IS NOT NULL " + 
                "AND atc.hidden_column='NO'";

        // Handle catalog filtering for bulk mode
        if (bulk && getAllCatalogsStringScratchData() != null) {
            String allCatalogs = getAllCatalogsStringScratchData();
            // Avoid duplicating the current schema if the catalog list already contains it quoted
            if (allCatalogs.contains("'" + jdbcSchemaName + "'")) {
                sqlToSelectNotNullConstraints += " AND ac.OWNER IN (" + allCatalogs + ")";
            }
            else {
                sqlToSelectNotNullConstraints += " AND ac.OWNER IN ('" + jdbcSchemaName + "', " + allCatalogs + ")";
            }
        } else {
            sqlToSelectNotNullConstraints += " AND ac.OWNER='" + jdbcSchemaName + "'";
        }

        // Add specific table filtering for single-table mode
        sqlToSelectNotNullConstraints += (!bulk && tableName != null && !tableName.isEmpty()) ? " AND ac.TABLE_NAME='" + jdbcTableName + "'" : "";

        return sqlToSelectNotNullConstraints;
    }

    /**
     * Row-by-row streaming query implementation for NotNull constraints.
     * Falls back to the standard extraction if streaming fails.
     * 
     * @param sql SQL query to execute
     * @param database Database instance
     * @return List of CachedRow objects containing NotNull constraint metadata
     */
    private List<CachedRow> streamingNotNullConstraintQuery(String sql, Database database) throws DatabaseException {
        final List<CachedRow> results = new ArrayList<>();
        final AtomicInteger rowCount = new AtomicInteger(0);
        final AtomicLong firstRowTime = new AtomicLong(0);
        final AtomicReference<String[]> sharedColumnNames = new AtomicReference<>();

        try {
            Scope.getCurrentScope().getLog(getClass()).fine("SQL QUERY:\n" + sql);

            final long queryStartTime = System.nanoTime();

            forEachRow(database, new RawParameterizedSqlStatement(sql), rs -> {
                    try {
                        int count = rowCount.incrementAndGet();

                        if (count == 1) {
                            firstRowTime.set(System.nanoTime());
                        }

                        // Get column names once, reuse for all rows
                        String[] columnNames = sharedColumnNames.get();
                        if (columnNames == null) {
                            columnNames = extractColumnNames(rs.getMetaData());
                            sharedColumnNames.set(columnNames);
                        }
                        
                        Object[] values = new Object[columnNames.length];
                        for (int i = 0; i < columnNames.length; i++) {
                            Object value = rs.getObject(i + 1);
                            if (value instanceof String) {
                                value = ((String) value).trim();
                            }
                            values[i] = value;
                        }
                        
                        results.add(fromColumns(columnNames, values));

                        // Progress logging at the shared progress interval
                        if (count % getProgressInterval(null) == 0) {
                            Scope.getCurrentScope().getLog(getClass()).info(String.format("Streaming Oracle NotNull constraints: processed %,d rows...", count));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("Error processing Oracle NotNull constraint row: " + e.getMessage(), e);
                    }
                });

            final long endTime = System.nanoTime();
            final int finalCount = results.size();

            if (firstRowTime.get() > 0) {
                final long queryDuration = (firstRowTime.get() - queryStartTime) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).fine("took " + queryDuration + " milliseconds");

                final long processingDuration = (endTime - firstRowTime.get()) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).fine("RESULT SET EXTRACTION FOR " + finalCount + " ROWS");
                Scope.getCurrentScope().getLog(getClass()).fine("TOOK " + processingDuration + " MILLISECONDS");
            } else {
                final long totalDuration = (endTime - queryStartTime) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).fine("Query returned 0 rows, took " + totalDuration + " milliseconds");
            }

            // Final summary for visibility
            if (finalCount > 10000) {
                Scope.getCurrentScope().getLog(getClass()).info(String.format("Successfully streamed %,d Oracle NotNull constraints using Pro memory-optimized approach",
                    finalCount));
            }

            return results;

        } catch (Exception e) {
            // Log error at high level and attempt fallback
            Scope.getCurrentScope().getLog(getClass()).severe(
                "Pro streaming Oracle NotNull constraint query failed, falling back to standard approach: " + e.getMessage()
            );

            // Fallback: try executing without streaming optimizations
            try {
                return JdbcResultSetUtil.executeAndExtract(sql, database);
            } catch (Exception fallbackException) {
                throw new DatabaseException("Both Pro streaming and standard fallback failed for Oracle NotNull constraint query", fallbackException);
            }
        }
    }

    /**
     * Pro implementation of Oracle table metadata retrieval.
     * Bulk queries (no table name) are processed row by row through the executor;
     * single-table queries use the standard extraction.
     */
    @Override
    public List<CachedRow> getTables(Database database, String catalogName, String schemaName, String tableName) throws DatabaseException {
        OracleDatabase oracleDatabase = (OracleDatabase) database;
        boolean bulk = (tableName == null);
        String sql = buildOracleTablesQuery(oracleDatabase, catalogName, schemaName, tableName);
        
        if (bulk) {
            return streamingOracleTableQuery(sql, database);
        } else {
            // For single-table queries, use the standard approach
            try {
                return JdbcResultSetUtil.executeAndExtract(sql, database);
            } catch (SQLException e) {
                throw new DatabaseException("Error executing tables query", e);
            }
        }
    }

    /**
     * Builds the Oracle table query.
     * Queue tables are excluded.
     * 
     * @param database Oracle database instance
     * @param catalogName Catalog name for schema resolution
     * @param schemaName Schema name for query filtering  
     * @param tableName Specific table name (null for bulk mode)
     * @return Complete SQL query string
     */
    private String buildOracleTablesQuery(OracleDatabase database, String catalogName, String schemaName, String tableName) {
        String ownerName = database.escapeStringForDatabase(database.correctObjectName(new CatalogAndSchema(catalogName, schemaName).customize(database).getCatalogName(), Schema.class));
        String sql = "SELECT null as TABLE_CAT, " +
                "a.OWNER as TABLE_SCHEM, " +
                "a.TABLE_NAME as TABLE_NAME, " +
                "a.TEMPORARY as TEMPORARY, " +
                "a.DURATION as DURATION, " +
                "'TABLE' as TABLE_TYPE, " +
                "c.COMMENTS as REMARKS, " +
                "A.tablespace_name as tablespace_name, " +
                "CASE WHEN A.tablespace_name = (SELECT DEFAULT_TABLESPACE FROM USER_USERS) " +
                "THEN 'true' ELSE null END as default_tablespace " +
                "from ALL_TABLES a " +
                "join ALL_TAB_COMMENTS c on a.TABLE_NAME=c.table_name and a.owner=c.owner " +
                "left outer join ALL_QUEUE_TABLES q ON a.TABLE_NAME = q.QUEUE_TABLE and a.OWNER = q.OWNER " +
                "WHERE q.QUEUE_TABLE is null ";

        String allCatalogsString = getAllCatalogsStringScratchData();
        
        if (tableName == null && allCatalogsString != null) {
            sql += "AND a.OWNER IN ('" + ownerName + "', " + allCatalogsString + ")";
        } else {
            sql += "AND a.OWNER='" + ownerName + "'";
        }
        if (tableName != null) {
            sql += " AND a.TABLE_NAME='" + database.escapeStringForDatabase(tableName) + "'";
        }
        
        return sql;
    }

    /**
     * Row-by-row streaming query implementation for Oracle tables.
     * Falls back to the standard extraction if streaming fails.
     * 
     * @param sql SQL query to execute
     * @param database Database instance
     * @return List of CachedRow objects containing table metadata
     */
    private List<CachedRow> streamingOracleTableQuery(String sql, Database database) throws DatabaseException {
        final List<CachedRow> results = new ArrayList<>();
        final AtomicInteger rowCount = new AtomicInteger(0);
        final AtomicLong firstRowTime = new AtomicLong(0);
        final AtomicReference<String[]> sharedColumnNames = new AtomicReference<>();

        try {
            Scope.getCurrentScope().getLog(getClass()).fine("SQL QUERY:\n" + sql);

            final long queryStartTime = System.nanoTime();

            forEachRow(database, new RawParameterizedSqlStatement(sql), rs -> {
                    try {
                        int count = rowCount.incrementAndGet();

                        if (count == 1) {
                            firstRowTime.set(System.nanoTime());
                        }

                        // Get column names once, reuse for all rows
                        String[] columnNames = sharedColumnNames.get();
                        if (columnNames == null) {
                            columnNames = extractColumnNames(rs.getMetaData());
                            sharedColumnNames.set(columnNames);
                        }
                        
                        Object[] values = new Object[columnNames.length];
                        for (int i = 0; i < columnNames.length; i++) {
                            Object value = rs.getObject(i + 1);
                            if (value instanceof String) {
                                value = ((String) value).trim();
                            }
                            values[i] = value;
                        }
                        
                        results.add(fromColumns(columnNames, values));

                        // Progress logging at the shared progress interval
                        if (count % getProgressInterval(null) == 0) {
                            Scope.getCurrentScope().getLog(getClass()).info(String.format("Streaming Oracle tables: processed %,d rows...", count));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("Error processing Oracle table row: " + e.getMessage(), e);
                    }
                });

            final long endTime = System.nanoTime();
            final int finalCount = results.size();

            if (firstRowTime.get() > 0) {
                final long queryDuration = (firstRowTime.get() - queryStartTime) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).fine("took " + queryDuration + " milliseconds");

                final long processingDuration = (endTime - firstRowTime.get()) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).fine("RESULT SET EXTRACTION FOR " + finalCount + " ROWS");
                Scope.getCurrentScope().getLog(getClass()).fine("TOOK " + processingDuration + " MILLISECONDS");
            } else {
                final long totalDuration = (endTime - queryStartTime) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).fine("Query returned 0 rows, took " + totalDuration + " milliseconds");
            }

            // Final summary for visibility  
            if (finalCount > 10000) {
                Scope.getCurrentScope().getLog(getClass()).info(String.format("Successfully streamed %,d Oracle tables using Pro memory-optimized approach",
                    finalCount));
            }

            return results;

        } catch (Exception e) {
            // Log error at high level and attempt fallback
            Scope.getCurrentScope().getLog(getClass()).severe(
                "Pro streaming Oracle table query failed, falling back to standard approach: " + e.getMessage()
            );

            // Fallback: try executing without streaming optimizations
            try {
                return JdbcResultSetUtil.executeAndExtract(sql, database);
            } catch (Exception fallbackException) {
                throw new DatabaseException("Both Pro streaming and standard fallback failed for Oracle table query", fallbackException);
            }
        }
    }

    /**
     * Catalog list used for bulk-mode catalog filtering; currently always null.
     * @return All catalogs to filter by or null.
     */
    private String getAllCatalogsStringScratchData(){
        return null;
    }

    /**
     * Executes a parameterized raw query and streams each row into a result map.
     */
    @Override
    public List<Map<String, ?>> executeQuery(String rawSql, List<String> parameters, Database database) throws DatabaseException {
        final List<Map<String, ?>> rows = new ArrayList<>();
        forEachRow(database,
                new RawParameterizedSqlStatement(rawSql, parameters.toArray()),
                rs -> {
                    try {
                        StreamingQueryUtil.streamToResultMap(rows, rs);
                    } catch (Exception e) {
                        throw new RuntimeException("Error processing row in Pro streaming query", e);
                    }
                }
        );
        return rows;
    }

    // Members that liquibase-core 4.33.0 lacks (CachedRow.fromColumns, StringUtil.printTimingMessage,
    // LogUtil.getProgressInterval, a row-callback Executor.query), kept here.
    private static CachedRow fromColumns(String[] columnNames, Object[] values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < columnNames.length; i++) {
            row.put(columnNames[i], values[i]);
        }
        return new CachedRow(row);
    }

    private static void printTimingMessage(long startTime, long endTime, String sql, Class<?> caller) {
        Scope.getCurrentScope().getLog(caller).fine("Query took " + (endTime - startTime) / 1_000_000 + " ms: " + sql);
    }

    private static int getProgressInterval(Integer processed) {
        return 1000;
    }

    private static void forEachRow(Database database, SqlStatement statement, Consumer<ResultSet> row) throws DatabaseException {
        ((JdbcExecutor) Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database))
                .query(statement, (rs, rowNum) -> {
                    row.accept(rs);
                    return null;
                });
    }
}
