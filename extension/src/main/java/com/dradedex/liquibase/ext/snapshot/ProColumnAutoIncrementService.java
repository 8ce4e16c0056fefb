/*
 * Decides auto-increment information for PostgreSQL columns, excluding CockroachDB, when a Pro
 * license is valid. For a column whose default calls nextval(), it runs one catalog query per
 * schema to collect the columns that own a sequence, stored as lowercase schema.table.column keys.
 * In a schema whose query succeeded, a nextval column missing from that set gets null
 * auto-increment information and the parent is skipped; every other column goes to the parent.
 * Both sets are emptied at the start of obtainSequencesInformation() and by clearCache(), so
 * per-schema results last for one pass.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.jvm.StandardColumnAutoIncrementService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;

/**
 * PRO-specific column auto increment service for PostgreSQL.
 *
 * <p>For columns whose default calls nextval(), this service loads once per schema
 * the columns that own a sequence (OWNED BY table.column) with a catalog query.
 * When the list is loaded, only columns found in it are processed for auto-increment detection;
 * the others get no auto-increment information.
 */
public class ProColumnAutoIncrementService extends StandardColumnAutoIncrementService {

    /**
     * Matches nextval('name') with optional whitespace and an optional ::regclass cast, ignoring
     * case, and captures the quoted name; e.g. nextval('orders_id_seq'::regclass) gives
     * orders_id_seq. Only whether a match exists drives the filtering.
     */
    private static final Pattern NEXTVAL_PATTERN = Pattern.compile(
            "nextval\\s*\\(\\s*'([^']+)'(?:::regclass)?\\s*\\)", Pattern.CASE_INSENSITIVE);

    /**
     * Lists table columns that a sequence (relkind 'S') depends on automatically (deptype 'a'),
     * joining the column through refobjsubid = attnum; the single bind parameter limits it to one
     * schema.
     */
    private static final String OWNED_SEQUENCES_QUERY =
            "SELECT "
            + "ns.nspname AS schema_name, "
            + "t.relname AS table_name, "
            + "a.attname AS column_name "
            + "FROM pg_depend d "
            + "JOIN pg_class s ON d.objid = s.oid "
            + "JOIN pg_class t ON d.refobjid = t.oid "
            + "JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = d.refobjsubid "
            + "JOIN pg_namespace ns ON t.relnamespace = ns.oid "
            + "WHERE s.relkind = 'S' "
            + "AND d.deptype = 'a' "
            + "AND ns.nspname = ?";

    // Cache of columns that have owned sequences (OWNED BY table.column)
    // Key format: "schema.table.column" (lowercase)
    private final Set<String> columnsWithOwnedSequences = ConcurrentHashMap.newKeySet();
    /**
     * Lowercase names of schemas whose query succeeded; only for these is
     * columnsWithOwnedSequences treated as complete.
     */
    private final Set<String> queriedSchemas = ConcurrentHashMap.newKeySet();

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        // CockroachDB is rejected ahead of the Postgres branch, so the order matters if a database
        // passes both checks.
        if (database instanceof CockroachDatabase) {
            return -1;
        } else if (database instanceof PostgresDatabase) {
            return 10;
        }
        return -1;
    }

    @Override
    public Map<String, Column.AutoIncrementInformation> obtainSequencesInformation(Database database, Schema schema,
            DatabaseSnapshot snapshot) {
        // Earlier results are dropped before each sequence information pass so owned-sequence data
        // does not carry over between passes.
        columnsWithOwnedSequences.clear();
        queriedSchemas.clear();
        return super.obtainSequencesInformation(database, schema, snapshot);
    }

    @Override
    public Column enableColumnAutoIncrementIfAvailable(Column column, Database database,
            CachedRow columnMetadataResultSet, String rawCatalogName, String rawSchemaName,
            String rawTableName, String rawColumnName) throws SQLException {
        if (database instanceof PostgresDatabase) {
            String sequenceFullName = extractSequenceName(columnMetadataResultSet);
            if (sequenceFullName != null) {
                // The schema falls back from the raw name to the database default, then to public.
                String schemaName = rawSchemaName != null ? rawSchemaName : database.getDefaultSchemaName();
                if (schemaName == null) {
                    schemaName = "public";
                }

                loadOwnedSequencesForSchema(database, schemaName);

                // Built in the same lowercase format as the loaded keys; e.g. schema Sales, table
                // Orders, column Id gives sales.orders.id.
                String columnKey = String.format("%s.%s.%s", schemaName, rawTableName, rawColumnName)
                        .toLowerCase(Locale.ROOT);

                // If the schema's query failed it is not in queriedSchemas, so the column falls
                // through to the parent instead of having its information cleared.
                if (queriedSchemas.contains(schemaName.toLowerCase(Locale.ROOT))
                        && !columnsWithOwnedSequences.contains(columnKey)) {
                    column.setAutoIncrementInformation(null);
                    return column;
                }
            }
        }
        // Reached for non-Postgres databases, defaults without nextval(), and columns that own a
        // sequence.
        return super.enableColumnAutoIncrementIfAvailable(column, database, columnMetadataResultSet,
                rawCatalogName, rawSchemaName, rawTableName, rawColumnName);
    }

    private void loadOwnedSequencesForSchema(Database database, String schemaName) {
        String schemaKey = schemaName.toLowerCase(Locale.ROOT);
        if (queriedSchemas.contains(schemaKey)) {
            return;
        }

        try {
            List<Map<String, ?>> results = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                    .getExecutor("jdbc", database)
                    .queryForList(new RawParameterizedSqlStatement(OWNED_SEQUENCES_QUERY, schemaName));

            for (Map<String, ?> row : results) {
                // Row values are read under uppercase keys and cast to String; a null value
                // becomes the text null inside the key.
                String tableSchema = (String) row.get("SCHEMA_NAME");
                String tableName = (String) row.get("TABLE_NAME");
                String columnName = (String) row.get("COLUMN_NAME");

                String columnKey = String.format("%s.%s.%s", tableSchema, tableName, columnName)
                        .toLowerCase(Locale.ROOT);
                columnsWithOwnedSequences.add(columnKey);
            }
            // The schema is marked only after all rows are stored; after an exception it stays
            // unmarked, so the next nextval column retries the query.
            queriedSchemas.add(schemaKey);

            Scope.getCurrentScope().getLog(getClass()).fine(
                    "DAT-21245: Loaded " + results.size() + " columns with owned sequences for schema " + schemaName);

        } catch (Exception e) {
            // Failures are logged at fine level and swallowed, leaving the parent to decide for
            // that column.
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "DAT-21245: Could not query owned sequences for schema " + schemaName
                    + ": " + e.getMessage());
        }
    }

    @Override
    public void clearCache() {
        // Same reset as at the start of obtainSequencesInformation().
        columnsWithOwnedSequences.clear();
        queriedSchemas.clear();
    }

    private String extractSequenceName(CachedRow columnMetadataResultSet) {
        // A COLUMN_DEF that is not a String, such as null, yields null.
        Object columnDef = columnMetadataResultSet.get("COLUMN_DEF");
        if (columnDef instanceof String) {
            String columnDefStr = (String) columnDef;
            Matcher matcher = NEXTVAL_PATTERN.matcher(columnDefStr);
            if (matcher.find()) {
                // Returns the name from the first match found.
                return matcher.group(1);
            }
        }
        return null;
    }
}
