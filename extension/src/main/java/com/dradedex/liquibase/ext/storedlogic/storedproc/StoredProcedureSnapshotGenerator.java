/*
 * Base stored procedure snapshot generator that supplies per-database SQL to the shared
 * stored-logic generator it extends. The constructor ties it to StoredProcedure objects found in
 * schemas. getAddToSql lists the procedure names in a schema and getSnapshotObjectSql fetches one
 * procedure's row, each with DB2 and Db2z overrides, plus a MySQL override for the object query,
 * and the inherited SQL otherwise. The subclasses in this package replace it for Oracle with a Pro
 * license and for Snowflake.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.exception.DatabaseException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

public class StoredProcedureSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {
    public StoredProcedureSnapshotGenerator() {
        // Registers StoredProcedure as the snapshot type and Schema as the only object it is added
        // to, which the Oracle subclass relies on when it casts the container to Schema.
        super(StoredProcedure.class, new Class[]{
                Schema.class
        });
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Only these database families get the parent's priority. Any other database gets
        // PRIORITY_NONE, so this generator is not used there.
        if (database instanceof OracleDatabase) {
            return super.getPriority(objectType, database);
        } else if (database instanceof MySQLDatabase) {
            return super.getPriority(objectType, database);
        } else if (database instanceof MSSQLDatabase) {
            return super.getPriority(objectType, database);
        } else if (database instanceof DB2Database || database instanceof Db2zDatabase) {
            return super.getPriority(objectType, database);
        } else if (database instanceof SnowflakeDatabase) {
            return super.getPriority(objectType, database);
        } else {
            return PRIORITY_NONE;
        }
    }

    @Override
    protected String getObjectType(Database database) {
        return "PROCEDURE";
    }

    @Override
    protected StoredDatabaseLogic<StoredProcedure> createReturnObject() {
        return new StoredProcedure();
    }

    @Override
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        // DB2 filters out procedures defined by SYSIBM and those without text; the schema filter
        // uses the schema's catalog name, escaped as a string literal.
        if (database instanceof DB2Database) {
            return "SELECT PROCNAME AS OBJECT_NAME FROM SYSCAT.PROCEDURES where PROCSCHEMA='" + database.escapeStringForDatabase(schema.getCatalogName()) + "' AND definer not in ('SYSIBM') AND text is not null";
        } else if (database instanceof Db2zDatabase) {
            // Db2z lists the routines of type P, which are procedures, from SYSIBM.SYSROUTINES.
            return "SELECT NAME AS OBJECT_NAME FROM SYSIBM.SYSROUTINES where SCHEMA='" + database.escapeStringForDatabase(schema.getCatalogName()) + "' AND ROUTINETYPE = 'P' ";
        }
        return super.getAddToSql(schema, database);
    }

    @Override
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        if (database instanceof DB2Database) {
            // Neither DB2 query reads a status column, so STATUS is the constant 'VALID' and every
            // procedure reads as valid.
            return "select PROCSCHEMA AS OBJECT_SCHEMA, PROCNAME AS OBJECT_NAME, TEXT AS OBJECT_BODY, CREATE_TIME as CREATED, 'VALID' as STATUS FROM syscat.PROCEDURES where PROCSCHEMA='" +
                    database.escapeStringForDatabase(example.getSchema().getCatalogName()) + "' AND PROCNAME='" + database.escapeStringForDatabase(example.getName()) + "' ";
        } else if (database instanceof Db2zDatabase) {
            return "SELECT SCHEMA AS OBJECT_SCHEMA, NAME AS OBJECT_NAME, TEXT AS OBJECT_BODY, CREATEDTS as CREATED, 'VALID' as STATUS FROM SYSIBM.SYSROUTINES where SCHEMA='" + database.escapeStringForDatabase(example.getSchema().getCatalogName()) + "' AND ROUTINETYPE = 'P' AND NAME='" + database.escapeStringForDatabase(example
                    .getName()) + "' ";
        } else if (database instanceof MySQLDatabase) {
            // MySQL returns the definition through SHOW CREATE PROCEDURE, with the catalog and
            // name escaped as identifiers rather than as literals.
            return "SHOW CREATE PROCEDURE " +
                    database.escapeObjectName(example.getSchema().getCatalogName(), Catalog.class) + "." +
                    database.escapeObjectName(example.getName(), StoredProcedure.class);
        }
        // Databases other than DB2, Db2z and MySQL use the inherited query.
        return super.getSnapshotObjectSql(example, database);
    }
}
