package com.dradedex.liquibase.ext.snapshot;

import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.jvm.PostgresDefaultValueService;
import liquibase.statement.DatabaseFunction;

/**
 * Pro enrichment service for PostgreSQL column default values.
 *
 * <p>Converts raw string default values containing a parenthesis into
 * {@link DatabaseFunction} objects so that downstream comparison code can distinguish a
 * SQL expression like {@code gen_random_uuid()} from a literal string like {@code 'hello'}.
 */
public class ProPostgresDefaultValueService implements PostgresDefaultValueService {

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)) {
            return 2;
        }
        return -1;
    }

    @Override
    public Object processDefaultValue(Object defaultValue) {
        if (defaultValue instanceof String stringVal) {
            if (stringVal.contains("(")) {
                return new DatabaseFunction(stringVal);
            }
        }
        return defaultValue;
    }
}
