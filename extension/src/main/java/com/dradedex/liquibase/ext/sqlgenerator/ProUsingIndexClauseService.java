/*
 * Supplies Oracle index-name escaping for USING INDEX clauses, active only with a valid Pro
 * license: getPriority and supports both require Oracle plus the license, and escapeIndexName
 * qualifies the name only outside the default schema.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.sqlgenerator.core.UsingIndexClauseService;
import liquibase.structure.core.Index;

/**
 * liquibase-pro implementation of {@link UsingIndexClauseService}
 */
public class ProUsingIndexClauseService implements UsingIndexClauseService {

    @Override
    public int getPriority(Database database) {
        // Returns -1 when there is no valid license or the database is not Oracle, and 51
        // otherwise.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        } else if (database instanceof OracleDatabase) {
            return 51;
        } else {
            return -1;
        }
    }

    @Override
    public boolean supports(Database database) {
        if (database instanceof OracleDatabase && LicenseServiceUtils.isProLicenseValid()) {
            return true;
        }
        return false;
    }

    @Override
    public String escapeIndexName(Database database, String catalogName, String schemaName, String indexName) {
        // A null schema, or one equal to the default schema ignoring case ("hr" against "HR"),
        // yields the bare escaped index name.
        if (schemaName == null || schemaName.equalsIgnoreCase(database.getDefaultSchemaName())) {
            return database.escapeObjectName(indexName, Index.class);
        }
        // Any other schema gives a name qualified by catalog and schema.
        return database.escapeObjectName(catalogName, schemaName, indexName, Index.class);
    }
}
