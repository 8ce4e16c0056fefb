/*
 * Snapshots Snowflake stored procedures, which can share a name across different argument lists,
 * by giving each one an identity of name plus argument types. addTo lists the procedures of a
 * schema from INFORMATION_SCHEMA.PROCEDURES and adds a bodiless entry per row, storing the bare
 * name and the parsed argument types as attributes. performSnapshotAndBuildStoredObject later uses
 * those attributes to pick the matching row and fetch its body with GET_DDL. parseArguments is the
 * shared step that reduces a signature to its types so both sides compare equal.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

import org.apache.commons.lang3.StringUtils;

public class SnowflakeStoredProcedureSnapshotGenerator extends StoredProcedureSnapshotGenerator {

    /**
     * Matches a word followed by one whitespace character, which is how each argument name sits
     * before its type in a signature.
     */
    private static final Pattern WORD_AND_SPACE = Pattern.compile("\\w+\\s");
    private static final Pattern PARENTHESES = Pattern.compile("[()]");

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof SnowflakeDatabase) {
            int parentPriority = super.getPriority(objectType, database);
            if (parentPriority > 0) {
                // When the inherited priority for Snowflake is positive a fixed 50 is returned; a
                // zero or negative value passes through unchanged.
                return 50;
            } else {
                return parentPriority;
            }
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[]{
                StoredProcedureSnapshotGenerator.class
        };
    }

    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        StoredProcedure exampleProcedure = (StoredProcedure) storedDatabaseLogicExample;
        String snapshotObjectSql = this.getSnapshotObjectSql(storedDatabaseLogicExample, database);
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        // The query filters by schema and name only, so overloads of one name come back as
        // separate rows and are told apart below.
        List<Map<String, ?>> snapshotObjects = castToListOfMaps(executor.queryForList(new RawParameterizedSqlStatement(snapshotObjectSql)));
        if (!snapshotObjects.isEmpty()) {

            for (Map<String, ?> row : snapshotObjects) {
                String procedureName = (String) row.get("OBJECT_NAME");
                String arguments = (String) row.get("OBJECT_ARG");
                // skip rows whose name or arguments differ from the example
                if (isSameProcedure(exampleProcedure, procedureName, arguments)) {
                    // Only the first row whose name and parsed arguments match the example is
                    // used; no match, or no rows, returns null.
                    String objectBody = getBody((StoredProcedure) storedDatabaseLogicExample, arguments, database);
                    // Strip the trailing newline, normalize line endings and trim.
                    StringBuilder body = new StringBuilder();
                    // The first TRAILING_NEWLINE match is removed and one \n appended, then line
                    // endings are normalized and the whole text trimmed, so the appended newline
                    // does not survive.
                    body.append(TRAILING_NEWLINE.matcher(objectBody).replaceFirst("")).append("\n");
                    body = new StringBuilder(StringUtils.trimToEmpty(body.toString().replace("\r\n", "\n").replace("\r", "\n")));
                    StoredProcedure objectReturn = buildProcedure(procedureName, arguments, storedDatabaseLogicExample.getSchema());
                    objectReturn.setBody(body.toString());
                    return objectReturn;
                }
            }
        }
        return null;

    }

    private boolean isSameProcedure(StoredProcedure exampleProcedure, String procedureName, String arguments) {
        String parserArgs = parseArguments(arguments);
        // The name must equal the procedureName attribute and the parsed arguments must equal the
        // arguments attribute, both as set by buildProcedure.
        if (procedureName.equals(exampleProcedure.getAttribute("procedureName", String.class)) && parserArgs.equals(exampleProcedure.getAttribute("arguments", String.class))) {
            return true;
        }
        return false;
    }

    /**
     * Example: "(A NUMBER, B VARCHAR)" loses "A " and "B " to give "(NUMBER, VARCHAR)", then the
     * parentheses to give "NUMBER, VARCHAR"; an empty "()" becomes the empty string.
     */
    public String parseArguments(String argument) {
        String removeWordSpace = WORD_AND_SPACE.matcher(argument).replaceAll("");
        return PARENTHESES.matcher(removeWordSpace).replaceAll("");
    }


    public String getBody(StoredProcedure storedDatabaseLogicExample, String arguments, Database database) throws DatabaseException {
        arguments = parseArguments(arguments);
        // The bound value is the escaped schema-qualified name followed by the parsed types in
        // parentheses, so GET_DDL is asked for one specific overload.
        String sql = " SELECT GET_DDL('procedure', ?)";
        String procedureNameAndArguments = String.format("%s(%s)", database.escapeObjectName(storedDatabaseLogicExample.getSchema().getCatalogName(), storedDatabaseLogicExample.getSchema().getName(),
                storedDatabaseLogicExample.getAttribute("procedureName", String.class), StoredProcedure.class), arguments);
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        return executor.queryForObject(new RawParameterizedSqlStatement(sql, procedureNameAndArguments), String.class);
    }

    @Override
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        return "SELECT PROCEDURE_NAME AS OBJECT_NAME, ARGUMENT_SIGNATURE as OBJECT_ARG FROM INFORMATION_SCHEMA.PROCEDURES where PROCEDURE_SCHEMA='" + escapeLiteral(schema.getName()) + "'";
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal; for
     * example O'Brien becomes O''Brien.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        StoredProcedure sp = (StoredProcedure) example;
        return "SELECT PROCEDURE_SCHEMA AS OBJECT_SCHEMA, PROCEDURE_NAME AS OBJECT_NAME, ARGUMENT_SIGNATURE as OBJECT_ARG" +
                " FROM INFORMATION_SCHEMA.PROCEDURES" +
                " WHERE PROCEDURE_SCHEMA='" + escapeLiteral(sp.getSchema().getName()) + "' AND PROCEDURE_NAME='" + escapeLiteral(sp.getAttribute("procedureName", String.class)) + "'";
    }

    @Override
    public void addTo(DatabaseObject databaseObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // Only schemas hold procedures here; any other container is ignored.
        if (!(databaseObject instanceof Schema)) {
            return;
        }
        Schema s = (Schema) databaseObject;
        Database database = snapshot.getDatabase();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        List<Map<String, ?>> rows = queryForList(snapshot, s, executor);
        for (Map<String, ?> row : rows) {
            String procedureName = (String) row.get("OBJECT_NAME");
            String arguments = (String) row.get("OBJECT_ARG");
            // Entries added here carry the name and argument attributes but no body.
            StoredProcedure object = buildProcedure(procedureName, arguments, s);
            s.addDatabaseObject(object);
        }
    }

    private StoredProcedure buildProcedure(String procedureName, String arguments, Schema s) {
        String parserArgs = parseArguments(arguments);
        // The identity is the name plus the trimmed types, e.g. MY_PROC(NUMBER, VARCHAR), or
        // MY_PROC() with no arguments; the arguments attribute keeps the untrimmed parsed string.
        String id = String.format("%s(%s)", procedureName, StringUtils.trimToEmpty(parserArgs));
        StoredProcedure object = createReturnObject().setName(id).setSchema(s);
        object.setAttribute("arguments", parserArgs);
        object.setAttribute("procedureName", procedureName);
        return object;
    }
}
