/*
 * Reads from the system catalog whether an existing foreign key is validated or enforced, and
 * records the answer on the ForeignKey through setShouldValidate. getPriority offers the service
 * only when the Pro license is valid, and only for PostgreSQL (not CockroachDB), SQL Server and
 * DB2. setValidateStatus then sends each call to one query method based on the database type. Each
 * query method resolves the constraint, schema and, where needed, table name, returns silently if
 * any of them is null, runs one parameterized query and applies only the first row.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.DB2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.jvm.ForeignKeyValidateService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Pro enrichment service that reads foreign key validation status
 * ({@link ForeignKey#setShouldValidate(Boolean)}) from the database.
 *
 * <p>Queries are run as {@link RawParameterizedSqlStatement}s through the
 * Liquibase executor, with the constraint, schema and table names bound as parameters.
 *
 * <p><b>PostgreSQL:</b> reads {@code pg_constraint.convalidated}; NOT VALID constraints
 * get {@code setShouldValidate(false)}, validated ones {@code setShouldValidate(true)}.
 *
 * <p><b>SQL Server:</b> reads {@code sys.foreign_keys.is_not_trusted}; untrusted
 * (WITH NOCHECK) constraints get {@code setShouldValidate(false)}, trusted ones
 * {@code setShouldValidate(true)}.
 *
 * <p><b>DB2:</b> reads {@code SYSCAT.TABCONST.ENFORCED}; only enforced constraints
 * get {@code setShouldValidate(true)}.
 */
public class ProForeignKeyValidateService implements ForeignKeyValidateService {

    @Override
    public int getPriority(Database database) {
        // Without a valid Pro license, -1 is returned for every database, so the service is never
        // chosen.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        // CockroachDatabase passes the PostgresDatabase test, so it is excluded explicitly and
        // falls through to -1.
        if (database instanceof PostgresDatabase
                && !(database instanceof CockroachDatabase)) {
            return 2;
        }
        if (database instanceof MSSQLDatabase) {
            return 2;
        }
        if (database instanceof DB2Database) {
            return 2;
        }
        return -1;
    }

    /**
     * The CachedRow argument is not read, because the status always comes from a fresh catalog
     * query. Any database other than SQL Server or DB2 goes to the PostgreSQL query, so this
     * relies on getPriority having limited the service to the three supported types.
     */
    @Override
    public void setValidateStatus(Database database, ForeignKey fk, CachedRow row)
            throws DatabaseException {
        if (database instanceof MSSQLDatabase) {
            setMssqlValidateStatus(database, fk);
        } else if (database instanceof DB2Database) {
            setDb2ValidateStatus(database, fk);
        } else {
            setPostgresValidateStatus(database, fk);
        }
    }

    private void setPostgresValidateStatus(Database database, ForeignKey fk) throws DatabaseException {
        String constraintName = fk.getName();
        String schemaName = resolveSchemaName(database, fk);
        if (constraintName == null || schemaName == null) {
            return;
        }

        // The PostgreSQL query filters on the table as well as the schema and constraint name, so
        // a foreign key without a table name is left unchanged.
        String tableName = resolveTableName(database, fk);
        if (tableName == null) {
            return;
        }

        String sql = "SELECT c.convalidated "
                + "FROM pg_constraint c "
                + "JOIN pg_namespace n ON n.oid = c.connamespace "
                + "JOIN pg_class t ON t.oid = c.conrelid "
                + "WHERE c.contype = 'f' "
                + "AND c.conname = ? "
                + "AND n.nspname = ? "
                + "AND t.relname = ?";

        List<Map<String, ?>> results = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(
                new RawParameterizedSqlStatement(sql, constraintName, schemaName, tableName));

        // If there is no matching row, or the value is not a Boolean, shouldValidate is left as it
        // was. Otherwise convalidated is copied directly, so false for a NOT VALID constraint
        // gives setShouldValidate(false).
        if (!results.isEmpty()) {
            Object convalidated = results.get(0).get("CONVALIDATED");
            if (convalidated instanceof Boolean validated) {
                fk.setShouldValidate(validated);
            }
        }
    }

    private void setMssqlValidateStatus(Database database, ForeignKey fk) throws DatabaseException {
        String constraintName = fk.getName();
        // No table name is resolved on this path, because the SQL Server query matches only on
        // constraint name and schema name.
        String schemaName = resolveSchemaName(database, fk);
        if (constraintName == null || schemaName == null) {
            return;
        }

        String sql = "SELECT fk.is_not_trusted "
                + "FROM sys.foreign_keys fk "
                + "JOIN sys.schemas s ON s.schema_id = fk.schema_id "
                + "WHERE fk.name = ? "
                + "AND s.name = ?";

        List<Map<String, ?>> results = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(
                new RawParameterizedSqlStatement(sql, constraintName, schemaName));

        if (!results.isEmpty()) {
            Object isNotTrusted = results.get(0).get("IS_NOT_TRUSTED");
            // is_not_trusted=1 means NOT VALID constraint explicitly (shouldValidate=false)
            // is_not_trusted=0 means VALIDATED constraint explicitly (shouldValidate=true)
            if (isNotTrusted instanceof Boolean notTrusted) {
                // The value must arrive as a Boolean. Any other type, or an empty result, leaves
                // the foreign key unchanged.
                fk.setShouldValidate(!notTrusted);
            }
        }
    }

    private void setDb2ValidateStatus(Database database, ForeignKey fk) throws DatabaseException {
        String constraintName = fk.getName();
        String schemaName = resolveSchemaName(database, fk);
        if (constraintName == null || schemaName == null) {
            return;
        }

        String tableName = resolveTableName(database, fk);
        if (tableName == null) {
            return;
        }

        String sql = "SELECT ENFORCED "
                + "FROM SYSCAT.TABCONST "
                + "WHERE CONSTNAME = ? "
                + "AND TABSCHEMA = ? "
                + "AND TABNAME = ?";

        List<Map<String, ?>> results = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(
                new RawParameterizedSqlStatement(sql, constraintName, schemaName, tableName));

        if (!results.isEmpty()) {
            Object enforced = results.get(0).get("ENFORCED");
            // "Y" marks an enforced constraint
            if (enforced instanceof String enforcedStr) {
                // Only the exact string Y gives true, and any other string gives false. A missing
                // row or a non-string value leaves the foreign key unchanged.
                fk.setShouldValidate("Y".equals(enforcedStr));
            }
        }
    }

    /**
     * Prefers the schema of the foreign key's own table and falls back to the database default
     * schema. Either name goes through correctObjectName so that it matches how the catalog stores
     * it. Callers skip their query when this returns null.
     */
    private String resolveSchemaName(Database database, ForeignKey fk) {
        Table fkTable = fk.getForeignKeyTable();
        if (fkTable != null) {
            Schema schema = fkTable.getSchema();
            if (schema != null && schema.getName() != null) {
                return database.correctObjectName(schema.getName(), Schema.class);
            }
        }
        return database.correctObjectName(database.getDefaultSchemaName(), Schema.class);
    }

    /**
     * Returns null when the foreign key has no table or the table has no name, which makes the
     * PostgreSQL and DB2 paths skip their query.
     */
    private String resolveTableName(Database database, ForeignKey fk) {
        Table fkTable = fk.getForeignKeyTable();
        if (fkTable != null && fkTable.getName() != null) {
            return database.correctObjectName(fkTable.getName(), Table.class);
        }
        return null;
    }
}
