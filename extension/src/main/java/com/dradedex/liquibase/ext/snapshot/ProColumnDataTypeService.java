package com.dradedex.liquibase.ext.snapshot;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.jvm.StandardColumnDataTypeService;
import liquibase.statement.core.RawParameterizedSqlStatement;

/**
 * PRO-specific column data type service that extends StandardColumnDataTypeService with:
 * - Array type detection (types ending with [] are not modifiable)
 * - Domain type caching (queries pg_catalog.pg_type for domain names to avoid per-column queries)
 *
 */
public class ProColumnDataTypeService extends StandardColumnDataTypeService {

    private static final String DOMAIN_TYPES_QUERY =
            "SELECT typname FROM pg_catalog.pg_type WHERE typtype = 'd'";

    // Lazily populated by reading every domain type from pg_catalog.pg_type
    // once per Database instance, then cached so subsequent isDataTypeNotModifiable
    // calls do a set lookup instead of a query. The cached set is unmodifiable;
    // an empty set is cached when the query fails so we don't retry. WeakHashMap
    // keys the cache on the Database instance so entries can be collected along
    // with the database.
    private final Map<Database, Set<String>> domainTypesCache = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof CockroachDatabase) {
            return -1;
        } else if (database instanceof PostgresDatabase) {
            return 10;
        }
        return -1;
    }

    @Override
    public boolean isDataTypeNotModifiable(String typeName, Database database) {
        if (typeName == null) {
            return false;
        }

        // First check standard implementation
        if (super.isDataTypeNotModifiable(typeName, database)) {
            return true;
        }

        // Array types end with [] and are not modifiable. Checked before any
        // database access so array types never trigger the domain type query.
        if (typeName.endsWith("[]")) {
            return true;
        }

        // Postgres domain types are not modifiable either.
        return getDomainTypes(database).contains(typeName.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the set of domain type names (lowercase) on the given
     * database, caching the result so the query runs at most once per Database.
     * Returns an empty set when the query fails.
     */
    private Set<String> getDomainTypes(Database database) {
        Set<String> cached = domainTypesCache.get(database);
        if (cached != null) {
            return cached;
        }
        Set<String> loadedTypes = new HashSet<>();
        try {
            List<Map<String, ?>> results = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                    .getExecutor("jdbc", database)
                    .queryForList(new RawParameterizedSqlStatement(DOMAIN_TYPES_QUERY));

            for (Map<String, ?> row : results) {
                // Stored lowercase for case-insensitive lookups
                String name = (String) row.get("TYPNAME");
                if (name != null) {
                    loadedTypes.add(name.toLowerCase(Locale.ROOT));
                }
            }
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "DAT-21860: Loaded " + loadedTypes.size() + " domain types from pg_catalog.pg_type");
        } catch (Exception e) {
            // Couldn't read pg_catalog.pg_type. We fall back to standard behavior
            // (not treating any additional types as unmodifiable) rather than
            // treating this as an error.
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "DAT-21860: Could not query domain types: " + e.getMessage());
        }
        Set<String> unmodifiable = Collections.unmodifiableSet(loadedTypes);
        domainTypesCache.put(database, unmodifiable);
        return unmodifiable;
    }
}
