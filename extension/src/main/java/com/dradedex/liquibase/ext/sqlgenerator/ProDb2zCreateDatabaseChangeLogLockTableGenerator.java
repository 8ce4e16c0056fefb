/*
 * Builds the DB2 for z/OS DDL that creates the change log lock table, with configured database,
 * tablespace and index names shaping the result. generateSql requires a Pro license if any of the
 * three properties is set, then rejects inconsistent location settings. It then emits a CREATE
 * TABLE with an optional IN clause, and a CREATE UNIQUE INDEX only when both database and
 * tablespace are given. The database's quoting strategy is switched to LEGACY while names are
 * escaped, and restored afterwards. validate reports the same location errors, but only when a Pro
 * license is valid.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.database.core.ProDb2zConfiguration;

import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.core.Db2zDatabase;
import liquibase.exception.CommandValidationException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.license.LicenseServiceUtils;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.core.CreateDatabaseChangeLogLockTableStatement;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Table;

import org.apache.commons.lang3.StringUtils;

/**
 * SqlGenerator for DB2z that supports user-defined Database and Tablespace, and any Index
 * for DATABASECHANGELOGLOCK that is optionally passed in
 */
public class ProDb2zCreateDatabaseChangeLogLockTableGenerator extends AbstractSqlGenerator<CreateDatabaseChangeLogLockTableStatement> {

    /**
     * Priority 6 lets the generator chain pick this generator ahead of lower-priority generators
     * that also support the lock-table statement.
     */
    @Override
    public int getPriority() {
        return 6;
    }

    @Override
    public boolean supports(final CreateDatabaseChangeLogLockTableStatement statement, final Database database) {
        // Any Db2zDatabase is accepted whatever the license state; the license and property checks
        // happen inside generateSql, so an unlicensed run with no properties set still gets the
        // plain table DDL.
        return database instanceof Db2zDatabase;
    }

    @Override
    public ValidationErrors validate(
            CreateDatabaseChangeLogLockTableStatement statement,
            Database database,
            SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();

        // Without a valid Pro license the returned errors stay empty, so inconsistent location
        // properties are not reported here; generateSql still checks them and throws.
        if (database instanceof Db2zDatabase && LicenseServiceUtils.isProLicenseValid()) {
            validationErrors.addAll(ProDb2zConfiguration.validateTrackingTablesLocationConsistency());
        }

        return validationErrors;
    }

