/*
 * Fills in the "where" attribute of partial PostgreSQL indexes during a snapshot. enrichIndexes
 * skips indexes that already carry a "where" attribute and groups the rest by schema-qualified
 * table name. It then runs one catalog query per table and copies each returned predicate onto the
 * index with the same name. The schema comes from the index's relation, or from the database
 * default schema if the relation has none. SQL errors are logged as warnings and leave the
 * affected indexes unchanged.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.Logger;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.IndexWhereClauseService;
import liquibase.structure.core.Index;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Schema;

/**
 * Queries PostgreSQL catalog tables during snapshot to populate the where
 * clause (partial/filtered indexes) on {@link Index} objects.
 */
public class ProPostgresIndexWhereClauseService implements IndexWhereClauseService {

    /**
     * pg_get_expr turns the stored predicate (indpred) into SQL text relative to the indexed table
     * (indrelid), and "indpred IS NOT NULL" drops full indexes. The first parameter is the schema
     * and the second the table, both matched by exact equality; the schema is checked on the
     * index's own namespace (cls.relnamespace).
     */
    private static final String WHERE_CLAUSE_QUERY =
            "SELECT cls.relname AS index_name, " +
            "       pg_get_expr(idx.indpred, idx.indrelid) AS filter_predicate " +
            "FROM pg_index idx " +
            "JOIN pg_class cls ON cls.oid = idx.indexrelid " +
            "JOIN pg_class tab ON tab.oid = idx.indrelid " +
            "JOIN pg_namespace ns ON ns.oid = cls.relnamespace " +
            "WHERE ns.nspname = ? AND tab.relname = ? " +
            "  AND idx.indpred IS NOT NULL";

    @Override
    public int getPriority(Database database) {
        // The license check comes first, so without a valid pro license the result is -1 for every
        // database.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof PostgresDatabase) {
            // Only a licensed PostgreSQL database gets 51; all other cases fall through to -1.
            return 51;
        }
        return -1;
    }

    @Override
    public boolean supports(Database database) {
        // True under exactly the conditions for which getPriority returns 51.
        return database instanceof PostgresDatabase && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public void enrichIndexes(Collection<Index> indexes, Database database,
            DatabaseSnapshot snapshot) throws DatabaseException {
        // Null or empty input returns before any logger lookup or query.
        if (indexes == null || indexes.isEmpty()) {
            return;
        }

        Logger log = Scope.getCurrentScope().getLog(getClass());

        // Group indexes by (schema, table) to minimize queries
        Map<String, Map<String, Index>> byRelation = groupIndexesByRelation(
                indexes.stream()
                       .filter(i -> i.getAttribute("where", String.class) == null)
                       .toList(),
                database);

        // Empty when every index already had a "where" attribute or had no relation, so no query
        // runs.
        if (byRelation.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Map<String, Index>> entry : byRelation.entrySet()) {
            // Runs one query per distinct schema.table key; for example, three indexes on
            // public.orders and one on public.items cause two queries.
            enrichRelationIndexes(entry.getValue(), database, log);
        }
    }

    /**
     * Groups indexes by their relation key (schemaName.tableName).
     */
    private Map<String, Map<String, Index>> groupIndexesByRelation(
            Collection<Index> indexes, Database database) {
        Map<String, Map<String, Index>> byRelation = new HashMap<>();

        for (Index index : indexes) {
            Relation relation = index.getRelation();
            // An index with no relation has no table to query, so it is left out.
            if (relation == null) {
                continue;
            }
            String schemaName = resolveSchemaName(relation, database);
            String key = schemaName + "." + relation.getName();
            // Inside a group, indexes are keyed by name, so a second index with the same name on
            // the same table replaces the first.
            byRelation.computeIfAbsent(key, k -> new HashMap<>())
                    .put(index.getName(), index);
        }

        return byRelation;
    }

    /**
     * Queries the predicate for all indexes on one table and applies to matching
     * indexes.
     */
    private void enrichRelationIndexes(Map<String, Index> indexMap,
            Database database, Logger log) throws DatabaseException {
        // All indexes in the group share the same relation, so use any one
        Relation relation = indexMap.values().iterator().next().getRelation();
        // Resolves the schema the same way as groupIndexesByRelation, so the query uses the value
        // that formed the group key.
        String schemaName = resolveSchemaName(relation, database);
        String tableName = relation.getName();

        Map<String, String> predicates = queryWherePredicates(
                database, schemaName, tableName, log);

        for (Map.Entry<String, String> predEntry : predicates.entrySet()) {
            // Predicates for indexes outside this group, including ones filtered out because they
            // already had a "where" value, find no entry here and are ignored, so existing values
            // are never overwritten.
            Index index = indexMap.get(predEntry.getKey());
            if (index != null) {
                index.setAttribute("where", predEntry.getValue());
                log.fine("Attached WHERE clause to index "
                        + index.getName() + ": " + predEntry.getValue());
            }
        }
    }

    /**
     * The relation's own schema name wins; otherwise the database default is used, which may
     * itself be null.
     */
    private String resolveSchemaName(Relation relation, Database database) {
        Schema schema = relation.getSchema();
        if (schema != null && schema.getName() != null) {
            return schema.getName();
        }
        return database.getDefaultSchemaName();
    }

    /**
     * Queries the pg_catalog tables to get partial index predicates.
     */
    private Map<String, String> queryWherePredicates(Database database,
            String schemaName, String tableName, Logger log) throws DatabaseException {
        Map<String, String> results = new HashMap<>();

        // Requires the connection to be a JdbcConnection, since the query runs through a JDBC
        // prepared statement.
        JdbcConnection dbConnection = (JdbcConnection) database.getConnection();

        try (PreparedStatement stmt = dbConnection.prepareStatement(WHERE_CLAUSE_QUERY)) {
            stmt.setString(1, schemaName);
            stmt.setString(2, tableName);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String indexName = rs.getString("index_name");
                    String predicate = rs.getString("filter_predicate");
                    // Rows with a null name or predicate are skipped; if a name repeats, the last
                    // row's predicate wins.
                    if (indexName != null && predicate != null) {
                        results.put(indexName, predicate);
                    }
                }
            }
        } catch (SQLException e) {
            // The SQLException is logged, not rethrown, so the method returns whatever rows were
            // read before the failure, possibly none.
            log.warning("Failed to query partial index WHERE clauses for "
                    + schemaName + "." + tableName + ": " + e.getMessage());
        }

        return results;
    }
}
