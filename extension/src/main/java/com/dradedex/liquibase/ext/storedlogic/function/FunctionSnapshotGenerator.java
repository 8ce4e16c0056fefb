/*
 * Snapshots stored functions on several platforms, choosing per platform between catalog queries
 * written here, delegation to Postgres, EnterpriseDB, MySQL or Snowflake generators, and the
 * inherited defaults. getAddToSql lists a schema's functions, getSnapshotObjectSql and
 * performSnapshotAndBuildStoredObject read one function, and addTo attaches found functions to the
 * snapshot. On Oracle, both reading and attaching go through loadAllOracleFunctions. It fetches
 * every function of a schema with one ALL_SOURCE query for bodies and one ALL_OBJECTS query for
 * status, and builds a name-keyed map of Function objects whose bodies are normalised and prefixed
 * with CREATE OR REPLACE.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.mysql.MySQLFunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.postgres.EDBPostgresFunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.postgres.PostgresFunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.util.SnapshotQueryUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

public class FunctionSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    public FunctionSnapshotGenerator() {
        // Function objects are snapshotted as children of Schema.
        super(Function.class, new Class[]{Schema.class});
    }

    @Override
    protected String getObjectType(Database database) {
        return "FUNCTION";
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // The operator && binds tighter than ||, so the last clause reads as "Postgres but not
        // CockroachDB". Every other listed platform qualifies outright.
        if (database instanceof OracleDatabase ||
                database instanceof MySQLDatabase ||
                database instanceof MSSQLDatabase ||
                (database instanceof DB2Database) ||
                (database instanceof Db2zDatabase) ||
                (database instanceof SnowflakeDatabase) ||
                 (database instanceof PostgresDatabase) && !(database instanceof CockroachDatabase)) { // Cockroach does not use the Postgres logic
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    protected StoredDatabaseLogic<Function> createReturnObject() {
        return new Function();
    }

    @Override
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        if (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)) { // Cockroach does not use the Postgres logic
            // Postgres listing is delegated to a fresh platform-specific generator; CockroachDB is
            // excluded here and falls through to the inherited query.
            return getPostgresFunctionGenerator(database).getAddToSql(schema, database);
        } else if (database instanceof DB2Database) {
            // DB2 LUW keys functions by FUNCSCHEMA, which is matched against the schema's catalog
            // name. Functions defined by SYSIBM are excluded, and so are functions with no stored
            // body.
            return "SELECT FUNCNAME AS OBJECT_NAME " +
                    "FROM SYSCAT.FUNCTIONS " +
                    "where FUNCSCHEMA='" + schema.getCatalogName() + "' " +
                    "AND definer not in ('SYSIBM') " +
                    "AND body is not null";
        } else if (database instanceof Db2zDatabase) {
            // On Db2 for z/OS, SYSIBM.SYSROUTINES holds all routines, so ROUTINETYPE = 'F' keeps
            // only functions.
            return "SELECT NAME AS OBJECT_NAME " +
                    "FROM SYSIBM.SYSROUTINES " +
                    "where SCHEMA='" + schema.getCatalogName() + "' " +
                    "AND ROUTINETYPE = 'F' ";
        } else if (database instanceof SnowflakeDatabase) {
            // Snowflake also returns the argument signature as OBJECT_ARG. The catalog name is
            // upper-cased to match the stored FUNCTION_CATALOG.
            return "SELECT FUNCTION_NAME AS OBJECT_NAME, ARGUMENT_SIGNATURE as OBJECT_ARG FROM " +
                    "information_schema.functions " +
                        "where FUNCTION_CATALOG='" + schema.getCatalogName().toUpperCase() + "'";
        }
        return super.getAddToSql(schema, database);
    }

    private PostgresFunctionSnapshotGenerator getPostgresFunctionGenerator(Database database) {
        if (!(database instanceof PostgresDatabase)) {
            throw new AssertionError("Wrong caller of this method. For Postgres only");
        }
        // A new generator is built on every call, so no state carries over between calls. An
        // EnterpriseDB database gets the EDB variant and any other Postgres database gets the
        // plain one.
        return (database instanceof EnterpriseDBDatabase ? new EDBPostgresFunctionSnapshotGenerator() :
                new PostgresFunctionSnapshotGenerator()
        );
    }

    @Override
    protected String getSnapshotObjectSql(final StoredDatabaseLogic<?> example, final Database database) throws DatabaseException {
        if (database instanceof PostgresDatabase) {
            return getPostgresFunctionGenerator(database).getSnapshotObjectSql(example, database);
        } else if (database instanceof OracleDatabase) {
            // Both names are corrected for the database's identifier case before they are embedded
            // in the query.
            String functionName = database.correctObjectName(example.getName(), StoredDatabaseLogic.class);
            String owner = database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class);
            return "select OBJECT_NAME, STATUS, TEXT AS OBJECT_BODY from (" +
                    "  select OBJECT_NAME, STATUS, null as TEXT, 0 as LINE " +
                    "  from ALL_OBJECTS " +
                    "  where object_type='FUNCTION' " +
                    "  and object_name='" + functionName + "' " +
                    "  and owner='" + owner + "' " +
                    "  UNION ALL " +
                    "  select NAME as OBJECT_NAME, 'VALID' as STATUS, TEXT, LINE " +
                    "  from ALL_SOURCE " +
                    "  where type='FUNCTION' " +
                    "  and name='" + functionName + "' " +
                    "  and owner='" + owner + "' " +
                    ") order by LINE";
        } else if (database instanceof DB2Database) {
            // DB2 LUW returns the whole body in a single row and always reports the status as
            // VALID.
            return "select FUNCSCHEMA AS OBJECT_SCHEMA, FUNCNAME AS OBJECT_NAME, BODY AS OBJECT_BODY, CREATE_TIME as CREATED, 'VALID' as STATUS " +
                    "FROM SYSCAT.FUNCTIONS " +
                    "where FUNCSCHEMA='" + example.getSchema().getCatalogName() + "' " +
                    "AND FUNCNAME='" + example.getName() + "' ";
        } else if (database instanceof Db2zDatabase) {
            // Db2 for z/OS reads the body from TEXT, filters on ROUTINETYPE 'F' as in the listing
            // query, and always reports the status as VALID.
            return "SELECT SCHEMA AS OBJECT_SCHEMA, NAME AS OBJECT_NAME, TEXT AS OBJECT_BODY, CREATEDTS as CREATED, 'VALID' as STATUS " +
                    "FROM SYSIBM.SYSROUTINES " +
                    "where SCHEMA='" + example.getSchema().getCatalogName() + "' " +
                    "AND ROUTINETYPE = 'F' " +
                    "AND NAME='" + example.getName() + "' ";
        } else if(database instanceof MySQLDatabase) {
            // MySQL uses SHOW CREATE FUNCTION, with the catalog and the function name each escaped
            // separately and joined by a dot.
            return "SHOW CREATE FUNCTION " + database.escapeObjectName(example.getSchema().getCatalogName(), Catalog.class)
                   + "." + database.escapeObjectName(example.getName(), Function.class);
        }
        return super.getSnapshotObjectSql(example, database);
    }

    @Override
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        if (database instanceof PostgresDatabase) {
            return getPostgresFunctionGenerator(database).performSnapshotAndBuildStoredObject(database, storedDatabaseLogicExample);
        } else if (database instanceof MySQLDatabase) {
            return new MySQLFunctionSnapshotGenerator().performSnapshotAndBuildStoredObject(database, storedDatabaseLogicExample);
        } else if (database instanceof SnowflakeDatabase) {
            return new SnowflakeFunctionSnapshotGenerator().performSnapshotAndBuildStoredObject(database,
                    storedDatabaseLogicExample);
        } else if (database instanceof OracleDatabase) {
            // Oracle does not run a query per function; the lookup goes through the schema-wide
            // bulk load instead.
            return performOracleBulkSnapshot(database, storedDatabaseLogicExample);
        }
        return super.performSnapshotAndBuildStoredObject(database, storedDatabaseLogicExample);
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // The database is taken from the snapshot, so the branch chosen depends on the platform
        // being snapshotted.
        Database database = snapshot.getDatabase();
        if (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)) { // Cockroach does not use the Postgres logic
            getPostgresFunctionGenerator(database).addTo(foundObject, snapshot);
        } else if (database instanceof SnowflakeDatabase) {
            new SnowflakeFunctionSnapshotGenerator().addTo(foundObject, snapshot);
        } else if (database instanceof OracleDatabase) {
            // For Oracle, foundObject is the Schema (not the Function)
            // We need to add all functions that were loaded in this bulk operation
            Schema schema = (Schema) foundObject;
            // Load all functions for this schema
            Map<String, Function> functions = loadAllOracleFunctions(database, schema);
            // Add each loaded function to the schema
            for (Function func : functions.values()) {
                // The liquibaseComplete attribute is set to true on each function before it is
                // added to the schema.
                func.setAttribute("liquibaseComplete", true);
                // Each function loaded for the schema is attached, including functions that have
                // no source rows and so have an empty body.
                schema.addDatabaseObject(func);
            }
        } else {
            super.addTo(foundObject, snapshot);
        }
    }

    /**
     * Load an Oracle function by loading all functions of its schema at once.
     */
    private StoredDatabaseLogic performOracleBulkSnapshot(Database database, StoredDatabaseLogic<?> example) throws DatabaseException {
        // The owner used for the bulk load is the schema's catalog name, following the convention
        // of the other Oracle queries.
        String schemaName = example.getSchema().getCatalogName();
        String functionName = example.getName();
        Scope.getCurrentScope().getLog(getClass()).fine("Oracle function snapshot for: " + schemaName + "." + functionName);
        // Load all functions for this schema (bulk prefetch - 2 queries total)
        Map<String, Function> functionMap = loadAllOracleFunctions(database, example.getSchema());
        // Get the requested function
        Function result = functionMap.get(functionName);
        if (result != null) {
            Scope.getCurrentScope().getLog(getClass()).fine("Returning function: " + schemaName + "." + functionName);
            return result;
        } else {
            Scope.getCurrentScope().getLog(getClass()).warning("Function not found: " + schemaName + "." + functionName);
            // A missing function is logged as a warning and reported as null rather than raising
            // an exception.
            return null;
        }
    }

    /**
     * Load all Oracle functions for a schema in bulk.
     * Executes only 2 queries total for all functions in the schema.
     * Populates both source code and metadata for all functions.
     */
    private Map<String, Function> loadAllOracleFunctions(Database database, Schema schema) throws DatabaseException {
        // Wall-clock milliseconds feed the progress log and the final summary, while nanoTime
        // values time each query on its own.
        long startTime = System.currentTimeMillis();

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        Map<String, Function> functionMap = new HashMap<String, Function>();
        String schemaName = schema.getCatalogName();
        // The owner is corrected for the database's identifier case once and bound as a parameter
        // in both queries.
        String correctedSchemaName = database.correctObjectName(schemaName, Catalog.class);

        // Step 1: Fetch ALL source code for ALL functions in schema (first query)
        String sourceSql = "select NAME as OBJECT_NAME, TEXT as OBJECT_BODY, LINE " +
                "from ALL_SOURCE " +
                "where TYPE='FUNCTION' " +
                "and OWNER=? " +
                "order by NAME, LINE";

        // State accumulated across source rows
        final String[] currentFunction = {null};
        // Single-element arrays act as mutable holders, because the row lambda can only capture
        // effectively final locals.
        final StringBuilder[] currentBody = {new StringBuilder()};
        final int[] totalSourceLines = {0};
        final int[] functionsWithSource = {0};

        long sourceQueryStart = System.nanoTime();

        // The rows arrive sorted by NAME and then LINE, so each function's lines are contiguous. A
        // change of name therefore means that the previous function is complete.
        SnapshotQueryUtil.query(executor, new RawParameterizedSqlStatement(sourceSql, correctedSchemaName), row -> {
            try {
                totalSourceLines[0]++;
                String name = row.getString("OBJECT_NAME");
                String text = row.getString("OBJECT_BODY");

                // Progress logging every 1 million lines
                if (totalSourceLines[0] % 1000000 == 0) {
                    long duration = System.currentTimeMillis() - startTime;
                    Scope.getCurrentScope().getLog(getClass()).info(
                        String.format("Processed %d source lines for Oracle functions in schema %s (%.2f sec)",
                            totalSourceLines[0], schemaName, (duration / 1000.0))
                    );
                }

                // If we've moved to a new function, save the current one's source code
                if (!name.equals(currentFunction[0])) {
                    if (currentFunction[0] != null) {
                        // Save the previous function's source code
                        Function func = new Function();
                        func.setName(currentFunction[0]);
                        func.setSchema(schema);
                        // Line endings are normalised, with CRLF and then a lone CR both becoming
                        // LF, and the result is trimmed. For example, lines "FUNCTION f RETURN
                        // NUMBER IS" and "BEGIN RETURN 1; END;" become "CREATE OR REPLACE FUNCTION
                        // f RETURN NUMBER IS\nBEGIN RETURN 1; END;".
                        String body = StringUtil.trimToEmpty(currentBody[0].toString().replace("\r\n", "\n").replace("\r", "\n"));
                        func.setBody("CREATE OR REPLACE "+body);
                        functionMap.put(currentFunction[0], func);
                        functionsWithSource[0]++;
                    }
                    // Start accumulating source for the new function
                    currentFunction[0] = name;
                    // A new builder is started for each function so that its text does not mix
                    // with the previous function's.
                    currentBody[0] = new StringBuilder();
                }

                // Accumulate source text
                if (text != null) {
                    // Remove trailing newline from each line before adding
                    currentBody[0].append(TRAILING_NEWLINE.matcher(text).replaceFirst("")).append("\n");
                }
            } catch (SQLException e) {
                // The checked SQLException is wrapped in a RuntimeException because the lambda
                // cannot throw it.
                throw new RuntimeException("Error processing Oracle function source row", e);
            }
        });

        long sourceQueryEnd = System.nanoTime();
        SnapshotQueryUtil.printTimingMessage(sourceQueryStart, sourceQueryEnd, "Executing bulk source query", getClass());

        // Save the last function's source code
        if (currentFunction[0] != null) {
            Function func = new Function();
            func.setName(currentFunction[0]);
            func.setSchema(schema);
            String body = StringUtil.trimToEmpty(currentBody[0].toString().replace("\r\n", "\n").replace("\r", "\n"));
            func.setBody("CREATE OR REPLACE "+body);
            functionMap.put(currentFunction[0], func);
            functionsWithSource[0]++;
        }

        // Step 2: Fetch metadata for ALL functions in schema (second query)
        String metadataSql = "select OBJECT_NAME, STATUS " +
                "from ALL_OBJECTS " +
                "where OBJECT_TYPE='FUNCTION' " +
                "and OWNER=?";

        final int[] totalFunctions = {0};
        final int[] functionsWithoutSource = {0};

        long metadataQueryStart = System.nanoTime();

        SnapshotQueryUtil.query(executor, new RawParameterizedSqlStatement(metadataSql, correctedSchemaName), row -> {
            try {
                totalFunctions[0]++;
                String objectName = row.getString("OBJECT_NAME");
                String status = row.getString("STATUS");

                // Functions that already have source keep their body and only receive the validity
                // flag; any status other than "VALID" marks them invalid.
                Function func = functionMap.get(objectName);
                if (func != null) {
                    // Function already has source code, just update metadata
                    func.setValid("VALID".equals(status));
                } else {
                    // Metadata without source
                    func = new Function();
                    func.setName(objectName);
                    func.setSchema(schema);
                    // Functions listed in ALL_OBJECTS that have no ALL_SOURCE rows are still
                    // added, with an empty body and no CREATE OR REPLACE prefix.
                    func.setBody(""); // Empty body since no source found
                    func.setValid("VALID".equals(status));
                    functionMap.put(objectName, func);
                    functionsWithoutSource[0]++;
                }
            } catch (SQLException e) {
                throw new RuntimeException("Error processing Oracle function metadata row", e);
            }
        });

        long metadataQueryEnd = System.nanoTime();
        SnapshotQueryUtil.printTimingMessage(metadataQueryStart, metadataQueryEnd, "Executing bulk metadata query", getClass());

        long duration = System.currentTimeMillis() - startTime;

        // The summary's total counts ALL_OBJECTS rows, while the with-source and without-source
        // counts come from the two separate steps.
        Scope.getCurrentScope().getLog(getClass()).info(
            String.format("Oracle bulk function load completed for schema %s: %d total functions " +
                    "(%d with source, %d without source), %d source lines processed in %.2f sec",
                schemaName, totalFunctions[0], functionsWithSource[0],
                functionsWithoutSource[0], totalSourceLines[0], (duration / 1000.0))
        );

        return functionMap;
    }

}
