/*
 * Snapshots PostgreSQL stored procedures, only on server version 11 or later and never on
 * CockroachDB. addTo runs one catalog query per schema and adds a StoredProcedure for each row.
 * Each object's body comes from pg_get_functiondef, its name includes the identity arguments, and
 * it carries procedureName and arguments attributes. Because the body is already loaded,
 * performSnapshotAndBuildStoredObject returns the example unchanged. The procedureName attribute
 * is what the change generators in this package use as the procedure's name.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;

import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

public class PostgresStoredProcedureSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // CockroachDatabase is a PostgresDatabase subclass in Liquibase, so it has to be excluded
        // explicitly.
        if (database instanceof PostgresDatabase && (!(database instanceof CockroachDatabase))) {
            try {
                // For example, major version 10 gives PRIORITY_NONE, while version 11 gets the
                // parent's priority.
                if (database.getDatabaseMajorVersion() <= 10) { // Versions 10 and below don't support Procedures
                    return PRIORITY_NONE;
                } else {
                    return super.getPriority(objectType, database);
                }
            } catch (Exception ex) {
                // If the version cannot be read, the generator opts out rather than throwing.
                return PRIORITY_NONE;
            }
        }
        return PRIORITY_NONE;
    }

    public PostgresStoredProcedureSnapshotGenerator() {
        // Snapshots StoredProcedure objects, which are added under Schema parents.
        super(StoredProcedure.class, new Class[]{Schema.class});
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
    public String getAddToSql(Schema schema, Database database) {
        // "%%" is format's escape for a literal "%", so system schemas starting with "pg_" are
        // excluded. prokind 'p' keeps procedures and drops functions. STATUS is always 'VALID'.
        // Quotes in the schema name are doubled, so a'b becomes a''b.
        return String.format("select  pp.proname AS OBJECT_NAME, pg_get_function_identity_arguments(pp.oid) AS OBJECT_ARG, pl.lanname as TYPE," +
                "'VALID' as STATUS, pg_get_functiondef(pp.oid) AS OBJECT_BODY \n" +
                "from pg_proc pp \n" +
                "inner join pg_namespace pn on (pp.pronamespace = pn.oid) " +
                "inner join pg_language pl on (pp.prolang = pl.oid) " +
                "where pn.nspname NOT LIKE 'pg_%%'   and pn.nspname = '%s'   and pp.prokind = 'p' ",
                String.valueOf(schema.getName()).replace("'", "''"));
    }

    @Override
    public String getSnapshotObjectSql(StoredDatabaseLogic<?> schemaObjectExample, Database database) {
        // Overloads share the same proname, so this query can return several rows for one name.
        return getAddToSql(schemaObjectExample.getSchema(), database) + " and " + "pp.proname = '"
                + String.valueOf(schemaObjectExample.getName()).replace("'", "''") + "' ";
    }

    /**
     * Adds every stored procedure found in the given schema to that schema, including its body.
     */
    @Override
    public void addTo(DatabaseObject schemaObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Parents other than schemas get nothing.
        if (!(schemaObject instanceof Schema)) {
            return;
        }
        Schema schema = (Schema) schemaObject;
        Database database = databaseSnapshot.getDatabase();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        // Each row is one procedure in the schema.
        for (Map<String, ?> row : queryForList(databaseSnapshot, schema, executor)) {
            String name = (String) row.get("OBJECT_NAME");
            String type = (String) row.get("TYPE");
            String objectBody = (String) row.get("OBJECT_BODY");

            StoredDatabaseLogic daoObj = createReturnObject();
            daoObj.setSchema(schema);
            // Overloads stay apart: the object is named with its argument types, "p(integer)"
            daoObj.setName(name + "(" + row.get("OBJECT_ARG") + ")");
            // The bare name is kept here for building changes, since the object name itself
            // includes the argument list.
            daoObj.setAttribute("procedureName", name);
            daoObj.setAttribute("arguments", row.get("OBJECT_ARG"));
            daoObj.setBody(objectBody);

            // Stored under the key "type", holding the procedure's language name from pg_language.
            daoObj.setAttribute("TYPE".toLowerCase(), type);

            schema.addDatabaseObject(daoObj);
        }


    }

    /**
     * The body is already read in addTo, so the example is returned unchanged.
     */
    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        // Relies on addTo having already set the body. The example is returned as is, without
        // another query.
        return storedDatabaseLogicExample;
    }
}