    @Override
    public Sql[] generateSql(final CreateDatabaseChangeLogLockTableStatement statement, final Database database,
                             final SqlGeneratorChain sqlGeneratorChain) {
        // Check if Pro license needed
        String tempDb = ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getCurrentValue();
        String tempTs = ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getCurrentValue();
        String tempIdx = ProDb2zConfiguration.DATABASECHANGELOGLOCK_INDEX.getCurrentValue();
        // The raw current values are read only to decide whether the license gate applies; a null
        // or empty value counts as unset.
        boolean needsProLicense = StringUtils.isNotEmpty(tempDb) ||
                StringUtils.isNotEmpty(tempTs) ||
                StringUtils.isNotEmpty(tempIdx);
        if (needsProLicense) {
            try {
                ProDb2zConfiguration.checkProLicenseForDb2zFeatures();
            } catch (CommandValidationException e) {
                final String MESSAGE = "Using DB2z tracking table customization properties requires a valid Liquibase Pro license. Get a free license key at https://liquibase.com/trial. Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> before your command in the CLI.";
                // The checked license failure is turned into an unchecked exception carrying fixed
                // guidance text, since generateSql declares no checked exceptions.
                throw new UnexpectedLiquibaseException(MESSAGE);
            }
        }

        // Validate configuration before proceeding
        ValidationErrors validationErrors;
        // This runs before the quoting strategy is changed, so throwing here leaves the database
        // untouched; only the first error message goes into the exception.
        if ((validationErrors = ProDb2zConfiguration.validateTrackingTablesLocationConsistency()).hasErrors()) {
            throw new RuntimeException("DB2z tracking tables configuration error: " + validationErrors.getErrorMessages().get(0));
        }

        ObjectQuotingStrategy currentStrategy = database.getObjectQuotingStrategy();
        // LEGACY quoting is forced so the table and index names are escaped the same way whatever
        // the caller had set; the finally block puts the previous strategy back on every exit.
        database.setObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY);
        try {
            String catalogName = database.getLiquibaseCatalogName();
            String schemaName = database.getLiquibaseSchemaName();
            // The table reference is escaped together with its catalog and schema, while the index
            // DDL below builds its ON target by hand.
            String qualifiedTableName = database.escapeTableName(
                    catalogName,
                    schemaName,
                    database.getDatabaseChangeLogLockTableName());

            // Get validated values and build dynamic table creation DDL
            String db = ProDb2zConfiguration.validateLicenseForProperty(
                    ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getCurrentValue(),
                    ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getKey());
            String ts = ProDb2zConfiguration.validateLicenseForProperty(
                    ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getCurrentValue(),
                    ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getKey());
            // These two flags decide both the IN clause and whether an index statement is emitted.
            boolean hasDb = StringUtils.isNotEmpty(db);
            boolean hasTs = StringUtils.isNotEmpty(ts);

            String createTableSql = String.format("CREATE TABLE %s " +
                    "(ID INTEGER NOT NULL, LOCKED SMALLINT NOT NULL, LOCKGRANTED TIMESTAMP, LOCKEDBY VARCHAR(255), PRIMARY KEY (ID))",
                    qualifiedTableName);

            // Add IN DATABASE/TABLESPACE clause
            if (hasDb && hasTs) {
                // Both are set, so the tablespace is qualified by the database: db MYDB and ts
                // MYTS give " IN MYDB.MYTS".
                createTableSql += String.format(" IN %s.%s", db, ts);
            } else if (hasTs) {
                // Only the tablespace is set, giving " IN MYTS".
                createTableSql += String.format(" IN %s", ts);
            } else if (hasDb) {
                // Only the database is set, giving " IN DATABASE MYDB"; if neither is set, no IN
                // clause is appended.
                createTableSql += String.format(" IN DATABASE %s", db);
            }

            Sql createTable = new UnparsedSql(
                    createTableSql,
                    getAffectedTable(database));

            // Add unique index only if Database+Tablespace are explicitly specified
            if (!hasDb || !hasTs) {
                // No explicit location control, return table without index
                return new Sql[] { createTable };
            }

            // Reached only when both database and tablespace are set; a configured index name is
            // used if it is non-empty.
            String indexName = ProDb2zConfiguration.validateLicenseForProperty(
                  ProDb2zConfiguration.DATABASECHANGELOGLOCK_INDEX.getCurrentValue(),
                  ProDb2zConfiguration.DATABASECHANGELOGLOCK_INDEX.getKey());
            if (StringUtils.isEmpty(indexName)) {
                // Fallback name: table DATABASECHANGELOGLOCK gives index DATABASECHANGELOGLOCK_PK.
                indexName = database.getDatabaseChangeLogLockTableName() + "_PK";
            }

            String qualifiedIndexName = database.escapeObjectName(indexName, Table.class);
            // The ON target is the raw schema name plus a dot, dropped when the schema is null or
            // empty, followed by the unescaped table name; schema LIQ gives "ON
            // LIQ.DATABASECHANGELOGLOCK (ID)". No catalog is included.
            String createIndexSql = String.format(
                "CREATE UNIQUE INDEX %s ON %s%s (ID)",
                qualifiedIndexName,
                schemaName != null && !schemaName.isEmpty() ? schemaName + "." : "",
                database.getDatabaseChangeLogLockTableName());

            Sql createIndex = new UnparsedSql(
                createIndexSql,
                getAffectedTable(database)
            );

            // The table statement comes first because the index refers to that table.
            return new Sql[] { createTable, createIndex };
        }
        finally {
            database.setObjectQuotingStrategy(currentStrategy);
        }
    }

    /**
     * Both emitted statements report this same relation: the lock table in the Liquibase catalog
     * and schema.
     */
    protected Relation getAffectedTable(Database database) {
        return new Table().setName(database.getDatabaseChangeLogLockTableName()).setSchema(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName());
    }
}
